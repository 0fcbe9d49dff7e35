/*
 * Shows one control panel's status through a cloud service as ten expandable cells and lets the
 * user include or exclude technical inputs or set the SIM expiry. After AddTask builds the cells,
 * a JWT login, a check of the last stored status's age and a session-id request lead to a
 * WebSocket. Each socket message is parsed on OkHttp's thread and posted as JSON to a LiveData,
 * whose main-thread observer repaints cells found by view id and by child position. onStop asks
 * the server to drop the session id and closes the socket; a later onResume posts a reset that
 * reruns the chain.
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
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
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
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.VolleyResponseListener;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudCommands;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudInitModel;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudResetModel;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatus;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatusModel;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysStatCloud extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code compared in onActivityResult, where a match only reads an extra and logs.
     */
    static final int MENU_SYSSTAT_CLOUD_ACTIVITY = 68;
    /**
     * Lets anonymous listeners and Library calls pass this activity without writing
     * SysStatCloud.this; updateCellGUI forwards it to changeHeader.
     */
    private final Activity thActivity = this;
    /**
     * Raw permission JSON for the active system, read from the database in onCreate; null or empty
     * leaves every drawer item as inflated.
     */
    private String cloudPerms = "";
    SQL db;
    Library lb = new Library();
    /**
     * Current status socket, replaced by each connection chain and closed in onStop and
     * resetCloud. Every include, exclude and SIM date command goes through it as a getCmdToCloud
     * envelope; when it is still null, the send throws and the callers' catch blocks only log.
     */
    protected WebSocket wsConnection = null;
    /**
     * Number of cells that myAsyncTak builds and resetCloud clears. updateCellGUI also compares
     * pos against it, so it must be set before AddTask runs.
     */
    int n_cells;
    /*** Dynamic layout ***/
    private ViewGroup dynamicLayoutContainer;
    NavigationView navigationView;
    JSON[] array;
    private NotificheModel model;
    /**
     * Activity-scoped LiveData holder: updateGUI posts status JSON from the socket thread, and the
     * observer registered in onCreate turns each value into cell repaints on the main thread.
     */
    private CloudStatusModel statusModel;
    private CloudInitModel initModel;
    /**
     * Posting any value to this model's LiveData, as resetConnectionsAsync does, makes the
     * onCreate observer call resetCloud on the main thread.
     */
    private CloudResetModel resetModel;
    /**
     * A new OkHttpClient is built for every socket, and its dispatcher executor is shut down right
     * after the socket is requested, so a client is never reused.
     */
    private OkHttpClient client;
    private Toolbar toolbar;
    private SharedPreferences.Editor editorVisScen;
    private SharedPreferences visibleScen;
    private SharedPreferences.Editor editorSessione;
    private SharedPreferences sessione;
    private SharedPreferences currentmode;
    private SharedPreferences.Editor currentmodeEditor;
    private SharedPreferences.Editor editorImp;
    private SharedPreferences imp;
    private TextView nome_u;
    private SharedPreferences toggleScen;
    private SharedPreferences.Editor editorScen;
    private CloudStatus lastStatus;
    public String utente;
    public String dettagli[];
    /**
     * Holds the REST endpoint constants, the device token and email, and the request and
     * status-parsing helpers used by every cloud call in this activity.
     */
    final RestApiCalls myRestAPI = new RestApiCalls();
    public String impianto;
    public String nr;
    /**
     * Session id from the SID request; it goes into the socket URL, into every command envelope
     * and into the removal body sent by onStop and resetCloud.
     */
    public String current_sid = "";
    /**
     * JWT from the latest login response. An empty value makes onStop and resetCloud log in again
     * before asking the server to remove the SID.
     */
    public String current_token = "";
    /**
     * Cloud code of the panel, read from the database in onCreate; it is sent as code in REST
     * bodies and as q in the socket URL and command envelopes.
     */
    public String current_cloud_code = "";
    public String cloud_email = "";
    /**
     * After onCreate this holds the Library.md5 value of the stored password, and that value, not
     * the stored text, is what every login request sends as pwd.
     */
    public String cloud_password = "";

    /**
     * Spinner shown while a connection chain runs; the status observer dismisses it when a
     * complete status arrives, and resetCloud dismisses and reshows it.
     */
    ProgressDialog progDailogConnection;

    /**
     * Application context set in onCreate; the REST helpers, the delayed keyguard check in onStop
     * and the command builders all take it, so it must be set before any of them run.
     */
    public static Context appContext;

    /**
     * Names of intent extras read in createExpansionLayout: ID_SCEN holds a cell id and ON_OFF a
     * state compared with "true"; both are only logged there.
     */
    public static final String ON_OFF = "false";
    public static final String ID_SCEN = "id";
    /**
     * Command entry for Ingressi from the database; its second element is the template passed to
     * getCloudText for every include and exclude command.
     */
    private String[] maschera = new String[2];
    /**
     * Eight technical-input positions as strings, indexed in the order power, battery, a24Input,
     * failure, hardKey, a24Pem, bat_Senso, life. A value of "-1" adds that input's cell hidden,
     * and the RSSB paths subtract 240 from each before matching bit positions.
     */
    public String[] detailsTechInp;
    /**
     * Remember-me flag from the database; when true, onResume skips the session timeout and onStop
     * skips the lock-screen logout check.
     */
    private boolean ricordami = false;

    /**
     * Detail texts shown by the dialogs of cells 1 and 2; updateCellGUI rebuilds all four from the
     * latest fields on every call that reaches its drawing branch.
     */
    public String current_status_details = "";
    public String current_sim_details = "";
    public String current_exp_date = "";
    public String current_cp_details = "";
    /**
     * Program count from the first system detail; getEnableProgList lists only positions up to it,
     * and cell 1's lock icon compares the enabled count with it. It stays 0 when that detail is
     * null.
     */
    int nprog = 0;

    /**
     * Stores the destroy time in whole epoch seconds as Sessione, which onResume ages against its
     * 120 s timeout and 2 s reset threshold, and clears juststart so the next onResume may post a
     * reset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000));
        editorSessione.putBoolean("juststart", false);
        editorSessione.apply();
    }

    /**
     * Hides the fog entry of the drawer menu; onCreate calls it when hasFogTC returns 0 or when
     * impianto is one of five listed models.
     */
    private void hideFog() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.nav_nebbiogeno).setVisible(false);
    }

    /**
     * Posts the current epoch second to the reset LiveData; the observer does not read the value
     * and simply calls resetCloud. postValue allows this to be called from any thread.
     */
    private void resetConnectionsAsync(int ok) {
        Long now = System.currentTimeMillis() / 1000;
        String now_str = now.toString();
        resetModel.getCloudResetLD().postValue(now_str);
    }

    /**
     * Sends the user to the login screen when remember-me is off and the session is empty, older
     * than 120 s or marked logged out, then posts a reset when the activity is coming back rather
     * than freshly created.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();

            sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
            String ss_aux = sessione.getString("Sessione", "");
            Boolean logout = sessione.getBoolean("Logout", false);
            // An empty "Sessione" counts as expired, so the login screen opens.
            Integer sesStart = ss_aux.isEmpty() ? 0 : Integer.parseInt(ss_aux);
            Boolean juststart = sessione.getBoolean("juststart", true);
            // Example: with Sessione 1000 and now 1100, 1000 + 120 = 1120 is not below 1100, so
            // the session stands; at now 1200 it has expired and Accesso starts with
            // FLAG_ACTIVITY_NEW_TASK.
            if (!ricordami && (ss_aux == "" || sesStart + 120 < System.currentTimeMillis() / 1000 || logout)) {
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // juststart is set true by onCreate and false by onStop and onDestroy, so the first
            // resume after creation keeps the chain AddTask started, while later resumes more than
            // 2 s after Sessione post a reset.
            if (sesStart + 2 < System.currentTimeMillis() / 1000 && !juststart) {
                resetConnectionsAsync(0);
            }
        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            db.close();
        }
    }

    /**
     * Releases the cloud session when the screen is left: clears juststart, schedules a
     * lock-screen logout check, asks the server to remove current_sid, logging in first when no
     * token is held, and closes the socket.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();

            editorSessione.putBoolean("juststart", false);
            editorSessione.apply();


            if (!ricordami) {
                // After 1 s the keyguard is checked on the main thread; if the device is locked by
                // then, Logout is stored, so the next onResume sends a user without remember-me to
                // Accesso.
                final Handler handler = new Handler();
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
        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            db.close();
        }

        /*** WEBSOCKET LOGOUT FROM NOTIFICATIONS CLOUD ***/
        JSONObject loRes = new JSONObject();
        try {
            loRes.put("code", current_cloud_code);
            loRes.put("sid", current_sid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // With a token left from an earlier chain, the SID is removed in one authenticated call;
        // its answer is only logged and parsed.
        if (current_token != "") {
            myRestAPI.makeJsonObjectRequestBearerAuth(appContext, loRes, myRestAPI.JWT_REM_SID_URL, current_token, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT SID ERROR", message);
                }

                @Override
                public void onResponse(Object response) {
                    Log.d("JWT SID RESPONSE", response.toString());
                    JSONObject sidResp = new JSONObject();
                    try {
                        sidResp = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            sidResp = new JSONObject("{}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    String sid = "";
                    try {
                        sid = sidResp.getString("sid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            //no token
            JSONObject reqToken = new JSONObject();
            // Without a token, a fresh login runs first; its token is stored in current_token and
            // then used for the removal request.
            try {
                reqToken.put("user", cloud_email);
                reqToken.put("pwd", cloud_password);
                reqToken.put("dev_token", myRestAPI.dev_token);
                reqToken.put("dev_email", myRestAPI.dev_email);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            myRestAPI.makeJsonObjectRequest(appContext, reqToken, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT AUTH ERROR", message);
                }

                @Override
                public void onResponse(Object response) {
                    Log.d("JWT AUTH RESPONSE", "token response received");
                    JSONObject loRes = new JSONObject();
                    try {
                        loRes = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            loRes = new JSONObject("{}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    String token = "";

                    try {
                        // A login answer without token leaves token empty, and the removal below
                        // is still sent with that empty value.
                        token = loRes.getString("token");
                        current_token = token;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject reqLast = new JSONObject();

                    try {
                        reqLast.put("code", current_cloud_code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This second body carries both code and sid, and it reads current_sid when
                    // the login answer arrives, not when onStop ran.
                    try {
                        reqLast.put("code", current_cloud_code);
                        reqLast.put("sid", current_sid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    myRestAPI.makeJsonObjectRequestBearerAuth(appContext, reqLast, myRestAPI.JWT_REM_SID_URL, token, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.d("JWT SID ERROR", message);
                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.d("JWT SID RESPONSE", response.toString());
                            JSONObject sidResp = new JSONObject();
                            try {
                                sidResp = new JSONObject(response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    sidResp = new JSONObject("{}");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            try {
                                Log.d("REMSID", "REMOVED SID " + sidResp.getString("sid"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
        // The socket is closed right away, without waiting for the REST calls above; 1000 is the
        // WebSocket normal-closure code.
        if (wsConnection != null) wsConnection.close(MyWebSocketListener.NORMAL_CLOSURE_STATUS, "");
    }

    /**
     * OkHttp callbacks for the status socket. They run on OkHttp's threads, so parsed results
     * reach the views only through updateGUI's postValue, never by touching views here.
     */
    private final class MyWebSocketListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        Context context;
        /**
         * Activity that receives each parsed status through updateGUI.
         */
        SysStatCloud instance;

        public MyWebSocketListener(Context mContext, SysStatCloud instance) {
            this.context = mContext;
            this.instance = instance;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d("wss_onopen_text", "wss opened");
        }

        /**
         * Expects one JSON object with Status, Expdt, Carrier, Credit, Ctrlpanel, Gsm and Fwver.
         * Status is decoded by parseStatus, the program list comes from its ASSB bits, and the
         * other six fields are copied into the CloudStatus before posting.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.d("wss_onmessage_text", "Receiving : " + text);
            JSONObject myObject = new JSONObject();
            // Text that is not JSON becomes an empty object, whose missing keys then cause the
            // message to be dropped below.
            try {
                myObject = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    myObject = new JSONObject("{}");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            String jStatus = "";
            String carrier = "";
            String credit = "";
            String expdt = "";
            String ctrlpanel = "";
            String gsm = "";
            String fwver = "";

            // All seven keys must be present: the first missing one throws, jStatus is reset and
            // the whole message is ignored, even if Status itself was read.
            try {
                jStatus = myObject.getString("Status");
                expdt = myObject.getString("Expdt");
                carrier = myObject.getString("Carrier");
                credit = myObject.getString("Credit");
                ctrlpanel = myObject.getString("Ctrlpanel");
                gsm = myObject.getString("Gsm");
                fwver = myObject.getString("Fwver");
            } catch (JSONException e) {
                // an incomplete message is ignored
                jStatus = "";
            }

            // Only a non-empty Status string reaches parseStatus; anything else leaves the cells
            // as they are.
            if (jStatus != "" && jStatus != "{}" && !jStatus.isEmpty()) {
                CloudStatus cs_status = myRestAPI.parseStatus(jStatus);
                String stat_json = cs_status.toString();
                // lastStatus keeps the most recent parsed status for the activity.
                lastStatus = cs_status;
                // The enabled-program text and count are built here, on the socket thread, because
                // the observer receives only the finished text and count inside the status JSON.
                ProgInfo pInfo = getEnableProgList(cs_status.getASSB());
                String progList = pInfo.getsEnabledProgs();
                int nProgList = pInfo.getnEnabledProgs();
                instance.updateGUI(cs_status, expdt, carrier, credit, ctrlpanel, gsm, fwver, progList, nProgList);
            }
        }

        /**
         * Walks the status bytes eight bits at a time and lists each program position up to nprog
         * whose state isToAddToListEnabledProgram accepts, one bullet line per program. Returns
         * the text with its count; when none qualify, the text is the nothing string and the count
         * 0.
         */
        private ProgInfo getEnableProgList(ArrayList<Integer> bits) {
            SharedPreferences visibleProg = getSharedPreferences("visibleProg", Context.MODE_PRIVATE);
            if (lb == null) {
                new Library();
            }
            String res = "";
            int nMsg = 0;
            for (int i = 0; i < bits.size(); i++) {
                for (int j = 0; j < 8; j++) {
                    // Positions are 1-based: byte 1, bit 2 gives 1 * 8 + 2 + 1 = 11, and byte 0,
                    // bit 0 gives 1.
                    int pos = (i * 8) + (j + 1);
                    // Bits past nprog are skipped, so the count never exceeds nprog; with nprog 10
                    // and two bytes, positions 11 to 16 are never read.
                    if(pos <= nprog) {
                        int stato = lb.getItemState(bits, i, j);
                        Boolean toSend = lb.isToAddToListEnabledProgram(stato);
                        if (toSend) {
                            String progName = getString(R.string.area) + " " + String.valueOf(pos);

                            // A custom name is stored under the default name plus " CUSTOM " plus
                            // nr and is shown upper-cased; otherwise the default area name with
                            // its number is used.
                            if (visibleProg.contains(progName + " CUSTOM " + nr)) {
                                res = res + "• " + visibleProg.getString(progName + " CUSTOM " + nr, progName).toUpperCase() + "\n";
                                nMsg += 1;
                            } else {
                                res += "• " + progName + "\n";
                                nMsg += 1;
                            }
                        }
                    }
                }
            }
            // With nothing listed, the text becomes the nothing string, so the detail dialog never
            // shows an empty body.
            if (nMsg == 0) {
                res = getString(R.string.nothing);
            }
            return new ProgInfo(res, nMsg);
        }

        /**
         * Binary frames are only logged as hex; status arrives as text frames.
         */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Log.d("wss_onmessage_bytes", "Receiving bytes : " + bytes.hex());
        }

        /**
         * Answers the server's close with a normal closure, completing the closing handshake on
         * this socket.
         */
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            Log.d("wss_onclosing", "Closing : " + code + " / " + reason);
        }

        /**
         * Failures are only logged; in this activity a new socket is opened by onPostExecute or
         * resetCloud, not here.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.d("wss_onerror", "Error : " + t.getMessage());
        }

        /**
         * Pairs the bullet text with the number of listed programs so both reach updateGUI from
         * one call.
         */
        private class ProgInfo {
            String sEnabledProgs = "";
            int nEnabledProgs = 0;

            ProgInfo(String progs, int n) {
                this.sEnabledProgs = progs;
                this.nEnabledProgs = n;
            }

            public String getsEnabledProgs() {
                return sEnabledProgs;
            }

            public void setsEnabledProgs(String sEnabledProgs) {
                this.sEnabledProgs = sEnabledProgs;
            }

            public int getnEnabledProgs() {
                return nEnabledProgs;
            }

            public void setnEnabledProgs(int nEnabledProgs) {
                this.nEnabledProgs = nEnabledProgs;
            }
        }
    }

    /**
     * Wraps a command for the socket. The inner event holds q with the cloud code, d with
     * timestamp, code, cmd and data, plus sid and email, and is stored as a JSON string inside the
     * outer object. Returns null if a put fails, which the senders' catch blocks then log.
     */
    private JSONObject getCmdToCloud(String type, String data) {
        JSONObject req = new JSONObject();
        JSONObject event = new JSONObject();
        JSONObject d = new JSONObject();
        // Timestamp in whole epoch seconds, taken when the command is built.
        int ts = (int) (System.currentTimeMillis() / 1000);
        try {
            d.put("timestamp", ts);
            d.put("code", current_cloud_code);
            d.put("cmd", type);
            d.put("data", data);
            event.put("q", current_cloud_code);
            event.put("d", d);
            event.put("sid", current_sid);
            event.put("email", cloud_email);
            // The event is nested as text, so the outer object has one string field, shaped like
            // {"event":"{\"q\":...,\"d\":{...}}"}.
            req.put("event", event.toString());
            return req;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Registers the notification, status and reset observers before the layout, loads system data
     * from the database, applies fog and permission rules to the drawer, then starts AddTask,
     * which builds the cells and opens the cloud connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
        editorSessione = sessione.edit();
        // juststart true keeps the first onResume after creation from posting a reset while
        // AddTask's chain is still starting.
        editorSessione.putBoolean("juststart", true);
        editorSessione.apply();
        // The notification LiveData comes from MyVolleyRequestHandler.getInstance, not from this
        // activity's ViewModel store, so it is shared with whatever else holds that instance.
        model = MyVolleyRequestHandler.getInstance(getApplicationContext()).notificheModelLD;

        Observer<String> notificationObs = new Observer<String>() {
            @Override
            public void onChanged(String notification) {
                // An alarm is recognised by "allarme" in the tipo field and gets an error toast;
                // when the text is not JSON or has no tipo, the raw text is searched for the same
                // word instead.
                try {
                    JSONObject notificationObj = new JSONObject(notification);
                    String tipo = notificationObj.getString("tipo");
                    if (tipo.contains("allarme")) {
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    } else {
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (notification.contains("allarme")) {
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    } else {
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        };
        // LiveData observers tied to this activity are called only while it is at least started
        // and are removed when it is destroyed.
        model.getNotificheLiveData().observe(this, notificationObs);
        // The ViewModelProvider scoped to this activity returns the same CloudStatusModel across
        // configuration changes.
        statusModel = new ViewModelProvider(this).get(CloudStatusModel.class);
        Observer<String> statusObs = new Observer<String>() {
            @Override
            public void onChanged(String stat) {
                // Display states indexed by the value getItemState returns, which must be 0 to 7
                // since the table has eight entries.
                String hexCodes[] = {
                        "btn-closed-excluded", "btn-fail-disarmed", "btn-excluded-armed", "btn-alarm-memory",
                        "btn-info", "btn-fail-active", "btn-closed-armed", "btn-alarm-armed"
                };
                JSONObject myObject = null;
                try {
                    // The text is what updateGUI built from a CloudStatus; every key read below
                    // must be present, or the JSONException skips the whole repaint and the
                    // spinner stays up.
                    myObject = new JSONObject(stat);
                    JSONArray iArray = myObject.getJSONArray("ISSB");
                    JSONArray rArray = myObject.getJSONArray("RSSB");
                    // The connection spinner closes with the first status that carries both ISSB
                    // and RSSB arrays.
                    progDailogConnection.dismiss();
                    ArrayList<Integer> iLoopArray = new ArrayList<>();
                    ArrayList<Integer> rLoopArray = new ArrayList<>();
                    String EnabledProgs = myObject.getString("enabledPrograms");
                    // n_enabledPrograms arrives as text because updateGUI stores it as a string;
                    // parseInt turns it back into the count.
                    int n_enabledProgs = Integer.parseInt(myObject.getString("n_enabledPrograms"));
                    String techInput = myObject.getString("techInd");
                    String expdt = myObject.getString("expdt");
                    String carrier = myObject.getString("carrier");
                    String credit = myObject.getString("credit");
                    String ctrlpanel = myObject.getString("ctrlpanel");
                    String gsm = myObject.getString("gsm");
                    String fwver = myObject.getString("fwver");

                    for (int i = 0; i < iArray.length(); i++) {
                        iLoopArray.add(iArray.getInt(i));
                    }
                    for (int i = 0; i < rArray.length(); i++) {
                        rLoopArray.add(rArray.getInt(i));
                    }


                    // Technical-input positions are parsed on every status. A stored -1 can never
                    // equal a bit position, which starts at 1, so that input's cell is never
                    // painted.
                    int power = Integer.parseInt(detailsTechInp[0]);
                    int battery = Integer.parseInt(detailsTechInp[1]);
                    int a24Input = Integer.parseInt(detailsTechInp[2]);
                    int failure = Integer.parseInt(detailsTechInp[3]);
                    int hardKey = Integer.parseInt(detailsTechInp[4]);
                    int a24Pem = Integer.parseInt(detailsTechInp[5]);
                    int bat_Senso = Integer.parseInt(detailsTechInp[6]);
                    int life = Integer.parseInt(detailsTechInp[7]);


                    // Cell 1 (position 0) takes its lock icon from the enabled programs; no color applies.
                    updateCellGUI(0, 0, "", carrier, credit, expdt, EnabledProgs, gsm, fwver, ctrlpanel, "ISSB", n_enabledProgs, thActivity);

                    // RSSB is used whenever it has entries; only an empty RSSB array falls back to
                    // the ISSB bits.
                    if (rLoopArray.isEmpty()) {
                        for (int i = 0; i < iLoopArray.size(); i++) {
                            for (int j = 0; j < 8; j++) {
                                // Example: byte 0, bit 2 is position 3; if power is stored as 3,
                                // detIndex 2 is chosen, and updateCellGUI paints cell 3, since
                                // detIndex + 1 is the cell number.
                                int pos = (i * 8) + (j + 1);
                                int detIndex = 0;
                                // The chain stops at its first match, so if two inputs share a
                                // position, the one earlier in this order takes the cell.
                                if (pos == power) {
                                    detIndex = 2;
                                } else if (pos == battery) {
                                    detIndex = 3;
                                } else if (pos == a24Input) {
                                    detIndex = 4;
                                } else if (pos == failure) {
                                    detIndex = 5;
                                } else if (pos == hardKey) {
                                    detIndex = 6;
                                } else if (pos == a24Pem) {
                                    detIndex = 7;
                                } else if (pos == bat_Senso) {
                                    detIndex = 8;
                                } else if (pos == life) {
                                    detIndex = 9;
                                } else {
                                    detIndex = -1;
                                }
                                // Each bit state picks its color name from hexCodes, and bitsType
                                // ISSB tells updateCellGUI not to shift the stored positions.
                                int stato = lb.getItemState(iLoopArray, i, j);
                                updateCellGUI(detIndex, pos, hexCodes[stato], carrier, credit, expdt, EnabledProgs, gsm, fwver, ctrlpanel, "ISSB", n_enabledProgs, thActivity);
                            }
                        }
                    } else {
                        for (int i = 0; i < rLoopArray.size(); i++) {
                            for (int j = 0; j < 8; j++) {
                                int pos = (i * 8) + (j + 1);
                                int detIndex;
                                // RSSB positions are 240 below the stored numbers: an input stored
                                // as 243 matches bit position 3 here and still selects its usual
                                // cell.
                                if (pos == power - 240) {
                                    detIndex = 2;
                                } else if (pos == battery - 240) {
                                    detIndex = 3;
                                } else if (pos == a24Input - 240) {
                                    detIndex = 4;
                                } else if (pos == failure - 240) {
                                    detIndex = 5;
                                } else if (pos == hardKey - 240) {
                                    detIndex = 6;
                                } else if (pos == a24Pem - 240) {
                                    detIndex = 7;
                                } else if (pos == bat_Senso - 240) {
                                    detIndex = 8;
                                } else if (pos == life - 240) {
                                    detIndex = 9;
                                } else {
                                    // Non-technical positions are passed through. Only those up to
                                    // n_cells that have icon views get painted.
                                    detIndex = pos;
                                }
                                // bitsType RSSB makes updateCellGUI subtract 240 from the stored
                                // positions too, so its rawPos checks agree with this loop.
                                int stato = lb.getItemState(rLoopArray, i, j);
                                updateCellGUI(detIndex, pos, hexCodes[stato], carrier, credit, expdt, EnabledProgs, gsm, fwver, ctrlpanel, "RSSB", n_enabledProgs, thActivity);
                            }
                        }
                    }
                    progDailogConnection.dismiss();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        statusModel.getCloudStatusLD().observe(this, statusObs);
        // A posted reset (onResume) reconnects: SID removal, socket closed, the connection chain again.
        resetModel = new ViewModelProvider(this).get(CloudResetModel.class);
        resetModel.getCloudResetLD().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String reset) {
                resetCloud();
            }
        });
        // The layout is set after the observers; none can fire before it, since status only
        // arrives once AddTask's chain has built the socket.
        setContentView(R.layout.activity_menu_cloud_2);

        toolbar = findViewById(R.id.toolbar);

        appContext = getApplicationContext();

        setSupportActionBar(toolbar);
        // Created here and configured and shown by AddTask.onPostExecute and resetCloud.
        progDailogConnection = new ProgressDialog(this);

        // Records CLOUD as the current mode in the currentmode preferences.
        currentmode = getSharedPreferences("currentmode", Context.MODE_PRIVATE);
        currentmodeEditor = currentmode.edit();
        currentmodeEditor.putString("currentmode", "CLOUD");
        currentmodeEditor.apply();
        db = new SQL(this);
        String nomeSistema = db.getActiveSystem();
        cloud_email = db.getUserNameCloud();
        current_cloud_code = db.getCloudCode();
        cloudPerms = db.getCloudPerms(nomeSistema);
        cloud_password = db.getCloudPwd(nomeSistema, this);
        // The stored password is replaced by its Library.md5 value before any request, so every
        // later login sends that value as pwd.
        cloud_password = Library.md5(cloud_password);
        impianto = db.getTC();
        nr = db.getNr();
        dettagli = db.getDetailsTC(nr);
        detailsTechInp = db.getTechDetailsTC(nr);
        // With no first detail, nprog stays 0: no programs are listed and cell 1 shows the
        // unlocked icon, since the count is 0.
        if (dettagli[0] != null) nprog = Integer.valueOf(dettagli[0]);

        // The fog entry is hidden when hasFogTC returns 0 or when impianto is one of these five
        // models, whatever the permissions say.
        if (db.hasFogTC() == 0) {
            hideFog();
        } else if (impianto.equals("superlink3_120") || impianto.equals("superlink3_240") || impianto.equals("superlink3_240p") ||impianto.equals("link90") || impianto.equals("link50")) {
            hideFog();
        }

        FloatingActionButton fabStat = findViewById(R.id.fabStat);
        // The status fab is hidden on this screen; the other fab below leads to the Cloud
        // activity.
        fabStat.hide();


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        // This local JSONObject shadows the cloudPerms string field, so this.cloudPerms is the raw
        // text and cloudPerms the parsed object; unparsable text becomes an empty object.
        JSONObject cloudPerms = new JSONObject();
        if (this.cloudPerms != null && !this.cloudPerms.isEmpty()) {
            try {
                cloudPerms = new JSONObject(this.cloudPerms);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    cloudPerms = new JSONObject("{}");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            Boolean p_systat = true;
            Boolean p_onoff = true;
            Boolean p_histo = true;
            Boolean p_fog = true;
            Boolean p_cctv = true;
            Boolean p_inputs = true;
            Boolean p_scen = true;
            Boolean p_outputs = true;
            Boolean p_mission = true;
            // Every key must be present: getBoolean throws on the first missing one before any
            // item is hidden, leaving the whole drawer as inflated.
            try {
                p_systat = cloudPerms.getBoolean("enable_system_status_panel");
                p_onoff = cloudPerms.getBoolean("enable_on_off_panel");
                p_histo = cloudPerms.getBoolean("enable_historical_panel");
                p_fog = cloudPerms.getBoolean("enable_fogctrl_panel");
                p_cctv = cloudPerms.getBoolean("enable_cctv_panel");
                p_inputs = cloudPerms.getBoolean("enable_inputs_panel");
                p_scen = cloudPerms.getBoolean("enable_scenarios_panel");
                p_outputs = cloudPerms.getBoolean("enable_outputs_panel");
                p_mission = cloudPerms.getBoolean("enable_missionctrl_panel");

                // Only outputs, inputs, scenarios and fog entries are hidden by these flags.
                Menu drawerMenu = navigationView.getMenu();
                if (!p_outputs) {
                    drawerMenu.findItem(R.id.nav_domotica).setVisible(false);
                }
                if (!p_inputs) {
                    drawerMenu.findItem(R.id.nav_ingressi).setVisible(false);
                }
                if (!p_scen) {
                    drawerMenu.findItem(R.id.nav_scenari).setVisible(false);
                }
                if (!p_fog) {
                    drawerMenu.findItem(R.id.nav_nebbiogeno).setVisible(false);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Drawer clicks go to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        // toogleScen stores, per cell title, whether the cell was last left expanded;
        // addDynamicLayout writes it on every change and reads it to restore the state.
        toggleScen = getSharedPreferences("toogleScen", Context.MODE_PRIVATE);
        editorScen = toggleScen.edit();

        // visibleScen holds custom cell titles keyed by title, " CUSTOM " and nr;
        // createExpansionHeader reads it.
        visibleScen = getSharedPreferences("visibleScen", Context.MODE_PRIVATE);
        editorVisScen = visibleScen.edit();

        sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
        editorSessione = sessione.edit();

        // ultima_activity is set to SysStatCloud before settings open, from both the options menu
        // and the drawer.
        imp = getSharedPreferences("ultima_activity", MODE_PRIVATE);
        editorImp = imp.edit();

        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.system_status));
        }

        // The fab opens the Cloud activity and finishes this one.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), Cloud.class);
                startActivity(i);
                finish();
            }
        });


        dynamicLayoutContainer = findViewById(R.id.dynamicLayoutContainer);
        // The Ingressi command entry is loaded once; the include and exclude handlers use its
        // second element as their template.
        maschera = db.getComando("Ingressi");

        utente = db.getUserName();
        // Must be set before AddTask runs, because myAsyncTak loops up to n_cells.
        n_cells = 10;

        try {
            // Filling the drawer header is best effort: a missing view only prints the exception
            // and onCreate goes on.
            View headerLayout = navigationView.getHeaderView(0);
            nome_u = headerLayout.findViewById(R.id.lblNameUser);
            nome_u.setText(utente);
            TextView centNav = headerLayout.findViewById(R.id.txtCentraleNav);
            centNav.setText(db.getActiveSystem() + " - " + db.getTC());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The database closes before AddTask runs; myAsyncTak opens its own helper.
        db.close();

        // AddTask builds the cells and then starts the login, status and SID requests that lead to
        // the socket.
        AddTask runner = new AddTask();
        runner.execute();

    }


    /**
     * Called on the socket thread: copies the message fields and the program list into the
     * CloudStatus and posts its text, so the status observer repaints on the main thread. If
     * several posts arrive before the main thread runs, postValue delivers only the latest.
     */
    private void updateGUI(CloudStatus status, String expdt, String carrier, String credit, String ctrlpanel, String gsm, String fwver, String enabledProgs, int n_enabledProgs) {
        status.setExpdt(expdt);
        status.setCarrier(carrier);
        status.setCtrlpanel(ctrlpanel);
        status.setGsm(gsm);
        status.setFwver(fwver);
        status.setEnabledPrograms(enabledProgs);
        // Stored as text; the status observer parses it back with Integer.parseInt.
        status.setN_enabledPrograms("" + n_enabledProgs);
        status.setCredit(credit);
        String jstatus = status.toString();
        statusModel.getCloudStatusLD().postValue(jstatus);
    }

    /**
     * Paints one cell. pos is the cell number minus one (0 for cell 1, 2 to 9 for the technical
     * cells) and picks the views; rawPos is the bit position compared with the technical-input
     * positions; color is one of the eight state names. A call that reaches the drawing branch
     * also rebuilds the detail texts for cells 1 and 2.
     */
    private void updateCellGUI(int pos, int rawPos, String color, String carrier, String credit, String exp_dt, String enabledProgs, String gsm, String ctrlPanelFw, String ctrlPanel, String bitsType, int nGrpProgs, Activity thActivity) {
        // Ids 1 and 2 are the no_icon buttons of cells 1 and 2, and 501 and 502 their ok_icon
        // buttons; stopLoading is called on these four on every status, even when the cell itself
        // is not found.
        ImageButton i_bt_ok = findViewById(1);
        ImageButton i_bt_ok_no = findViewById(501);
        ImageButton i_bt_sim = findViewById(2);
        ImageButton i_bt_sim_no = findViewById(502);
        // i_bt is the cell's no_icon (id pos + 1) and i_bt_no its ok_icon (id pos + 501); example:
        // pos 2 gives ids 3 and 503, the power cell.
        ImageButton i_bt = findViewById(pos + 1);
        ImageButton i_bt_no = findViewById(pos + 1 + 500);

        lb.stopLoading(i_bt_ok_no, getApplicationContext());
        lb.stopLoading(i_bt_ok, getApplicationContext());
        lb.stopLoading(i_bt_sim, getApplicationContext());
        lb.stopLoading(i_bt_sim_no, getApplicationContext());

        if (lb == null) {
            lb = new Library();
        }
        // Cells that do not exist (pos -1, or past n_cells) have no icon views and stop here.
        if (i_bt_no == null || i_bt == null) {
            return;
        }
        lb.stopLoading(i_bt_no, getApplicationContext());
        lb.stopLoading(i_bt, getApplicationContext());
        int power = Integer.parseInt(detailsTechInp[0]);
        int battery = Integer.parseInt(detailsTechInp[1]);
        int a24Input = Integer.parseInt(detailsTechInp[2]);
        int failure = Integer.parseInt(detailsTechInp[3]);
        int hardKey = Integer.parseInt(detailsTechInp[4]);
        int a24Pem = Integer.parseInt(detailsTechInp[5]);
        int bat_Senso = Integer.parseInt(detailsTechInp[6]);
        int life = Integer.parseInt(detailsTechInp[7]);

        // For RSSB, the stored positions are shifted down by 240 so they can match rawPos, which
        // is an RSSB bit position.
        if (bitsType.equals("RSSB")) {
            power -= 240;
            battery -= 240;
            a24Input -= 240;
            failure -= 240;
            hardKey -= 240;
            a24Pem -= 240;
            bat_Senso -= 240;
            life -= 240;
        }


        // coda is the child index of the cell's header in dynamicLayoutContainer; the cast fails
        // if the child there is not an ExpansionHeaderCloud, and the catch below logs it.
        int coda = getIndex(pos + 1);
        try {
            ExpansionHeaderCloud eh = (ExpansionHeaderCloud) dynamicLayoutContainer.getChildAt(coda);
            if (pos <= n_cells) {
                String cp_det_row = getString(R.string.cp_type) + ": " + ctrlPanel + "\n" + getString(R.string.cp_fw) + ": " + ctrlPanelFw;
                current_cp_details = cp_det_row;
                String sim_det_row = "";
                // A carrier that is null, empty or NA gives the no-GSM-module text in cell 2's
                // dialog; otherwise carrier, GSM and credit are listed on three lines.
                if (carrier == null || carrier.equals("") || carrier.equals("NA")) {
                    sim_det_row = getString(R.string.no_gsm_module);
                } else {
                    sim_det_row += getString(R.string.carrier) + ": " + carrier + "\n" + getText(R.string.gsm) + ": " + gsm + "\n" + getString(R.string.credit) + ": " + credit;
                }
                current_sim_details = sim_det_row;
                current_exp_date = exp_dt;
                String status_det_row = getString(R.string.enabled_progs) + ":" + "\n" + enabledProgs;
                current_status_details = status_det_row;
                // Cell 1 shows the partial lock when some but not all nprog programs are enabled,
                // unlocked at 0 and locked when all are; with nprog 8, a count of 3 gives partial
                // and 8 locked.
                if (pos == 0) {
                    if (nGrpProgs > 0 && nGrpProgs < nprog) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_locked_partial);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (nGrpProgs == 0) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_unlocked);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (nGrpProgs == nprog) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_locked);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    }
                }
                // Fault and alarm states give red drawables and a null header flag to
                // changeHeader; the rawPos chain then picks the artwork of the matching input.
                if (color.contains("btn-fail-active") || color.contains("btn-alarm-memory") || color.contains("btn-alarm-memory") || color.contains("btn-alarm-armed") || color.contains("btn-fail-disarmed")) {
                    if (rawPos == power) {
                        i_bt_no.setBackgroundResource(R.drawable.rete_rect_red_512);
                        i_bt.setBackgroundResource(R.drawable.ic_power_excluded_white_512);
                        lb.changeHeader(pos + 1, null, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == battery) {
                        i_bt_no.setBackgroundResource(R.drawable.batt_rect_red_512);
                        i_bt.setBackgroundResource(R.drawable.ic_battery_excluded_white_512);
                        lb.changeHeader(pos + 1, null, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == a24Input) {
                        i_bt_no.setBackgroundResource(R.drawable.in24_rect_red_512);
                        i_bt.setBackgroundResource(R.drawable.ic_24h_excluded_white_512);
                        lb.changeHeader(pos + 1, null, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == failure) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_failure_red_512);
                        i_bt.setBackgroundResource(R.drawable.ic_failure_excluded_white_512);
                        lb.changeHeader(pos + 1, null, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == hardKey) {
                        i_bt_no.setBackgroundResource(R.drawable.km_rect_red);
                        i_bt.setBackgroundResource(R.drawable.ic_km_excluded_white_512);
                        lb.changeHeader(pos + 1, null, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == a24Pem) {
                        i_bt_no.setBackgroundResource(R.drawable.in24_rect_red_512);
                        i_bt.setBackgroundResource(R.drawable.ic_24h_excluded_white_512);
                        lb.changeHeader(pos + 1, null, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == bat_Senso) {
                        i_bt_no.setBackgroundResource(R.drawable.sensbatt_rect_red_512);
                        i_bt.setBackgroundResource(R.drawable.ic_sensbatt_excluded_white_512);
                        lb.changeHeader(pos + 1, null, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == life) {
                        i_bt_no.setBackgroundResource(R.drawable.inlife_rect_red_512);
                        i_bt.setBackgroundResource(R.drawable.ic_inlife_excluded_white_512);
                        lb.changeHeader(pos + 1, null, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    }
                }

                // btn-info and btn-closed-armed give green drawables and header flag true.
                if (color.contains("btn-info") || color.contains("btn-closed-armed")) {
                    if (rawPos == power) {
                        i_bt_no.setBackgroundResource(R.drawable.rete_rect_green_512);
                        i_bt.setBackgroundResource(R.drawable.ic_power_excluded_white_512);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == battery) {
                        i_bt_no.setBackgroundResource(R.drawable.batt_rect_green_512);
                        i_bt.setBackgroundResource(R.drawable.ic_battery_excluded_white_512);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == a24Input) {
                        i_bt_no.setBackgroundResource(R.drawable.in24_rect_green_512);
                        i_bt.setBackgroundResource(R.drawable.ic_24h_excluded_white_512);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == failure) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_failure_green);
                        i_bt.setBackgroundResource(R.drawable.ic_failure_excluded_white_512);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == hardKey) {
                        i_bt_no.setBackgroundResource(R.drawable.km_rect_green_512);
                        i_bt.setBackgroundResource(R.drawable.ic_km_excluded_white_512);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == a24Pem) {
                        i_bt_no.setBackgroundResource(R.drawable.in24_rect_green_512);
                        i_bt.setBackgroundResource(R.drawable.ic_24h_excluded_white_512);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == bat_Senso) {
                        i_bt_no.setBackgroundResource(R.drawable.sensbatt_rect_green_512);
                        i_bt.setBackgroundResource(R.drawable.ic_sensbatt_excluded_white_512);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == life) {
                        i_bt_no.setBackgroundResource(R.drawable.inlife_rect_green_512);
                        i_bt.setBackgroundResource(R.drawable.ic_inlife_excluded_white_512);
                        lb.changeHeader(pos + 1, true, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    }
                }

                // The two excluded states give white and gray drawables and header flag false, the
                // same flag resetCloud uses when clearing.
                if (color.contains("btn-excluded-armed") || color.contains("btn-closed-excluded")) {
                    if (rawPos == power) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_power_white_512);
                        i_bt.setBackgroundResource(R.drawable.ic_power_excluded_gray_512);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == battery) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_batt_white_512);
                        i_bt.setBackgroundResource(R.drawable.ic_battery_excluded_gray_512);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == a24Input) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_24h_white_512);
                        i_bt.setBackgroundResource(R.drawable.ic_24h_excluded_gray_512);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == failure) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_failure_white_512);
                        i_bt.setBackgroundResource(R.drawable.ic_failure_excluded_gray_512);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == hardKey) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_km_white_512);
                        i_bt.setBackgroundResource(R.drawable.ic_km_excluded_gray_512);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == a24Pem) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_24h_white_512);
                        i_bt.setBackgroundResource(R.drawable.ic_24h_excluded_gray_512);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == bat_Senso) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_sensbatt_white_512);
                        i_bt.setBackgroundResource(R.drawable.ic_sensbatt_excluded_gray_512);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    } else if (rawPos == life) {
                        i_bt_no.setBackgroundResource(R.drawable.ic_inlife_white_512);
                        i_bt.setBackgroundResource(R.drawable.ic_inlife_excluded_gray_512);
                        lb.changeHeader(pos + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("cloudstatus", "ExpansionHeaderCloud cast Index " + coda + " " + e.toString());
        }
    }

    /**
     * Appends a header and its expansion layout as two consecutive children, which getIndex relies
     * on: cell n's header sits at child 2(n - 1). Hidden cells are set GONE but stay in the
     * container, so later indexes still hold.
     */
    public void addDynamicLayout(final int scenNumber, final String cellTitle, boolean visible) {
        final ExpansionHeaderCloud expansionHeader = createExpansionHeader(scenNumber, cellTitle);
        dynamicLayoutContainer.addView(expansionHeader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final ExpansionLayout expansionLayout = createExpansionLayout(scenNumber);
        dynamicLayoutContainer.addView(expansionLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each expand or collapse is saved synchronously under the cell title with commit.
        expansionLayout.addListener(new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                editorScen.putBoolean(cellTitle, expansionHeader.isExpanded());
                editorScen.commit();
            }
        });
        // A title that was never saved reads as collapsed.
        boolean scenaris_on_off = toggleScen.getBoolean(cellTitle, false);

        // A cell saved as expanded is reopened by a click on its header, posted so it runs after
        // layout; the header is found by its tag inside lay_sms.
        if (scenaris_on_off) {
            final View v = findViewById(R.id.lay_sms).findViewWithTag("headerScen" + scenNumber);
            v.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.lay_sms).findViewWithTag("headerScen" + scenNumber).performClick();
                }
            });
        }
        // The header is linked to its layout, so header clicks expand and collapse this cell.
        expansionHeader.setExpansionLayout(expansionLayout);

        // Hidden cells still get their views and ids, so status updates and resetCloud find them.
        if (!visible) {
            expansionLayout.setVisibility(View.GONE);
            expansionHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a dialog with the actions_layout view and a back button; callers fill its icon, title
     * and body before each show.
     */
    public MaterialDialog createDialogPopupDetailsStatus(Context mContext, int title) {
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(mContext)
                .title(mContext.getString(title)).customView(R.layout.actions_layout, true)

                .negativeText(mContext.getString(R.string.back_string));
        return mBuilder.build();
    }

    /**
     * Builds the body of one cell: two image buttons side by side whose icons and click actions
     * depend on cellId. For cells 3 to 10 the buttons send include and exclude commands for the
     * matching technical input; for cells 1 and 2 they open detail dialogs or the SIM date picker.
     */
    private ExpansionLayout createExpansionLayout(final int cellId) {
        ExpansionLayout expansionLayout = new ExpansionLayout(this);

        //create the header layout
        LinearLayout headerLayout1 = new LinearLayout(this);
        headerLayout1.setOrientation(LinearLayout.HORIZONTAL);
        // The row is 48 dp high; pxFromDp converts with the display density.
        expansionLayout.addView(headerLayout1, ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp(48));
        ImageButton ok_icon = new ImageButton(this);
        ok_icon.setLayoutParams(new LinearLayout.LayoutParams(500, 500));

        ImageButton no_icon = new ImageButton(this);
        no_icon.setLayoutParams(new LinearLayout.LayoutParams(500, 500));

        // Three dialogs are built per cell and captured by the click listeners; cells 1 and 2 show
        // them.
        MaterialDialog dialog_det = createDialogPopupDetailsStatus(this, R.string.info_details_title);
        MaterialDialog dialog_sim = createDialogPopupDetailsStatus(this, R.string.sim_details_title);
        MaterialDialog dialog_status = createDialogPopupDetailsStatus(this, R.string.program_details_title);


        // updateCellGUI and resetCloud look the buttons up by these ids: cellId for no_icon and
        // cellId + 500 for ok_icon.
        no_icon.setId(cellId);
        ok_icon.setId(cellId + 500);
        Intent intent = getIntent();
        String tech = "0";
        // tech takes the technical-input position for cells 3 to 10, detailsTechInp[cellId - 3];
        // cells 1 and 2 keep "0".
        switch (cellId) {
            case 1:
                ok_icon.setBackgroundResource(R.drawable.ic_unlocked_off);
                no_icon.setBackgroundResource(R.drawable.info_rect_white_512);
                break;
            case 2:
                ok_icon.setBackgroundResource(R.drawable.ic_calendar_white_512);
                no_icon.setBackgroundResource(R.drawable.sim_rect_white_512);
                break;
            case 3:
                ok_icon.setBackgroundResource(R.drawable.ic_power_white_512);
                no_icon.setBackgroundResource(R.drawable.ic_power_excluded_white_512);
                tech = detailsTechInp[0];
                break;
            case 4:
                ok_icon.setBackgroundResource(R.drawable.ic_batt_white_512);
                no_icon.setBackgroundResource(R.drawable.ic_battery_excluded_white_512);
                tech = detailsTechInp[1];
                break;
            case 5:
                ok_icon.setBackgroundResource(R.drawable.ic_24h_white_512);
                no_icon.setBackgroundResource(R.drawable.ic_24h_excluded_white_512);
                tech = detailsTechInp[2];
                break;
            case 6:
                ok_icon.setBackgroundResource(R.drawable.ic_failure_white_512);
                no_icon.setBackgroundResource(R.drawable.ic_failure_excluded_white_512);
                tech = detailsTechInp[3];
                break;
            case 7:
                ok_icon.setBackgroundResource(R.drawable.ic_km_white_512);
                no_icon.setBackgroundResource(R.drawable.ic_km_excluded_white_512);
                tech = detailsTechInp[4];
                break;
            case 8:
                ok_icon.setBackgroundResource(R.drawable.ic_24h_white_512);
                no_icon.setBackgroundResource(R.drawable.ic_24h_excluded_white_512);
                tech = detailsTechInp[5];
                break;
            case 9:
                ok_icon.setBackgroundResource(R.drawable.ic_sensbatt_white_512);
                no_icon.setBackgroundResource(R.drawable.ic_sensbatt_excluded_white_512);
                tech = detailsTechInp[6];
                break;
            case 10:
                ok_icon.setBackgroundResource(R.drawable.ic_inlife_white_512);
                no_icon.setBackgroundResource(R.drawable.ic_inlife_excluded_white_512);
                tech = detailsTechInp[7];
                break;
        }

        // The ID_SCEN and ON_OFF extras are only compared and logged here.
        if (intent.getExtras() != null) {
            String idScen = intent.getStringExtra(ID_SCEN);

            if (idScen.equals(String.valueOf(cellId))) {
                String onoff = intent.getStringExtra(ON_OFF);
                Log.d("on_off", String.valueOf(onoff.equals("true")));
            }
        }

        final String fTech = tech;
        LinearLayout color_area_ok = new LinearLayout(this);
        LinearLayout color_area_no = new LinearLayout(this);

        color_area_ok.setOrientation(LinearLayout.HORIZONTAL);
        color_area_ok.setBackgroundColor(Color.parseColor("#EEEEEE"));
        color_area_no.setOrientation(LinearLayout.HORIZONTAL);
        color_area_no.setBackgroundColor(Color.parseColor("#EEEEEE"));
        DisplayMetrics disp = getResources().getDisplayMetrics();
        int x = disp.widthPixels;
        int y = disp.heightPixels;
        // Icon size by screen pixels: 1440 x 2560 gives 675, 1080 x 1920 gives 500, 720 x 1280
        // gives 325 and 480 x 800 gives 215; a screen fitting no rule, such as 1080 x 1600, keeps
        // the 500 set above.
        if (x >= 1400 && y >= 2000) {
            ok_icon.setLayoutParams(new LinearLayout.LayoutParams(675, 675));
            no_icon.setLayoutParams(new LinearLayout.LayoutParams(675, 675));
        } else if (x >= 1000 && y >= 1700) {
            ok_icon.setLayoutParams(new LinearLayout.LayoutParams(500, 500));
            no_icon.setLayoutParams(new LinearLayout.LayoutParams(500, 500));
        } else if (x < 1000 && y < 1900 && x >= 700 && y >= 1000) {
            ok_icon.setLayoutParams(new LinearLayout.LayoutParams(325, 325));
            no_icon.setLayoutParams(new LinearLayout.LayoutParams(325, 325));
        } else if (x < 700 && y < 1000) {
            ok_icon.setLayoutParams(new LinearLayout.LayoutParams(215, 215));
            no_icon.setLayoutParams(new LinearLayout.LayoutParams(215, 215));
        }
        // The two areas split the row evenly; no_icon sits at the end of the first half and
        // ok_icon at the start of the second, so the icons meet in the middle.
        color_area_ok.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        color_area_ok.setGravity(Gravity.START);
        color_area_no.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        color_area_no.setGravity(Gravity.END);
        // ok_icon includes a technical input, shows the program list for cell 1 and opens the SIM
        // date picker for cell 2.
        ok_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cellId > 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SysStatCloud.this);
                    builder.setCancelable(true);
                    builder.setMessage(getString(R.string.sysstat_question_include) + "?");

                    builder.setPositiveButton("Si",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    CloudCommands cmd = new CloudCommands();
                                    String cmdData;
                                    String comando;
                                    // Domotec systems use the DomotecIng command name, all others
                                    // Ingressi; value "1" asks for inclusion of the input at
                                    // fTech.
                                    if (impianto.equals("Domotec")) {
                                        comando = "DomotecIng";
                                    } else {
                                        comando = "Ingressi";
                                    }
                                    cmdData = cmd.getCloudText(maschera[1], comando, fTech, null, "1", null,
                                            null, null, null, null, null, null, appContext);
                                    try {
                                        Log.d("wss send", "sending " + cmdData);
                                        // Library.Loading is called on the button; the next status
                                        // reaching updateCellGUI calls stopLoading on the same id.
                                        lb.Loading(ok_icon, getApplicationContext());
                                        // Send failures, including a socket that is still null,
                                        // are caught and only logged.
                                        wsConnection.send(getCmdToCloud("IN", cmdData).toString());
                                    } catch (Exception e) {
                                        Log.e("error", "error on sms intent");
                                    }

                                }
                            });

                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    AlertDialog alert = builder.create();

                    alert.show();
                } else if (cellId == 1) {
                    ImageView status_icon = (ImageView) dialog_status.findViewById(R.id.action_status_icon);
                    TextView dialog_status_title = (TextView) dialog_status.findViewById(R.id.action_title);
                    TextView dialog_status_msg = (TextView) dialog_status.findViewById(R.id.action_body);
                    status_icon.setImageDrawable(ContextCompat.getDrawable(SysStatCloud.this, R.drawable.info_circle));
                    dialog_status_title.setText(R.string.info_details_title);
                    dialog_status_msg.setText(current_status_details);
                    dialog_status_msg.setMovementMethod(new ScrollingMovementMethod());

                    dialog_status.show();


                } else if (cellId == 2) {
                    // Cell 2's ok_icon opens a day, month and year picker defaulting to one year
                    // ahead, titled with the current expiry from the latest status.
                    Calendar oneYearFromNow = Calendar.getInstance();
                    oneYearFromNow.add(Calendar.YEAR, 1);
                    Date starting = oneYearFromNow.getTime();
                    new SingleDateAndTimePickerDialog.Builder(SysStatCloud.this).title(getString(R.string.current_sim_exp_title) + ": " + current_exp_date).displayHours(false).displayMinutes(false).displayDays(false).displayMonth(true).displayYears(true).displayDaysOfMonth(true).defaultDate(starting).listener(new SingleDateAndTimePickerDialog.Listener() {
                        @Override
                        public void onDateSelected(Date dateSelected) {
                            // The chosen day is formatted as two-digit day, month and year
                            // separated by slashes.
                            String dateNow = new SimpleDateFormat("dd/MM/yy").format(dateSelected);
                            lb.Loading(ok_icon, getApplicationContext());

                            // The DataOraScadenza template supplies the command; the time and the
                            // other date slot go as the literal XX placeholders beside the chosen
                            // day, and the command travels as SIMDATE.
                            String[] comando = db.getComando("DataOraScadenza");
                            db.close();
                            try {
                                String cmdData = new CloudCommands().getCloudText(comando[1], "DataOraScadenza", null, null,
                                        null, "XX:XX", "XX/XX/XX", dateNow, null,
                                        null, null, null, getApplicationContext());

                                try {
                                    lb.Loading(ok_icon, getApplicationContext());
                                    wsConnection.send(getCmdToCloud("SIMDATE", cmdData).toString());
                                } catch (Exception e) {
                                    Log.e("error", "error on sms intent");
                                }
                            } catch (Exception e) {
                                Log.e("error", "error on sim exp date settings");

                            }

                        }

                    }).display();
                }

            }
        });

        no_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For technical cells, no_icon asks to exclude the input with an input-specific
                // question and sends IN with value "0"; cells above 10 get no dialog.
                if (cellId > 2) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(SysStatCloud.this);
                    builder.setCancelable(true);
                    boolean toAlert = true;
                    switch (cellId) {
                        case 1:
                        case 2:
                            toAlert = false;
                            break;
                        case 3:
                            builder.setMessage(getString(R.string.sysstat_question_exclude) + "? " + getString(R.string.power_question));
                            break;
                        case 4:
                            builder.setMessage(getString(R.string.sysstat_question_exclude) + "? " + getString(R.string.batt_question));
                            break;
                        case 5:
                            builder.setMessage(getString(R.string.sysstat_question_exclude) + "? " + getString(R.string.in24h_question));
                            break;
                        case 6:
                            builder.setMessage(getString(R.string.sysstat_question_exclude) + "? " + getString(R.string.failure_question));
                            break;
                        case 7:
                            builder.setMessage(getString(R.string.sysstat_question_exclude) + "? " + getString(R.string.km_question));
                            break;
                        case 8:
                            builder.setMessage(getString(R.string.sysstat_question_exclude) + "? " + getString(R.string.in24hper_question));
                            break;
                        case 9:
                            builder.setMessage(getString(R.string.sysstat_question_exclude) + "? " + getString(R.string.battsens_question));
                            break;
                        case 10:
                            builder.setMessage(getString(R.string.sysstat_question_exclude) + "? " + getString(R.string.prvita_question));
                            break;
                        default:
                            builder.setMessage(getString(R.string.sysstat_question_exclude));
                            toAlert = false;
                            break;
                    }
                    // Only cells 3 to 10 reach the confirmation; its positive button builds the
                    // command like ok_icon but with value "0".
                    if (toAlert) {
                        builder.setPositiveButton("Si",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        CloudCommands cmd = new CloudCommands();
                                        String cmdData;
                                        String comando;
                                        if (impianto.equals("Domotec")) {
                                            comando = "DomotecIng";
                                        } else {
                                            comando = "Ingressi";
                                        }
                                        cmdData = cmd.getCloudText(maschera[1], comando, fTech, null, "0", null,
                                                null, null, null, null, null, null, appContext);
                                        try {
                                            Log.d("wss send", "sending " + cmdData);
                                            lb.Loading(no_icon, getApplicationContext());
                                            wsConnection.send(getCmdToCloud("IN", cmdData).toString());
                                        } catch (Exception e) {
                                            Log.e("error", "error on sms intent");
                                        }
                                    }
                                });

                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    // For cells 1 and 2, no_icon shows the control-panel details or the SIM
                    // details from the latest status.
                    Log.d("TAG", "todo aprire dialog dettagli");

                    if (cellId == 1) {
                        ImageView status_icon = (ImageView) dialog_det.findViewById(R.id.action_status_icon);
                        TextView dialog_status_title = (TextView) dialog_det.findViewById(R.id.action_title);
                        TextView dialog_status_msg = (TextView) dialog_det.findViewById(R.id.action_body);
                        status_icon.setImageDrawable(ContextCompat.getDrawable(SysStatCloud.this, R.drawable.info_circle));
                        dialog_status_title.setText(R.string.info_details_title);
                        dialog_status_msg.setText(current_cp_details);
                        dialog_status_msg.setMovementMethod(new ScrollingMovementMethod());

                        dialog_det.show();


                    } else if (cellId == 2) {

                        ImageView status_icon = (ImageView) dialog_sim.findViewById(R.id.action_status_icon);
                        TextView dialog_status_title = (TextView) dialog_sim.findViewById(R.id.action_title);
                        TextView dialog_status_msg = (TextView) dialog_sim.findViewById(R.id.action_body);
                        status_icon.setImageDrawable(ContextCompat.getDrawable(SysStatCloud.this, R.drawable.simcard));
                        dialog_status_title.setText(R.string.sim_details_title);
                        dialog_status_msg.setText(current_sim_details);
                        dialog_status_msg.setMovementMethod(new ScrollingMovementMethod());
                        dialog_sim.show();
                    }
                }
            }
        });


        // no_icon's area is added first, so it takes the first half of the row.
        color_area_no.addView(no_icon);
        color_area_ok.addView(ok_icon);

        headerLayout1.addView(color_area_no);
        headerLayout1.addView(color_area_ok);
        return expansionLayout;
    }
    /**
     * Checks the request code and logs; the sms extra is read from the activity's own intent, not
     * from the result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == MENU_SYSSTAT_CLOUD_ACTIVITY) {
            String sms = getIntent().getStringExtra("sms");

            Log.e("Result", "onActivityREs");
        }

        Log.e("Result", "onActivityREs 2");
    }

    /**
     * Builds a cell header with a grey expand indicator on the right and the title on the left,
     * tagged headerScen plus the cell number so addDynamicLayout can find it for its restore
     * click.
     */
    private ExpansionHeaderCloud createExpansionHeader(final int scenNumber, String cellTitle) {
        final ExpansionHeaderCloud header = new ExpansionHeaderCloud(this);
        // getColor with a theme exists from API 23; older devices keep the default header
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            header.setBackgroundColor(getResources().getColor(R.color.head_stat_off, getTheme()));
        }
        header.setTag("headerScen" + scenNumber);

        header.setPadding(pxFromDp(16), pxFromDp(8), pxFromDp(16), pxFromDp(8));

        RelativeLayout headerLayout1 = new RelativeLayout(this);
        header.addView(headerLayout1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AppCompatImageView indicator = new AppCompatImageView(this);
        indicator.setImageResource(R.drawable.ic_expansion_header_indicator_grey_24dp);

        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headerLayout1.addView(indicator, indicatorParams);

        final TextView txt = new TextView(this);
        // A custom title saved under title, " CUSTOM " and nr replaces the default; either way it
        // is shown upper-cased.
        if (visibleScen.contains(cellTitle + " CUSTOM " + nr)) {
            txt.setText(visibleScen.getString(cellTitle + " CUSTOM " + nr, cellTitle).toUpperCase());
        } else {
            txt.setText(cellTitle.toUpperCase());
        }
        // Title ids are the cell number plus 1000, apart from the button ids 1 to 10 and 501 to
        // 510.
        txt.setId(scenNumber + 1000);
        txt.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams txt_layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txt_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        txt_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams indicatorParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        indicatorParams2.addRule(RelativeLayout.CENTER_VERTICAL);
        headerLayout1.addView(txt, indicatorParams2);
        // The indicator is handed to the header, which turns it as the cell expands and collapses.
        header.setExpansionHeaderIndicator(indicator);

        return header;
    }

    /**
     * Back closes the drawer first and leaves the activity only when the drawer is already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Hides the fourth action item always and the fifth unless getEnabledAppMode returns 2; a
     * database error leaves the fifth visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sm, menu);
        MenuItem item = menu.getItem(3);
        item.setVisible(false);

        item = menu.getItem(4);
        try {
            int appMode = db.getEnabledAppMode();
            if (appMode != 2) {
                item.setVisible(false);
            }
        } catch (Exception e) {
            Log.e("error", e.toString());
        } finally {
            db.close();
        }
        return true;
    }


    /**
     * Each action opens another screen and finishes this one, except change_system, which
     * Library.changeSystemCloud handles; logout also runs the database logout and stores Logout.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SQL db = new SQL(this);
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent i = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            // ultima_activity tells the settings screen which activity opened it.
            editorImp.putString("ultima_activity", "SysStatCloud");
            editorImp.apply();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            SysStatCloud.this.finish();
        }
        if (id == R.id.add_system) {
            Intent i = new Intent(getApplicationContext(), SelezioneCentrale.class);
            i.putExtra("aggiunta_centrale", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            SysStatCloud.this.finish();
        }
        // Logout stores the flag after finish, so a later onResume of a new instance sees it and
        // sends a user without remember-me to Accesso.
        if (id == R.id.logout) {
            db.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getApplicationContext(), Accesso.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            SysStatCloud.this.finish();
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
        }
        if (id == R.id.change_system) {
            lb.changeSystemCloud(appContext, this,"SysStatCloud");
        }
        if (id == R.id.change_to_sms_it) {
            Intent i = new Intent(getApplicationContext(), MenuProg.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            SysStatCloud.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts dp to pixels with truncation: 48 dp at density 2.0 is 96 px, and 5 dp at 1.5 gives
     * 7.
     */
    private int pxFromDp(final int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }


    /**
     * Routes drawer choices to other screens and finishes this one; the system-status entry only
     * shows a toast, and the guide entry clears firstStart after confirmation. The drawer is
     * closed in every case and the click is always reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        SQL db = new SQL(this);

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_sysstat) {
            Toast.makeText(this, getText(R.string.already_here), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_nebbiogeno) {
            Intent i = new Intent(getApplicationContext(), MenuFogCloud.class);
            startActivity(i);
            SysStatCloud.this.finish();

        } else if (id == R.id.nav_ingressi) {
            Intent i = new Intent(getApplicationContext(), com.bravevik.linkcloud2.cloudinterface.MenuIngCloud.class);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_domotica) {
            Intent i = new Intent(getApplicationContext(), MenuDomCloud.class);
            startActivity(i);
            SysStatCloud.this.finish();

        } else if (id == R.id.nav_scenari) {
            Intent i = new Intent(getApplicationContext(), ScenariCloud.class);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_gestione) {
            Intent i = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            editorImp.putString("ultima_activity", "SysStatCloud");
            editorImp.apply();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_logout) {
            db.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getApplicationContext(), Accesso.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_storico) {
            Intent i = new Intent(getApplicationContext(), Storico.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_termini) {
            Intent i = new Intent(getApplicationContext(), Termini.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_programmi) {
            Intent myIntent = new Intent(getApplicationContext(), MenuProgCloud.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_eventi) {
            Intent i = new Intent(getApplicationContext(), Eventi.class);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_gestSys) {
            Intent i = new Intent(getApplicationContext(), Gestione.class);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_rubrica) {
            Intent i = new Intent(getApplicationContext(), Rubrica.class);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_tvcc) {
            Intent i = new Intent(getApplicationContext(), VideoLink.class);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_notslist) {
            Intent i = new Intent(getApplicationContext(), NotificationsList.class);
            startActivity(i);
            SysStatCloud.this.finish();
        } else if (id == R.id.nav_guida) {
            // Confirming clears every key in the firstStart preferences; the dialog has no
            // negative button.
            MaterialDialog resetApp = new MaterialDialog.Builder(SysStatCloud.this).content(getString(R.string.ask_reset_tutorial)).positiveText(getString(R.string.dialog_pos_conferma)).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    SharedPreferences mPrefs = getSharedPreferences("firstStart", MODE_PRIVATE);
                    SharedPreferences.Editor edit = mPrefs.edit();
                    edit.clear();
                    edit.apply();
                }
            }).show();
        }
        // The drawer closes even when the chosen screen has already been started.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds the cells, then starts the connection chain: a JWT login, then side by side the
     * last-status age check and the SID request, the latter opening the WebSocket.
     */
    public class AddTask extends AsyncTask<String, Integer, String> {

        ProgressDialog progDailog = new ProgressDialog(SysStatCloud.this);


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... aurl) {

            // myAsyncTak posts the cell building to the main thread and returns at once; that
            // runnable is queued on the main looper before onPostExecute, so the cells exist
            // before the chain starts.
            myAsyncTak();
            return null;

        }

        @Override
        protected void onPostExecute(String unused) {
            progDailog.dismiss();
            // The spinner stays until a complete status arrives or the user cancels it; cancelling
            // does not stop the requests.
            progDailogConnection.setMessage(getString(R.string.waiting_for_connection));
            progDailogConnection.setIndeterminate(false);
            progDailogConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailogConnection.setCancelable(true);
            progDailogConnection.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    progDailogConnection.dismiss();
                }
            });
            progDailogConnection.show();
            JSONObject loRes = new JSONObject();

            try {
                loRes.put("user", cloud_email);
                loRes.put("pwd", cloud_password);
                loRes.put("dev_token", myRestAPI.dev_token);
                loRes.put("dev_email", myRestAPI.dev_email);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The login body sends the cloud email, the hashed password and the device token and
            // email from RestApiCalls.
            myRestAPI.makeJsonObjectRequest(appContext, loRes, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT AUTH ERROR", message);
                }

                @Override
                public void onResponse(Object response) {
                    Log.d("JWT AUTH RESPONSE", "token response received");
                    JSONObject loRes = new JSONObject();
                    try {
                        loRes = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            loRes = new JSONObject("{}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // A missing token leaves token empty, and both following requests still go out
                    // with it.
                    String token = "";

                    try {
                        token = loRes.getString("token");
                        current_token = token;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // reqLast, holding only the cloud code, serves both following requests, which
                    // are sent without waiting for each other.
                    JSONObject reqLast = new JSONObject();

                    try {
                        reqLast.put("code", current_cloud_code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    //last status check
                    myRestAPI.makeJsonObjectRequestBearerAuth(appContext, reqLast, myRestAPI.JWT_GET_LAST_STATUS_URL, token, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.d("JWT GET LAST STAT ERR", message);
                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.d("JWT LAST STAT RESPONSE", response.toString());
                            JSONObject resObject = new JSONObject();
                            try {
                                resObject = new JSONObject(response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    resObject = new JSONObject("{}");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            int timestamp = 0;

                            try {
                                timestamp = resObject.getInt("timestamp");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A last status more than 300 s old, or none at all (timestamp 0),
                            // shows the offline dialog: 301 s old shows it, 299 s does not. The
                            // chain goes on either way.
                            if (timestamp < System.currentTimeMillis() / 1000 - 300) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SysStatCloud.this);
                                builder.setCancelable(true);
                                builder.setMessage(getString(R.string.cp_offline));
                                builder.setPositiveButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                // The go-to-SMS button appears only when getEnabledAppMode returns
                                // 2; it opens MenuProg and finishes this activity.
                                int android = db.getEnabledAppMode();
                                if (android == 2) {
                                    builder.setNegativeButton(getString(R.string.go_to_sms),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent inetS = new Intent(getApplicationContext(), MenuProg.class);
                                                    startActivity(inetS);
                                                    SysStatCloud.this.finish();
                                                }
                                            });
                                }
                                AlertDialog alert = builder.create();

                                alert.show();
                            }
                        }
                    });
                    //end last status
                    //get SID
                    myRestAPI.makeJsonObjectRequestBearerAuth(appContext, reqLast, myRestAPI.JWT_GET_SID_URL, token, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.d("JWT SID ERROR", message);
                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.d("JWT SID RESPONSE", response.toString());
                            JSONObject sidResp = new JSONObject();

                            try {
                                sidResp = new JSONObject(response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    sidResp = new JSONObject("{}");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            String sid = "";

                            try {
                                // current_sid is what onStop and resetCloud later ask the server
                                // to remove and what every command envelope carries.
                                sid = sidResp.getString("sid");
                                current_sid = sid;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //SID received
                            Log.d("wss request", RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&sid=" + sid + "&email=" + cloud_email);
                            // The socket URL carries the cloud code as q, the SID and the email as
                            // query parameters on the cloud WebSocket host.
                            Request request = new Request.Builder()
                                    .url(RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&sid=" + sid + "&email=" + cloud_email)
                                    .build();
                            MyWebSocketListener listener = new MyWebSocketListener(appContext, SysStatCloud.this);
                            client = new OkHttpClient();
                            wsConnection = client.newWebSocket(request, listener);
                            // Shutting down the executor lets the already queued socket call run
                            // but refuses new calls on this client; each reconnection builds its
                            // own client.
                            client.dispatcher().executorService().shutdown();
                        }
                    });
                    //end get SID
                }
            });

            super.onPostExecute(unused);
        }
    }

    /**
     * Runs on the main thread despite its caller: reloads the technical-input positions and adds
     * cells 1 to n_cells, cell 1 for control-panel details, cell 2 for communication details and 3
     * to 10 for the eight technical inputs.
     */
    private void myAsyncTak() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A helper of its own is opened and closed here, replacing the db field.
                db = new SQL(getApplicationContext());

                String[] dettagli = db.getTechDetailsTC(nr);
                db.close();

                String[] itemIngressi = {
                        getResources().getString(R.string.power_status),
                        getResources().getString(R.string.battery_status),
                        getResources().getString(R.string.a24h_input),
                        getResources().getString(R.string.failure), getResources().getString(R.string.hard_key),
                        getResources().getString(R.string.a24h_perif), getResources().getString(R.string.battery_sensors),
                        getResources().getString(R.string.healt_sensors), getResources().getString(R.string.in_lock)
                };

                // Cells past 10 have no case and are not added, so n_cells above 10 adds nothing
                // more.
                for (int i = 1; i < n_cells + 1; i++) {
                    boolean show = true;
                    switch (i) {
                        case 1:
                            addDynamicLayout(i, getString(R.string.cp_details), true);
                            break;
                        case 2:
                            addDynamicLayout(i, getString(R.string.comm_details), true);
                            break;
                        case 3:
                            // A position of "-1" adds the cell hidden rather than skipping it,
                            // which keeps each header at child 2(n - 1).
                            show = !dettagli[0].equals("-1");
                            addDynamicLayout(i, itemIngressi[0], show);
                            break;
                        case 4:
                            show = !dettagli[1].equals("-1");
                            addDynamicLayout(i, itemIngressi[1], show);

                            break;
                        case 5:
                            show = !dettagli[2].equals("-1");
                            addDynamicLayout(i, itemIngressi[2], show);
                            break;
                        case 6:
                            show = !dettagli[3].equals("-1");
                            addDynamicLayout(i, itemIngressi[3], show);
                            break;
                        case 7:
                            show = !dettagli[4].equals("-1");
                            addDynamicLayout(i, itemIngressi[4], show);
                            break;
                        case 8:
                            show = !dettagli[5].equals("-1");
                            addDynamicLayout(i, itemIngressi[5], show);
                            break;
                        case 9:
                            show = !dettagli[6].equals("-1");
                            addDynamicLayout(i, itemIngressi[6], show);
                            break;
                        case 10:
                            show = !dettagli[7].equals("-1");
                            addDynamicLayout(i, itemIngressi[7], show);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Tears down and rebuilds the cloud link: asks the server to remove the old SID, closes the
     * socket, clears the cells' headers and button states, then repeats AddTask's login, status
     * check and SID request to open a new socket.
     */
    private void resetCloud() {
        progDailogConnection.dismiss();
        // The first removal body captures current_sid now, before the new chain below replaces it.
        JSONObject loRes = new JSONObject();

        //remove old sid
        try {
            loRes.put("code", current_cloud_code);
            loRes.put("sid", current_sid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // With a token, the old SID is removed in one call; without one, a login comes first.
        if (current_token != "") {
            myRestAPI.makeJsonObjectRequestBearerAuth(appContext, loRes, myRestAPI.JWT_REM_SID_URL, current_token, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT SID ERROR", message);
                }

                @Override
                public void onResponse(Object response) {
                    Log.d("JWT SID RESPONSE", response.toString());
                    JSONObject sidResp = new JSONObject();
                    try {
                        sidResp = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            sidResp = new JSONObject("{}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    String sid = "";
                    try {
                        sid = sidResp.getString("sid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            //no token
            JSONObject reqToken = new JSONObject();
            // Without a token, a login runs first and stores its token before the removal; this
            // login and the one further down run side by side.
            try {
                reqToken.put("user", cloud_email);
                reqToken.put("pwd", cloud_password);
                reqToken.put("dev_token", myRestAPI.dev_token);
                reqToken.put("dev_email", myRestAPI.dev_email);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            myRestAPI.makeJsonObjectRequest(appContext, reqToken, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                @Override
                public void onError(String message) {
                    Log.d("JWT AUTH ERROR", message);
                }

                @Override
                public void onResponse(Object response) {
                    Log.d("JWT AUTH RESPONSE", "token response received");
                    JSONObject loRes = new JSONObject();
                    try {
                        loRes = new JSONObject(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            loRes = new JSONObject("{}");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    String token = "";

                    try {
                        token = loRes.getString("token");
                        current_token = token;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject reqLast = new JSONObject();

                    try {
                        reqLast.put("code", current_cloud_code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        reqLast.put("code", current_cloud_code);
                        reqLast.put("sid", current_sid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    myRestAPI.makeJsonObjectRequestBearerAuth(appContext, reqLast, myRestAPI.JWT_REM_SID_URL, token, new VolleyResponseListener() {
                        @Override
                        public void onError(String message) {
                            Log.d("JWT SID ERROR", message);
                        }

                        @Override
                        public void onResponse(Object response) {
                            Log.d("JWT SID RESPONSE", response.toString());
                            JSONObject sidResp = new JSONObject();
                            try {
                                sidResp = new JSONObject(response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    sidResp = new JSONObject("{}");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            try {
                                Log.d("REMSID", "REMOVED SID " + sidResp.getString("sid"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
        // The old socket is closed at once, not after the removal request completes.
        if (wsConnection != null) wsConnection.close(MyWebSocketListener.NORMAL_CLOSURE_STATUS, "");
        // Cells 1..10 are cleared: headers and icons (ids 1..10 and 501..510).
        for (int i = 0; i < n_cells; i++) {
            // Cell numbers run from 1, so index i = 0 is cell 1; changeHeader gets false, the flag
            // the excluded states use in updateCellGUI.
            lb.changeHeader(i + 1, false, dynamicLayoutContainer, getApplicationContext(), thActivity);
            ImageButton i_bt_ok = findViewById(i + 1);
            ImageButton i_bt = findViewById(i + 1 + 500);
            Context mContext = getApplicationContext();
            if (lb == null) {
                lb = new Library();
            }
            if (i_bt == null || i_bt_ok == null) {
                return;
            }
            lb.stopLoading(i_bt_ok, mContext);
            lb.stopLoading(i_bt, mContext);
            try {
                int coda = getIndex(i + 1);
                // The header at getIndex's child position gets all six hide calls; a cast or
                // lookup failure for one cell is printed and the loop goes on.
                ExpansionHeaderCloud eh = (ExpansionHeaderCloud) dynamicLayoutContainer.getChildAt(coda);
                eh.hideInAlarmInputs(mContext);
                eh.hideExcludedInputs(mContext);
                eh.hideinalarmmemory(mContext);
                eh.hideUnLocked(mContext);
                eh.hideOpenInputs(mContext);
                eh.hideLocked(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //get last status
        progDailogConnection.setMessage(getString(R.string.waiting_for_connection));
        // Same spinner setup as AddTask; it stays until the next complete status or a cancel.
        progDailogConnection.setIndeterminate(false);
        progDailogConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDailogConnection.setCancelable(true);
        progDailogConnection.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                progDailogConnection.dismiss();
            }
        });
        progDailogConnection.show();
        JSONObject authReq = new JSONObject();

        try {
            authReq.put("user", cloud_email);
            authReq.put("pwd", cloud_password);
            authReq.put("dev_token", myRestAPI.dev_token);
            authReq.put("dev_email", myRestAPI.dev_email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // From here the chain matches AddTask.onPostExecute: login, then the status age check and
        // the SID request side by side.
        myRestAPI.makeJsonObjectRequest(appContext, authReq, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.d("JWT AUTH ERROR", message);
            }

            @Override
            public void onResponse(Object response) {
                Log.d("JWT AUTH RESPONSE", "token response received");
                JSONObject loRes = new JSONObject();
                try {
                    loRes = new JSONObject(response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        loRes = new JSONObject("{}");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                String token = "";

                try {
                    token = loRes.getString("token");
                    current_token = token;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject reqLast = new JSONObject();

                try {
                    reqLast.put("code", current_cloud_code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                //last status check
                myRestAPI.makeJsonObjectRequestBearerAuth(appContext, reqLast, myRestAPI.JWT_GET_LAST_STATUS_URL, token, new VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        Log.d("JWT GET LAST STAT ERR", message);
                    }

                    @Override
                    public void onResponse(Object response) {
                        Log.d("JWT LAST STAT RESPONSE", response.toString());
                        JSONObject resObject = new JSONObject();
                        try {
                            resObject = new JSONObject(response.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                resObject = new JSONObject("{}");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                        int timestamp = 0;

                        try {
                            timestamp = resObject.getInt("timestamp");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Same 300 s rule as at start: a last status older than five minutes, or a
                        // response without timestamp, shows the offline dialog.
                        if (timestamp < System.currentTimeMillis() / 1000 - 300) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SysStatCloud.this);
                            builder.setCancelable(true);
                            builder.setMessage(getString(R.string.cp_offline));
                            builder.setPositiveButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            int android = db.getEnabledAppMode();
                            if (android == 2) {
                                builder.setNegativeButton(getString(R.string.go_to_sms),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent inetS = new Intent(getApplicationContext(), MenuProg.class);
                                                startActivity(inetS);
                                                SysStatCloud.this.finish();
                                            }
                                        });
                            }
                            AlertDialog alert = builder.create();

                            alert.show();
                        }
                    }
                });
                //end last status

                //get SID
                myRestAPI.makeJsonObjectRequestBearerAuth(appContext, reqLast, myRestAPI.JWT_GET_SID_URL, token, new VolleyResponseListener() {
                    @Override
                    public void onError(String message) {
                        Log.d("JWT SID ERROR", message);
                    }

                    @Override
                    public void onResponse(Object response) {
                        Log.d("JWT SID RESPONSE", response.toString());
                        JSONObject sidResp = new JSONObject();

                        try {
                            sidResp = new JSONObject(response.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                sidResp = new JSONObject("{}");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        String sid = "";

                        try {
                            sid = sidResp.getString("sid");
                            // The new SID replaces the old one for commands and for the next
                            // removal.
                            current_sid = sid;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //SID received
                        Log.d("wss request", RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&sid=" + sid + "&email=" + cloud_email);
                        Request request = new Request.Builder()
                                .url(RestApiCalls.getCloudWsUrl() + "/newws/newwshlv?q=" + current_cloud_code + "&sid=" + sid + "&email=" + cloud_email)
                                .build();
                        MyWebSocketListener listener = new MyWebSocketListener(appContext, SysStatCloud.this);
                        client = new OkHttpClient();
                        wsConnection = client.newWebSocket(request, listener);
                        client.dispatcher().executorService().shutdown();
                    }
                });
                //end get SID

            }
        });


    }

    /**
     * Maps a cell number to the child index of its header, 2(n - 1), matching addDynamicLayout's
     * header-then-layout order: 1 gives 0, 2 gives 2, 3 gives 4 and 10 gives 18; inputs below 1
     * give 0.
     */
    public int getIndex(int input) {
        int id = input;
        if (input == 1) {
            id = input - 1;
        } else if (input != 2) {
            if (input > 2) {
                id = input + (input - 2);
            } else {
                id = 0;
            }
        }
        return id;
    }

}
