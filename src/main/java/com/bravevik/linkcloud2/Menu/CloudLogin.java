/*
 * Signs the user in to a cloud service with email and password, or with a fingerprint when a cloud
 * code is already stored, then fetches notification settings, saves them locally and opens the
 * notifications screen. onCreate loads the stored user name, cloud code and FCM token from SQL,
 * may schedule the fingerprint prompt, and calls CheckValues to wire the input listeners.
 * actionDone validates the input. If a code is known it calls getNotsRequest directly; otherwise
 * makeLoginRequest posts the credentials and then either offers a code picker (createDialog) or
 * saves the single free code before calling getNotsRequest. The Volley callbacks run after the
 * starting method returns, so they share fields (currentUser, currentCloudPwd, clCloudPwd,
 * currentCloudCodeSelected, progDailog, db) that the starting method must set first.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.kevalpatel2106.fingerprintdialog.AuthenticationCallback;
import com.kevalpatel2106.fingerprintdialog.FingerprintDialogBuilder;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Impostazioni.Notifiche;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.NetworkReceiver;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.Registrazione;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.cloudinterface.RestApiCalls;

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
 * Activity state lives in fields rather than locals because the Volley listeners, the dialog
 * callbacks and the fingerprint callback read and write it after the method that started them has
 * returned.
 */
public class CloudLogin extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Reassigned to a fresh SQL helper by each method and callback that needs the database, and
     * closed again there, so no instance stays open between steps.
     */
    SQL db;
    //Check internet
    private NetworkReceiver networkReceiver=null;

    /**
     * Opened in CheckValues on the private "Session" preferences file, which is shared with the
     * login screen.
     */
    private SharedPreferences sessione;
    private SharedPreferences.Editor editorSessione;
    private boolean ricordami = false;

    //User name cloud
    public String nome="";

    private KeyStore keyStore;
    //Variabile cifrario
    private Cipher cipher;
    KeyguardManager key;
    FingerprintManager print;

    //Chiave pubblica segreta
    private String ast="AST_SECRET_PLACEHOLDER";
    private String tsa ="TSA_SECRET_PLACEHOLDER";

    //Risposta server
    public String currentCloudCodeSelected = "";

    //User and pwd md5
    private String currentUser = "";
    private String currentMd5Pwd = "";

    public String currejtCC="";
    /**
     * MD5 hex of the password, set by makeLoginRequest before its request is queued. The
     * single-code path and the createDialog positive button later send it unchanged to
     * getNotsRequest.
     */
    private String currentCloudPwd="";

    /**
     * Plain password as typed, captured in actionDone. It is written to the database through
     * updateCloudPwd only once a cloud code has been chosen.
     */
    private String clCloudPwd="";

    //TOKEN FCM
    private String token = "";

    //Request cloud
    public MyVolleyRequestHandler myRequestHandler;
    /**
     * Created after each request is queued and dismissed by that request's success or error
     * listener; every new request replaces the previous instance.
     */
    ProgressDialog progDailog;


    /**
     * Tap counter for onClickCloudIcon; it goes back to 0 each time it reaches 27.
     */
    private int countIconpress = 0;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // The layout must be inflated before any findViewById call below, otherwise those lookups
        // return null.
        super.onCreate(savedInstanceState);

        //RequestHandler istance
        MyVolleyRequestHandler.getInstance(getApplicationContext());

        setContentView(R.layout.login_cloud);

        // A single warning TextView serves the help icons, the validation messages and the request
        // errors, so each of them overwrites whatever text the previous one left there.
        TextView failPass = (TextView) findViewById(R.id.cloud_warning);


        Boolean isFingerPrint=false;

        //Toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar_cloudlogin);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, which is why getSupportActionBar
        // returns it here.
        getSupportActionBar().setTitle(getString(R.string.cloud_login_title));
        //Freccia
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow opens ImpostazioniActivity and finishes this activity, so this screen is
        // not left behind it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent=new Intent(getApplicationContext(),ImpostazioniActivity.class);
                startActivity(intent);
                finish();
            }
        });

        //Listener on image
        ImageView imageCodeImg = (ImageView) findViewById(R.id.chip_cloud_code);
        // Each help icon writes its hint into the shared warning view and makes it visible. The
        // next tap on a text field hides it again.
        imageCodeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failPass.setText(R.string.cloud_chip_help);
                failPass.setVisibility(View.VISIBLE);
            }
        });

        ImageView userCloudImg = (ImageView) findViewById(R.id.user_cloud_img_help);
        userCloudImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failPass.setText(R.string.cloud_user_help);
                failPass.setVisibility(View.VISIBLE);
            }
        });
        ImageView passCloudImg = (ImageView) findViewById(R.id.pass_cloud_img_help);
        passCloudImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failPass.setText(R.string.cloud_user_help);
                failPass.setVisibility(View.VISIBLE);
            }
        });

        ImageView icon2show = (ImageView) findViewById(R.id.cloudIcon);
        // A long press copies whatever the warning view currently shows. After 27 taps handled by
        // onClickCloudIcon, that text is the FCM token.
        icon2show.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                TextView showFcm = (TextView)findViewById(R.id.cloud_warning);
                String fcmO = showFcm.getText().toString();
                ClipData clipData = ClipData.newPlainText("fcm", fcmO);
                clipboard.setPrimaryClip(clipData);
                return true;
            }
        });

        //Controllo se il dispositivo ha la connessione
        IntentFilter filter = new IntentFilter();
        // Listens for connectivity changes through NetworkReceiver; onDestroy unregisters this
        // receiver.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.setPriority(100);
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, filter);

        //leggo dal db l'username cloud se esiste
        db=new SQL(this);
        nome=db.getUserNameCloud();

        // Falls back to the account email when no cloud user name is stored, so the user field is
        // prefilled with one or the other.
        if (nome == null || nome.isEmpty()) {
            nome = db.getEmail();
        }

        if (!nome.isEmpty()) {
            TextView nominativo = ((TextView) this.findViewById(R.id.user_id_cloud_etxt));
            nominativo.setText(nome);
        }

        // A stored cloud code is shown in a disabled field. Its presence makes actionDone skip
        // makeLoginRequest and go straight to getNotsRequest.
        currentCloudCodeSelected = db.getCloudCode();
        if (currentCloudCodeSelected != null && !currentCloudCodeSelected.isEmpty()) {
            //Add current code visivle
            ((ImageView) this.findViewById(R.id.chip_cloud_code)).setVisibility(View.VISIBLE);
            TextView codeCloudSettedForUser = (TextView) findViewById(R.id.cloud_code_edittext);
            codeCloudSettedForUser.setVisibility(View.VISIBLE);
            codeCloudSettedForUser.setEnabled(false);
            codeCloudSettedForUser.setText(currentCloudCodeSelected);
        }

        // Normalised to the empty string so that later code can test isEmpty without a separate
        // null check.
        if (currentCloudCodeSelected == null)
            currentCloudCodeSelected = "";

        //Controllo se fingerprint abilitato
        if (db.checkFingerEnabled() && !currentCloudCodeSelected.isEmpty()) {
            try {
                // The platform fingerprint API exists from API 23 (M) on, so older devices get no
                // prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                    Handler handler = new Handler();
                    // Posting the prompt 200 ms later runs it after onCreate has returned, once
                    // the activity is set up and able to show the dialog fragment.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showFingerPrint();
                        }
                    },200);
                }
            }catch (NullPointerException e) {
                e.printStackTrace();

                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("LEVEL", Log.ERROR);// always set level to error
                crashlytics.log("Fingerprint login " + e.toString());
                isFingerPrint=true;
            }catch (Exception e) {
                e.printStackTrace();

                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("LEVEL", Log.ERROR);// always set level to error
                crashlytics.log("Fingerprint login " + e.toString());
                isFingerPrint=true;
            }
        }

        //Idendificazione dispositivo
        token=db.getFcmToken();
        // A missing stored token becomes an empty string, which triggers the Firebase lookup
        // below.
        if (token==null){
            token = "";
        }

        // Without a stored token, one is requested asynchronously from Firebase. The listener
        // stores the result in the field and in the database, and on failure it only logs a
        // warning.
        if (token == null || token.isEmpty()){
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("Firebase", "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            token = task.getResult().getToken();

                            Log.d("Firebase", "FCM token received");

                            // Uses its own SQL helper because the listener runs after onCreate has
                            // already closed db below.
                            SQL db1 = new SQL(CloudLogin.this);
                            db1.updateFCMToken(token);
                            db1.close();
                        }
                    });
        }
        // Closed before CheckValues, which opens its own helper.
        db.close();
        CheckValues ();


    }

    /**
     * Counts taps on the cloud icon. On the 27th tap it shows the FCM token in the warning view
     * and resets the counter, so the token appears again only after another 27 taps.
     */
    public void onClickCloudIcon(View view)
    {
        this.countIconpress++;
        if (countIconpress == 27){
            TextView fcm = (TextView)findViewById(R.id.cloud_warning);
            fcm.setVisibility(View.VISIBLE);
            fcm.setText(token);
            this.countIconpress = 0;
        }
    }

    /**
     * Builds a NumberPicker dialog that offers the free cloud codes. Entry i of the picker
     * displays keyAt(i) together with valueAt(i) of the same ArrayMap, so the selected index maps
     * back to the code the user saw. It is called only with more than one entry, which keeps
     * setMaxValue at 1 or above.
     */
    public MaterialDialog createDialog(final Context context, final ArrayMap<String, String> myCloud_codes){

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.cp_selection))
                .customView(R.layout.cloudcodeselector_form, true)
                .positiveText(getString(R.string.dialog_pos_storico))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        View cloudCodeSelectorView = dialog.getCustomView();

                        // The picker value is an index from 0 to size-1 into the same ArrayMap
                        // order that built arrayValues.
                        int selectedVal = ((NumberPicker) cloudCodeSelectorView.findViewById(R.id.cloudcodepicker)).getValue();

                        currentCloudCodeSelected = myCloud_codes.keyAt(selectedVal);

                        db = new SQL(CloudLogin.this);

                        String nrAbbonato=db.getNr();
                        String system=db.getActiveSystem();

                        // Persists the chosen code, the user and the plain password for the
                        // current subscriber number before the notification request is sent.
                        db.updateCloudCode(currentCloudCodeSelected, nrAbbonato);
                        db.updateCloudUser(currentUser, nrAbbonato);
                        db.updateCloudPwd(clCloudPwd, system,context);
                        db.close();

                        // Passes readCredentials false, so the in-memory user and the MD5 hash
                        // computed by makeLoginRequest are sent as they are.
                        getNotsRequest(currentUser, currentCloudPwd, currentCloudCodeSelected, false);
                    }
                }).build();

        String[] arrayValues;
        String shortDesc;

        NumberPicker cloudCodePicker = (NumberPicker) dialog.getCustomView().findViewById(R.id.cloudcodepicker);

        arrayValues = new String[myCloud_codes.size()];
        for (int index = 0; index < myCloud_codes.size(); index++){
            // Descriptions longer than 25 characters are cut to their first 25. For example, key
            // "A1" with a 30-character description is shown as "A1 " followed by 25 characters.
            if (myCloud_codes.valueAt(index).length() > 25)
                shortDesc = myCloud_codes.valueAt(index).substring(0, 25);
            else
                shortDesc = myCloud_codes.valueAt(index);

            arrayValues[index] = myCloud_codes.keyAt(index) + " " + shortDesc;
        }
        // The range 0..size-1 matches the arrayValues length, as setDisplayedValues requires.
        cloudCodePicker.setMinValue(0);
        cloudCodePicker.setMaxValue(myCloud_codes.size()-1);
        cloudCodePicker.setDisplayedValues(arrayValues);

        return dialog;
    }

    /**
     * Validated with the same email pattern used by Registrazione.
     */
    private boolean checkEmail(String email) {
        return Registrazione.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Wires the field, keyboard and button listeners. It must run after setContentView, because it
     * looks up the views by id.
     */
    private void CheckValues ()
    {
        db=new SQL(this);
        final TextView failPass = (TextView)findViewById (R.id.cloud_warning);
        final Button btn = (Button) findViewById(R.id.cloud_login_button);
        final TextView txtUser = (TextView) this.findViewById(R.id.user_id_cloud_etxt);
        final TextView txtPass = (TextView) this.findViewById(R.id.pass_cloud_etext);

        key= (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

        // Tapping either field hides any previous warning.
        txtUser.setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v)
            {
                failPass.setVisibility(View.INVISIBLE);
            }
        });

        txtPass.setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v)
            {
                failPass.setVisibility(View.INVISIBLE);
            }
        });

        //Condivisione preferenze con il login
        sessione=  getSharedPreferences("Session", Context.MODE_PRIVATE);
        editorSessione = sessione.edit();

        // The session time is stored as a string of epoch seconds and logged next to the current
        // epoch seconds; an empty value means no session was recorded.
        String time= sessione.getString("Sessione","");

        Log.e("Time: ",time+"    "+String.valueOf(System.currentTimeMillis()/1000));
        if(!(time.equals(""))) {
            long timeSessione= Long.valueOf(time) + 180;
        }

        sessione.getBoolean("Logout",false);

        //Login premendo invio
        //user
        txtUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Next key on the user field moves focus to the password field. Returning true
                // consumes the key event.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    txtPass.requestFocus();
                    return true;
                }
                return false;
            }
        });
        //pass
        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key on the password field runs the same login path as the button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    actionDone();
                    return true;
                }
                return false;
            }
        });

        //All'onClick
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v) {
                actionDone();
            }
        });

    }

    /**
     * Reads both fields, shows a warning for empty input or an invalid email, and otherwise sends
     * a request. The route depends on whether a cloud code is already known.
     */
    public void actionDone(){

        final TextView failPass = (TextView)findViewById (R.id.cloud_warning);
        final Button btn = (Button) findViewById(R.id.cloud_login_button);
        final TextView txtUser = (TextView) this.findViewById(R.id.user_id_cloud_etxt);
        final TextView txtPass = (TextView) this.findViewById(R.id.pass_cloud_etext);

        String usr = txtUser.getText()
                .toString();
        String pass = txtPass.getText()
                .toString();

        if (usr == null)
            usr = "";

        if (pass == null)
            pass = "";

        // Both fields are required. The keyboard is hidden so the warning is not covered.
        if (usr.isEmpty() || pass.isEmpty()) {
            failPass.setText(R.string.login_fail);
            failPass.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPass.getWindowToken(), 0);
        } else {
            if (checkEmail(usr)) {
                Boolean canSendRequest = false;

                // With a stored code, the login step is skipped. Note that getNotsRequest expects
                // the password already hashed, while makeLoginRequest below takes it plain and
                // hashes it itself.
                if (currentCloudCodeSelected != null && !currentCloudCodeSelected.isEmpty()){

                    // Kept in plain text so it can be saved once a code is confirmed.
                    clCloudPwd=txtPass.getText().toString();

                    canSendRequest = getNotsRequest(txtUser.getText()
                            .toString(), CloudLogin.md5(txtPass.getText().toString()), currentCloudCodeSelected, false);

                } else {

                    clCloudPwd=txtPass.getText().toString();

                    canSendRequest = makeLoginRequest(txtUser.getText()
                            .toString(), txtPass.getText().toString(), false);

                }

            } else {
                failPass.setText(R.string.notvalid_email);
                failPass.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtPass.getWindowToken(), 0);
            }
        }
    }
    //Function md5
    public static String md5(String md5) {
        // Returns the MD5 digest as 32 lowercase hex characters, or "" if hashing throws.
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the last
                // two, which preserves leading zeros. For example, byte 0x0A gives 0x10A, then
                // "10a", then "0a"; byte -1 gives 0x1FF, then "ff".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Recursively converts a JSONObject into a HashMap. Nested objects become Maps, arrays are
     * re-parsed into new JSONArray copies, and all other values are stored as returned by get.
     */
    public static Map<String, Object> toHashMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = new JSONArray(value.toString());
            }
            else if(value instanceof JSONObject) {
                value = toHashMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }
    /**
     * Flat conversion in which every value becomes its toString form. A nested object therefore
     * ends up as its JSON text, not as a map.
     */
    public static ArrayMap<String, String> toMap(JSONObject object) throws JSONException {
        ArrayMap<String, String> map = new ArrayMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            map.put(key, value.toString());
        }
        return map;
    }

    /**
     * Posts the user, the hashed password, the FCM token and the ast hash to appauthuser, then
     * resolves which cloud code to use inside the response listener. The return value only
     * reflects currentCloudCodeSelected when the method returns, which is before the asynchronous
     * response arrives.
     */
    public boolean makeLoginRequest(final String user, final String pwd, Boolean readCredentials){

        final Context context_dialog= CloudLogin.this;
        TextView failPass = (TextView)findViewById (R.id.cloud_warning);
        final JSONObject jsonPayload = new JSONObject();
        final ArrayList<String> current__cloud_codes;

        // Lowercase hex SHA-256 of the ast field, sent as the "ast" value.
        String astRequest=value2hash256(ast);

        try {

            db = new SQL(this);

            // Codes already assigned locally, captured so the response listener can exclude them.
            current__cloud_codes = db.getCloudCodesAssigned();

            token = db.getFcmToken();

            String nrAbbonato=db.getNr();
            String system=db.getActiveSystem();

            // Stored credentials are used only when readCredentials is true and the user or
            // password is missing. actionDone passes false, so there the typed values are used.
            if ((user == null || user.isEmpty() || pwd == null || pwd.isEmpty()) && readCredentials){
                String userEnc=db.getCloudEmail(nrAbbonato);
                String plainTxt = db.getCloudPwd(system, this);

                currentUser = userEnc;
                currentCloudPwd = CloudLogin.md5(plainTxt);
            } else {
                // A null user becomes the empty string and a null password is hashed as "". The
                // fields set here are the ones the response listener and createDialog later rely
                // on.
                if (user == null)
                    currentUser = "";
                else
                    currentUser = user;

                if (pwd == null)
                    currentCloudPwd = CloudLogin.md5("");
                else
                    currentCloudPwd = CloudLogin.md5(pwd);
            }

            //RICHIESTA
            jsonPayload.put("user", currentUser);
            jsonPayload.put("pwd",currentCloudPwd);
            jsonPayload.put("fcm",token);
            jsonPayload.put("ast",astRequest);

            // Serialised once. The getBody override sends these exact bytes as UTF-8.
            final String requestBody = jsonPayload.toString();

            //Request Login
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, RestApiCalls.getCloudBaseUrl() + "/desktop/appauthuser", jsonPayload,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            // progDailog is already assigned at this point, because Volley
                            // delivers responses on the main thread after this method has
                            // finished.
                            progDailog.dismiss();

                            ArrayMap<String, String> current_cloudcode_selected;
                            try {
                                // codes_descs maps each code to its description. A missing or
                                // malformed object becomes an empty map, which leads to the
                                // no-codes message.
                                current_cloudcode_selected = toMap((JSONObject) response.get("codes_descs"));
                            } catch (JSONException e) {
                                current_cloudcode_selected = new ArrayMap<String, String>();
                                e.printStackTrace();
                            }

                            // codes already assigned are not offered again
                            for (String currentCC : current__cloud_codes) {
                                // Removing the locally assigned codes leaves only the free ones.
                                // For example, server codes {A,B,C} with {B} stored leave {A,C}
                                // and open the picker; with {B,C} stored only {A} is left and it
                                // is chosen automatically.
                                current_cloudcode_selected.remove(currentCC);
                            }

                            // Zero free codes shows a warning, several open the picker dialog, and
                            // exactly one is selected without asking.
                            if (current_cloudcode_selected.size() == 0){
                                failPass.setText(getString(R.string.no_cp_available));
                                failPass.setVisibility(View.VISIBLE);
                            } else if (current_cloudcode_selected.size() > 1){
                                createDialog(context_dialog,current_cloudcode_selected).show();
                                return;
                            } else {
                                currentCloudCodeSelected = current_cloudcode_selected.keyAt(0);

                                if (currentCloudCodeSelected != null && !currentCloudCodeSelected.isEmpty()) {
                                    db = new SQL(CloudLogin.this);

                                    String nrAbbonato = db.getNr();
                                    String system = db.getActiveSystem();

                                    db.updateCloudCode(currentCloudCodeSelected, nrAbbonato);
                                    db.updateCloudUser(currentUser, nrAbbonato);
                                    // Saves the plain password captured in actionDone, and then
                                    // sends the hashed copy in currentCloudPwd.
                                    db.updateCloudPwd(clCloudPwd, system, context_dialog);
                                    db.close();

                                    getNotsRequest(currentUser, currentCloudPwd, currentCloudCodeSelected, false);
                                }
                            }
                        }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Error in request

                    Log.e("VOLLEY", error.toString());
                    // Any network or parse error closes the spinner and shows a generic cloud
                    // login error.
                    progDailog.dismiss();

                    String message = getString(R.string.login_cloud_error);
                    failPass.setText(message);
                    failPass.setVisibility(View.VISIBLE);
                }

            }) {

                @Override
                public byte[] getBody() {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(new JSONObject(jsonString),
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            // Gets the shared request queue handler on first use.
            if (myRequestHandler == null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(getApplicationContext());

            myRequestHandler.addToRequestQueue(postRequest);

            // The spinner is cancelable; dismissing it does not cancel the queued request.
            progDailog = new ProgressDialog(CloudLogin.this);
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs even when building the payload throws. The listeners open their own helpers
            // later.
            db.close();
        }

        if (currentCloudCodeSelected == null || currentCloudCodeSelected.isEmpty())
            return false;
        else
            return true;
    }


    /**
     * Posts the user, password, FCM token, ast hash and cloud code to appgetnots. It stores the
     * returned notification settings and opens Notifiche. The pwd argument is sent unchanged, so
     * callers pass an MD5 hash, except on the fingerprint path, which relies on the
     * stored-credential branch below.
     */
    public boolean getNotsRequest(final String user, final String pwd, final String code, Boolean readCredentials){

        TextView failPass = (TextView)findViewById (R.id.cloud_warning);
        final JSONObject jsonPayload = new JSONObject();

        String astRequest=value2hash256(ast);

        try {

            db = new SQL(this);

            String fcm = db.getFcmToken();

            String nrAbbonato=db.getNr();
            String system=db.getActiveSystem();

            String user_request;
            String password_request;
            // With readCredentials true and an empty user (currentUser stays "" until
            // makeLoginRequest runs), the stored email is sent together with the stored password,
            // hashed here.
            if ((user == null || user.isEmpty() || pwd == null || pwd.isEmpty()) && readCredentials){
                String userEnc=db.getCloudEmail(nrAbbonato);

                String plainTxt=db.getCloudPwd(system, this);
                plainTxt=CloudLogin.md5(plainTxt);

                user_request = userEnc;
                password_request = plainTxt;
            } else {
                if (user == null)
                    user_request = "";
                else
                    user_request = user;

                if (pwd == null)
                    password_request = "";
                else
                    password_request = pwd;
            }

            //RICHIESTA
            jsonPayload.put("user", user_request);
            jsonPayload.put("pwd",password_request);
            jsonPayload.put("fcm",fcm);
            jsonPayload.put("ast",astRequest);
            // Unlike the login payload, this one also names the cloud code whose notifications are
            // wanted.
            jsonPayload.put("code",code);

            final String requestBody = jsonPayload.toString();

            //Request Login
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, RestApiCalls.getCloudBaseUrl() + "/desktop/appgetnots", jsonPayload,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            // response
                            progDailog.dismiss();

                            Map<String, Object> current_nots = new HashMap<>();
                            int flagnotifiche;
                            int flagsuono;
                            String baseUrlSuoni;

                            // A missing key raises JSONException, and a non-integer flag raises
                            // ClassCastException, caught as Exception. In both cases nothing after
                            // the failure is saved.
                            try {
                                current_nots = toHashMap((JSONObject) response.get("nots"));
                                flagnotifiche = (Integer) response.get("flagnots");
                                flagsuono = (Integer) response.get("flagsound");
                                baseUrlSuoni = (String) response.get("base_sound");

                                // Stored as the Java Map text, not as JSON. For example, {"a":1}
                                // is saved as "{a=1}".
                                String activeNotifications = current_nots.toString();
                                String name_sound = (String) response.get("alarm_sound");

                                db = new SQL(CloudLogin.this);
                                // nrAbbonato is the subscriber number read before the request was
                                // sent, captured from the enclosing method.
                                db.updateNotificheAbilitate(activeNotifications, nrAbbonato);
                                db.updateFlagNotifiche(flagnotifiche, nrAbbonato);
                                db.updateFlagSuono(flagsuono, nrAbbonato);
                                db.close();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Notifiche opens whether parsing succeeded or not, and this activity
                            // is finished.
                            Intent intent = new Intent(getApplicationContext(), Notifiche.class);
                            startActivity(intent);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Error in request
                            Log.e("VOLLEY", error.toString());
                            progDailog.dismiss();

                            String message = getString(R.string.login_cloud_error);
                            failPass.setText(message);
                            failPass.setVisibility(View.VISIBLE);
                        }

                    }) {

                @Override
                public byte[] getBody() {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(new JSONObject(jsonString),
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            if (myRequestHandler == null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(getApplicationContext());

            myRequestHandler.addToRequestQueue(postRequest);

            progDailog = new ProgressDialog(CloudLogin.this);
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

    /**
     * Returns the SHA-256 digest as lowercase hex, 64 characters for 32 bytes.
     */
    private String value2hash256(String recoveryValue) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        byte[] hash = digest.digest(recoveryValue.getBytes(StandardCharsets.UTF_8));
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < hash.length; i++) {
            String hex = Integer.toHexString(0xff & hash[i]);
            // Pads single-digit values so every byte takes two characters. For example, byte 0x05
            // gives "5", which becomes "05".
            if(hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }

        String msgRecovery = hexString.toString();

        return msgRecovery;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate; the null check skips the call when none
        // was created.
        super.onDestroy();
        //Unregister BroadcastReceiver
        if(networkReceiver!=null) {
            //To avoid app crash
            this.unregisterReceiver(networkReceiver);
        }

    }


    /**
     * Shows the fingerprint dialog. A matching finger sends the stored code to getNotsRequest with
     * readCredentials true, so the saved email and password are used. Cancelling leaves the
     * password fields for a manual login.
     */
    private void showFingerPrint() {

        /* Callback for the fingerprint dialog. */
        AuthenticationCallback authenticationCallback = new AuthenticationCallback() {

            /**
             * Called when fingerprint matches with any of stored fingerprints.
             *
             */
            @Override
            public void onAuthenticationSucceeded() {

                // Reads the stored password for the active system. It is passed on unhashed, and
                // getNotsRequest hashes it in its stored-credential branch.
                db = new SQL(CloudLogin.this);

                String fNr=db.getNr();
                String activeSystemFp = db.getActiveSystem();

                String vePwd = db.getCloudPwd(activeSystemFp, CloudLogin.this);

                db.close();

                getNotsRequest(currentUser, vePwd, currentCloudCodeSelected, true);

            }

            /**
             * Called if there was an error.
             *
             * @param errString message for the user.
             */
            @Override
            public void onAuthenticationError(int errMsgId,
                                              CharSequence errString) {

                Log.e("erro", "auth error " + errMsgId + " " + errString);

                if (errMsgId == 5) {
                    Log.e("erro", "auth error " + errMsgId + " " + errString);
                }
            }

            /**
             * Called when the fingerprint does not match any of the stored fingerprints.
             *
             */
            @Override
            public void onAuthenticationFailed() {

                // A non-matching finger only shows a toast; no request is sent.
                Toast.makeText(getApplicationContext(), getString(R.string.fingerprint_not_recognised), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

            }

            /**
             * Called if the phone doesn't support the fingerprint scanner.
             */
            @Override
            public void fingerprintAuthenticationNotSupported() {
            }

            /**
             * Called if the phone doesn't have any fingerprint saved.
             */
            @Override
            public void hasNoFingerprintEnrolled() {
            }

            /**
             * Called when user cancels the authenticationCallback by pressing the negative button.
             */
            @Override
            public void authenticationCanceledByUser() {
                // Cancelling only logs, leaving the user on the password form.
                Log.e("cancel", "auth cancel");
            }
        };

        //this is where we are building the Fingerprint dialog.

        FingerprintDialogBuilder builder = new FingerprintDialogBuilder(this);

        builder.setTitle(R.string.fingerprint);
        // The subtitle is the loaded user name or email followed by the localized text.
        builder.setSubtitle(nome+getString(R.string.finger_pp));
        builder.setDescription(R.string.fingerprint_desc);
        builder.setNegativeButton(R.string.use_pass);

        builder.show(getSupportFragmentManager(), authenticationCallback);
    }



} // class
