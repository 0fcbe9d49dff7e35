/*
 * Shows one expandable row per input of the active alarm system and lets the user include or
 * exclude each input through a cloud websocket. onCreate registers three LiveData observers
 * (notifications, decoded panel status, reconnect requests), builds the drawer, then runs AddTask:
 * initGUI loads the codes, credentials and rows on the main thread, and its onPostExecute calls
 * connectCloud. connectCloud authenticates for a JWT, then in parallel checks the last status time
 * and obtains a sid, and the sid reply opens the OkHttp websocket with MyWebSocketListener. Status
 * frames from the socket are parsed and posted to statusModel, whose observer maps the ISSB bits
 * onto the row buttons and header badges. onStop releases the sid and closes the socket, and
 * onResume can rebuild both through resetModel and resetCloud; current_token, current_sid,
 * current_cloud_code and ning are the state these steps share.
 */
package com.bravevik.linkcloud2.cloudinterface;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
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
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.VolleyResponseListener;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudCommands;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudResetModel;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatus;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatusModel;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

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
 * Cloud inputs: one cell per input of the active system, included or excluded over the cloud
 * websocket. The state of each input comes from the ISSB bits of the panel's status.
 */
public class MenuIngCloud extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    //region vars

    private SharedPreferences toggleIng, visibleIng, imp, sessione, currentmode;
    /**
     * Editors are kept as fields and reused. editorSessione, created in onCreate, is also written
     * by onStop, by its delayed keyguard check and by both logout paths, so onCreate must have run
     * before any of them.
     */
    private SharedPreferences.Editor editorIng, editorVisIng, editorImp, editorSessione, currentmodeEditor;
    SQL db;
    private ViewGroup dynamicLayoutContainer;
    String nr;
    /**
     * current_cloud_code, current_sid and current_token start empty. initGUI and connectCloud fill
     * them, and they are read into request bodies, the websocket URL and command envelopes.
     */
    public String current_cloud_code = "", impianto;
    private Activity thActivity = this;
    /**
     * Number of inputs of the active system, set in initGUI. It bounds row creation, status
     * decoding and resetCloud's loop. Row ids (input n uses n, n + 500 and n + 1000) stay distinct
     * only while it is below 500.
     */
    int ning;
    /**
     * Command templates loaded in initGUI; confirmCommand builds the include or exclude text from
     * element 1.
     */
    private String[] maschera = new String[2];
    public String[] dettagli;
    private Toolbar toolbar;
    NavigationView navigationView;
    private TextView nome_u;
    public String utente, current_sid = "", current_token = "", cloud_email = "", cloud_password = "";
    private String cloudPerms = "";
    private NotificheModel model;
    private CloudStatusModel statusModel;
    private CloudResetModel resetModel;
    private OkHttpClient client;
    /**
     * Null until the sid response opens the socket. confirmCommand sends through it, and onStop
     * and resetCloud close it with the normal closure code.
     */
    public WebSocket wsConnection = null;
    /**
     * Static application context set in onCreate. The REST calls, the websocket listener and
     * onStop's delayed keyguard check all use it.
     */
    public static Context appContext;
    Library lb = new Library();
    /**
     * Spinner shown by connectCloud. It is dismissed by the first decoded status, by resetCloud or
     * by its own cancel button.
     */
    ProgressDialog progDailogConnection;
    /**
     * Remember-me flag from the database. When true, onResume skips the login redirect and onStop
     * skips the lock-screen logout check.
     */
    private boolean ricordami = false;
    final RestApiCalls myRestAPI = new RestApiCalls();
    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stores the current time in seconds as the session mark that onResume compares against.
        // Clearing juststart lets the next onResume trigger a reconnect.
        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000L));
        editorSessione.putBoolean("juststart", false);
        editorSessione.apply();
    }

    private void resetConnectionsAsync(int ask) {
        // The posted value only needs to change: the reset observer registered in onCreate ignores
        // it and calls resetCloud on the main thread.
        String now = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
        resetModel.getCloudResetLD().postValue(now);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            sessione = getSharedPreferences("Session", MODE_PRIVATE);
            String d = sessione.getString("Sessione", "");
            Boolean flag = sessione.getBoolean("Logout", false);
            Boolean juststart = sessione.getBoolean("juststart", true);
            long now = System.currentTimeMillis() / 1000L;
            // Without remember-me, login opens when no mark exists, when more than 120 seconds
            // passed since onDestroy stored it, or when a logout was flagged. For example, mark
            // 1000 and now 1121 gives 1120 < 1121, so login opens.
            if (!ricordami && (d.isEmpty() || Integer.parseInt(d) + 120 < now || flag)) {
                Intent homeIntent = new Intent(getApplicationContext(), Accesso.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
            // A return more than 2 seconds after the mark rebuilds the connection through the
            // reset LiveData. juststart is true straight after onCreate, so the onResume that
            // follows creation never reconnects.
            if (!d.isEmpty() && Integer.parseInt(d) + 2 < now && !juststart) {
                resetConnectionsAsync(0);
            }
        } catch (Exception ex) {
            // A mark that parseInt rejects ends up here and is only logged, so neither check runs.
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            db.close();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            // Clearing juststart here lets an onResume after this stop reconnect, once the stored
            // mark is more than 2 seconds old.
            editorSessione.putBoolean("juststart", false);
            editorSessione.apply();
            if (!ricordami) {
                Handler handler = new Handler();
                // One second after the stop, if the device is locked, the Logout flag is set so
                // the next onResume sends the user to login. This check runs only when remember-me
                // is off.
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
        // The sid is released on the server and the socket closed on every stop; onResume can
        // rebuild both through the reset path.
        removeSid();
        if (wsConnection != null) {
            wsConnection.close(MyWebSocketListener.NORMAL_CLOSURE_STATUS, "");
        }
    }

    //TOGLI SID: with the JWT already set make the request, otherwise get a new token first
    private void removeSid() {
        // The body captures code and sid as they are at the call. When resetCloud calls this just
        // before connectCloud, the old sid is the one released even though a new one is requested
        // right after.
        final JSONObject objreq = new JSONObject();
        try {
            objreq.put("code", current_cloud_code);
            objreq.put("sid", current_sid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final VolleyResponseListener remSidListener = new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.d("JWT SID ERROR", message);
            }

            @Override
            public void onResponse(Object response) {
                Log.d("REMSID", "REMOVED SID " + response.toString());
            }
        };
        // With a token from an earlier authentication, the release is sent at once. Otherwise the
        // branch below authenticates first and sends the same body with the token it gets back.
        if (!current_token.isEmpty()) {
            RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, objreq, myRestAPI.JWT_REM_SID_URL, current_token, remSidListener);
            return;
        }
        RestApiCalls.makeJsonObjectRequest(appContext, getAuthBody(), myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.d("JWT AUTH ERROR", message);
            }

            @Override
            public void onResponse(Object response) {
                try {
                    // If the reply has no token field, current_token stays empty and the release
                    // is still sent with it.
                    current_token = new JSONObject(response.toString()).getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RestApiCalls.makeJsonObjectRequestBearerAuth(appContext, objreq, myRestAPI.JWT_REM_SID_URL, current_token, remSidListener);
            }
        });
    }

    /**
     * Credentials come from initGUI: cloud_email and an MD5 digest of the stored password, plus
     * the device token and email held by RestApiCalls. A put failure is only printed, and whatever
     * was already filled in is returned.
     */
    private JSONObject getAuthBody() {
        JSONObject jobreq = new JSONObject();
        try {
            jobreq.put("user", cloud_email);
            jobreq.put("pwd", cloud_password);
            jobreq.put("dev_token", myRestAPI.dev_token);
            jobreq.put("dev_email", myRestAPI.dev_email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobreq;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        // juststart true keeps the onResume right after creation from reconnecting; onStop and
        // onDestroy clear it.
        editorSessione.putBoolean("juststart", true);
        editorSessione.apply();
        //region live data
        //NOTIFICATION LIVE DATA VIEWMODEL
        model = MyVolleyRequestHandler.getInstance(getApplicationContext()).notificheModelLD;
        final Observer<String> notificationObserver = new Observer<String>() {
            @Override
            public void onChanged(String newData) {
                // Notification payloads are expected as JSON with a tipo field. If parsing fails,
                // the raw string is tested instead. Any text containing allarme shows the alarm
                // toast, everything else the plain notification toast.
                String tipo = newData;
                try {
                    tipo = new JSONObject(newData).getString("tipo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (tipo.contains("allarme"))
                    Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                else
                    Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
            }
        };
        model.getNotificheLiveData().observe(this, notificationObserver);

        //VIEWMODEL FOR CLOUD STATUS: one bit group per input in ISSB
        statusModel = new ViewModelProvider(this).get(CloudStatusModel.class);
        // Websocket frames arrive on an OkHttp thread and reach this observer through postValue.
        // That way it runs on the main thread, where the rows can be changed.
        final Observer<String> statusObs = new Observer<String>() {
            @Override
            public void onChanged(String newData) {
                try {
                    JSONObject jObj = new JSONObject(newData);
                    JSONArray ingressi = jObj.getJSONArray("ISSB");
                    // The first decoded status closes the connecting spinner. A message without an
                    // ISSB array throws before this line and leaves the spinner open.
                    progDailogConnection.dismiss();
                    ArrayList<Integer> status = new ArrayList<>();
                    for (int i = 0; i < ingressi.length(); i++) {
                        status.add(ingressi.getInt(i));
                    }
                    // Each array entry carries eight inputs, one per bit position j, so input = i
                    // * 8 + j + 1; entry 1, bit 2 is input 11. Numbers past ning are skipped:
                    // three entries with ning 20 update inputs 1 to 20 and drop 21 to 24.
                    for (int i = 0; i < status.size(); i++) {
                        for (int j = 0; j < 8; j++) {
                            int ing = i * 8 + j + 1;
                            if (ing <= ning) {
                                updateCellGUI(ing, lb.getItemState(status, i, j));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        statusModel.getCloudStatusLD().observe(this, statusObs);
        // Reset requests posted by resetConnectionsAsync arrive here; the observer always runs a
        // full resetCloud, whatever value was posted.
        resetModel = new ViewModelProvider(this).get(CloudResetModel.class);
        final Observer<String> resetObs = new Observer<String>() {
            @Override
            public void onChanged(String newData) {
                resetCloud();
            }
        };
        resetModel.getCloudResetLD().observe(this, resetObs);
        //endregion

        setContentView(R.layout.activity_menu_cloud_2);
        toolbar = findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);
        // Created once, so connectCloud, resetCloud and the status observer all work on the same
        // dialog instance.
        progDailogConnection = new ProgressDialog(this);
        db = new SQL(this);
        currentmode = getSharedPreferences("currentmode", MODE_PRIVATE);
        currentmodeEditor = currentmode.edit();
        // Records that the app is in cloud mode in the currentmode preferences.
        currentmodeEditor.putString("currentmode", "CLOUD");
        currentmodeEditor.apply();
        // Expansion state per input, keyed by the input's default name; addDynamicLayout writes it
        // and replays it when rows are rebuilt.
        toggleIng = getSharedPreferences("toogleIng", MODE_PRIVATE);
        editorIng = toggleIng.edit();
        // Visibility flags and custom names per input; the keys combine the default name, V or
        // CUSTOM, and nr.
        visibleIng = getSharedPreferences("visibleIng", MODE_PRIVATE);
        editorVisIng = visibleIng.edit();
        // The settings paths store IngressiCloud here before opening ImpostazioniActivity.
        imp = getSharedPreferences("ultima_activity", MODE_PRIVATE);
        editorImp = imp.edit();
        dynamicLayoutContainer = findViewById(R.id.dynamicLayoutContainer);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button switches to the Cloud screen and finishes this one.
                startActivity(new Intent(getApplicationContext(), Cloud.class));
                finish();
            }
        });
        ((FloatingActionButton) findViewById(R.id.fabStat)).hide();
        // Rows and the connection start only through AddTask. initGUI fills the codes and
        // credentials that connectCloud, called from onPostExecute, needs.
        new AddTask().execute();
    }

    /**
     * Builds the command envelope in three levels. The command object (timestamp in seconds, code,
     * cmd, data) goes under d, next to q, sid and email. That object is stored as a string under
     * event, so event carries JSON text rather than a nested object. Returns null if any put
     * fails.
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

    private void updateGUI(CloudStatus status) {
        // postValue because this is called from the websocket thread; the status observer in
        // onCreate decodes the string.
        statusModel.getCloudStatusLD().postValue(status.toString());
    }

    private void updateCellGUI(int id, int stato) {
        // The exclude button has the input's id and the include button id + 500. An id with no row
        // returns early and changes nothing.
        ImageButton btnOff = findViewById(id);
        ImageButton btnOn = findViewById(id + 500);
        if (btnOff == null || btnOn == null)
            return;
        // A status update ends the loading state that confirmCommand set on either button.
        lb.stopLoading(btnOff, appContext);
        lb.stopLoading(btnOn, appContext);
        boolean allarme = lb.isToAddToListInAlarmInput(stato);
        boolean escluso = lb.isToAddToListExcludedInput(stato);
        // Include button: alarm icon when in alarm, plain include icon when excluded, lit include
        // icon otherwise. The exclude button is lit only when excluded.
        btnOn.setBackgroundResource(allarme ? R.drawable.ic_ing_incl_alarm : escluso ? R.drawable.ic_ing_incl : R.drawable.ic_ing_incl_on);
        btnOff.setBackgroundResource(escluso ? R.drawable.ic_ing_esc_on : R.drawable.ic_ing_esc);
        try {
            //in alarm: alarm colour, otherwise included/excluded
            lb.changeHeader(id, allarme ? null : !escluso, dynamicLayoutContainer, appContext, thActivity);
            // Headers and expansion layouts were added to the container alternately, so the header
            // is fetched by child index. A wrong index or failed cast is logged and leaves the
            // badges as they were.
            ExpansionHeaderCloud gExp = (ExpansionHeaderCloud) dynamicLayoutContainer.getChildAt(lb.getIndex(id));
            if (allarme) gExp.showInAlarmInputs(appContext);
            else gExp.hideInAlarmInputs(appContext);
            // Each of the four badges (alarm, alarm memory, open, excluded) is shown or hidden by
            // its own test of the same state value.
            if (lb.isToAddToListInAlarmMemInput(stato)) gExp.showoinalarmmemory(appContext);
            else gExp.hideinalarmmemory(appContext);
            if (lb.isToAddToListOpenInput(stato)) gExp.showOpenInputs(appContext);
            else gExp.hideOpenInputs(appContext);
            if (escluso) gExp.showExcludedInputs(appContext);
            else gExp.hideExcludedInputs(appContext);
        } catch (Exception ex) {
            Log.e("cloudstatus", "ExpansionHeaderCloud cast Index " + lb.getIndex(id) + " " + ex.toString());
        }
    }

    /**
     * Tears the connection down and rebuilds it. The spinner goes, the current sid is released,
     * and the socket closes. Every row loses its loading state and badges, then connectCloud
     * authenticates again and opens a new socket with a new sid.
     */
    private void resetCloud() {
        progDailogConnection.dismiss();
        removeSid();
        if (wsConnection != null) {
            wsConnection.close(MyWebSocketListener.NORMAL_CLOSURE_STATUS, "");
        }
        for (int i = 1; i <= ning; i++) {
            View btnOff = findViewById(i);
            View btnOn = findViewById(i + 500);
            if (btnOff != null && btnOn != null) {
                lb.stopLoading(btnOff, appContext);
                lb.stopLoading(btnOn, appContext);
            }
            // Each header is cleared in its own try, so a failure on one input is printed and the
            // loop carries on with the next.
            try {
                ExpansionHeaderCloud gExp = (ExpansionHeaderCloud) dynamicLayoutContainer.getChildAt(lb.getIndex(i));
                gExp.hideInAlarmInputs(appContext);
                gExp.hideExcludedInputs(appContext);
                gExp.hideinalarmmemory(appContext);
                gExp.hideOpenInputs(appContext);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        connectCloud();
    }

    //GET JWT TOKEN FIRST, THEN REQUEST LAST STATUS AND A NEW SID, THEN OPEN THE WEBSOCKET
    private void connectCloud() {
        // The spinner is cancelable and its cancel button only dismisses it; the requests started
        // below keep running.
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
        RestApiCalls.makeJsonObjectRequest(appContext, getAuthBody(), myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                // An authentication failure is only logged. The spinner stays until cancelled, and
                // no socket opens.
                Log.d("JWT AUTH ERROR", message);
            }

            @Override
            public void onResponse(Object response) {
                Log.d("JWT AUTH RESPONSE", "response received");
                String token = "";
                try {
                    // If the reply has no token field, token stays empty and both requests below
                    // are sent with it.
                    token = new JSONObject(response.toString()).getString("token");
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
                        long timestamp = 0;
                        try {
                            // A reply without a timestamp leaves 0, which always counts as offline
                            // below.
                            timestamp = new JSONObject(response.toString()).getInt("timestamp");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //timestamp older than 5 minutes: the panel is offline
                        if (timestamp < System.currentTimeMillis() / 1000L - 300) {
                            // With now at 10000 seconds, a timestamp of 9650 is below 9700 and
                            // shows this dialog, while 9750 does not.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MenuIngCloud.this);
                            builder.setCancelable(true);
                            builder.setMessage(getString(R.string.cp_offline));
                            builder.setPositiveButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                        }
                                    });
                            // In app mode 2 the dialog also offers the SMS menu; choosing it opens
                            // MenuProg and finishes this screen.
                            if (db.getEnabledAppMode() == 2) {
                                builder.setNegativeButton(getString(R.string.go_to_sms), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(getApplicationContext(), MenuProg.class));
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
                        try {
                            // A reply without sid keeps the previous current_sid, and the socket
                            // below is opened with it.
                            current_sid = new JSONObject(response.toString()).getString("sid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //open a new socket with the new sid
                        Log.d("wss request", "opening websocket for " + current_cloud_code);
                        // The socket URL carries the cloud code, the new sid and the email as
                        // query parameters of the newwshlv path.
                        Request request = new Request.Builder().url(RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&sid=" + current_sid + "&email=" + cloud_email).build();
                        // The listener holds this activity so incoming status frames reach
                        // updateGUI.
                        MyWebSocketListener listener = new MyWebSocketListener(appContext, MenuIngCloud.this);
                        client = new OkHttpClient();
                        wsConnection = client.newWebSocket(request, listener);
                        // After this shutdown the client can't dispatch new calls, so each
                        // reconnect relies on the fresh OkHttpClient built just above.
                        client.dispatcher().executorService().shutdown();
                    }
                });
            }
        });
    }

    /**
     * Each input adds two children to the container, its header and then its expansion layout.
     * Hidden inputs are still added, with both set to GONE, so the child order is the same
     * whatever the visibility settings. updateCellGUI and resetCloud find headers by that order.
     */
    public void addDynamicLayout(final int ing_number, final String nome, boolean showIng) {
        final ExpansionHeaderCloud gExp = createExpansionHeader(ing_number, nome);
        dynamicLayoutContainer.addView(gExp, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ExpansionLayout groupExpansionLayout = createExpansionLayout(ing_number);
        dynamicLayoutContainer.addView(groupExpansionLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        groupExpansionLayout.addListener(new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean isExpanded) {
                // The expansion state is saved under the input's default name on every change,
                // written synchronously with commit.
                editorIng.putBoolean(nome, gExp.isExpanded());
                editorIng.commit();
            }
        });
        // A row left expanded is reopened by clicking its header, found through the headerIng tag
        // set in createExpansionHeader. post delays the click until the header is in the
        // hierarchy.
        if (toggleIng.getBoolean(nome, false)) {
            gExp.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.lay_sms).findViewWithTag("headerIng" + ing_number).performClick();
                }
            });
        }
        gExp.setExpansionLayout(groupExpansionLayout);
        if (!showIng) {
            groupExpansionLayout.setVisibility(View.GONE);
            gExp.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the row body: a 48 dp strip split into two halves of weight 1. The left half holds
     * the exclude button (id i), aligned to its end; the right half holds the include button (id i
     * + 500), aligned to its start, so both sit toward the middle.
     */
    private ExpansionLayout createExpansionLayout(final int i) {
        ExpansionLayout exLayoutIng = new ExpansionLayout(this);

        LinearLayout layoutSubHeader1 = new LinearLayout(this);
        layoutSubHeader1.setOrientation(LinearLayout.HORIZONTAL);
        exLayoutIng.addView(layoutSubHeader1, ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp(48));

        final ImageButton b = new ImageButton(this);
        final ImageButton c = new ImageButton(this);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int widthPixel = metrics.widthPixels;
        int heightPixel = metrics.heightPixels;
        int size = 0;
        // Button size in pixels is picked from screen bands. 1080 x 1920 fails the first band
        // (1080 < 1400) and matches the second, giving 500; 720 x 1280 fails the second (720 <
        // 1000) and matches the third, giving 325.
        if (widthPixel >= 1400 && heightPixel >= 2000) {
            size = 675;
        } else if (widthPixel >= 1000 && heightPixel >= 1700) {
            size = 500;
        } else if ((widthPixel < 1000 && heightPixel < 1900) && (widthPixel >= 700 && heightPixel >= 1000)) {
            size = 325;
        } else if (widthPixel < 700 && heightPixel < 1000) {
            size = 215;
        }
        // When no band matches, for example 800 x 2000 px, size stays 0 and the buttons keep
        // default layout params.
        if (size > 0) {
            b.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            c.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }
        c.setId(i); //exclude
        b.setId(i + 500); //include
        c.setBackgroundResource(R.drawable.ic_ing_esc);
        b.setBackgroundResource(R.drawable.ic_ing_incl);

        LinearLayout lay1 = new LinearLayout(this), lay2 = new LinearLayout(this);
        lay1.setOrientation(LinearLayout.HORIZONTAL);
        lay1.setBackgroundColor(Color.parseColor("#EEEEEE"));
        lay2.setOrientation(LinearLayout.HORIZONTAL);
        lay2.setBackgroundColor(Color.parseColor("#EEEEEE"));
        lay1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        lay1.setGravity(Gravity.START);
        lay2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        lay2.setGravity(Gravity.END);

        // Exclude sends flag 0 and include sends flag 1, each only after the confirmation dialog.
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCommand(c, i, getString(R.string.confirm_input_off), "0");
            }
        });
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCommand(b, i, getString(R.string.confirm_input_on), "1");
            }
        });
        lay1.addView(b);
        lay2.addView(c);
        layoutSubHeader1.addView(lay2);
        layoutSubHeader1.addView(lay1);

        return exLayoutIng;
    }

    //include ("1") or exclude ("0") an input, as SysStatCloud does for the technical inputs
    private void confirmCommand(final View v, final int i, String domanda, final String incl) {
        // On yes, the command text is built from the template in maschera[1], using type
        // DomotecIng for Domotec systems and Ingressi otherwise, plus the input number and the 0/1
        // flag. It is sent through the socket as cmd IN.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(MenuIngCloud.this);
        builder1.setCancelable(true);
        // The question is the given prompt, a space, the input number and a question mark, for
        // example prompt plus " 7?".
        builder1.setMessage(domanda + " " + i + "?");
        builder1.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String textSMS = new CloudCommands().getCloudText(maschera[1], impianto.equals("Domotec") ? "DomotecIng" : "Ingressi", String.valueOf(i), null, incl, null, null, null, null, null, null, null, appContext);
                        try {
                            // The pressed button shows loading until a status for that input
                            // reaches updateCellGUI. If the socket is still null, the exception is
                            // logged and loading stays until a status or reset clears it.
                            lb.Loading(v, getApplicationContext());
                            wsConnection.send(getCmdToCloud("IN", textSMS).toString());
                        } catch (Exception ex) {
                            Log.e("error", "error on cloud command");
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

    /**
     * The header shows the custom name stored for this input and nr, or the default name, in upper
     * case. Its text has id i + 1000 and the header gets tag headerIng + i, which addDynamicLayout
     * uses to reopen it.
     */
    private ExpansionHeaderCloud createExpansionHeader(final int i, final String name) {
        final ExpansionHeaderCloud subheader1 = new ExpansionHeaderCloud(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.getColor(int) exists only from API 23, so older devices keep the header's
            // default background.
            subheader1.setBackgroundColor(getColor(R.color.head_stat_off));
        }
        subheader1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens quick settings for this input: a visibility check box and a
                // custom name field.
                MaterialDialog dialog = new MaterialDialog.Builder(MenuIngCloud.this)
                        .title(getString(R.string.fast_settings) + " " + name)
                        .customView(R.layout.fast_settings, true)
                        .positiveText(R.string.save)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                CheckBox h = (CheckBox) dialog.findViewById(R.id.cbo_visibility);
                                EditText edit = (EditText) dialog.findViewById(R.id.custom_name);
                                editorVisIng.putBoolean(name + " V " + nr, h.isChecked());
                                // An empty name field keeps the previously stored custom name, or
                                // the default name when none was stored.
                                editorVisIng.putString(name + " CUSTOM " + nr,
                                        !edit.getText().toString().equals("") ?
                                                edit.getText().toString() :
                                                visibleIng.getString(name + " CUSTOM " + nr, name));
                                editorVisIng.commit();
                                // The screen restarts so the rows are rebuilt with the new
                                // visibility and name.
                                lb.Restart(getApplicationContext(), "IngressiCloud");
                                finish();
                            }
                        })
                        .show();
                ((CheckBox) dialog.findViewById(R.id.cbo_visibility)).setChecked(visibleIng.getBoolean(name + " V " + nr, true));
                ((EditText) dialog.findViewById(R.id.custom_name)).setText(visibleIng.getString(name + " CUSTOM " + nr, name));
                return false;
            }
        });
        subheader1.setPadding(pxFromDp(16), pxFromDp(8), pxFromDp(16), pxFromDp(8));

        RelativeLayout headerLayout = new RelativeLayout(this);
        subheader1.addView(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AppCompatImageView subheaderIcon = new AppCompatImageView(this);
        subheaderIcon.setImageResource(R.drawable.ic_expansion_header_indicator_grey_24dp);
        RelativeLayout.LayoutParams subHeaderIconParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subHeaderIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        subHeaderIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headerLayout.addView(subheaderIcon, subHeaderIconParams);

        subheader1.setTag("headerIng" + i);

        TextView subheaderText = new TextView(this);
        subheaderText.setText(visibleIng.getString(name + " CUSTOM " + nr, name).toUpperCase());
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
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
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
        // Item 3 is always hidden here. Item 4, the switch to SMS, stays visible only in app mode
        // 2; the positions follow menu_sm.
        menu1.getItem(3).setVisible(false);
        MenuItem changeToSmsItem = menu1.getItem(4);
        try {
            if (db.getEnabledAppMode() != 2)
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
        // Each matched action starts its screen, and settings, logout, add system and SMS also
        // finish this one. The helper opened here is used only by logout.
        SQL db = new SQL(this);
        int id = item1.getItemId();

        if (id == R.id.action_settings) {
            Intent h = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            editorImp.putString("ultima_activity", "IngressiCloud");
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
            // The Logout flag makes onResume's session check send the user back to login.
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
        }
        if (id == R.id.change_system) {
            // System switching is handed over together with this screen's name.
            lb.changeSystemCloud(appContext, this, "MenuIngCloud");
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
        // The cast truncates: with density 1.5, 16 dp gives 24 px and 5 dp gives 7 (7.5 cut down).
        return (int) (dp * this.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item1) {
        // Every branch except inputs (already here) and the guide starts its screen and finishes
        // this one. The drawer is closed and true returned for all items.
        SQL db = new SQL(this);
        int id = item1.getItemId();

        if (id == R.id.nav_programmi) {
            Intent h = new Intent(getApplicationContext(), MenuProgCloud.class);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_ingressi) {
            Toast.makeText(this, getText(R.string.already_here), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_domotica) {
            Intent h = new Intent(getApplicationContext(), MenuDomCloud.class);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(h);
            finish();
        } else if (id == R.id.nav_nebbiogeno) {
            startActivity(new Intent(getApplicationContext(), MenuFogCloud.class));
            finish();
        } else if (id == R.id.nav_sysstat) {
            startActivity(new Intent(getApplicationContext(), SysStatCloud.class));
            finish();
        } else if (id == R.id.nav_gestione) {
            Intent h = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            editorImp.putString("ultima_activity", "IngressiCloud");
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
            startActivity(new Intent(getApplicationContext(), Eventi.class));
            finish();
        } else if (id == R.id.nav_gestSys) {
            startActivity(new Intent(getApplicationContext(), Gestione.class));
            finish();
        } else if (id == R.id.nav_rubrica) {
            startActivity(new Intent(getApplicationContext(), Rubrica.class));
            finish();
        } else if (id == R.id.nav_tvcc) {
            startActivity(new Intent(getApplicationContext(), VideoLink.class));
            finish();
        } else if (id == R.id.nav_notslist) {
            startActivity(new Intent(getApplicationContext(), NotificationsList.class));
            finish();
        } else if (id == R.id.nav_guida) {
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.ask_reset_tutorial))
                    .positiveText(getString(R.string.dialog_pos_conferma))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Confirming clears every entry of the firstStart preferences.
                            SharedPreferences.Editor editStart = getSharedPreferences("firstStart", MODE_PRIVATE).edit();
                            editStart.clear();
                            editStart.apply();
                        }
                    })
                    .show();
        }
        db.close();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void hideMenuItem(int id) {
        // Ids absent from the drawer menu are ignored.
        MenuItem item = navigationView.getMenu().findItem(id);
        if (item != null)
            item.setVisible(false);
    }

    //END NAVIGATION

    //builds the cells of the active system
    private void initGUI() {
        // Runs on the main thread although AddTask calls it from the background, because it
        // creates views. The Runnable is queued before onPostExecute, so codes and credentials are
        // set by the time connectCloud reads them.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rows are rebuilt from scratch and ning reset, so a null details entry leaves
                // zero inputs.
                dynamicLayoutContainer.removeAllViews();
                ning = 0;
                db = new SQL(MenuIngCloud.this);
                String activeSystem = db.getActiveSystem();
                cloud_email = db.getUserNameCloud();
                current_cloud_code = db.getCloudCode();
                // Only the MD5 digest of the stored password is kept; getAuthBody sends it as pwd.
                cloud_password = Library.md5(db.getCloudPwd(activeSystem, MenuIngCloud.this));
                cloudPerms = db.getCloudPerms(activeSystem);
                nr = db.getNr();
                dettagli = db.getDetailsTC(nr);
                utente = db.getUserName();
                maschera = db.getComando("Ingressi");
                impianto = db.getTC();

                if (toolbar != null) {
                    getSupportActionBar().setTitle(getString(R.string.inputs));
                }
                // cloudPerms is read just above, so the permission check sees the active system's
                // permissions.
                hidePanels();
                if (db.hasScenariTC() == 0) {
                    hideMenuItem(R.id.nav_scenari);
                }
                // The fog item is hidden when the system has no fog support or is one of the
                // listed panel types.
                if (db.hasFogTC() == 0 || impianto.equals("superlink3_120") || impianto.equals("superlink3_240") || impianto.equals("superlink3_240p") || impianto.equals("link90") || impianto.equals("link50")) {
                    hideMenuItem(R.id.nav_nebbiogeno);
                }
                if (dettagli[1] != null) {
                    ning = Integer.valueOf(dettagli[1]);
                }
                for (int i = 1; i <= ning; i++) {
                    String nome = getString(R.string.input) + " " + i;
                    // Inputs are visible unless their stored flag says otherwise.
                    addDynamicLayout(i, nome, visibleIng.getBoolean(nome + " V " + nr, true));
                }
                try {
                    View header = navigationView.getHeaderView(0);
                    nome_u = header.findViewById(R.id.lblNameUser);
                    nome_u.setText(utente);
                    TextView cent = header.findViewById(R.id.txtCentraleNav);
                    cent.setText(activeSystem + " - " + impianto);
                } catch (Exception ignored) {
                }
                db.close();
            }
        });
    }

    //DISABLE PANELS WITH PERMISSIONS: every key must be there, or nothing is hidden
    private void hidePanels() {
        if (cloudPerms == null || cloudPerms.isEmpty())
            return;
        try {
            // All nine keys are read, four only so that a missing key throws before any item is
            // hidden. With every key present, each false among outputs, inputs, scenarios, fog and
            // system status hides its drawer item.
            JSONObject jb = new JSONObject(cloudPerms);
            boolean enable_system_status_panel = jb.getBoolean("enable_system_status_panel");
            jb.getBoolean("enable_on_off_panel");
            jb.getBoolean("enable_historical_panel");
            boolean enable_fogctrl_panel = jb.getBoolean("enable_fogctrl_panel");
            jb.getBoolean("enable_cctv_panel");
            boolean enable_inputs_panel = jb.getBoolean("enable_inputs_panel");
            boolean enable_scenarios_panel = jb.getBoolean("enable_scenarios_panel");
            boolean enable_outputs_panel = jb.getBoolean("enable_outputs_panel");
            jb.getBoolean("enable_missionctrl_panel");
            if (!enable_outputs_panel)
                hideMenuItem(R.id.nav_domotica);
            if (!enable_inputs_panel)
                hideMenuItem(R.id.nav_ingressi);
            if (!enable_scenarios_panel)
                hideMenuItem(R.id.nav_scenari);
            if (!enable_fogctrl_panel)
                hideMenuItem(R.id.nav_nebbiogeno);
            if (!enable_system_status_panel)
                hideMenuItem(R.id.nav_sysstat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class AddTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // initGUI only queues its work on the main thread, so this returns at once.
            initGUI();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after the initGUI Runnable, then starts authentication and
            // the socket.
            connectCloud();
            super.onPostExecute(s);
        }
    }

    //WebSocket listener Inner Class
    private final class MyWebSocketListener extends WebSocketListener {
        /**
         * 1000 is the WebSocket normal-closure code, used by onStop, resetCloud and onClosing.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        Context context;
        MenuIngCloud instance;

        public MyWebSocketListener(Context cont, MenuIngCloud ins) {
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
            String status = "";
            try {
                // Only text frames with a Status field are used. Text that doesn't parse leaves
                // status empty and is skipped, as is an empty object; the rest is parsed by
                // RestApiCalls and handed to updateGUI from this OkHttp thread.
                status = new JSONObject(text).getString("Status");
            } catch (JSONException e) {
            }
            if (!status.isEmpty() && !status.equals("{}")) {
                instance.updateGUI(myRestAPI.parseStatus(status));
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged in hex.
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
            // Failures are only logged; a new connection comes only through resetCloud.
            Log.d("wss_onerror", "Error : " + t.getMessage());
        }
    }
}
