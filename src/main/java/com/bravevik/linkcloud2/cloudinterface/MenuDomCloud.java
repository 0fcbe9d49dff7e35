/*
 * Lets the user switch the active system's outputs through a cloud connection: each output gets an
 * expandable header with two image buttons, and a confirmed press sends a command over a
 * WebSocket. onCreate loads cloud credentials and permissions from the local SQL store and wires
 * the LiveData observers; AddTask then builds the rows and chains a JWT login, a last-status
 * check, a session-id request and the socket opening. Status messages from the socket flow through
 * updateGUI into a LiveData whose observer recolours the buttons. onStop and resetCloud drop the
 * session id and close the socket; resetCloud, fired from onResume, also reconnects.
 */
package com.bravevik.linkcloud2.cloudinterface;

import android.app.Activity;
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
import android.graphics.Typeface;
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
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.JSON;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Menu.Cloud;
import com.bravevik.linkcloud2.Menu.Eventi;
import com.bravevik.linkcloud2.Menu.Gestione;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.Menu.NotificationsList;
import com.bravevik.linkcloud2.Menu.Rubrica;
import com.bravevik.linkcloud2.Menu.Storico;
import com.bravevik.linkcloud2.Menu.VideoLink;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.bravevik.linkcloud2.SMSManager.SMSender;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.VolleyResponseListener;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudCommands;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudInitModel;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudResetModel;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatus;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatusModel;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener. Most fields are filled in two stages: cloud credentials in
 * onCreate, then preferences, system details and views in the runnable queued by myAsyncTak. Code
 * that reads them must run after that runnable.
 */
public class MenuDomCloud extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    //region vars

    private SharedPreferences toggleDom, visibleDom, imp, sessione, currentmode;
    /**
     * Preferences named "firstStart". Its "menuDomCloud" key defaults to true and decides whether
     * onPostExecute shows the one-time tutorial. The nav_guida action clears the whole file to
     * bring the tutorial back.
     */
    SharedPreferences firstStart;
    SharedPreferences.Editor editStart;
    /**
     * Editors for the preference files bound in myAsyncTak. editorSessione is also bound in
     * onCreate, and currentmodeEditor only there, so onStop and the logout paths have a session
     * editor even before the runnable has run.
     */
    private SharedPreferences.Editor editorDom, editorVisDom, editorImp, editorSessione, currentmodeEditor;
    SQL db;
    /**
     * Receives rows in pairs, a header followed by its expansion layout, so the header of output n
     * sits at child 2(n-1). getIndex computes that position, and both updateCellGUI and resetCloud
     * depend on this order.
     */
    private ViewGroup dynamicLayoutContainer;
    /**
     * System number from the SQL store. It is appended to the visibility and custom-name
     * preference keys so each system keeps its own row settings.
     */
    String nr;
    /**
     * last_status holds the stored status JSON that myAsyncTak parses into JSON[].
     * current_cloud_code is sent as "code" in REST bodies, and as "q" in the socket URL and in
     * each command.
     */
    public String last_status, current_cloud_code = "", impianto;
    private Activity thActivity = this;
    /**
     * ndom is the number of outputs, parsed from dettagli[2]. count_dom is the next output number
     * used when rows are built without stored status, starting at 1.
     */
    int ndom, count_dom = 1;
    /**
     * Filled by getComando("Uscite"). Only element 1 is read, as the template passed to
     * getCloudText for every output command.
     */
    private String[] maschera = new String[2];
    /**
     * System details from getDetailsTC. Element 2 is the output count as a decimal string, parsed
     * both for ndom and as the upper bound of the pulse picker.
     */
    public String[] dettagli;
    private Toolbar toolbar;
    Menu menu;
    NavigationView navigationView;
    private TextView nome_u;
    /**
     * Cloud session state shared by every REST callback. current_token stays empty until the first
     * JWT response, and current_sid is replaced each time a new socket is opened. cloud_password
     * holds the MD5 of the stored password, not the password itself.
     */
    public String utente, current_sid = "", current_token = "", cloud_email = "", cloud_password = "";
    public String tel;
    /**
     * JSON object of boolean panel flags read from the SQL store for the active system. A null or
     * empty value skips all permission handling in onCreate.
     */
    private String cloudPerms = "";
    private NotificheModel model;
    /**
     * statusModel carries status strings from the socket thread to the UI. resetModel only
     * triggers resetCloud; the value posted to it is never read.
     */
    private CloudStatusModel statusModel;
    private CloudResetModel resetModel;
    private CloudInitModel initModel;
    /**
     * A new client and socket are created on every connection. wsConnection stays null until the
     * first sid response, so a command sent before then throws inside the sender's try block and
     * is only logged.
     */
    private OkHttpClient client;
    protected WebSocket wsConnection = null;
    /**
     * Null until the first status message arrives on the socket. The tutorial's finish handler
     * uses it to decide whether the waiting dialog is still needed.
     */
    private CloudStatus lastStatus;
    /**
     * Static so the delayed keyguard check posted by onStop and the REST helpers can reach a
     * context. It is set in onCreate, before any of them run.
     */
    public static Context appContext;
    JSON[] array;
    /**
     * Request codes. MENU_DOM_ACTIVITY is passed with the SMS intent started from the compact2
     * garage button and is checked in onActivityResult.
     */
    static final int
            MENU_ING_CLOUD_ACTIVITY = 56,
            MENU_DOM_ACTIVITY = 58;
    Library lb = new Library();
    /**
     * Waiting-for-connection dialog shared by AddTask, resetCloud and the status observer; the
     * observer dismisses it when the first valid status arrives.
     */
    ProgressDialog progDailogConnection;
    /**
     * Pulse button. It opens the dialog from createDialog, is set to loading when a pulse is sent,
     * and has that state stopped again in resetCloud.
     */
    FloatingActionButton fabRefresh;
    /**
     * True when the SQL store has remember enabled. It bypasses the session-expiry redirect in
     * onResume and the keyguard logout check in onStop.
     */
    private boolean ricordami = false;
    /**
     * Supplies the REST URLs, the dev_token and dev_email sent with every JWT login, and the
     * parseStatus used by the socket listener.
     */
    final RestApiCalls myRestAPI = new RestApiCalls();
    //endregion

    @Override
    protected void onDestroy() {
        // Stores the current Unix time in seconds as "Sessione" and clears "juststart". onResume
        // measures session age against this value and resets connections only when "juststart" is
        // false.
        super.onDestroy();
        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000L));
        editorSessione.putBoolean("juststart", false);
        editorSessione.apply();
    }

    /**
     * Posts the current time in seconds to the reset LiveData only to fire its observer, which
     * calls resetCloud on the main thread. The posted value itself is not read.
     */
    private void resetConnectionsAsync(int ask) {
        String now = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
        resetModel.getCloudResetLD().postValue(now);
    }

    /**
     * Decides on resume whether the session has expired and whether the cloud link must be
     * rebuilt. Without remember enabled, the login screen opens on any of: an empty stored time, a
     * time more than 120 s old, or the Logout flag. For example, stored 1000 and now 1121 gives
     * 1120 < 1121, so login opens. Separately, a stored time more than 2 s old triggers
     * resetConnectionsAsync unless juststart is still true, which skips the first resume after
     * onCreate. A non-numeric stored value throws in parseInt, is logged, and skips both checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            sessione = getSharedPreferences("Session", MODE_PRIVATE);
            String d = sessione.getString("Sessione", "");
            Boolean flag = sessione.getBoolean("Logout", false);
            Integer dint = d.isEmpty() ? 0 : Integer.parseInt(d);
            Boolean juststart = sessione.getBoolean("juststart", true);
            if (!ricordami && (d == "" || dint + 120 < System.currentTimeMillis() / 1000L || flag)) {
                Intent homeIntent = new Intent(getApplicationContext(), Accesso.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
            if (dint + 2 < System.currentTimeMillis() / 1000L && !juststart) {
                resetConnectionsAsync(0);
            }
        } catch (Exception ex) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            db.close();
        }
    }

    @Override
    protected void onStop() {
        // Marks juststart false so the next onResume can reset connections. Without remember
        // enabled, it checks one second later whether the keyguard is showing and, if so, sets
        // Logout so the next resume goes to login. It then asks the cloud to remove the current
        // sid and closes the socket.
        super.onStop();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            editorSessione.putBoolean("juststart", false);
            editorSessione.apply();
            if (!ricordami) {
                // The runnable runs on the main thread 1000 ms after the stop and reads the
                // keyguard through the static appContext, since the method has returned by then.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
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
        } catch (Exception ex) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            db.close();
        }
        //TOGLI SID RIPETENDO PER FORZA LA CHIAMATA
        JSONObject objreq = new JSONObject();
        // Body for the sid removal: the cloud code plus the sid now in use. If building it fails
        // the method returns here, so the socket close at the end is not reached.
        try {
            objreq.put("code", current_cloud_code);
            objreq.put("sid", current_sid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        //if JWT already set make a request otherwise create a new one
        if (current_token != "") {
            // A token from an earlier login is reused: one bearer-authenticated call to
            // JWT_REM_SID_URL removes the sid. The response's sid is only parsed, and errors are
            // only logged.
            RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, objreq, myRestAPI.JWT_REM_SID_URL, current_token, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT SID ERROR", message);
                }

                @Override
                public void onResponse(Object response) {
                    Log.d("JWT SID RESPONSE", response.toString());
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            jObj = new JSONObject("{}");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    String sid = "";
                    try {
                        sid = jObj.getString("sid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // With no token yet, it logs in first with the email, the MD5 password and the
            // developer credentials, and stores the returned token in current_token. Only inside
            // that response does it send the removal. A response without "token" leaves the token
            // empty, and the removal goes out with it.
            JSONObject jobreq = new JSONObject();
            try {
                jobreq.put("user", cloud_email);
                jobreq.put("pwd", cloud_password);
                jobreq.put("dev_token", myRestAPI.dev_token);
                jobreq.put("dev_email", myRestAPI.dev_email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RestApiCalls.makeJsonObjectRequest(appContext, jobreq, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT AUTH ERROR", message);

                }

                @Override
                public void onResponse(Object response) {
                    String token = "";
                    Log.d("JWT AUTH RESPONSE", "response received");
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            jObj = new JSONObject("{}");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        token = jObj.getString("token");
                        current_token = token;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jobreq = new JSONObject();
                    try {
                        jobreq.put("code", current_cloud_code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //with the new token, remove the current SID
                    try {
                        jobreq.put("code", current_cloud_code);
                        jobreq.put("sid", current_sid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, jobreq, myRestAPI.JWT_REM_SID_URL, current_token, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.d("JWT SID ERROR", message);
                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.d("JWT SID RESPONSE", response.toString());
                            JSONObject jObj = new JSONObject();
                            try {
                                jObj = new JSONObject(response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    jObj = new JSONObject("{}");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            String sid = "";
                            try {
                                sid = jObj.getString("sid");
                                Log.d("REMSID", "REMOVED SID " + sid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

        }
        // The close runs as soon as the requests are queued, before any of their responses arrive;
        // 1000 is the WebSocket normal-closure code.
        if (wsConnection != null) {
            wsConnection.close(MyWebSocketListener.NORMAL_CLOSURE_STATUS, "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // juststart is true only until onStop or onDestroy clears it, so the onResume that follows
        // creation never resets the fresh connection.
        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorSessione.putBoolean("juststart", true);
        editorSessione.apply();
        //region live data
        //NOTIFICATION LIVE DATA VIEWMODEL
        model = MyVolleyRequestHandler.getInstance(getApplicationContext()).notificheModelLD;
        //CREATE AN OBSERVER DOING SOME STUFF ON CHANGED
        final Observer<String> notificationObserver = new Observer<String>() {
            // Notification handler. A JSON payload whose "tipo" contains "allarme" shows an error
            // toast; any other "tipo" shows an info toast. When the payload is not JSON, or has no
            // "tipo", the raw text is searched for "allarme" instead. For example,
            // {"tipo":"allarme intrusione"} gives the error toast.
            @Override
            public void onChanged(String newData) {
                try {
                    JSONObject jObj = new JSONObject(newData);
                    String tipo = jObj.getString("tipo");
                    if (tipo.contains("allarme"))
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    else
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (newData.contains("allarme"))
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    else
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                }
            }
        };

        //ASSIGN THE OBSERVER TO OUR EVENT
        model.getNotificheLiveData().observe(this, notificationObserver);

        //VIEWMODEL FOR CLOUD STATUS
        statusModel = new ViewModelProvider(this).get(CloudStatusModel.class);
        //CREATE AN OBSERVER DOING SOME STUFF ON CHANGED
        final Observer<String> statusObs = new Observer<String>() {
            @Override
            public void onChanged(String newData) {
                // Maps the colour index from Library.getItemState to a style name. The index must
                // lie in 0–7, and only names containing "grey-heading", "white-heading" or
                // "yellow-heading" change anything in updateCellGUI.
                String[] sColors = {
                        "grey-heading", //0
                        "yellow-white-heading",//1
                        "grey-heading",//2
                        "yellow-red-heading",//3
                        "white-heading",//4
                        "yellow-heading",//5
                        "green-heading",//6
                        "red-heading",//7
                };
                try {
                    JSONObject jObj = new JSONObject(newData);
                    // Status arrives as an "OSSB" array of integers, each covering eight outputs.
                    // Element i and position j give cell index i*8+j, and updateCellGUI treats
                    // index+1 as the output number: i = 1, j = 3 gives index 11, output 12. Only
                    // elements with i below ndom are decoded. A missing array throws, and the
                    // update is skipped.
                    JSONArray ingressi = jObj.getJSONArray("OSSB");
                    // The first valid status closes the waiting dialog.
                    progDailogConnection.dismiss();
                    ArrayList<Integer> status = new ArrayList<>();
                    for (int i = 0; i < ingressi.length(); i++) {
                        status.add(ingressi.getInt(i));
                    }
                    int index = 0;
                    for (int i = 0; i < status.size(); i++) {
                        for (int j = 0; j < 8; j++) {
                            index = i * 8 + (j + 1) - 1;
                            if (i < ndom) {
                                int nodeColor = lb.getItemState(status, i, j);
                                updateCellGUI(index, sColors[nodeColor], thActivity);
                            }
                        }
                    }
                    progDailogConnection.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        //ASSIGN THE OBSERVER TO OUR EVENT
        statusModel.getCloudStatusLD().observe(this, statusObs);
        // Reset channel: anything posted here, as resetConnectionsAsync does, makes resetCloud run
        // on the main thread while the activity is at least started.
        resetModel = new ViewModelProvider(this).get(CloudResetModel.class);
        final Observer<String> resetObs = new Observer<String>() {
            @Override
            public void onChanged(String newData) {
                resetCloud();
            }
        };
        //ASSIGN THE OBSERVER TO OUR EVENT
        resetModel.getCloudResetLD().observe(this, resetObs);
        //endregion

        setContentView(R.layout.activity_menu_cloud_2);
        toolbar = findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);
        progDailogConnection = new ProgressDialog(this);
        // Records "CLOUD" as the current mode in the "currentmode" preferences.
        currentmode = getSharedPreferences("currentmode", MODE_PRIVATE);
        currentmodeEditor = currentmode.edit();
        currentmodeEditor.putString("currentmode", "CLOUD");
        currentmodeEditor.apply();
        db = new SQL(this);
        String activeSystem = db.getActiveSystem();
        cloud_email = db.getUserNameCloud();
        current_cloud_code = db.getCloudCode();
        // The stored password is hashed with Library.md5 right away, and only that hash is sent as
        // "pwd" in every JWT login.
        cloud_password = db.getCloudPwd(activeSystem, this);
        cloud_password = Library.md5(cloud_password);
        cloudPerms = db.getCloudPerms(activeSystem);
        navigationView = findViewById(R.id.nav_view);
        JSONObject jb = new JSONObject();
        // Permissions are applied only when the system has a non-empty permission string.
        // Unparsable text becomes an empty object, whose first getBoolean then throws, leaving
        // every drawer item visible.
        if (cloudPerms != null && !cloudPerms.isEmpty()) {
            //DISABLE PANELS WITH PERMISSIONS
            try {
                jb = new JSONObject(cloudPerms);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    jb = new JSONObject("{}");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            Boolean enable_inputs_panel, enable_historical_panel, enable_system_status_panel,
                    enable_outputs_panel, enable_on_off_panel, enable_scenarios_panel,
                    enable_fogctrl_panel, enable_missionctrl_panel, enable_cctv_panel;
            enable_inputs_panel = enable_historical_panel = enable_system_status_panel =
                    enable_outputs_panel = enable_on_off_panel = enable_scenarios_panel =
                            enable_fogctrl_panel = enable_missionctrl_panel = enable_cctv_panel = true;
            // All nine flags are read before any item is hidden, so one missing key throws out of
            // the block and no item is hidden at all. Only the outputs, inputs, scenarios, fog and
            // system-status flags hide drawer items.
            try {
                enable_system_status_panel = jb.getBoolean("enable_system_status_panel");
                enable_on_off_panel = jb.getBoolean("enable_on_off_panel");
                enable_historical_panel = jb.getBoolean("enable_historical_panel");
                enable_fogctrl_panel = jb.getBoolean("enable_fogctrl_panel");
                enable_cctv_panel = jb.getBoolean("enable_cctv_panel");
                enable_inputs_panel = jb.getBoolean("enable_inputs_panel");
                enable_scenarios_panel = jb.getBoolean("enable_scenarios_panel");
                enable_outputs_panel = jb.getBoolean("enable_outputs_panel");
                enable_missionctrl_panel = jb.getBoolean("enable_missionctrl_panel");
                Menu menu = navigationView.getMenu();
                if (!enable_outputs_panel)
                    menu.findItem(R.id.nav_domotica).setVisible(false);
                if (!enable_inputs_panel)
                    menu.findItem(R.id.nav_ingressi).setVisible(false);
                if (!enable_scenarios_panel)
                    menu.findItem(R.id.nav_scenari).setVisible(false);
                if (!enable_fogctrl_panel)
                    menu.findItem(R.id.nav_nebbiogeno).setVisible(false);
                if (!enable_system_status_panel)
                    menu.findItem(R.id.nav_sysstat).setVisible(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.close();
        // Starts the second setup stage: AddTask builds the rows and, in onPostExecute, opens the
        // cloud connection.
        new AddTask().execute();
    }

    /**
     * Wraps a panel command for the socket. The inner object {"q": code, "d": {"timestamp",
     * "code", "cmd", "data"}, "sid", "email"} is stored as a string under "event", so the sent
     * text carries it escaped. For example, cmd "OUT" becomes {"event":"{\"q\":...}"}. The
     * timestamp is Unix seconds held in an int. Returns null if any put fails.
     */
    private JSONObject getCmdToCloud(String cmd, String msg) {

        JSONObject jo = new JSONObject();
        JSONObject jb = new JSONObject();
        JSONObject jtext = new JSONObject();
        int unix = (int) (System.currentTimeMillis() / 1000L);
        try {
            jtext.put("timestamp", unix);
            jtext.put("code", current_cloud_code);
            jtext.put("cmd", cmd);
            jtext.put("data", msg);
            jb.put("q", current_cloud_code);
            jb.put("d", jtext);
            jb.put("sid", current_sid);
            jb.put("email", cloud_email);
            jo.put("event", jb.toString());
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called from the socket listener's thread. postValue hands the status string to the main
     * thread, where the status observer decodes it.
     */
    private void updateGUI(CloudStatus status) {
        String stat = status.toString();
        statusModel.getCloudStatusLD().postValue(stat);
    }

    /**
     * Sets the two buttons of output index+1 from a style name. Buttons are found by id: index+1
     * for the one whose press sends 0, index+501 for the one that sends 1. Outputs without both
     * buttons are ignored, and both loading states stop first. "grey-heading" and "white-heading"
     * set the header inactive and differ only in the 0-button's icon. "yellow-heading" gives the
     * 1-button its active icon and sets the header active.
     */
    private void updateCellGUI(int index, String status, Activity thActivity) {
        int id = index + 1;
        ImageButton btnOn = (ImageButton) findViewById(id);
        ImageButton btnOff = (ImageButton) findViewById(id + 500);
        Context appContext = getApplicationContext();
        if (lb == null)
            this.lb = new Library();
        if (btnOff != null && btnOn != null) {
            lb.stopLoading(btnOff, appContext);
            lb.stopLoading(btnOn, appContext);
            // From here index is the child position of the output's header, 2*(output-1). A child
            // that is not an ExpansionHeaderCloud throws and is logged, skipping the recolour.
            index = getIndex(index + 1);
            try {
                ExpansionHeaderCloud gExp = (ExpansionHeaderCloud) dynamicLayoutContainer.getChildAt(index);
                if ((id - 1) <= ndom) {
                    // Matching uses contains, so "yellow-white-heading" takes the white branch.
                    // "green-heading", "red-heading" and "yellow-red-heading" change nothing but
                    // the loading state.
                    if (status.contains("grey-heading")) {
                        btnOff.setBackgroundResource(R.drawable.ic_dom_on);
                        btnOn.setBackgroundResource(R.drawable.ic_dom_dis_on);
                        lb.changeHeader(id, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    }
                    if (status.contains("white-heading")) {
                        btnOff.setBackgroundResource(R.drawable.ic_dom_on);
                        btnOn.setBackgroundResource(R.drawable.ic_dom_off);
                        lb.changeHeader(id, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    }
                    if (status.contains("yellow-heading")) {
                        btnOff.setBackgroundResource(R.drawable.ic_dom_att_on);
                        btnOn.setBackgroundResource(R.drawable.ic_dom_off);
                        lb.changeHeader(id, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    }
                }
            } catch (Exception ex) {
                Log.e("cloudstatus", "ExpansionHeaderCloud cast Index " + index + " " + ex.toString());
            }
        }
    }

    /**
     * Rebuilds the cloud link. It dismisses the waiting dialog, asks the cloud to drop the current
     * sid exactly as onStop does, closes the socket and returns every output row to its idle look.
     * It then shows the waiting dialog and logs in again to check the last status and open a new
     * socket with a fresh sid. The removal and the new login run concurrently, so their responses
     * can arrive in either order.
     */
    private void resetCloud() {
        progDailogConnection.dismiss();
        JSONObject objreq = new JSONObject();
        try {
            objreq.put("code", current_cloud_code);
            objreq.put("sid", current_sid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        //if JWT already set make a request otherwise create a new one
        if (current_token != "") {
            RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, objreq, myRestAPI.JWT_REM_SID_URL, current_token, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT SID ERROR", message);
                }

                @Override
                public void onResponse(Object response) {
                    Log.d("JWT SID RESPONSE", response.toString());
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            jObj = new JSONObject("{}");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    String sid = "";
                    try {
                        sid = jObj.getString("sid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            JSONObject jobreq = new JSONObject();
            try {
                jobreq.put("user", cloud_email);
                jobreq.put("pwd", cloud_password);
                jobreq.put("dev_token", myRestAPI.dev_token);
                jobreq.put("dev_email", myRestAPI.dev_email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RestApiCalls.makeJsonObjectRequest(appContext, jobreq, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT AUTH ERROR", message);

                }

                @Override
                public void onResponse(Object response) {
                    String token = "";
                    Log.d("JWT AUTH RESPONSE", "response received");
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            jObj = new JSONObject("{}");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        token = jObj.getString("token");
                        current_token = token;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jobreq = new JSONObject();
                    try {
                        jobreq.put("code", current_cloud_code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //with the new token, remove the current SID
                    try {
                        jobreq.put("code", current_cloud_code);
                        jobreq.put("sid", current_sid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, jobreq, myRestAPI.JWT_REM_SID_URL, current_token, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.d("JWT SID ERROR", message);
                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.d("JWT SID RESPONSE", response.toString());
                            JSONObject jObj = new JSONObject();
                            try {
                                jObj = new JSONObject(response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    jObj = new JSONObject("{}");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            String sid = "";
                            try {
                                sid = jObj.getString("sid");
                                Log.d("REMSID", "REMOVED SID " + sid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

        }
        if (wsConnection != null) {
            wsConnection.close(MyWebSocketListener.NORMAL_CLOSURE_STATUS, "");
        }
        // Idle reset for i from 0 to ndom-1. The header call uses i itself, while the buttons use
        // ids i+1 and i+501. Outputs whose buttons are missing are skipped entirely. Each header's
        // hide methods are called, with any failure only printed.
        for (int i = 0; i < ndom; i++) {
            lb.changeHeader(i, false, dynamicLayoutContainer, getApplicationContext(), thActivity);

            ImageButton btnOn = (ImageButton) findViewById(i + 1);
            ImageButton btnOff = (ImageButton) findViewById(i + 1 + 500);
            Context appContext = getApplicationContext();
            if (lb == null)
                this.lb = new Library();
            if (btnOn == null || btnOff == null)
                continue;
            // fabRefresh's loading state is stopped once per output, clearing any loading set by a
            // pulse send.
            lb.stopLoading(fabRefresh, appContext);
            lb.stopLoading(btnOn, appContext);
            lb.stopLoading(btnOff, appContext);
            try {
                int index = getIndex(i + 1);
                ExpansionHeaderCloud gExp = (ExpansionHeaderCloud) dynamicLayoutContainer.getChildAt(index);
                gExp.hideInAlarmInputs(appContext);
                gExp.hideExcludedInputs(appContext);
                gExp.hideinalarmmemory(appContext);
                gExp.hideUnLocked(appContext);
                gExp.hideOpenInputs(appContext);
                gExp.hideLocked(appContext);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        //RESET SESSION
        progDailogConnection.setMessage(getString(R.string.waiting_for_connection));
        // The dialog is cancelable and its cancel button only dismisses it; the login below
        // continues either way.
        progDailogConnection.setIndeterminate(false);
        progDailogConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDailogConnection.setCancelable(true);
        progDailogConnection.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progDailogConnection.dismiss();
            }
        });
        progDailogConnection.show();
        JSONObject jobreq = new JSONObject();
        try {
            jobreq.put("user", cloud_email);
            jobreq.put("pwd", cloud_password);
            jobreq.put("dev_token", myRestAPI.dev_token);
            jobreq.put("dev_email", myRestAPI.dev_email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always logs in again, even with a token held, and replaces current_token with the new
        // token before the follow-up calls.
        RestApiCalls.makeJsonObjectRequest(appContext, jobreq, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.d("JWT AUTH ERROR", message);

            }

            @Override
            public void onResponse(Object response) {
                String token = "";
                Log.d("JWT AUTH RESPONSE", "response received");
                JSONObject jObj = new JSONObject();
                try {
                    jObj = new JSONObject(response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        jObj = new JSONObject("{}");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    token = jObj.getString("token");
                    current_token = token;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Shared body {"code": ...} for the two follow-up calls, which go out together
                // with the new token. The last-status check and the sid request answer
                // independently.
                JSONObject jobreq = new JSONObject();
                try {
                    jobreq.put("code", current_cloud_code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //request the last status
                RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, jobreq, myRestAPI.JWT_GET_LAST_STATUS_URL, token, new VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        Log.d("JWT GET LAST STAT ERR", message);

                    }

                    @Override
                    public void onResponse(Object response) {
                        Log.d("JWT LAST STAT RESPONSE", response.toString());
                        JSONObject jObj = new JSONObject();
                        try {
                            jObj = new JSONObject(response.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                jObj = new JSONObject("{}");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // A missing or unreadable "timestamp" leaves 0, which always counts as
                        // offline.
                        long timestamp = 0;
                        try {
                            timestamp = jObj.getInt("timestamp");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //timestamp older than 5 minutes: the panel is offline
                        if (timestamp < System.currentTimeMillis() / 1000L - 300) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MenuDomCloud.this);
                            builder.setCancelable(true);
                            builder.setMessage(getString(R.string.cp_offline));
                            builder.setPositiveButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                        }
                                    });
                            // The SMS shortcut is offered only when the stored app mode is 2, the
                            // same test that shows the switch-to-SMS menu item.
                            if (db.getEnabledAppMode() == 2) {
                                builder.setNegativeButton(getString(R.string.go_to_sms), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent h = new Intent(getApplicationContext(), MenuProg.class);
                                        startActivity(h);
                                        finish();
                                    }
                                });
                            }
                            builder.create().show();
                        }
                    }
                });
                //request sid
                RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, jobreq, myRestAPI.JWT_GET_SID_URL, token, new VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        Log.d("JWT SID ERROR", message);
                    }

                    @Override
                    public void onResponse(Object response) {
                        Log.d("JWT SID RESPONSE", "response received");
                        JSONObject jObj = new JSONObject();
                        try {
                            jObj = new JSONObject(response.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                jObj = new JSONObject("{}");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        //correctly performed, open a new socket with the new sid
                        String sid = "";
                        try {
                            sid = jObj.getString("sid");
                            current_sid = sid;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("wss request", "opening websocket for " + current_cloud_code);
                        // The socket URL carries the code, the new sid and the email as query
                        // parameters. A response without "sid" leaves sid empty and current_sid
                        // unchanged, and the socket is still opened with the empty sid.
                        Request request = new Request.Builder().url(RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&sid=" + sid + "&email=" + cloud_email).build();
                        MyWebSocketListener listener = new MyWebSocketListener(appContext, MenuDomCloud.this);
                        client = new OkHttpClient();
                        wsConnection = client.newWebSocket(request, listener);
                        // shutdown stops the client's executor from taking new work. The
                        // connection task already handed to it keeps running, and a later
                        // reconnect builds a new client anyway.
                        client.dispatcher().executorService().shutdown();
                    }
                });
            }
        });
    }

    /**
     * Adds output output_number as a header followed by its expansion layout; getIndex relies on
     * this pair order. The name is the output string resource plus the number, such as "<output>
     * 3". It keys the expansion state in "toogleDom" and, with " V " and nr appended, the
     * visibility flag read in myAsyncTak. dStatus is the stored status split on ":", or null.
     */
    public void addDynamicLayout(final int output_number, final String[] dStatus, boolean showOutput) {

        final String nome = getString(R.string.output) + " " + String.valueOf(output_number);
        final ExpansionHeaderCloud gExp = createExpansionHeader(output_number, nome);
        dynamicLayoutContainer.addView(gExp, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ExpansionLayout groupExpansionLayout = createExpansionLayout(output_number, dStatus);
        dynamicLayoutContainer.addView(groupExpansionLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Every expand or collapse is written with commit under the header name, so the next build
        // of the row can reopen it.
        groupExpansionLayout.addListener(new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean isExpanded) {
                editorDom.putBoolean(nome, gExp.isExpanded());
                editorDom.commit();
            }
        });
        // A row saved as expanded is reopened by clicking its tagged header after layout. The
        // lookup goes through R.id.lay_sms, so the container must sit inside that view.
        if (toggleDom.getBoolean(nome, false)) {
            View toggleHeader = findViewById(R.id.lay_sms).findViewWithTag("headerDom" + output_number);
            toggleHeader.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.lay_sms).findViewWithTag("headerDom" + output_number).performClick();
                }
            });
        }
        gExp.setExpansionLayout(groupExpansionLayout);
        // Hidden rows are still added, as GONE, so the header of output n stays at child 2(n-1)
        // and its buttons stay findable by id.
        if (!showOutput) {
            groupExpansionLayout.setVisibility(View.GONE);
            gExp.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the expansion content for output i: a 48 dp row holding two image buttons with
     * confirmation dialogs, sized by screen pixels and given icons from the stored status.
     */
    private ExpansionLayout createExpansionLayout(final int i, String[] ostStatus) {

        ExpansionLayout exLayoutDom = new ExpansionLayout(this);

        LinearLayout layoutSubHeader1 = new LinearLayout(this);
        layoutSubHeader1.setOrientation(LinearLayout.HORIZONTAL);
        exLayoutDom.addView(layoutSubHeader1, ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp(48));

        final ImageButton b;
        final ImageButton c;
        b = new ImageButton(this);
        c = new ImageButton(this);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int widthPixel = metrics.widthPixels;
        int heightPixel = metrics.heightPixels;

        // Button side in pixels by screen size: 1440x2560 gets 675, 1080x1920 gets 500, 720x1280
        // gets 325, 480x800 gets 215. Sizes outside all four ranges, such as 720x960, keep the
        // default layout params.
        if (widthPixel >= 1400 && heightPixel >= 2000) {
            b.setLayoutParams(new LinearLayout.LayoutParams(675, 675));
            c.setLayoutParams(new LinearLayout.LayoutParams(675, 675));
        } else if (widthPixel >= 1000 && heightPixel >= 1700) {
            b.setLayoutParams(new LinearLayout.LayoutParams(500, 500));
            c.setLayoutParams(new LinearLayout.LayoutParams(500, 500));
        } else if ((widthPixel < 1000 && heightPixel < 1900) && (widthPixel >= 700 && heightPixel >= 1000)) {
            b.setLayoutParams(new LinearLayout.LayoutParams(325, 325));
            c.setLayoutParams(new LinearLayout.LayoutParams(325, 325));
        } else if (widthPixel < 700 && heightPixel < 1000) {
            b.setLayoutParams(new LinearLayout.LayoutParams(215, 215));
            c.setLayoutParams(new LinearLayout.LayoutParams(215, 215));
        }

        // Button ids tie the rows to updateCellGUI and resetCloud. c gets the output number and
        // its press sends value 0; b gets number+500 and sends 1. The header text takes
        // number+1000, so ids stay distinct for outputs below 500.
        c.setId(i); //on
        b.setId(i + 500); //off

        //Default state
        if (ostStatus == null || ostStatus[0].equals("-1")) {
            b.setBackgroundResource(R.drawable.ic_dom_on);
        } else {
            if (ostStatus[0].equals("1")) { //uscita attiva
                b.setBackgroundResource(R.drawable.ic_dom_att_on);
            } else if (ostStatus[0].equals("0")) { //uscita disattiva
                b.setBackgroundResource(R.drawable.ic_dom_on);
                lb.changeHeader(i, false, dynamicLayoutContainer, getApplicationContext(), this);
            } else {
                c.setBackgroundResource(R.drawable.ic_dom_on);
            }
        }

        // Together with the block above, the first status field sets the starting icons. "1" gives
        // b its active icon, c ic_dom_off and an active header. "0" gives b ic_dom_on, c
        // ic_dom_dis_on and an inactive header. null or "-1" gives b ic_dom_on and c ic_dom_off.
        // Any other value leaves b without a background and c on ic_dom_off.
        if (ostStatus == null || ostStatus[0].equals("-1")) {
            c.setBackgroundResource(R.drawable.ic_dom_off);
        } else {
            if (ostStatus[0].equals("0")) {
                c.setBackgroundResource(R.drawable.ic_dom_dis_on); //uscita disattiva = ic_dom_dis_on
            } else if (ostStatus[0].equals("1")) {
                c.setBackgroundResource(R.drawable.ic_dom_off);
                lb.changeHeader(i, true, dynamicLayoutContainer, getApplicationContext(), this);
            } else {
                c.setBackgroundResource(R.drawable.ic_dom_off);
            }
        }


        // c sits in lay2 (gravity END, added first) and b in lay1 (gravity START, added second).
        // Both halves have equal weight, so c ends up left of centre and b right of it, the two
        // touching in the middle.
        LinearLayout lay1 = new LinearLayout(this), lay2 = new LinearLayout(this);

        lay1.setOrientation(LinearLayout.HORIZONTAL);
        lay1.setBackgroundColor(Color.parseColor("#EEEEEE"));
        lay2.setOrientation(LinearLayout.HORIZONTAL);
        lay2.setBackgroundColor(Color.parseColor("#EEEEEE"));
        lay1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        lay1.setGravity(Gravity.START);
        lay2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        lay2.setGravity(Gravity.END);

        // Pressing c asks for confirmation, then builds the output text with value "0" and sends
        // it as an "OUT" command, marking c as loading first.
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(MenuDomCloud.this);
                builder1.setCancelable(true);
                builder1.setMessage(getString(R.string.confirm_output_off) + " " + i + "?");
                builder1.setPositiveButton("Si",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The command type is "DomotecUsc" for Domotec systems and
                                // "Uscite" otherwise; maschera[1] is the template.
                                String textSMS = new CloudCommands().getCloudText(maschera[1], impianto.equals("Domotec") ? "DomotecUsc" : "Uscite", String.valueOf(i), null, "0", null, null, null, null, null, null, null, appContext);
                                try {
                                    Log.e("wss send", "sending " + textSMS);
                                    lb.Loading(c, getApplicationContext());
                                    wsConnection.send(getCmdToCloud("OUT", textSMS).toString());
                                } catch (Exception ex) {
                                    Log.e("error", "error on sms intent");
                                }
                            }
                        });
                builder1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder1.create().show();
            }
        });

        // Pressing b mirrors c, with value "1" and the opposite confirmation message.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(MenuDomCloud.this);
                builder1.setCancelable(true);
                builder1.setMessage(getString(R.string.confirm_output_on) + " " + i + "?");
                builder1.setPositiveButton("Si",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String textSMS = new CloudCommands().getCloudText(maschera[1], impianto.equals("Domotec") ? "DomotecUsc" : "Uscite", String.valueOf(i), null, "1", null, null, null, null, null, null, null, appContext);
                                try {
                                    //utilize websocket for messages
                                    lb.Loading(b, getApplicationContext());
                                    wsConnection.send(getCmdToCloud("OUT", textSMS).toString());
                                } catch (Exception ex) {
                                    Log.e("error", "error on sms intent");
                                }
                            }
                        });
                builder1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder1.create().show();
            }
        });
        lay1.addView(b);
        lay2.addView(c);
        layoutSubHeader1.addView(lay2);
        layoutSubHeader1.addView(lay1);

        return exLayoutDom;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the result for the SMS request code.
        if (requestCode == MENU_DOM_ACTIVITY) {
            String result = getIntent().getStringExtra("sms");
            Log.e("Result", "onActivityREs");
        }
        Log.e("Result", "onActivityREs 2");
    }

    /**
     * Builds the clickable header for output i: a tagged row with the name text on the left and
     * the expansion indicator on the right. A long press opens the quick settings dialog.
     */
    private ExpansionHeaderCloud createExpansionHeader(final int i, final String name) {

        final ExpansionHeaderCloud subheader1 = new ExpansionHeaderCloud(this);
        // Context.getColor(int) needs API 23, so older devices keep the default background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            subheader1.setBackgroundColor(getColor(R.color.head_stat_off));
        }
        // Quick settings: the checkbox becomes the visibility flag "<name> V <nr>" read by
        // myAsyncTak, and the text becomes "<name> CUSTOM <nr>". An empty text keeps the previous
        // custom name, or else the default name. Library.Restart is called with "UsciteCloud"
        // before the edits are committed.
        subheader1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MaterialDialog dialog = new MaterialDialog.Builder(MenuDomCloud.this)
                        .title(getString(R.string.fast_settings) + " " + name)
                        .customView(R.layout.fast_settings, true)
                        .positiveText(R.string.save)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                CheckBox h = (CheckBox) dialog.findViewById(R.id.cbo_visibility);
                                EditText edit = (EditText) dialog.findViewById(R.id.custom_name);
                                editorVisDom.putBoolean(name + " V " + nr, h.isChecked());
                                editorVisDom.putString(name + " CUSTOM " + nr,
                                        !edit.getText().toString().equals("") ?
                                                edit.getText().toString() :
                                                visibleDom.getString(name + " CUSTOM " + nr, name));
                                lb.Restart(getApplicationContext(), "UsciteCloud");
                                editorVisDom.commit();
                            }
                        })
                        .show();
                ((EditText) dialog.findViewById(R.id.custom_name)).setText(name);
                // Returning false leaves the long press unconsumed, so lifting the finger can
                // still deliver a normal click to the header.
                return false;
            }
        });
        int paddingDp = 16;
        int paddingDp2 = 8;
        subheader1.setPadding(pxFromDp(paddingDp), pxFromDp(paddingDp2), pxFromDp(paddingDp), pxFromDp(paddingDp2));

        RelativeLayout headerLayout = new RelativeLayout(this);
        subheader1.addView(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AppCompatImageView subheaderIcon = new AppCompatImageView(this);
        subheaderIcon.setImageResource(R.drawable.ic_expansion_header_indicator_grey_24dp);

        RelativeLayout.LayoutParams subHeaderIconParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subHeaderIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        subHeaderIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headerLayout.addView(subheaderIcon, subHeaderIconParams);

        // The "headerDom" tag is how addDynamicLayout finds this header to restore its expanded
        // state.
        subheader1.setTag("headerDom" + i);

        TextView subheaderText = new TextView(this);
        // A saved custom name for this system replaces the default; either one is shown
        // uppercased.
        if (visibleDom.contains(name + " CUSTOM " + nr)) {
            subheaderText.setText(visibleDom.getString(name + " CUSTOM " + nr, name).toUpperCase());
        } else {
            subheaderText.setText(name.toUpperCase());
        }

        subheaderText.setId(i + 1000);
        subheaderText.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams subHeaderTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subHeaderTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        subHeaderTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headerLayout.addView(subheaderText, subHeaderTextParams);
        subheader1.setExpansionHeaderIndicator(subheaderIcon);
        return subheader1;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a press with the drawer closed leaves the screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //NAVIGATION
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        getMenuInflater().inflate(R.menu.menu_sm, menu1);
        // Items are addressed by position in menu_sm: position 3 is always hidden, and position 4
        // stays visible only when the stored app mode is 2. Reordering the menu resource changes
        // which items these are.
        MenuItem changeToCloudItem = menu1.getItem(3);
        changeToCloudItem.setVisible(false);
        MenuItem changeToSmsItem = menu1.getItem(4);
        try {
            int result = db.getEnabledAppMode();
            if (result != 2)
                changeToSmsItem.setVisible(false);
        } catch (Exception e) {
            Log.e("error", e.toString());
        } finally {
            db.close();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item1) {

        SQL db = new SQL(this);

        int id = item1.getItemId();

        // Before opening settings, "ultima_activity" is set to "UsciteCloud" in the
        // "ultima_activity" preferences.
        if (id == R.id.action_settings) {
            Intent h = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            editorImp.putString("ultima_activity", "UsciteCloud");
            editorImp.apply();
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        }

        if (id == R.id.logout) {
            db.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent homeIntent = new Intent(getApplicationContext(), Accesso.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
            finish();

            // Setting Logout makes the next onResume of this activity send the user to login
            // unless remember is enabled.
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
        }
        if (id == R.id.change_system) {
            lb.changeSystemCloud(appContext, this, "MenuDomCloud");
        }
        if (id == R.id.add_system) {
            Intent i = new Intent(getApplicationContext(), SelezioneCentrale.class);
            i.putExtra("aggiunta_centrale", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }

        if (id == R.id.change_to_sms_it) {
            Intent h = new Intent(getApplicationContext(), MenuProg.class);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        }

        return super.onOptionsItemSelected(item1);
    }

    private int pxFromDp(final int dp) {
        // Converts dp to pixels with the display density, truncating: at density 2.75, 48 dp gives
        // 132 px and 16 dp gives 44 px.
        return (int) (dp * this.getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item1) {
        // Handle navigation view item clicks here.
        SQL db = new SQL(this);
        int id = item1.getItemId();

        // Every item except nav_domotica, which only shows a toast, and nav_guida, which opens a
        // dialog, starts another screen and finishes this one, so onStop and onDestroy follow.
        if (id == R.id.nav_programmi) {
            Intent h = new Intent(getApplicationContext(), MenuProgCloud.class);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_ingressi) {
            Intent h = new Intent(getApplicationContext(), MenuIngCloud.class);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_domotica) {
            Toast.makeText(this, getText(R.string.already_here), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_nebbiogeno) {
            startActivity(new Intent(getApplicationContext(), MenuFogCloud.class));
            finish();
        } else if (id == R.id.nav_sysstat) {
            startActivity(new Intent(getApplicationContext(), SysStatCloud.class));
            finish();
        } else if (id == R.id.nav_gestione) {
            Intent h = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            editorImp.putString("ultima_activity", "UsciteCloud");
            editorImp.apply();
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_logout) {
            db.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent homeIntent = new Intent(getApplicationContext(), Accesso.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
            finish();
        } else if (id == R.id.nav_storico) {
            Intent h = new Intent(getApplicationContext(), Storico.class);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();

        } else if (id == R.id.nav_termini) {
            Intent h = new Intent(getApplicationContext(), Termini.class);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_scenari) {
            Intent h = new Intent(getApplicationContext(), ScenariCloud.class);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_eventi) {
            Intent h = new Intent(getApplicationContext(), Eventi.class);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_gestSys) {
            Intent h = new Intent(getApplicationContext(), Gestione.class);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_rubrica) {
            Intent h = new Intent(getApplicationContext(), Rubrica.class);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_tvcc) {
            Intent h = new Intent(getApplicationContext(), VideoLink.class);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_notslist) {
            Intent h = new Intent(getApplicationContext(), NotificationsList.class);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_guida) {
            // Clearing "firstStart" removes the "menuDomCloud" key, so it reads as its default
            // true and the tutorial shows again on the next build.
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.ask_reset_tutorial))
                    .positiveText(getString(R.string.dialog_pos_conferma))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            SharedPreferences firstStart = getSharedPreferences("firstStart", MODE_PRIVATE);
                            SharedPreferences.Editor editStart = firstStart.edit();
                            editStart.clear();
                            editStart.apply();
                        }
                    })
                    .show();
        }

        // The drawer closes for every selected item.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void hideProg() {
        // Hides the programs entry in the drawer.
        navigationView = findViewById(R.id.nav_view);
        Menu menu1 = navigationView.getMenu();
        menu1.findItem(R.id.nav_programmi).setVisible(false);
    }

    public MaterialDialog createDialog(Context context, int nDom, final View v) {

        // Builds the pulse dialog: a NumberPicker over outputs 1 to nDom, and on confirm an "OUT"
        // command with value "2" for the picked output. This command always uses the "Uscite"
        // type. Both fabRefresh and v are set to loading.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.dialog_title_pulse))
                .customView(R.layout.pulse_form, true)
                .positiveText(getString(R.string.dialog_pos_storico))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        NumberPicker n = (NumberPicker) dialog.getCustomView().findViewById(R.id.nDom);
                        String sms = new CloudCommands().getCloudText(maschera[1], "Uscite", String.valueOf(n.getValue()), null, "2", null, null, null, null, null, null, null, appContext);
                        try {
                            lb.Loading(fabRefresh, getApplicationContext());
                            wsConnection.send(getCmdToCloud("OUT", sms).toString());
                        } catch (Exception ex) {
                            Log.e("error", "error on sms intent");
                        }
                        lb.Loading(v, getApplicationContext());
                    }
                })
                .build();
        // nDom comes from dettagli[2]; the wheel wraps from nDom back to 1.
        NumberPicker n = (NumberPicker) dialog.getCustomView().findViewById(R.id.nDom);
        n.setMinValue(1);
        n.setMaxValue(nDom);
        n.setWrapSelectorWheel(true);
        return dialog;
    }

    private void hideScenari() {
        // Hides scenarios in the drawer; myAsyncTak calls it when the system has none.
        Menu menu1 = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
        menu1.findItem(R.id.nav_scenari).setVisible(false);
    }

    private void hideFog() {
        // Hides the fog entry; myAsyncTak calls it for systems without fog or of the listed types.
        Menu menu1 = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
        menu1.findItem(R.id.nav_nebbiogeno).setVisible(false);
    }

    private void hideGestione() {
        Menu menu1 = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
        menu1.findItem(R.id.nav_gestSys).setVisible(false);
    }


    private void hideRubrica() {
        Menu menu1 = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
        menu1.findItem(R.id.nav_rubrica).setVisible(false);
    }

    private void hideStorico() {
        Menu menu1 = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
        menu1.findItem(R.id.nav_storico).setVisible(false);
    }

    //END NAVIGATION
    private void myAsyncTak() {
        // Second setup stage. Although started from doInBackground, all its work is posted to the
        // UI thread because it touches views. The runnable is queued before doInBackground
        // returns, so it runs ahead of onPostExecute, which needs firstStart, impianto and
        // fabRefresh set here. It loads the preference files, reads the system from the SQL store,
        // wires the floating buttons and drawer, builds one row per output and fills the drawer
        // header.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firstStart = getSharedPreferences("firstStart", MODE_PRIVATE);
                editStart = firstStart.edit();
                toggleDom = getSharedPreferences("toogleDom", MODE_PRIVATE);
                editorDom = toggleDom.edit();
                visibleDom = getSharedPreferences("visibleDom", MODE_PRIVATE);
                editorVisDom = visibleDom.edit();
                imp = getSharedPreferences("ultima_activity", MODE_PRIVATE);
                editorImp = imp.edit();
                sessione = getSharedPreferences("Session", MODE_PRIVATE);
                editorSessione = sessione.edit();

                // ndom is reset here and set from dettagli below, so the rows use this run's
                // count.
                ndom = 0;
                SQL db = new SQL(MenuDomCloud.this);
                // nr and tel both come from getNr. impianto, the system type from getTCfromNr,
                // selects command types, the garage button and the fog entry.
                nr = db.getNr();
                dettagli = db.getDetailsTC(nr);
                utente = db.getUserName();
                maschera = db.getComando("Uscite");
                tel = db.getNr();
                impianto = db.getTCfromNr(tel);
                last_status = db.getStat(nr);

                if (toolbar != null) {
                    getSupportActionBar().setTitle(getString(R.string.domotic));
                }
                final FloatingActionButton fabBack = (FloatingActionButton) findViewById(R.id.fab);

                fabBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent h = new Intent(getApplicationContext(), Cloud.class);
                        startActivity(h);
                        finish();
                    }
                });
                // On compact2 systems the back button becomes a garage command sent by SMS; the
                // listener set above is replaced.
                if (impianto.equals("compact2")) {
                    final String[] fmaschera = db.getComando("GarageCompact2");
                    fabBack.setImageResource(R.drawable.ic_garage_open_duotone);
                    fabBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String sms = new SMSender().getSMSText(fmaschera[1], "GarageCompact2", null, null, null, null, null, null, null, null, null, null, getApplicationContext());
                            try {
                                // Opens an smsto intent to "+" and the number, with the text from
                                // SMSender in "sms_body". Among the apps that handle it, the last
                                // one whose package name contains "sms" is forced as the target;
                                // with no match, the system chooses.
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("smsto:" + Uri.encode("+" + tel)));
                                i.putExtra("address", "+" + tel);
                                i.putExtra("sms_body", sms);
                                PackageManager pm = getPackageManager();
                                List<ResolveInfo> appList = pm.queryIntentActivities(i, 0);
                                for (int j = 0; j < appList.size(); j++) {
                                    ResolveInfo info = appList.get(j);
                                    String packageName = info.activityInfo.packageName;
                                    if (packageName.contains("sms")) {
                                        ComponentName name = new ComponentName(packageName, info.activityInfo.name);
                                        i.setComponent(name);
                                    }
                                }
                                startActivityForResult(i, MENU_DOM_ACTIVITY);
                            } catch (Exception ex) {
                                Log.e("error", "error on sms intent");
                            }
                        }
                    });
                } else {
                    // Other systems keep the back button to the Cloud screen.
                    fabBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent h = new Intent(getApplicationContext(), Cloud.class);
                            startActivity(h);
                            finish();
                        }
                    });
                }

                fabRefresh = (FloatingActionButton) findViewById(R.id.fabStat);
                fabRefresh.setImageResource(R.drawable.ic_bulls_eye);
                fabRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dettagli[2] is parsed on each press and bounds the pulse picker.
                        createDialog(appContext, Integer.valueOf(dettagli[2]), fabRefresh).show();
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fabRefresh.setBackgroundTintList(getColorStateList(R.color.pulseButton));
                }

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(MenuDomCloud.this, drawer, toolbar, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
                drawer.addDrawerListener(toggle);
                toggle.syncState();

                navigationView = (NavigationView) findViewById(R.id.nav_view);
                navigationView.setNavigationItemSelectedListener(MenuDomCloud.this);
                dynamicLayoutContainer = (ViewGroup) findViewById(R.id.dynamicLayoutContainer);


                // When dettagli[1] is null, ndom stays 0 and no rows are built.
                if (dettagli[1] != null) {
                    ndom = Integer.valueOf(dettagli[2]);
                }

                if (db.hasScenariTC() == 0) {
                    hideScenari();
                }

                // Fog is hidden when the store reports none or when the type is one of the listed
                // models.
                if (db.hasFogTC() == 0 || impianto.equals("superlink3_120") || impianto.equals("superlink3_240") || impianto.equals("superlink3_240p") || impianto.equals("link90") || impianto.equals("link50")) {
                    hideFog();
                }
                db.close();
                // last_status is a JSON array: each element's Nome names the item, and Param
                // carries ":"-separated fields whose first is the state.
                Gson gson = new Gson();
                array = gson.fromJson(last_status, JSON[].class);
                // For each output 1..ndom, every stored entry named "Uscita <n>" with n equal to
                // the output adds that row with its state, and two such entries add two rows. The
                // visibility key strips Nome to digits and dots: "Uscita 3" gives "<output> 3 V
                // <nr>", the key createExpansionHeader writes.
                for (int i = 1; i <= ndom; i++) {
                    for (int j = 0; array != null && j < array.length; j++) {
                        String nomeO = array[j].Nome().toUpperCase().replaceAll("[^\\d.]", "");
                        nomeO = getString(R.string.output) + " " + nomeO + " V " + MenuDomCloud.this.nr;
                        boolean showO = visibleDom.getBoolean(nomeO, true);
                        if (array[j].Nome().contains("Uscita")) {
                            if (Integer.valueOf(array[j].Nome().split(" ")[1]) == i) {
                                addDynamicLayout(i, array[j].Param().split(":"), showO);
                            }
                        }
                    }
                }

                // Without stored entries, or with unparsable status, every output 1..ndom gets a
                // row without status, numbered by count_dom. An array that has entries builds only
                // the outputs named in it.
                if (array != null) {
                    int i = 0;
                    while (array.length == 0 && i < ndom) {
                        String nomeO = getString(R.string.output) + " " + String.valueOf(++i) + " V " + MenuDomCloud.this.nr;
                        boolean showO = visibleDom.getBoolean(nomeO, true);
                        addDynamicLayout(count_dom, null, showO);
                        count_dom++;
                    }
                } else {
                    int i = 0;
                    while (i < ndom) {
                        String nomeO = getString(R.string.output) + " " + String.valueOf(++i) + " V " + MenuDomCloud.this.nr;
                        boolean showO = visibleDom.getBoolean(nomeO, true);
                        addDynamicLayout(count_dom, null, showO);
                        count_dom++;
                    }
                }

                // Fills the drawer header with the user name and "<active system> - <type>". Any
                // failure leaves the header as it is.
                try {
                    View header = navigationView.getHeaderView(0);
                    nome_u = (TextView) header.findViewById(R.id.lblNameUser);
                    nome_u.setText(utente);

                    SQL db1 = new SQL(getApplicationContext());
                    String active = db1.getActiveSystem();
                    TextView cent = header.findViewById(R.id.txtCentraleNav);
                    cent.setText(active + " - " + impianto);
                    db1.close();
                } catch (Exception ignored) {
                }
            }
        });

    }

    /**
     * Runs myAsyncTak, then opens the cloud connection in onPostExecute.
     */
    public class AddTask extends AsyncTask<String, Integer, String> {

        ProgressDialog progDailog = new ProgressDialog(MenuDomCloud.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            myAsyncTak();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // On the first visit to a non-Domotec system, a one-step tutorial spotlights
            // fabRefresh. Its finish shows the waiting dialog again if no status has arrived yet.
            // The flag is saved false right after the sequence starts, so the tutorial shows once.
            if (firstStart.getBoolean("menuDomCloud", true) && !impianto.equals("Domotec")) {
                progDailogConnection.dismiss();
                TapTargetSequence seq = new TapTargetSequence(MenuDomCloud.this);
                seq.continueOnCancel(true);
                seq.targets(TapTarget.forView(fabRefresh, getString(R.string.watch), getString(R.string.desc_spot_watch)).
                                        outerCircleColor(R.color.bravevik).
                                        outerCircleAlpha(0.96f).
                                        targetCircleColor(R.color.white).
                                        titleTextSize(20).
                                        titleTextColor(R.color.white).
                                        descriptionTextSize(20).
                                        descriptionTextColor(R.color.white).
                                        textColor(R.color.white).
                                        textTypeface(Typeface.SANS_SERIF).
                                        drawShadow(true).
                                        tintTarget(false).
                                        transparentTarget(false).
                                        targetRadius(40).id(1));
                seq.considerOuterCircleCanceled(true);
                seq.listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        if (lastStatus == null) {
                            progDailogConnection.show();
                        }
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {

                    }

                });
                seq.start();

                editStart.putBoolean("menuDomCloud", false); //show the tutorial only once
                editStart.apply();
            }
            // The waiting dialog stays up until the first status, a cancel press, or resetCloud
            // dismisses it.
            progDailogConnection.setMessage(getString(R.string.waiting_for_connection));
            progDailogConnection.setIndeterminate(false);
            progDailogConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailogConnection.setCancelable(true);
            progDailogConnection.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    progDailogConnection.dismiss();
                }
            });

            progDailogConnection.show();
            // Connection chain: a JWT login first, then, with the token, a last-status check and a
            // sid request go out together; the sid response opens the socket.
            JSONObject jobreq = new JSONObject();
            try {
                jobreq.put("user", cloud_email);
                jobreq.put("pwd", cloud_password);
                jobreq.put("dev_token", myRestAPI.dev_token);
                jobreq.put("dev_email", myRestAPI.dev_email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //GET JWT TOKEN FIRST, THEN REQUEST LAST STATUS AND A NEW SID
            RestApiCalls.makeJsonObjectRequest(appContext, jobreq, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT AUTH ERROR", message);

                }

                //JWT REQUEST
                @Override
                public void onResponse(Object response) {
                    String token = "";
                    Log.d("JWT AUTH RESPONSE", "response received");
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            jObj = new JSONObject("{}");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        // The token is kept in current_token so onStop and resetCloud can remove
                        // the sid without logging in again.
                        token = jObj.getString("token");
                        current_token = token;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jobreq = new JSONObject();
                    try {
                        jobreq.put("code", current_cloud_code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //request the last status
                    RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, jobreq, myRestAPI.JWT_GET_LAST_STATUS_URL, token, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.d("JWT GET LAST STAT ERR", message);

                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.d("JWT LAST STAT RESPONSE", response.toString());
                            JSONObject jObj = new JSONObject();
                            try {
                                jObj = new JSONObject(response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    jObj = new JSONObject("{}");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            long timestamp = 0;
                            try {
                                timestamp = jObj.getInt("timestamp");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //timestamp older than 5 minutes: the panel is offline
                            if (timestamp < System.currentTimeMillis() / 1000L - 300) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MenuDomCloud.this);
                                builder.setCancelable(true);
                                builder.setMessage(getString(R.string.cp_offline));
                                builder.setPositiveButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User cancelled the dialog
                                            }
                                        });
                                if (db.getEnabledAppMode() == 2) {
                                    builder.setNegativeButton(getString(R.string.go_to_sms), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent h = new Intent(getApplicationContext(), MenuProg.class);
                                            startActivity(h);
                                            finish();
                                        }
                                    });
                                }
                                builder.create().show();
                            }
                        }
                    });
                    //request sid
                    RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, jobreq, myRestAPI.JWT_GET_SID_URL, token, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.d("JWT SID ERROR", message);
                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.d("JWT SID RESPONSE", "response received");
                            JSONObject jObj = new JSONObject();
                            try {
                                jObj = new JSONObject(response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    jObj = new JSONObject("{}");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            //correctly performed, open a new socket with the new sid
                            String sid = "";
                            try {
                                sid = jObj.getString("sid");
                                current_sid = sid;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d("wss request", "opening websocket for " + current_cloud_code);
                            // Same socket setup as in resetCloud, replacing client, wsConnection
                            // and current_sid.
                            Request request = new Request.Builder().url(RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&sid=" + sid + "&email=" + cloud_email).build();
                            MenuDomCloud.MyWebSocketListener listener = new MyWebSocketListener(appContext, MenuDomCloud.this);
                            client = new OkHttpClient();
                            wsConnection = client.newWebSocket(request, listener);
                            client.dispatcher().executorService().shutdown();
                        }
                    });

                }
            });

            super.onPostExecute(s);

        }

    }

    //WebSocket listener Inner Class
    private final class MyWebSocketListener extends WebSocketListener {
        /**
         * Socket callbacks run on OkHttp threads. The listener only logs, answers closes, and
         * forwards status through updateGUI. 1000 is the WebSocket normal-closure code, used for
         * every close in this activity.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        Context context;
        MenuDomCloud instance;

        public MyWebSocketListener(Context cont, MenuDomCloud ins) {
            context = cont;
            instance = ins;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d("wss_onopen_text", "wss opened");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.d("wss_onmessage_text ING", "Receiving : " + text);
            JSONObject jObj = new JSONObject();
            try {
                jObj = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    jObj = new JSONObject("{}");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // Messages without a "Status" string, and non-JSON text, are ignored. Otherwise
            // parseStatus parses the status, which is kept in lastStatus and posted to the UI.
            String status = "";
            try {
                status = jObj.getString("Status");
            } catch (JSONException e) {
            }
            if (status != "" && status != "{}" && !status.isEmpty()) {
                CloudStatus cs = myRestAPI.parseStatus(status);
                String s = cs.toString();
                lastStatus = cs;
                instance.updateGUI(cs);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Log.d("wss_onmessage_bytes", "Receiving bytes : " + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with a normal closure so the socket finishes closing.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            Log.d("wss_onclosing", "Closing : " + code + " / " + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.d("wss_onerror", "Error : " + t.getMessage());
        }
    }

    /**
     * Maps a 1-based output number to the child position of its header in dynamicLayoutContainer,
     * which holds header and layout pairs. 1 gives 0, 2 gives 2, 3 gives 4 and 5 gives 8, that is
     * 2*(id-1). Zero and negative numbers give 0.
     */
    public int getIndex(int id) {
        int index = 0;
        switch (id) {
            case 1:
                index = id - 1;
                break;
            case 2:
                index = id;
                break;
            default:
                if (id > 2)
                    index = id + (id - 2);
                else
                    index = 0;
                break;
        }

        return index;
    }
}
