/*
 * Collects the name, phone number and access key of a control panel during registration, checks
 * them against the panels already stored in the local SQL database, and forwards everything to the
 * next registration screen. onCreate reads the extras passed by the previous screen, binds the
 * views, decides which SMS-related controls are visible from app_mode and sms_enabled, restores
 * earlier input, and finally calls CheckValues to arm the Next button. The account data and views
 * live in static fields so the click handlers, onBackPressed and the static helpers all read the
 * same values. Pressing back sends the current form contents to SelezioneCentrale instead of
 * discarding them.
 */
package com.bravevik.linkcloud2.Registrazione;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.LimitColumn;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import info.hoang8f.widget.FButton;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The static fields name, email, pass, system, enable_finger and aggiunta_centrale are filled in
 * onCreate and only passed through to the next or previous screen; the static views let the static
 * autocompleteDemo reach them.
 */
public class InfoCentrale extends AppCompatActivity {

    static String name;
    static String email;
    static String pass;
    static String system;
    static String nr;
    static String chiave;
    static boolean enable_finger;
    static boolean aggiunta_centrale;
    List<String> allNames;
    List<String> allNrs;
    static TextView txtName;
    static TextView txtTel;
    static TextView txtPass;
    static TextView txtRPass;
    static String name_system;
    static LinearLayout layout_sms;
    static LinearLayout layout_disable_sms;
    static Switch smsSwitch;
    Boolean smsDisabled = false;
    static ImageView helpIcon;
    static CountryCodePicker ccp;
    static FButton btnContact;
    Boolean enabledSms = true;
    int app_mode;
    /**
     * Only digits are allowed, so getRandomString always returns a string made only of numbers.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789";


    // --------------------------------------- ON BACK PRESSED --------------------------------------------
    @Override
    public void onBackPressed() {
        // Goes back to the selection screen with the values typed so far, so that screen can pass
        // them back here later and onCreate can refill the fields from name_system, nr and chiave.
        Intent intent = new Intent(getApplicationContext(), SelezioneCentrale.class);
        intent.putExtra("name", name);
        intent.putExtra("email", email);
        intent.putExtra("pass", pass);
        intent.putExtra("system", system);
        intent.putExtra("name_system", txtName.getText().toString());
        intent.putExtra("nr", txtTel.getText().equals("") ? "-1" : txtTel.getText().toString());
        intent.putExtra("chiave", txtPass.getText().equals("") ? "-1" : txtPass.getText().toString());
        intent.putExtra("finger", enable_finger);
        intent.putExtra("aggiunta_centrale", aggiunta_centrale);
        startActivity(intent);
        this.finish();
    }


    // --------------------------------------- Ottengo la rubrica ----------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 1901 is the request code given to showPickerForResult in the contact button handler, so
        // only results from that picker are handled here.
        switch (requestCode) {
            case (1901) : {
                if (resultCode == Activity.RESULT_OK) try {

                    List<ContactResult> results = MultiContactPicker.obtainResult(data);

                    Log.d("MyTag", results.get(0).getPhoneNumbers().toString());
                    // Only the first phone number of the first picked contact is used; the picker
                    // runs in single-choice mode, so at most one contact comes back.
                    String nr_ut = results.get(0).getPhoneNumbers().get(0);
                    // The selected country code is stripped from the number so the field holds
                    // only the local part, e.g. with +39 selected "+393331234567" becomes
                    // "3331234567"; a number without that prefix is kept unchanged.
                    txtTel.setText(nr_ut.contains(ccp.getSelectedCountryCodeWithPlus()) ? nr_ut.replace(ccp.getSelectedCountryCodeWithPlus(), "") : nr_ut);

                }

                catch (IndexOutOfBoundsException e) {
                    System.out.println("Exception picking phone number from contacts");
                }

                else if (resultCode == Activity.RESULT_CANCELED) {
                    System.out.println("User closed the picker without selecting items.");
                }
                break;
            }
        }
    }


    //-------------------------------------------- ON CREATE ----------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_info_system);

        Bundle extras = getIntent().getExtras();
        // app_mode picks both which SMS controls are shown here and which screen CheckValues opens
        // next: 0 leads to GestionePredefinita, anything else to CloudRegistration.
        app_mode = extras.getInt("app_mode");
        enabledSms = extras.getBoolean("sms_enabled");

        ccp = findViewById(R.id.ccp);

        txtName = findViewById(R.id.name_system);
        txtTel = findViewById(R.id.tel_number);
        txtPass = findViewById(R.id.pass_system);
        txtRPass = findViewById(R.id.pass_systemR);
        layout_sms = findViewById(R.id.layout_sim_details);
        layout_disable_sms = findViewById(R.id.layout_disable_sms);
        smsSwitch = findViewById(R.id.switch_disable_sms);
        helpIcon = findViewById(R.id.icon_help_sms);
        // In mode 0 the switch that disables SMS is never offered.
        if (app_mode == 0)
            layout_disable_sms.setVisibility(LinearLayout.INVISIBLE);

        // -------------------- MODALITA' DIMOSTRATIVA ----------------------------------------
        String demoEmail = extras.getString("email");
        // The demo account gets the form prefilled; if name_system is also among the extras, the
        // restore further down overwrites these demo values.
        if ( (demoEmail != null) && (demoEmail.equals("demo@demo.example")) )
            autocompleteDemo();
        // -------------------------------------------------------------------------------------

        try {
            btnContact = findViewById(R.id.btnGetContact);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("LEVEL", Log.ERROR);
            crashlytics.log("Bottone contatti " + e.toString());
        }

        // Three cases: mode 1 without SMS hides the number, the contact button and the switch, so
        // there is no way to turn SMS back on; other modes without SMS show the switch already
        // checked and hide the number; with SMS on the layouts keep their layout-file visibility.
        // smsDisabled set here is what lets CheckValues accept an empty number.
        if ((app_mode == 1) && (!enabledSms)) {
            layout_disable_sms.setVisibility(LinearLayout.INVISIBLE);
            layout_sms.setVisibility(LinearLayout.INVISIBLE);
            btnContact.setVisibility(LinearLayout.INVISIBLE);
            enabledSms = false;
            smsDisabled = true;
        } else if ((app_mode != 1) && (!enabledSms)) {
            layout_disable_sms.setVisibility(View.VISIBLE);
            layout_sms.setVisibility(LinearLayout.INVISIBLE);
            btnContact.setVisibility(LinearLayout.INVISIBLE);
            enabledSms = false;
            smsDisabled = true;
            // The switch is checked before its listener is attached below, so this does not run
            // the listener or clear the number.
            smsSwitch.setChecked(true);
        } else if ((app_mode != 1) && (enabledSms)) {
            enabledSms = true;
        }

        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(InfoCentrale.this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.disable_sms_info));
                builder.setNegativeButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });

        smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the switch hides the number input and marks SMS as off; unchecking it
                // clears the number, since it may hold the random digits written by CheckValues,
                // and shows the input again.
                if ((smsSwitch.isChecked())) {
                    layout_sms.setVisibility(LinearLayout.INVISIBLE);
                    btnContact.setVisibility(LinearLayout.INVISIBLE);
                    enabledSms = false;
                    smsDisabled = true;
                } else {
                    txtTel.setText("");
                    layout_sms.setVisibility(LinearLayout.VISIBLE);
                    btnContact.setVisibility(LinearLayout.VISIBLE);
                    enabledSms = true;
                    smsDisabled = false;
                }
            }
        });

        // ------------------------------------- IMPOSTAZIONE DELLE ICONE ----------------------------------------------
        Drawable tag = AppCompatResources.getDrawable(this, R.drawable.tag);
        txtName.setCompoundDrawablesWithIntrinsicBounds(null, null, tag, null);
        Drawable phone = AppCompatResources.getDrawable(this, R.drawable.phone);
        txtTel.setCompoundDrawablesWithIntrinsicBounds(null, null, phone, null);
        Drawable lock = AppCompatResources.getDrawable(this, R.drawable.lock);
        txtPass.setCompoundDrawablesWithIntrinsicBounds(null, null, lock, null);
        txtRPass.setCompoundDrawablesWithIntrinsicBounds(null, null, lock, null);


        try {
            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start MultiContactPicker
                    if (ContextCompat.checkSelfPermission(InfoCentrale.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                        new MultiContactPicker.Builder(InfoCentrale.this)
                                .hideScrollbar(false)
                                .showTrack(true)
                                .searchIconColor(Color.WHITE)
                                .setChoiceMode(MultiContactPicker.CHOICE_MODE_SINGLE)
                                .handleColor(ContextCompat.getColor(InfoCentrale.this, R.color.colorPrimary))
                                .bubbleColor(ContextCompat.getColor(InfoCentrale.this, R.color.colorPrimary))
                                .bubbleTextColor(Color.WHITE)
                                .setTitleText("Select Contacts")
                                .setLoadingType(MultiContactPicker.LOAD_ASYNC)
                                .limitToColumn(LimitColumn.NONE)
                                .showPickerForResult(1901);

                    } else {
                        ActivityCompat.requestPermissions(InfoCentrale.this,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                1901);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (extras != null) {
            // A name_system extra means the user came back from a later screen, so the form is
            // refilled; nr_nopre holds the number without the country prefix, which is the form
            // the phone field expects.
            if (extras.getString("name_system") != null) {
                txtName.setText(extras.getString("name_system"));
                nr = extras.getString("nr_nopre");
                chiave = extras.getString("chiave");
                // String.valueOf turns a missing key into the text "null", which then shows in
                // both key fields.
                txtPass.setText(String.valueOf(chiave));
                txtRPass.setText(String.valueOf(chiave));
                if ((nr != null) && (!nr.equals("")))
                    txtTel.setText(String.valueOf(nr));
            }

            // Dati passati dall'activity precedente
            name = extras.getString("name");
            email = extras.getString("email");
            pass = extras.getString("pass");
            system = extras.getString("system");
            name_system = extras.getString("name_system");
            // nr and chiave are read again from the extras here, so the nr_nopre value read above
            // is replaced by the full number once the fields are filled.
            nr = extras.getString("nr");
            chiave = extras.getString("chiave");
            enable_finger = extras.getBoolean("finger");
            aggiunta_centrale = extras.getBoolean("aggiunta_centrale");
        }

        // Le centrali "Pers" non richiedono la chiave
        if (system.equals("Pers")) {
            txtPass.setVisibility(View.GONE);
            txtRPass.setVisibility(View.GONE);
        }

        CheckValues();
    }


    // ----------------- CONTROLLO DEI VALORI ---------------------
    private void CheckValues() {

        // The listener does all validation on each tap; each of the three checks sets its own flag
        // and an error on its field, and the screen is left only when all three pass.
        Button btn = findViewById(R.id.btnNextIC);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new database helper is opened on every tap and closed at the end of the
                // handler, whether or not validation passed.
                SQL db = new SQL(getApplicationContext());

                /* Ottengo i nomi delle centrali salvate. */
                allNames = db.getAllSystemsUser();

                Bundle extras = getIntent().getExtras();
                // system and app_mode are read again from the launching intent on each tap, so the
                // values forwarded always match what this screen was started with.
                system = extras.getString("system");
                app_mode = extras.getInt("app_mode");

                txtName.getText().toString();

                boolean securityName = true;
                boolean securityNr = true;
                boolean securityPass = true;

                // ----------- CONTROLLO NOME -----------------
                // Esistenza tra le centrali salvate
                if ((!txtName.getText().toString().equals(""))) {

                    boolean flag_id_match_name = false;
                    for (String elem : allNames) {
                        // Apostrophes are turned into underscores before comparing, so "Bob's" is
                        // treated as a duplicate of a stored "Bob_s".
                        if (elem.equals(txtName.getText().toString().replace("'", "_"))) {
                            flag_id_match_name = true;
                            break;
                        }
                    }

                    if (flag_id_match_name) {
                        securityName = false;
                        txtName.setError(getString(R.string.nameTC_already_exist));
                    }

                } else {
                    securityName = false;
                    txtName.setError(getString(R.string.empty_name));
                }

                // --------------CONTROLLO NUMERO TELEFONO---------------
                List<String> nrCentrali = db.getAllNr();

                if ((!txtTel.getText().toString().equals(""))) {
                    boolean flag_id_match_nr = false;
                    // Stored numbers are compared as country code without "+" followed by the
                    // local digits, e.g. "39" + "3331234567" gives "393331234567".
                    String fullNr = ccp.getSelectedCountryCode() + txtTel.getText().toString();
                    for (String elem : nrCentrali) {
                        if (elem.equals(fullNr)) {
                            flag_id_match_nr = true;
                            break;
                        }
                    }

                    if (flag_id_match_nr) {
                        securityNr = false;
                        txtTel.setError(getString(R.string.nr_already_exist));
                    }
                } else {
                    // An empty number is an error only while SMS is enabled.
                    if (!smsDisabled) {
                        securityNr = false;
                        txtTel.setError(getString(R.string.empty_nr));
                    }
                    else {
                        // With SMS disabled the field is filled with 26 random digits and the
                        // duplicate check is skipped for them; the forwarded nr then becomes the
                        // "+" prefix followed by these digits.
                        securityNr = true;
                        String randomString = getRandomString(26);
                        txtTel.setText(randomString);
                    }
                }


                // --------------CONTROLLO CHIAVE PASSWORD---------------
                if (!system.equals("Pers")) {
                    if (!txtPass.getText().toString().equals("")) {

                        // The key needs at least 3 characters, e.g. "ab" fails with the short-key
                        // error, and only after that is the repeated key checked for being present
                        // and identical.
                        if (txtPass.getText().toString().length() > 2) {
                            if (!txtRPass.getText().toString().equals("")) {

                                if (!txtPass.getText().toString().equals(txtRPass.getText().toString())) {
                                    securityPass = false;
                                    txtRPass.setError(getString(R.string.notmatch_password));
                                }

                            } else {
                                securityPass = false;
                                txtRPass.setError(getString(R.string.empty_repassword));
                            }
                        } else {
                            securityPass = false;
                            txtPass.setError(getString(R.string.short_pass_system));
                        }
                    } else {
                        securityPass = false;
                        txtPass.setError(getString(R.string.empty_password));
                    }
                }

                // --------------- NEXT BTN -----------------
                if (securityName && securityNr && securityPass) {

                    // Both branches send the same extras and differ only in the target screen;
                    // finish() removes this screen, so going back from the next one does not
                    // return here.
                    if (app_mode == 0) {
                        Intent intent = new Intent(getApplicationContext(), GestionePredefinita.class);
                        intent.putExtra("name", name);
                        intent.putExtra("email", email);
                        intent.putExtra("pass", pass);
                        intent.putExtra("system", system);
                        // Apostrophes in the name are sent on as underscores, the form the
                        // duplicate-name check above compares.
                        intent.putExtra("name_system", txtName.getText().toString().replace("'", "_"));
                        // nr carries the country code with "+" while the duplicate check above
                        // used it without, and nr_nopre and prefix are also sent separately so the
                        // number can be shown again without its prefix.
                        intent.putExtra("nr", ccp.getSelectedCountryCodeWithPlus()+ txtTel.getText().toString());
                        intent.putExtra("nr_nopre", txtTel.getText().toString());
                        intent.putExtra("prefix", ccp.getSelectedCountryCodeWithPlus());
                        intent.putExtra("chiave", txtPass.getText().toString());
                        intent.putExtra("finger", enable_finger);
                        intent.putExtra("aggiunta_centrale", aggiunta_centrale);
                        // sms_enabled passes on the current SMS choice, including any change made
                        // with the switch on this screen.
                        intent.putExtra("sms_enabled", enabledSms);
                        intent.putExtra("app_mode", app_mode);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Intent intent = new Intent(getApplicationContext(), CloudRegistration.class);
                        intent.putExtra("name", name);
                        intent.putExtra("email", email);
                        intent.putExtra("pass", pass);
                        intent.putExtra("system", system);
                        intent.putExtra("name_system", txtName.getText().toString().replace("'", "_"));
                        intent.putExtra("nr", ccp.getSelectedCountryCodeWithPlus()+ txtTel.getText().toString());
                        intent.putExtra("nr_nopre", txtTel.getText().toString());
                        intent.putExtra("prefix", ccp.getSelectedCountryCodeWithPlus());
                        intent.putExtra("chiave", txtPass.getText().toString());
                        intent.putExtra("finger", enable_finger);
                        intent.putExtra("aggiunta_centrale", aggiunta_centrale);
                        intent.putExtra("sms_enabled", enabledSms);
                        intent.putExtra("app_mode", app_mode);
                        startActivity(intent);
                        finish();
                    }

                } // if
                db.close();
            } // OnClick
        });
    }


    // --------------------- AUTOCOMPILAZIONE IN MODALITa' DEMO -------------------------------
    private static void autocompleteDemo() {
        txtName.setText(R.string.demo_cp_name);
        txtPass.setText(R.string.demo_cp_code);
        txtRPass.setText(R.string.demo_cp_code);
        txtTel.setText(R.string.demo_number);
    }

    /**
     * Builds a string of i characters, each picked uniformly from the ten digits, e.g. i = 26
     * gives 26 digits; leading zeros are kept because the result is text, not a number.
     */
    private static String getRandomString(int i) {
        final Random random=new Random();
        final StringBuilder sb= new StringBuilder(i);
        for(int j=0;j<i;++j)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString();
    }
}
