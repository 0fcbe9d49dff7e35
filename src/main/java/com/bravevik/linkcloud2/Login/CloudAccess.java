/*
 * Runs the cloud login screen and a notification-settings fetch. onCreate registers a connectivity
 * receiver, then loads or fetches the FCM token. CheckValues wires the email field, password field
 * and login button to actionDone, which validates input locally and then calls makeLoginRequest.
 * That method posts the user, the MD5 of the password, the FCM token and the SHA-256 of ast as
 * JSON through the shared Volley queue. A non-empty codes_descs reply records the session time and
 * opens MenuProg or MenuProgCloud. getNotsRequest sends the same kind of request to store
 * notification settings in SQL and open Notifiche; both requests share the db field, the progress
 * dialog and the request handler.
 */
package com.bravevik.linkcloud2.Login;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.kevalpatel2106.fingerprintdialog.AuthenticationCallback;
import com.kevalpatel2106.fingerprintdialog.FingerprintDialogBuilder;
import com.bravevik.linkcloud2.Impostazioni.Notifiche;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.NetworkReceiver;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.Registrazione;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.bravevik.linkcloud2.cloudinterface.RestApiCalls;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-screen state that the asynchronous Volley and Firebase callbacks read and reassign
 * after the starting method has returned, so fields such as db, token and progDailog can change
 * between a request and its response.
 */
public class CloudAccess extends AppCompatActivity {
    /**
     * Registered in onCreate and unregistered in onDestroy, but only when it is non-null.
     */
    private NetworkReceiver networkReceiver = null;
    private KeyStore keyStore;
    private Cipher cipher;
    private boolean ricordami = false;
    public String nome = "";
    /**
     * Reassigned to new SQL instances in onCreate, CheckValues, both request methods and the
     * callbacks, so its current value depends on which of these ran last.
     */
    SQL db;
    private TextView textView;
    KeyguardManager key;
    FingerprintManager print;
    /**
     * Set up in CheckValues; the success path of makeLoginRequest writes through editorSessione,
     * so CheckValues has to run before any login, and onCreate makes sure it does.
     */
    private SharedPreferences sessione;
    private SharedPreferences.Editor editorSessione;
    public MyVolleyRequestHandler myRequestHandler;
    //variabile usata per mostrare il dialogo appena viene avviata la richiesta del servizio web e viene tolta quando c'è risposta
    ProgressDialog progDailog;
    Toolbar toolbar;
    /**
     * Hashed with SHA-256 by value2hash256 and sent as the hex "ast" field in both request
     * payloads.
     */
    private String ast="YOUR_AST_SECRET";
    private String tsa="YOUR_TSA_SECRET";
    /**
     * Read only by makeLoginRequest to build its return value; nothing in this class assigns it.
     */
    public String currentCloudCodeSelected="";
    /**
     * Set by makeLoginRequest to the email it actually sends, either the typed one or the one
     * stored in SQL.
     */
    private String currentUser="";
    private String currentMd5Pwd="";
    public String currejtCC="";
    /**
     * MD5 hex of the password that the last makeLoginRequest call sent.
     */
    private String currentCloudPwd="";
    private String clCloudPwd="";
    /**
     * FCM token: loaded from SQL in onCreate, replaced by the Firebase result when empty, reloaded
     * by makeLoginRequest and displayed by onClickCloudIcon.
     */
    private String token="";
    /**
     * Tap counter for the cloud icon; it goes back to zero on the 27th tap.
     */
    private int countIconpress=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyVolleyRequestHandler.getInstance(getApplicationContext());
        setContentView(R.layout.forgot_pwd);

        TextView msgWarning = findViewById(R.id.cloud_warning);

        Boolean isActiveNetwork=false;
        // Listens for connectivity broadcasts for the activity's lifetime; the matching unregister
        // call is in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.setPriority(100);
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, filter);

        db = new SQL(this);
        token=db.getFcmToken();

        // Turning null into an empty string lets the following test rely on isEmpty without a null
        // check.
        if (token==null){
            token="";
        }
        if (token==null || token.isEmpty()) {
            // Firebase is asked only when SQL has no token. The listener runs after db has been
            // closed further down, so it opens its own SQL instance to save the token.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // On failure the token stays empty and nothing is saved, so the next
                            // onCreate asks Firebase again.
                            if (!task.isSuccessful()) {
                                Log.w("Firebase", "getInstanceId failed", task.getException());
                                return;
                            }
                            // Get new Instance ID token
                            token = task.getResult().getToken();
                            // Log and store
                            Log.d("Firebase", "token received");
                            SQL db = new SQL(CloudAccess.this);
                            db.updateFCMToken(token);
                            db.close();
                        }
                    });
        }

        // Closes the instance used to read the token; CheckValues opens a fresh one.
        db.close();
        CheckValues();


    }

    /**
     * Counts taps on the cloud icon. On the 27th tap it shows the current FCM token in the
     * cloud_warning view and starts counting from zero again.
     */
    public void onClickCloudIcon(View view){
        countIconpress=countIconpress+1;
        if (countIconpress==27){
            TextView msgWarning = findViewById(R.id.cloud_warning);
            msgWarning.setVisibility(View.VISIBLE);
            msgWarning.setText(token);
            countIconpress=0;
        }
    }



    /**
     * Uses a full match against Registrazione's pattern, so any extra text before or after a valid
     * address makes it fail.
     */
    private boolean checkEmail(String email) {
        return Registrazione.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Called once from onCreate. It opens db, binds the session preferences and attaches the
     * keyboard and button handlers that all lead to actionDone.
     */
    private void CheckValues() {
        db = new SQL(this);
        final Button btnLogin = (Button) findViewById(R.id.cloud_loginweb_button);
        final TextView txtEmail = (TextView) findViewById(R.id.txtEmailClLogin);
        final TextView txtPass = (TextView) findViewById(R.id.txtPassClLogin);
        final TextView lblfail = (TextView) findViewById(R.id.lblLoginClFail);

        key = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        String valoreSessione = "";
        // Sessione holds the time of the last successful login in epoch seconds, as written by
        // makeLoginRequest; an empty string means no login has been recorded.
        valoreSessione = sessione.getString("Sessione", "");
        long currentTime = System.currentTimeMillis() / 1000L;
        Log.e("Time: ", valoreSessione + "    " + String.valueOf(currentTime));
        if (!valoreSessione.equals("")) {
            // Long.valueOf throws NumberFormatException for a non-numeric value. Example: a stored
            // 1000 gives endDate 1180, a 180-second window.
            long startDate = Long.valueOf(valoreSessione);
            long endDate = startDate + 180;
            boolean isValid = currentTime < endDate;
            isValid = currentTime == endDate;
            isValid = currentTime > endDate;
        }

        sessione.getBoolean("Logout", false);

        //premendo avanti sulla tastiera si passa alla password
        txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions leaves them to the system's default handling.
                boolean handled = false;
                //premendo enter su tastiera
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    txtPass.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        //premendo enter in password effettua il login direttamente
        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                //premendo enter su tastiera
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Goes through the same path as the login button, so both entry points are
                    // validated the same way.
                    actionDone();
                    handled = true;
                }
                return handled;
            }
        });

        //premendo sul tasto login si ve a vedere i valori inseriti dall'utente è corretto
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDone();
            }

        });

    }

    /**
     * Validates in order: both fields non-empty, then email format, then email present in local
     * SQL. Only when all three pass does it send the cloud request; each failure shows its own
     * message in lblLoginClFail.
     */
    public void actionDone() {
        final Button btnLogin = (Button) findViewById(R.id.cloud_loginweb_button);
        final TextView txtEmail = (TextView) findViewById(R.id.txtEmailClLogin);
        final TextView txtPass = (TextView) findViewById(R.id.txtPassClLogin);
        final TextView lblfail = (TextView) findViewById(R.id.lblLoginClFail);
        String valore = txtEmail.getText().toString(); //mail
        String valore2 = txtPass.getText().toString(); //password

        if (valore == null) {
            valore = "";
        }
        if (valore2 == null) {
            valore2 = "";
        }
        // The empty check comes first so the email pattern is only tested on non-empty text. The
        // soft keyboard is hidden so the error label can be seen.
        if (valore.isEmpty() || valore2.isEmpty()) {
            lblfail.setText(R.string.login_fail);
            lblfail.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPass.getWindowToken(), 0);
        } else {
            //controllo che l'email sia scritta in modo corretto
            if (checkEmail(valore) != true) {
                lblfail.setText(R.string.notvalid_email);
                lblfail.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtPass.getWindowToken(), 0);

            } else {
                //EFFETTUO IL LOGIN SOLO SE IL DB HA L'E-MAIL INSERITA NELL'APPOSITO CAMPO
                //altrimenti il programma non si avvia
                SQL db = new SQL(this);
                // Login is attempted only for an email already stored locally; any other email
                // shows cloud_user_error and sends no request.
                boolean isExists = db.isUserNameCloudExists(valore);
                db.close();
                if (isExists) {
                    // resetPwd is false, so the typed email and password are used as given. The
                    // returned boolean is not used here.
                    Boolean ok = makeLoginRequest(txtEmail.getText().toString(), txtPass.getText().toString(), false);
                } else {
                    lblfail.setVisibility(View.VISIBLE);
                    lblfail.setText(getString(R.string.cloud_user_error));
                }
            }
        }
    }

    //funzione che mi calcola la stringa md5 della password
    public static String md5(String message) {
        // Produces lowercase hex with two digits per byte, which is 32 characters for MD5. The
        // input is encoded with the platform default charset. If NoSuchAlgorithmException is
        // caught, the empty string is returned.
        String digest = "";
        try {
            //Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            //Add password bytes to digest
            md.update(message.getBytes());
            //Get the hash's bytes
            byte[] bytes = md.digest();
            //This bytes[] has bytes in decimal format;
            //Convert it to hexadecimal format
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff";
                // without the mask toHexString would return "ffffffff".
                String s = Integer.toHexString(bytes[i] & 0xFF);
                // Pads single-digit values: byte 10 gives "a", which becomes "0a".
                while (s.length() < 2)
                    s = "0" + s;
                sb.append(s);
            }
            //Get complete hashed password in hex format
            digest = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Converts recursively. Nested objects become nested Maps, and arrays are copied into new
     * JSONArray instances by reparsing their text. Other values, such as numbers, strings and
     * JSONObject.NULL, are stored exactly as get returns them.
     */
    public static Map<String, Object> toHashMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = new JSONArray(value.toString());
            } else if (value instanceof JSONObject) {
                value = toHashMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Flattens one level only, calling toString on every value. For example {"A1":"Casa","B2":3}
     * gives A1 mapped to "Casa" and B2 mapped to "3", and a nested object is stored as its JSON
     * text.
     */
    public static ArrayMap<String, String> toMap(JSONObject object) throws JSONException {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        Iterator keys1 = object.keys();
        while (keys1.hasNext()) {
            String key = (String) keys1.next();
            String value = object.get(key).toString();
            map.put(key, value);
        }
        return map;
    }

    //login al cloud: se resetPwd è true e mancano utente o password si usano quelli salvati nel db
    public boolean makeLoginRequest(final String currentUser, final String pwd, Boolean resetPwd) {

        // Held in a final local so the asynchronous listeners can still write to the label after
        // this method has returned.
        final TextView failPass = findViewById(R.id.lblLoginClFail);
        JSONObject jsonPayload = new JSONObject();

        // st is the 64-character SHA-256 hex of ast, sent as the "ast" field.
        String st=value2hash256(ast);
        String getCodesEndPoint = RestApiCalls.getCloudBaseUrl() + "/desktop/appauthuser";

        try {
            db = new SQL(CloudAccess.this);
            db.getCloudCodesAssigned();
            token=db.getFcmToken();
            String currentNr = db.getNr();

            String strSq=db.getActiveSystem();
            String localUserName = (currentUser==null)? "": currentUser;
            String localPassword = (pwd==null)? "": pwd;
            // With resetPwd true and a blank user or password, it switches to the stored email for
            // the current Nr and the stored password for the active system. That password is
            // hashed with MD5 just like a typed one.
            if ((localUserName.isEmpty() || localPassword.isEmpty()) && resetPwd){
                this.currentUser=db.getCloudEmail(currentNr);
                currentCloudPwd=md5(db.getCloudPwd(strSq, this));
            }else{
                this.currentUser=localUserName;
                currentCloudPwd=md5(localPassword);
            }
            // The payload has four fields: user, pwd as 32-character MD5 hex, fcm and ast as
            // 64-character SHA-256 hex.
            jsonPayload.put("user",this.currentUser);
            jsonPayload.put("pwd",currentCloudPwd);
            jsonPayload.put("fcm",token);
            jsonPayload.put("ast",st);

            // The same JSON text as jsonPayload; getBody sends it as UTF-8 bytes.
            final String requestBody = jsonPayload.toString();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, getCodesEndPoint, jsonPayload,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // progDailog is assigned after the request is queued. Volley delivers
                            // this callback on the main thread once this method has returned, so
                            // the dialog exists by then.
                            progDailog.dismiss();
                            Map<String, String> arrayCodeDesc = new ArrayMap<>();
                            try {
                                // A missing codes_descs key throws JSONException. The map then
                                // stays empty, and the empty-map check below shows the error.
                                arrayCodeDesc = toMap((JSONObject) response.get("codes_descs"));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // An empty code map counts as a rejected login: the error is shown and
                            // the screen stays open.
                            if (arrayCodeDesc.size()==0){
                                failPass.setText(getString(R.string.login_cloud_error));
                                failPass.setVisibility(View.VISIBLE);
                                return;
                            }

                            if (arrayCodeDesc.size() >= 1) {
                                // Clears the Logout flag, then stores the current time in epoch
                                // seconds under Sessione, which CheckValues reads back on the next
                                // start.
                                editorSessione.putBoolean("Logout", false);
                                editorSessione.apply();
                                sessione = getSharedPreferences("Session", MODE_PRIVATE);
                                editorSessione = sessione.edit();
                                editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000L));
                                editorSessione.apply();

                                int firstMode=db.getFirstAppMode();
                                db.close();

                                // getFirstAppMode returning 0 opens MenuProg and any other value
                                // opens MenuProgCloud. In both cases this activity finishes, so
                                // Back does not return to the login form.
                                if (firstMode==0) {
                                    Intent intent = new Intent(getApplicationContext(), MenuProg.class);
                                    startActivity(intent);
                                    CloudAccess.this.finish();
                                }
                                else{
                                    Intent intent = new Intent(getApplicationContext(), MenuProgCloud.class);
                                    startActivity(intent);
                                    CloudAccess.this.finish();
                                }
                            } else {
                                failPass.setVisibility(View.VISIBLE);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Reached on network or HTTP failures and also on a ParseError from
                            // parseNetworkResponse. It dismisses the dialog and shows the generic
                            // cloud error.
                            Log.e("VOLLEY", error.toString());
                            progDailog.dismiss();
                            failPass.setText(getString(R.string.login_cloud_error));
                            failPass.setVisibility(View.VISIBLE);
                        }
                    }){
                @Override
                public byte[] getBody() {
                    try {
                        // Sends the captured JSON text as UTF-8 bytes, matching the charset
                        // declared in getBodyContentType.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // Decodes the body with the charset found in the response headers. Invalid
                        // JSON becomes a ParseError, which Volley routes to onErrorResponse
                        // instead of onResponse.
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(new JSONObject(jsonString),
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                    catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    }
                    catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

            };
            // The handler is looked up lazily with the application context, so the queue is not
            // tied to this activity.
            if (myRequestHandler == null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(getApplicationContext());
            myRequestHandler.addToRequestQueue(jsObjRequest);

            progDailog = new ProgressDialog(this);
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling only hides the dialog; nothing here cancels the queued request, so its
            // callback still runs.
            progDailog.setCancelable(true);
            progDailog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the instance opened at the start, even when JSONException stops the payload
            // from being built.
            db.close();
        }
        // The result reflects currentCloudCodeSelected at call time, not the login outcome, which
        // arrives later in onResponse.
        Boolean result=false;
        if (currentCloudCodeSelected==null || currentCloudCodeSelected.isEmpty()){
            result=false;
        }else{
            result=true;
        }
        return result;
    }

    /**
     * Uses the same request flow as makeLoginRequest against /desktop/appgetnots, adding a code
     * field. It sends pwd exactly as passed unless resetPwd substitutes the stored MD5-hashed
     * password. It does not touch currentUser or currentCloudPwd, and it returns true whenever it
     * completes.
     */
    public boolean getNotsRequest(final String currentUser, final String pwd,String code,Boolean resetPwd) {

        // Errors from this request are shown in cloud_warning, not in lblLoginClFail.
        final TextView msgFail = findViewById(R.id.cloud_warning);
        JSONObject jsonPayload = new JSONObject();

        String lastAst=value2hash256(ast);
        String getCodesEndPoint = RestApiCalls.getCloudBaseUrl() + "/desktop/appgetnots";

        try {
            db = new SQL(CloudAccess.this);
            String fcmToken=db.getFcmToken();
            // Final so the response callback updates the rows of the same Nr that was read here.
            final String currentNr = db.getNr();

            String strSq=db.getActiveSystem();
            String localUserName = (currentUser==null)? "": currentUser;
            String localPassword = (pwd==null)? "": pwd;
            //se mancano utente o password si usano quelli salvati nel db
            if ((localUserName.isEmpty() || localPassword.isEmpty()) && resetPwd){
                localUserName=db.getCloudEmail(currentNr);
                localPassword=md5(db.getCloudPwd(strSq, this));
            }
            jsonPayload.put("user",localUserName);
            jsonPayload.put("pwd",localPassword);
            jsonPayload.put("fcm",fcmToken);
            jsonPayload.put("ast",lastAst);
            jsonPayload.put("code",code);

            final String requestBody = jsonPayload.toString();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, getCodesEndPoint, jsonPayload,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progDailog.dismiss();
                            Map<String, Object> arrayCodeDesc = new HashMap<>();
                            try {
                                // The nots object is converted to a map and stored as its toString
                                // text, such as {k1=v1, k2=v2}, in HashMap order. flagnots and
                                // flagsound must be JSON integers; otherwise the cast throws
                                // ClassCastException, which is caught below.
                                arrayCodeDesc = toHashMap((JSONObject) response.get("nots"));
                                Integer flagnots=(Integer) response.get("flagnots");
                                Integer flagsound=(Integer) response.get("flagsound");
                                String nameSound=(String)response.get("base_sound");
                                String nots=arrayCodeDesc.toString();
                                String sound=(String)response.get("alarm_sound");

                                db = new SQL(CloudAccess.this);
                                // All three updates are keyed by currentNr and run only after
                                // every field has been read successfully.
                                db.updateNotificheAbilitate(nots, currentNr);
                                db.updateFlagNotifiche(flagnots, currentNr);
                                db.updateFlagSuono(flagsound, currentNr);
                                db.close();
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Notifiche opens after every successful HTTP response, even when
                            // parsing failed above.
                            Intent intent = new Intent(getApplicationContext(), Notifiche.class);
                            startActivity(intent);
                            CloudAccess.this.finish();


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("VOLLEY", error.toString());
                            progDailog.dismiss();
                            msgFail.setText(getString(R.string.login_cloud_error));
                            msgFail.setVisibility(View.VISIBLE);
                        }
                    }){
                @Override
                public byte[] getBody() {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        return com.android.volley.Response.success(new JSONObject(jsonString),
                                HttpHeaderParser.parseCacheHeaders(response));
                    }
                    catch (UnsupportedEncodingException e) {
                        return com.android.volley.Response.error(new ParseError(e));
                    }
                    catch (JSONException je) {
                        return com.android.volley.Response.error(new ParseError(je));
                    }
                }
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

            };
            if (myRequestHandler == null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(getApplicationContext());
            myRequestHandler.addToRequestQueue(jsObjRequest);

            progDailog = new ProgressDialog(this);
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        return true;
    }

    //mostro l'interfaccia per mettere il fingerprint e leggere l'impronta digitale
    private void showFingerPrint() {

        // Handles the fingerprint dialog's results. Only success, failure and errors do anything;
        // the remaining hooks are empty.
        final AuthenticationCallback authenticationCallback = new AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, final CharSequence errString) {
                // Logs every error; a cancellation error is logged a second time.
                Log.e("erro", "auth error " + errorCode + " " + errString);

                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    Log.e("erro", "auth error " + errorCode + " " + errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            }

            @Override
            public void authenticationCanceledByUser() {
                Log.e("cancel", "auth cancel");
            }

            @Override
            public void onAuthenticationSucceeded() {
                //AUTENTICAZIONE RIUSCITA
                db=new SQL(CloudAccess.this);
                // On success it reads the Nr, the active system and that system's stored cloud
                // password from SQL, then closes db.
                String currentNr=db.getNr();
                String strSql=db.getActiveSystem();
                String cloudAccessstr=db.getCloudPwd(strSql,CloudAccess.this);
                db.close();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match shows a long toast.
                Toast.makeText(getApplicationContext(), getString(R.string.fingerprint_not_recognised), Toast.LENGTH_LONG).show();
            }

            @Override
            public void fingerprintAuthenticationNotSupported() {

            }

            @Override
            public void hasNoFingerprintEnrolled() {

            }
        };

        //Show the dialog
        FingerprintDialogBuilder builder = new FingerprintDialogBuilder(this)
                .setTitle(R.string.fingerprint)
                .setSubtitle(nome + getString(R.string.finger_pp))
                .setDescription(R.string.fingerprint_desc)
                .setNegativeButton(R.string.use_pass);
        // Shown through the support FragmentManager. The subtitle is nome followed by the
        // finger_pp text, so an empty nome shows only that text.
        builder.show(getSupportFragmentManager(), authenticationCallback);
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and writes them as lowercase hex, 64 characters for 32
     * bytes. Single-digit values get a leading zero, so byte 5 becomes "05".
     */
    private String value2hash256(String reseved){
        //Creating MessageDigest object
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //calling digest method of the object passing bytes method and passing string to it
        byte[] encodedhash = digest.digest(reseved.getBytes(StandardCharsets.UTF_8));

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < encodedhash.length; i++) {
            String hex = Integer.toHexString(0xff & encodedhash[i]);
            if(hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    //rimuove il receiver di rete
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // networkReceiver is null only if onCreate did not get as far as registering it, and
        // unregistering a receiver that was never registered would throw.
        if (networkReceiver!=null){
            unregisterReceiver(networkReceiver);
        }
    }
}
