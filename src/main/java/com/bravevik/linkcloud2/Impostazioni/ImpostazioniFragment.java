/*
 * Builds the settings screen from a preference XML and keeps each setting in step with the local
 * SQL store. onCreatePreferences reads the active system, user and cloud data once. It hides or
 * locks preferences by system type and app mode, then attaches listeners that write each edit back
 * to SQL and refresh the summary. When a cloud code is stored, two chained REST calls fetch a
 * token and then custom labels, which are saved into several SharedPreferences files under keys
 * built from a label and the system number. Removing the association posts to the cloud and clears
 * the local cloud fields. Callbacks share the cached *DB fields, db, dialog and ccp, so later
 * writes follow earlier renames and number changes.
 */
package com.bravevik.linkcloud2.Impostazioni;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;
import com.bravevik.linkcloud2.Menu.CloudLogin;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.VolleyResponseListener;
import com.bravevik.linkcloud2.cloudinterface.RestApiCalls;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import es.dmoral.toasty.Toasty;

import info.hoang8f.widget.FButton;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences are found by key in onCreatePreferences after the XML is inflated; most listeners
 * are anonymous classes that read and update the fields declared here.
 */
public class ImpostazioniFragment extends PreferenceFragmentCompat {
    /**
     * nr and ccp are reassigned from the current number dialog's views each time its positive
     * button is pressed; onActivityResult reads ccp to strip the country prefix from a picked
     * contact.
     */
    TextView nr;
    CountryCodePicker ccp;
    FButton btnContact;
    /**
     * Opened in onCreatePreferences, reused by the cloud callbacks, and reassigned by
     * removeAssociationRequest; each user closes it after its own writes.
     */
    private SQL db;

    /**
     * Cached copies of database values loaded at creation. Listeners update sysNameDB and sysNrDB
     * after a successful write, so later writes in this screen target the renamed system or the
     * new number.
     */
    private String sysNameDB = "", sysNrDB = "", sysTypeDB = "";
    /**
     * Cloud credentials and codes; usernameCloudDB and pwdCloudDB are filled in the cloud branch
     * and updated by the credential listeners before they are sent in REST bodies.
     */
    private String userNameDB = "", userMailDB = "", cloudCodeDB = "", usernameCloudDB = "", pwdCloudDB = "";

    /**
     * Names of all system types, used to build the type list's entries and index-based values.
     */
    private List<String> allTC;
    /**
     * Latest number-change dialog; onActivityResult looks up its nr_change field to insert a
     * picked contact number.
     */
    MaterialDialog dialog;
    /**
     * The "language" preferences file and its editor, opened inside a try block whose failures are
     * swallowed; the language picker writes the "lang" key through editorLang.
     */
    SharedPreferences lang;
    SharedPreferences.Editor editorLang;
    /**
     * Scenario count from hasScenariTC; 0 hides the scenario screen and skips all scenario label
     * handling, and a non-zero value sizes the pre_scen label array.
     */
    int n_sce = 0;
    /**
     * currentAppMode drives visibility: 2 shows the main-mode screen, 1 shows SMS enabling and
     * hides the number, 0 shows cloud enabling only when appmodeTC for the current type is
     * non-zero, and any value above 0 hides cloud removal.
     */
    private int currentAppMode, appmodeTC;
    private boolean userFingerDB, userRememberDB;
    private SharedPreferences currentmode;
    private String selectedmode = "";
    //TOKEN
    private String ast="AST_SECRET_PLACEHOLDER", tsa="TSA_SECRET_PLACEHOLDER";

    //Multicontact setting
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass always receives the result first; only request code 1901 is handled
        // below.
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code falls through the switch with no further action.
        switch (requestCode) {
            case 1901:
                if (resultCode == Activity.RESULT_OK) {
                    // Local EditText found in the current dialog; it shadows the nr field, and
                    // only this local view is filled.
                    EditText nr = (EditText) dialog.findViewById(R.id.nr_change);
                    List<ContactResult> results = MultiContactPicker.obtainResult(data);
                    Log.d("MyTag", results.get(0).getPhoneNumbers().toString());
                    // Only the first phone number of the first selected contact is used.
                    String nrContact = results.get(0).getPhoneNumbers().get(0);
                    // Strips the selected country prefix. With +39 selected, "+39 3331234567"
                    // becomes " 3331234567"; the leading space remains until the save step removes
                    // spaces.
                    if (nrContact.contains(ccp.getSelectedCountryCodeWithPlus())) {
                        nrContact = nrContact.replace(ccp.getSelectedCountryCodeWithPlus(), "");
                    }

                    nr.setText(nrContact);

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    System.out.println("User closed the picker without selecting items.");
                }
                break;
        }
    }

    /**
     * Preference handles looked up by key in onCreatePreferences; sysName, sysNr and sysType are
     * also read inside listeners to refresh summaries and visibility.
     */
    EditTextPreference sysName = null;
    Preference sysNr = null;
    ListPreference sysType = null;
    EditTextPreference sysCode = null;

    /**
     * Screens hidden per system type: scenarios when there are none, and programs, inputs,
     * domotics and notifications for specific types.
     */
    PreferenceScreen sysScenari = null, sysProg = null, sysIng = null, sysDom = null, sysNots = null;

    PreferenceCategory cloud_cat = null;
    EditTextPreference userName = null;
    EditTextPreference userMail = null;
    EditTextPreference userPassword = null;

    SwitchPreferenceCompat userFinger = null;
    SwitchPreferenceCompat userRemember = null;

    PreferenceScreen userResetTutorial = null, userChangeLang = null;

    EditTextPreference cloudCode = null;
    /**
     * Bearer token taken from the auth response and passed to the custom-texts request; it keeps
     * its previous value when the response has no "token" field.
     */
    String current_token = "";

    /**
     * Spinner shown while the association-removal request is running; both of that request's
     * listeners dismiss it.
     */
    ProgressDialog progDailog;
    /**
     * Request queue wrapper, fetched lazily from getInstance with the application context the
     * first time a removal is sent.
     */
    public MyVolleyRequestHandler myRequestHandler;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first, because every findPreference call below looks up keys defined in this
        // XML.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        //Language check
        try {
            // Failures here are swallowed, so the rest of the screen still builds; the language
            // picker writes through editorLang.
            lang = getContext().getSharedPreferences("language", Context.MODE_PRIVATE);
            editorLang = lang.edit();
        } catch (Exception e) {

        }

        // Lets vector drawables be loaded from resources on older platform versions, for icons in
        // the preference XML.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        //Get from db sysName and sysNumber (Current and Active System)
        db = new SQL(getContext());
        // All values the screen needs are read up front, and the connection is closed after the
        // reads; listeners later open their own SQL instances.
        sysNameDB = db.getActiveSystem();
        sysNrDB = db.getNr();
        sysTypeDB = db.getTC();
        //get from db user data
        userNameDB = db.getUserName();
        userMailDB = db.getEmail();

        //Cloud data - scenarios check
        cloudCodeDB = db.getCloudCode();
        // Scenario count, app mode and the remember and fingerprint flags decide which preferences
        // are shown and how the switches start.
        n_sce = db.hasScenariTC();
        currentAppMode = db.getEnabledAppMode();
        userRememberDB = db.checkRememberEnabled();
        userFingerDB = db.checkFingerEnabled();

        this.allTC = db.getAllTC();
        // Current system type, read again into a local; the visibility rules below compare it as a
        // literal string.
        String tc = db.getTC();
        // App mode the current type supports; it is compared with 0 to decide whether cloud
        // enabling is offered.
        appmodeTC = db.getCPAvailableAppMode(tc);
        db.close();

        // No scenarios means the scenario screen is hidden; findPreference is called only on this
        // branch.
        if (n_sce == 0) {
            sysScenari = findPreference("sysScenari");
            sysScenari.setVisible(false);
        }

        //Disattiva programmi se combinatore
        if(tc.contains("Combinatore")){
            // Substring match, so any type name containing "Combinatore" hides the programs
            // screen.
            sysProg = findPreference("sysProg");
            sysProg.setVisible(false);

        }

        // sysType is fetched before the "Pers" check because that branch locks it, and it is
        // configured further down for every other type.
        sysType = findPreference("sysType");
        //Disattiva ingressi/usicte se personal
        if (tc.equals("Pers")) {
            // A "Pers" system hides programs, inputs and domotics, and its type list is disabled
            // with a fixed summary; the type listener further down is then never attached.
            sysProg = findPreference("sysProg");
            sysProg.setVisible(false);

            sysIng = findPreference("sysIng");
            sysIng.setVisible(false);

            sysDom = findPreference("sysDom");
            sysDom.setVisible(false);

            sysType.setEnabled(false);
            sysType.setSummary(getString(R.string.not_changing));

        }

        // compact_g also hides second_preferencescreen, the same key used for the cloud login
        // screen (clou) below, so that entry disappears for this type.
        if (tc.equals("compact_g")) {

            sysIng = findPreference("sysIng");
            sysIng.setVisible(false);

            sysDom = findPreference("sysDom");
            sysDom.setVisible(false);

            sysNots = findPreference("second_preferencescreen");
            sysNots.setVisible(false);

        }

        // For compact2, only domotics is hidden; sysIng and sysNots are fetched but left visible.
        if (tc.equals("compact2")) {

            sysIng = findPreference("sysIng");

            sysDom = findPreference("sysDom");
            sysDom.setVisible(false);

            sysNots = findPreference("second_preferencescreen");

        }

        //SYSTEM CAT MANAGE
        //NAME
        sysName = findPreference("sysName");
        // Summary shows the stored active system name.
        sysName.setSummary(sysNameDB); //Diplay name on preferences
        sysName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Renames the system after checking that no other system of this user already has
                // the name.
                if (newValue != null) {

                    SQL mydb = new SQL(getContext());

                    // Names of every system this user has, used for the duplicate check.
                    List<String> allstaname = mydb.getAllSystemsUser();

                    // Apostrophes become underscores before comparing and storing, so "Casa d'Ugo"
                    // is checked and saved as "Casa d_Ugo".
                    String newSysName = newValue.toString().replace("'", "_");
                    boolean checkstaname = false;
                    // Exact, case-sensitive comparison against each stored name; one match is
                    // enough to reject.
                    for (String name : allstaname) {
                        if (name.equals(newSysName.toString())) {
                            checkstaname = true;
                        }
                    }

                    // For a unique name, the summary, the database row (addressed by sysNrDB, with
                    // flag false) and the cached sysNameDB are all updated, so later writes keyed
                    // by name use it.
                    if (checkstaname == false) {
                        sysName.setSummary(newSysName.toString());
                        mydb.updateName(newSysName.toString(), sysNrDB, false);
                        sysNameDB = newSysName;
                    } else {
                        // For a duplicate name, a warning is shown and neither the database nor
                        // the summary changes.
                        Toasty.warning(getActivity(), getActivity().getString(R.string.nameTC_already_exist), Toast.LENGTH_LONG).show();
                    }

                    mydb.close();
                }
                return true;
            }
        });
        //NR
        sysNr = findPreference("sysNr");
        // Numbers are stored without "+", so it is added only for display.
        sysNr.setSummary("+" + sysNrDB);
        sysNr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is kept in a field so a contact picked through onActivityResult can
                // be written into its nr_change view.
                dialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.change_nr)
                        .customView(R.layout.number_change, true)
                        .positiveText(R.string.save)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //Codice esecuzioni al click di "conferma"
                                nr = (TextView) dialog.findViewById(R.id.nr_change);
                                // The country picker in the dialog supplies the prefix that is
                                // joined to the typed digits.
                                ccp = (CountryCodePicker) dialog.findViewById(R.id.ccp_cn);

                                //Get all numbers
                                SQL mydb = new SQL(getContext());
                                // Every stored number, used to reject a number already assigned to
                                // another system.
                                List<String> allnr = mydb.getAllNr();
                                boolean checknr = false;
                                // An empty number field is ignored; the dialog still closes and
                                // nothing is written.
                                if (!nr.getText().toString().equals("")) {
                                    // Prefix without "+" joined to the typed text. With code 39
                                    // and "333 1234567", NR is "39333 1234567". The duplicate
                                    // check compares this form with spaces, and "393331234567" is
                                    // what gets stored.
                                    String NR = ccp.getSelectedCountryCode().replace("+", "") + nr.getText();
                                    for (String phone : allnr) {
                                        if (phone.equals(NR)) {
                                            checknr = true;
                                        }
                                    }
                                    if (checknr == false) {
                                        // The number row is addressed by system name; the cached
                                        // sysNrDB is then changed so later writes keyed by number
                                        // use the new value.
                                        mydb.updateNr(NR.replaceAll(" ", ""), sysNameDB, getActivity().getApplicationContext());
                                        sysNrDB = NR.replaceAll(" ", "");
                                        // The summary uses NR with its spaces, for example "+39333
                                        // 1234567".
                                        sysNr.setSummary("+" + NR);
                                    } else {
                                        Toasty.warning(getActivity(), getActivity().getString(R.string.nr_already_exist), Toast.LENGTH_LONG).show();
                                    }
                                }
                                mydb.close();

                            }
                        })
                        .show();
                // Returning false leaves the preference's default click handling in place; the
                // dialog does the work.
                return false;
            }
        });

        //TYPE
        List<String> TCSL = allTC;
        CharSequence[] cs = TCSL.toArray(new CharSequence[TCSL.size()]);
        //SETTING LIST PREFERENCES BY STRING ARAY
        String[] TECentries = new String[allTC.size()];
        String[] TECvalues = new String[allTC.size()];
        int i = 0;
        for (String sys : allTC) {
            TECentries[i] = allTC.get(i);
            TECvalues[i] = Integer.toString(i);
            i++;
        }

        //EFFECTIVE SETTINGS
        if (!tc.equals("Pers")) { //DISALLOW CHANGE BY USER IF IT IS A PERSONAL ACCOUNT
            // Only types other than "Pers" can change; the summary starts as the stored type name.
            sysType.setSummary(sysTypeDB);
            sysType.setEntries(TECentries);
            sysType.setEntryValues(TECvalues);
            sysType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SQL mydb = new SQL(getContext());
                    String stringValue = newValue.toString();
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue turns the chosen value, such as "1", back into index 1, and
                    // the entry at that index is the type name saved to the database.
                    int index = listPreference.findIndexOfValue(stringValue);
                    CharSequence[] tc = listPreference.getEntries();
                    // Index -1 means the value was not found, so nothing is written, although the
                    // change is still accepted.
                    if (index >= 0) { //Set value to db or update
                        // Changing type rewrites the type for the system and then deletes its stat
                        // rows through deleteStat.
                        mydb.updateTC(tc[index].toString(), sysNameDB);
                        mydb.deleteStat(sysNameDB);
                        sysType.setSummary(tc[index].toString());
                    }
                    mydb.close();
                    return true;
                }
            });
        }

        //CODE
        sysCode = findPreference("sysCode");
        // The text is cleared on every build, so the edit dialog always opens empty.
        sysCode.setText("");
        sysCode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The new value from the EditTextPreference is taken as a String.
                String sc = (String) newValue;
                // Codes shorter than 3 characters are rejected; returning false keeps the previous
                // value.
                if(sc.length()<3){
                    Toasty.error(getActivity(), getActivity().getString(R.string.short_pass_system), Toast.LENGTH_LONG).show();
                    return false;
                }
                // Only all-digit codes pass. "1234" is saved, while "12a4", "*****" and "" are
                // rejected with an error toast.
                if (newValue != null && !newValue.equals("")&& !newValue.equals("*****") && !sc.contains("*") && sc.matches("[0-9]+")) {
                    SQL mydb = new SQL(getContext());
                    // The code is written for the system identified by the cached name.
                    mydb.updateCode(newValue.toString(), sysNameDB, getContext());
                    mydb.close();
                    Toasty.success(getContext(), getContext().getString(R.string.request_succesfull), Toast.LENGTH_LONG).show();
                } else {
                    Toasty.error(getActivity(), getActivity().getString(R.string.error_pass_system), Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });


        //CLOUD CATEGORY MANAGER
        //CLOUD TECNICIAN
        cloud_cat = findPreference("cloud_cat");
        PreferenceScreen clou = findPreference("second_preferencescreen");
        PreferenceScreen remov_cloud = findPreference("remove_cloud");
        PreferenceScreen get_cloud_text = findPreference("get_cloud_customization");
        final PreferenceScreen sysChangeMainMode = findPreference("sysChangeMainMode");

        EditTextPreference pwd_cloud = findPreference("pwd_cloud");
        EditTextPreference user_cloud = findPreference("user_id_cloud");

        final PreferenceScreen sysEnableCloud = findPreference("sysEnableCloud");
        // Both the SMS and cloud enabling entries start hidden and are shown only for the app
        // modes checked below.
        final Preference sysEnableSMScmd = findPreference("sysEnableSMS");
        sysEnableSMScmd.setVisible(false);
        sysEnableCloud.setVisible(false);
        // The main-mode screen appears only in mode 2, or after SMS enabling switches the system
        // to mode 2.
        if (currentAppMode != 2) {
            sysChangeMainMode.setVisible(false);
        }

        // Mode 0 on a cloud-capable type offers cloud enabling and hides the credential fields.
        if (currentAppMode == 0 && appmodeTC != 0) {
            sysEnableCloud.setVisible(true);
            pwd_cloud.setVisible(false);
            user_cloud.setVisible(false);
        } else if (currentAppMode==1){
            sysEnableSMScmd.setVisible(true);
            sysNr.setVisible(false);
        }

        // A new cloud password is saved by system name and cached, so removal and customization
        // requests in this screen send the updated value.
        pwd_cloud.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue != null) {
                    SQL mydb = new SQL(getContext());
                    mydb.updateCloudPwd(newValue.toString(), sysNameDB, getContext());
                    pwdCloudDB = newValue.toString();
                    mydb.close();

                }
                return true;
            }
        });

        user_cloud.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue != null) {
                    SQL mydb = new SQL(getContext());
                    usernameCloudDB = newValue.toString().toLowerCase();
                    mydb.updateCloudUser(usernameCloudDB, sysNrDB);
                    mydb.close();
                    user_cloud.setSummary(usernameCloudDB);
                }
                return true;
            }
        });

        // Same number dialog and validation as sysNr, but a successful save also sets app mode 2
        // and swaps the visible entries to match mode 2.
        sysEnableSMScmd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                dialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.enable_sms_cmd)
                        .customView(R.layout.number_change, true)
                        .positiveText(R.string.save)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //Codice esecuzioni al click di "conferma"
                                nr = (TextView) dialog.findViewById(R.id.nr_change);
                                ccp = (CountryCodePicker) dialog.findViewById(R.id.ccp_cn);

                                //Get all numbers
                                SQL mydb = new SQL(getContext());
                                List<String> allnr = mydb.getAllNr();
                                boolean checknr = false;
                                if (!nr.getText().toString().equals("")) {
                                    String NR = ccp.getSelectedCountryCode().replace("+", "") + nr.getText();
                                    for (String phone : allnr) {
                                        if (phone.equals(NR)) {
                                            checknr = true;
                                        }
                                    }
                                    if (checknr == false) {
                                        mydb.updateNr(NR.replaceAll(" ", ""), sysNameDB, getActivity().getApplicationContext());
                                        sysNrDB = NR.replaceAll(" ", "");
                                        // Mode 2 is written by system name, matching the
                                        // visibility set on the next lines.
                                        mydb.updateEnabledAppMode(2, sysNameDB);
                                        sysNr.setSummary("+" + NR);
                                        sysEnableSMScmd.setVisible(false);
                                        // The main-mode screen and the number entry are shown, as
                                        // they would be if the screen loaded in mode 2.
                                        sysChangeMainMode.setVisible(true);
                                        sysNr.setVisible(true);
                                    } else {
                                        Toasty.warning(getActivity(), getActivity().getString(R.string.nr_already_exist), Toast.LENGTH_LONG).show();
                                    }
                                }
                                mydb.close();

                            }
                        })
                        .show();
                // Returning false leaves default click handling to the preference.
                return false;
            }
        });

        // Removal of the cloud association is offered only in mode 0.
        if (currentAppMode > 0) {
            remov_cloud.setVisible(false);
        }

        // Opens the cloud login activity; nothing here waits for its result.
        clou.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getContext(), CloudLogin.class);
                startActivity(i);
                return false;
            }
        });

        // Removal and customization entries are wired only when a non-empty cloud code is stored;
        // otherwise the whole cloud category is hidden.
        if (cloudCodeDB != null && !cloudCodeDB.isEmpty()) {

            // Cloud username and password are loaded into fields that the credential listeners and
            // both cloud actions share.
            usernameCloudDB = db.getUserNameCloud();
            user_cloud.setSummary(usernameCloudDB);
            pwdCloudDB = db.getCloudPwd(sysNameDB, getContext());
            cloudCode = findPreference("cloud_code");
            cloudCode.setSummary(cloudCodeDB);


            // Confirmation text with the cloud code inserted between the two resource strings.
            ask_request = getString(R.string.remove_assoc_cloud_desc_pt1) + " " + cloudCodeDB + "?\n" + getString(R.string.remove_assoc_cloud_desc_pt2);
            ask_for_text = getString(R.string.get_customization);

            db.close();

            //Rimuovo l'associazione al cloud dopo conferma
            remov_cloud.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Confirmation dialog; only the positive button changes anything.
                    new MaterialDialog.Builder(getContext())
                            .content(ask_request)
                            .positiveText(getString(R.string.dialog_pos_conferma))
                            .negativeText(getString(R.string.dialog_neg_annulla))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The request is only queued here, so the local cloud fields
                                    // below are cleared right away without waiting for the
                                    // server's reply.
                                    removeAssociationRequest(usernameCloudDB, pwdCloudDB, cloudCodeDB);
                                    // Three empty strings replace the stored encrypted cloud
                                    // values for this system.
                                    String[] encodedStrings = {"", "", ""};
                                    db.updateCryptCloud(encodedStrings, sysNameDB);
                                    // Cloud code, enabled notifications, notification and sound
                                    // flags, and both notification sounds are reset, all keyed by
                                    // the cached number.
                                    db.updateCloudCode("", sysNrDB);
                                    db.updateNotificheAbilitate("", sysNrDB);
                                    db.updateFlagNotifiche(0, sysNrDB);
                                    db.updateFlagSuono(0, sysNrDB);
                                    db.updateSuonoNotAllarme("", sysNrDB);
                                    db.updateSuonoNotBase("", sysNrDB);
                                    cloudCode.setSummary("");
                                    // The cloud category is hidden at once, so its entries cannot
                                    // be used again on this screen.
                                    cloud_cat.setVisible(false);
                                    db.close();
                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                    return false;
                }
            });

            //CLOUD GET CUSTOMIZATION
            get_cloud_text.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // After confirmation, authentication runs first; on success, its listener
                    // sends the custom-texts request with the new token.
                    new MaterialDialog.Builder(getContext())
                            .content(ask_for_text)
                            .positiveText(getString(R.string.dialog_pos_conferma))
                            .negativeText(getString(R.string.dialog_neg_annulla))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    // Auth body with the cloud user, the MD5 hex of the cloud
                                    // password, and the developer token and email from
                                    // RestApiCalls.
                                    JSONObject auth_log_object = new JSONObject();
                                    RestApiCalls myRestAPI = new RestApiCalls();

                                    try {
                                        auth_log_object.put("user", usernameCloudDB);
                                        auth_log_object.put("pwd", md5(pwdCloudDB)); //MD5
                                        auth_log_object.put("dev_token", myRestAPI.dev_token);
                                        auth_log_object.put("dev_email", myRestAPI.dev_email);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The first response listener; the second request is started
                                    // from its onResponse, so it runs only after authentication
                                    // replies.
                                    VolleyResponseListener responseListener = new VolleyResponseListener() {
                                        @Override
                                        public void onError(String message) {
                                            Log.d("JWT AUTH ERROR", message);
                                            // Errors are told apart by substring matches on the
                                            // message; other errors are only logged.
                                            if (message.contains("AuthFailureError"))
                                                Toasty.error(getContext(), getContext().getString(R.string.connection_error), Toast.LENGTH_LONG, true).show();
                                            if (message.contains("NoConnectionError")) {
                                                Toasty.error(getContext(), getContext().getString(R.string.no_nextcloud_connection), Toast.LENGTH_LONG, true).show();
                                            }
                                        }

                                        @Override
                                        public void onResponse(Object response) {
                                            Log.d("JWT AUTH RESPONSE", "response received");
                                            // A body that cannot be parsed falls back to an empty
                                            // object, so the token lookup below throws and only
                                            // logs.
                                            JSONObject resp_object = new JSONObject();
                                            try {
                                                resp_object = new JSONObject(response.toString());
                                            } catch (JSONException jsonException) {
                                                jsonException.printStackTrace();
                                                try {
                                                    resp_object = new JSONObject("{}");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            //Extract cloud authentication token
                                            try {
                                                String token = resp_object.getString("token");
                                                // The token is kept in a field for the bearer
                                                // request that follows.
                                                current_token = token;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }


                                            //COSTRUISCO LE DICITURE DA SALVARE
                                            JSONObject send_json = new JSONObject();
                                            try {

                                                // The texts request needs only the system's cloud
                                                // code.
                                                send_json.put("code", cloudCodeDB);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            //CHIAMATA ALL'API PER OTTENERE I TESTI PERSONALIZZATI
                                            RestApiCalls.makeJsonObjectRequestBearerAuth(getContext(), send_json, myRestAPI.JWT_GET_TEXTS_SCE_URL, current_token, new VolleyResponseListener() {
                                                @Override
                                                public void onError(String message) {
                                                    Log.d("JWT CUST.TEXT ERROR", message);
                                                }

                                                @Override
                                                public void onResponse(Object response) {
                                                    Log.d("JWT CUST.TEXT RESPONSE", response.toString());
                                                    JSONObject resp_object = new JSONObject();
                                                    try {
                                                        // Any JSONException in this block, including a
                                                        // missing top-level list, ends the processing with a
                                                        // warning toast.
                                                        resp_object = new JSONObject(response.toString());

                                                        // The raw payload text is used for the key checks
                                                        // below, which are substring tests, so "sce" also
                                                        // matches a payload that contains only "sceList".
                                                        String pay_all = response.toString();
                                                        //Write it into db
                                                        db.updateCustomization(sysNameDB, response.toString());
                                                        // Local copy so a missing "sce" object can set it to
                                                        // 0 without changing the field.
                                                        int nSce = n_sce;

                                                        // Program, input and output counts come back as
                                                        // strings; a null count stays 0 and skips that loop.
                                                        String[] numberRownColsTC = db.getDetailsTC(sysNrDB);
                                                        int nProg = 0, nInput = 0, nOut = 0;
                                                        if (numberRownColsTC[0] != null) {
                                                            nProg = Integer.valueOf(numberRownColsTC[0]);
                                                        }
                                                        if (numberRownColsTC[1] != null) {
                                                            nInput = Integer.valueOf(numberRownColsTC[1]);
                                                        }
                                                        if (numberRownColsTC[2] != null) {
                                                            nOut = Integer.valueOf(numberRownColsTC[2]);
                                                        }


                                                        /*------------------- INIZIO MANAGEMENT TESTI CLOUD---------------*/
                                                        //SETTING VISIBILI LISTE
                                                        SharedPreferences progVis = getContext().getSharedPreferences("visibleProg", Context.MODE_PRIVATE);
                                                        SharedPreferences.Editor prog_list_visible = progVis.edit();

                                                        SharedPreferences domVis = getContext().getSharedPreferences("visibleDom", Context.MODE_PRIVATE);
                                                        SharedPreferences.Editor dom_list_visible = domVis.edit();

                                                        SharedPreferences ingVis = getContext().getSharedPreferences("visibleIng", Context.MODE_PRIVATE);
                                                        SharedPreferences.Editor ing_list_visible = ingVis.edit();

                                                        SharedPreferences sceVis = getContext().getSharedPreferences("visibleScen", Context.MODE_PRIVATE);
                                                        SharedPreferences.Editor sce_list_visible = sceVis.edit();

                                                        //NOMI PROGRAMMI
                                                        //SPLIT DEL VALORE
                                                        if (pay_all.contains("prList")) {
                                                            String sysProg = resp_object.getString("prList");
                                                            if (!sysProg.isEmpty() && !sysProg.toLowerCase().contains(getString(R.string.nothing))) {
                                                                String[] parts = sysProg.split(",");
                                                                for (int p = 0; p < parts.length; p++) {
                                                                    prog_list_visible.putBoolean(getString(R.string.area) + " " + parts[p] + " V " + sysNrDB, false);
                                                                    // commit writes synchronously after each key.
                                                                    prog_list_visible.commit();

                                                                }
                                                            }
                                                        }
                                                        //NOMI USCITE
                                                        //SPLIT DEL VALORE
                                                        if (pay_all.contains("ouList")) {
                                                            String sysOut = resp_object.getString("ouList");
                                                            if (!sysOut.isEmpty() && !sysOut.toLowerCase().contains(getString(R.string.nothing))) {
                                                                String[] parts = sysOut.split(",");
                                                                for (int o = 0; o < parts.length; o++) {
                                                                    dom_list_visible.putBoolean(getString(R.string.output) + " " + parts[o] + " V " + sysNrDB, false);
                                                                    dom_list_visible.commit();

                                                                }
                                                            }
                                                        }
                                                        //NOMI INGRESSI
                                                        //SPLIT DEL VALORE
                                                        if (pay_all.contains("inpList")) {
                                                            String sysIn = resp_object.getString("inpList");
                                                            if (!sysIn.isEmpty() && !sysIn.toLowerCase().contains(getString(R.string.nothing))) {
                                                                String[] parts = sysIn.split(",");
                                                                for (int i = 0; i < parts.length; i++) {
                                                                    ing_list_visible.putBoolean(getString(R.string.input) + " " + parts[i] + " V " + sysNrDB, false);
                                                                    ing_list_visible.commit();

                                                                }
                                                            }
                                                        }
                                                        // Scenario labels are processed only when the system
                                                        // has scenarios.
                                                        if (nSce != 0) { //se ci sono scenari
                                                            ////SETTING NOMI SCENARI
                                                            //Lampadine, annaffiffiatura, tapparelle su, tapparelle giù, SX
                                                            String[] pre_scen = new String[nSce];
                                                            pre_scen[0] = getString(R.string.lights_scenario);
                                                            pre_scen[1] = getString(R.string.irrigazione_scenario);
                                                            pre_scen[2] = getString(R.string.blinds_on_scenario);
                                                            pre_scen[3] = getString(R.string.blinds_of_scenario);
                                                            if (nSce > 4) { //se ci sono scenari SX
                                                                pre_scen[4] = getString(R.string.sx_scenario) + " 5";
                                                            }
                                                            if (pay_all.contains("sceList")) {
                                                                String sysSce = resp_object.getString("sceList");
                                                                if (!sysSce.isEmpty() && !sysSce.toLowerCase().contains(getString(R.string.nothing))) {
                                                                    String[] parts = sysSce.split(",");
                                                                    for (int s = 0; s < parts.length; s++) {
                                                                        // Ids below 5 map to the default labels, so "2"
                                                                        // hides "<irrigation label> V <number>"; ids 5 and
                                                                        // up use "<sx label> <id> V <number>".
                                                                        if (Integer.parseInt(parts[s]) < 5) {
                                                                            int rightindex = Integer.parseInt(parts[s]);
                                                                            String no_test = pre_scen[rightindex-1];
                                                                            sce_list_visible.putBoolean(no_test + " V " + sysNrDB, false);
                                                                            sce_list_visible.commit();
                                                                        } else { //se sono in uno degli attivati da SX
                                                                            sce_list_visible.putBoolean(getString(R.string.sx_scenario) + " " + parts[s] + " V " + sysNrDB, false);
                                                                            sce_list_visible.commit();
                                                                        }
                                                                    }

                                                                }
                                                            }

                                                            //NOMI SCENARI PERSONALIZZATI
                                                            if (pay_all.contains("sce") && nSce > 0) {
                                                                JSONObject scenary_list = null;
                                                                try {
                                                                    // A missing or non-object "sce" sets nSce to 0,
                                                                    // which skips the loop.
                                                                    scenary_list = resp_object.getJSONObject("sce");
                                                                } catch (Exception e) {
                                                                    nSce = 0;
                                                                }

                                                                for (int se = 0; se < nSce; se++) {
                                                                    // Indexes 0–4 use default labels: se=0 reads "s001"
                                                                    // and stores it under "<lights label> CUSTOM
                                                                    // <number>".
                                                                    if (se < 5) { //se ci sono i 4 scenari base-1
                                                                        String text = pre_scen[se] + " CUSTOM " + sysNrDB;
                                                                        String se_num = "s" + String.format("%03d", se + 1);

                                                                        try { //prendo da json il campo con lo scenario

                                                                            String st = scenary_list.getString(se_num);

                                                                            // Only non-empty names are stored, so an empty field
                                                                            // keeps the app's default label.
                                                                            if (!st.isEmpty()) {
                                                                                sce_list_visible.putString(text, st);
                                                                                sce_list_visible.commit();

                                                                            } else {
                                                                                String defaultTextName = getString(R.string.sx_scenario) + " " + String.valueOf(se + 1);
                                                                                text = defaultTextName + " CUSTOM " + sysNrDB;
                                                                            }

                                                                        } catch (Exception e) {
                                                                            Log.d("GET TEXT", e.toString());
                                                                            continue;
                                                                        }

                                                                    } else { //se sono in uno degli attivati da SX
                                                                        String text = getString(R.string.sx_scenario) + " " + String.valueOf(se + 1) + " CUSTOM " + sysNrDB;
                                                                        String se_num = "s" + String.format("%03d", se + 1);

                                                                        try { //prendo da json il campo con lo scenario
                                                                            String st = scenary_list.getString(se_num);
                                                                            if (!st.isEmpty()) {
                                                                                sce_list_visible.putString(text, st);

                                                                                sce_list_visible.commit();
                                                                            }
                                                                        } catch (Exception e) {
                                                                            Log.d("GET TEXT", e.toString());
                                                                            continue;
                                                                        }
                                                                    }

                                                                }
                                                            }
                                                        }

                                                        //PROGRAMMI

                                                        if (pay_all.contains("programs")) {
                                                            // Custom program names: with nProg 2, fields a001
                                                            // and a002 go to "<area label> 1 CUSTOM <number>"
                                                            // and "<area label> 2 CUSTOM <number>" when
                                                            // non-empty.
                                                            JSONObject programs_list = resp_object.getJSONObject("programs");
                                                            for (int p = 0; p < nProg; p++) {

                                                                String text = (getString(R.string.area) + " " + String.valueOf(p + 1)) + " CUSTOM " + sysNrDB;
                                                                String pr_num = "a" + String.format("%03d", p + 1);

                                                                try { //prendo da json il campo del programma
                                                                    String st = programs_list.getString(pr_num);

                                                                    if (!st.isEmpty()) {
                                                                        prog_list_visible.putString(text, st);

                                                                        prog_list_visible.commit();


                                                                    }
                                                                } catch (Exception e) {
                                                                    Log.d("GET TEXT", e.toString());
                                                                    continue;
                                                                }
                                                            }

                                                            prog_list_visible.commit();

                                                        }

                                                        //INPUTS
                                                        if (pay_all.contains("inputs")) {
                                                            // Custom input names from i001 up to the stored
                                                            // input count, under "<input label> n CUSTOM
                                                            // <number>".
                                                            JSONObject inputs_list = resp_object.getJSONObject("inputs");
                                                            for (int i = 0; i < nInput; i++) {

                                                                String text = (getString(R.string.input) + " " + String.valueOf(i + 1)) + " CUSTOM " + sysNrDB;
                                                                String pr_num = "i" + String.format("%03d", i + 1);

                                                                try { //prendo da json il campo dell'ingresso
                                                                    String st = inputs_list.getString(pr_num);

                                                                    if (!st.isEmpty()) {
                                                                        ing_list_visible.putString(text, st);
                                                                        ing_list_visible.commit();

                                                                    }
                                                                } catch (Exception e) {
                                                                    Log.d("GET TEXT", e.toString());
                                                                    continue;
                                                                }
                                                            }

                                                        }
                                                        //OUTPUTS
                                                        if (pay_all.contains("outputs")) {
                                                            // Custom output names from o001 up to the stored
                                                            // output count, in the domotics file.
                                                            JSONObject output_list = resp_object.getJSONObject("outputs");
                                                            for (int o = 0; o < nOut; o++) {

                                                                String text = (getString(R.string.output) + " " + String.valueOf(o + 1)) + " CUSTOM " + sysNrDB;
                                                                String pr_num = "o" + String.format("%03d", o + 1);

                                                                try { //prendo da json il campo dell'uscita
                                                                    String st = output_list.getString(pr_num);


                                                                    if (!st.isEmpty()) {
                                                                        dom_list_visible.putString(text, st);
                                                                        dom_list_visible.commit();

                                                                    }
                                                                } catch (Exception e) {
                                                                    Log.d("GET TEXT", e.toString());
                                                                    continue;
                                                                }
                                                            }

                                                        }

                                                        ///-------------------------- FINE CUSTOM TESTI--------------------/
                                                        Toasty.success(getContext(), getContext().getString(R.string.request_succesfull), Toast.LENGTH_LONG, true).show();

                                                        db.close();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Toasty.warning(getContext(), getContext().getString(R.string.request_error), Toast.LENGTH_LONG, true).show();
                                                    }

                                                }
                                            });
                                        }
                                    };

                                    //CHIAMATA ALL'API
                                    RestApiCalls.makeJsonObjectRequest(getContext(), auth_log_object, myRestAPI.JWT_AUTH_URL, responseListener);

                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                    return false;
                }
            });
        } else { //non c'è nessuna associazione quindi disabilito
            // With no stored cloud code, the whole cloud category is hidden and its listeners are
            // never attached.
            cloud_cat.setVisible(false);
        }


        //USER CATEGORY MANAGER
        //USERNAME
        userName = findPreference("userName");
        // The user name comes from the database; the listener writes it with flag true, keyed by
        // the cached number.
        userName.setSummary(userNameDB);
        userName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue != null) {
                    SQL db = new SQL(getActivity().getApplicationContext());
                    userName.setSummary(newValue.toString());
                    db.updateName(newValue.toString(), sysNrDB, true);
                    db.close();
                }
                return true;
            }
        });
        //MAIL
        userMail = findPreference("userMail");
        // The mail change is written through updateMail, which takes no system key.
        userMail.setSummary(userMailDB);
        userMail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue != null) {
                    SQL db = new SQL(getContext());
                    userMail.setSummary(newValue.toString());
                    db.updateMail(newValue.toString());
                    db.close();
                }
                return true;
            }
        });
        //PASSWORD
        userPassword = findPreference("userPassword");
        // The new password is written through updatePass with no other check.
        userPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue != null) {
                    SQL db = new SQL(getContext());
                    db.updatePass(newValue.toString());
                    db.close();
                }
                return true;
            }
        });

        //FINGERPRINT ENABLER
        userFinger = findPreference("userFinger");
        // The switch starts from the stored flag; each toggle writes the new value through Finger.
        userFinger.setChecked(userFingerDB);
        userFinger.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SQL db = new SQL(getContext());
                userFinger.setChecked((Boolean) newValue);

                Boolean bool = (Boolean) newValue;
                db.Finger(bool);
                db.close();

                return true;
            }
        });
        // Hidden by default; shown only on API 23 or higher when the permission is granted and
        // sensor hardware is present.
        userFinger.setVisible(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) Objects.requireNonNull(getActivity()).getSystemService(Context.FINGERPRINT_SERVICE);

                // Returning here skips the remember, tutorial and language setup below, so those
                // entries get no listeners.
                if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()).getApplicationContext(),
                        Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    //Senza permesso le impostazioni successive non vengono configurate
                    return;
                } else {
                    //Check fingerprint hardware
                    if (fingerprintManager.isHardwareDetected()) {
                        userFinger.setVisible(true);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().setCustomKey("LEVEL", Log.ERROR);
                FirebaseCrashlytics.getInstance().log("Fingerprint impostazioni " + e.toString());
            } catch (Exception e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().setCustomKey("LEVEL", Log.ERROR);
                FirebaseCrashlytics.getInstance().log("Fingerprint impostazioni " + e.toString());
            }
        }

        //ESCI
        userRemember = findPreference("userRemember");
        // The switch starts from the stored flag; each toggle writes it through Remember.
        userRemember.setChecked(userRememberDB);
        userRemember.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SQL db = new SQL(getContext());
                userRemember.setChecked((Boolean) newValue);

                Boolean bool = (Boolean) newValue;
                db.Remember(bool);
                db.close();

                return true;
            }
        });

        //RI-GUARDA TUTORIAL
        userResetTutorial = findPreference("repeat_tutorial");
        userResetTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new MaterialDialog.Builder(getContext())
                        .content(getString(R.string.ask_reset_tutorial))
                        .positiveText(getString(R.string.dialog_pos_conferma))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Clearing the whole firstStart file resets every stored first-run
                                // flag, so tutorials show again.
                                SharedPreferences firstStart = getContext().getSharedPreferences("firstStart", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = firstStart.edit();
                                editor.clear();
                                editor.apply();
                            }
                        }).show();
                return false;
            }
        });

        //CAMBIA LINGUA
        userChangeLang = findPreference("change_lang");
        userChangeLang.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The order of items matters because the callback switches on the index.
                new MaterialDialog.Builder(getContext())
                        .items("Italiano", "English", "Română", "Deutsch", "Français", "Español")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Only Italian (0) and English (1) change the locale and store the
                                // code under "lang"; the other choices only show a message.
                                if (which == 0) {
                                    setLocale("it");

                                    editorLang.putString("lang", "it");
                                    editorLang.apply();
                                    Toasty.info(getContext(), "Configurato italiano", Toast.LENGTH_LONG, true).show();
                                } else if (which == 1) {
                                    setLocale("en");

                                    editorLang.putString("lang", "en");
                                    editorLang.apply();
                                    Toasty.info(getContext(), "English setted", Toast.LENGTH_LONG, true).show();
                                } else if (which == 2) {
                                    Toasty.info(getContext(), "Limba în implementare", Toast.LENGTH_LONG, true).show();
                                    //TODO Add Romanian
                                } else if (which == 3) {
                                    Toasty.info(getContext(), "Sprache bei der umsetzung", Toast.LENGTH_LONG, true).show();
                                    //TODO Add German

                                } else if (which == 4) {
                                    Toasty.info(getContext(), "Langue mise en œuvre", Toast.LENGTH_LONG, true).show();
                                    //TODO Add Frensh

                                } else if (which == 5) {
                                    Toasty.info(getContext(), "Idioma en implementación", Toast.LENGTH_LONG, true).show();
                                    //TODO Add Spanish

                                }

                            }
                        })
                        .show();
                return false;
            }
        });

    } //on create end


    public void setLocale(String lang) {
        // The locale is built from the code, set on the current configuration, and pushed back
        // with the current display metrics; resources loaded after this call use it.
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Dialog texts filled in the cloud branch once the cloud code is known.
     */
    public String ask_request = "";
    private String ask_for_text = "";

    //REMOVE ASSOCIATION TO CLOUD
    public boolean removeAssociationRequest(final String user, final String pwd, final String code) {
        boolean is_assoc = false;
        //requesting params
        String URL = "";
        JSONObject jsonBody = new JSONObject();

        //SETTING PARAMETERS
        URL = RestApiCalls.getCloudBaseUrl() + "/desktop/appremoveendp";

        // SHA-256 hex of the ast field, sent as "ast".
        String ast_hash = value2hash256(ast);

        try {
            //GET THE FIREBASE ENDPOINT
            db = new SQL(getContext());
            String endp = db.getFcmToken();
            String tosend = db.getNr();
            // Null credentials are treated as empty.
            final String USER_CLOUD = (user != null) ? user : "";
            final String PWD_CLOUD = (pwd != null) ? pwd : "";

            //Se mancano utente o password si usano le credenziali salvate
            String u;
            String p;
            // Given credentials are used only when both are non-empty; otherwise the stored email
            // for the number and the stored password are used. The password is MD5-hashed in both
            // cases.
            if (!USER_CLOUD.isEmpty() && !PWD_CLOUD.isEmpty()) {
                u = USER_CLOUD;
                p = md5(PWD_CLOUD);
            } else {
                u = db.getCloudEmail(tosend);
                p = md5(db.getCloudPwd(sysNameDB,getContext()));
            }

            jsonBody.put("user", u);
            jsonBody.put("pwd", p);
            jsonBody.put("fcm", endp);
            jsonBody.put("ast", ast_hash); //request token
            jsonBody.put("code",code);

            // Serialized body, also returned by getBody.
            final String requestBody = jsonBody.toString();

            JsonObjectRequest jsonOblect = new JsonObjectRequest(
                    Request.Method.POST,
                    URL,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // On success the spinner is dismissed; the reply body is not read.
                            progDailog.dismiss();
                            Map<String, String> jsonResponse = new HashMap<>();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error
                            Log.e("VOLLEY", error.toString());
                            progDailog.dismiss();
                        }
                    }
            ) {

                @Override
                public byte[] getBody(){
                    try {
                        return requestBody == null ? null :requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response parseNetworkResponse(NetworkResponse response){
                    try {
                        String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        return Response.success(new JSONObject(utf8String), HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    } catch (JSONException je) {
                        return Response.error(new ParseError(je));
                    }
                }
                @Override
                public String getBodyContentType(){
                    // Declares a JSON body with UTF-8.
                    return "application/json; charset=utf-8";
                }

            };


            //PROGRESS DIALOG
            if (myRequestHandler == null)
                myRequestHandler = MyVolleyRequestHandler.getInstance(getActivity().getApplicationContext());

            // The request is queued first and the spinner is created just after; the user can
            // cancel the spinner.
            myRequestHandler.addToRequestQueue(jsonOblect);
            progDailog = new ProgressDialog(getContext());
            progDailog.setMessage("Loading...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The database is closed even when building the JSON throws.
            db.close();
        }

        if (cloudCodeDB != null && !cloudCodeDB.isEmpty()) {
            is_assoc = true;
        }
        return is_assoc;
    }

    /*-------------------MD5 CODING ------------------*/
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Hex SHA-256 of the UTF-8 bytes. Single-digit hex values get a leading zero, so 0x07 gives
     * "07" and the result is always 64 characters.
     */
    private String value2hash256(String digest){
        MessageDigest digests = null;
        try {
            digests = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //Hash converted to HEX
        byte[] bytes = digests.digest(digest.getBytes(StandardCharsets.UTF_8));
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xff & bytes[i]);
            if(hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

}
