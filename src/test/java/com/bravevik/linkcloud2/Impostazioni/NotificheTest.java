package com.bravevik.linkcloud2.Impostazioni;

import static com.bravevik.linkcloud2.Fixtures.back;
import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.idle;
import static com.bravevik.linkcloud2.Fixtures.loginFromSettings;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.MyFirebaseMessagingService;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificheTest {

    /**
     * The Robolectric application behind the screen, the SQL store, the preferences and the
     * notification manager checked below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned at the start of each test so that stopCloud can stop it once the test ends.
     */
    private CloudStandIn cloud;

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    /**
     * Clicks a screen button, lets the main looper run so the dialog gets built, and returns the
     * latest dialog Fixtures reports; callers set its views and close it with press.
     */
    private static MaterialDialog dialogOf(Activity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
        return dialog();
    }

    @Test
    public void chosenKindsAndSoundsReachTheCloudAndThePushes() throws Exception {
        cloud = CloudStandIn.start();
        CloudStandIn.Panel panel = cloud.addAccount("mario@example.com", "cloud!").addPanel("CP0001", "Casa", "SuperLink");
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        Notifiche screen = Robolectric.buildActivity(Notifiche.class, loginFromSettings("cloud!")).setup().get();
        // Granted before the sound buttons are clicked; without it those buttons request the
        // permission instead, as the second test checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Each switch is clicked once and is expected to end up on, which gives the flagnots and
        // flagsound values of 1 checked below.
        screen.findViewById(R.id.allow_notifi).performClick();
        screen.findViewById(R.id.allow_sound).performClick();
        // Only alarm and power are checked; SIM is left alone, so its key is expected false on the
        // panel.
        MaterialDialog kinds = dialogOf(screen, R.id.btn_notifi_list);
        ((CheckBox) kinds.findViewById(R.id.cloud_alarm_radio)).setChecked(true);
        ((CheckBox) kinds.findViewById(R.id.cloud_power_radio)).setChecked(true);
        press(DialogAction.POSITIVE);
        // Cut Alarm is expected on the panel by name, in SQL as the radio button id, and in the
        // UriAlarm preference as a raw-resource URI.
        MaterialDialog alarm = dialogOf(screen, R.id.btn_select_ringtone);
        ((RadioGroup) alarm.findViewById(R.id.ringtone_group)).check(R.id.cut_alarm);
        press(DialogAction.POSITIVE);
        MaterialDialog base = dialogOf(screen, R.id.btn_notifi_selection);
        ((RadioGroup) base.findViewById(R.id.ringtone_group_base)).check(R.id.door);
        press(DialogAction.POSITIVE);
        // Leaving through the toolbar is expected to send the settings to the cloud and return to
        // ImpostazioniActivity; neither happens before this call returns, so both are polled with
        // until.
        back(screen, R.id.toolbar_Notifiche);

        // Once the panel reports flagsound 1, the other panel fields are read without waiting.
        until(() -> panel.flagsound == 1);
        assertEquals(1, panel.flagnots);
        assertEquals("Cut Alarm", panel.alarmSound);
        assertEquals("Door", panel.baseSound);
        assertTrue(panel.nots.get("enable_alarm_apppush_notify").getAsBoolean());
        assertTrue(panel.nots.get("enable_pw_apppush_notify").getAsBoolean());
        assertEquals(false, panel.nots.get("enable_sim_apppush_notify").getAsBoolean());
        // A one-element array lets the lambda keep the intent it found, because a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ImpostazioniActivity.class.getName(), next[0].getComponent().getClassName());

        // The same choices as stored locally for the active system's number: sounds as view ids
        // rather than names, and the enabled kinds as a JSON string.
        SQL sql = new SQL(app);
        String nr = sql.getNr();
        assertEquals(1, sql.getFlagNots(nr));
        assertEquals(1, sql.getFlagSound(nr));
        assertEquals(String.valueOf(R.id.cut_alarm), sql.getAlarmSound(nr));
        assertEquals(String.valueOf(R.id.door), sql.getBaseSound(nr));
        assertTrue(new JSONObject(sql.getNotificheAbilitate(nr)).getBoolean("enable_pw_apppush_notify"));
        assertEquals("android.resource://com.bravevik.linkcloud2/" + R.raw.cut_alarm,
                app.getSharedPreferences("ImpNotifiche", 0).getString("UriAlarm", ""));

        // a push then sounds on the panel's channels, made with the chosen sounds
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Starts MyFirebaseMessagingService once per kind with the extras of a push for CP0001,
        // calling onStartCommand through the service controller instead of delivering a real FCM
        // message.
        for (String kind : new String[]{"allarme", "base"})
            Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("tipo", kind)
                    .putExtra("codice_cloud", "CP0001").putExtra("title", "Casa").putExtra("body", kind)
                    .putExtra("ts", "1700000000")).create().startCommand(0, 1);
        // One notification per push.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The alarm push is expected on channel fcm_allarme_CP0001 with the Cut Alarm sound;
            // the other notification, the base one, must carry the Door sound.
            int sound = n.getChannelId().equals("fcm_allarme_CP0001") ? R.raw.cut_alarm : R.raw.door;
            assertEquals("android.resource://com.bravevik.linkcloud2/" + sound,
                    manager.getNotificationChannel(n.getChannelId()).getSound().toString());
        }
    }

    @Test
    public void theSoundButtonsAskForTheReadPermissionTheyCheckAndEachTriedSoundPlaysOnce() throws Exception {
        cloud = CloudStandIn.start();
        CloudStandIn.Panel panel = cloud.addAccount("mario@example.com", "cloud!").addPanel("CP0001", "Casa", "SuperLink");
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        Notifiche screen = Robolectric.buildActivity(Notifiche.class, loginFromSettings("cloud!")).setup().get();
        // With sound on and no read permission yet, each sound button is expected to request
        // READ_EXTERNAL_STORAGE.
        screen.findViewById(R.id.allow_sound).performClick();
        for (int button : new int[]{R.id.btn_select_ringtone, R.id.btn_notifi_selection}) {
            screen.findViewById(button).performClick();
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        }

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Threads alive before the dialog opens; noNewTimerThread compares the current threads
        // against this set after the taps.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MaterialDialog alarm = dialogOf(screen, R.id.btn_select_ringtone);
        for (int tap = 0; tap < 3; tap++) alarm.findViewById(R.id.piezo).performClick();
        // Gives any thread the three taps might start time to appear before the check.
        Thread.sleep(1000);
        Fixtures.noNewTimerThread(before);
        press(DialogAction.POSITIVE);
        back(screen, R.id.toolbar_Notifiche);
        // The last sample tapped reaches the panel by name after leaving the screen.
        until(() -> "Piezo".equals(panel.alarmSound));
    }
}
