/*
 * Runs the login screen. Depending on the stored state, it either skips straight to a menu or
 * waits for credentials or a fingerprint. Credentials are checked with SQL.checkUser. Each
 * successful password or fingerprint login clears the "Logout" flag and stores the current time in
 * epoch seconds as "Sessione" in the "Session" preferences. It then opens MenuProg when
 * getFirstAppMode returns 0 and MenuProgCloud otherwise. A session counts as recent for 180
 * seconds after that timestamp, and the automatic skip only refreshes the timestamp. onCreate also
 * saves the Firebase instance token through SQL and shows a password-recovery button when the
 * cloud is enabled.
 */
package com.bravevik.linkcloud2.Login;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.kevalpatel2106.fingerprintdialog.AuthenticationCallback;
import com.kevalpatel2106.fingerprintdialog.FingerprintDialogBuilder;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class Accesso extends AppCompatActivity {
    KeyguardManager key;
    FingerprintManager print;
    /**
     * Created in CheckValues and shared by onCreate, the form listeners and the fingerprint
     * callback.
     */
    SQL db;
    /**
     * User name from SQL, placed in the fingerprint dialog subtitle; it stays empty until
     * CheckValues reads it.
     */
    String nome = "";
    /**
     * Remember-me flag loaded from SQL; when true, the form is skipped at launch.
     */
    private boolean ricordami = false;

    private static final String KEY_NAME = "EDMTDev";
    private Cipher cipher;
    private KeyStore keyStore;
    /**
     * The "Session" preferences hold "Sessione", the last login time as a string of epoch seconds,
     * and the "Logout" boolean.
     */
    private SharedPreferences sessione;
    /**
     * Assigned in CheckValues before any listener can fire. Each success path writes Logout with
     * it and then replaces it with a new editor before writing the timestamp.
     */
    private SharedPreferences.Editor editorSessione;

    private TextView textView;

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_login);
        MyVolleyRequestHandler.getInstance(getApplicationContext());

        // Must run first, because it creates db, which the cloud and fingerprint checks below use.
        // It may already start a menu and call finish, but onCreate still runs to the end.
        CheckValues();

        // The token arrives asynchronously. On failure only a warning is logged and nothing is
        // stored. On success the token is written through a new SQL helper that is independent of
        // db.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // Log
                        Log.d(TAG, "FCM token received");

                        SQL dbhelper = new SQL(Accesso.this);
                        dbhelper.updateFCMToken(token);
                        dbhelper.close();
                    }
                });


        ImageView fingerTrigger = findViewById(R.id.fingertrigger);
        // The recovery button is shown only when cloud access is enabled, and it replaces this
        // screen with CloudAccess.
        if (db.isCloudEnabled()) {
            Button btnfp = findViewById(R.id.btnForgotpwd);
            btnfp.setVisibility(View.VISIBLE);
            btnfp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), CloudAccess.class);
                    startActivity(intent);
                    finish();
                }
            });

        }

        // With fingerprint login enabled, tapping the icon opens the dialog on API 23 and later,
        // where FingerprintManager exists; on older releases the icon is made invisible. Any
        // exception while setting up the trigger is logged to Crashlytics with an error-level key
        // instead of crashing the screen.
        if (db.checkFingerEnabled() == true) {
            try {
                // Verify build API level
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fingerTrigger.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFingerPrint();
                        }
                    });

                } else {
                    fingerTrigger.setVisibility(View.INVISIBLE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("LEVEL", Log.ERROR);
                crashlytics.log("Fingerprint login " + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("LEVEL", Log.ERROR);
                crashlytics.log("Fingerprint login " + e.toString());
            }
        }
        db.close();

    }

    /**
     * Sets up the form listeners and decides whether to skip login entirely. The listeners
     * registered here read the text fields and use db and editorSessione when they fire, so both
     * stay assigned as fields.
     */
    private void CheckValues() {

        db = new SQL(this);
        final Button btnSubmit = findViewById(R.id.btnLogin);
        final TextView txtEmail = findViewById(R.id.txtEmailLogin);
        final TextView txtPass = findViewById(R.id.txtPassLogin);
        final TextView lblFail = findViewById(R.id.lblLoginFail);
        key = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        final Switch rmbr = findViewById(R.id.switch_ricordami);

        // Tapping either field hides the failure message from a previous attempt.
        txtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblFail.setVisibility(View.INVISIBLE);
            }
        });

        txtPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblFail.setVisibility(View.INVISIBLE);
            }
        });

        // Pressing Done on the keyboard runs the same credential check as the login button.
        // Returning false leaves the event unconsumed, so the editor's default Done handling still
        // runs.
        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    //controllo login e password nel database interno
                    if (db.checkUser(txtEmail.getText().toString().trim(), txtPass.getText().toString().trim()) == true) {

                        // Remember-me is saved only when the switch is on; an unchecked switch
                        // leaves any stored value as it is.
                        if (rmbr.isChecked()) {
                            ricordami = rmbr.isChecked();
                            db.Remember(ricordami);
                        }

                        db.close();

                        // Logout is cleared with the existing editor, and then a new editor writes
                        // the login time; both apply calls target the same Session file.
                        editorSessione.putBoolean("Logout", false);
                        editorSessione.apply();

                        sessione = getSharedPreferences("Session", MODE_PRIVATE);
                        editorSessione = sessione.edit();
                        editorSessione.putString("Sessione", String.valueOf((System.currentTimeMillis() / 1000)));
                        editorSessione.apply();

                        if (db.getFirstAppMode() == 0) {
                            Intent intent = new Intent(getApplicationContext(), MenuProg.class);
                            startActivity(intent);
                            Accesso.this.finish();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), MenuProgCloud.class);
                            startActivity(intent);
                            Accesso.this.finish();
                        }

                    } else {
                        lblFail.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
                return false;
            }
        });

        ricordami = db.checkRememberEnabled();

        nome = db.getUserName();

        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        // Empty string when no login time has been recorded.
        String ultimaSessione = sessione.getString("Sessione", "");
        Log.e("Time: ", ultimaSessione + "    " + String.valueOf((System.currentTimeMillis() / 1000)));
        // The empty check runs first, so Long.valueOf is not called on an empty value. Example:
        // with 1000 stored, a time of 1150 gives 1150 <= 1180, which is valid; at 1181 the session
        // has expired.
        boolean sessioneValida = !ultimaSessione.equals("") && System.currentTimeMillis() / 1000 <= Long.valueOf(ultimaSessione) + 180;
        // Logout defaults to false, so a missing flag does not block the recent-session shortcut.
        boolean logout = sessione.getBoolean("Logout", false);

        // Remember-me alone skips the form, whatever the session age or Logout flag. Otherwise a
        // recent session skips it only when Logout is false. The timestamp is rewritten, so each
        // skip restarts the 180-second window.
        if (ricordami || (sessioneValida && !logout)) {
            sessione = getSharedPreferences("Session", MODE_PRIVATE);
            editorSessione = sessione.edit();
            editorSessione.putString("Sessione", String.valueOf((System.currentTimeMillis() / 1000)));
            editorSessione.apply();

            if (db.getFirstAppMode() == 0) {
                Intent intent = new Intent(getApplicationContext(), MenuProg.class);
                startActivity(intent);
                Accesso.this.finish();
            } else {
                Intent intent = new Intent(getApplicationContext(), MenuProgCloud.class);
                startActivity(intent);
                Accesso.this.finish();
            }
        } else {
            // When login is not skipped, the fingerprint dialog opens on its own, 200 ms after
            // setup, on API 23 and later. Failures while scheduling it are logged to Crashlytics
            // in the same way as in onCreate.
            if (db.checkFingerEnabled() == true) {
                try {
                    // Verify build API level
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showFingerPrint();

                            }
                        }, 200);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("LEVEL", Log.ERROR);
                    crashlytics.log("Fingerprint login " + e.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("LEVEL", Log.ERROR);
                    crashlytics.log("Fingerprint login " + e.toString());
                }
            }

            // The submit listener is registered only when login is not skipped, so a skipped
            // screen never wires the button.
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //controllo login e password nel database interno
                    if (db.checkUser(txtEmail.getText().toString().trim(), txtPass.getText().toString().trim()) == true) {
                        Intent intent;

                        if (rmbr.isChecked()) {
                            ricordami = rmbr.isChecked();
                            db.Remember(ricordami);
                        }

                        editorSessione.putBoolean("Logout", false);
                        editorSessione.apply();

                        sessione = getSharedPreferences("Session", MODE_PRIVATE);
                        editorSessione = sessione.edit();
                        editorSessione.putString("Sessione", String.valueOf((System.currentTimeMillis() / 1000)));
                        editorSessione.apply();

                        // The menu mode is read before db is closed; 0 selects MenuProg and any
                        // other value selects MenuProgCloud.
                        int result = db.getFirstAppMode();
                        db.close();

                        if (result == 0) {
                            intent = new Intent(getApplicationContext(), MenuProg.class);
                            startActivity(intent);
                            Accesso.this.finish();
                        } else {
                            intent = new Intent(getApplicationContext(), MenuProgCloud.class);
                            startActivity(intent);
                            Accesso.this.finish();
                        }

                    } else {
                        lblFail.setVisibility(View.VISIBLE);
                    }
                }
            });
        }


        db.close();

    }


    /**
     * Shows the library's fingerprint dialog, with the stored user name in the subtitle and a
     * button labelled for password use, and sends every outcome to the callback built here.
     */
    private void showFingerPrint() {

        AuthenticationCallback authenticationCallback = new AuthenticationCallback() {
            // Performs the same session writes and menu choice as a password login, but leaves the
            // remember-me setting untouched.
            @Override
            public void onAuthenticationSucceeded() {
                //Called when authentication is successful, all of your success logic should go in here
                Intent intent;

                editorSessione.putBoolean("Logout", false);
                editorSessione.apply();

                sessione = getSharedPreferences("Session", MODE_PRIVATE);
                editorSessione = sessione.edit();
                editorSessione.putString("Sessione", String.valueOf((System.currentTimeMillis() / 1000)));
                editorSessione.apply();

                int result = db.getFirstAppMode();
                db.close();

                if (result == 0) {
                    intent = new Intent(getApplicationContext(), MenuProg.class);
                    startActivity(intent);
                    Accesso.this.finish();
                } else {
                    intent = new Intent(getApplicationContext(), MenuProgCloud.class);
                    startActivity(intent);
                    Accesso.this.finish();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                //Called when the fingerprint is not recognised
                Toast.makeText(getApplicationContext(), getString(R.string.fingerprint_not_recognised), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors are only logged; neither branch changes state, so the user stays on the
                // form.
                Log.e("erro", "auth error " + errorCode + " " + errString);
                if (errorCode == 5) {
                    Log.e("erro", "auth error " + errorCode + " " + errString);
                    return;
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            }

            @Override
            public void fingerprintAuthenticationNotSupported() {
                //Called when fingerprint authentication is not supported on this device
            }

            @Override
            public void authenticationCanceledByUser() {
                // Cancelling the dialog is only logged, and the password form stays usable.
                Log.e("cancel", "auth cancel");
            }

            @Override
            public void hasNoFingerprintEnrolled() {
                //Called when no fingerprint is enrolled on user's device

            }
        };
        FingerprintDialogBuilder builder = new FingerprintDialogBuilder(this);
        builder.setTitle(R.string.fingerprint);
        // nome is joined directly to the finger_pp text, with no separator added here.
        builder.setSubtitle(nome + getString(R.string.finger_pp));
        builder.setDescription(R.string.fingerprint_desc);
        builder.setNegativeButton(R.string.use_pass);
        builder.show(getSupportFragmentManager(), authenticationCallback);

    }

    private boolean cipherInit() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                        + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }

            try {
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                return false;
            } catch (CertificateException e1) {
                e1.printStackTrace();
                return false;
            } catch (UnrecoverableKeyException e1) {
                e1.printStackTrace();
                return false;
            } catch (KeyStoreException e1) {
                e1.printStackTrace();
                return false;
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
                return false;
            }
        }
        return false;
    }

    private void genKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            KeyGenerator keyGenerator = null;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }


            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties
                        .KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }

            try {
                keyStore.load(null);

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec
                        .Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7);

                keyGenerator.init(builder.build());

                keyGenerator.generateKey();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (CertificateException e1) {
                e1.printStackTrace();
            } catch (InvalidAlgorithmParameterException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The empty override, without a call to super, makes the back key do nothing here, so the
     * screen can't be left that way without logging in.
     */
    @Override
    public void onBackPressed() {

    }


}
