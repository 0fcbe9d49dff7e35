/*
 * Builds a list of the technical inputs the panel has by filtering the input numbers from SQL
 * against a table of localized default names. A tap opens a dialog whose three buttons each build
 * an SMS text with the "Ingressi" mask and hand it to the SMS app. A long press edits the name
 * stored in "visibleIng" and rebuilds the list from the stored or default names. The layout and
 * drawer targets are always the SMS ones, whatever mode is stored. The session logic matches
 * Storico: a stamp written in onDestroy, checked in onResume, and a Logout flag set in onStop when
 * the device is locked.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

/**
 * Technical inputs of the active panel type (SQL.getIngTecTC: mains, battery, 24h, failure, key,
 * 24h peripherals, sensor battery, sensor life, lock; -1 = absent). Each present one is listed
 * under its name; a tap includes or excludes it by SMS ("Ingressi", "DomotecIng" on Domotec) or
 * asks its status, a long press renames it. The name is kept in "visibleIng" under
 * "<input> N TEC <nr>", where MenuIng reads it.
 */
public class TechInp extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code used when the SMS app is opened.
     */
    static final int MENU_TECHINP_ACTIVITY = 33;

    private Toolbar toolbar;
    /**
     * visibleIng holds the names given to inputs; sessione holds the session stamp and the Logout
     * flag.
     */
    private SharedPreferences sessione, visibleIng;
    private SharedPreferences.Editor editorSessione, editorImp, editorVisIng;
    private boolean ricordami = false;
    /**
     * impianto is the panel type from getTCfromNr; it is compared with "Pers" and "Domotec".
     */
    public String tel, utente, impianto;
    /**
     * Row of the "Ingressi" command; index 1 is the mask for every SMS sent here, including
     * "DomotecIng".
     */
    String[] maschera;
    /**
     * nomiTec[k] names the input whose number is ingTec[k], so both arrays must match in order and
     * length.
     */
    String[] nomiTec;
    /**
     * One entry per technical input, either the input's number or -1.
     */
    int[] ingTec;
    NavigationView navigationView;
    Library lb = new Library();
    public static Context appContext;

    /**
     * Numbers and default names of the present technical inputs, in the order of the list.
     */
    final ArrayList<Integer> numeri = new ArrayList<Integer>();
    /**
     * Filled together with numeri in one loop, so both have the same size and a list position
     * indexes both.
     */
    final ArrayList<String> nomi = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always the SMS layout, without reading the stored mode.
        setContentView(R.layout.activity_menu_sms);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_techinp));
        }
        nascondi(R.id.nav_pers);

        ScrollView sv = (ScrollView) findViewById(R.id.scroll_SMS);
        sv.setVisibility(View.GONE);
        ((FloatingActionButton) findViewById(R.id.fab)).hide();
        ((FloatingActionButton) findViewById(R.id.fabStat)).hide();

        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorImp = getSharedPreferences("ultima_activity", MODE_PRIVATE).edit();
        // The preferences are kept for reading names and the editor for writing them.
        editorVisIng = (visibleIng = getSharedPreferences("visibleIng", Context.MODE_PRIVATE)).edit();

        // Same order as SQL.getIngTecTC.
        nomiTec = new String[]{getString(R.string.power_status),
                getString(R.string.battery_status),
                getString(R.string.a24h_input),
                getString(R.string.failure),
                getString(R.string.hard_key),
                getString(R.string.a24h_perif),
                getString(R.string.battery_sensors),
                getString(R.string.healt_sensors),
                getString(R.string.in_lock)};

        SQL db = new SQL(this);
        tel = db.getNr();
        utente = db.getUserName();
        String[] dettagli = db.getDetailsTC(tel);
        impianto = db.getTCfromNr(tel);
        maschera = db.getComando("Ingressi");
        ingTec = db.getIngTecTC();
        if (db.hasScenariTC() == 0) {
            nascondi(R.id.nav_scenari);
        }
        db.close();

        // dettagli[0] must be numeric text; -1 hides programs except on "Pers" panels.
        if (!impianto.equals("Pers") && Integer.valueOf(dettagli[0]) == -1) {
            nascondi(R.id.nav_programmi);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // For example, ingTec {5, -1, 7, -1, ...} gives numeri [5, 7] and nomi [the power_status
        // text, the a24h_input text]; more than nine entries would overrun nomiTec.
        for (int k = 0; k < ingTec.length; k++) {
            if (ingTec[k] != -1) {
                numeri.add(ingTec[k]);
                nomi.add(nomiTec[k]);
            }
        }

        // The empty list still gets an adapter below, so it shows nothing.
        if (numeri.isEmpty()) {
            Toasty.info(this, getString(R.string.not_tech_inputs), Toast.LENGTH_SHORT).show();
        }

        ListView listView = (ListView) findViewById(R.id.listEvents);
        caricaIngressi(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Read from the position at tap time; final because the dialog callback uses it.
                final int n = numeri.get(position);
                new MaterialDialog.Builder(TechInp.this)
                        .title(nomeTec(position).toUpperCase())
                        .content(getString(R.string.input) + " " + n)
                        .positiveText(R.string.tech_include)
                        .negativeText(R.string.tech_exclude)
                        .neutralText(R.string.tech_status)
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Include "1", exclude "0", status "?" (always with "Ingressi",
                                // as MenuIng asks it).
                                String valore = which == DialogAction.POSITIVE ? "1" : which == DialogAction.NEGATIVE ? "0" : "?";
                                String c = "Ingressi";
                                // For example, on a "Domotec" panel include sends "DomotecIng"
                                // with "1", while status still sends "Ingressi" with "?".
                                if (impianto.equals("Domotec") && !valore.equals("?")) {
                                    c = "DomotecIng";
                                }
                                // The input number is passed as the first parameter and the value
                                // in the third slot; the other slots stay null.
                                inviaSMS(new SMSender().getSMSText(maschera[1], c, String.valueOf(n), null, valore,
                                        null, null, null, null, null, null, null, appContext));
                            }
                        })
                        .show();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
                new MaterialDialog.Builder(TechInp.this)
                        .title(getString(R.string.fast_settings) + " " + getString(R.string.input) + " " + numeri.get(position))
                        .input(getString(R.string.tech_name_hint), nomeTec(position), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                // An empty field keeps the stored name.
                                if (input.length() > 0) {
                                    // The key depends on tel, so names are kept per panel number;
                                    // parent is the ListView, which is rebuilt to show the new
                                    // name.
                                    editorVisIng.putString(chiaveTec(position), input.toString());
                                    editorVisIng.apply();
                                    caricaIngressi((ListView) parent);
                                }
                            }
                        })
                        .positiveText(R.string.save)
                        .negativeText(R.string.cancel)
                        .show();
                // Returning true consumes the long press, so the tap dialog does not open as well.
                return true;
            }
        });

        // Any failure while filling the header is ignored.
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
     * The key MenuIng reads: "<input> N TEC <nr>".
     */
    private String chiaveTec(int position) {
        // For numeri [5] and tel "123" the key is "<input> 5 TEC 123", where "<input>" is the
        // localized R.string.input, so a language change also changes the key.
        return getString(R.string.input) + " " + numeri.get(position) + " TEC " + tel;
    }

    private String nomeTec(int position) {
        // With no stored entry, the default name from nomi is used.
        return visibleIng.getString(chiaveTec(position), nomi.get(position));
    }

    /**
     * Rebuilds the whole adapter each time; every row is the uppercased name, " - ", the input
     * label and the number.
     */
    private void caricaIngressi(ListView listView) {
        List<String> voci = new ArrayList<String>();
        for (int i = 0; i < numeri.size(); i++) {
            voci.add(nomeTec(i).toUpperCase() + " - " + getString(R.string.input) + " " + numeri.get(i));
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, voci));
    }

    /**
     * Hands the text to the phone's SMS app for the panel's number, as the other SMS screens do.
     */
    private void inviaSMS(String sms_body) {
        try {
            Intent sms_intent = new Intent(Intent.ACTION_VIEW);
            // The plus sign is encoded as %2B; the number and the text also go as extras.
            sms_intent.setData(Uri.parse("smsto:" + Uri.encode("+" + tel)));
            sms_intent.putExtra("address", "+" + tel);
            sms_intent.putExtra("sms_body", sms_body);

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(sms_intent, 0);
            // The last handler whose package name contains "sms" is chosen; with none, the system
            // resolves the intent.
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("sms")) {
                    sms_intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                }
            }
            startActivityForResult(sms_intent, MENU_TECHINP_ACTIVITY);
        } catch (Exception e) {
            // Failures to start the SMS app are only logged.
            Log.e("error", "error on sms intent");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stamp in seconds, as text, for the onResume checks.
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
            // A missing stamp reads as "0" and counts as expired; text that cannot be parsed is
            // only logged.
            Integer sessione_i = Integer.parseInt(sessione.getString("Sessione", "0"));
            if (!ricordami && ((sessione_i + 120) < (System.currentTimeMillis() / 1000) || sessione.getBoolean("Logout", false))) {
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The login opens on top; this screen is not finished.
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            // Closed even when parsing fails.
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
            // Runs one second later even if the activity is gone, so it relies on the static
            // context and the editor.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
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
        // An open drawer is closed before back leaves the screen.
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
            // Stores "TechInp" as the screen to record before the settings open.
            editorImp.putString("ultima_activity", "TechInp");
            editorImp.apply();
            apri(ImpostazioniActivity.class);
        } else if (id == R.id.add_system) {
            Intent intent = new Intent(getApplicationContext(), SelezioneCentrale.class);
            // Marks the selection screen as adding a system; this screen finishes.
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

        // Targets are always the SMS screens, with no mode check; an item not listed here, such as
        // nav_sysstat, only closes the drawer.
        if (id == R.id.nav_programmi) {
            apri(MenuProg.class);
        } else if (id == R.id.nav_ingressi) {
            apri(MenuIng.class);
        } else if (id == R.id.nav_domotica) {
            apri(MenuDom.class);
        } else if (id == R.id.nav_scenari) {
            apri(Scenari.class);
        } else if (id == R.id.nav_ingressi_tecnici) {
            // Already here, so only a toast is shown.
            Toasty.info(getApplicationContext(), getString(R.string.already_here), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_gestione) {
            editorImp.putString("ultima_activity", "TechInp");
            editorImp.apply();
            apri(ImpostazioniActivity.class);
        } else if (id == R.id.nav_logout) {
            logout();
        } else if (id == R.id.nav_storico) {
            apri(Storico.class);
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
                            // After confirmation every key in "firstStart" is cleared.
                            getSharedPreferences("firstStart", MODE_PRIVATE).edit().clear().apply();
                        }
                    })
                    .show();
        }

        // Closes the drawer for every item.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * New task plus finish() takes this screen out of the back stack.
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
        // Stored before Accesso opens, so later session checks also redirect.
        editorSessione.putBoolean("Logout", true);
        editorSessione.apply();
        apri(Accesso.class);
    }

    private void nascondi(int idVoce) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Throws a null pointer if the id is not in the drawer menu.
        navigationView.getMenu().findItem(idVoce).setVisible(false);
    }
}
