/*
 * Lists the active panel's history from the local database and offers two actions through the
 * floating buttons. The bin button asks for confirmation, deletes the history and restarts the
 * screen. The other button opens a dialog with two numbers, builds the request text with SMSender
 * and hands it to the SMS app. The lifecycle methods share the "Session" preferences: onDestroy
 * writes a timestamp, onResume checks it and onStop may set the Logout flag. Drawer and menu
 * choices open the target with a new task and finish this screen.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.bravevik.linkcloud2.SMSManager.SMSender;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.cloudinterface.MenuDomCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuIngCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.bravevik.linkcloud2.cloudinterface.ScenariCloud;
import com.bravevik.linkcloud2.cloudinterface.SysStatCloud;

import es.dmoral.toasty.Toasty;

import java.util.List;

/**
 * History screen: the messages of the active system's panel (table storico_centrale), newest
 * first. The history can be deleted, or asked of the panel by SMS with the "StoricoCentrale"
 * template. It is reached from both modes and keeps "currentmode" as it is: the layout and the
 * drawer's targets follow the stored mode, as in VideoLink.
 */
public class Storico extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code passed to startActivityForResult when the SMS app is opened.
     */
    static final int MENU_STORICO_ACTIVITY = 32;

    private Toolbar toolbar;
    /**
     * sessione holds the "Sessione" seconds stamp and the "Logout" flag; currentmode is read in
     * onCreate and again on every drawer selection.
     */
    private SharedPreferences sessione, currentmode;
    /**
     * editorImp stores "Storico" under "ultima_activity" just before the settings screen is
     * opened.
     */
    private SharedPreferences.Editor editorSessione, editorImp;
    private String selectedmode = "";
    private boolean ricordami = false;
    /**
     * tel is the panel number from SQL.getNr; it is the key for reading and deleting the history
     * and the SMS recipient.
     */
    public String tel, utente;
    /**
     * Row of the "StoricoCentrale" command; only index 1 is used, as the mask given to SMSender.
     */
    String[] maschera;
    NavigationView navigationView;
    FloatingActionButton fabRichiesta;
    Library lb = new Library();
    /**
     * Static application context set in onCreate; the delayed runnable in onStop and the SMS and
     * Loading calls use it.
     */
    public static Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any stored mode containing "SMS" (or none) gives the SMS layout, otherwise the cloud one.
        currentmode = getSharedPreferences("currentmode", MODE_PRIVATE);
        selectedmode = currentmode.getString("currentmode", "SMS");
        if (selectedmode.contains("SMS")) {
            setContentView(R.layout.activity_menu_sms);
            // Must run after setContentView, since nascondi looks up nav_view in the layout just
            // set.
            nascondi(R.id.nav_pers);
        } else {
            setContentView(R.layout.activity_menu_cloud_2);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_storico));
        }

        // Both layouts must contain scroll_SMS, fab, fabStat, listEvents and drawer_layout, or
        // these lookups fail with a null pointer.
        ScrollView sv = (ScrollView) findViewById(R.id.scroll_SMS);
        sv.setVisibility(View.GONE);

        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorImp = getSharedPreferences("ultima_activity", MODE_PRIVATE).edit();

        // One database instance serves all the reads below and is closed before any listener runs;
        // the listeners open their own.
        SQL db = new SQL(this);
        tel = db.getNr();
        utente = db.getUserName();
        String[] dettagli = db.getDetailsTC(tel);
        String tc = db.getTCfromNr(tel);
        // Final so the delete dialog can show the system name in its question.
        final String nameTC = db.getActiveSystem();
        maschera = db.getComando("StoricoCentrale");
        // Loaded only here, so a reply from the panel appears only when the screen is opened
        // again.
        List<String> storico = db.getStoricoTC(tel);
        if (db.hasScenariTC() == 0) {
            nascondi(R.id.nav_scenari);
        }
        db.close();

        // dettagli[0] must be numeric text; the value -1 hides the programs entry unless the panel
        // type is "Pers".
        if (!tc.equals("Pers") && Integer.valueOf(dettagli[0]) == -1) {
            nascondi(R.id.nav_programmi);
        }

        FloatingActionButton deleteHistory = (FloatingActionButton) findViewById(R.id.fab);
        deleteHistory.setImageResource(R.drawable.ic_bin);
        // getColorStateList(int) on a Context exists from API 23, so older devices keep the
        // button's default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deleteHistory.setBackgroundTintList(getColorStateList(R.color.head_stat_allarm));
        }
        deleteHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(Storico.this)
                        .content(getString(R.string.dialog_text_delete_history) + " " + nameTC + "?")
                        .positiveText(getString(R.string.dialog_pos_conferma))
                        .negativeText(getString(R.string.dialog_neg_annulla))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Deletes the whole history of this number, then shows the
                                // screen again.
                                SQL db = new SQL(Storico.this);
                                // Deletes every entry stored under tel.
                                db.deleteAllHIstroy(tel);
                                db.close();
                                // Reopening the screen reloads the now empty history, so onCreate
                                // takes the empty branch and shows the toast.
                                startActivity(new Intent(getApplicationContext(), Storico.class));
                                finish();
                            }
                        })
                        .show();
            }
        });

        fabRichiesta = (FloatingActionButton) findViewById(R.id.fabStat);
        fabRichiesta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every tap, so the pickers start again at 1.
                createDialog().show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // An empty history makes the request button pulse.
        if (storico.isEmpty()) {
            Toasty.info(this, getString(R.string.not_history), Toast.LENGTH_SHORT).show();
            lb.Loading(fabRichiesta, appContext);
        } else {
            // With an empty history no adapter is set and the list stays blank.
            ListView listView = (ListView) findViewById(R.id.listEvents);
            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, storico));
        }

        // If any header lookup fails, the exception is ignored and the header keeps the layout's
        // text.
        try {
            View headerLayout = navigationView.getHeaderView(0);
            ((TextView) headerLayout.findViewById(R.id.lblNameUser)).setText(utente);
            SQL sql = new SQL(getApplicationContext());
            ((TextView) headerLayout.findViewById(R.id.txtCentraleNav)).setText(sql.getActiveSystem() + " - " + sql.getTC());
            sql.close();
        } catch (Exception e) {
        }
    }

    /**
     * The request dialog: the two numbers p1 and p2 of "StoricoCentrale", which SMSender pads to
     * two digits.
     */
    public MaterialDialog createDialog() {
        // history_form must contain the pickers npFrom and npTo, which are read at confirmation
        // time.
        MaterialDialog md = new MaterialDialog.Builder(this)
                .title(getString(R.string.dialog_title_storico))
                .customView(R.layout.history_form, true)
                .positiveText(getString(R.string.dialog_pos_storico))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // For example, choosing 3 and 12 passes "3" and "12" as the two
                        // parameters; the order of the two values is not checked.
                        int da = ((NumberPicker) dialog.getCustomView().findViewById(R.id.npFrom)).getValue();
                        int a = ((NumberPicker) dialog.getCustomView().findViewById(R.id.npTo)).getValue();
                        String sms_body = new SMSender().getSMSText(maschera[1], "StoricoCentrale", String.valueOf(da), String.valueOf(a),
                                null, null, null, null, null, null, null, null, appContext);
                        inviaSMS(sms_body);
                        // Runs after the SMS app has been asked to open, so the request button's
                        // animation starts whether or not the message is sent.
                        lb.Loading(fabRichiesta, appContext);
                    }
                })
                .build();
        // The custom view exists only once the dialog is built, so the ranges are set here; each
        // picker allows 1 to 99 and starts at 1.
        NumberPicker npFrom = (NumberPicker) md.getCustomView().findViewById(R.id.npFrom);
        NumberPicker npTo = (NumberPicker) md.getCustomView().findViewById(R.id.npTo);
        npFrom.setMinValue(1);
        npFrom.setMaxValue(99);
        npTo.setMinValue(1);
        npTo.setMaxValue(99);
        return md;
    }

    /**
     * Hands the text to the phone's SMS app for the panel's number, as the other SMS screens do.
     */
    private void inviaSMS(String sms_body) {
        try {
            Intent sms_intent = new Intent(Intent.ACTION_VIEW);
            // Uri.encode turns the plus sign into %2B, so tel "123" gives "smsto:%2B123".
            sms_intent.setData(Uri.parse("smsto:" + Uri.encode("+" + tel)));
            // The number and the text also go as extras for SMS apps that read them instead of the
            // URI.
            sms_intent.putExtra("address", "+" + tel);
            sms_intent.putExtra("sms_body", sms_body);

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(sms_intent, 0);
            // Any handler whose package name contains "sms" is chosen, and the last such match
            // wins; with no match the intent keeps no component and the system resolves it.
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("sms")) {
                    sms_intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                }
            }
            startActivityForResult(sms_intent, MENU_STORICO_ACTIVITY);
        } catch (Exception e) {
            // A failure to start the SMS app, such as no handler, is only logged.
            Log.e("error", "error on sms intent");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Seconds since the epoch, stored as text; onResume in this screen and in TechInp compares
        // it with the current time.
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000L));
        editorSessione.apply();
    }

    /**
     * Unless remember-me is on, a stamp older than 120 s or the Logout flag opens the login.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SQL db = new SQL(getApplicationContext());
        try {
            ricordami = db.checkRememberEnabled();
            // A missing stamp reads as "0", so it counts as expired; text that cannot be parsed
            // goes to the catch block and nothing is opened.
            Integer sessione_i = Integer.parseInt(sessione.getString("Sessione", "0"));
            // For example, with stamp 1000 the login opens when the current time is 1121 s but not
            // at 1120 s.
            if (!ricordami && ((sessione_i + 120) < (System.currentTimeMillis() / 1000) || sessione.getBoolean("Logout", false))) {
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This screen is not finished, so the login opens on top of it.
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            // The database is closed even when parsing fails.
            db.close();
        }
    }

    /**
     * Unless remember-me is on, a device found locked one second after the screen stops sets the
     * Logout flag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SQL db = new SQL(getApplicationContext());
        ricordami = db.checkRememberEnabled();
        db.close();
        if (!ricordami) {
            // The runnable runs one second later even if the activity is gone, so it uses only the
            // static context and the editor.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                    // True while the keyguard is showing, that is, while the device is locked.
                    if (myKM.inKeyguardRestrictedInputMode()) {
                        editorSessione.putBoolean("Logout", true);
                        editorSessione.apply();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sm, menu);
        // The mode switches (items 3 and 4 of menu_sm) are not offered here.
        menu.getItem(4).setVisible(false);
        menu.getItem(3).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            editorImp.putString("ultima_activity", "Storico");
            editorImp.apply();
            apri(ImpostazioniActivity.class);
        } else if (id == R.id.add_system) {
            Intent intent = new Intent(getApplicationContext(), SelezioneCentrale.class);
            // The extra tells SelezioneCentrale that a system is being added; this screen then
            // finishes.
            intent.putExtra("aggiunta_centrale", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (id == R.id.logout) {
            logout();
        } else if (id == R.id.change_system) {
            lb.changeSystem(appContext, this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The mode is read again on each selection: "SMS" screens, or their cloud twins.
        boolean sms = currentmode.getString("currentmode", "SMS").contains("SMS");

        if (id == R.id.nav_programmi) {
            // In SMS mode the SMS screens open, otherwise their cloud counterparts, following the
            // mode stored at the time of the tap.
            apri(sms ? MenuProg.class : MenuProgCloud.class);
        } else if (id == R.id.nav_ingressi) {
            apri(sms ? MenuIng.class : MenuIngCloud.class);
        } else if (id == R.id.nav_domotica) {
            apri(sms ? MenuDom.class : MenuDomCloud.class);
        } else if (id == R.id.nav_scenari) {
            apri(sms ? Scenari.class : ScenariCloud.class);
        } else if (id == R.id.nav_sysstat) {
            // Opens the cloud status screen in either mode.
            apri(SysStatCloud.class);
        } else if (id == R.id.nav_ingressi_tecnici) {
            apri(TechInp.class);
        } else if (id == R.id.nav_gestione) {
            editorImp.putString("ultima_activity", "Storico");
            editorImp.apply();
            apri(ImpostazioniActivity.class);
        } else if (id == R.id.nav_logout) {
            logout();
        } else if (id == R.id.nav_storico) {
            // Already on this screen, so nothing opens, but the drawer still closes below.
            Toasty.info(getApplicationContext(), getString(R.string.already_here), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_termini) {
            apri(Termini.class);
        } else if (id == R.id.nav_eventi) {
            apri(Eventi.class);
        } else if (id == R.id.nav_gestSys) {
            apri(Gestione.class);
        } else if (id == R.id.nav_rubrica) {
            apri(Rubrica.class);
        } else if (id == R.id.nav_tvcc) {
            apri(VideoLink.class);
        } else if (id == R.id.nav_notslist) {
            apri(NotificationsList.class);
        } else if (id == R.id.nav_guida) {
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.ask_reset_tutorial))
                    .positiveText(getString(R.string.dialog_pos_conferma))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // After confirmation every key in "firstStart" is cleared; dismissing
                            // the dialog leaves them as they are.
                            getSharedPreferences("firstStart", MODE_PRIVATE).edit().clear().apply();
                        }
                    })
                    .show();
        }

        // Runs for every item, including after apri has finished the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK and finish() take this screen out of the back stack, so back from the
     * target does not return here.
     */
    private void apri(Class<?> activity) {
        Intent intent = new Intent(getApplicationContext(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the stored login, flags Logout for the session check and opens Accesso.
     */
    private void logout() {
        SQL db = new SQL(this);
        db.Logout();
        db.close();
        Toasty.info(getApplicationContext(), getString(R.string.logout_msg), Toast.LENGTH_SHORT).show();
        // The flag is stored before Accesso opens, so a later session check also redirects to the
        // login.
        editorSessione.putBoolean("Logout", true);
        editorSessione.apply();
        apri(Accesso.class);
    }

    private void nascondi(int idVoce) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // findItem returns null for an id missing from the drawer menu, so each id passed here
        // must exist there.
        navigationView.getMenu().findItem(idVoce).setVisible(false);
    }
}
