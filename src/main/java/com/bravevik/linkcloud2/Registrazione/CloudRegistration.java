package com.bravevik.linkcloud2.Registrazione;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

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
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.VolleyResponseListener;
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
 * The launching intent must carry an extras bundle: onCreate, onBackPressed and getNotsRequest all
 * call getters on getIntent().getExtras() without a null check, and the values are copied into the
 * static fields before each navigation.
 */
public class CloudRegistration extends AppCompatActivity {

    /**
     * Database helper that several methods reassign with a fresh SQL instance and close again, so
     * it is only valid between those open and close pairs.
     */
    SQL db;
    Toolbar toolbar;
    /**
     * Created and registered in onCreate; each path that leaves for GestionePredefinita
     * unregisters it first.
     */
    private NetworkReceiver networkReceiver = null;
    private boolean ricordami = false;
    /**
     * Email shown in the user field: taken from the "email" extra, or from the database when that
     * extra is null or empty.
     */
    public String nome = "";

    /**
     * Never sent as is: each login and appgetnots request carries its SHA-256 hex digest in the
     * "ast" field.
     */
    private String ast = "AST_SECRET_PLACEHOLDER";
    private String tsa = "TSA_SECRET_PLACEHOLDER";

    /**
     * Empty means no cloud code has been chosen yet; actionDone uses this to choose between
     * listing the user's codes and asking appgetnots directly for this code.
     */
    public String currentCloudCodeSelected = "";
    /**
     * Email used for the current login, set by makeLoginRequest and reused when the picker or the
     * single-code path calls getNotsRequest.
     */
    private String currentUser  = "";
    private String currentMd5Pwd= "";
    public String currejtCC     = "";
    /**
     * MD5 hex of the password, set by makeLoginRequest; it is the value sent as "pwd" in both
     * appauthuser and appgetnots requests.
     */
    private  String currentCloudPwd = "";
    /**
     * Plain text of the password field, copied in actionDone before each login attempt.
     */
    private String clCloudPwd = "";


    /**
     * Push token sent as "fcm": read from SQL in onCreate, or filled later by the Firebase
     * callback when SQL has none.
     */
    private String token = "";
    /**
     * Taps on the cloud icon counted toward the 27 that reveal the token; reset to 0 each time it
     * is shown.
     */
    private int countIconpress = 0;

    // actual Cloud Code in use
    public String current_cloud_code = "";
    /**
     * Password before hashing, set by makeLoginRequest and forwarded to GestionePredefinita as
     * "password_cloud".
     */
    private String cleanPwd = "";
    KeyguardManager key;
    FingerprintManager print;
    // Progress dialog
    ProgressDialog progDailog;
    /**
     * "Session" preferences that CheckValues reads for the stored session time and the logout
     * flag.
     */
    private SharedPreferences sessione;
    private SharedPreferences.Editor editorSessione;
    private Cipher cipher;
    private KeyStore keyStore;

    private TextView textView;

    /**
     * Volley queue wrapper, fetched lazily from the singleton the first time a request is queued.
     */
    public MyVolleyRequestHandler myRequestHandler;

    /**
     * Mirrors the switch: true while the switch is checked and the credential fields are hidden.
     */
    static boolean cloud_disabled;
    static Switch cloudSwitch;
    /**
     * Inverse of cloud_disabled, forwarded as "cloud_enabled" when getNotsRequest finishes its
     * chain.
     */
    boolean cloudEnabled = true;
    static ImageView helpIcon;
    /**
     * Layouts that the switch hides or shows; disable_cloud_layout is hidden when SMS is not
     * enabled.
     */
    static LinearLayout layout_user_id_cloud,layout_password_cloud, disable_cloud_layout;
    static boolean sms_enabled;


    /**
     * Static copies of the launching intent's extras, refreshed from the bundle just before each
     * intent is built, so the latest extras always win over older values.
     */
    static String name;
    static String email;
    static String pass;
    static String name_system;
    static String nr;
    static String prefix;
    static String nr_nopre;
    static String chiave;
    static boolean enable_finger;
    static boolean aggiunta_centrale;
    static String system;

    /**
     * Mode from the "app_mode" extra; the last-status reply can change it to 2 when it reports a
     * panel type different from the current one.
     */
    int app_mode;


    /**
     * Supplies the JWT endpoint URLs, the device token and email for the auth body, and the
     * bearer-token request helpers used by getNotsRequest.
     */
    final RestApiCalls myRestAPI = new RestApiCalls();


    /**
     * Token JWT corrente
     */
    public String current_token = "";


    /**
     * Going back rebuilds the full set of extras from this screen's own extras and opens
     * InfoCentrale instead of returning to whatever screen was below.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), InfoCentrale.class);
        Bundle extras = getIntent().getExtras();

        // Refreshing the statics here makes the forwarded values match this screen's intent, not
        // an earlier one, since the fields are static and shared by every instance.
        name=extras.getString("name");
        email=extras.getString("email");
        pass=extras.getString("pass");
        name_system=extras.getString("name_system");
        nr=extras.getString("nr");
        prefix=extras.getString("prefix");
        nr_nopre=extras.getString("nr_nopre");
        chiave=extras.getString("chiave");
        enable_finger = extras.getBoolean("finger");
        aggiunta_centrale = extras.getBoolean("aggiunta_centrale");
        system = extras.getString("system");


        intent.putExtra("name", name);
        intent.putExtra("email", email);
        intent.putExtra("pass", pass);
        intent.putExtra("name_system", name_system);
        intent.putExtra("nr", nr);
        intent.putExtra("chiave", chiave);
        intent.putExtra("finger", enable_finger);
        intent.putExtra("system", system);
        intent.putExtra("aggiunta_centrale", aggiunta_centrale);
        intent.putExtra("sms_enabled", sms_enabled);
        intent.putExtra("app_mode", app_mode);
        intent.putExtra("nr_nopre", nr_nopre);
        intent.putExtra("prefix", prefix);

        // finish() removes this screen, so back from InfoCentrale does not reopen it.
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup volley
        MyVolleyRequestHandler.getInstance(this.getApplicationContext());
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.add_cloud_intf_layout);

        // Shared warning line: the help icons write hints into it, errors from the requests land
        // here, and its text is what a long press copies.
        final TextView failPass = (TextView) findViewById(R.id.cloud_warning);

        Bundle extras = getIntent().getExtras();

        db = new SQL(this);

        // Read first because it decides, a few steps later, whether the cloud switch area is shown
        // at all.
        sms_enabled = extras.getBoolean("sms_enabled");

        cloudSwitch = (Switch) findViewById(R.id.switch_disable_cloud);
        helpIcon = (ImageView) findViewById(R.id.icon_help_cloud);

        // user and pass layouts

        layout_user_id_cloud = (LinearLayout) findViewById(R.id.layout_user_id_cloud);
        layout_password_cloud = (LinearLayout) findViewById(R.id.layout_password_cloud);
        disable_cloud_layout = (LinearLayout) findViewById(R.id.disable_cloud_layout);

        // Stored in a field because every navigation forwards it, and the last-status reply may
        // overwrite it.
        app_mode = extras.getInt("app_mode");

        // Without SMS the switch area is made invisible, so the user cannot turn the cloud off;
        // INVISIBLE keeps its space in the layout.
        if(!sms_enabled){
            disable_cloud_layout.setVisibility(View.INVISIBLE);
        }

        // Explains the cloud switch in a cancellable dialog; the "OK" button has an empty handler
        // and only dismisses it.
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CloudRegistration.this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.disable_cloud_info));

                builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });



        // A checked switch means the cloud is off: the user and password rows are hidden and both
        // flags flip; unchecking shows them again and restores the flags.
        cloudSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if(cloudSwitch.isChecked()){
                    layout_user_id_cloud.setVisibility(View.INVISIBLE);
                    layout_password_cloud.setVisibility(View.INVISIBLE);
                    cloud_disabled = true;
                    cloudEnabled = false;
                }
                else{
                    layout_user_id_cloud.setVisibility(View.VISIBLE);
                    layout_password_cloud.setVisibility(View.VISIBLE);
                    cloud_disabled = false;
                    cloudEnabled = true;
                }
            }
        });


        // Each help icon writes its hint into the warning line and makes it visible; the password
        // icon shows the same user help string as the user icon.
        ImageView chiper_icon = (ImageView) findViewById(R.id.chip_cloud_code);

        chiper_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failPass.setText(R.string.cloud_chip_help);
                failPass.setVisibility(View.VISIBLE);
            }
        });

        ImageView user_img_help = (ImageView) findViewById(R.id.user_cloud_img_help);

        user_img_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failPass.setText(R.string.cloud_user_help);
                failPass.setVisibility(View.VISIBLE);
            }
        });

        ImageView pass_img_help = (ImageView) findViewById(R.id.pass_cloud_img_help);

        pass_img_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                failPass.setText(R.string.cloud_user_help);

                failPass.setVisibility(View.VISIBLE);



            }
        });


        // A long press copies whatever the warning line shows to the clipboard under the label
        // "fcm"; after the 27-tap reveal in onClickCloudIcon that text is the push token.
        ImageView cl = (ImageView) findViewById(R.id.cloudIcon);

        cl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {



                String fcm = failPass.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("fcm",fcm);
                clipboard.setPrimaryClip(clip);

                return true;
            }
        });

        // Listens for connectivity change broadcasts with priority 100 while this screen is open;
        // the receiver is handed to unregisterReceiver before leaving for GestionePredefinita.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.setPriority(100);
        networkReceiver = new NetworkReceiver();
        this.registerReceiver(networkReceiver, filter);

        // The extra wins over the stored email; the field is only filled when one of them is
        // non-empty.
        nome = extras.getString("email");
        if (nome == null || nome.isEmpty())
            nome = db.getEmail();
        if (!(nome == null || nome.isEmpty())) {
            TextView tvName = findViewById(R.id.user_id_cloud_etxt);
            tvName.setText(nome);
        }

        //recupero il token da SQL
        token = db.getFcmToken();
        // A null from SQL is turned into "" so the emptiness check below needs only one test.
        if (token == null) {token="";}

        //controllo su token su db
        if (token == null || token.isEmpty() ) {

                    //recupero il token da firebase
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        // Runs asynchronously after onCreate has returned, by which point the
                        // activity's db is already closed, so the callback opens and closes its
                        // own SQL helper to save the token.
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // On failure only a warning is logged; token stays "" and later
                            // requests send an empty "fcm" unless the database gains one.
                            if (!task.isSuccessful()) {
                                Log.w("Firebase", "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            token = task.getResult().getToken();

                            // The new token is also stored in SQL, so fcmToken finds it there on
                            // later requests.
                            Log.d("Firebase", token);
                            SQL sql = new SQL(CloudRegistration.this);
                            sql.updateFCMToken(token);
                            sql.close();

                        }
                    });
        }

        // Closed before CheckValues, which opens its own helper on the db field.
        db.close();


        CheckValues();

    }


    /**
     * Se si preme 27 volte, la failPass (che solitamente mostra
     * un messaggio di help o di errore) mostra il token FCM accessibile al device.
     *
     * @param v
     */
    public void onClickCloudIcon(View v) {
        // Every 27th tap shows the token in the warning line; e.g. taps 1 to 26 do nothing, tap 27
        // shows it and resets the counter so tap 54 shows it again.
        countIconpress++;
        if (countIconpress==27) {
            TextView tv=findViewById(R.id.cloud_warning);
            tv.setVisibility(View.VISIBLE);
            tv.setText(token);
            countIconpress=0;
        }
    }

    /**
     * Dialog per selezionare il cloud code da voler interrogare.
     * Alla pressione del tasto positivo parte la richiesta per il cloud code scelto.
     * @param context               contesto
     * @param myCloud_codes         mappa cloudcode -> descrizione
     * @return                      dialog da mostrare
     */
    public MaterialDialog createDialog(Context context, final ArrayMap<String, String> myCloud_codes) {

        // Builds a picker over the codes in ArrayMap index order; the picker value is an index, so
        // keyAt of that index gives the chosen code. The map must hold at least one entry, or the
        // picker's maximum becomes -1; makeLoginRequest only calls this with two or more.
        MaterialDialog cloudCodeSelector;
        cloudCodeSelector = new MaterialDialog.Builder(this)
                .title(getString(R.string.cp_selection))
                .customView(R.layout.cloudcodeselector_form, true)
                .positiveText(getString(R.string.dialog_pos_storico))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // ottengo la posizione del numberpicker
                        int selected_pos = ((NumberPicker)dialog.getCustomView().findViewById(R.id.cloudcodepicker)).getValue();

                        // ottengo il cloudcode in base al valore restituito nel MyCloud_Codes
                        currentCloudCodeSelected = myCloud_codes.keyAt(selected_pos);


                        // prendo il nome della centrale attiva
                        db = new SQL(CloudRegistration.this);
                        String nr_attivo = db.getNr();
                        String active_system = db.getActiveSystem();
                        db.close();

                        // cerco di loggare
                        getNotsRequest(currentUser,currentCloudPwd,currentCloudCodeSelected,false);

                        // The positive callback returns right after queueing appgetnots; closing
                        // the dialog is left to the library.
                        return;

                    }
                })
                .build();
        // The picker lives in the custom view inflated by the builder, so it can only be looked up
        // after build().
        NumberPicker np = (NumberPicker) cloudCodeSelector.getCustomView().findViewById(R.id.cloudcodepicker);
        String[] nums = new String[myCloud_codes.size()];
        // Reused on each pass of the loop; only the last assignment per entry matters.
        String showable_cc = ""; // descrizione troncata a 25 caratteri


        // Labels are "code description" with the description cut to its first 25 characters; e.g.
        // a 30-character description keeps characters 0 to 24, while a 10-character one is kept
        // whole.
        for(int i=0; i<nums.length; i++) {

            // mostro fino a 25 caratteri
            if (myCloud_codes.valueAt(i).length() > 25) {
                // solo prima parte
                showable_cc = myCloud_codes.valueAt(i).substring(0,25);

            } else {
                // tieni il nome per intero
                showable_cc = myCloud_codes.valueAt(i);
            }


            // Example: key "A1" with description "Home" gives the label "A1 Home".
            nums[i] = myCloud_codes.keyAt(i) + " "+ showable_cc;
        }


        // Setup number Picker
        np.setMinValue(0);
        // Index range 0 to size-1, one slot per entry in the same order as nums, so the displayed
        // label and keyAt always agree.
        np.setMaxValue(myCloud_codes.size() - 1);
        np.setDisplayedValues(nums);

        return cloudCodeSelector;
    }

    /**
     * The whole string must match Registrazione.EMAIL_ADDRESS_PATTERN, since matches() rejects a
     * partial match.
     */
    private boolean checkEmail(String email) {
        return Registrazione.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
    /**
     * Sets the login listeners and reads the saved session; it runs once from onCreate after the
     * layout exists.
     */
    private void CheckValues() {
        //Attraverso questo metodo imposto i listener per il login al cloud

        db = new SQL(this);

        // Local lookup of the same warning view used by onCreate's help icons.
        TextView failPass = (TextView) findViewById(R.id.cloud_warning);


        //Tasto provedi
        final Button loginButton = (Button) findViewById(R.id.cloud_login_button);

        TextView userId = (TextView) findViewById(R.id.user_id_cloud_etxt);
        TextView passEt = (TextView) findViewById(R.id.pass_cloud_etext);


        // Keyguard service kept in the key field; nothing in this method reads it after storing
        // it.
        key = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);


        // Tapping either field hides the warning so an old error does not stay on screen while the
        // user edits.
        userId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failPass.setVisibility(View.INVISIBLE);

            }
        });

        passEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failPass.setVisibility(View.INVISIBLE);
            }
        });

        // Private "Session" preferences and their editor are kept in fields.
        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();


        //Controllo la sessione

        String ora = sessione.getString("Sessione", "");

        // Logs the stored session value next to the current time in seconds.
        Log.e("Time: ", "" + ora + "    " + String.valueOf(System.currentTimeMillis() / 1000));
        int miaora;
        // The stored value is seconds since the epoch and must parse as a long. The session counts
        // as fresh for 180 seconds: stored 1000 and now 1100 gives -1, now 1180 gives 0, now 1200
        // gives 1.
        if (!ora.equals("")){
            long oraCorrente = System.currentTimeMillis() / 1000;
            long oraSession = (Long.valueOf(ora) + 180);
            miaora = (oraCorrente < oraSession ? -1 : (oraCorrente == oraSession ? 0 : 1));
        }

        // Defaults to false when the key was never written.
        boolean logout = sessione.getBoolean("Logout", false);



        // Action id 5 is EditorInfo.IME_ACTION_NEXT: the keyboard's next key moves focus to the
        // password field and the event is reported as handled.
        userId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled =false;

                if (actionId == 5) {
                    passEt.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        passEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // Callback tasto "Done" post inserimento password
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled =false;

                // Se l'azione viene riconosciuta come IME_ACTION_DONE
                if (actionId == 6) {
                    // The keyboard's done key acts like the login button: with the switch
                    // unchecked the cloud login runs, otherwise the screen skips the cloud.
                    if(!cloudSwitch.isChecked()) {
                        actionDone();
                    }
                    else {
                        // Skipping the cloud forwards the extras with "cloud_enabled" false and no
                        // cloud code or credentials.
                        Intent intent = new Intent(getApplicationContext(), GestionePredefinita.class);
                        Bundle extras = getIntent().getExtras();

                        name=extras.getString("name");
                        email=extras.getString("email");
                        pass=extras.getString("pass");
                        name_system=extras.getString("name_system");
                        prefix =extras.getString("prefix");
                        nr_nopre=extras.getString("nr_nopre");
                        chiave=extras.getString("chiave");
                        enable_finger = extras.getBoolean("finger");
                        aggiunta_centrale = extras.getBoolean("aggiunta_centrale");
                        system = extras.getString("system");
                        // A local nr shadows the static field, so the static nr keeps its earlier
                        // value on this path.
                        String nr = extras.getString("nr");


                        intent.putExtra("cloud_enabled", false);
                        intent.putExtra("name", name);
                        intent.putExtra("email", email);
                        intent.putExtra("pass", pass);
                        intent.putExtra("name_system", name_system);
                        intent.putExtra("nr", nr);
                        intent.putExtra("chiave", chiave);
                        intent.putExtra("finger", enable_finger);
                        intent.putExtra("system", system);
                        intent.putExtra("aggiunta_centrale", aggiunta_centrale);
                        intent.putExtra("sms_enabled", sms_enabled);
                        intent.putExtra("app_mode", app_mode);
                        intent.putExtra("nr_nopre", nr_nopre);
                        intent.putExtra("prefix", prefix);



                        // The db helper and the network receiver are released before this activity
                        // finishes.
                        db.close();
                        unregisterReceiver(networkReceiver);
                        //Eseguo l'intent, avviando l'activity GestionePredefinita.
                        startActivity(intent);
                        finish();
                    }

                    // Any done action counts as handled, whichever branch ran.
                    handled =true;
                }
                return handled;
            }

        });
        // Se il cloud è disabilitato si passa direttamente a GestionePredefinita,
        // altrimenti si tenta il login al cloud.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same branching as the keyboard's done key: unchecked runs the login, checked
                // skips to GestionePredefinita without the cloud.
                if(!cloudSwitch.isChecked()) {
                    actionDone();
                }
                else {
                    // Builds the same intent as the keyboard path, with "cloud_enabled" false.
                    Intent intent = new Intent(getApplicationContext(), GestionePredefinita.class);
                    Bundle extras = getIntent().getExtras();

                    String nr = extras.getString("nr");
                    name=extras.getString("name");
                    email=extras.getString("email");
                    pass=extras.getString("pass");
                    name_system=extras.getString("name_system");
                    prefix =extras.getString("prefix");
                    nr_nopre=extras.getString("nr_nopre");
                    chiave=extras.getString("chiave");
                    enable_finger = extras.getBoolean("finger");
                    aggiunta_centrale = extras.getBoolean("aggiunta_centrale");
                    system = extras.getString("system");


                    intent.putExtra("cloud_enabled", false);
                    intent.putExtra("name", name);
                    intent.putExtra("email", email);
                    intent.putExtra("pass", pass);
                    intent.putExtra("name_system", name_system);
                    intent.putExtra("nr", nr);
                    intent.putExtra("chiave", chiave);
                    intent.putExtra("finger", enable_finger);
                    intent.putExtra("system", system);
                    intent.putExtra("aggiunta_centrale", aggiunta_centrale);
                    intent.putExtra("sms_enabled", sms_enabled);
                    intent.putExtra("app_mode", app_mode);
                    intent.putExtra("nr_nopre", nr_nopre);
                    intent.putExtra("prefix", prefix);



                    // Releases the helper and the receiver before leaving, as the keyboard path
                    // does.
                    db.close();
                    unregisterReceiver(networkReceiver);
                    //Eseguo l'intent, avviando l'activity GestionePredefinita.
                    startActivity(intent);
                    finish();
                }
            }
        });
    }


    /**
     * Checks the input in a fixed order (both fields filled, then email format) and stops at the
     * first failure with a message; only then does it start a request.
     */
    public void actionDone() {

        TextView failPass = (TextView) findViewById(R.id.cloud_warning);

        Button loginButton = (Button) findViewById(R.id.cloud_login_button);

        TextView userId = (TextView) findViewById(R.id.user_id_cloud_etxt);
        TextView passEt = (TextView) findViewById(R.id.pass_cloud_etext);

        // Read straight from the fields on each attempt, so edits made after a failed try are
        // picked up.
        String email_attempt = userId.getText().toString();
        String pass_attempt = passEt.getText().toString();

        if (email_attempt == null ) email_attempt = "";
        // For the demo account the password is filled from the demo string resource, so it passes
        // the emptiness check below even with an empty field.
        if (email_attempt.equals("demo@demo.example")) { passEt.setText(getString(R.string.demopass)); pass_attempt=getString(R.string.demopass); }
        if (pass_attempt == null ) pass_attempt = "";

        // Both fields are required; the keyboard is hidden so the warning line is not covered.
        if (email_attempt.isEmpty() || pass_attempt.isEmpty() ) {
            failPass.setText(R.string.login_fail);
            failPass.setVisibility(View.VISIBLE);
            InputMethodManager mgr1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr1.hideSoftInputFromWindow(passEt.getWindowToken(), 0);
            return;
        }



        // A filled but malformed email is caught before any network call.
        if (!checkEmail(email_attempt)) {
            failPass.setText(R.string.notvalid_email);
            failPass.setVisibility(View.VISIBLE);
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(passEt.getWindowToken(), 0);
            return;
        }


        // se un cloudcode è già selezionato faccio partire subito
        // la richiesta senza mostrare il numberpicker.
        if(currentCloudCodeSelected == null || currentCloudCodeSelected.isEmpty()) {
            // prendo tutti i cloud code centrali dell'utente di questa email
            clCloudPwd = passEt.getText().toString();
            // Passes the raw password, since makeLoginRequest hashes it itself. The boolean only
            // reflects currentCloudCodeSelected at the moment of return, before any reply has
            // arrived.
            Boolean rrr = makeLoginRequest(userId.getText().toString(), passEt.getText().toString(), false);
        }
        else {
            clCloudPwd = passEt.getText().toString();
            // With a code already chosen, the code list is skipped and appgetnots is called at
            // once; the password is hashed here because getNotsRequest sends pwd exactly as given.
            getNotsRequest(userId.getText().toString(), md5(passEt.getText().toString()), currentCloudCodeSelected, false);
        }
    }



    /**
     * Metodo per convertire il testo passato in md5.
     * Ritorna l'hash md5 dell'input come stringa esadecimale
     *
     * @param in (testo da convertire)
     */
    public static String md5(String in) {
        // Returns the 16-byte MD5 digest as 32 lowercase hex characters, or "" if the MD5
        // algorithm is unavailable. The bytes come from getBytes() with the platform's default
        // charset.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Two hex characters per byte, so capacity is len * 2, i.e. 32 for MD5.
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : a) {
                // High nibble then low nibble; e.g. byte 0xA7 gives (0xA7 & 0xF0) >> 4 = 10 -> 'a'
                // and 0xA7 & 0x0F = 7 -> '7', so "a7". The masks also drop the sign bits that a
                // negative byte gets when widened to int.
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Converts a JSONObject into a HashMap recursively: nested objects become maps, arrays become
     * JSONArray copies, and any other value is stored as returned by get. Key order is not kept.
     */
    public static Map<String, Object> toHashMap(JSONObject object)
            throws JSONException {

        Map<String, Object> json = new HashMap<String, Object>();

        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            Object valueObj = object.get(key);

            //check json array
            if (valueObj instanceof JSONArray) {
                // Rebuilt from its own JSON text, so the map holds a copy and not the original
                // array.
                valueObj = new JSONArray(valueObj.toString());
            }
            //check json object
            else if (valueObj instanceof JSONObject) {
                valueObj = toHashMap((JSONObject) valueObj);
            }
            json.put(key, valueObj);
        }
        return json;
    }

    /**
     * Flattens one level into an ArrayMap of strings: each value is turned into text with
     * toString, so a nested object ends up as its JSON text. ArrayMap keeps its keys in sorted
     * hash order, which gives the picker its order.
     */
    public static ArrayMap<String, String> toMap(JSONObject object)
            throws JSONException {

        ArrayMap<String, String> json = new ArrayMap<String,String>();

        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = object.get(key).toString();

            json.put(key,value);
        }
        return json;
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
     */
    private String value2hash256(String valuetohash) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] hash = md.digest(valuetohash.getBytes(StandardCharsets.UTF_8));
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff keeps a negative byte from sign-extending; e.g. byte -1 becomes
            // 255 and prints "ff", not "ffffffff".
            String hex = Integer.toHexString(0xff & hash[i]);

            // Single digits are padded to keep two characters per byte; e.g. 0x05 prints "5" and
            // becomes "05".
            if(hex.length() == 1)
                hexString.append('0');

            hexString.append(hex);
        }

        return hexString.toString();
    }

    /** The database's push token, or the one fetched at start when the database has none yet. */
    private String fcmToken(SQL db) {
        String dbToken = db.getFcmToken();
        return (dbToken == null || dbToken.isEmpty()) ? token : dbToken;
    }

    /**
     * Queues the appauthuser request that lists the user's cloud codes and shows a spinner. The
     * reply is handled asynchronously; it either shows a message, opens the picker, or goes
     * straight to getNotsRequest with the only code left.
     */
    public boolean makeLoginRequest(String email, String pwd, Boolean fromDb) {

        final TextView failPass = (TextView) findViewById(R.id.cloud_warning);

        JSONObject jsonPayload = new JSONObject();


        // The same digest is computed again by getNotsRequest for its own payload.
        String astHash = value2hash256(ast);

        try {
            db = new SQL(this);
            // Read before the request and captured as final, so the callback filters against the
            // codes assigned when the request was made.
            final ArrayList<String> assignedCloudCodes = db.getCloudCodesAssigned();
            // The database token wins; the field's token is used only when SQL has none.
            token = fcmToken(db);
            String nrattivo = db.getNr();
            String current_system = db.getActiveSystem();

            if (email == null ) email = "";
            if (pwd == null ) pwd= "";

            // Stored credentials are used only when fromDb is true and one of the inputs is empty;
            // e.g. fromDb true with pwd "" loads the email for the active number and the saved
            // password, while fromDb false with pwd "" sends an empty password hash.
            if ((email.isEmpty() || pwd.isEmpty()) && fromDb ) {
                email = db.getCloudEmail(nrattivo);
                pwd = db.getCloudPwd(current_system,this);
                currentUser = email;
                cleanPwd = pwd;
                // Both branches set the same three fields: the user, the plain password and its
                // MD5 hex, which later calls reuse.
                currentCloudPwd = md5(pwd);
            }
            else {
                currentUser = email;
                cleanPwd = pwd;
                currentCloudPwd = md5(pwd);
            }

            // The server receives the email, the MD5 password, the push token and the ast digest.
            jsonPayload.put("user", currentUser);
            jsonPayload.put("pwd",currentCloudPwd);
            jsonPayload.put("fcm",token);
            jsonPayload.put("ast",astHash);


            // Serialized once; getBody sends these exact bytes.
            final String requestBody = jsonPayload.toString();
            // POST to the cloud base URL plus "/desktop/appauthuser", handled by the listener and
            // error listener that follow.
            JsonObjectRequest requeste = new JsonObjectRequest(Request.Method.POST, RestApiCalls.getCloudBaseUrl() + "/desktop/appauthuser", jsonPayload,


                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Volley delivers on the main thread, so this runs only after the
                            // method below has created and shown progDailog, even though the
                            // request is queued first.
                            progDailog.dismiss();

                            ArrayMap<String, String> map = new ArrayMap <String, String>();
                            try {
                                // A reply without an object under "codes_descs" raises a
                                // JSONException that is logged, leaving the map empty, so the user
                                // sees the no-codes message.
                                map = toMap((JSONObject) response.get("codes_descs"));
                            }catch(JSONException e) {

                                e.printStackTrace();
                            }

                            // rimuovo i cloudcode già associati
                            for (String s : assignedCloudCodes) {
                                map.remove(s);
                            }

                            // Nothing left to choose, either because the server returned none or
                            // because all are already assigned.
                            if (map.size() == 0) {
                                failPass.setText(getString(R.string.no_cp_available));
                                failPass.setVisibility(View.VISIBLE);
                                return;
                            }


                            // Two or more codes open the picker; exactly one is used directly.
                            // E.g. three returned with one assigned leaves two and shows the
                            // dialog, while two returned with one assigned goes straight to the
                            // single-code path.
                            if (map.size() > 1) {
                                createDialog(CloudRegistration.this, map).show();

                            } else {
                                // CASO CC SINGOLO: evito di far vedere la dialog
                                // e procedo con il login con quel cloudcode.
                                currentCloudCodeSelected = map.keyAt(0);


                                // prendo il nome della centrale attiva
                                // il nome del sistema attivo
                                if(currentCloudCodeSelected != null && !currentCloudCodeSelected.isEmpty()) {

                                    // Opens a short-lived helper to read the active number and
                                    // system, then closes it.
                                    db = new SQL(CloudRegistration.this);
                                    String nr_attivo = db.getNr();
                                    String active_system = db.getActiveSystem();
                                    db.close();

                                    // cerco di loggare
                                    getNotsRequest(currentUser, currentCloudPwd, currentCloudCodeSelected, false);
                                }
                            }
                        }
                    },
                    //In caso di errore mi stampa errore.
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any network or parse failure logs the error, closes the spinner and
                            // shows the generic cloud login error.
                            Log.e("VOLLEY", error.toString());
                            progDailog.dismiss();
                            failPass.setText(getString(R.string.login_cloud_error));
                            failPass.setVisibility(View.VISIBLE);
                        }
                    }) {

                @Override
                public byte[] getBody() {
                    try {
                        return  requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    String parsed;
                    try {
                        parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(new JSONObject(parsed), HttpHeaderParser.parseCacheHeaders(response));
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

            //Qui abbiamo la chiamata che eseguirà i metodi della JSON
            if (myRequestHandler == null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(this.getApplicationContext());
            // The request goes into the queue before the spinner is built; the reply can only be
            // handled after this method returns.
            myRequestHandler.addToRequestQueue(requeste);

            //Creazione della progress dialog
            progDailog = new ProgressDialog(this);
            // Cancelable, so back closes the spinner; the queued request is not cancelled and its
            // callbacks still run.
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);

            //Mostro la progress dialog
            progDailog.show();
        }catch(JSONException e) {
            // A JSON failure while building the payload is only logged; no request is queued and
            // no spinner is shown.
            e.printStackTrace();
        }
        finally {
            // Closes the helper whether or not payload building failed; the callbacks open their
            // own when they need the database.
            db.close();
        }

        // True only if a code was already selected when the method returns, which does not depend
        // on this request's reply.
        if(currentCloudCodeSelected != null && !currentCloudCodeSelected.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Queues the appgetnots request for one cloud code. pwd must already be the MD5 hex, since it
     * is sent as given; callers pass md5() output or currentCloudPwd. A successful reply starts
     * the JWT chain that ends in GestionePredefinita.
     */
    public boolean getNotsRequest(String user, String pwd, String cloudcode, Boolean fromDb) {

        final TextView failPass = (TextView) findViewById(R.id.cloud_warning);

        JSONObject jsonPayload = new JSONObject();


        //Valore hashato con SHA-256
        String astHash = value2hash256(ast);
        // The application context outlives this activity, so it is passed to the chained requests.
        final Context appContext = this.getApplicationContext();

        // One intent is filled step by step across the nested callbacks and started at the end of
        // the chain.
        final Intent intent = new Intent(getApplicationContext(), GestionePredefinita.class);
        final Bundle extras = getIntent().getExtras();

        // The statics are refreshed from this screen's extras so the final intent forwards them.
        name=extras.getString("name");
        email=extras.getString("email");
        pass=extras.getString("pass");
        name_system=extras.getString("name_system");
        // Kept in a final local because the inner callbacks need it and the static nr is not
        // refreshed here.
        final String thisnr = extras.getString("nr");
        prefix =extras.getString("prefix");
        nr_nopre=extras.getString("nr_nopre");
        chiave=extras.getString("chiave");
        enable_finger = extras.getBoolean("finger");
        aggiunta_centrale = extras.getBoolean("aggiunta_centrale");
        system = extras.getString("system");


        try {
            db = new SQL(this);
            // Same token rule as in makeLoginRequest: the database's token first, the field's as
            // fallback.
            final String finalToken = fcmToken(db);
            String nrattivo = db.getNr();
            String current_system = db.getActiveSystem();

            if (user == null ) user = "";
            if (pwd == null ) pwd= "";

            // With fromDb true and an empty input, the stored email and the MD5 of the stored
            // password are used instead.
            if ((user.isEmpty() || pwd.isEmpty()) && fromDb ) {
                user = db.getCloudEmail(nrattivo);
                pwd = md5(db.getCloudPwd(current_system,this));
            }


            // Same fields as the login request plus "code", the cloud code being requested.
            jsonPayload.put("user", user);
            jsonPayload.put("pwd",pwd);
            jsonPayload.put("fcm",finalToken);
            jsonPayload.put("ast",astHash);
            jsonPayload.put("code",cloudcode);
            // The code and the plain password go into the intent now, before any reply arrives.
            intent.putExtra("cloud_code", cloudcode);
            intent.putExtra("password_cloud", cleanPwd);


            final String requestBody = jsonPayload.toString();
            // Final copies so the anonymous listeners can use the values actually sent.
            final String finalEmail = user;
            final String finalPwd = pwd;
            // POST to "/desktop/appgetnots"; the reply must contain "nots", "flagnots",
            // "flagsound", "base_sound" and "alarm_sound", or the parse below throws and the chain
            // stops.
            JsonObjectRequest requestb = new JsonObjectRequest(Request.Method.POST, RestApiCalls.getCloudBaseUrl() + "/desktop/appgetnots", jsonPayload, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Dismisses the spinner on main-thread delivery, after the show call at the
                    // end of this method.
                    progDailog.dismiss();

                    Map<String, Object> m = new HashMap<String, Object>();

                    try {
                        // A missing key throws JSONException and a value of another type throws
                        // ClassCastException; both are caught at the end, so the JWT chain does
                        // not start.
                        m = toHashMap( (JSONObject) response.get("nots") );
                        int flag_nots = (int)response.get("flagnots");
                        int flag_sound = (int)response.get("flagsound");
                        String base_sound = (String)response.get("base_sound");
                        String alarm_sound = (String)response.get("alarm_sound");

                        // Credentials for the JWT auth call: the same email and MD5 password, plus
                        // the device token and email held by myRestAPI.
                        JSONObject authBody = new JSONObject();
                        try {
                            authBody.put("user", finalEmail);
                            authBody.put("pwd", finalPwd);
                            authBody.put("dev_token", myRestAPI.dev_token);
                            authBody.put("dev_email", myRestAPI.dev_email);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The email goes into the intent before the auth call.
                        intent.putExtra("username_cloud", finalEmail);

                        // make JWToken request
                        myRestAPI.makeJsonObjectRequest(appContext, authBody, myRestAPI.JWT_AUTH_URL, new VolleyResponseListener() {
                            // When auth fails only a log is written; the spinner is already gone
                            // and the screen stays open.
                            @Override
                            public void onError(String message) {
                                Log.d("JWT AUTH ERROR", message);
                            }

                            @Override
                            public void onResponse(Object response) {
                                // A reply that is not valid JSON falls back to an empty object, so
                                // getString("token") below throws and the token stays "".
                                JSONObject updateCPResponse = new JSONObject();
                                try {
                                    updateCPResponse = new JSONObject(response.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    try {
                                        updateCPResponse = new JSONObject("{}");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                String auth_token = "";
                                try {
                                    auth_token = updateCPResponse.getString("token");
                                    // Stored in current_token, which the last-status call uses as
                                    // its bearer token.
                                    current_token = auth_token;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Final copy for the permissions Runnable below.
                                final String jwt_token = auth_token;

                                // make json object request

                                JSONObject codeBody = new JSONObject();
                                // Body for both bearer calls: just the cloud code.
                                try {
                                    codeBody.put("code", cloudcode);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }



                                // permessi del cliente: asked once the last status has answered, so the next
                                // screen gets the panel type the cloud reports
                                final Runnable askPerms = new Runnable() {
                                    @Override
                                    public void run() {
                                // Asks for the client permissions with the JWT; the raw reply text
                                // becomes the "cloud_perms" extra. Both outcomes of the
                                // last-status call run this, so it always follows that call.
                                myRestAPI.makeJsonObjectRequestBearerAuth(appContext, codeBody, myRestAPI.JWT_GET_PERMS_URL, jwt_token, new VolleyResponseListener() {
                                    @Override
                                    public void onError(String message) {
                                        // A failing permissions call only logs, so the screen does
                                        // not advance.
                                        Log.d("JWT GET LAST STAT ERR", message);
                                    }

                                    @Override
                                    public void onResponse(Object response) {
                                        Log.d("JWT LAST STAT RESPONSE", response.toString());

                                        JSONObject updateCPResponse = new JSONObject();
                                        // Stays "" when the reply is not valid JSON, so
                                        // GestionePredefinita then receives empty permissions.
                                        String clientServices = "";
                                        try {
                                            updateCPResponse = new JSONObject(response.toString());
                                            clientServices = response.toString();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            try {
                                                updateCPResponse = new JSONObject("{}");
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }



                                        // The remaining extras are copied from the statics, which
                                        // the last-status reply may just have changed.
                                        intent.putExtra("cloud_perms", clientServices);

                                        intent.putExtra("name", name);
                                        intent.putExtra("email", email);
                                        intent.putExtra("pass", pass);
                                        intent.putExtra("name_system", name_system);
                                        intent.putExtra("nr", thisnr);
                                        intent.putExtra("chiave", chiave);
                                        intent.putExtra("finger", enable_finger);
                                        intent.putExtra("system", system);
                                        intent.putExtra("aggiunta_centrale", aggiunta_centrale);
                                        intent.putExtra("sms_enabled", sms_enabled);
                                        intent.putExtra("app_mode", app_mode);
                                        intent.putExtra("nr_nopre", nr_nopre);
                                        intent.putExtra("prefix", prefix);
                                        // Reflects the switch at the time the chain finishes.
                                        intent.putExtra("cloud_enabled", cloudEnabled);


                                        // unregisterReceiver throws if the receiver is not
                                        // registered; the catch lets the navigation go ahead
                                        // anyway.
                                        db.close();
                                        try {
                                        unregisterReceiver(networkReceiver);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                        // Starts GestionePredefinita and finishes this screen, so
                                        // back does not return here.
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                    }
                                };

                                // Asks for the panel's last status with the JWT; both the error
                                // and the success path go on to the permissions request, so a
                                // failed status call does not block the user.
                                myRestAPI.makeJsonObjectRequestBearerAuth(appContext, codeBody, myRestAPI.JWT_GET_LAST_STATUS_URL, current_token, new VolleyResponseListener() {
                                    @Override
                                    public void onError(String message) {
                                        // On failure the current system and mode are kept
                                        // unchanged.
                                        Log.d("JWT GET LAST STAT ERR", message);
                                        askPerms.run();
                                    }

                                    @Override
                                    public void onResponse(Object response) {
                                        Log.d("JWT LAST STAT RESPONSE", response.toString());

                                        JSONObject updateCPResponse = new JSONObject();
                                        try {
                                            updateCPResponse = new JSONObject(response.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            try {
                                                updateCPResponse = new JSONObject("{}");
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                        // Defaults to "" when the reply has no "cptype", which
                                        // falls into the default branch.
                                        String cptype = "";
                                        try {
                                            cptype = updateCPResponse.getString("cptype");


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Lowercased so the case labels match whatever case the
                                        // server uses.
                                        cptype = cptype.toLowerCase();

                                        // When the reported type differs from the current system
                                        // string, known types set a display name and mode 2 in
                                        // both the intent and the statics; e.g. "LINK8" becomes
                                        // "link8", giving "Link 8" and mode 2. "superlink" and
                                        // "superlink2" both map to "SuperLink".
                                        if(!cptype.equals(system)){
                                            switch (cptype) {

                                                case "superlink":
                                                    intent.putExtra("system", "SuperLink");
                                                    intent.putExtra("app_mode", 2);
                                                    system = "SuperLink";
                                                    app_mode = 2;
                                                    break;

                                                case "link5":
                                                    intent.putExtra("system", "Link 5");
                                                    intent.putExtra("app_mode", 2);
                                                    system = "Link 5";
                                                    app_mode = 2;
                                                    break;
                                                case "superlink2":
                                                    intent.putExtra("system", "SuperLink");
                                                    intent.putExtra("app_mode", 2);
                                                    system = "SuperLink";
                                                    app_mode = 2;
                                                    break;
                                                case "link8":
                                                    intent.putExtra("system", "Link 8");
                                                    intent.putExtra("app_mode", 2);
                                                    system = "Link 8";
                                                    app_mode = 2;
                                                    break;
                                                case "link80":
                                                    intent.putExtra("system", "Link 80");
                                                    intent.putExtra("app_mode", 2);
                                                    system = "Link 80";
                                                    app_mode = 2;
                                                    break;
                                                case "superlink2_120":
                                                    intent.putExtra("system", "SuperLink2_120");
                                                    intent.putExtra("app_mode", 2);
                                                    system = "SuperLink2_120";
                                                    app_mode = 2;
                                                    break;
                                                case "linkfog":
                                                    intent.putExtra("system", "LinkFOG");
                                                    intent.putExtra("app_mode", 2);
                                                    system = "LinkFOG";
                                                    app_mode = 2;
                                                    break;
                                                default:
                                                    // Unknown types are logged, and the current system
                                                    // and mode are written again unchanged.
                                                    Log.d("REST GETCPTYPE", "Centrale confrontata non trovata");

                                                    intent.putExtra("system", system);
                                                    intent.putExtra("app_mode", app_mode);
                                                    break;
                                            }
                                        }
                                        // Runs after the mapping, so the permissions step forwards
                                        // the updated system and mode.
                                        askPerms.run();
                                    }
                                });

                            }
                        });
                    } catch (JSONException e1) {
                        // A parse failure in the appgetnots reply ends the flow here with only a
                        // log; the spinner is already closed.
                        e1.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },
                    //In caso di errore mi stampa errore.
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or parse failure closes the spinner and shows the generic
                            // cloud login error.
                            Log.e("VOLLEY", error.toString());
                            progDailog.dismiss();
                            failPass.setText(getString(R.string.login_cloud_error));
                            failPass.setVisibility(View.VISIBLE);
                        }
                    }) {

                @Override
                public byte[] getBody() {
                    try {
                        return  requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    String parsed;
                    try {
                        parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(new JSONObject(parsed), HttpHeaderParser.parseCacheHeaders(response));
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


            //Qui abbiamo la chiamata che eseguirà i metodi della JSON
            if (myRequestHandler == null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(appContext);
            // Queued before the spinner is shown; the reply is delivered on the main thread after
            // this method returns.
            myRequestHandler.addToRequestQueue(requestb);

            //Creazione della progress dialog
            progDailog = new ProgressDialog(this);
            // Cancelable: back hides the spinner, but the request and its chained callbacks still
            // run and can still navigate.
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);

            //Mostro la progress dialog
            progDailog.show();
        }catch(JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the helper opened above, even if building the payload failed.
            db.close();
        }

        // This is the only return, so the result is always true and says nothing about the
        // outcome, which arrives through the callbacks.
        return true;
    }



}
