/*
 * Tests MyFirebaseMessagingService under Robolectric, starting from a logged-in, cloud-enabled
 * "Casa" system. push() hands the service a data message as its start intent and then lets
 * background work finish with Fixtures.idle(). The assertions read what the service leaves behind:
 * rows in SQL's received-notification table, notifications and channels named "fcm_<tipo>_<cloud
 * code>" in the NotificationManager, plus sound URIs, colours, tap and action intents, and toasts.
 * Other tests check that the FCM token is stored and that saving the Notifiche settings creates
 * the channels.
 */
package com.bravevik.linkcloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;


import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Impostazioni.Notifiche;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Menu.Cloud;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.Menu.NotificationsList;
import com.bravevik.linkcloud2.Notifiche.NotificheRicevute;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * The system's number: every SQL setter below is keyed by it.
     */
    private static final String NR = "39333111";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken after login from the app's NotificationManager, so every notification a test posts can
     * be read back here.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void cloudSystem() throws Exception {
        // Registers a system with cloud code "CP0001", the code every push carries and every
        // channel name ends with.
        Fixtures.cloudSystem("Casa", "SuperLink2_120", NR, "1234", "CP0001", "mario@example.com", "s3cret!", "{}");
        Fixtures.login();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** A push message as the Firebase stand-in delivers it: its data map in the service's start intent. */
    private void push(String tipo, String title, String body) {
        // The extras mirror the message's data map. tipo is added only when non-null, so a message
        // can be sent without it.
        Intent message = new Intent(app, MyFirebaseMessagingService.class).putExtra("from", "cloud")
                .putExtra("ts", "1700000000.25").putExtra("title", title).putExtra("body", body)
                .putExtra("codice_cloud", "CP0001").putExtra("sottotipo", "3");
        if (tipo != null) message.putExtra("tipo", tipo);
        // startCommand delivers the intent as start id 1. idle() then lets any work the service
        // posted finish before the test asserts.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Fixtures.idle();
    }

    private String sound(String channel) {
        // Returns the channel's sound URI as text. A channel that was never created makes
        // getNotificationChannel return null, and the call then fails the test.
        return String.valueOf(app.getSystemService(NotificationManager.class).getNotificationChannel(channel).getSound());
    }

    private String raw(int id) {
        // Builds the android.resource URI of a raw resource id, the form a channel's sound is
        // compared against.
        return "android.resource://" + app.getPackageName() + "/" + id;
    }

    private static String opens(PendingIntent intent) {
        // getSavedIntent gives the intent wrapped in the PendingIntent, so its class name is the
        // screen a tap would start.
        return shadowOf(intent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void anAlarmPushIsStoredPostedRedWithItsSoundToastedAndListed() throws Exception {
        SQL sql = new SQL(app);
        // Flag 1 turns on the system's own sound choice. The choices are stored as R.id numbers in
        // text form, and the channels are expected to carry the matching R.raw sounds.
        sql.updateFlagSuono(1, NR);
        sql.updateSuonoNotAllarme(String.valueOf(R.id.fire_alarm), NR);
        sql.updateSuonoNotBase(String.valueOf(R.id.ball), NR);
        sql.updateCurrentTVCCSelection(NR, "com.example.cctv");
        sql.close();
        ComponentName cctv = new ComponentName("com.example.cctv", "com.example.cctv.Main");
        // The chosen CCTV package needs a launchable activity so that the alarm's "VideoLink"
        // action can point at it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cctv);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cctv, launcher);
        // MenuProg is set up before the push. The toast queue is then reset, so the toast
        // assertion below sees only what the push shows.
        Robolectric.buildActivity(MenuProg.class).setup();
        Fixtures.idle();
        ShadowToast.reset();

        push("allarme", "Alarm Casa", "Intrusion zone 3");

        List<NotificheRicevute> rows = new SQL(app).getNotificheRicevute();
        // One push stores exactly one row, carrying the message's cloud code.
        assertEquals(1, rows.size());
        assertEquals("CP0001", rows.get(0).getCloud_code());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("fcm_allarme_CP0001", n.getChannelId());
        assertEquals("Alarm Casa", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Intrusion zone 3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An alarm is coloured red, while the "base" push in the next test is blue.
        assertEquals(Color.RED, n.color);
        assertEquals(raw(R.raw.fire_alarm), sound("fcm_allarme_CP0001"));
        // Tapping the notification body opens Accesso from the Login package, not a menu screen.
        assertEquals(Accesso.class.getName(), opens(n.contentIntent));
        // The alarm carries two actions, in the order VideoLink then Cloud.
        assertEquals("VideoLink", n.actions[0].title);
        assertEquals(cctv.getClassName(), opens(n.actions[0].actionIntent));
        assertEquals("Cloud", n.actions[1].title);
        assertEquals(Cloud.class.getName(), opens(n.actions[1].actionIntent));
        assertEquals(app.getString(R.string.alarm_notification_received), ShadowToast.getTextOfLatestToast());

        // NotificationsList shows the stored rows, and labelled finds the view showing the pushed
        // title.
        View list = Robolectric.buildActivity(NotificationsList.class).setup().get().getWindow().getDecorView();
        Fixtures.idle();
        assertNotNull(Fixtures.labelled(list, "Alarm Casa"));
    }

    @Test
    public void soundsFollowTheSystemsFlagAndChoiceAndTheColourTheTipo() {
        new SQL(app).updateCurrentTVCCSelection(NR, "com.example.uninstalled"); // a chosen CCTV app since removed
        push("base", "Armed", "Area 1 armed");
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(Color.BLUE, n.color);
        // This base push has a single action, against the two of the alarm above.
        assertEquals(1, n.actions.length);
        // With the sound flag off, the base channel gets resource 2131689509, which
        // NotificationSoundsTest pins to R.raw.nessuno.
        assertEquals(raw(2131689509), sound("fcm_base_CP0001"));

        SQL sql = new SQL(app);
        sql.updateFlagSuono(1, NR);
        sql.updateSuonoNotBase(String.valueOf(R.id.ball), NR);
        push("allarme", "Alarm", "Zone 1");
        // With the flag on but only the base choice set, the alarm channel gets 2131689476, pinned
        // to R.raw.beep.
        assertEquals(raw(2131689476), sound("fcm_allarme_CP0001"));

        sql.updateSuonoNotAllarme(String.valueOf(R.id.fire_alarm), NR);
        sql.close();
        push("inserimento", "Armed", "Area 2 armed");
        // Every step pushes a different tipo, so each assertion reads a channel created by that
        // push. "inserimento" takes the base choice, ball, not the alarm sound.
        assertEquals(raw(R.raw.ball), sound("fcm_inserimento_CP0001"));
    }

    @Test
    public void aMessageWithoutTipoIsDropped() {
        push(null, "Alarm", "Zone 1");
        // With tipo absent, nothing is stored and nothing is posted.
        assertTrue(new SQL(app).getNotificheRicevute().isEmpty());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenAndTheTokenGivenAtLoginAreStored() throws Exception {
        // onNewToken is called directly on a created service, with no push involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", new SQL(app).getFcmToken());

        Robolectric.buildActivity(Accesso.class).setup();
        Fixtures.idle();
        // Opening Accesso replaces the stored token with the one FirebaseInstanceId returns.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), new SQL(app).getFcmToken());
    }

    @Test
    public void savingTheNotificationSettingsCreatesTheChannelsWithTheChosenSounds() throws Exception {
        // The cloud that the settings screen talks to while saving. The finally block stops it
        // even when an assertion fails.
        CloudStandIn cloud = CloudStandIn.start();
        try {
            cloud.addAccount("mario@example.com", "s3cret!").addPanel("CP0001", "Casa", "SuperLink2_120");
            SQL sql = new SQL(app);
            sql.updateFlagSuono(1, NR);
            sql.updateSuonoNotAllarme(String.valueOf(R.id.fire_alarm), NR);
            sql.updateSuonoNotBase(String.valueOf(R.id.ball), NR);
            sql.close();
            // Pressing the toolbar's back on Notifiche is what saves the settings and creates the
            // channels.
            Fixtures.back(Robolectric.buildActivity(Notifiche.class).setup().get(), R.id.toolbar_Notifiche);

            assertEquals(raw(R.raw.fire_alarm), sound("fcm_allarme_CP0001"));
            assertEquals(raw(R.raw.ball), sound("fcm_base_CP0001"));
            // await polls because ImpostazioniActivity is started only once saving has finished.
            Intent next = Fixtures.await(() -> shadowOf(app).getNextStartedActivity());
            assertEquals(ImpostazioniActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            cloud.stop();
        }
    }
}
