/*
 * Lists the SMS management commands for the active system and turns a tapped row into a filled-in
 * text in the phone's SMS app. onCreate reads the panel number, model and details from SQL and
 * fills comandi and voci in step, so a row's position gives both its command name and its label.
 * Every dialog ends in invia, which loads the command's template from SQL, fills it through
 * SMSender and passes it to inviaSMS. The "Session" preferences are shared with the other screens:
 * onDestroy stamps the time, onResume compares the stamp with the clock and onStop may set the
 * Logout flag.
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
import android.widget.EditText;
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
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * System management by SMS: the panel's date, time and SIM expiry ("DataOraScadenza"), its key
 * code ("ModCodChiave"), on compact2 the "ProgVarieCompact2", "ProgTempiCompact2" and
 * "ProgGestoreCompact2" settings, a restart ("Reset") and installer access ("AbInst"). Each
 * command is listed; a tap asks what the template needs and opens the SMS app.
 */
public class Gestione extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code with which inviaSMS starts the SMS app.
     */
    static final int MENU_GESTIONE_ACTIVITY = 34;

    private Toolbar toolbar;
    /**
     * Holds "Sessione", the time in seconds at which this screen was last destroyed, and the
     * "Logout" flag; onResume reads both.
     */
    private SharedPreferences sessione;
    /**
     * editorSessione writes those two keys; editorImp writes "ultima_activity" just before
     * settings are opened.
     */
    private SharedPreferences.Editor editorSessione, editorImp;
    /**
     * Remember-me setting, read again from SQL in onResume and onStop; while it is true, neither
     * the session timeout nor the lock check applies.
     */
    private boolean ricordami = false;
    /**
     * tel is the panel number, which inviaSMS prefixes with "+"; impianto is the model type name
     * that decides which rows and drawer entries appear.
     */
    public String tel, utente, impianto;
    NavigationView navigationView;
    Library lb = new Library();
    /**
     * Set in onCreate; the delayed lock check in onStop and SMSender both use it.
     */
    public static Context appContext;

    /**
     * The command name of each row of the list.
     */
    final ArrayList<String> comandi = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sms);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_gestione));
        }
        // The Pers drawer entry is hidden for every system on this screen.
        nascondi(R.id.nav_pers);

        ScrollView sv = (ScrollView) findViewById(R.id.scroll_SMS);
        // The shared activity_menu_sms layout also holds an SMS form and two buttons; only the
        // list is used here, so they are hidden.
        sv.setVisibility(View.GONE);
        ((FloatingActionButton) findViewById(R.id.fab)).hide();
        ((FloatingActionButton) findViewById(R.id.fabStat)).hide();

        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorImp = getSharedPreferences("ultima_activity", MODE_PRIVATE).edit();

        SQL db = new SQL(this);
        tel = db.getNr();
        utente = db.getUserName();
        // Element 0 of these details is read as a number below, and a value of -1 hides the
        // programs entry.
        String[] dettagli = db.getDetailsTC(tel);
        impianto = db.getTCfromNr(tel);
        // A scenario count of zero hides the scenarios entry.
        if (db.hasScenariTC() == 0) {
            nascondi(R.id.nav_scenari);
        }
        db.close();

        // For "Pers" the && stops before dettagli[0] is parsed, so that element need not be
        // numeric; every other model needs a whole number there.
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

        List<String> voci = new ArrayList<String>();
        // Each command name is added together with its label, so index i is the same row in
        // comandi and voci. On compact2 three rows sit between ModCodChiave and Reset, so Reset is
        // at index 5 there and at index 2 elsewhere.
        comandi.add("DataOraScadenza");
        voci.add(getString(R.string.gest_data_ora));
        comandi.add("ModCodChiave");
        voci.add(getString(R.string.gest_cod_chiave));
        if (impianto.equals("compact2")) {
            comandi.add("ProgVarieCompact2");
            voci.add(getString(R.string.gest_varie));
            comandi.add("ProgTempiCompact2");
            voci.add(getString(R.string.gest_tempi));
            comandi.add("ProgGestoreCompact2");
            voci.add(getString(R.string.gest_gestore));
        }
        comandi.add("Reset");
        voci.add(getString(R.string.gest_reset));
        comandi.add("AbInst");
        voci.add(getString(R.string.gest_installatore));

        ListView listView = (ListView) findViewById(R.id.listEvents);
        // The list shows voci, and a tapped position indexes comandi.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, voci));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing by name rather than by position keeps taps correct with or without the
                // compact2 rows. Anything else, that is Reset and AbInst, goes to the plain
                // confirmation with the row's label as its title.
                String c = comandi.get(position);
                if (c.equals("DataOraScadenza")) {
                    dialogDataOra();
                } else if (c.equals("ModCodChiave")) {
                    dialogCodice();
                } else if (c.equals("ProgVarieCompact2")) {
                    dialogVarie();
                } else if (c.equals("ProgTempiCompact2")) {
                    dialogTempi();
                } else if (c.equals("ProgGestoreCompact2")) {
                    dialogGestore();
                } else {
                    dialogConferma(c, (String) parent.getItemAtPosition(position));
                }
            }
        });

        // Any failure while filling the drawer header is ignored, and the header keeps its default
        // texts.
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
     * Date and time are the phone's, as "HH:MM" (p4) and "DD/MM/YY" (p5); the SIM expiry (p6) is
     * picked, starting one year from today.
     */
    private void dialogDataOra() {
        // The expiry picker opens on the same day one year ahead.
        Calendar oneYearFromNow = Calendar.getInstance();
        oneYearFromNow.add(Calendar.YEAR, 1);
        // Only day, month and year are shown, since only the date of the expiry is sent.
        new SingleDateAndTimePickerDialog.Builder(Gestione.this).title(getString(R.string.gest_scadenza_sim)).displayHours(false).displayMinutes(false).displayDays(false).displayMonth(true).displayYears(true).displayDaysOfMonth(true).defaultDate(oneYearFromNow.getTime()).listener(new SingleDateAndTimePickerDialog.Listener() {
            @Override
            public void onDateSelected(Date dateSelected) {
                // The current time is taken when the user confirms, so the panel gets the phone's
                // time at that moment and not the time the picker opened.
                Date adesso = new Date();
                // HH gives 24-hour time; dd/MM/yy gives two digits each for day, month and year.
                invia("DataOraScadenza", null, new SimpleDateFormat("HH:mm").format(adesso),
                        new SimpleDateFormat("dd/MM/yy").format(adesso), new SimpleDateFormat("dd/MM/yy").format(dateSelected));
            }
        }).display();
    }

    /**
     * "ModCodChiave": the code the panel knows now (p3), the user number (p4, two digits) and the
     * new code (p5).
     */
    private void dialogCodice() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.gest_cod_chiave))
                .customView(R.layout.gestione_codice, true)
                .positiveText(getString(R.string.dialog_pos_conferma))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Each field is trimmed first, so an entry of only spaces counts as empty.
                        View v = dialog.getCustomView();
                        String codice = ((EditText) v.findViewById(R.id.cod_attuale)).getText().toString().trim();
                        String nrUtente = ((EditText) v.findViewById(R.id.nr_utente)).getText().toString().trim();
                        String nuovo = ((EditText) v.findViewById(R.id.cod_nuovo)).getText().toString().trim();
                        // If any field is empty, an error toast appears and nothing is sent.
                        if (codice.isEmpty() || nrUtente.isEmpty() || nuovo.isEmpty()) {
                            Toasty.error(Gestione.this, getText(R.string.empty_inputs), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The user number is parsed and padded to two digits: "7" becomes "07" and
                        // "12" stays "12"; a number above 99 keeps all its digits.
                        invia("ModCodChiave", codice, String.format("%02d", Integer.parseInt(nrUtente)), nuovo, null);
                    }
                })
                .show();
    }

    /**
     * "ProgVarieCompact2": nine flags, "1" for each ticked option and "0" for the others (p5).
     */
    private void dialogVarie() {
        // Nine rows, labelled with the option text and the numbers 1 to 9.
        List<String> opzioni = new ArrayList<String>();
        for (int i = 1; i <= 9; i++) {
            opzioni.add(getString(R.string.gest_opzione) + " " + i);
        }
        new MaterialDialog.Builder(this)
                .title(getString(R.string.gest_varie))
                .items(opzioni)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // which holds the zero-based positions of the ticked rows. Ticking options
                        // 1 and 3 sets indices 0 and 2 and sends "101000000"; ticking none sends
                        // nine zeros.
                        char[] flag = "000000000".toCharArray();
                        for (Integer i : which) {
                            flag[i] = '1';
                        }
                        invia("ProgVarieCompact2", null, null, new String(flag), null);
                        return true;
                    }
                })
                .positiveText(getString(R.string.dialog_pos_conferma))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .show();
    }

    /**
     * "ProgTempiCompact2": two times of three digits (p4, p5).
     */
    private void dialogTempi() {
        // Built instead of shown at once, so the pickers in the custom view can get their range
        // first.
        MaterialDialog md = new MaterialDialog.Builder(this)
                .title(getString(R.string.gest_tempi))
                .customView(R.layout.gestione_tempi, true)
                .positiveText(getString(R.string.dialog_pos_conferma))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View v = dialog.getCustomView();
                        // Each value is zero-padded to three digits: 5 becomes "005" and 120 stays
                        // "120".
                        invia("ProgTempiCompact2", null,
                                String.format("%03d", ((NumberPicker) v.findViewById(R.id.tempoA)).getValue()),
                                String.format("%03d", ((NumberPicker) v.findViewById(R.id.tempoB)).getValue()), null);
                    }
                })
                .build();
        // A NumberPicker starts with minimum and maximum 0; the range 0 to 999 is the widest that
        // still fits in three digits.
        for (int idPicker : new int[]{R.id.tempoA, R.id.tempoB}) {
            NumberPicker np = (NumberPicker) md.getCustomView().findViewById(idPicker);
            np.setMinValue(0);
            np.setMaxValue(999);
        }
        md.show();
    }

    /**
     * "ProgGestoreCompact2": the operator's text, up to the thirteen characters of the template
     * (p5).
     */
    private void dialogGestore() {
        // inputRange(1, 13) keeps the dialog from accepting an empty text or one longer than
        // thirteen characters; trimming may shorten the text further.
        new MaterialDialog.Builder(this)
                .title(getString(R.string.gest_gestore))
                .inputRange(1, 13)
                .input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        invia("ProgGestoreCompact2", null, null, input.toString().trim(), null);
                    }
                })
                .positiveText(getString(R.string.dialog_pos_conferma))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .show();
    }

    /**
     * "Reset" and "AbInst" take only the key: a confirm, then the SMS.
     */
    private void dialogConferma(final String comando, String voce) {
        // The title is the tapped row's label, so the user sees which command will be sent.
        new MaterialDialog.Builder(this)
                .title(voce)
                .content(getString(R.string.confirm_send_command))
                .positiveText(getString(R.string.dialog_pos_conferma))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // p3 to p6 all stay null for these two commands.
                        invia(comando, null, null, null, null);
                    }
                })
                .show();
    }

    /**
     * Builds the text of command c from its template with SMSender's p3..p6 and hands it to the
     * SMS app.
     */
    private void invia(String c, String p3, String p4, String p5, String p6) {
        // getComando returns the stored entry for c; element 1 is the template text passed on.
        SQL db = new SQL(this);
        String[] maschera = db.getComando(c);
        db.close();
        // Arguments 5 to 8 of getSMSText carry p3 to p6, and the remaining slots stay null for
        // these commands.
        inviaSMS(new SMSender().getSMSText(maschera[1], c, null, null, p3, p4, p5, p6,
                null, null, null, null, appContext));
    }

    /**
     * Hands the text to the phone's SMS app for the panel's number, as the other SMS screens do.
     */
    private void inviaSMS(String sms_body) {
        try {
            Intent sms_intent = new Intent(Intent.ACTION_VIEW);
            // The number, with its "+", is URL-encoded into the smsto URI and is also given as the
            // "address" extra, with the text as "sms_body".
            sms_intent.setData(Uri.parse("smsto:" + Uri.encode("+" + tel)));
            sms_intent.putExtra("address", "+" + tel);
            sms_intent.putExtra("sms_body", sms_body);

            // Of the activities that can handle the intent, the last whose package name contains
            // "sms" becomes the explicit target; if none matches, the system chooses the app.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(sms_intent, 0);
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("sms")) {
                    sms_intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                }
            }
            startActivityForResult(sms_intent, MENU_GESTIONE_ACTIVITY);
        } catch (Exception e) {
            // Any failure to start, such as no app able to handle the intent, is only logged.
            Log.e("error", "error on sms intent");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Seconds since the epoch, kept as a string; onResume compares it with the current time.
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
            // The default "0" makes a missing stamp count as expired. A stamp 121 or more seconds
            // old also counts as expired: a stamp of 1000 checked at 1121 sends the user to login.
            Integer sessione_i = Integer.parseInt(sessione.getString("Sessione", "0"));
            if (!ricordami && ((sessione_i + 120) < (System.currentTimeMillis() / 1000) || sessione.getBoolean("Logout", false))) {
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Accesso is started on top, and this screen is not finished here. A stamp that
                // does not parse ends in the catch, which only logs.
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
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
            // The check waits one second so that a lock following the stop is seen; it writes the
            // Logout flag that onResume reads.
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
            // Records this screen as the one from which settings was opened.
            editorImp.putString("ultima_activity", "Gestione");
            editorImp.apply();
            apri(ImpostazioniActivity.class);
        } else if (id == R.id.add_system) {
            // aggiunta_centrale true is carried on to InfoCentrale by the model pages that
            // SelezioneCentrale shows.
            Intent intent = new Intent(getApplicationContext(), SelezioneCentrale.class);
            intent.putExtra("aggiunta_centrale", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (id == R.id.logout) {
            logout();
        } else if (id == R.id.change_system) {
            lb.changeSystem(appContext, this);
        }
        // Every branch falls through to the superclass call, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each target opens through apri, which finishes this screen. nav_gestione opens settings,
        // while nav_gestSys, which is this screen, only shows a toast.
        if (id == R.id.nav_programmi) {
            apri(MenuProg.class);
        } else if (id == R.id.nav_ingressi) {
            apri(MenuIng.class);
        } else if (id == R.id.nav_domotica) {
            apri(MenuDom.class);
        } else if (id == R.id.nav_scenari) {
            apri(Scenari.class);
        } else if (id == R.id.nav_ingressi_tecnici) {
            apri(TechInp.class);
        } else if (id == R.id.nav_gestione) {
            editorImp.putString("ultima_activity", "Gestione");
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
            Toasty.info(getApplicationContext(), getString(R.string.already_here), Toast.LENGTH_SHORT).show();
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
                            // Confirming clears all keys of the "firstStart" preferences.
                            getSharedPreferences("firstStart", MODE_PRIVATE).edit().clear().apply();
                        }
                    })
                    .show();
        }

        // The drawer is closed on every path, even after apri has already finished the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * finish removes this screen, so going back from the new one does not return here.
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
        // The Logout flag makes the session check in onResume send the user to login, even when
        // the stamp is fresh.
        SQL db = new SQL(this);
        db.Logout();
        db.close();
        Toasty.info(getApplicationContext(), getString(R.string.logout_msg), Toast.LENGTH_SHORT).show();
        editorSessione.putBoolean("Logout", true);
        editorSessione.apply();
        apri(Accesso.class);
    }

    /**
     * idVoce must be an item of the drawer menu, because the item is used directly.
     */
    private void nascondi(int idVoce) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(idVoce).setVisible(false);
    }
}
