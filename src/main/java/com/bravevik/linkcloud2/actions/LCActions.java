/*
 * Runs a single command for a control panel, given as a data URI: the URI text picks one of six
 * actions (enable all programs, enable one program, switch an output on or off, start or stop a
 * scenario). The named panel is made the active system in the local SQL store, and the target name
 * is turned into a number. onCreate builds the command text into messaggio, sets current_action
 * and starts AddTask, which logs in to the cloud REST API, checks how fresh the panel's last
 * status is, fetches a session id and opens a WebSocket. Status messages from that socket are
 * rebroadcast as an Intent and picked up by CloudStatusReceiver on the UI thread, which sends the
 * command on the first two updates and then reports the result in the progress dialog. Failure
 * paths end in a warning dialog built by actionError.
 */
package com.bravevik.linkcloud2.actions;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SMSManager.SMSender;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.VolleyResponseListener;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudCommands;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatus;
import com.bravevik.linkcloud2.cloudinterface.RestApiCalls;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by onCreate, the AddTask call chain and the status receiver.
 * onCreate must set current_action and messaggio before any status arrives, because the receiver
 * reads both on every update.
 */
public class LCActions extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Static application context, set in onCreate. The receiver, the REST calls and the socket
     * listener use it to load strings and send broadcasts. Every instance of this activity shares
     * it.
     */
    public static Context appContext = null;

    /**
     * Progress dialog of the enable-all-programs path. The other paths keep their dialog in a
     * local, and only the three view fields below are shared.
     */
    MaterialDialog actionDialog;
    /**
     * Icon, title and body views of the progress dialog on screen. They are assigned in onCreate
     * right after AddTask is started, and CloudStatusReceiver rewrites them once the command has
     * been sent.
     */
    ImageView iconTitle;
    TextView actionTitle;
    TextView actionBody;
    /**
     * Names of the user's systems. They are compared, ignoring case, with the controlPanelName
     * query parameter.
     */
    List<String> sysNamesDB;
    /**
     * Local database helper. onCreate opens one per action and closes it before showing the
     * progress dialog, and myAsyncTask opens a fresh one for the cloud credentials.
     */
    SQL db;
    /**
     * Active system name, read in myAsyncTask and used to look up the cloud password.
     */
    private String sysNameDB;

    /**
     * Cloud session values filled by myAsyncTask: the sid comes from the SID request, the token
     * from JWT login, code and email from the local database, and the password is stored after
     * hashing. getCmdToCloud reads code, sid and email when it wraps each command.
     */
    public String current_sid = "";
    public String current_token = "";
    public String current_cloud_code = "";
    public String cloud_email = "";
    public String cloud_password = "";
    /**
     * Action key set by onCreate: AllProgrammi, Programmi, UsciteON, UsciteOFF, ScenariON or
     * ScenariOFF. CloudStatusReceiver uses it to pick the command type and the result it shows.
     * While it stays empty, no receiver branch sends anything.
     */
    public String current_action = "";

    /**
     * Registered in onCreate for the cloud.statusreceived_action broadcast and unregistered in
     * onDestroy.
     */
    private CloudStatusReceiver cloudStatusReceiver;

    /**
     * Command payload built in onCreate. It is sent unchanged over the socket on each of the first
     * two status updates.
     */
    protected String messaggio;
    /**
     * Localized names of the five built-in scenarios, filled before a scenario lookup; index i
     * holds scenario i+1. Because it is static, all instances share it and each scenario action
     * overwrites it.
     */
    private static final String[] SCEN_x=new String[5];
    /**
     * Command template pair returned by db.getComando. Only element 1 is passed to the text
     * builders.
     */
    private String [] maschera = new String[2];
    /**
     * Panel number from db.getNr. It ends every custom-name preference key, as in label + " CUSTOM
     * " + nr.
     */
    public String nr;
    /**
     * Details array from db.getDetailsTC(nr). Element 0 is parsed as the program count and element
     * 2 as the output count.
     */
    public String [] dettagli;

    /**
     * Shared REST helper. It supplies the endpoint URLs, the developer credentials and the status
     * parser that the receiver uses.
     */
    final RestApiCalls myRestAPI = new RestApiCalls();

    /**
     * Preference files holding user-defined names for programs, scenarios and outputs. Keys take
     * the form label, space, index, " CUSTOM ", panel number.
     */
    private SharedPreferences visibleProg;
    private SharedPreferences visibleScen;
    private SharedPreferences visibleDom;

    /**
     * Most recently parsed status, replaced on every broadcast.
     */
    private CloudStatus lastStatus;

    /**
     * OkHttp client, created when the SID arrives. wsConnection stays null until then, and the
     * receiver only sends while it is non-null.
     */
    private OkHttpClient client;
    public WebSocket wsConnection = null;
    /**
     * Counts the status updates handled for the current action. Values 0 and 1 send the command,
     * values from 2 show the result, and once it passes 15 the socket is closed.
     */
    int sendTries = 0;


    /**
     * Program count parsed from dettagli[0]. It bounds both the name lookup and the list built by
     * getEnabledProgramList.
     */
    int nprog = 0;
    /**
     * Scenario count read with hasScenariTC in the scenario branches.
     */
    int n_scen = 0;

    //rimuove il receiver degli stati cloud
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is non-null only once onCreate has reached the registration step, so this
        // check avoids unregistering a receiver that was never registered.
        if (cloudStatusReceiver!=null){
            unregisterReceiver(cloudStatusReceiver);
        }
    }

    /**
     * Reads the action from the launching intent's data URI and runs the matching branch. Each
     * branch follows the same steps: select the named panel, turn the target into a number, check
     * that app mode is enabled, build messaggio, start AddTask and show the progress dialog. Any
     * missing piece ends in actionError and an early return, so AddTask is not started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sms);

        //Per ricevere dati da activity precedente
        Intent intent_actions = getIntent();
        intent_actions.getAction();
        // The intent must carry a data URI, because toString is called on it directly. Its text
        // and its query parameters (controlPanelName, progName, outName, sceName) are the only
        // inputs.
        Uri data1 = intent_actions.getData();
        String data_from_intent = data1.toString();

        toolbar = findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);
        if(toolbar != null){
            getSupportActionBar().setTitle(getString(R.string.title_activity_actions));
        }

        //registration for broadcast receiver for cloud status updates
        Handler handler = new Handler();
        // The Handler is created here on the UI thread, so the receiver's posted work runs on that
        // thread and can touch the dialog views. Registering before any branch runs means status
        // broadcasts are caught whichever action is chosen.
        cloudStatusReceiver = new CloudStatusReceiver(handler, this);
        IntentFilter statusIntentFilter = new IntentFilter("cloud.statusreceived_action");
        registerReceiver(cloudStatusReceiver, statusIntentFilter);

        // Dispatch matches substrings of the whole URI text, query values included, and the first
        // matching branch wins. None of the six action keys contains another, so branch order only
        // matters when several keys appear in one URI.
        if(data_from_intent.contains("enableAllProg") == true){

            String cpName = data1.getQueryParameter("controlPanelName");
            boolean selected = false;

            if(cpName != null && !cpName.isEmpty()) {
                // seleziona sistema se esiste
                String tempItem;
                db = new SQL(this);
                sysNamesDB = db.getAllSystemsUser();
                // The match ignores case, so a parameter of "garage" selects a stored "Garage". A
                // match that is not yet active is made active and the scan stops. A match that is
                // already active only sets selected and logs, and the scan goes on.
                for (Object aSysNamesDB : sysNamesDB) {
                    tempItem = (String) aSysNamesDB;
                    if(tempItem.toLowerCase().equals(cpName.toLowerCase())) {
                        //se è già selezionato, avvisa
                        if (!tempItem.equals(db.getActiveSystem())) {
                            db.Selected(tempItem);
                            selected = true;
                            break;
                        } else {
                            selected = true;
                            Log.i("actions", appContext.getString(R.string.already_selected));
                        }
                    }

                }

                // Panel number and details are read only after a panel is selected, so nr and
                // nprog refer to the chosen panel.
                if(selected == true) {
                    //Ottiene nr centrale e numero programmi.
                    nr = db.getNr();
                    dettagli = db.getDetailsTC(nr);
                    nprog = Integer.valueOf(dettagli[0]);
                } else {
                    // An unknown panel name shows the panel-not-found warning and AddTask is not
                    // started.
                    createDialogPopupActionStatus(LCActions.this, R.string.app_name, false, false);
                    actionError(R.string.no_cp_found);
                    return;
                }

                // An app mode of 1 or more allows the cloud command; 0 or less ends with the
                // no-cloud-mode warning.
                if (db.getEnabledAppMode() >= 1) {
                    maschera = db.getComando("AllProgrammi");
                    SMSender mySMS = new SMSender();
                    String TC = db.getTC();
                    String opz;
                    // The option name passed to the text builder depends on the panel type string
                    // returned by getTC. The single-program and output branches use the same
                    // pattern.
                    if (TC.equals("Domotec")){
                        opz = "DomotecAllProg";
                    } else {
                        opz = "AllProgrammi";
                    }
                    current_action = "AllProgrammi";
                    // Builds the command text with state ON and no program number, so it addresses
                    // all programs. The receiver later sends this text with type PRG.
                    messaggio = mySMS.getSMSText(maschera[1], opz, null, "ON", null, null, null, null, null,null, null,null, appContext);

                    // AddTask starts before the dialog fields are assigned. This order still works
                    // because its work is posted back to the UI thread and runs only after
                    // onCreate returns, and the receiver writes to the views only after the socket
                    // has opened.
                    new AddTask().execute();
                    actionDialog = createDialogPopupActionStatus(LCActions.this, R.string.app_name, true, true);
                    iconTitle = (ImageView) actionDialog.findViewById(R.id.action_status_icon);
                    actionTitle = (TextView) actionDialog.findViewById(R.id.action_title);
                    actionBody = (TextView) actionDialog.findViewById(R.id.action_body);
                    iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_unlocked));
                    actionBody.setText(R.string.waiting_for_connection);
                    actionBody.setMovementMethod(new ScrollingMovementMethod());

                    // The database is closed before the dialog is shown; myAsyncTask opens its own
                    // instance.
                    db.close();
                    actionDialog.show();
                } else {
                    actionError(R.string.no_cloud_mode);
                    return;
                }
            } else {
                createDialogPopupActionStatus(LCActions.this, R.string.app_name, false, false);
                actionError(R.string.no_cp_found);
                return;
            }

        }
        else if(data_from_intent.contains("enableSingleProg") == true){
            // Same selection scan as the all-programs branch, except that a missing panel name
            // goes straight to the error dialog.
            String cpName = data1.getQueryParameter("controlPanelName");
            boolean selected = false;

            if(cpName != null && !cpName.isEmpty()) {
                // seleziona sistema se esiste
                String tempItem;
                db = new SQL(this);
                sysNamesDB = db.getAllSystemsUser();
                for (Object aSysNamesDB : sysNamesDB) {
                    tempItem = (String) aSysNamesDB;
                    if(tempItem.toLowerCase().equals(cpName.toLowerCase())) {
                        //se è già selezionato, avvisa
                        if (!tempItem.equals(db.getActiveSystem())) {
                            db.Selected(tempItem);
                            selected = true;
                            break;
                        } else {
                            selected = true;
                            Log.i("actions", appContext.getString(R.string.already_selected));
                        }
                    }
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }

            if(selected == true) {
                current_action = "Programmi";
                // progName may be a number or a custom program name.
                String progName = data1.getQueryParameter("progName");
                nr = db.getNr();
                dettagli = db.getDetailsTC(nr);

                nprog = Integer.valueOf(dettagli[0]);
                int progNumber = -1; //per vedere se devo inviare comando o errore no programma
                // A numeric progName is taken as the program number directly. A null or
                // non-numeric value makes parseInt throw NumberFormatException, a subclass of
                // IllegalArgumentException, and the search by custom name runs instead.
                try {
                    progNumber = Integer.parseInt(progName);
                } catch (IllegalArgumentException e) {
                    //se è una stringa
                    visibleProg = getSharedPreferences("visibleProg", Context.MODE_PRIVATE);
                    String prog_x;
                    // Example: with nprog 4, nr 7 and progName "Kitchen", the keys for programs 1
                    // to 4 ending in " CUSTOM 7" are checked. The key whose stored value equals
                    // "kitchen", ignoring case, gives its index plus one. If two keys match, the
                    // later index wins; if none matches, the value stays -1.
                    for (int i = 0; i < nprog; i++) {
                        prog_x = getString(R.string.area) + " " + String.valueOf(i + 1);
                        if (visibleProg.contains(prog_x + " CUSTOM " + nr)) {
                            if(progName != null && visibleProg.getString(prog_x + " CUSTOM " + nr, "").toLowerCase().equals(progName.toLowerCase())) {
                                progNumber = i+1;
                            }
                        }
                    }
                }
                if (db.getEnabledAppMode() >= 1) {
                    // The dialog is built before the number check. When no program was found, only
                    // the error dialog is shown.
                    MaterialDialog dialog = createDialogPopupActionStatus(LCActions.this, R.string.app_name, true, true);
                    maschera = db.getComando("Programmi");
                    SMSender mySMS = new SMSender();
                    String TC = db.getTC();
                    String opz;
                    if (progNumber != -1) {
                        if (TC.equals("Domotec")) {
                            opz = "DomotecProg";
                        } else {
                            opz = "Programmi";
                        }
                        // The program number goes in the third argument with state ON; the
                        // receiver sends this text with type PRG.
                        messaggio = mySMS.getSMSText(maschera[1], opz, String.valueOf(progNumber), "ON", null, null, null, null, null, null, null, null, appContext);

                        new AddTask().execute();
                        iconTitle = (ImageView) dialog.findViewById(R.id.action_status_icon);
                        actionTitle = (TextView) dialog.findViewById(R.id.action_title);
                        actionBody = (TextView) dialog.findViewById(R.id.action_body);
                        iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_unlocked));
                        actionBody.setText(R.string.waiting_for_connection);
                        actionBody.setMovementMethod(new ScrollingMovementMethod());

                        db.close();
                        dialog.show();
                    } else {
                        actionError(R.string.no_prog_found);
                        return;
                    }
                } else {
                    actionError(R.string.no_cloud_mode);
                    return;
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }
        }
        else if(data_from_intent.contains("enableOutput") == true) {
            // Output branch: same panel selection, but the target comes from outName and the
            // command is built with CloudCommands.
            String cpName = data1.getQueryParameter("controlPanelName");
            boolean selected = false;

            if(cpName != null && !cpName.isEmpty()) {
                // seleziona sistema se esiste
                String tempItem;
                db = new SQL(this);
                sysNamesDB = db.getAllSystemsUser();
                for (Object aSysNamesDB : sysNamesDB) {
                    tempItem = (String) aSysNamesDB;
                    if(tempItem.toLowerCase().equals(cpName.toLowerCase())) {
                        //se è già selezionato, avvisa
                        if (!tempItem.equals(db.getActiveSystem())) {
                            db.Selected(tempItem);
                            selected = true;
                            break;
                        } else {
                            selected = true;
                            Log.i("actions", appContext.getString(R.string.already_selected));
                        }
                    }
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }

            if(selected == true) {
                current_action = "UsciteON";
                String outName = data1.getQueryParameter("outName");
                nr = db.getNr();
                dettagli = db.getDetailsTC(nr);

                // Same number-or-name rule as programs: a non-numeric or null outName falls back
                // to a lookup by custom name.
                int outNumber = -1; //per vedere se devo inviare comando o errore no uscite
                try {
                    outNumber = Integer.parseInt(outName);
                } catch (IllegalArgumentException e) {
                    //se è una stringa
                    visibleDom = getSharedPreferences("visibleDom", Context.MODE_PRIVATE);
                    // The output count comes from dettagli[2]. The lookup mirrors the program one,
                    // using the output label and the visibleDom preferences.
                    int nDom = Integer.valueOf(dettagli[2]);
                    String out_x;
                    for (int i = 0; i < nDom; i++) {
                        out_x = getString(R.string.output) + " " + String.valueOf(i+1);
                        if (visibleDom.contains(out_x + " CUSTOM " + nr)) {
                            if(outName != null && visibleDom.getString(out_x + " CUSTOM " + nr, "").toLowerCase().equals(outName.toLowerCase())) {
                                outNumber = i+1;
                            }
                        }
                    }
                }

                if (db.getEnabledAppMode() >= 1) {
                    MaterialDialog dialog = createDialogPopupActionStatus(LCActions.this, R.string.app_name, true, true);
                    maschera = db.getComando("Uscite");
                    String TC = db.getTC();
                    String opz;
                    if (outNumber != -1) {
                        if (TC.equals("Domotec")) {
                            opz = "DomotecUsc";
                        } else {
                            opz = "Uscite";
                        }
                        // Output commands are built with CloudCommands rather than SMSender. The
                        // fifth argument carries the state: "1" here and "0" in the disable
                        // branch.
                        CloudCommands actionCommand = new CloudCommands();
                        messaggio = actionCommand.getCloudText(maschera[1], opz, String.valueOf(outNumber), null, "1", null, null, null, null, null, null, null, appContext);

                        new AddTask().execute();
                        iconTitle = (ImageView) dialog.findViewById(R.id.action_status_icon);
                        actionTitle = (TextView) dialog.findViewById(R.id.action_title);
                        actionBody = (TextView) dialog.findViewById(R.id.action_body);
                        iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_dom_off));
                        actionBody.setText(R.string.waiting_for_connection);
                        actionBody.setMovementMethod(new ScrollingMovementMethod());

                        db.close();
                        dialog.show();
                    } else {
                        actionError(R.string.no_out_found);
                        return;
                    }
                } else {
                    actionError(R.string.no_cloud_mode);
                    return;
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }
        }
        else if(data_from_intent.contains("disableOutput") == true) {
            // Same as the enable-output branch except for the action key UsciteOFF and the state
            // "0".
            String cpName = data1.getQueryParameter("controlPanelName");
            boolean selected = false;

            if(cpName != null && !cpName.isEmpty()) {
                // seleziona sistema se esiste
                String tempItem;
                db = new SQL(this);
                sysNamesDB = db.getAllSystemsUser();
                for (Object aSysNamesDB : sysNamesDB) {
                    tempItem = (String) aSysNamesDB;
                    if(tempItem.toLowerCase().equals(cpName.toLowerCase())) {
                        //se è già selezionato, avvisa
                        if (!tempItem.equals(db.getActiveSystem())) {
                            db.Selected(tempItem);
                            selected = true;
                            break;
                        } else {
                            selected = true;
                            Log.i("actions", appContext.getString(R.string.already_selected));
                        }
                    }
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }

            if(selected == true) {
                nr = db.getNr();
                dettagli = db.getDetailsTC(nr);
                current_action = "UsciteOFF";
                String outName = data1.getQueryParameter("outName");

                int outNumber = -1; //per vedere se devo inviare comando o errore no uscite
                try {
                    outNumber = Integer.parseInt(outName);
                } catch (IllegalArgumentException e) {
                    //se è una stringa
                    visibleDom = getSharedPreferences("visibleDom", Context.MODE_PRIVATE);
                    int nDom = Integer.valueOf(dettagli[2]);
                    String out_x;
                    for (int i = 0; i < nDom; i++) {
                        out_x = getString(R.string.output) + " " + String.valueOf(i+1);
                        if (visibleDom.contains(out_x + " CUSTOM " + nr)) {
                            if(outName != null && visibleDom.getString(out_x + " CUSTOM " + nr, "").toLowerCase().equals(outName.toLowerCase())) {
                                outNumber = i+1;
                            }
                        }
                    }
                }
                if (db.getEnabledAppMode() >= 1) {
                    MaterialDialog dialog = createDialogPopupActionStatus(LCActions.this, R.string.app_name, true, true);
                    maschera = db.getComando("Uscite");
                    String TC = db.getTC();
                    String opz;
                    if (outNumber != -1) {
                        if (TC.equals("Domotec")) {
                            opz = "DomotecUsc";
                        } else {
                            opz = "Uscite";
                        }
                        CloudCommands actionCommand = new CloudCommands();
                        // State "0" switches the output off; the receiver sends the text with type
                        // OUT.
                        messaggio = actionCommand.getCloudText(maschera[1], opz, String.valueOf(outNumber), null, "0", null, null, null, null, null, null, null, appContext);

                        new AddTask().execute();
                        iconTitle = (ImageView) dialog.findViewById(R.id.action_status_icon);
                        actionTitle = (TextView) dialog.findViewById(R.id.action_title);
                        actionBody = (TextView) dialog.findViewById(R.id.action_body);
                        iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_dom_off));
                        actionBody.setText(R.string.waiting_for_connection);
                        actionBody.setMovementMethod(new ScrollingMovementMethod());

                        db.close();
                        dialog.show();
                    } else {
                        actionError(R.string.no_out_found);
                        return;
                    }
                } else {
                    actionError(R.string.no_cloud_mode);
                    return;
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }
        }
        else if(data_from_intent.contains("startScenario") == true) {
            // Scenario branch: the target comes from sceName and is checked against the built-in
            // scenario names first, then against custom names.
            String cpName = data1.getQueryParameter("controlPanelName");
            boolean selected = false;

            if(cpName != null && !cpName.isEmpty()) {
                // seleziona sistema se esiste
                String tempItem;
                db = new SQL(this);
                // nr and the scenario count are read here, before selection; nr is read again once
                // the panel is selected. The built-in names are loaded before the scan so the
                // lookup below can use them.
                nr = db.getNr();
                n_scen = db.hasScenariTC();
                SCEN_x[0] = getString(R.string.lights_scenario);
                SCEN_x[1] = getString(R.string.irrigazione_scenario);
                SCEN_x[2] = getString(R.string.blinds_on_scenario);
                SCEN_x[3] = getString(R.string.blinds_of_scenario);
                SCEN_x[4] = getString(R.string.sx_scenario);
                sysNamesDB = db.getAllSystemsUser();
                for (Object aSysNamesDB : sysNamesDB) {
                    tempItem = (String) aSysNamesDB;
                    if(tempItem.toLowerCase().equals(cpName.toLowerCase())) {
                        //se è già selezionato, avvisa
                        if (!tempItem.equals(db.getActiveSystem())) {
                            db.Selected(tempItem);
                            selected = true;
                            break;
                        } else {
                            selected = true;
                            Log.i("actions", appContext.getString(R.string.already_selected));
                        }
                    }
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }

            if (selected == true) {
                current_action = "ScenariON";
                String sceName = data1.getQueryParameter("sceName");
                nr = db.getNr();
                dettagli = db.getDetailsTC(nr);
                int sceNumber = -1; //per vedere se devo inviare comando o errore no scenari

                try {
                    // A numeric sceName skips both name passes and the scenario-count check.
                    sceNumber = Integer.parseInt(sceName);
                } catch (IllegalArgumentException e) {
                    //se è una stringa
                    visibleScen = getSharedPreferences("visibleScen", Context.MODE_PRIVATE);
                    // Scenario count from hasScenariTC. When it is 0 or less, a non-numeric name
                    // ends with the no-scenario warning.
                    int nScen = db.hasScenariTC();
                    String scen_x;
                    if (nScen > 0) {
                        // The first pass compares against the built-in names only for indices
                        // below both nScen and 5. For example, nScen 8 checks indices 0 to 4, and
                        // nScen 3 checks 0 to 2.
                        for (int i = 0; i < nScen; i++) {
                            if (i < 5) {
                                if (sceName != null && SCEN_x[i].toLowerCase().equals(sceName.toLowerCase())) {
                                    sceNumber = i + 1;
                                }
                            }
                        }
                        // Custom names are searched only when no built-in name matched. This pass
                        // covers all nScen scenarios, using the same label, index, CUSTOM, nr key
                        // form as programs.
                        if (sceNumber == -1) {
                            for (int i = 0; i < nScen; i++) {
                                scen_x = getString(R.string.scenario) + " " + String.valueOf(i + 1);
                                if (visibleScen.contains(scen_x + " CUSTOM " + nr)) {
                                    if (sceName != null && visibleScen.getString(scen_x + " CUSTOM " + nr, "").toLowerCase().equals(sceName.toLowerCase())) {
                                        sceNumber = i + 1;
                                    }
                                }
                            }
                        }
                    } else {
                        actionError(R.string.no_sce_found);
                        return;
                    }
                }

                if (db.getEnabledAppMode() >= 1) {
                    MaterialDialog dialog = createDialogPopupActionStatus(LCActions.this, R.string.app_name, true, true);
                    maschera = db.getComando("Scenario");
                    db.getTC();
                    if(sceNumber != -1) {
                        CloudCommands actionCommand = new CloudCommands();
                        // Scenario state "1" goes in the fourth argument; the receiver sends the
                        // text with type SCE.
                        messaggio = actionCommand.getCloudText(maschera[1], "Scenario", String.valueOf(sceNumber), "1", null, null, null, null, null, null, null, null, appContext);

                        new AddTask().execute();
                        iconTitle = (ImageView) dialog.findViewById(R.id.action_status_icon);
                        actionTitle = (TextView) dialog.findViewById(R.id.action_title);
                        actionBody = (TextView) dialog.findViewById(R.id.action_body);
                        iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_s5_scenario));
                        actionBody.setText(R.string.waiting_for_connection);
                        actionBody.setMovementMethod(new ScrollingMovementMethod());

                        db.close();
                        dialog.show();
                    } else {
                        actionError(R.string.no_sce_found);
                        return;
                    }
                } else {
                    actionError(R.string.no_cloud_mode);
                    return;
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }
        }
        else if(data_from_intent.contains("stopScenario") == true) {
            // Same as the start-scenario branch except for the action key ScenariOFF, the state
            // "0" and the start icon shown while waiting.
            String cpName = data1.getQueryParameter("controlPanelName");
            boolean selected = false;

            if(cpName != null && !cpName.isEmpty()) {
                // seleziona sistema se esiste
                String tempItem;
                db = new SQL(this);
                nr = db.getNr();
                n_scen = db.hasScenariTC();
                SCEN_x[0] = getString(R.string.lights_scenario);
                SCEN_x[1] = getString(R.string.irrigazione_scenario);
                SCEN_x[2] = getString(R.string.blinds_on_scenario);
                SCEN_x[3] = getString(R.string.blinds_of_scenario);
                SCEN_x[4] = getString(R.string.sx_scenario);
                sysNamesDB = db.getAllSystemsUser();
                for (Object aSysNamesDB : sysNamesDB) {
                    tempItem = (String) aSysNamesDB;
                    if(tempItem.toLowerCase().equals(cpName.toLowerCase())) {
                        //se è già selezionato, avvisa
                        if (!tempItem.equals(db.getActiveSystem())) {
                            db.Selected(tempItem);
                            selected = true;
                            break;
                        } else {
                            selected = true;
                            Log.i("actions", appContext.getString(R.string.already_selected));
                        }
                    }
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }

            if(selected == true) {
                current_action = "ScenariOFF";
                String sceName = data1.getQueryParameter("sceName");
                nr = db.getNr();
                dettagli = db.getDetailsTC(nr);
                int sceNumber = -1; //per vedere se devo inviare comando o errore no scenari

                try {
                    sceNumber = Integer.parseInt(sceName);
                } catch (IllegalArgumentException e) {
                    //se è una stringa
                    visibleScen = getSharedPreferences("visibleScen", Context.MODE_PRIVATE);
                    int nScen = db.hasScenariTC();
                    String scen_x;
                    if (nScen > 0) {
                        for (int i = 0; i < nScen; i++) {
                            if (i < 5) {
                                if (sceName != null && SCEN_x[i].toLowerCase().equals(sceName.toLowerCase())) {
                                    sceNumber = i + 1;
                                }
                            }
                        }
                        if (sceNumber == -1) {
                            for (int i = 0; i < nScen; i++) {
                                scen_x = getString(R.string.scenario) + " " + String.valueOf(i + 1);
                                if (visibleScen.contains(scen_x + " CUSTOM " + nr)) {
                                    if (sceName != null && visibleScen.getString(scen_x + " CUSTOM " + nr, "").toLowerCase().equals(sceName.toLowerCase())) {
                                        sceNumber = i + 1;
                                    }
                                }
                            }
                        }
                    } else {
                        actionError(R.string.no_sce_found);
                        return;
                    }
                }

                if (db.getEnabledAppMode() >= 1) {
                    MaterialDialog dialog = createDialogPopupActionStatus(LCActions.this, R.string.app_name, true, true);
                    maschera = db.getComando("Scenario");
                    db.getTC();
                    if(sceNumber != -1) {
                        CloudCommands actionCommand = new CloudCommands();
                        // State "0" stops the scenario; the receiver sends the text with type SCE.
                        messaggio = actionCommand.getCloudText(maschera[1], "Scenario", String.valueOf(sceNumber), "0", null, null, null, null, null, null, null, null, appContext);

                        new AddTask().execute();
                        iconTitle = (ImageView) dialog.findViewById(R.id.action_status_icon);
                        actionTitle = (TextView) dialog.findViewById(R.id.action_title);
                        actionBody = (TextView) dialog.findViewById(R.id.action_body);
                        iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_s5_scenario_start));
                        actionBody.setText(R.string.waiting_for_connection);
                        actionBody.setMovementMethod(new ScrollingMovementMethod());

                        db.close();
                        dialog.show();
                    } else {
                        actionError(R.string.no_sce_found);
                        return;
                    }
                } else {
                    actionError(R.string.no_cloud_mode);
                    return;
                }
            } else {
                actionError(R.string.no_cp_found);
                return;
            }
        }
        else {
            // A URI with none of the six action keys shows the no-action warning.
            actionError(R.string.no_action_found);
            return;
        }
    }

    /**
     * Builds and shows a warning dialog whose body is the given string resource. Passing false,
     * false means its back button leads to the Accesso screen. It uses its own dialog and view
     * locals, so the shared progress fields are left as they are.
     */
    public void actionError(int stringID){
        MaterialDialog actionDialog = createDialogPopupActionStatus(LCActions.this, R.string.app_name, false, false);
        ImageView iconaDialog = (ImageView) actionDialog.findViewById(R.id.action_status_icon);
        TextView actionTitle = (TextView) actionDialog.findViewById(R.id.action_title);
        TextView actionBody = (TextView) actionDialog.findViewById(R.id.action_body);
        iconaDialog.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_warning_black_24dp));
        actionTitle.setText(R.string.something_wrong);
        actionBody.setText(stringID);
        actionDialog.show();
    }

    /**
     * Builds a dialog without showing it. The dialog uses actions_layout wrapped in a scroll view
     * and has a single back button. The back button starts MenuProgCloud only when cp and ok are
     * both true, otherwise Accesso, and finishes this activity in both cases. Callers find the
     * action views by id on the returned dialog.
     */
    public MaterialDialog createDialogPopupActionStatus(Context context, int title, boolean cp, boolean ok) {
        return new MaterialDialog.Builder(context)
                .title(context.getString(title))
                .customView(R.layout.actions_layout, true)
                .negativeText(context.getString(R.string.back_string))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if( (cp == true ) && (ok == true) ){
                            Intent toolsIntent = new Intent(getApplicationContext(), MenuProgCloud.class);
                            startActivity(toolsIntent);
                            finish();
                        } else {
                            Intent MenuIntent = new Intent(getApplicationContext(), Accesso.class);
                            startActivity(MenuIntent);
                            finish();
                        }
                    }
                })
                .build();
    }

    /**
     * Handles each status broadcast sent by MyWebSocketListener. It acts as a small state machine
     * driven by current_action and sendTries: the first two updates trigger a send, later ones
     * update the dialog, and the socket is closed once the count passes 15.
     */
    public class CloudStatusReceiver extends BroadcastReceiver {

        private final android.os.Handler handler;
        private final Activity thisActivity;

        public CloudStatusReceiver(android.os.Handler handler, Activity thisActivity) {
            this.handler = handler;
            this.thisActivity = thisActivity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Work is posted to the handler created on the UI thread, because the branches below
            // change dialog views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    intent.getIntExtra("index",-1);
                    final String completeStatus = intent.getStringExtra("complete_status");
                    intent.getStringExtra("fogdata");
                    // The complete_status text is parsed into a CloudStatus by the REST helper and
                    // kept as lastStatus.
                    final CloudStatus thisStatus = myRestAPI.parseStatus(completeStatus);

                    thisStatus.toString();
                    lastStatus = thisStatus;
                    ArrayList<Integer> prog_aree_tempo = lastStatus.getASSB(); //lista disinserzione y+1 = prog y

                    if(current_action.equals("AllProgrammi")) {
                        // The command is sent on the first two updates that arrive while the
                        // socket exists. Example: updates 1 and 2 send, taking sendTries to 1 and
                        // then 2; update 3 shows the result and sets it to 3. If the socket is
                        // still null while sendTries is below 2, neither branch runs and the
                        // counter stays put.
                        if( (wsConnection != null) && (sendTries < 2)) {
                            // getCmdToCloud wraps messaggio in the event envelope with type PRG
                            // before it is sent as text.
                            wsConnection.send(getCmdToCloud("PRG", messaggio).toString());
                            sendTries += 1;
                        } else if(sendTries >= 2) {
                            // From the third update on, the dialog shows the locked icon, the
                            // command-sent title and the programs currently enabled according to
                            // this status.
                            iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_locked));
                            actionTitle.setText(R.string.action_cmd_send);
                            StringBuilder actionInfo = new StringBuilder(appContext.getString(R.string.action_progs_curr_enabled)+"\n");

                            // With an empty list, only the heading is shown.
                            if(!prog_aree_tempo.isEmpty()) {
                                actionInfo.append(getEnabledProgramList(prog_aree_tempo));
                                actionBody.setText(actionInfo.toString());
                            }
                            actionBody.setText(actionInfo.toString());
                            sendTries += 1;
                        }
                    } else if(current_action.equals("Programmi")) {
                        if( (wsConnection != null) && (sendTries < 2)) {
                            wsConnection.send(getCmdToCloud("PRG", messaggio).toString());
                            sendTries += 1;
                        } else if(sendTries >= 2) {
                            // Same flow as all programs, but a single program shows the
                            // partial-lock icon.
                            iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_locked_partial));
                            actionTitle.setText(R.string.action_cmd_send);
                            StringBuilder actionInfo = new StringBuilder(appContext.getString(R.string.action_progs_curr_enabled)+"\n");

                            if(!prog_aree_tempo.isEmpty()) {
                                actionInfo.append(getEnabledProgramList(prog_aree_tempo));
                                actionBody.setText(actionInfo.toString());
                            }
                            actionBody.setText(actionInfo.toString());
                            sendTries += 1;
                        }
                    } else if(current_action.equals("UsciteON")) {
                        if( (wsConnection != null) && (sendTries < 2)) {
                            // Output commands travel with type OUT.
                            wsConnection.send(getCmdToCloud("OUT", messaggio).toString());
                            sendTries += 1;
                        } else if(sendTries >= 2) {
                            iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_dom_att_on));
                            actionTitle.setText(R.string.action_cmd_send);
                            // No program list is shown for outputs, so the body is cleared.
                            actionBody.setText("");
                            sendTries += 1;
                        }
                    } else if(current_action.equals("UsciteOFF")) {
                        if( (wsConnection != null) && (sendTries < 2)) {
                            wsConnection.send(getCmdToCloud("OUT", messaggio).toString());
                            sendTries += 1;
                        } else if(sendTries >= 2) {
                            iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_dom_off));
                            actionTitle.setText(R.string.action_cmd_send);
                            // The body shows only the heading string, with no list.
                            String actionInfo = appContext.getString(R.string.action_progs_curr_enabled);
                            actionBody.setText(actionInfo);
                            sendTries += 1;
                        }
                    } else if(current_action.equals("ScenariON")) {
                        if( (wsConnection != null) && (sendTries < 2)) {
                            // Scenario commands travel with type SCE.
                            wsConnection.send(getCmdToCloud("SCE", messaggio).toString());
                            sendTries += 1;
                        } else if(sendTries >= 2) {
                            iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_s5_scenario_start));
                            actionTitle.setText(R.string.action_cmd_send);
                            actionBody.setText("");
                            sendTries += 1;
                        }
                    } else if(current_action.equals("ScenariOFF")) {
                        if( (wsConnection != null) && (sendTries < 2)) {
                            wsConnection.send(getCmdToCloud("SCE", messaggio).toString());
                            sendTries += 1;
                        } else if(sendTries >= 2) {
                            iconTitle.setImageDrawable(ContextCompat.getDrawable(LCActions.this, R.drawable.ic_s5_scenario_stop));
                            actionTitle.setText(R.string.action_cmd_send);
                            actionBody.setText("");
                            sendTries += 1;
                        }
                    }

                    // The count passes 15 on the sixteenth update that reached a send or result
                    // branch. After that, the socket is closed with the normal closure code.
                    if(sendTries > 15) {
                        wsConnection.close(MyWebSocketListener.NORMAL_CLOSURE_STATUS, "");
                    }
                }
            });
        }

        /**
         * Each list entry stands for a block of eight programs: entry j, position i gives program
         * i+1+j*8, and positions past nprog are skipped. Library.getItemState and
         * isToAddToListEnabledProgram decide whether each program is listed. Example: entry 1,
         * position 2 is program 11, which is skipped when nprog is 10. Listed programs show their
         * custom name in upper case when one is stored, otherwise the default label. If nothing is
         * listed, the nothing string is appended.
         */
        private String getEnabledProgramList(ArrayList<Integer> prog_aree_tempo){
            StringBuilder progList = new StringBuilder();
            Library lb = new Library();
            // Preferences are loaded here because this may run without any earlier name lookup
            // having loaded them.
            visibleProg = getSharedPreferences("visibleProg",MODE_PRIVATE);
            int progInserite = 0;

            for(int j=0;j<prog_aree_tempo.size();j++){
                for(int i=0;i<8;i++){
                    // Keeps the list within the panel's program count, since the last block of
                    // eight may be only partly used.
                    if((i+1+(j*8))<=nprog){
                        int itemState = lb.getItemState(prog_aree_tempo, j, i);
                        if(lb.isToAddToListEnabledProgram(itemState)) {
                            String prg = getString(R.string.area)+" "+String.valueOf(i+1+(j*8));
                            if(visibleProg.contains(prg+ " CUSTOM "+nr)) {
                                progInserite += 1;
                                progList.append("\u2022 "+(visibleProg.getString(prg+ " CUSTOM "+nr, prg)).toUpperCase()+"\n");
                            } else {
                                progInserite += 1;
                                progList.append("\u2022 "+prg+"\n");
                            }
                        }
                    }
                }
            }
            if(progInserite == 0){
                progList.append(getString(R.string.nothing));
            }
            return progList.toString();
        }
    }

    /**
     * Calls myAsyncTask from a background thread. myAsyncTask posts its whole body straight back
     * to the UI thread, so the background thread does nothing else and the task always returns
     * null.
     */
    public class AddTask extends AsyncTask<String,Integer,String> {

        //method runs on UI thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //method to do in background process
        @Override
        protected String doInBackground(String... params) {
            myAsyncTask();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    /**
     * Chains the cloud calls. First comes JWT login; with the token, a last-status request and a
     * SID request are then sent side by side with the same body; the SID reply opens the
     * WebSocket. Each reply handler runs when its response arrives, so the order between the
     * status check and the socket opening is not fixed.
     */
    private void myAsyncTask(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jwt_auth_body = new JSONObject();
                // A new database helper is opened because onCreate closed its own before showing
                // the dialog.
                db = new SQL(LCActions.this);
                Library lb = new Library();
                sysNameDB = db.getActiveSystem();

                cloud_email = db.getUserNameCloud();
                current_cloud_code = db.getCloudCode();
                cloud_password = db.getCloudPwd(sysNameDB, LCActions.this);
                // The stored password is replaced by the output of Library.md5 before it goes into
                // the login body.
                cloud_password = lb.md5(cloud_password);

                // The login body carries the user's credentials plus the developer token and email
                // held by RestApiCalls.
                try {
                    jwt_auth_body.put("user", cloud_email);
                    jwt_auth_body.put("pwd", cloud_password);
                    jwt_auth_body.put("dev_token", myRestAPI.dev_token);
                    jwt_auth_body.put("dev_email", myRestAPI.dev_email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A failed login shows the login error dialog, and nothing more is requested.
                RestApiCalls.makeJsonObjectRequest(appContext, jwt_auth_body, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        Log.d("JWT AUTH ERROR", message);
                        actionError(R.string.login_cloud_error);
                    }

                    @Override
                    public void onResponse(Object response) {
                        //Log
                        Log.d("JWT AUTH RESPONSE", "response received");

                        // An unparseable response falls back to an empty object, so the getString
                        // below throws and is handled as a login failure.
                        JSONObject response_object = new JSONObject();
                        try {
                            response_object = new JSONObject(response.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                response_object = new JSONObject("{}");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        String token = "";
                        try {
                            // Without a token, the login error is shown and the method returns
                            // before the status and SID requests.
                            token = response_object.getString("token");
                            current_token = token;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            actionError(R.string.login_cloud_error);
                            return;
                        }

                        //Ottiene dati dal cloud - last status - get_sid
                        JSONObject get_status_json = new JSONObject();
                        try {
                            // Both follow-up requests send only the cloud code, authorized with
                            // the bearer token.
                            get_status_json.put("code", current_cloud_code);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, get_status_json, myRestAPI.JWT_GET_LAST_STATUS_URL, token, new VolleyResponseListener() {
                            @Override
                            public void onError(String message) {
                                Log.d("JWT GET LAST STAT ERR", message);
                            }

                            @Override
                            public void onResponse(Object response) {
                                //Log
                                Log.d("JWT LAST STAT RESPONSE", response.toString());

                                JSONObject response_object = new JSONObject();
                                try {
                                    response_object = new JSONObject(response.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    try {
                                        response_object = new JSONObject("{}");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                long ts = 0;

                                try {
                                    // The timestamp is read in seconds. A missing or unparseable
                                    // one leaves 0, which always counts as offline.
                                    ts = response_object.getInt("timestamp");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // status older than 5 minutes: control panel considered offline
                                if(ts < (System.currentTimeMillis() / 1000 - 300)) {
                                    createDialogPopupActionStatus(LCActions.this, R.string.app_name, false, false);
                                    actionError(R.string.cp_offline);
                                }
                            }
                        });
                        RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, get_status_json, myRestAPI.JWT_GET_SID_URL, token, new VolleyResponseListener() {
                            @Override
                            public void onError(String message) {
                                Log.d("JWT SID ERROR", message);
                            }

                            @Override
                            public void onResponse(Object response) {
                                //Log
                                Log.d("JWT SID RESPONSE", "response received");

                                JSONObject response_object = new JSONObject();
                                try {
                                    response_object = new JSONObject(response.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    try {
                                        response_object = new JSONObject("{}");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                // A missing sid leaves it empty, and the socket request is still
                                // built with the empty value.
                                String sid = "";
                                try {
                                    sid = response_object.getString("sid");
                                    current_sid = sid;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //web socket try connection
                                Log.d("wss request", RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&email=" + cloud_email);
                                // The URL carries the cloud code, the sid and the email as query
                                // parameters; the logged version above leaves out the sid.
                                Request wss_request = new Request.Builder().url(RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&sid=" + sid + "&email=" + cloud_email).build();
                                MyWebSocketListener wss_listener = new MyWebSocketListener(appContext, LCActions.this);
                                // A new client is made for this connection. wsConnection is the
                                // handle the receiver uses to send and to close.
                                client = new OkHttpClient();
                                wsConnection = client.newWebSocket(wss_request, wss_listener);
                                // ExecutorService.shutdown lets tasks already submitted finish and
                                // rejects new ones, so this client takes no further calls after
                                // the socket request.
                                client.dispatcher().executorService().shutdown();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Wraps a command for the socket. The data object holds the time in whole seconds, the cloud
     * code, the type (PRG, OUT or SCE) and the command text. The container adds the code as q, the
     * sid and the email. The outer object carries the container as a serialized string under
     * event, not as a nested object. Returns null if any put fails.
     */
    private JSONObject getCmdToCloud(String type, String cmd) {
        JSONObject main_object = new JSONObject();
        JSONObject container_object = new JSONObject();
        JSONObject data_object = new JSONObject();

        int timestamp = (int) (System.currentTimeMillis() / 1000);

        try {
            data_object.put("timestamp", timestamp);
            data_object.put("code", current_cloud_code);
            data_object.put("cmd", type);
            data_object.put("data", cmd);

            container_object.put("q", current_cloud_code);
            container_object.put("d", data_object);
            container_object.put("sid", current_sid);
            container_object.put("email", cloud_email);

            main_object.put("event", container_object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return main_object;
    }

    /**
     * Passes socket traffic on to the receiver. Each text message carrying a non-empty Status
     * string is rebroadcast with the cloud.statusreceived_action action, so the status reaches
     * CloudStatusReceiver through the platform broadcast path rather than a direct call.
     */
    private final class MyWebSocketListener extends WebSocketListener {
        /**
         * 1000 is the WebSocket normal closure code. It is used both to answer a close from the
         * server and by the receiver when it closes the socket.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        Context context;
        LCActions instance;

        public MyWebSocketListener(Context context, LCActions instance){
            this.context = context;
            this.instance = instance;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
           Log.d("wss_onopen_text", "wss opened");
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            Log.d("wss_onmessage_text ING", "Receiving : " + text);
            JSONObject cloud_status_response = new JSONObject();
            try {
                // A message that is not JSON falls back to an empty object, which has no Status
                // field and is dropped.
                cloud_status_response = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    cloud_status_response = new JSONObject("{}");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            String fogdata = "";
            try {
                // Only the Status field is forwarded; when the field is missing, fogdata stays
                // empty.
                fogdata = cloud_status_response.getString("Status");
            } catch (JSONException e) {}

            if(fogdata!="" && fogdata!="{}" && !fogdata.isEmpty()) {
                final String [] gridClasses = {"btn-closed-excluded", "btn-fail-disarmed", "btn-excluded-armed", "btn-alarm-memory", "btn-info", "btn-fail-active", "btn-closed-armed", "btn-alarm-armed"};
                // The Status text goes out as complete_status, the extra the receiver parses.
                context.sendBroadcast(new Intent("cloud.statusreceived_action").putExtra("complete_status", fogdata));
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged as hex and are not forwarded.
            Log.d("wss_onmessage_bytes", "Receiving bytes : " + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with a normal closure.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            Log.d("wss_onclosing", "Closing : " + code + " / " + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Failures are only logged: no dialog is shown, and wsConnection and sendTries keep
            // their values.
            Log.d("wss_onerror", "Error : " + t.getMessage());
        }
    }
}
