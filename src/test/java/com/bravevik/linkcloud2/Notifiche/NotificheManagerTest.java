/*
 * Tests NotificheManager.SendNotification. It posts notification 190117 on the
 * "bravevik_linkcloud" channel, picks the tap intent from the type string, and plays sounds
 * through the static player NotificheManager.r. Setup stores both sound URIs in the "ImpNotifiche"
 * preferences, registers their media info with ShadowMediaPlayer and sets the ring volume. The
 * tests cover the type-to-screen mapping, an alarm that rings only after a delay, replays five
 * times and leaves no timer thread, and silence while one of the app's screens is on top.
 */
package com.bravevik.linkcloud2.Notifiche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.bravevik.linkcloud2.Menu.Eventi;
import com.bravevik.linkcloud2.Menu.MenuDom;
import com.bravevik.linkcloud2.Menu.MenuIng;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.Menu.Scenari;
import com.bravevik.linkcloud2.Menu.Storico;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificheManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The sounds as Notifiche stores them, the phone's ring volume up, and the host able to play them. */
    @Before
    public void sounds() {
        String alarm = "android.resource://" + app.getPackageName() + "/" + R.raw.fire_alarm;
        String base = "android.resource://" + app.getPackageName() + "/" + R.raw.ball;
        app.getSharedPreferences("ImpNotifiche", 0).edit().putString("UriAlarm", alarm).putString("UriNoti", base).apply();
        for (String uri : new String[]{alarm, base})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    private Notification send(String type) {
        new NotificheManager().SendNotification("Casa", "Zone 3", type, app);
        // Every send uses id 190117, so each one replaces the last and this reads the newest
        // notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(190117);
    }

    @Test
    public void anAlarmIsPostedOpensItsScreenAndRingsWhileTheAppIsNotOpen() throws Exception {
        Notification n = send("Allarme Ingressi");
        assertEquals("bravevik_linkcloud", n.getChannelId());
        assertEquals("Casa", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zone 3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MenuIng.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Right after posting the alarm is silent, and after 1.5 s of real time it is playing, so
        // it starts after a delay.
        assertFalse(NotificheManager.r.isPlaying());
        Thread.sleep(1500);
        assertTrue(NotificheManager.r.isPlaying());
    }

    @Test
    public void anAlarmReplaysFiveTimesAndThenItsTimerEnds() throws Exception {
        // A snapshot of the live threads, so noNewTimerThread can tell a leftover timer thread
        // from ones that were already running.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        send("Allarme Ingressi");
        // Each round waits 1.1 s of real time for a replay to start. It then advances the main
        // looper by the 3 s duration so that play completes.
        for (int play = 1; play <= 5; play++) {
            Thread.sleep(1100);
            assertTrue("play " + play, NotificheManager.r.isPlaying());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the sound ends
        }
        Thread.sleep(1100);
        // After five plays, a sixth wait finds the alarm silent.
        assertFalse(NotificheManager.r.isPlaying());
        Fixtures.noNewTimerThread(before);
    }

    @Test
    public void eachTypeOpensItsScreenAndOthersTheBaseSoundAtOnce() {
        // Screens and types pair by index. For example "Allarme Rapina" opens Eventi, and both
        // "Allarme Programmi" and "Programmi" open MenuProg.
        Class<?>[] screens = {Eventi.class, Storico.class, Scenari.class, MenuProg.class, MenuProg.class, MenuDom.class};
        String[] types = {"Allarme Rapina", "Storico_TC", "Scenari", "Allarme Programmi", "Programmi", "Uscite"};
        for (int i = 0; i < types.length; i++)
            assertEquals(screens[i].getName(), shadowOf(send(types[i]).contentIntent).getSavedIntent().getComponent().getClassName());
        // The last type sent, "Uscite", plays the base sound at once: it is already playing with
        // no sleep.
        assertTrue(NotificheManager.r.isPlaying());
        // An unlisted type such as "Altro" gets no tap intent at all.
        assertNull(send("Altro").contentIntent);
    }

    @Test
    public void anAlarmDoesNotRingWhileTheAppIsOnTop() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MenuIng.class);
        // A running task whose top activity is MenuIng makes the app count as on top.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        send("Allarme");
        Thread.sleep(1500);
        // Even after the same 1.5 s delay that lets an alarm start in the first test, nothing
        // plays.
        assertFalse(NotificheManager.r.isPlaying());
    }
}
