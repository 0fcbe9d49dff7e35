/*
 * Runs the registration screen: it checks a name, an email and a password, then hands them on to
 * SelezioneCentrale. onCreate first asks SQL whether a database already exists and, if so, starts
 * Accesso. It then requests the storage, SMS and phone permissions, wires the form views, shows
 * the fingerprint row when hardware is present, refills the form from intent extras and installs
 * the click handlers through CheckValues. On a valid submit, an 18-character salt is stored
 * through SQL, and the SHA-512 hash of salt plus password goes into the "mail" preferences and
 * into the extras for SelezioneCentrale. The static fields hold the form data and views, and
 * SelezioneCentrale sends the same extras back on its back press.
 */
package com.bravevik.linkcloud2.Registrazione;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import es.dmoral.toasty.Toasty;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import static android.Manifest.permission.BROADCAST_SMS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Build.VERSION_CODES.M;

/**
 * Registration activity, reached on first launch or from SelezioneCentrale's back press. Its
 * static fields are shared by every instance, so values set by one run of the form stay visible to
 * the next.
 */
public class Registrazione extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only reacts to this
     * value.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Form fields, found again in each onCreate and read by the button handler when it validates.
     */
    static TextView txtName, txtEmail, txtPass, txtRPass;
    SharedPreferences firstStart, sendMail;
    SharedPreferences.Editor editStart, editorSendMail;
    FingerprintManager print;
    KeyguardManager key;
    static Switch finger;
    static ImageView imgClick;
    /**
     * name, email and pass are set from the extras or by a passing validation; name_system, nr and
     * chiave are only copied from the extras and forwarded unchanged to SelezioneCentrale.
     */
    static String name, email, pass, name_system, nr, chiave, system;
    boolean seeP, seePR;
    /**
     * State for the logo tap counter: countTaps counts quick taps, startTime is the time of the
     * previous tap (0 before the first one) and stopTime is the gap since that tap in
     * milliseconds.
     */
    int countTaps = 0;
    long startTime = 0, stopTime = 0;

    static LinearLayout layout_print;
    static boolean enable_finger;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_registration);

        // Localize variable for checking first start the app
        firstStart = getSharedPreferences("firstStart", MODE_PRIVATE);
        // The same "firstStart" editor is used in onWindowFocusChanged to clear the "fingerprint"
        // flag once its hint has been shown.
        editStart = firstStart.edit();
        // Utilizzo della classe SQL per controllare l'esistenza dell'utente registrato con password nel db;
        SQL sql = new SQL(this);
        // Se il db esiste si passa alla schermata di accesso
        if (sql.checkDataBase()){
            //Creazione intent per trasferimento alla pagina di accesso
            Intent i = new Intent(getApplicationContext(), Accesso.class);
            // Trasferimento alla form di accesso
            startActivity(i);
            // finish keeps this screen out of the back stack, so back from Accesso does not return
            // to the form.
            finish();
        }
        // Chiusura del db
        sql.close();

        // Runtime permissions exist only from API level 23 (M); below that, install-time grants
        // apply and no request is made.
        if (Build.VERSION.SDK_INT >= M) {
            if(!checkPermission()){
                // code for deny
                requestPermission();
            }
        }
        // Fields References
        txtName = (TextView)findViewById(R.id.name);
        // The views are cast to TextView, and their getText and setError calls are all the
        // validation below uses.
        txtEmail = (TextView) findViewById(R.id.email);
        txtPass = (TextView)findViewById(R.id.password);
        txtRPass = (TextView)findViewById(R.id.passwordR);
        finger = (Switch) findViewById(R.id.switch_finger);
        layout_print = (LinearLayout) findViewById(R.id.finger_registration);

        seeP = false;
        seePR = false;
        // Each eye icon toggles its own password field between hidden and plain text.
        TextView eye = (TextView) findViewById(R.id.passEyeRegister);
        TextView eyeR = (TextView) findViewById(R.id.rePassEyeRegister);
        eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The test is for exact equality with the visible variation. Any other input type,
                // including the layout's initial one, counts as hidden, so the first tap shows the
                // password.
                if (txtPass.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                    // Nasconde la password
                    txtPass.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    // Imposta icona
                    eye.setBackgroundResource(R.drawable.ic_visibility_black_18dp);
                }else{
                    // Mostra la password
                    eye.setBackgroundResource(R.drawable.ic_visibility_off_black_18dp);
                    // The visible variation is set on its own, without TYPE_CLASS_TEXT, which is
                    // the exact value the check above looks for on the next tap.
                    txtPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }

            }
        });
        // Same toggle as above, for the repeat-password field and its icon.
        eyeR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (txtRPass.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                    // Nasconde la password
                    txtRPass.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    // Imposta icona
                    eyeR.setBackgroundResource(R.drawable.ic_visibility_black_18dp);
                }else{
                    // Mostra la password
                    eyeR.setBackgroundResource(R.drawable.ic_visibility_off_black_18dp);
                    txtRPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }

            }
        });
        // The account and at icons are drawn at the right-hand end of the name and email fields.
        Drawable drawTxtName = AppCompatResources.getDrawable(this, R.drawable.account);
        txtName.setCompoundDrawablesWithIntrinsicBounds(null, null,  drawTxtName ,null);

        Drawable drawTxtEmail = AppCompatResources.getDrawable(this, R.drawable.at);
        txtEmail.setCompoundDrawablesWithIntrinsicBounds(null, null,  drawTxtEmail ,null);

        AppCompatResources.getDrawable(this, R.drawable.lock);

        // FingerprintManager exists only from API level 23, so older devices never show the
        // fingerprint row.
        if (Build.VERSION.SDK_INT >= M) {
            try {
                print = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                // Without USE_FINGERPRINT, onCreate returns here. The bundle refill and
                // CheckValues below are then skipped, so the register button gets no handler.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }else{
                    // checks for fingerprint hardware
                    if(print != null && print.isHardwareDetected()){
                        // The fingerprint layout is shown only when the hardware is detected
                        layout_print.setVisibility(View.VISIBLE);
                    }
                }
            }catch (NullPointerException ex){
                // Any failure while reading the fingerprint hardware shows an error toast and is
                // logged to Crashlytics at ERROR level; the form setup then goes on.
                Toasty.error(this, getString(R.string.error_fingerprint_hardware), Toast.LENGTH_LONG).show();
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().setCustomKey("LEVEL", Log.ERROR);
                FirebaseCrashlytics.getInstance().log("Fingerprint registrazione " + ex.toString());
            }catch (Exception e) {
                Toasty.error(this, getString(R.string.error_fingerprint_hardware), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().setCustomKey("LEVEL", Log.ERROR);
                FirebaseCrashlytics.getInstance().log("Fingerprint registrazione " + e.toString());
            }
        }
        // Extras arrive when SelezioneCentrale sends the user back. They refill the visible fields
        // and restore the hidden values to forward again, and pass here is the already hashed
        // value.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            txtName.setText(bundle.getString("name"));
            txtEmail.setText(bundle.getString("email"));
            finger.setChecked(bundle.getBoolean("finger"));

            name = bundle.getString("name");
            email = bundle.getString("email");
            pass = bundle.getString("pass");
            name_system = bundle.getString("name_system");
            nr = bundle.getString("nr");
            chiave = bundle.getString("chiave");
        }
        new Intent(getApplicationContext(), MenuProg.class);

        // Installs the logo and register-button handlers; nothing can be submitted until this has
        // run.
        CheckValues();


    }
    /**
     * Runs on every focus gain or loss, so the "fingerprint" flag in preferences is what limits
     * the hint to a single showing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (Build.VERSION.SDK_INT >= M) {
            print = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            // Without USE_FINGERPRINT granted, neither the row nor the hint is shown.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                // checks for fingerprint hardware
                if (print != null && print.isHardwareDetected() && firstStart.getBoolean("fingerprint", true)) {
                    // The fingerprint layout is shown only when the hardware is detected
                    layout_print.setVisibility(View.VISIBLE);

                    // Show fingerprint tip's item
                    TapTargetView.showFor(this,                 // `this` is an Activity
                            TapTarget.forView(findViewById(R.id.switch_finger), getString(R.string.fantastic), getString(R.string.desc_spot_finger))
                                    .outerCircleColor(R.color.bravevik)      // Specify a color for the outer circle
                                    .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                                    .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                    .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                    .titleTextColor(R.color.white)      // Specify the color of the title text
                                    .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                                    .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                    .textColor(R.color.white)            // Specify a color for both the title and description text
                                    .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                    .drawShadow(true)                   // Whether to draw a drop shadow or not
                                    .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                                    .tintTarget(false)                   // Whether to tint the target view's color
                                    .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                                    .targetRadius(40),
                            new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    finger.setChecked(true);

                                }

                                @Override
                                public void onOuterCircleClick(TapTargetView view) {
                                    super.onOuterCircleClick(view);
                                    view.dismiss(true);
                                }
                            });
                    // The flag is cleared straight after the hint is started, so it never appears
                    // again, whether or not the user taps it. apply writes the preference in the
                    // background.
                    editStart.putBoolean("fingerprint", false);
                    editStart.apply();

                }
            }
        }
    }
    /**
     * Attaches the click handlers for the logo easter egg and the register button.
     */
    private void CheckValues() {

        Button btnRegister = (Button) findViewById(R.id.btnRegister);
        imgClick = (ImageView)findViewById(R.id.imgLogo);

        // Dopo 15 tocchi ravvicinati sul logo mostra la versione dell'app
        imgClick.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The first tap ever starts the clock, so its gap is 0 and it counts.
                if (startTime == 0)
                    startTime = System.currentTimeMillis();
                stopTime = System.currentTimeMillis() - startTime;

                // Integer division means a gap counts as too long only at 6000 ms or more; 5999 ms
                // gives 5 and still counts. A long gap resets the count to 0 without counting that
                // tap.
                if (stopTime / 1000 > 5) {
                    startTime = System.currentTimeMillis();
                    countTaps = 0;
                }else{

                    // startTime moves to every tap, so the limit applies to the gap between taps
                    // and not to the whole sequence. Fifteen taps one second apart reach the
                    // count.
                    startTime = System.currentTimeMillis();
                    countTaps += 1;

                    // The toast fires only on the exact fifteenth tap; later quick taps push the
                    // count past 15 and show nothing until a long gap resets it.
                    if (countTaps == 15) {
                        Toasty.info(getApplicationContext(), "App version 1.6.80", Toast.LENGTH_LONG).show();
                    }

                }

            }
        });

        // All three checks always run, so every invalid field shows its error at once instead of
        // stopping at the first.
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean nameOk;
                // Any non-empty name is accepted, including one made only of spaces.
                if (!txtName.getText().toString().equals("")) {
                    name = txtName.getText().toString();
                    nameOk = true;
                } else {
                    nameOk = false;
                    txtName.setError(getString(R.string.empty_name));
                }


                boolean emailOk;
                if (!txtEmail.getText().toString().equals("")) {
                    if (checkEmail(txtEmail.getText().toString())){
                        emailOk = true;
                        email = txtEmail.getText().toString();
                    }else{
                        emailOk = false;
                        txtEmail.setError(getString(R.string.notvalid_email));
                    }
                } else {
                    emailOk = false;
                    txtEmail.setError(getString(R.string.empty_email));
                }

                // The password must have at least 5 characters, and the repeat field must be
                // non-empty and equal to it. Only the first failing rule sets an error.
                boolean passOk;
                if (!txtPass.getText().toString().equals("")) {
                    String pName = txtPass.getText().toString();
                    if(pName.length()>= 5){
                        if (!txtRPass.getText().toString().equals("")) {
                            String rpName = txtRPass.getText().toString();
                            if (pName.equals(rpName)) {
                                passOk = true;
                                pass = txtPass.getText().toString();

                            } else {
                                passOk = false;
                                txtRPass.setError(getString(R.string.notmatch_password));
                            }
                        } else {
                            passOk = false;
                            txtRPass.setError(getString(R.string.empty_repassword));
                        }
                    }else {
                        passOk = false;
                        txtPass.setError(getString(R.string.short_pass));
                    }
                } else {
                    passOk = false;
                    txtPass.setError(getString(R.string.empty_password));
                }


                // Only when all three fields pass is the salt created, stored and used, and does
                // the app move to SelezioneCentrale.
                if (nameOk && emailOk && passOk) {

                    //Condizione completata
                    Toasty.success(Registrazione.this, getString(R.string.ok_registration),
                            Toast.LENGTH_LONG).show();
                    //Assegno una stringa "random" usata per codificare la password dell'utente
                    byte[] randomSalt = null;
                    // getSaltString returns 18 ASCII bytes; the same array is given to SQL and
                    // used for both hashes below, so they match.
                    try {
                        randomSalt = getSaltString();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }


                    //Instanzio la classe SQL per l'inserimento dell'utente nella base di dati
                    SQL sql = new SQL(getApplicationContext());
                    // Funzione di inserimento del salt
                    sql.insert_extra(randomSalt);
                    // The SQL connection is closed right after the salt is inserted.
                    sql.close();

                    // Salvataggio dati per invio email
                    //Controllare se utente ha impostato habilitazione invio email
                    CheckBox sendEmail = (CheckBox) findViewById(R.id.cb_sendMail);

                    // The "mail" preferences keep the send-email checkbox state and the salted
                    // hash under "pass".
                    sendMail = getSharedPreferences("mail", MODE_PRIVATE);
                    try {
                        editorSendMail = sendMail.edit();
                        editorSendMail.putBoolean("sendMail", sendEmail.isChecked());
                        // SHA returns lowercase hex, 128 characters for SHA-512, so the stored
                        // value is the hash and never the plain password.
                        editorSendMail.putString("pass", SHA(txtPass.getText().toString(), randomSalt));
                        editorSendMail.apply();
                    }catch (NullPointerException e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().setCustomKey("LEVEL", Log.ERROR);
                        FirebaseCrashlytics.getInstance().log("setting credentials to email error " + e.toString());

                    }
                    //Creazione intent per trasferimento alla pagina successiva
                    Intent sc = new Intent(getApplicationContext(), SelezioneCentrale.class);
                    // Name and email are taken from the fields again; after a successful check
                    // they equal the values just stored in the static fields.
                    sc.putExtra("name", txtName.getText().toString());
                    sc.putExtra("email", txtEmail.getText().toString());
                    // SHA is deterministic, so hashing the same password with the same salt again
                    // gives the same string as the one saved in preferences.
                    sc.putExtra("pass", SHA(txtPass.getText().toString(), randomSalt));
                    sc.putExtra("name_system", name_system);
                    sc.putExtra("nr", nr);
                    sc.putExtra("chiave", chiave);
                    // The fingerprint choice travels on, and SelezioneCentrale sends it back under
                    // "finger" if the user returns.
                    sc.putExtra("finger", finger.isChecked());
                    // The SMS flag is always sent as true, whatever the permission results.
                    sc.putExtra("sms_enabled", true);

                    // Trasferimento alla form di Selezione Centrale
                    startActivity(sc);
                    // finish removes the form from the back stack. SelezioneCentrale's back press
                    // starts a new Registrazione with the extras instead.
                    finish();
                }

            }
        });
    }

    // Algoritmo di cifratura unidirezionale della password ( cifrata in sha-512 genera 128 caratteri)
    private static String SHA(String pass, byte[] s) {
        // Stays null if SHA-512 is not available, and then null is returned.
        String generatedPassword = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // The salt is fed in first and the password bytes, in the platform default charset,
            // are appended by digest, so the hash covers salt followed by password.
            md.update(s);
            byte[] bytes = md.digest(pass.getBytes());
            StringBuilder sb = new StringBuilder();
            for(int i=0; i< bytes.length ;i++){
                // Adding 0x100 always gives three hex digits, and substring(1) drops the leading 1
                // to keep two zero-padded digits. For example, byte 0x0a gives 0x10a, then "10a",
                // then "0a". Sixty-four bytes give 128 characters.
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            generatedPassword = sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return generatedPassword;


    }
    // Metodo per generare un salt di byte casuali
    private static byte[] getSalt() throws NoSuchAlgorithmException
    {
        // Makes 7 random bytes, decodes them as UTF-8 and encodes them again with the default
        // charset. Byte sequences that are not valid UTF-8 get replaced, so the result can be
        // longer or shorter than 7 bytes.
        byte bytes[] =new byte[7];
        SecureRandom randoms = new SecureRandom();
        randoms.nextBytes(bytes);
        return new String(bytes, Charset.forName("UTF-8")).getBytes();
    }
    // Metodo per generare il salt random come stringa
    protected byte[] getSaltString() {
        // Builds the salt as 18 characters drawn from 36 uppercase letters and digits. nextInt(36)
        // picks each one with equal chance, and because all are ASCII the returned array is always
        // 18 bytes.
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        while (salt.length() < 18) { // length of the random string.
            int index = rnd.nextInt(SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        String saltStr = salt.toString();
        // getBytes uses the platform default charset, which encodes these ASCII characters one
        // byte each.
        return saltStr.getBytes();

    }
    //Pattern
    public final static Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    //Verifica appartenenza ad EMAIL_ADDRESS_PATTERN
    private boolean checkEmail(String email){
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Reports true only if storage, SEND_SMS and READ_PHONE_STATE are all granted; the other SMS
     * permissions asked for below are not checked.
     */
    private boolean checkPermission(){
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), SEND_SMS);
        int result3 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_PHONE_STATE);
        return result1 == PackageManager.PERMISSION_GRANTED
                &&result2 == PackageManager.PERMISSION_GRANTED
                &&result3 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(){
        // Nothing is requested while the system says a rationale should be shown for storage. All
        // six permissions go in one request under PERMISSION_REQUEST_CODE.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(Registrazione.this, WRITE_EXTERNAL_STORAGE)){
            ActivityCompat.requestPermissions(Registrazione.this,
                    new String[]{WRITE_EXTERNAL_STORAGE, BROADCAST_SMS, SEND_SMS, READ_SMS, RECEIVE_SMS, READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                // Only grantResults[0] is examined, which matches WRITE_EXTERNAL_STORAGE, the
                // first permission in the request array. The other results only log; nothing else
                // changes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                }else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
        }
    }
}
