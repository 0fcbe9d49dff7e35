/*
 * Shows the alarm system's inputs as expandable panels, each with an exclusion and an inclusion
 * button that open the messaging app with a prefilled command addressed to the system's number,
 * plus dialogs for a status query and, on compact2 systems, an exit-delay setting. onCreate reads
 * the active system's data through SQL, trims the drawer by system type and cloud permissions, and
 * seeds default names and hidden flags in the "visibleIng" preferences. It then runs AddTask,
 * whose myAsyncTak builds the panels on the UI thread from the stored status JSON.
 * createExpansionHeader reads the same preference keys to choose each title. A timestamp and a
 * Logout flag in the "Session" preferences are written by onDestroy, onStop and the logout
 * commands and checked by onResume; drawer and toolbar items mostly open other activities and
 * finish this one.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.expansionpanel.ExpansionHeader;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.JSON;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.bravevik.linkcloud2.SMSManager.SMSender;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.tapadoo.alerter.Alerter;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer listener so taps in nav_view reach onNavigationItemSelected; onCreate
 * registers this activity as that listener.
 */
public class MenuIng extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Replaced in onCreate by getComando("Ingressi"); element 1 is the SMS template handed to
     * getSMSText by the include, exclude and status-query actions.
     */
    private String[] maschera = new String[2];
    Library lb = new Library();
    NavigationView navigationView;
    FloatingActionButton fabCloud;
    FloatingActionButton fabRefresh;
    private SharedPreferences.Editor editorIng;
    /**
     * Backed by the "toogleIng" file (spelled as in the code); holds each panel's expanded state
     * under "<input label> <n>", written and read back in addDynamicLayout.
     */
    private SharedPreferences toggleIng;
    /**
     * Backed by "visibleIng": "<input label> <n> V <nr>" holds a visibility boolean, "... CUSTOM
     * <nr>" a display name and "... TEC <nr>" another name, so each system number keeps its own
     * settings.
     */
    private SharedPreferences visibleIng;
    private SharedPreferences.Editor editorVisIng;
    /**
     * Backed by "ultima_activity"; set to "Ingressi" just before the settings screen is opened
     * from the toolbar or the drawer.
     */
    private SharedPreferences imp;
    private SharedPreferences.Editor editorImp;
    /**
     * Backed by "Session": "Sessione" stores epoch seconds as a string and "Logout" is a boolean,
     * both read by onResume.
     */
    private SharedPreferences sessione;
    /**
     * Assigned in onCreate and reused by onStop's delayed runnable and by both logout handlers, so
     * those paths rely on onCreate having run first.
     */
    private SharedPreferences.Editor editorSessione;
    private TextView nome_u;
    private Toolbar toolbar;
    /**
     * JSON text of per-panel flags for the active system; when it is null or empty, no drawer item
     * is hidden on its account.
     */
    private String cloudPerms = "";
    private String sysNameDB;
    private boolean ricordami = false;
    /**
     * Status entries parsed from last_status in myAsyncTak; each entry gives a name through Nome()
     * and a colon-separated state through Param().
     */
    JSON array[];
    /**
     * The request code for every SMS intent, which onActivityResult compares against.
     */
    static final int MENU_ING_ACTIVITY = 28;
    /**
     * Receives the header and the body of every panel, in pairs, in the order myAsyncTak adds
     * them.
     */
    private ViewGroup dynamicLayoutContainer;
    /**
     * Scratch value overwritten for each panel in myAsyncTak before it is passed to
     * addDynamicLayout.
     */
    boolean vis = true;
    /**
     * count_ing numbers the panels of the fallback path in myAsyncTak, starting at 1; ning is the
     * input count, left at 0 unless dettagli[1] is non-null.
     */
    int count_ing = 1, ning;

    /**
     * nr is appended to every preference key; tel receives the same getNr value and is dialed with
     * a leading "+"; last_status is the status JSON; impianto is the system type string that
     * selects most branches in this class.
     */
    String nr, utente, tel,last_status,impianto;
    /**
     * Element 0 equal to -1 hides the programs item for every type except "Pers"; element 1 gives
     * the input count ning.
     */
    String[] dettagli;
    /**
     * The order matters: the seeding loops in onCreate index it by position, with 0 the power
     * status, 1 the battery status and 8 the in-lock name.
     */
    String[] ing_gen;
    int ingTec[];

    /**
     * Reassigned in onCreate, onResume and onStop; the click handlers, the compact2 delay action
     * and onCreateOptionsMenu use whichever instance is current when they run.
     */
    SQL db;
    private NotificheModel model;
    /**
     * Static so the delayed runnable in onStop and the SMS builders can read an application
     * context; it is set in onCreate.
     */
    static Context appContext;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000));
        editorSessione.apply();
    }

    /**
     * Shows a banner through Alerter with the given title and text.
     */
    public void Alert(String title, String msg){

        Alerter.create(this).setTitle(title).setText(msg).show();
    }

    /**
     * Hides the nav_pers drawer item; onCreate calls it on every launch.
     */
    private void hidePers() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_pers).setVisible(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            db= new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            sessione = getSharedPreferences("Session",Context.MODE_PRIVATE);
            String session = (sessione.getString("Sessione", ""));
            Boolean logout = (sessione.getBoolean("Logout",false));
            // An empty value becomes 0, which counts as expired because 0 + 120 is below any
            // current epoch time.
            Integer res = session.isEmpty() ? 0 : Integer.parseInt(session);
            if (!ricordami && (session == "" || res + 120 < System.currentTimeMillis() / 1000 || logout == true)) {
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Accesso is started on top while this activity stays in the back stack.
                startActivity(intent);
            }
        } catch (Exception e){
            Log.e("SESSION", "Sessione non inizializzata");
        }
        finally {
            db.close();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        try {
            db= new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            if (!ricordami) {
                // Created on the main thread, so the runnable runs on the main looper once the
                // one-second delay has passed.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                        // True while the keyguard is shown, meaning the activity stopped because
                        // the device was locked.
                        if (myKM.inKeyguardRestrictedInputMode()) {
                            editorSessione.putBoolean("Logout", true);
                            editorSessione.apply();
                        }
                    }
                }, 1000);
            }
        }catch (Exception e){
            Log.e("SESSION", "Sessione non inizializzata");
        }
        finally {
            db.close();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is tied to this activity's lifecycle, so notification toasts appear only
        // while it is active and stop once it is destroyed.
        model = MyVolleyRequestHandler.getInstance(getApplicationContext()).notificheModelLD;
        Observer<String> mex = new Observer<String>() {
            @Override
            public void onChanged(String s) {
                try {
                    // A JSON payload whose "tipo" contains "allarme" gives the red alarm toast;
                    // any other "tipo" gives the info toast.
                    JSONObject json = new JSONObject(s);
                    if (json.getString("tipo").contains("allarme") ) {
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    } else {
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (s.contains("allarme")) {
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    } else {
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        };
        model.getNotificheLiveData().observe(this, mex);

        // Must precede every findViewById call below, which would otherwise return null.
        setContentView(R.layout.activity_menu_sms);
        toolbar = findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);




        // Nine localized names used as default input titles; the seeding branches below read them
        // by index.
        ing_gen = new String[]{getResources().getString(R.string.power_status),
                getResources().getString(R.string.battery_status),
                getResources().getString(R.string.a24h_input),
                getResources().getString(R.string.failure),
                getResources().getString(R.string.hard_key),
                getResources().getString(R.string.a24h_perif),
                getResources().getString(R.string.battery_sensors),
                getResources().getString(R.string.healt_sensors),
                getResources().getString(R.string.in_lock)};

        hidePers();
        SQL dbNotice  = new SQL(this);
        // The notice dialog appears on each launch until the user ticks "don't ask again" and
        // presses a button; onAny fires for any button, and only a ticked box is stored.
        if (!dbNotice.checkNoticeEnabled()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_title_attention)
                    .content(R.string.content_notice)
                    .positiveText(R.string.dialog_pos_conferma)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (dialog.isPromptCheckBoxChecked()) {
                                dbNotice.Notice(dialog.isPromptCheckBoxChecked());
                            }
                        }
                    })
                    .checkBoxPromptRes(R.string.dont_ask_again, false, null)
                    .show();
        }
        dbNotice.close();
        db = new SQL(getApplicationContext());
        // Each editor is kept for the whole activity, so later apply and commit calls write into
        // these same preference files.
        toggleIng = getSharedPreferences("toogleIng", Context.MODE_PRIVATE);
        editorIng = toggleIng.edit();
        editorVisIng = (visibleIng = getSharedPreferences("visibleIng", Context.MODE_PRIVATE)).edit();
        editorImp = (imp = getSharedPreferences("ultima_activity",Context.MODE_PRIVATE)).edit();
        editorSessione = (sessione = getSharedPreferences("Session",Context.MODE_PRIVATE)).edit();



        // Starts at 0; the value is replaced further down only when dettagli[1] is non-null.
        ning = 0;

        if (toolbar != null) {
            // getSupportActionBar is non-null here because setSupportActionBar was called with
            // this toolbar above.
            getSupportActionBar().setTitle(getString(R.string.inputs));
        }

        fabCloud = findViewById(R.id.fab);
        // Opens the Cloud activity and finishes this one, so back does not return here.
        fabCloud.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent in = new Intent(getApplicationContext(), Cloud.class);
                startActivity(in);
                MenuIng.this.finish();

            }
        });

        fabRefresh = findViewById(R.id.fabStat);
        // ning is read when the button is tapped, so the value assigned from dettagli[1] later in
        // onCreate is the one used.
        fabRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The input count read from dettagli[1] (0 when it is null) is the picker's upper bound.
                MaterialDialog md = createDialog(appContext, ning, fabRefresh);
                md.show();
            }
        });

         SQL sql1 = new SQL(this);
         // nr and tel both come from getNr: nr builds preference keys, tel is dialed in the SMS
         // intents.
         nr = sql1.getNr();
         dettagli = sql1.getDetailsTC(nr);
         utente = sql1.getUserName();
         maschera = sql1.getComando("Ingressi");
         tel = sql1.getNr();
         last_status = sql1.getStat(nr);
         ingTec = sql1.getIngTecTC();
         impianto = sql1.getTCfromNr(nr);
         sysNameDB=sql1.getActiveSystem();
         cloudPerms=sql1.getCloudPerms(sysNameDB);



        int scenariTC = sql1.hasScenariTC();
        // A count of 0 from hasScenariTC hides the scenarios item; Domotec hides it regardless of
        // that count.
        if (scenariTC == 0) {
            hideScenari();
        }
        if(impianto.equals("Domotec")){
            hideScenari();
            hideTechInp();
        }
        // compact2 systems lose the home-automation and notification-list items.
        if(impianto.equals("compact2")){
            hideDom();
            hideNotifications();
        }
        sql1.close();

        // When the details carry no input count, ning stays 0 and no panel is built.
        if (dettagli[1] != null){
            ning = Integer.valueOf(dettagli[1]);
        }

        // Same view as fabRefresh (both are R.id.fabStat); it stays hidden while onCreate
        // rearranges the screen and is shown again near the end.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabStat);
        fab.hide();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar so the hamburger icon opens it and tracks its state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        navigationView = (NavigationView) findViewById(R.id.nav_view);

        JSONObject cloudPermsJson = new JSONObject();
        // Permissions are applied only when text is present; otherwise every drawer item keeps the
        // visibility set above.
        if(this.cloudPerms != null && !this.cloudPerms.isEmpty()){

            try {
                cloudPermsJson = new JSONObject(cloudPerms);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    // The first getBoolean on this empty object throws, so the catch below skips
                    // every hiding step.
                    cloudPermsJson = new JSONObject("{}");  // di default si abilitano tutti i panel
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            Boolean enable_system_status_panel = true;
            Boolean enable_on_off_panel = true;
            Boolean enable_historical_panel = true;
            Boolean enable_fogctrl_panel = true;
            Boolean enable_cctv_panel = true;
            Boolean enable_inputs_panel = true;
            Boolean enable_scenarios_panel =true;
            Boolean enable_outputs_panel =true;
            Boolean enable_missionctrl_panel =true;
            // Keys are read in order and getBoolean throws on a missing or non-boolean key, so one
            // absent flag skips the remaining reads and all three menu changes. Only the outputs,
            // inputs and scenarios flags change the drawer here.
            try {
                enable_system_status_panel = cloudPermsJson.getBoolean("enable_system_status_panel");
                enable_on_off_panel = cloudPermsJson.getBoolean("enable_on_off_panel");
                enable_historical_panel = cloudPermsJson.getBoolean("enable_historical_panel");
                enable_fogctrl_panel = cloudPermsJson.getBoolean("enable_fogctrl_panel");
                enable_cctv_panel = cloudPermsJson.getBoolean("enable_cctv_panel");
                enable_inputs_panel = cloudPermsJson.getBoolean("enable_inputs_panel");
                enable_scenarios_panel = cloudPermsJson.getBoolean("enable_scenarios_panel");
                enable_outputs_panel = cloudPermsJson.getBoolean("enable_outputs_panel");
                enable_missionctrl_panel = cloudPermsJson.getBoolean("enable_missionctrl_panel");
                Menu nav_Menu = navigationView.getMenu();
                if (!enable_outputs_panel)
                    nav_Menu.findItem(R.id.nav_domotica).setVisible(false);
                if (!enable_inputs_panel)
                    nav_Menu.findItem(R.id.nav_ingressi).setVisible(false);
                if (!enable_scenarios_panel)
                    nav_Menu.findItem(R.id.nav_scenari).setVisible(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        navigationView.setNavigationItemSelectedListener(this);
        dynamicLayoutContainer = findViewById(R.id.dynamicLayoutContainer);


        // Gives inputs 9 to 16 the default names ing_gen[0] to ing_gen[7] (the loop ends at 9 + 8
        // - 1 = 16) without overwriting names already stored, then marks inputs 33 to ning hidden
        // unless a flag exists.
        if (impianto.equals("SuperLink") || impianto.equals("Link 8") || impianto.equals("Link 80")) {
            for (int i = 9; i < ing_gen.length + 8; i++) {
                String i_name = getString(R.string.input) + " " + String.valueOf(i) + " CUSTOM " + nr;
                if (!visibleIng.contains(i_name)) {
                    editorVisIng.putString(i_name, ing_gen[i - 9]);
                    editorVisIng.apply();
                }
            }
            for (int i = 33; i <= ning; i++){
                String i_name = getString(R.string.input) + " " + String.valueOf(i) + " V " + nr;
                if (!visibleIng.contains(i_name)) {
                    editorVisIng.putBoolean(i_name, false);
                    editorVisIng.apply();
                }
            }

        } else if (impianto.equals("Link 5")) {
            boolean allarme = true;
            // Inputs 4 to 11 get ing_gen[0] to ing_gen[7] when no name is stored; both branches
            // store ing_gen[i - 4], and allarme only records that the failure name has been
            // reached.
            for (int i = 4; i < ing_gen.length + 3; i++) {
                String i_name = getString(R.string.input) + " " + String.valueOf(i) + " CUSTOM " + nr;
                if (!visibleIng.contains(i_name)) {
                    if (ing_gen[i - 4].equals(getString(R.string.failure)) || allarme == false) {
                        editorVisIng.putString(i_name, ing_gen[i - 4]);
                        editorVisIng.apply();
                        allarme = false;
                    } else {
                        editorVisIng.putString(i_name, ing_gen[i - 4]);
                        editorVisIng.apply();
                    }

                }
            }

            // Inputs from 33 up to ning start hidden; flags the user has already saved are kept.
            for (int i = 33; i <= ning; i++){
                String i_name = getString(R.string.input) + " " + String.valueOf(i) + " V " + nr;
                if (!visibleIng.contains(i_name)) {
                    editorVisIng.putBoolean(i_name, false);
                    editorVisIng.apply();
                }
            }
        } else if (impianto.equals("Combinatore 26G")) {
            // Unlike the SuperLink and Link 5 branches, these names are written on every launch,
            // replacing any custom name for inputs 4 and 5.
            editorVisIng.putString(getString(R.string.input) + " " + String.valueOf(4) + " CUSTOM " + nr, ing_gen[0]);
            editorVisIng.putString(getString(R.string.input) + " " + String.valueOf(5) + " CUSTOM " + nr, ing_gen[8]);
            editorVisIng.apply();
        } else if (impianto.equals("Combinatore 35G")) {
            // Inputs 6, 7 and 8 are overwritten on every launch with the power, battery and
            // in-lock names.
            editorVisIng.putString(getString(R.string.input) + " " + String.valueOf(6) + " CUSTOM " + nr, ing_gen[0]);
            editorVisIng.putString(getString(R.string.input) + " " + String.valueOf(7) + " CUSTOM " + nr, ing_gen[1]);
            editorVisIng.putString(getString(R.string.input) + " " + String.valueOf(8) + " CUSTOM " + nr, ing_gen[8]);
            editorVisIng.apply();
        }

        // "Pers" is tested first, so dettagli[0] is parsed only for other types; "Pers" hands over
        // to MenuProg and finishes, although onCreate continues to its end.
        if (!impianto.equals("Pers") && Integer.valueOf(dettagli[0]) == -1) {
                hideProg();
        }else if (impianto.equals("Pers")) {
            Intent intent = new Intent(getApplicationContext(), MenuProg.class);
            startActivity(intent);
            finish();
        }
        if (impianto.contains("Combinatore")) {
            fabCloud.hide();
            // setMargins takes pixels, so the 48-pixel margins do not scale with screen density.
            CoordinatorLayout.LayoutParams p = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.END | Gravity.BOTTOM;
            p.setMargins(48,48,48,48);
            fab.setLayoutParams(p);
        }

        // Six names handed out in order to compact2 inputs by the loop below.
        String [] system_by_ind = new String[6];

        system_by_ind[0] = getResources().getString(R.string.power_status);
        system_by_ind[1] = getResources().getString(R.string.battery_status) ;
        system_by_ind[2] = getResources().getString(R.string.a24h_input);
        system_by_ind[3] = getResources().getString(R.string.failure);
        system_by_ind[4] = getResources().getString(R.string.battery_sensors);
        system_by_ind[5] = getResources().getString(R.string.healt_sensors);
        int den = 0;
        if (impianto.equals("compact2")) {

            // For inputs 2 to ning-1: inputs 3, 4, 9 and 12 to 16 are set hidden on every launch,
            // and the others above 4 take the next name from system_by_ind until six are used.
            // With ning 20: 5 power, 6 battery, 7 24-hour, 8 failure, 10 sensor battery, 11 sensor
            // health; 2 and 17 to 19 are left unchanged.
            for (int i = 2; i < ning; i++) {
                String i_name = getString(R.string.input) + " " + String.valueOf(i) + " CUSTOM " + nr;
                if (i == 3 || i == 4 || i == 9 || i == 12 || i == 13 || i == 14 || i == 15 || i == 16){
                    String i_name_vis = getString(R.string.input) + " " + String.valueOf(i) + " V " + nr;
                    if (!visibleIng.contains(i_name_vis)){
                        editorVisIng.putBoolean(i_name_vis, false);
                        editorVisIng.apply();
                    }else{
                        editorVisIng.putBoolean(i_name_vis, false);
                        editorVisIng.apply();
                    }
                } else if (i > 4 && den < 6) {
                    String sys_st = system_by_ind[den];
                    editorVisIng.putString(i_name, sys_st);
                    editorVisIng.apply();den++;
                }
            }

            // Inputs from 33 up to ning get a hidden flag only when none is stored.
            for (int i = 33; i <= ning; i++){
                String i_name = getString(R.string.input) + " " + String.valueOf(i) + " V " + nr;
                if (!visibleIng.contains(i_name)) {
                    editorVisIng.putBoolean(i_name, false);
                    editorVisIng.apply();
                }
            }
        }

        fab.show();

        // Runs last so that ning, nr, impianto, last_status and the preference seeding are all
        // ready before the panels are built.
        new AddTask().execute();


    }


    /**
     * doInBackground only queues myAsyncTak's runnable on the UI thread; that runnable is queued
     * before the task posts onPostExecute, so the spinner stays up until the panels are built.
     */
    public class AddTask extends AsyncTask<String, Integer, String> {
        /**
         * Created when the task is constructed, so the task must be built on the UI thread while
         * the activity is alive.
         */
        ProgressDialog progDailog = new ProgressDialog(MenuIng.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // A cancelled spinner only closes the dialog; panel building is not interrupted.
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            myAsyncTak();
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            progDailog.dismiss();
            super.onPostExecute(unused);
        }
    }

    /**
     * Appends the header, then the body, for input count_p. c_sys holds the state fields split
     * from the status entry, or null when no status is known; vis false hides both views.
     */
    public void addDynamicLayout(int count_p, String[] c_sys, boolean vis) {
        // The same key under which the expansion listener saves the expanded state, read again
        // below.
        String num = getString(R.string.input) + " " + String.valueOf(count_p);
        final ExpansionHeader expansionHeader = createExpansionHeader(count_p, getString(R.string.input) + " " + String.valueOf(count_p));
        dynamicLayoutContainer.addView(expansionHeader, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final ExpansionLayout expansionLayout = createExpansionLayout(count_p, c_sys);
        dynamicLayoutContainer.addView(expansionLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        expansionLayout.addListener(new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                // commit writes synchronously, so the state is on disk before the next panel is
                // restored or the activity restarts.
                editorIng.putBoolean(num, expansionHeader.isExpanded());
                editorIng.commit();
            }
        });

        if (toggleIng.getBoolean(num, false)) {
            // The click is posted so it runs after the header is attached; it is found by the tag
            // set in createExpansionHeader, and a click re-expands a panel saved as open.
            findViewById(R.id.lay_sms).findViewWithTag("headerIng" + count_p).post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.lay_sms).findViewWithTag("headerIng" + count_p).performClick();
                }
            });
        }

        // Connects the header to the body; without it, header clicks would not toggle the panel.
        expansionHeader.setExpansionLayout(expansionLayout);

        if (!vis) {
            expansionLayout.setVisibility(View.GONE);
            expansionHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the panel body: a row with the exclusion button on the left half and the inclusion
     * button on the right half, with icons chosen from the input's state.
     */
    private ExpansionLayout createExpansionLayout(final int i, String[] c_sys) {
        ExpansionLayout expansionLayout = new ExpansionLayout(this);

        // Menu Ingresso
        LinearLayout linearHeader = new LinearLayout(this);
        linearHeader.setOrientation(LinearLayout.HORIZONTAL);
        expansionLayout.addView(linearHeader, LinearLayout.LayoutParams.MATCH_PARENT, pxFromDp(48));

        ImageButton ingr = new ImageButton(this);
        ImageButton escl = new ImageButton(this);
        // The ids stay distinct between inputs as long as input numbers remain below 100; header
        // titles use i + 1000.
        ingr.setId(i);
        escl.setId(i + 100);

        // c_sys[0] is the included flag and c_sys[1] the alarm flag; "-1" or null means unknown
        // and gives the plain icons. An alarm takes priority over the included state for the
        // inclusion icon.
        if (c_sys != null && !c_sys[0].equals("-1")) {
            if (c_sys[1].equals("1")) {
                ingr.setBackgroundResource(R.drawable.ic_ing_incl_alarm);
                lb.changeHeader(i, null, dynamicLayoutContainer, getApplicationContext(), this);
            } else if (c_sys[0].equals("1")) {
                ingr.setBackgroundResource(R.drawable.ic_ing_incl_on);
            } else if (c_sys[0].equals("0")) {
                ingr.setBackgroundResource(R.drawable.ic_ing_incl);
                lb.changeHeader(i, false, dynamicLayoutContainer, getApplicationContext(), this);
            } else {
                ingr.setBackgroundResource(R.drawable.ic_ing_incl);
            }
        } else ingr.setBackgroundResource(R.drawable.ic_ing_incl);

        // Example "0:1": the inclusion button shows the alarm icon and the exclusion button the
        // highlighted one; "1:0": highlighted inclusion, plain exclusion, and the header is
        // updated with true.
        if (c_sys != null && !c_sys[0].equals("-1")) {
            if (c_sys[0].equals("0")) {
                escl.setBackgroundResource(R.drawable.ic_ing_esc_on);
            } else if (c_sys[0].equals("1")) {
                if (c_sys[1].equals("1")) {
                    escl.setBackgroundResource(R.drawable.ic_ing_esc);
                } else {
                    escl.setBackgroundResource(R.drawable.ic_ing_esc);
                    lb.changeHeader(i, true, dynamicLayoutContainer, getApplicationContext(), this);
                }
            } else escl.setBackgroundResource(R.drawable.ic_ing_esc);


        } else escl.setBackgroundResource(R.drawable.ic_ing_esc);

        LinearLayout ll_ingresso = new LinearLayout(this);
        LinearLayout ll_esclusione = new LinearLayout(this);


        ll_ingresso.setOrientation(LinearLayout.HORIZONTAL);
        ll_ingresso.setBackgroundColor(Color.parseColor("#EEEEEE"));
        ll_esclusione.setOrientation(LinearLayout.HORIZONTAL);
        ll_esclusione.setBackgroundColor(Color.parseColor("#EEEEEE"));




        // Picks the button size from the screen pixels. Example: 1080x2280 matches the second test
        // and gets 500; 1440x2960 gets 675; 720x1280 gets 325. A 1080x1600 screen matches no
        // branch and keeps the default ImageButton size.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;


        // Dimensione dei pulsanti in base alla risoluzione dello schermo
        if (width >= 1400 && height >= 2000)
        {
            ingr.setLayoutParams(new LinearLayout.LayoutParams(675, 675));
            escl.setLayoutParams(new LinearLayout.LayoutParams(675, 675));
        }
        else if (width >= 1000 && height >=1700)
        {
            ingr.setLayoutParams(new LinearLayout.LayoutParams(500,500));
            escl.setLayoutParams(new LinearLayout.LayoutParams(500, 500));

        }
        else if (width < 1000 && height < 1900 && width >= 700 && height >= 1000) {
            ingr.setLayoutParams(new LinearLayout.LayoutParams(325,325));
            escl.setLayoutParams(new LinearLayout.LayoutParams(325, 325));
        } else if (width < 700 && height < 1000) {
            ingr.setLayoutParams(new LinearLayout.LayoutParams(215, 215));
            escl.setLayoutParams(new LinearLayout.LayoutParams(215, 215));
        }


        // Each half takes weight 1 of the row; the exclusion half aligns its button to the end and
        // the inclusion half to the start, so the two buttons sit toward the middle.
        ll_ingresso.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ll_ingresso.setGravity(Gravity.START);


        ll_esclusione.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ll_esclusione.setGravity(Gravity.END);

        escl.setOnClickListener(new View.OnClickListener() {
            // After confirmation, sends the state "0" for input i; Domotec systems use the
            // "DomotecIng" template key instead of "Ingressi".
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuIng.this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.confirm_input_off) +  " " + i + "?");
                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                SMSender sms = new SMSender();
                                String c = "Ingressi";
                                if (impianto.equals("Domotec")){
                                    c = "DomotecIng";
                                }
                                String sms_body = sms.getSMSText(maschera[1], c, String.valueOf(i), null, "0", null, null, null, null, null, null, null,appContext);
                                try
                                {
                                    // An ACTION_VIEW intent with an smsto URI opens a messaging
                                    // app with the number and body filled in; the user still sends
                                    // the message.
                                    Intent sms_intent = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse("smsto:" + Uri.encode("+" + tel));
                                    sms_intent.setData(uri);
                                    sms_intent.putExtra("address", "+" + tel);
                                    sms_intent.putExtra("sms_body", sms_body);

                                    final PackageManager packageManager = getPackageManager();
                                    List<ResolveInfo> list = packageManager.queryIntentActivities(sms_intent, 0);

                                    // The component is pinned to the last matching activity whose
                                    // package name contains "sms"; when none matches, the system
                                    // resolves the intent.
                                    for (int i = 0; i < list.size(); i++)
                                    {
                                        ResolveInfo resolveInfo = list.get(i);
                                        String packageName = resolveInfo.activityInfo.packageName;

                                        if (packageName.contains("sms"))
                                        {
                                            ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
                                            sms_intent.setComponent(componentName);
                                        }
                                    }
                                    // If no app can handle the intent, the thrown exception is
                                    // caught below and only logged.
                                    startActivityForResult(sms_intent, MENU_ING_ACTIVITY);
                                }
                                catch (Exception e)
                                {
                                    Log.e("error", "error on sms intent");
                                }
                                db.close();
                            }
                        });

                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //do nothing
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        ingr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuIng.this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.confirm_input_on)  + " " + i + "?");
                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SMSender sms = new SMSender();
                                String c = "Ingressi";
                                if (impianto.equals("Domotec")){
                                    c = "DomotecIng";
                                }
                                String sms_body = sms.getSMSText(maschera[1], c, String.valueOf(i),null, "1", null, null, null, null, null, null, null,appContext);

                                try
                                {
                                    Intent sms_intent = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse("smsto:" + Uri.encode("+" + tel));
                                    sms_intent.setData(uri);
                                    sms_intent.putExtra("address", "+" + tel);
                                    sms_intent.putExtra("sms_body", sms_body);

                                    final PackageManager packageManager = getPackageManager();
                                    List<ResolveInfo> list = packageManager.queryIntentActivities(sms_intent, 0);

                                    // The loop variable shadows the input number only inside the
                                    // loop; sms_body is already built from the outer i.
                                    for (int i = 0; i < list.size(); i++)
                                    {
                                        ResolveInfo resolveInfo = list.get(i);
                                        String packageName = resolveInfo.activityInfo.packageName;

                                        if (packageName.contains("sms"))
                                        {
                                            ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
                                            sms_intent.setComponent(componentName);
                                        }
                                    }
                                    startActivityForResult(sms_intent, MENU_ING_ACTIVITY);
                                }
                                catch (Exception e)
                                {
                                    Log.e("error", "error on sms intent");
                                }
                                db.close();
                            }
                        });

                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //do nothing
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

            }
        });


        ll_ingresso.addView(ingr);
        ll_esclusione.addView(escl);
        // The exclusion half is added first, so it sits on the left of the row.
        linearHeader.addView(ll_esclusione);
        linearHeader.addView(ll_ingresso);


        return expansionLayout;
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MENU_ING_ACTIVITY)
        {
            String result = getIntent().getStringExtra("sms");
            Log.e("Result", "onActivityREs");

        }

        Log.e("Result", "onActivityREs 2");

    }


    /**
     * These helpers each hide one drawer item; the shared navigation menu keeps the change until
     * the activity is recreated.
     */
    private void hideGestione() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_gestSys).setVisible(false);

    }

    private void hideRubrica() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_rubrica).setVisible(false);
    }

    private void hideStorico() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_storico).setVisible(false);
    }

    /**
     * Builds the panel header: a long press opens quick settings, and the title comes from the
     * CUSTOM name, then the TEC name for the listed ranges, then the plain label.
     */
    private ExpansionHeader createExpansionHeader(int i, String nome) {

        ExpansionHeader expansionHeader = new ExpansionHeader(this);
        // Context.getColor exists from API 23, so older devices keep the default header
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            expansionHeader.setBackgroundColor(this.getColor(R.color.head_no_stat));
        }


                final String Name = getString(R.string.input) + " " + String.valueOf(i);
        // Uppercased custom name, or the uppercased label when none is stored; it prefills the
        // quick settings and is sent as the name in the delay SMS.
        final String CustumName = visibleIng.contains(nome + " CUSTOM " + nr) ? visibleIng.getString(nome + " CUSTOM " + nr, nome).toUpperCase() : nome.toUpperCase();
        final int count_p = i;
        expansionHeader.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(MenuIng.this)
                        .title(getString(R.string.fast_settings) + " " + Name)
                        .customView(R.layout.fast_settings, true)
                        .positiveText(R.string.save)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                CheckBox VisibilityBox = (CheckBox) dialog.findViewById(R.id.cbo_visibility);
                                EditText CustomName = (EditText) dialog.findViewById(R.id.custom_name);
                                // Saves the visibility checkbox under the V key, the one
                                // myAsyncTak reads when building panels.
                                editorVisIng.putBoolean(Name + " V " + nr, VisibilityBox.isChecked());


                                // An empty field keeps the stored custom name, or the plain label
                                // when there is none.
                                editorVisIng.putString(Name + " CUSTOM " + nr, !CustomName.getText().toString().equals("") ? CustomName.getText().toString() : visibleIng.getString(Name + " CUSTOM " + nr, Name));
                                // lb.Restart is called before the commit on the next line, so the
                                // edits are written only after that call returns.
                                lb.Restart(getApplicationContext(),"Ingressi");
                                    editorVisIng.commit();

                            }
                        });


                if (impianto.equals("compact2")) {
                    dialogBuilder.neutralText(getString(R.string.sendtocp));
                    dialogBuilder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            String[] maschInp = db.getComando("TestiRitardoCompact2");
                            // Template by input number: 1 to 16 ZF, 17 to 24 the base set,
                            // anything else (0 or 25 and up) ZB; createDelayTimeDialog repeats the
                            // same ranges.
                            if (count_p > 0 && count_p < 17) {
                                maschInp = db.getComando("TestiRitardoCompact2ZF");
                            } else if (count_p >= 17 && count_p < 25) {
                                maschInp = db.getComando("TestiRitardoCompact2");
                            } else {
                                maschInp = db.getComando("TestiRitardoCompact2ZB");
                            }

                            // Element 1 of the chosen command is the SMS template for the delay
                            // message.
                            MaterialDialog md = createDelayTimeDialog(MenuIng.this,maschInp[1],CustumName,count_p);
                            db.close();
                            md.show();

                        }
                    });
                }
                MaterialDialog dialog = dialogBuilder.build();
                dialog.show();
                // The field is prefilled after build and show, since the custom view only exists
                // once the dialog is built.
                EditText CustomName = (EditText) dialog.findViewById(R.id.custom_name);
                CustomName.setText(CustumName);


                // Returning false marks the long press as not consumed, so the view's normal click
                // handling on release is not suppressed.
                return false;
            }
        });

        // Stile dell'header dell'expansionHeader

        expansionHeader.setPadding(pxFromDp(16), pxFromDp(8), pxFromDp(16), pxFromDp(8));
        // The RelativeLayout places the indicator at the right edge and the title at the left,
        // both vertically centered.
        RelativeLayout relativeLayout = new RelativeLayout(MenuIng.this);
        expansionHeader.addView(relativeLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        ImageView imageView = new AppCompatImageView(MenuIng.this);
        imageView.setImageResource(R.drawable.ic_expansion_header_indicator_grey_24dp);
        RelativeLayout.LayoutParams layoutParamsImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsImageView.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addView(imageView, layoutParamsImageView);


        final String Nome = nome;
        // addDynamicLayout finds the header again by this tag to replay a saved expansion.
        expansionHeader.setTag("headerIng" + String.valueOf(i));
        // Nome Ingresso
        TextView nameHeader = new TextView(MenuIng.this);
        // TecName associato all'ingresso
        String tecName = visibleIng.getString(Nome + " TEC", Nome);
        // Stays true unless a TEC name was shown; it then lets the plain label be used when no
        // custom name exists.
        boolean loginTec = true;


        // TEC names apply only for SuperLink, Link 8 and Link 80 inputs 9 to 16, and for Link 5
        // inputs 5 to 11 whose TEC name is not "Stato guasto"; the number comes from the label
        // with every non-digit stripped.
        if (visibleIng.contains(Nome + " TEC" + " " + nr)){
            if (impianto.equals("SuperLink") || impianto.equals("Link 8") || impianto.equals("Link 80") ){
                if (Integer.valueOf(Nome.replaceAll("\\D+","")) > 8 && Integer.valueOf(Nome.replaceAll("\\D+","")) < 17 ){
                    nameHeader.setText(visibleIng.getString(Nome + " TEC" + " " + nr, Nome).toUpperCase());
                    loginTec = false;
                }
            }else if (impianto.equals("Link 5")){
                 if(Integer.valueOf(Nome.replaceAll("\\D+","")) > 4 && Integer.valueOf(Nome.replaceAll("\\D+","")) < 12 &&  visibleIng.getString(Nome + " TEC" + " " + nr, Nome).equals("Stato guasto") == false) {
                    nameHeader.setText(visibleIng.getString(Nome + " TEC" + " " + nr, Nome).toUpperCase());
                    loginTec = false;
                }
            }
        }
        // A custom name overrides any TEC name; with neither, the text set by the TEC branch
        // stays.
        if(visibleIng.contains(Nome + " CUSTOM" + " " + nr)){
            nameHeader.setText(visibleIng.getString(Nome + " CUSTOM" + " " + nr, Nome).toUpperCase());
        }else if(loginTec){
            nameHeader.setText(Nome.toUpperCase());
        }

        // Offset by 1000 so title ids do not collide with the button ids i and i + 100 for inputs
        // below 100.
        nameHeader.setId(i + 1000);
        nameHeader.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParamsText =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsText.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addView(nameHeader, layoutParamsText);

        expansionHeader.setExpansionHeaderIndicator(imageView);

        return expansionHeader;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the compact2 exit-delay dialog for input count_p; on confirmation, it fills
     * smsmaschera with the input code, a three-digit time and the cleaned name, then opens the
     * messaging app.
     */
    public MaterialDialog createDelayTimeDialog(final Context context, final String smsmaschera, final String custumName, final int count_p) {
        MaterialDialog.Builder readyDialog = new MaterialDialog.Builder(this);

        MaterialDialog delaydialog = readyDialog
                .title(getString(R.string.msgexutdelaytime))
                .customView(R.layout.compact2_delay_setting, true)
                .positiveText(getString(R.string.sendtocp))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        NumberPicker delaytimepicker = (NumberPicker) dialog.findViewById(R.id.delaytimepicker);

                        // Pads the picker value to three digits: 45 becomes "045".
                        String tempo = String.format("%03d", delaytimepicker.getValue());

                        // Input code by range: 7 gives "07" with ZF; 20 gives 20 - 16 = "4" with
                        // the base set; 30 gives 30 - 24 = "6" with ZB.
                        String ing = String.format("%03d", count_p);
                        String c = "TestiRitardoCompact2ZF";

                        if (count_p > 0 && count_p < 17) {

                            ing = String.format("%02d", count_p);
                            c = "TestiRitardoCompact2ZF";
                        } else if (count_p >= 17 && count_p < 25) {
                            int nIng = count_p - 16;
                            ing = String.format("%01d", nIng);
                            c = "TestiRitardoCompact2";

                        } else {

                            ing = String.format("%01d", count_p - 24);
                            c = "TestiRitardoCompact2ZB";
                        }

                        SMSender sms = new SMSender();

                        // Rimuove dal nome i caratteri non ammessi nel testo dell'SMS
                        String cleanName = custumName.replaceAll("[;\\\\/:*?\\\"<>|&']", "");

                        // The null arguments leave the unused fields of the template empty; only
                        // the type, input code, time and name are filled.
                        String sms_body = sms.getSMSText(smsmaschera, c, null, null, ing, tempo, cleanName, null, null, null, null, null, getApplicationContext());

                        try
                        {
                            Intent sms_intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse("smsto:" + Uri.encode("+" + tel));
                            sms_intent.setData(uri);
                            sms_intent.putExtra("address", "+" + tel);
                            sms_intent.putExtra("sms_body", sms_body);

                            final PackageManager packageManager = getPackageManager();
                            List<ResolveInfo> list = packageManager.queryIntentActivities(sms_intent, 0);

                            for (int i = 0; i < list.size(); i++)
                            {
                                ResolveInfo resolveInfo = list.get(i);
                                String packageName = resolveInfo.activityInfo.packageName;

                                if (packageName.contains("sms"))
                                {
                                    ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
                                    sms_intent.setComponent(componentName);
                                }
                            }
                            startActivityForResult(sms_intent, MENU_ING_ACTIVITY);

                        }
                        catch (Exception e)
                        {
                            Log.e("error", "error on sms intent");
                        }

                    }

                })
                .build();
        // find picker
        NumberPicker np = (NumberPicker) delaydialog.findViewById(R.id.delaytimepicker);
        // Range 0 to 999 keeps every value within the three digits formatted above; it is set
        // after build because the picker lives in the built custom view.
        np.setMinValue(0);
        np.setMaxValue(999);


        return delaydialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sm, menu);
        MenuItem item =  menu.getItem(4);
        item.setVisible(false);

        item =  menu.getItem(3);
        try{
            if(db.getEnabledAppMode() != 2){
                item.setVisible(false);
            }
        }catch (Exception e){
            Log.e("error", e.toString());
        } finally {
            db.close();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SQL sql = new SQL(this);
        Intent intent;
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);

            // Records this screen as the last one so the settings screen knows which activity
            // opened it.
            editorImp.putString("ultima_activity", "Ingressi");
            editorImp.apply();
            startActivity(intent);
            finish();

        }

        if (id == R.id.logout) {
            sql.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            intent = new Intent(getApplicationContext(), Accesso.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            // The Logout flag is set after finish is called; it still makes any later onResume
            // return to Accesso.
            editorSessione.putBoolean("Logout",true);
            editorSessione.apply();
        }

        if (id == R.id.change_system) {
            lb.changeSystem(appContext,this);
        }

        if (id == R.id.add_system) {
            Intent intentMenu = new Intent(getApplicationContext(), SelezioneCentrale.class);
            intentMenu.putExtra("aggiunta_centrale",true);
            intentMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentMenu);
            finish();
        }

        if (id == R.id.change_to_cloud_it) {
            Intent intentMenu = new Intent(getApplicationContext(), MenuProgCloud.class);
            intentMenu.putExtra("aggiunta_centrale",true);
            intentMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentMenu);
            finish();

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Multiplies by the screen density and truncates: at density 2.75, 48 dp is 132 px and 8 dp is
     * 22 px.
     */
    private int pxFromDp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        SQL sql = new SQL(this);
        Intent intent;
        int id = item.getItemId();


        if (id == R.id.nav_programmi) {
            intent = new Intent(getApplicationContext(), MenuProg.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_ingressi) {
            Toast.makeText(this, getText(R.string.already_here), Toast.LENGTH_SHORT).show();

        } else if (id == R.id.nav_domotica) {
            intent = new Intent(getApplicationContext(), MenuDom.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_gestione) {
            intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);

            editorImp.putString("ultima_activity", "Ingressi");
            editorImp.apply();

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        }  else if (id == R.id.nav_logout) {
            sql.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            intent = new Intent(getApplicationContext(), Accesso.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            editorSessione.putBoolean("Logout",true);
            editorSessione.apply();
            finish();

        } else if (id == R.id.nav_storico) {
            intent = new Intent(getApplicationContext(), Storico.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_termini) {
            intent = new Intent(getApplicationContext(), Termini.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_scenari) {
            intent = new Intent(getApplicationContext(), Scenari.class);
            startActivity(intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();


        } else if (id == R.id.nav_ingressi_tecnici) {
            intent = new Intent(getApplicationContext(), TechInp.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_eventi) {
            intent = new Intent(getApplicationContext(), Eventi.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_gestSys) {
            intent = new Intent(getApplicationContext(), Gestione.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_rubrica) {
            intent = new Intent(getApplicationContext(), Rubrica.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_tvcc) {
            intent = new Intent(getApplicationContext(), VideoLink.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_notslist) {
            intent = new Intent(getApplicationContext(), NotificationsList.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_guida) {
            MaterialDialog mdtut;
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
                    .content(getString(R.string.ask_reset_tutorial))
                    .positiveText(getString(R.string.dialog_pos_conferma))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            SharedPreferences mSharedPrefs = getSharedPreferences("firstStart", MODE_PRIVATE);
                            SharedPreferences.Editor editor = mSharedPrefs.edit();
                            editor.clear();
                            editor.apply();
                        }

                    });

            mdtut = dialogBuilder.build();
            mdtut.show();

        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }





    /**
     * Builds the input-status dialog: the picker runs from 1 to total_ing and wraps, and
     * confirming opens the messaging app with a "?" query for the chosen input, then passes the
     * tapped view v to lb.Loading.
     */
    public MaterialDialog createDialog(final Context context, final int total_ing, final View v) {
        MaterialDialog.Builder readyDialog = new MaterialDialog.Builder(this);





        MaterialDialog sistemadialog = readyDialog
                .title(getString(R.string.dialog_ing_status))
                .customView(R.layout.ingstatus_form, true)
                .positiveText(getString(R.string.dialog_pos_storico))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Read from the custom view at click time, so the user's final picker
                        // choice is sent.
                        Integer ingresso = ((NumberPicker) dialog.getCustomView().findViewById(R.id.nDom)).getValue();

                        SMSender sms = new SMSender();
                        // Always uses the "Ingressi" template key, even on Domotec systems.
                        String sms_body = sms.getSMSText(maschera[1], "Ingressi", String.valueOf(ingresso),null, "?", null, null, null, null, null, null, null,appContext);


                        try
                        {
                            Intent sms_intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse("smsto:" + Uri.encode("+" + tel));
                            sms_intent.setData(uri);
                            sms_intent.putExtra("address", "+" + tel);
                            sms_intent.putExtra("sms_body", sms_body);

                            final PackageManager packageManager = getPackageManager();
                            List<ResolveInfo> list = packageManager.queryIntentActivities(sms_intent, 0);

                            for (int i = 0; i < list.size(); i++)
                            {
                                ResolveInfo resolveInfo = list.get(i);
                                String packageName = resolveInfo.activityInfo.packageName;

                                if (packageName.contains("sms"))
                                {
                                    ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
                                    sms_intent.setComponent(componentName);
                                }
                            }
                            // If no app can handle the intent, the exception is caught below and
                            // lb.Loading is still called.
                            startActivityForResult(sms_intent, MENU_ING_ACTIVITY);

                        }
                        catch (Exception e)
                        {
                            Log.e("error", "error on sms intent");
                        }


                        lb.Loading(v, getApplicationContext());
                    }
                })
                .build();


        // Range and wrapping are set after build because the picker only exists inside the built
        // custom view.
        NumberPicker np = (NumberPicker) sistemadialog.getCustomView().findViewById(R.id.nDom);
        np.setMinValue(1);
        np.setMaxValue(total_ing);
        np.setWrapSelectorWheel(true);



        return sistemadialog;
    }
    private void hideProg() {
        // Unlike some other hide helpers, this one also stores the looked-up view in the
        // navigationView field.
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_programmi).setVisible(false);
    }

    private void hideNotifications() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_notslist).setVisible(false);
    }

    private void hideDom() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_domotica).setVisible(false);
    }
    private void hideScenari() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_scenari).setVisible(false);
    }
    private void hideTechInp() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Guarded because this menu item may be absent; the other helpers call setVisible on the
        // found item directly.
        MenuItem techInpMenuItem = navigationView.getMenu().findItem(R.id.nav_ingressi_tecnici);
        if (techInpMenuItem!=null){
            techInpMenuItem.setVisible(false);
        }

    }

    /**
     * Runs entirely on the UI thread. Panels follow input numbers 1 to ning; for each number,
     * every status entry whose name contains "Ingresso" and whose second word equals that number
     * adds a panel. Example: "Ingresso 7" with Param "1:0" builds panel 7 in the included state.
     */
    private void myAsyncTak() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Gson gson = new Gson();

                // Domotec systems lose the contacts, management and history items and both
                // floating buttons.
                if (impianto.equals("Domotec")) {

                        hideRubrica();
                        hideGestione();
                        hideStorico();
                        fabCloud.hide();
                        fabRefresh.hide();
                    CoordinatorLayout.LayoutParams p = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
                    p.gravity = Gravity.END | Gravity.BOTTOM;
                    p.setMargins(48,48,48,48);
                    fabCloud.setLayoutParams(p);

                }


                // Gson yields null for a null or empty status string, and the fallback below
                // handles that case.
                array = gson.fromJson(last_status, JSON[].class);
                for (int i = 1; i <= ning; i++) {

                    int j = 0;
                    if (array != null) {
                        while (j < array.length) {
                            // Digits and dots kept from the entry name form the V key, so the
                            // saved visibility is matched by input number.
                            String nr_ing = array[j].Nome().toUpperCase().replaceAll("[^\\d.]", "");
                            String s_inp = getString(R.string.input) + " " + nr_ing + " V " + nr;
                            vis = visibleIng.getBoolean(s_inp, true);
                            if (array[j].Nome().contains("Ingresso")) {
                                // Takes the second space-separated word as the number, so names
                                // must look like "Ingresso <n>".
                                int num = Integer.valueOf(array[j].Nome().split(" ")[1]);


                                if (num == i ) {

                                    String c_sys = array[j].Param();
                                    addDynamicLayout(i, c_sys.split(":"), vis);
                                }
                            }
                            j++;
                        }

                    }
                }

                // An empty or missing status builds ning panels with no state, numbered from
                // count_ing; a non-empty status with no matching entries adds no panel here.
                if (array != null) {
                    int i = 0;
                    while(array.length == 0 && i < ning) {
                        String s_nr = getString(R.string.input) + " " + String.valueOf(i+1) + " V " + nr;
                        vis = visibleIng.getBoolean(s_nr, true);
                        addDynamicLayout(count_ing, null, vis);
                        count_ing++;
                        i++;
                    }
                } else {
                    for (int i = 0; i < ning; i++) {
                        String s_nr = getString(R.string.input) + " " + String.valueOf(i+1) + " V " + nr;
                        vis = visibleIng.getBoolean(s_nr, true);
                        addDynamicLayout(count_ing, null, vis);
                        count_ing++;
                    }
                }
                SQL sql = new SQL(getApplicationContext());
                try {

                    // Fills the drawer header with the user name and "<active system> - <type>".
                    View hView = navigationView.getHeaderView(0);
                    nome_u = (TextView)hView.findViewById(R.id.lblNameUser);
                    nome_u.setText(utente);
                    TextView centrale_nav_header = (TextView)hView.findViewById(R.id.txtCentraleNav);
                    centrale_nav_header.setText(db.getActiveSystem()+" - "+impianto);

                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    sql.close();
                }
            }
        });
    }
}
