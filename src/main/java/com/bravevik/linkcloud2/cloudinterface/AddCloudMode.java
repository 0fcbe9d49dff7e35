/*
 * Links the app to a cloud account: it reads the stored cloud code and email from the local SQL
 * store, collects an email and password, and sends one of two JSON requests through Volley. With
 * no cloud code stored, actionDone goes to makeLoginRequest, whose response lists the codes the
 * account may use. Codes already assigned on this device are dropped. If exactly one code is left
 * it is saved at once; if there are several, createDialog lets the user pick one. Saving a code
 * also stores the user and password and sets app mode 2, then calls getNotsRequest. On success
 * getNotsRequest starts a JWT exchange, fires two bearer-token requests whose callbacks update the
 * system type and permissions, and opens ChangeMainMode. The steps share the db field, the
 * progress dialog and the current user and password fields, so each callback depends on what the
 * earlier step stored there.
 */
package com.bravevik.linkcloud2.cloudinterface;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.NetworkReceiver;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.Registrazione;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.VolleyResponseListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the cloud-link form; every network step is queued with Volley and continues in
 * listener callbacks on this instance, so state passes between steps through instance fields
 * rather than return values.
 */
public class AddCloudMode extends AppCompatActivity {
    /**
     * Reassigned to a new SQL instance by onCreate, CheckValues, the dialog's positive button,
     * makeLoginRequest and getNotsRequest, so a callback that reads db sees whichever instance was
     * assigned most recently.
     */
    SQL db;
    /**
     * Registered in onCreate for connectivity broadcasts; onDestroy unregisters it only when this
     * reference is non-null.
     */
    private NetworkReceiver networkReceiver = null;
    private boolean ricordami = false;
    private SharedPreferences sessione;
    private SharedPreferences.Editor editorSessione;
    private KeyStore keyStore;

    private Cipher cipher;
    static ImageView helpIcon;

    KeyguardManager key;
    FingerprintManager print;
    int app_mode;
    private TextView textView;
    public String nome = "";
    /**
     * Hashed with SHA-256 by value2hash256 and sent as the "ast" field in both the login and the
     * notification payloads.
     */
    private String ast = "AST_SECRET_PLACEHOLDER";
    private String tsa = "TSA_SECRET_PLACEHOLDER";

    /**
     * Empty means no code has been chosen yet, which makes actionDone log in instead of fetching
     * notifications; it is set from the db in onCreate, from the picker, or from a single-code
     * login response.
     */
    public String currentCloudCodeSelected = "";
    /**
     * Set by makeLoginRequest and read later by the dialog and single-code paths when they save
     * the user and call getNotsRequest.
     */
    private String currentUser = "";
    /**
     * currentCloudPwd, filled in by makeLoginRequest, holds the 32-character MD5 hex of the
     * password and is what getNotsRequest receives after a login.
     */
    private String currentMd5Pwd = "";
    public String currejtCC = "";
    private String currentCloudPwd = "";
    /**
     * Holds the password exactly as typed; actionDone sets it, and updateCloudPwd stores this
     * value, not the hash.
     */
    private String clCloudPwd = "";
    /**
     * FCM token loaded from the db in onCreate and, if empty, filled in by the Firebase callback;
     * onClickCloudIcon displays it.
     */
    private String token = "";

    Toolbar toolbar;
    public MyVolleyRequestHandler myRequestHandler;
    /**
     * Created and shown right after each request is queued; the success and error listeners of
     * that request both dismiss it.
     */
    ProgressDialog progDailog;


    static String email;
    static String pass;
    static String system;
    static String prefix;
    static String nr;
    static String name;
    static boolean sms_enabled ;
    static String name_system;
    static boolean enable_finger;
    static boolean aggiunta_centrale;
    static String chiave;
    static String nr_nopre;

    /**
     * Kept as the opposite of cloud_disabled by the switch listener; both are static, so they are
     * shared by every instance of this activity.
     */
    static boolean cloudEnabled = true;
    static boolean cloud_disabled;
    static Switch cloudSwitch;

    static LinearLayout disable_cloud_layout;

    static LinearLayout cloudcodearea;
    static LinearLayout layout_user_id_cloud;
    static LinearLayout layout_password_cloud;

    /**
     * Counts taps on the cloud icon; onClickCloudIcon resets it to zero after the 27th tap.
     */
    private int countIconpress = 0;

    public String current_cloud_code = "";

    private String cleanPwd = "";

    /**
     * Sends the JWT authentication request and the two bearer-token requests that getNotsRequest
     * fires after a successful notification fetch.
     */
    final RestApiCalls myRestAPI = new RestApiCalls();

    /**
     * JWT from the authentication response; the last-status request uses it as its bearer token.
     */
    public String current_token="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //** SHOW CONTENT ***//

        MyVolleyRequestHandler.getInstance(getApplicationContext());

        // Must run before any findViewById call below, because those lookups read the layout
        // inflated here.
        setContentView(R.layout.add_cloud_intf_layout);

        // This single warning TextView is shared by the help icons, the long-press copy and every
        // validation and error message on this screen.
        final TextView failPass = (TextView) findViewById(R.id.cloud_warning);

        getIntent().getExtras();

        //*** DATABASE SQL ***
        db = new SQL(this);



        // The switch and layout views are stored in static fields because the switch listener
        // changes them and the other methods read them.
        cloudSwitch = (Switch) findViewById(R.id.switch_disable_cloud);

        helpIcon = (ImageView) findViewById(R.id.icon_help_cloud);

        layout_user_id_cloud = (LinearLayout) findViewById(R.id.layout_user_id_cloud);
        layout_password_cloud = (LinearLayout) findViewById(R.id.layout_password_cloud);
        disable_cloud_layout = (LinearLayout) findViewById(R.id.disable_cloud_layout);
        cloudcodearea =  (LinearLayout) findViewById(R.id.cloudcodearea);

        //** PASSAGGIO AL CLOUD CODE ***//

        currentCloudCodeSelected = db.getCloudCode();

        EditText txtcc = (EditText) findViewById(R.id.cloud_code_edittext);

        // The code area is only made visible when the db already holds a cloud code; otherwise it
        // keeps its layout default.
        if (currentCloudCodeSelected!=null && !currentCloudCodeSelected.equals("")) {
            cloudcodearea.setVisibility(View.VISIBLE);
            txtcc.setText(currentCloudCodeSelected);
        }

        //**** SWITCH LOGIC ****//

        disable_cloud_layout.setVisibility(View.INVISIBLE);

        // Shows a cancelable dialog explaining the disable-cloud option; its OK button has an
        // empty handler and only closes the dialog.
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(AddCloudMode.this);

                builder.setCancelable(true);
                builder.setMessage(AddCloudMode.this.getString(R.string.disable_cloud_info));

                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        // When checked, hides the user and password rows and marks cloud as disabled; when
        // unchecked, shows them again and restores the flags. It reads cloudSwitch.isChecked(),
        // which matches the isChecked argument.
        cloudSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(cloudSwitch.isChecked()){
                    layout_user_id_cloud.setVisibility(View.INVISIBLE);
                    layout_password_cloud.setVisibility(View.INVISIBLE);
                    cloud_disabled = true;
                    cloudEnabled = false;
                }else{
                    layout_user_id_cloud.setVisibility(View.VISIBLE);
                    layout_password_cloud.setVisibility(View.VISIBLE);
                    cloud_disabled = false;
                    cloudEnabled = true;
                }
            }
        });

        //**** HELP BUTTONS ****//

        ImageView chip_cloud_img_help = (ImageView) findViewById(R.id.chip_cloud_code);
        // Each help icon writes its hint into the shared warning view instead of opening a dialog;
        // tapping the email or password field hides it again.
        chip_cloud_img_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failPass.setText(R.string.cloud_chip_help);
                failPass.setVisibility(View.VISIBLE);
            }
        });

        final ImageView user_cloud_img_help = (ImageView) findViewById(R.id.user_cloud_img_help);
        user_cloud_img_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failPass.setText(R.string.cloud_user_help);
                failPass.setVisibility(View.VISIBLE);
            }
        });

        final ImageView pass_cloud_img_help = (ImageView) findViewById(R.id.pass_cloud_img_help);
        pass_cloud_img_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password help shows the same string resource as the user help.
                failPass.setText(R.string.cloud_user_help);
                failPass.setVisibility(View.VISIBLE);
            }
        });

        //** FCM TOKEN RETRIEVAL ***//

        final ImageView icon_push = (ImageView) findViewById(R.id.cloudIcon);

        // Copies whatever the warning view shows to the clipboard with the label "fcm". After
        // onClickCloudIcon has put the token into that view, this is how the token can be copied
        // out.
        icon_push.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                String cp = failPass.getText().toString();

                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("fcm",cp);
                clipboard.setPrimaryClip(clip);



                return true;
            }
        });

        //*** NETWORK RECEIVER FOR INTERNET CONNECTION LOSS ***

        IntentFilter intentFilterCONNECTIVITY = new IntentFilter();
        // Listens for connectivity changes with priority 100; onDestroy must unregister it or the
        // receiver outlives the activity.
        intentFilterCONNECTIVITY.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilterCONNECTIVITY.setPriority(100);
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, intentFilterCONNECTIVITY);

        //** FORMATTING ***//
        if (nome == null || nome.isEmpty())
            nome = db.getEmail();

        // Pre-fills the email field from the stored email only when one exists, so the user does
        // not have to type it again.
        if (nome != null && !nome.isEmpty())
            ((TextView) findViewById(R.id.user_id_cloud_etxt)).setText(nome);

        token = db.getFcmToken();

        // The null check turns a missing db token into an empty string, so the next test covers
        // both cases.
        if (token == null)
            token = "";

        if (token==null || token.isEmpty()) {
            // Asks Firebase for a token only when none is stored; the result arrives later, after
            // onCreate has returned.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // On failure the token stays empty, and requests built before a later
                            // success send an empty "fcm" value.
                            if (!task.isSuccessful()) {
                                Log.w("Firebase", "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            token = task.getResult().getToken();

                            // Log
                            String msg = token;
                            Log.d("Firebase", msg);


                            //***DATABASE SQL***
                            SQL db = new SQL(AddCloudMode.this);
                            db.updateFCMToken(token);
                            db.close();
                        }
                    });
        }

        db.close();

        // Reopens the db and attaches the field and button listeners that lead to actionDone.
        CheckValues();
    }

    public void onClickCloudIcon(View v) {
        countIconpress += 1;

        // Shows the token only on the 27th tap. For example, taps 1 to 26 do nothing, tap 27 shows
        // the token and resets the count, and tap 28 counts as 1.
        if (countIconpress == 27) {
            TextView tv = (TextView) findViewById(R.id.cloud_warning);
            tv.setVisibility(View.VISIBLE);
            tv.setText(token);
            countIconpress = 0;
        }
    }


    /**
     * Builds a MaterialDialog with a NumberPicker of cloud codes. Picker index i stands for
     * myCloud_codes.keyAt(i), so the map must not change between building the dialog and pressing
     * the positive button.
     */
    public MaterialDialog createDialog(final Context context, final ArrayMap<String,String> myCloud_codes) {
        MaterialDialog dialog = new MaterialDialog.Builder(AddCloudMode.this)
                .title(getString(R.string.cp_selection))
                .customView(R.layout.cloudcodeselector_form, true)
                .positiveText(getString(R.string.dialog_pos_storico))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The picker value is an index from 0 to size-1, which keyAt maps back to
                        // the code shown at that position.
                        NumberPicker np = (NumberPicker) dialog.getCustomView().findViewById(R.id.cloudcodepicker);
                        int value = np.getValue();
                        currentCloudCodeSelected = myCloud_codes.keyAt(value);

                        db = new SQL(AddCloudMode.this);

                        String nr = db.getNr();
                        String system = db.getActiveSystem();

                        // SETTIAMO IL CLOUDCODE AL NUMERO DI TELEFONO ASSOCIATO ALL'UTENTE
                        db.updateCloudCode(currentCloudCodeSelected,nr);

                        // SALVIAMO IL SETTING DELL'UTENTE (CPCODE,PWD,USERNAME)
                        db.updateCloudUser(currentUser,nr);
                        // Stores the typed password kept in clCloudPwd, passing the context given
                        // to createDialog.
                        db.updateCloudPwd(clCloudPwd,system,context);


                        // ATTIVIAMO LA MODALITA' CLOUD --> 2
                        db.updateEnabledAppMode(2,system);

                        db.close();

                        // Continues with the user and MD5 password from the login that produced
                        // this list; local is false, so the stored credentials are not used as a
                        // fallback.
                        getNotsRequest(currentUser,currentCloudPwd,currentCloudCodeSelected,false);
                    }
                }).build();

        NumberPicker np = (NumberPicker) dialog.getCustomView().findViewById(R.id.cloudcodepicker);

        String[] cloudcodedesc = new String[myCloud_codes.size()];

        for(int i=0;i<myCloud_codes.size();i++) {

            String desc = myCloud_codes.valueAt(i);

            // Descriptions are cut to 25 characters. For example, key "X1" with a 30-character
            // description becomes "X1 " followed by its first 25 characters.
            if (desc.length()>25) {
                desc = desc.substring(0,25);
            }

            cloudcodedesc[i]=myCloud_codes.keyAt(i)+" "+desc;
        }

        np.setMinValue(0);
        // makeLoginRequest only calls this with at least two codes, so the maximum is at least 1;
        // an empty map would give a maximum of -1.
        np.setMaxValue(myCloud_codes.size() - 1);
        np.setDisplayedValues(cloudcodedesc);

        return dialog;
    }

    private boolean checkEmail(String email) {
        // Uses matches(), so the whole string must fit the registration email pattern, not just
        // part of it.
        return Registrazione.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    private void CheckValues() {
        db = new SQL(this);
        final TextView failPass = (TextView) findViewById(R.id.cloud_warning);
        final Button buttonAdd = (Button) findViewById(R.id.cloud_login_button);
        final TextView txtEmail = (TextView) findViewById(R.id.user_id_cloud_etxt);
        final TextView txtPass = (TextView) findViewById(R.id.pass_cloud_etext);

        key = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // Tapping either field hides any warning currently shown.
        txtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failPass.setVisibility(View.INVISIBLE);
            }
        });

        txtPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failPass.setVisibility(View.INVISIBLE);
            }
        });
    

        //**** Gestione SHARED PREFERENCES - un po rudimentale - vedere qui soltanto LOGOUT *****

        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        String sess = sessione.getString("Sessione", "");

        long tempoAttuale, tempoSessione;

        Log.e("Time: ", sess + "    " + String.valueOf(System.currentTimeMillis() / 1000));

        // An empty "Sessione" value means no session timestamp is stored, and the comparison is
        // skipped.
        if (!sess.equals("")) {
            tempoAttuale = System.currentTimeMillis() / 1000;
            tempoSessione = Long.valueOf(sess) + 180;

            if (tempoAttuale < tempoSessione) {

            } else if (tempoAttuale == tempoSessione) {

            } else {

            }
        }

        sessione.getBoolean("Logout", false);


        txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                boolean handled = false;
                // The IME Next action moves focus from the email field to the password field.
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    txtPass.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                boolean handled = false;

                // The IME Done action on the password field submits the same way as the login
                // button.
                if (id == EditorInfo.IME_ACTION_DONE) {

                    actionDone();
                    handled = true;
                }
                return handled;
            }
        });

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDone();
            }
        });
    }


    /**
     * Checks for empty fields first, then the email format. On either failure it shows the
     * warning, hides the keyboard and stops. Otherwise it picks login or notification fetch based
     * on currentCloudCodeSelected.
     */
    public void actionDone() {
        final TextView failPass = (TextView) findViewById(R.id.cloud_warning);
        final Button buttonAdd = (Button) findViewById(R.id.cloud_login_button);
        final TextView txtEmail = (TextView) findViewById(R.id.user_id_cloud_etxt);
        final TextView txtPass = (TextView) findViewById(R.id.pass_cloud_etext);

        String user = txtEmail.getText().toString();
        String pass = txtPass.getText().toString();

        if (user == null)
            user = "";

        if (pass == null)
            pass = "";

        // For example, a valid email with an empty password shows login_fail, not notvalid_email,
        // because the empty check runs first.
        if (user.isEmpty() || pass.isEmpty()) {
            failPass.setText(R.string.login_fail);
            failPass.setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPass.getWindowToken(), 0);

            return;

        }

        if (!checkEmail(user)) {
            failPass.setText(R.string.notvalid_email);
            failPass.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPass.getWindowToken(), 0);
            return;
        }

        //*** LOGICA PER VERIFICARE CHE NON ABBIAMO CLOUDCODE ***//

        String cc = currentCloudCodeSelected;

        // With no code chosen it logs in to list codes; with a code it skips login and fetches
        // notifications for that code.
        if (cc == null || cc.isEmpty()) {
            //LOGIN

            clCloudPwd = txtPass.getText().toString();
            // Passes the typed password as is; makeLoginRequest hashes it with md5 before sending.
            makeLoginRequest(txtEmail.getText().toString(), txtPass.getText().toString(), false);

        } else {
            //GET NOTS

            clCloudPwd = txtPass.getText().toString();
            // Hashes here because getNotsRequest sends the pwd it receives without hashing, except
            // in its local fallback.
            getNotsRequest(txtEmail.getText().toString(), md5(txtPass.getText().toString()), currentCloudCodeSelected, false);
        }

    }

    /**
     * Returns 32 lowercase hex characters, or an empty string if MD5 is unavailable. getBytes()
     * uses the platform default charset, so the same text always hashes the same way on a given
     * device.
     */
    public static String md5(String s) {
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads each byte to two digits. For example, byte 0x0A gives "a", which becomes
                // "0a"; without the padding the hex string would be shorter and ambiguous.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Converts nested JSONObjects into maps recursively. JSONArrays are re-parsed from their text,
     * but objects inside them are not converted. Other values such as numbers and strings are
     * stored as they are.
     */
    public static Map<String, Object> toHashMap(JSONObject object)
            throws JSONException {
        Map<String, Object> map = new HashMap();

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
     * Flattens one level: every value becomes its toString() text, so a nested object becomes its
     * JSON string. ArrayMap keeps keys ordered by hash code, so keyAt order, and therefore picker
     * order, follows that ordering rather than the JSON order.
     */
    public static ArrayMap<String, String> toMap(JSONObject object) throws JSONException {
        ArrayMap<String, String> map = new ArrayMap();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = object.get(key).toString();

            map.put(key, value);
        }
        return map;
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
     */
    private String value2hash256(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] hashInBytes = md.digest(input.getBytes(StandardCharsets.UTF_8));

        // Bytes to hexadecimal
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < hashInBytes.length; i++) {
            String hex = Integer.toHexString(0xff & hashInBytes[i]);
            // Pads a single hex digit with a leading zero. For example, byte 0x05 gives "5", which
            // becomes "05", so every byte adds exactly two characters.
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }

        // Get complete hash in hexadecimal format
        return sb.toString();
    }

    /**
     * Queues the login POST and returns before the response arrives. The boolean therefore
     * reflects currentCloudCodeSelected as it was before this request; coming from actionDone that
     * code is empty, so the result is false.
     */
    public boolean makeLoginRequest(String user, String pwd, Boolean local) {
        final TextView failPass = (TextView) findViewById(R.id.cloud_warning);

        JSONObject jsonPayload = new JSONObject();

        String URL = RestApiCalls.getCloudBaseUrl() + "/desktop/appauthuser";

        String astHash = value2hash256(ast);


        try {
            db = new SQL(this);

            // Captured before the request so the response listener can drop codes already assigned
            // on this device.
            final ArrayList<String> myassigned_codes = db.getCloudCodesAssigned();
            token = db.getFcmToken();
            String nr = db.getNr();
            String sysname = db.getActiveSystem();

            if (user==null)
                user="";

            if (pwd==null)
                pwd="";

            // Only when local is true and either credential is empty are the stored email and
            // password loaded. Both branches then set currentUser, cleanPwd and the MD5
            // currentCloudPwd the same way.
            if ((user.isEmpty() || pwd.isEmpty()) && local==true)   {
                user = db.getCloudEmail(nr);
                pwd = db.getCloudPwd(sysname,this);

                currentUser = user;
                cleanPwd = pwd;
                currentCloudPwd = md5(pwd);
            } else {
                currentUser = user;
                cleanPwd = pwd;
                currentCloudPwd = md5(pwd);
            }

            jsonPayload.put("user", currentUser);
            jsonPayload.put("pwd", currentCloudPwd);
            jsonPayload.put("fcm", token);
            jsonPayload.put("ast", astHash);


            final String requestBody = jsonPayload.toString();

            // The payload is also passed to the constructor, and getBody sends the same JSON text
            // as UTF-8.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonPayload,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JSONObject jsonCC_co = response;

                            // The dialog was created after enqueueing, and Volley delivers this
                            // callback later, so progDailog is already assigned here.
                            progDailog.dismiss();

                            ArrayMap<String,String> myCloud_codes = new ArrayMap<>();

                            try {
                                // If "codes_descs" is missing or not an object, the exception is
                                // caught, the map stays empty, and the no_cp_available message is
                                // shown.
                                myCloud_codes = toMap((JSONObject) jsonCC_co.get("codes_descs"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // For example, if the server returns codes A, B and C and A is already
                            // assigned here, B and C remain and the picker dialog opens.
                            for (String code_assigned : myassigned_codes) {
                                myCloud_codes.remove(code_assigned);
                            }


                            if(myCloud_codes.size()==0) {
                                // SE NON CI SONO CLOUDCODE PER L'UTENTE VA IN ERRORE
                                failPass.setText(getString(R.string.no_cp_available));
                                failPass.setVisibility(View.VISIBLE);

                            } else {
                                // ABBIAMO CLOUDCODE PER L'UTENTE

                                if (myCloud_codes.size() > 1) {

                                    // SE CI SONO PIU DI UN CLOUDCODE PER L'UTENTE CREIAMO UN DIALOG PER SCELTA

                                    final MaterialDialog myDialog = createDialog(AddCloudMode.this, myCloud_codes);

                                    myDialog.show();

                                } else {

                                    // SE C'E' SOLO UN CLOUDCODE SI APPLICA DIRETTAMENTE LA NUOVA MODALITA'

                                    currentCloudCodeSelected = myCloud_codes.keyAt(0);

                                    if (currentCloudCodeSelected != null && !currentCloudCodeSelected.isEmpty()) {

                                        db = new SQL(AddCloudMode.this);

                                        String nr = db.getNr();
                                        String system = db.getActiveSystem();

                                        // SETTIAMO IL CLOUDCODE AL NUMERO DI TELEFONO ASSOCIATO ALL'UTENTE
                                        db.updateCloudCode(currentCloudCodeSelected, nr);

                                        // SALVIAMO IL SETTING DELL'UTENTE (CPCODE,PWD,USERNAME)
                                        db.updateCloudUser(currentUser, nr);
                                        db.updateCloudPwd(clCloudPwd,system,AddCloudMode.this);

                                        // ATTIVIAMO LA MODALITA' CLOUD --> 2
                                        db.updateEnabledAppMode(2, system);

                                        db.close();

                                        getNotsRequest(currentUser, currentCloudPwd, currentCloudCodeSelected, false);
                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("VOLLEY", error.toString());
                            // Any Volley failure, including a ParseError from
                            // parseNetworkResponse, dismisses the spinner and shows
                            // login_cloud_error.
                            progDailog.dismiss();

                            failPass.setText(getString(R.string.login_cloud_error));
                            failPass.setVisibility(View.VISIBLE);

                        }
                    }) {

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }


                @Override
                public byte[] getBody() {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        JSONObject result = new JSONObject(jsonString);
                        return Response.success(result,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };

            // Fetches the shared request queue the first time it is needed.
            if(myRequestHandler==null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(getApplicationContext());
            myRequestHandler.addToRequestQueue(jsonObjectRequest);

            progDailog = new ProgressDialog(this);
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes db whether or not building the payload threw; the response listener opens its
            // own SQL instance when it needs one.
            db.close();
        }

        if (currentCloudCodeSelected == null || currentCloudCodeSelected.isEmpty())
            return false;

        return true;
    }


    /**
     * Expects pwd to be an MD5 hex already. On success it starts the JWT chain, then immediately
     * opens ChangeMainMode and finishes, without waiting for the chained requests. Always returns
     * true.
     */
    public boolean getNotsRequest(String user, String pwd, final String code, Boolean local) {

        final TextView failPass = (TextView) findViewById(R.id.cloud_warning);
        final Context appContext = getApplicationContext();

        String URL = RestApiCalls.getCloudBaseUrl() + "/desktop/appgetnots";

        JSONObject jsonPayload = new JSONObject();

        String astHash = value2hash256(ast);

        // Built before the request so the success listener can start ChangeMainMode.
        final Intent i = new Intent(getApplicationContext(), ChangeMainMode.class);

        try {
            db = new SQL(this);

            String fcmToken = db.getFcmToken();
            String nr = db.getNr();
            final String sysname = db.getActiveSystem();

            String user_input = "";
            String pwd_input = "";

            if (user != null)
                user_input = user;

            if (pwd != null)
                pwd_input = pwd;

            // In the local fallback the stored password is hashed here, so the "pwd" field is
            // always sent as an MD5 hex.
            if ((user_input.isEmpty() || pwd_input.isEmpty()) && local==true)   {
                user_input = db.getCloudEmail(nr);
                pwd_input = md5(db.getCloudPwd(sysname,this));
            }

            jsonPayload.put("user", user_input);
            jsonPayload.put("pwd", pwd_input);
            jsonPayload.put("fcm", fcmToken);
            jsonPayload.put("ast", astHash);
            jsonPayload.put("code", code);

            // Final copies so the inner JWT listener can send the same credentials.
            final String username_cloud = user_input;
            final String pwd_cloud = pwd_input;

            final String requestBody = jsonPayload.toString();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonPayload,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progDailog.dismiss();
                            JSONObject jsonNots = response;
                            Map<String, Object> map_cc = new HashMap<>();

                            try {
                                map_cc = toHashMap((JSONObject) jsonNots.get("nots"));
                                // The cast only succeeds when the value is an Integer; anything
                                // else throws and is caught by the Exception handler below, and
                                // navigation still happens.
                                int flagnots = (int) jsonNots.get("flagnots");
                                int flagsound = (int) jsonNots.get("flagsound");
                                String base_sound = (String) jsonNots.get("base_sound");

                                String lista_nots = map_cc.toString();
                                String alarm_sound = (String) jsonNots.get("alarm_sound");

                                // ****** DA QUI IMPLEMENTIAMO PRIMA LA CREAZIONE DEL JWT TOKEN CON LE NOTIFICHE

                                JSONObject initToken = new JSONObject();

                                try {
                                    initToken.put("user",username_cloud);
                                    initToken.put("pwd",pwd_cloud);
                                    initToken.put("dev_token",myRestAPI.dev_token);
                                    initToken.put("dev_email",myRestAPI.dev_email);

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }


                                // Authenticates for a JWT. This and the following requests run
                                // after startActivity and finish have been called, so their
                                // callbacks may run once the activity is finishing.
                                myRestAPI.makeJsonObjectRequest(appContext,initToken,myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                                    @Override
                                    public void onError(String response) {
                                        Log.d("JWT AUTH ERROR",response);
                                    }

                                    @Override
                                    public void onResponse(Object response) {
                                        Log.d("JWT AUTH RESPONSE","response received");

                                        JSONObject jwtobj = new JSONObject();

                                        try {
                                            // If the response is not valid JSON it falls back to
                                            // an empty object; getString("token") then throws and
                                            // auth_token stays empty.
                                            jwtobj = new JSONObject(response.toString());
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            try {
                                                jwtobj = new JSONObject("{}");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        String auth_token = "";

                                        try {
                                            auth_token = jwtobj.getString("token");
                                            current_token = auth_token;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }



                                        JSONObject dummyObj = new JSONObject();

                                        try {
                                            dummyObj.put("code",code);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }

                                        // Requests the last status of the chosen code using
                                        // current_token, which was set just above from the same
                                        // response.
                                        myRestAPI.makeJsonObjectRequestBearerAuth(appContext,dummyObj,myRestAPI.JWT_GET_LAST_STATUS_URL,current_token, new VolleyResponseListener() {
                                            @Override
                                            public void onError(String response) {
                                                Log.d("JWT GET LAST STAT ERR",response);
                                            }

                                            @Override
                                            public void onResponse(Object response) {
                                                Log.d("JWT LAST STAT RESPONSE",response.toString());
                                                JSONObject jsonresp = new JSONObject();

                                                try {
                                                    jsonresp = new JSONObject(response.toString());
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                    try {
                                                        jsonresp = new JSONObject("{}");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                String cpcode_indevremotocén = "";

                                                try {
                                                    // The cptype is lowercased before the switch, so the
                                                    // cases match regardless of the server's letter
                                                    // case.
                                                    cpcode_indevremotocén = jsonresp.getString("cptype");
                                                    cpcode_indevremotocén = cpcode_indevremotocén.toLowerCase();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                //QUA DEVE CERCARE SE NELLA CENTRALE IN CUI STIAMO FACENDO DHOME AUTOMATION C'ENTRA LO STESSO TIPO DI CODICE CENTRALE CHE VIENE INDICATO NEL DA REST

                                                getIntent().getExtras();

                                                // Compares the stored system type with the reported
                                                // cptype. On a mismatch it writes the display name
                                                // for a known cptype to the active system; unknown
                                                // values are only logged. Two different cptype cases
                                                // write the same name.
                                                name_system = db.getTC();

                                                if (!cpcode_indevremotocén.equals(name_system)) {

                                                    switch (cpcode_indevremotocén) {
                                                        case "superlink2":
                                                            db.updateTC("SuperLink", sysname);
                                                            break;

                                                        case "superlink2_120":
                                                            db.updateTC("SuperLink2_120", sysname);
                                                            break;

                                                        case "superlink":
                                                            db.updateTC("SuperLink", sysname);
                                                            break;

                                                        case "linkfog":
                                                            db.updateTC("LinkFOG", sysname);
                                                            break;

                                                        case "link5":
                                                            db.updateTC("Link 5", sysname);
                                                            break;

                                                        case "link8":
                                                            db.updateTC("Link 8", sysname);
                                                            break;

                                                        case "link80":
                                                            db.updateTC("Link 80", sysname);
                                                            break;

                                                        default:
                                                            Log.d("REST GETCPTYPE", "Centrale confrontata non trovata");
                                                    }
                                                }

                                                db.close();

                                            }
                                        });

                                        ///*** PERMISSION TOKEN URL **//

                                        myRestAPI.makeJsonObjectRequestBearerAuth(appContext,dummyObj,myRestAPI.JWT_GET_PERMS_URL,auth_token, new VolleyResponseListener() {
                                            @Override
                                            public void onError(String response) {
                                                Log.d("JWT GET LAST STAT ERR",response);
                                            }

                                            @Override
                                            public void onResponse(Object response) {
                                                Log.d("JWT LAST STAT RESPONSE",response.toString());
                                                JSONObject jsonresp = new JSONObject();

                                                try {
                                                    jsonresp = new JSONObject(response.toString());

                                                    String perms = response.toString();

                                                    // Stores the raw response text as permissions, but
                                                    // only if it parses as JSON; otherwise nothing is
                                                    // saved.
                                                    db.updateCloudPermissions(perms,sysname);

                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                    try {
                                                        jsonresp = new JSONObject("{}");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });


                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            getIntent().getExtras();
                            db.close();


                            // Runs even after JSON or cast errors above, so a successful HTTP
                            // response always leads to ChangeMainMode.
                            startActivity(i);
                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("VOLLEY", error.toString());
                            // On failure the user stays on this form with the spinner dismissed
                            // and login_cloud_error shown.
                            progDailog.dismiss();

                            failPass.setText(getString(R.string.login_cloud_error));
                            failPass.setVisibility(View.VISIBLE);

                        }
                    }) {



                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        JSONObject result = new JSONObject(jsonString);
                        return Response.success(result,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
            };

            if(myRequestHandler==null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(appContext);
            myRequestHandler.addToRequestQueue(jsonObjectRequest);


            // The spinner is cancelable, so the user can close it while the request is still
            // running; the listeners still run when the response arrives.
            progDailog = new ProgressDialog(this);
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes db once the request is queued, even though the listeners of the chained
            // requests later call db methods.
            db.close();
        }

        return true;
    }

    /**
     * The override is empty, so the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    //rimuove il receiver di rete
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate to match that registration.
        if (networkReceiver!=null){
            unregisterReceiver(networkReceiver);
        }
    }
}
