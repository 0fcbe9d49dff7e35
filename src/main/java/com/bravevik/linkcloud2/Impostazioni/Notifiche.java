/*
 * Runs the notification settings screen. It loads stored flags, sound choices and per-event push
 * switches from the local SQL store. The user can toggle notifications and sound, preview and pick
 * an alarm sound and a base sound, and tick which cloud events should push. Choices stay in fields
 * until the toolbar back arrow writes them to the database, registers notification channels on
 * Android O and later when none exist yet, and posts the configuration to the cloud through
 * Volley. A server reply opens the settings screen and a failure opens the cloud login screen.
 * Sound choices are kept as radio-button view ids in decimal text, and helpers turn those ids into
 * raw sounds for previews and into button labels for the server.
 */
package com.bravevik.linkcloud2.Impostazioni;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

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
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Menu.CloudLogin;
import com.bravevik.linkcloud2.MyFirebaseMessagingService;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.cloudinterface.RestApiCalls;

import info.hoang8f.widget.FButton;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all selection state in fields shared by the listeners built in onCreate and by
 * saveSettsRequest. A choice made in any dialog is held only in memory until the back arrow
 * persists it.
 */
public class Notifiche extends AppCompatActivity
{
  Toolbar toolbar;

  /**
   * Fetched on first use in saveSettsRequest with MyVolleyRequestHandler.getInstance and reused
   * for later saves from the same activity.
   */
  public MyVolleyRequestHandler myRequestHandler;
  /**
   * Preferences file "ImpNotifiche". The alarm picker stores its choice under "UriAlarm" and the
   * base picker under "UriNoti", each as an android.resource URI.
   */
  private SharedPreferences ringtone;
  private SharedPreferences.Editor editorRing;
  /**
   * Radio groups of the alarm picker (group) and the base picker (group_base). Each is looked up
   * again every time its dialog opens and again when its save button runs.
   */
  private RadioGroup group, group2, group3, group_base;
  /**
   * allow_noti and allow_sound decide which buttons are enabled and are written to the database by
   * the back arrow. allow_alarm only gates the alarm picker button.
   */
  private Switch allow_noti, allow_alarm, allow_sound;
  /**
   * Ringtones of the most recent previews. Each preview tap replaces them, and the Cancel and Save
   * buttons of the matching dialog stop them.
   */
  Ringtone alarmRingtone;
  Ringtone baseRingtone;
  private String nr = "";
  /**
   * Held as 0 or 1 to match the switches. saveSettsRequest sends them as "flagnots" and
   * "flagsound".
   */
  private int flagNots = 0, flagSound = 0;
  /**
   * Button labels of the chosen sounds, sent as "base_sound" and "alarm_sound". They stay empty
   * until a dialog save sets them, or until saveSettsRequest rebuilds them from the stored view
   * ids.
   */
  private String suonoBase = "";
  private String suonoAllarme = "";
  /**
   * The checked radio-button view id as decimal text, which is what the database keeps. If it is
   * empty or not a number, the picker opens with check(0) and saveSettsRequest skips rebuilding
   * the label.
   */
  private String resourceIndSuonoAllarme = "";
  private String resourceIndSuonoBase = "";
  /**
   * Spinner shown while the save request runs. Both Volley callbacks dismiss it before they change
   * screen.
   */
  private ProgressDialog progDailog;
  /**
   * Never sent as is. saveSettsRequest hashes it with value2hash256 and sends the hex digest as
   * "ast".
   */
  private String ast = "YOUR_AST_SECRET";
  private String tsa = "YOUR_TSA_SECRET";
  public SQL db;
  /**
   * Read by db.getCloudCode(). It is the suffix of both channel ids and is sent as "code".
   * saveSettsRequest returns true only when it is non-empty.
   */
  private String cloudcode = "";
  /**
   * JSON object text with fifteen boolean keys, one per event type, such as
   * "enable_alarm_apppush_notify". Empty text or "{}" means nothing is stored yet.
   */
  private String notificheAbStr = "";
  /**
   * Rebound to fresh views each time the events dialog opens. The dialog's save button reads them
   * from these fields.
   */
  private CheckBox cbAlarm = null, cbActivation = null, cbAntiJam = null, cbSimExp = null, cbMaintenance = null, cbPower = null,
          cbBattery = null, cbGsmLow = null, cbCredit = null, cbFailure = null, cbTamper = null, cbBatSens = null,
          cbStVSens = null, cbHardKey = null, cbFogReserve = null;
  /**
   * Working copy of the event switches. It is parsed or created when the events dialog opens and
   * rewritten by that dialog's save button.
   */
  private JSONObject jsObj;
  /**
   * Loaded in onCreate and passed by the back arrow to saveSettsRequest. That method replaces
   * cloudpwd with its MD5 hex before sending.
   */
  private String clouduser = "", cloudpwd = "";
  MaterialDialog viewDialog;
  /**
   * Set in onCreate from MyFirebaseMessagingService.isCreated. When true, the matching picker
   * button opens the system channel settings instead of the in-app dialog, and the back arrow does
   * not register that channel again.
   */
  private Boolean channelAlarmExists = false, channelBaseExists = false;
  /**
   * Built from the default channel id string plus "_allarme_" or "_base_" plus cloudcode, so each
   * cloud code gets its own pair of channels.
   */
  private String channelAlarmID = "", channelBaseID = "";

  /**
   * Preview guards. A preview task plays its ringtone only while its counter is below 1, and the
   * play methods reset the counter to 0.
   */
  int alarmPlays = 0, basePlays = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notifiche_settings);

    toolbar = findViewById(R.id.toolbar_Notifiche);
    setSupportActionBar(toolbar);
    // setSupportActionBar has just installed the toolbar, so an action bar is expected.
    // requireNonNull turns its absence into an immediate NullPointerException.
    Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.notifications));

    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    // The back arrow saves to the database and the cloud. It writes every field, closes the
    // database, registers any channel that does not exist yet, and starts the cloud save, whose
    // callbacks finish this activity.
    toolbar.setNavigationOnClickListener(new View.OnClickListener(){
      public void onClick(View view){
        nr = db.getNr();
        // This local shadows the flagSound field and is read from the switch at tap time. The same
        // value goes to the database and to both channel registrations.
        int flagSound = allow_sound.isChecked() ? 1 : 0;
        db.updateFlagSuono(flagSound, nr);
        db.updateFlagNotifiche(allow_noti.isChecked() ? 1 : 0, nr);
        // Each value is stored under the number just returned by db.getNr(). Sound choices are
        // stored as view-id text, not as labels.
        db.updateNotificheAbilitate(notificheAbStr, nr);
        db.updateSuonoNotAllarme(resourceIndSuonoAllarme, nr);
        db.updateSuonoNotBase(resourceIndSuonoBase, nr);
        // Closed before saveSettsRequest, which opens and closes its own SQL instance.
        db.close();
        // Notification channels exist only from Android O. Once a channel exists the app cannot
        // change its sound, so registration runs only for a channel that isCreated did not find
        // when the screen opened.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
          if (!channelAlarmExists)
          {
            MyFirebaseMessagingService.registerAlarmNotsConfiguration(getApplicationContext(), cloudcode, flagSound, resourceIndSuonoAllarme);
          }
          if (!channelBaseExists)
          {
            MyFirebaseMessagingService.registerBaseNotsConfiguration(getApplicationContext(), cloudcode, flagSound, resourceIndSuonoBase);
          }
        }
        // Passes the values loaded in onCreate. saveSettsRequest uses the database copies when
        // either is empty.
        saveSettsRequest(clouduser, cloudpwd, Notifiche.this);
      }
    });

    ringtone = getSharedPreferences("ImpNotifiche", Context.MODE_PRIVATE);
    editorRing = ringtone.edit();

    allow_alarm = findViewById(R.id.allow_alarms);
    allow_noti = findViewById(R.id.allow_notifi);
    allow_sound = findViewById(R.id.allow_sound);

    db = new SQL(this);
    // This local shadows the nr field. The back arrow reads db.getNr() again when it saves.
    String nr = db.getNr();

    // Every stored preference is loaded once here. Later edits stay in fields until the back arrow
    // writes them.
    notificheAbStr = db.getNotificheAbilitate(nr);
    resourceIndSuonoBase = db.getBaseSound(nr);
    resourceIndSuonoAllarme = db.getAlarmSound(nr);
    flagNots = db.getFlagNots(nr);
    flagSound = db.getFlagSound(nr);

    cloudcode = db.getCloudCode();
    String cloudemail = db.getCloudEmail(nr);
    clouduser = cloudemail;
    String activeSystem = db.getActiveSystem();
    // The password is kept as stored here. It is MD5-hashed only when saveSettsRequest builds the
    // request.
    cloudpwd = db.getCloudPwd(activeSystem, this);

    // Stored flags are expected to be 0 or 1. Any value other than 1 reads as off.
    Boolean flagN = flagNots == 1;
    Boolean flagS = flagSound == 1;

    allow_noti.setChecked(flagN);
    allow_sound.setChecked(flagS);

    Boolean alC = allow_noti.isChecked();
    Boolean asC = allow_sound.isChecked();

    // The notification block below sets this again, so the notification switch decides whether the
    // sound switch starts enabled.
    allow_sound.setEnabled(flagS);

    // Example: with a default channel id string "chan" and cloudcode "42", the ids are
    // "chan_allarme_42" and "chan_base_42".
    channelAlarmID = getString(R.string.default_notification_channel_id)+"_allarme_"+cloudcode;
    channelBaseID = getString(R.string.default_notification_channel_id)+"_base_"+cloudcode;

    // These results are fixed for the life of the screen. They choose between the system settings
    // page and the in-app pickers, and they decide which channels the back arrow registers.
    channelAlarmExists = MyFirebaseMessagingService.isCreated(channelAlarmID, getApplicationContext());
    channelBaseExists = MyFirebaseMessagingService.isCreated(channelBaseID, getApplicationContext());


    final FButton notsList = findViewById(R.id.btn_notifi_list);
    final FButton noti = findViewById(R.id.btn_notifi_selection);
    final FButton alarm = findViewById(R.id.btn_select_ringtone);

    // With notifications off, the sound switch, both pickers and the events list are disabled. The
    // sound block then disables both pickers again when sound is off, so the pickers are live only
    // when both switches are on.
    if(!alC)
    {
      allow_sound.setEnabled(false);
      noti.setEnabled(false);
      notsList.setEnabled(false);
      alarm.setEnabled(false);
    }
    else
    {
      allow_sound.setEnabled(true);
      noti.setEnabled(true);
      notsList.setEnabled(true);
      alarm.setEnabled(true);
    }

    if(!asC)
    {
      noti.setEnabled(false);
      alarm.setEnabled(false);
    }
    else
    {
      noti.setEnabled(true);
      alarm.setEnabled(true);
    }

    // Turning notifications off disables every dependent control. Turning them on restores the
    // sound switch and events list, and brings back the two pickers only when sound is also on.
    allow_noti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b){
        if (!b){
          // flagNots follows the switch in every branch, so saveSettsRequest sends the latest
          // toggle.
          flagNots = allow_noti.isChecked() ? 1 : 0;
          allow_sound.setEnabled(false);
          noti.setEnabled(false);
          notsList.setEnabled(false);
          alarm.setEnabled(false);
        }
        else{
          if(!allow_sound.isChecked()){
            flagNots = allow_noti.isChecked() ? 1 : 0;
            allow_sound.setEnabled(true);
            notsList.setEnabled(true);
          }
          else{
            if (allow_sound.isChecked()){
              flagNots = allow_noti.isChecked() ? 1 : 0;
              allow_sound.setEnabled(true);
              noti.setEnabled(true);
              notsList.setEnabled(true);
              alarm.setEnabled(true);
            }
          }
        }
      }
    });

    // Sound off disables both pickers and sound on enables them again. flagSound mirrors the
    // switch for the save request, while the back arrow reads the switch itself.
    allow_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b){
        if (!b){
          flagSound = allow_sound.isChecked() ? 1 : 0;
          noti.setEnabled(false);
          alarm.setEnabled(false);
        }
        else{
          flagSound = allow_sound.isChecked() ? 1 : 0;
          noti.setEnabled(true);
          alarm.setEnabled(true);
        }
      }
    });

    // Only the alarm picker button follows this switch. Its state is not written anywhere in this
    // screen.
    allow_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b){
        if (!b){
          alarm.setEnabled(false);
        }
        else{
          alarm.setEnabled(true);
        }
      }
    });

    Library lib = new Library();

    //suona la suoneria prescelta

    alarm.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        // An existing channel keeps its sound fixed, so the user is sent to that channel's system
        // settings page and this screen closes. The back arrow's save does not run on this path.
        if(channelAlarmExists)
        {
          Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelAlarmID);
          startActivity(intent);
          finish();
        }
        else
        {
          // The picker opens only when read storage permission is granted. Otherwise the
          // permission is requested with code 123 and this tap does nothing more.
          if (ActivityCompat.checkSelfPermission(Notifiche.this,
                  Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
          {
            View viewDialog = LayoutInflater.from(v.getContext()).inflate(R.layout.selection_ringtone, null);

            // The stored value is the last checked view id. An empty or non-numeric value throws
            // NumberFormatException, a subclass of IllegalArgumentException, and falls back to 0.
            int ringtone = 0;
            try
            {
              ringtone = Integer.parseInt(resourceIndSuonoAllarme);
            }
            catch(IllegalArgumentException e)
            {
              ringtone = 0;
            }

            group = viewDialog.findViewById(R.id.ringtone_group);

            // Pre-selects the stored choice so the dialog opens on the current sound.
            group.check(ringtone);

            // Cancel only stops a running preview. Save copies the choice into fields and
            // preferences, and nothing reaches the database until the back arrow.
            MaterialDialog dialog = new MaterialDialog.Builder(Notifiche.this)
                    .title(R.string.alarm_button)
                    .customView(viewDialog, true)
                    .positiveText(R.string.save)
                    .negativeText(R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback(){
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                        if(alarmRingtone != null)
                          alarmRingtone.stop();
                      }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback(){
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                        // Looks the group up through the dialog so the id read is the button
                        // checked at save time.
                        group = (RadioGroup) dialog.findViewById(R.id.ringtone_group);
                        int checkedId = group.getCheckedRadioButtonId();
                        // An id of -1 means no button is checked. In that case nothing is saved
                        // and any preview keeps playing.
                        if(checkedId != -1){
                          editorRing.putString("UriAlarm",
                                  "android.resource://" + getPackageName() + "/" + getRingtone(checkedId));
                          editorRing.apply();
                          // The label of the checked button, later sent as "alarm_sound".
                          suonoAllarme = getRingtoneString(checkedId,viewDialog);
                          // The view id itself, in decimal text, is what the back arrow stores.
                          resourceIndSuonoAllarme = ""+checkedId;
                          if(alarmRingtone != null)
                            alarmRingtone.stop();
                        }
                      }
                    })
                    .show();
            // Attaches preview listeners to the shown dialog so each radio button plays its sound
            // when tapped.
            playRingtone(dialog);
          }
          else
          {
            ActivityCompat.requestPermissions(Notifiche.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 123);
          }
        }
      }
    });

    // Same flow as the alarm picker, but it uses the base channel, the base layout, the "UriNoti"
    // preference and the base mapping helpers.
    noti.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(final View v){
        if(channelBaseExists)
        {
          Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
          intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelBaseID);
          startActivity(intent);
          finish();
        }
        else  {
          // Uses the same permission rule and request code 123 as the alarm picker.
          if (ActivityCompat.checkSelfPermission(Notifiche.this,
                  Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
          {
            final View viewDialog = LayoutInflater.from(v.getContext()).inflate(R.layout.selection_ringtone_base, null);

            int ringtone = 0;
            try
            {
              // An unparsable stored id falls back to 0, as in the alarm picker.
              ringtone = Integer.parseInt(resourceIndSuonoBase);
            }
            catch(IllegalArgumentException e)
            {
              ringtone = 0;
            }

            group_base = viewDialog.findViewById(R.id.ringtone_group_base);
            group_base.check(ringtone);

            MaterialDialog dialog = new MaterialDialog.Builder(Notifiche.this)
                    .title(R.string.select_ringtone)
                    .customView(viewDialog, true)
                    .positiveText(R.string.save)
                    .negativeText(R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback(){
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                        if(baseRingtone != null)
                          baseRingtone.stop();
                      }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback(){
                      @Override
                      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                        group_base = (RadioGroup) dialog.findViewById(R.id.ringtone_group_base);
                        int checkedId = group_base.getCheckedRadioButtonId();
                        if(checkedId != -1){
                          // Example: the door button maps through getRingtoneBase to R.raw.door
                          // and is stored as an android.resource URI of that id.
                          editorRing.putString("UriNoti",
                                  "android.resource://" + getPackageName() + "/" + getRingtoneBase(checkedId));
                          editorRing.apply();
                          // The label is read from the dialog view, and the decimal view id goes
                          // to resourceIndSuonoBase for the database.
                          suonoBase = getRingtoneStringBase(checkedId, viewDialog);
                          resourceIndSuonoBase = ""+checkedId;
                          if(baseRingtone != null)
                            baseRingtone.stop();
                        }
                      }
                    })
                    .show();
            // Attaches the eight base-sound preview listeners to the shown dialog.
            playRingtoneBase(dialog);
          }
          else
          {
            ActivityCompat.requestPermissions(Notifiche.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 123);
          }
        }
      }
    });

    // Rebuilds the per-event checklist from notificheAbStr each time it opens. Its save button
    // only updates notificheAbStr in memory, and the back arrow persists it.
    notsList.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(final View v){
        View viewDialog = LayoutInflater.from(v.getContext()).inflate(R.layout.selection_notifications, null);
        cbAlarm = viewDialog.findViewById(R.id.cloud_alarm_radio);
        cbActivation = viewDialog.findViewById(R.id.cloud_activation_radio);
        cbAntiJam = viewDialog.findViewById(R.id.cloud_antijamming_radio);
        cbSimExp = viewDialog.findViewById(R.id.cloud_expiration_radio);
        cbMaintenance = viewDialog.findViewById(R.id.cloud_reminder_radio);
        cbPower = viewDialog.findViewById(R.id.cloud_power_radio);
        cbBattery = viewDialog.findViewById(R.id.cloud_battery_radio);
        cbGsmLow = viewDialog.findViewById(R.id.cloud_gsmlow_radio);
        cbCredit = viewDialog.findViewById(R.id.cloud_creditlow_radio);
        cbFailure = viewDialog.findViewById(R.id.cloud_failure_radio);
        cbTamper = viewDialog.findViewById(R.id.cloud_tampering_radio);
        cbBatSens = viewDialog.findViewById(R.id.cloud_sensorsbatt_radio);
        cbStVSens = viewDialog.findViewById(R.id.cloud_sensorsstat_radio);
        cbHardKey = viewDialog.findViewById(R.id.cloud_hardkey_radio);
        cbFogReserve = viewDialog.findViewById(R.id.cloud_fogreserve_radio);

        // A null from the database counts as empty.
        if(notificheAbStr == null)
        {
          notificheAbStr = "";
        }
        // Empty text or an empty object starts a new JSONObject with every box unchecked.
        if(notificheAbStr.isEmpty() || notificheAbStr.equals("{}"))
        {
          jsObj = new JSONObject();
          cbAlarm.setChecked(false);
          cbActivation.setChecked(false);
          cbAntiJam.setChecked(false);
          cbSimExp.setChecked(false);
          cbMaintenance.setChecked(false);
          cbPower.setChecked(false);
          cbBattery.setChecked(false);
          cbGsmLow.setChecked(false);
          cbCredit.setChecked(false);
          cbFailure.setChecked(false);
          cbTamper.setChecked(false);
          cbBatSens.setChecked(false);
          cbStVSens.setChecked(false);
          cbHardKey.setChecked(false);
          cbFogReserve.setChecked(false);
        }
        else
        {
          try {
            // getBoolean throws JSONException when a key is absent or not a boolean. The catch
            // leaves that box and the ones after it in their layout state, while jsObj still holds
            // the parsed object, so the save button can still write to it.
            jsObj = new JSONObject(notificheAbStr);
            cbAlarm.setChecked(jsObj.getBoolean("enable_alarm_apppush_notify"));
            cbActivation.setChecked(jsObj.getBoolean("enable_activation_apppush_notify"));
            cbAntiJam.setChecked(jsObj.getBoolean("enable_antijamming_apppush_notify"));
            cbSimExp.setChecked(jsObj.getBoolean("enable_sim_apppush_notify"));
            cbMaintenance.setChecked(jsObj.getBoolean("enable_maintenance_apppush_notify"));
            cbPower.setChecked(jsObj.getBoolean("enable_pw_apppush_notify"));
            cbBattery.setChecked(jsObj.getBoolean("enable_anomaly_batt_apppush_notify"));
            cbGsmLow.setChecked(jsObj.getBoolean("enable_anomaly_lwgsm_apppush_notify"));
            cbCredit.setChecked(jsObj.getBoolean("enable_anomaly_lwcred_apppush_notify"));
            cbFailure.setChecked(jsObj.getBoolean("enable_anomaly_failure_apppush_notify"));
            cbTamper.setChecked(jsObj.getBoolean("enable_anomaly_breaking_apppush_notify"));
            cbBatSens.setChecked(jsObj.getBoolean("enable_anomaly_insensorbat_apppush_notify"));
            cbStVSens.setChecked(jsObj.getBoolean("enable_anomaly_alivesensors_apppush_notify"));
            cbHardKey.setChecked(jsObj.getBoolean("enable_anomaly_km_apppush_notify"));
            cbFogReserve.setChecked(jsObj.getBoolean("enable_anomaly_fogreserve_apppush_notify"));
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
        }

        MaterialDialog dialogNots = new MaterialDialog.Builder(Notifiche.this)
                .title(R.string.cloud_nots)
                .customView(viewDialog, true)
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                  @Override
                  public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                    try {
                      // All fifteen keys are written on every save, so the text always holds the
                      // full set even when it started empty or partial.
                      jsObj.put("enable_alarm_apppush_notify", cbAlarm.isChecked());
                      jsObj.put("enable_activation_apppush_notify", cbActivation.isChecked());
                      jsObj.put("enable_antijamming_apppush_notify", cbAntiJam.isChecked());
                      jsObj.put("enable_sim_apppush_notify", cbSimExp.isChecked());
                      jsObj.put("enable_maintenance_apppush_notify", cbMaintenance.isChecked());
                      jsObj.put("enable_pw_apppush_notify", cbPower.isChecked());
                      jsObj.put("enable_anomaly_batt_apppush_notify", cbBattery.isChecked());
                      jsObj.put("enable_anomaly_lwgsm_apppush_notify", cbGsmLow.isChecked());
                      jsObj.put("enable_anomaly_lwcred_apppush_notify", cbCredit.isChecked());
                      jsObj.put("enable_anomaly_failure_apppush_notify", cbFailure.isChecked());
                      jsObj.put("enable_anomaly_breaking_apppush_notify", cbTamper.isChecked());
                      jsObj.put("enable_anomaly_insensorbat_apppush_notify", cbBatSens.isChecked());
                      jsObj.put("enable_anomaly_alivesensors_apppush_notify", cbStVSens.isChecked());
                      jsObj.put("enable_anomaly_km_apppush_notify", cbHardKey.isChecked());
                      jsObj.put("enable_anomaly_fogreserve_apppush_notify", cbFogReserve.isChecked());

                      // Only the in-memory string changes here. The back arrow writes it with
                      // db.updateNotificheAbilitate, and saveSettsRequest sends it as "nots".
                      notificheAbStr = jsObj.toString();
                    }
                    catch (JSONException e) {
                      e.printStackTrace();
                    }
                  }
                })
                .show();
        db.close();
      }
    });

  }


  /**
   * Returns the SHA-256 digest of the UTF-8 bytes of inputString as 64 lowercase hex characters.
   */
  private String value2hash256(String inputString){
    MessageDigest miDigest = null;
    try {
      miDigest = MessageDigest.getInstance("SHA-256");
    }
    catch (NoSuchAlgorithmException e){
      e.printStackTrace();
    }
    byte[] hash = miDigest.digest(inputString.getBytes(StandardCharsets.UTF_8));
    StringBuffer hexString = new StringBuffer();

    for (int i = 0; i < hash.length; i++){
      // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes 255 and "ff".
      // Values below 16 give a single digit, so a '0' is added first, and 10 becomes "0a".
      String hex = Integer.toHexString(0xff & hash[i]);
      if (hex.length() == 1) hexString.append('0');
      hexString.append(hex);
    }
    return hexString.toString();
  }

  /**
   * MD5 encoding method.
   */
  public static String md5(String in){
    MessageDigest digest;
    try
    {
      // Hashes the string's bytes in the platform default charset, which is UTF-8 on Android.
      digest = MessageDigest.getInstance("MD5");
      digest.update(in.getBytes());
      byte[] a = digest.digest();
      int len = a.length;
      // Two hex characters per byte, so the 16-byte MD5 digest gives 32 characters.
      StringBuilder sb = new StringBuilder(len << 1);
      for (byte aByteArray : a) {
        // Masking after the shift removes sign extension. Byte 0xAB is -85, -85 >> 4 is -6, and -6
        // & 0x0f is 10, giving 'a'. Then -85 & 0x0f is 11, giving 'b', so the byte becomes "ab".
        sb.append(Character.forDigit((aByteArray >> 4) & 0x0f, 16));
        sb.append(Character.forDigit(aByteArray & 0x0f, 16));
      }
      return sb.toString();
    }
    catch (NoSuchAlgorithmException e){
      e.printStackTrace();
    }
    // An empty string is returned when MD5 is unavailable.
    return "";
  }

  /**
   * Flattens one level of a JSON object into text pairs. Nested objects or arrays stay as JSON
   * text, numbers keep their decimal form, and JSONObject.NULL becomes "null".
   */
  public static ArrayMap<String, String> toMap(JSONObject object) throws JSONException{
    ArrayMap<String, String> map = new ArrayMap<>();

    Iterator<String> keysItr = object.keys();
    while(keysItr.hasNext()) {
      String key = keysItr.next();
      Object value = object.get(key);

      map.put(key, value.toString());
    }
    return map;
  }

  /**
   * Builds the cloud save body, queues a POST and shows a spinner. The request runs
   * asynchronously, so the return value only says whether cloudcode is non-empty, not whether the
   * save worked. The response callbacks finish this activity and open the next screen.
   */
  public boolean saveSettsRequest(String mail, String password, Context contx){
    JSONObject jsonBody = new JSONObject();
    final String ast1 = value2hash256(ast);
    final boolean flagResult;

    // Null fields become empty strings so the isEmpty checks below cannot throw.
    if(suonoBase == null)
    {
      suonoBase = "";
    }
    if(suonoAllarme == null)
    {
      suonoAllarme = "";
    }
    if(resourceIndSuonoBase == null)
    {
      resourceIndSuonoBase = "";
    }
    if(resourceIndSuonoAllarme == null)
    {
      resourceIndSuonoAllarme = "";
    }

    // After a fresh start the label is empty but the stored view id is known. The label is then
    // read from a newly inflated copy of the picker layout, so a stored door button id yields that
    // button's text.
    if(suonoBase.isEmpty() && !resourceIndSuonoBase.isEmpty())
    {
      View viewDialog = LayoutInflater.from(contx).inflate(R.layout.selection_ringtone_base, null);
      suonoBase = getRingtoneStringBase(Integer.parseInt(resourceIndSuonoBase), viewDialog);
    }

    // Same rebuild for the alarm label, using the alarm layout and getRingtoneString.
    if(suonoAllarme.isEmpty() && !resourceIndSuonoAllarme.isEmpty())
    {
      View viewDialog = LayoutInflater.from(contx).inflate(R.layout.selection_ringtone, null);
      suonoAllarme = getRingtoneString(Integer.parseInt(resourceIndSuonoAllarme), viewDialog);
    }

    try{
      // A new SQL instance replaces the field because the back arrow closed the previous one
      // before calling here. The finally block closes this one.
      db = new SQL(this);
      String fcm = db.getFcmToken();
      String nr = db.getNr();
      String activeSystem = db.getActiveSystem();

      if(mail == null)
      {
        mail = "";
      }
      if(password == null)
      {
        password = "";
      }
      // Explicit credentials are used only when both are non-empty. Otherwise both come from the
      // database. In either case the password is sent as its MD5 hex.
      if(!mail.isEmpty() && !password.isEmpty())
      {
        this.clouduser = mail;
        this.cloudpwd = md5(password);
      }
      else
      {
        String cloudemail = db.getCloudEmail(nr);
        String cloudpassword = db.getCloudPwd(activeSystem, this);
        this.clouduser = cloudemail;
        this.cloudpwd = md5(cloudpassword);
      }

      if(notificheAbStr == null)
      {
        notificheAbStr = "";
      }
      // With no stored switches, a default object with every event false is sent. The org.json
      // parser accepts the single-quoted text, and ns.toString() writes it back with double
      // quotes.
      if(notificheAbStr.equals("{}") || notificheAbStr.isEmpty())
      {
        notificheAbStr =
                "{"   +"'enable_alarm_apppush_notify':false, "           +
                        "'enable_activation_apppush_notify':false, "   +
                        "'enable_antijamming_apppush_notify': false, " +
                        "'enable_sim_apppush_notify': false, "         +
                        "'enable_maintenance_apppush_notify': false, " +
                        "'enable_pw_apppush_notify': false, "          +
                        "'enable_anomaly_batt_apppush_notify': false, " +
                        "'enable_anomaly_lwgsm_apppush_notify': false, "+
                        "'enable_anomaly_lwcred_apppush_notify': false, " +
                        "'enable_anomaly_failure_apppush_notify': false, "+
                        "'enable_anomaly_breaking_apppush_notify': false, "+
                        "'enable_anomaly_insensorbat_apppush_notify': false, " +
                        "'enable_anomaly_alivesensors_apppush_notify': false, " +
                        "'enable_anomaly_km_apppush_notify': false, " +
                        "'enable_anomaly_fogreserve_apppush_notify': false"+"}";
      }
      // Parsing here also checks the stored text. Malformed JSON jumps to the catch below, so no
      // request is queued and no spinner appears.
      JSONObject ns = new JSONObject(notificheAbStr);

      String model = Build.MODEL;
      String versionI = Build.VERSION.SDK_INT+"";
      // Example: model "ABC-1" on SDK 30 gives "ABC-1 30".
      String devValue = model+" "+versionI;

      jsonBody.put("user", this.clouduser);
      jsonBody.put("pwd", this.cloudpwd);
      jsonBody.put("fcm", fcm);
      jsonBody.put("ast", ast1);

      jsonBody.put("device_type", "android");
      jsonBody.put("device_name", devValue);
      jsonBody.put("base_sound", suonoBase);
      jsonBody.put("alarm_sound", suonoAllarme);

      jsonBody.put("locale", getString(R.string.locale));

      // Both flags go out as the numbers 0 or 1.
      jsonBody.put("flagsound", flagSound);
      jsonBody.put("flagnots", flagNots);
      // The event switches are sent as a JSON string inside the body, not as a nested object.
      jsonBody.put("nots", ns.toString());
      jsonBody.put("code", cloudcode);

      // Snapshot of the body for getBody below. Changes to jsonBody after this line would not be
      // sent.
      final String requestBody = jsonBody.toString();

      // POSTs to the cloud base URL from RestApiCalls plus "/desktop/appsetnots".
      JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST,
              RestApiCalls.getCloudBaseUrl() + "/desktop/appsetnots", jsonBody,
              new Response.Listener<JSONObject>(){
                @Override
                public void onResponse(JSONObject responseJson){
                  ArrayMap<String, String> response = new ArrayMap<>();
                  ArrayMap<String, String> authenticate;
                  try{
                    // A missing codes_descs key only prints a stack trace, and the flow still goes
                    // on to the settings screen.
                    authenticate = toMap((JSONObject) responseJson.get("codes_descs"));
                  }
                  catch (JSONException e)  {
                    e.printStackTrace();
                  }
                  // Any reply that parsed as JSON leads to the settings screen and closes this
                  // one, whatever its content.
                  progDailog.dismiss();
                  Intent intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                  startActivity(intent);
                  finish();
                }
              }, new Response.ErrorListener(){
          @Override
          public void onErrorResponse(VolleyError error){
            Log.e("VOLLEY", error.toString());
            progDailog.dismiss();
            Intent intent = new Intent(getApplicationContext(), CloudLogin.class);
            startActivity(intent);
            finish();
          }
        }){
          @Override
          public byte[] getBody(){
            byte[] result = null;
            try
            {
              if (requestBody != null) {
                result = requestBody.getBytes("utf-8");
              }
            }
            catch (UnsupportedEncodingException uee) {
            }
            return result;
          }
          @Override
          protected Response parseNetworkResponse(NetworkResponse response) {
            String responseString = "";
            try {
              responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
              JSONObject jsonResponse = new JSONObject(responseString);
              return Response.success(jsonResponse,HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (UnsupportedEncodingException e) {
              return Response.error(new ParseError(e));
            }
            catch (JSONException j) {
              return Response.error(new ParseError(j));
            }
          }
          @Override
          public String getBodyContentType(){
            return "application/json; charset=utf-8";
          }
        };
        // The handler is created once and reused for later saves.
        if(myRequestHandler == null)
          myRequestHandler = MyVolleyRequestHandler.getInstance(this.getApplicationContext());
        myRequestHandler.addToRequestQueue(objectRequest);
        // The spinner is created after the request is queued. It is cancelable, and cancelling it
        // does not cancel the request.
        progDailog = new ProgressDialog(this);
        progDailog.setMessage(getString(R.string.saving));
        progDailog.setIndeterminate(false);
        progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDailog.setCancelable(true);
        progDailog.show();
      }
      catch (JSONException e1)  {
        e1.printStackTrace();
      }
      finally
      {
        // Closes the instance opened above, even when building the JSON fails.
        db.close();
      }
    // Depends only on cloudcode, and is decided after the request has been queued.
    if(cloudcode != null && !cloudcode.isEmpty())
      flagResult = true;
    else
      flagResult = false;
    return flagResult;
  }

  /**
   * Wires each radio button in the alarm picker to preview its raw sound when tapped. The button
   * id and raw name match one to one, so the piezo button plays R.raw.piezo. An
   * IllegalStateException stops the remaining wiring and is logged to Crashlytics with LEVEL set
   * to Log.ERROR.
   */
  private void playRingtone(MaterialDialog dial){
    try
    {
      dial.findViewById(R.id.air_bomb).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          // The preview URI has the same android.resource form that is stored under "UriAlarm".
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.air_bomb));
        }
      });
      dial.findViewById(R.id.autodestruction).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.autodestruction));
        }
      });
      dial.findViewById(R.id.beep_beep).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep_beep));
        }
      });
      dial.findViewById(R.id.bell_factory).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bell_factory));
        }
      });
      dial.findViewById(R.id.boat_alarm).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.boat_alarm));
        }
      });
      dial.findViewById(R.id.car_alarm).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.car_alarm));
        }
      });
      dial.findViewById(R.id.classic_alarm).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.classic_alarm));
        }
      });
      dial.findViewById(R.id.classic_clock_alarm).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.classic_clock_alarm));
        }
      });
      dial.findViewById(R.id.closed_driveway).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.closed_driveway));
        }
      });
      dial.findViewById(R.id.enginery_stroke).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.enginery_stroke));
        }
      });
      dial.findViewById(R.id.evacuation).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.evacuation));
        }
      });
      dial.findViewById(R.id.fire_alarm).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.fire_alarm));
        }
      });
      dial.findViewById(R.id.floor_evacuation).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.floor_evacuation));
        }
      });
      dial.findViewById(R.id.high_beep).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.high_beep));
        }
      });
      dial.findViewById(R.id.long_oven_alarm).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.long_oven_alarm));
        }
      });
      dial.findViewById(R.id.nuclear_alert).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.nuclear_alert));
        }
      });
      dial.findViewById(R.id.old_train).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.old_train));
        }
      });
      dial.findViewById(R.id.open_driveway).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.open_driveway));
        }
      });
      dial.findViewById(R.id.oven_alarm).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.oven_alarm));
        }
      });
      dial.findViewById(R.id.ready).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ready));
        }
      });
      dial.findViewById(R.id.security_alert).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.security_alert));
        }
      });
      dial.findViewById(R.id.space_sign).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.space_sign));
        }
      });
      dial.findViewById(R.id.speed_beep).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.speed_beep));
        }
      });
      dial.findViewById(R.id.cut_alarm).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cut_alarm));
        }
      });
      dial.findViewById(R.id.piezo).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playAlarmSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.piezo));
        }
      });
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
      // Crashlytics records the message with a "Ringtone player" prefix, which tells it apart from
      // the base picker's log.
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      crashlytics.setCustomKey("LEVEL", Log.ERROR);
      crashlytics.log("Ringtone player " + e.toString());
    }
  }

  /**
   * Previews a sound once, 300 ms after the tap, on the Timer's background thread. Exceptions from
   * fetching or scheduling are only printed.
   */
  private void playAlarmSound(Context context, Uri alarmSound){
    try
    {
      // Kept in the field so the picker's Cancel and Save buttons can stop the latest preview.
      alarmRingtone = RingtoneManager.getRingtone(context, alarmSound);
      final Timer timer = new Timer();

      // After 300 ms the task plays the ringtone if it is idle and alarmPlays is below 1, counts
      // the play, then cancels the timer so it runs only once.
      timer.scheduleAtFixedRate(new TimerTask() {
        public void run() {
          try {
              if (!alarmRingtone.isPlaying() && alarmPlays < 1) {
                  alarmRingtone.play();
                  alarmPlays++;
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
          // one tick plays the chosen sound; the timer ends with it
          timer.cancel();
        }
      }, 300, 300);

      // This stop and the reset below run at once, before the delayed task fires. At 0 ms the
      // ringtone is fetched, stopped while idle and alarmPlays set to 0. At 300 ms the task sees
      // 0, plays, sets the counter to 1 and cancels.
      if(alarmRingtone != null)
        alarmRingtone.stop();
    }
    catch (Exception e){
      e.printStackTrace();
    }
    // Setting the counter back to 0 lets the next tap's task play its sound.
    alarmPlays = 0;
  }

  /**
   * Wires the eight base-picker buttons to previews the same way as playRingtone. The drumstick
   * button plays R.raw.drumsticks. Errors are logged to Crashlytics under a "Ringtone player base"
   * prefix.
   */
  private void playRingtoneBase(MaterialDialog dialBase){
    try
    {
      dialBase.findViewById(R.id.beep).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          // The preview URI has the same android.resource form that is stored under "UriNoti".
          playBaseSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep));
        }
      });
      dialBase.findViewById(R.id.ball).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playBaseSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ball));
        }
      });
      dialBase.findViewById(R.id.ringbell).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playBaseSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringbell));
        }
      });
      dialBase.findViewById(R.id.ringbell2).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playBaseSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringbell2));
        }
      });
      dialBase.findViewById(R.id.diapason).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playBaseSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.diapason));
        }
      });
      dialBase.findViewById(R.id.splash).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playBaseSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash));
        }
      });
      dialBase.findViewById(R.id.door).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playBaseSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.door));
        }
      });
      dialBase.findViewById(R.id.drumstick).setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
          playBaseSound(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.drumsticks));
        }
      });
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      crashlytics.setCustomKey("LEVEL", Log.ERROR);
      crashlytics.log("Ringtone player base " + e.toString());
    }
  }

  /**
   * Same one-shot delayed preview as playAlarmSound, but it uses baseRingtone and basePlays.
   */
  private void playBaseSound(Context contx, Uri baseSound){
    try
    {
      baseRingtone = RingtoneManager.getRingtone(contx, baseSound);
      final Timer timer = new Timer();

      // The task waits 300 ms, plays the ringtone once if it is idle and basePlays is below 1,
      // then cancels its timer.
      timer.scheduleAtFixedRate(new TimerTask() {
        public void run() {
          try {
              if (!baseRingtone.isPlaying() && basePlays < 1) {
                  baseRingtone.play();
                  basePlays++;
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
          // one tick plays the chosen sound; the timer ends with it
          timer.cancel();
        }
      }, 300, 300);

      // Runs before the delayed task, so it stops only a ringtone that is not yet playing.
      // basePlays is reset right after.
      if(baseRingtone != null)
        baseRingtone.stop();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    basePlays = 0;
  }

  /**
   * Maps an English display name to an alarm picker radio id. "Silenzioso" maps to the nessuno
   * button and "Nuclear Alarm" to nuclear_alert. Null, empty or any name not listed returns -1.
   */
  private int getRingtoneByName(String desc){
    int res = -1;
    if(desc == null || desc.isEmpty()) return res;
    if(desc.equals("Silenzioso"))
      res = R.id.nessuno;
    else if(desc.equals("Air Bomb"))
      res = R.id.air_bomb;
    else if(desc.equals("Autodestruction"))
      res = R.id.autodestruction;
    else if(desc.equals("Beep Beep"))
      res = R.id.beep_beep;
    else if(desc.equals("Bell Factory"))
      res = R.id.bell_factory;
    else if(desc.equals("Boat Alarm"))
      res = R.id.boat_alarm;
    else if(desc.equals("Car Alarm"))
      res = R.id.car_alarm;
    else if(desc.equals("Classic Alarm"))
      res = R.id.classic_alarm;
    else if(desc.equals("Classic Clock Alarm"))
      res = R.id.classic_clock_alarm;
    else if(desc.equals("Closed Driveway"))
      res = R.id.closed_driveway;
    else if(desc.equals("Enginery Stroke"))
      res = R.id.enginery_stroke;
    else if(desc.equals("Evacuation"))
      res = R.id.evacuation;
    else if(desc.equals("Fire Alarm"))
      res = R.id.fire_alarm;
    else if(desc.equals("Floor Evacuation"))
      res = R.id.floor_evacuation;
    else if(desc.equals("High Beep"))
      res = R.id.high_beep;
    else if(desc.equals("Long Oven Alarm"))
      res = R.id.long_oven_alarm;
    else if(desc.equals("Nuclear Alarm"))
      res = R.id.nuclear_alert;
    else if(desc.equals("Old Train"))
      res = R.id.old_train;
    else if(desc.equals("Open Driveway"))
      res = R.id.open_driveway;
    else if(desc.equals("Oven Alarm"))
      res = R.id.oven_alarm;
    else if(desc.equals("Ready"))
      res = R.id.ready;
    else if(desc.equals("Security Alert"))
      res = R.id.security_alert;
    else if(desc.equals("Space Sign"))
      res = R.id.space_sign;
    else if(desc.equals("Speed Beep"))
      res = R.id.speed_beep;
    return res;
  }

  /**
   * Returns the label of the radio button with id desc inside the given view, or "" for -1 or any
   * id outside the alarm list. Callers pass the live dialog view or a freshly inflated alarm
   * layout; both hold the same buttons.
   */
  private String getRingtoneString(int desc, View contx){
    String st = "";
    if(desc != -1){
      if (desc == R.id.nessuno) {
        RadioButton ringtoneDef = contx.findViewById(R.id.nessuno);
        // The label comes from the layout, so the server receives whatever text that layout shows
        // on the button.
        st = ringtoneDef.getText().toString();
      } else if (desc == R.id.air_bomb) {
        RadioButton ringtoneDef = contx.findViewById(R.id.air_bomb);
        st = ringtoneDef.getText().toString();
      } else if (desc == R.id.autodestruction) {
        RadioButton ringtoneDef2 = contx.findViewById(R.id.autodestruction);
        st = ringtoneDef2.getText().toString();
      } else if (desc == R.id.beep_beep) {
        RadioButton ringtoneDef3 = contx.findViewById(R.id.beep_beep);
        st = ringtoneDef3.getText().toString();
      } else if (desc == R.id.bell_factory) {
        RadioButton ringtoneDef4 = contx.findViewById(R.id.bell_factory);
        st = ringtoneDef4.getText().toString();
      } else if (desc == R.id.boat_alarm) {
        RadioButton ringtoneDef5 = contx.findViewById(R.id.boat_alarm);
        st = ringtoneDef5.getText().toString();
      } else if (desc == R.id.car_alarm) {
        RadioButton ringtoneDef6 = contx.findViewById(R.id.car_alarm);
        st = ringtoneDef6.getText().toString();
      } else if (desc == R.id.classic_alarm) {
        RadioButton ringtoneDef7 = contx.findViewById(R.id.classic_alarm);
        st = ringtoneDef7.getText().toString();
      } else if (desc == R.id.classic_clock_alarm) {
        RadioButton ringtoneDef8 = contx.findViewById(R.id.classic_clock_alarm);
        st = ringtoneDef8.getText().toString();
      } else if (desc == R.id.closed_driveway) {
        RadioButton ringtoneDef9 = contx.findViewById(R.id.closed_driveway);
        st = ringtoneDef9.getText().toString();
      } else if (desc == R.id.enginery_stroke) {
        RadioButton ringtoneDef10 = contx.findViewById(R.id.enginery_stroke);
        st = ringtoneDef10.getText().toString();
      } else if (desc == R.id.evacuation) {
        RadioButton ringtoneDef11 = contx.findViewById(R.id.evacuation);
        st = ringtoneDef11.getText().toString();
      } else if (desc == R.id.fire_alarm) {
        RadioButton ringtoneDef12 = contx.findViewById(R.id.fire_alarm);
        st = ringtoneDef12.getText().toString();
      } else if (desc == R.id.floor_evacuation) {
        RadioButton ringtoneDef13 = contx.findViewById(R.id.floor_evacuation);
        st = ringtoneDef13.getText().toString();
      } else if (desc == R.id.high_beep) {
        RadioButton ringtoneDef14 = contx.findViewById(R.id.high_beep);
        st = ringtoneDef14.getText().toString();
      } else if (desc == R.id.long_oven_alarm) {
        RadioButton ringtoneDef15 = contx.findViewById(R.id.long_oven_alarm);
        st = ringtoneDef15.getText().toString();
      } else if (desc == R.id.nuclear_alert) {
        RadioButton ringtoneDef16 = contx.findViewById(R.id.nuclear_alert);
        st = ringtoneDef16.getText().toString();
      } else if (desc == R.id.old_train) {
        RadioButton ringtoneDef17 = contx.findViewById(R.id.old_train);
        st = ringtoneDef17.getText().toString();
      } else if (desc == R.id.open_driveway) {
        RadioButton ringtoneDef18 = contx.findViewById(R.id.open_driveway);
        st = ringtoneDef18.getText().toString();
      } else if (desc == R.id.oven_alarm) {
        RadioButton ringtoneDef19 = contx.findViewById(R.id.oven_alarm);
        st = ringtoneDef19.getText().toString();
      } else if (desc == R.id.ready) {
        RadioButton ringtoneDef20 = contx.findViewById(R.id.ready);
        st = ringtoneDef20.getText().toString();
      } else if (desc == R.id.security_alert) {
        RadioButton ringtoneDef21 = contx.findViewById(R.id.security_alert);
        st = ringtoneDef21.getText().toString();
      } else if (desc == R.id.space_sign) {
        RadioButton ringtoneDef22 = contx.findViewById(R.id.space_sign);
        st = ringtoneDef22.getText().toString();
      } else if (desc == R.id.speed_beep) {
        RadioButton ringtoneDef23 = contx.findViewById(R.id.speed_beep);
        st = ringtoneDef23.getText().toString();
      } else if (desc == R.id.cut_alarm) {
        RadioButton ringtoneDef24 = contx.findViewById(R.id.cut_alarm);
        st = ringtoneDef24.getText().toString();
      } else if (desc == R.id.piezo) {
        RadioButton ringtoneDef25 = contx.findViewById(R.id.piezo);
        st = ringtoneDef25.getText().toString();
      }
    }
    return st;
  }


  /**
   * Returns the label of the base-picker button with id desc, or "" for -1 or any id outside the
   * nine base sounds. The nessuno id appears in both this list and the alarm list.
   */
  private String getRingtoneStringBase(int desc,  View contx){
    String st = "";
    if(desc != -1){
      if(desc == R.id.nessuno){
        RadioButton ringtoneDef =  contx.findViewById(R.id.nessuno);
        st = ringtoneDef.getText().toString();
      }
      else if(desc == R.id.beep){
        RadioButton ringtoneDef =  contx.findViewById(R.id.beep);
        st = ringtoneDef.getText().toString();
      }
      else if(desc == R.id.ball){
        RadioButton ringtoneDef =  contx.findViewById(R.id.ball);
        st = ringtoneDef.getText().toString();
      }
      else if(desc == R.id.ringbell){
        RadioButton ringtoneDef =  contx.findViewById(R.id.ringbell);
        st = ringtoneDef.getText().toString();
      }
      else if(desc == R.id.diapason){
        RadioButton ringtoneDef =  contx.findViewById(R.id.diapason);
        st = ringtoneDef.getText().toString();
      }
      else if(desc == R.id.ringbell2){
        RadioButton ringtoneDef =  contx.findViewById(R.id.ringbell2);
        st = ringtoneDef.getText().toString();
      }
      else if(desc == R.id.splash){
        RadioButton ringtoneDef =  contx.findViewById(R.id.splash);
        st = ringtoneDef.getText().toString();
      }
      else if(desc == R.id.door){
        RadioButton ringtoneDef =  contx.findViewById(R.id.door);
        st = ringtoneDef.getText().toString();
      }
      else if(desc == R.id.drumstick){
        RadioButton ringtoneDef =  contx.findViewById(R.id.drumstick);
        st = ringtoneDef.getText().toString();
      }
    }
    return st;
  }

  /**
   * Converts in two steps: the view id becomes an index 0..25, then the index becomes a raw sound
   * id. The car alarm button gives 6 and then R.raw.car_alarm. Piezo is 24 and cut_alarm 25,
   * unlike their order in the picker.
   */
  private int getRingtone(int desc){
    int resourceId = -1;
    if(desc != -1){
      if(desc == R.id.nessuno){
        resourceId = 0;
      }
      else if(desc == R.id.air_bomb){
        resourceId = 1;
      }
      else if(desc == R.id.autodestruction){
        resourceId = 2;
      }
      else if(desc == R.id.beep_beep){
        resourceId = 3;
      }
      else if(desc == R.id.bell_factory){
        resourceId = 4;
      }
      else if(desc == R.id.boat_alarm){
        resourceId = 5;
      }
      else if(desc == R.id.car_alarm){
        resourceId = 6;
      }
      else if(desc == R.id.classic_alarm){
        resourceId = 7;
      }
      else if(desc == R.id.classic_clock_alarm){
        resourceId = 8;
      }
      else if(desc == R.id.closed_driveway){
        resourceId = 9;
      }
      else if(desc == R.id.enginery_stroke){
        resourceId = 10;
      }
      else if(desc == R.id.evacuation){
        resourceId = 11;
      }
      else if(desc == R.id.fire_alarm){
        resourceId = 12;
      }
      else if(desc == R.id.floor_evacuation){
        resourceId = 13;
      }
      else if(desc == R.id.high_beep){
        resourceId = 14;
      }
      else if(desc == R.id.long_oven_alarm){
        resourceId = 15;
      }
      else if(desc == R.id.nuclear_alert){
        resourceId = 16;
      }
      else if(desc == R.id.old_train){
        resourceId = 17;
      }
      else if(desc == R.id.open_driveway){
        resourceId = 18;
      }
      else if(desc == R.id.oven_alarm){
        resourceId = 19;
      }
      else if(desc == R.id.ready){
        resourceId = 20;
      }
      else if(desc == R.id.security_alert){
        resourceId = 21;
      }
      else if(desc == R.id.space_sign){
        resourceId = 22;
      }
      else if(desc == R.id.speed_beep){
        resourceId = 23;
      }
      else if(desc == R.id.piezo){
        resourceId = 24;
      }
      else if(desc == R.id.cut_alarm){
        resourceId = 25;
      }
    }
    // An unknown view id or -1 keeps the index at -1. That matches no case here, so -1 is
    // returned.
    switch(resourceId){
      case 0:
        return R.raw.nessuno;
      case 1:
        return R.raw.air_bomb;
      case 2:
        return R.raw.autodestruction;
      case 3:
        return R.raw.beep_beep;
      case 4:
        return R.raw.bell_factory;
      case 5:
        return R.raw.boat_alarm;
      case 6:
        return R.raw.car_alarm;
      case 7:
        return R.raw.classic_alarm;
      case 8:
        return R.raw.classic_clock_alarm;
      case 9:
        return R.raw.closed_driveway;
      case 10:
        return R.raw.enginery_stroke;
      case 11:
        return R.raw.evacuation;
      case 12:
        return R.raw.fire_alarm;
      case 13:
        return R.raw.floor_evacuation;
      case 14:
        return R.raw.high_beep;
      case 15:
        return R.raw.long_oven_alarm;
      case 16:
        return R.raw.nuclear_alert;
      case 17:
        return R.raw.old_train;
      case 18:
        return R.raw.open_driveway;
      case 19:
        return R.raw.oven_alarm;
      case 20:
        return R.raw.ready;
      case 21:
        return R.raw.security_alert;
      case 22:
        return R.raw.space_sign;
      case 23:
        return R.raw.speed_beep;
      case 24:
        return R.raw.piezo;
      case 25:
        return R.raw.cut_alarm;
    }
    return resourceId;
  }

  /**
   * Same two-step conversion for the nine base sounds with indices 0..8. The drumstick button maps
   * to R.raw.drumsticks, and any other id returns -1.
   */
  private int getRingtoneBase(int desc){
    int resourceId = -1;
    if(desc != -1){
      if(desc == R.id.nessuno){
        resourceId = 0;
      }
      else if(desc == R.id.beep){
        resourceId = 1;
      }
      else if(desc == R.id.ball){
        resourceId = 2;
      }
      else if(desc == R.id.ringbell){
        resourceId = 3;
      }
      else if(desc == R.id.diapason){
        resourceId = 4;
      }
      else if(desc == R.id.ringbell2){
        resourceId = 5;
      }
      else if(desc == R.id.splash){
        resourceId = 6;
      }
      else if(desc == R.id.door){
        resourceId = 7;
      }
      else if(desc == R.id.drumstick){
        resourceId = 8;
      }
    }
    // Index to raw sound. Index 0 is the nessuno sound shared with the alarm list.
    switch(resourceId){
      case 0:
        return R.raw.nessuno;
      case 1:
        return R.raw.beep;
      case 2:
        return R.raw.ball;
      case 3:
        return R.raw.ringbell;
      case 4:
        return R.raw.diapason;
      case 5:
        return R.raw.ringbell2;
      case 6:
        return R.raw.splash;
      case 7:
        return R.raw.door;
      case 8:
        return R.raw.drumsticks;
    }
    return resourceId;
  }
}
