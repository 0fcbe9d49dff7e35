package com.bravevik.linkcloud2.cloudinterface;

import static com.bravevik.linkcloud2.Fixtures.await;
import static com.bravevik.linkcloud2.Fixtures.idle;
import static com.bravevik.linkcloud2.Fixtures.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.R;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import cloudstandin.CloudStandIn;

/**
 * What the cloud screens' tests share: the stand-in with mario's account and its panel CP0001, a
 * system with SMS and cloud on it (key 1234) stored as registration stores it, a fresh session;
 * a screen run as the user opens it, and closed (its socket and SID with it) after the test.
 */
public abstract class CloudScreenTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected CloudStandIn cloud;
    protected CloudStandIn.Panel panel;
    protected ActivityController<? extends Activity> controller;

    protected void system(String type) throws Exception {
        cloud = CloudStandIn.start();
        panel = cloud.addAccount("mario@example.com", "s3cret!").addPanel("CP0001", "Casa", type);
        Fixtures.cloudSystem("Casa", type, "+39333111", "1234", "CP0001", "mario@example.com", "s3cret!", panel.permissions.toString());
        Fixtures.login();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.USE_FINGERPRINT, Manifest.permission.VIBRATE);
    }

    protected <T extends Activity> T open(Class<T> screenClass) {
        ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup();
        this.controller = controller;
        return controller.get();
    }

    @After
    public void close() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        if (cloud != null)
            cloud.stop();
    }

    /** The screen's "waiting for connection" dialog has come and gone: its first status is in. */
    protected static boolean connected() {
        Dialog waiting = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog)
                waiting = dialog;
        return waiting != null && !waiting.isShowing();
    }

    /** Clicks the icon, then Yes in the confirmation it opens. */
    protected static void confirm(View icon) {
        icon.performClick();
        idle();
        yes();
    }

    /** A dialog's button hands the click to the main looper. */
    protected static void click(View button) {
        button.performClick();
        idle();
    }

    /** What the headers tag1..tagN show: 1 on (armed, included, active), 0 off, A alarm. */
    protected String headers(Activity screen, String tag, int count) {
        StringBuilder states = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            int color = ((ColorDrawable) screen.findViewById(R.id.lay_sms).findViewWithTag(tag + i).getBackground()).getColor();
            states.append(color == app.getColor(R.color.head_stat_on) ? '1' : color == app.getColor(R.color.head_stat_allarm) ? 'A' : '0');
        }
        return states.toString();
    }

    /** Waits until the headers show the states. */
    protected void expect(Activity screen, String tag, String states) throws Exception {
        assertTrue(headers(screen, tag, states.length()), await(() -> headers(screen, tag, states.length()).equals(states)));
    }

    /** The next command frame the stand-in got has this cmd and text, and the SID it gave this screen. */
    protected void command(String cmd, String data) throws Exception {
        String frame = cloud.frames.poll(5, TimeUnit.SECONDS);
        assertNotNull("no command frame", frame);
        JSONObject event = new JSONObject(new JSONObject(frame).getString("event"));
        assertEquals(cmd + " " + data, event.getJSONObject("d").getString("cmd") + " " + event.getJSONObject("d").getString("data"));
        assertTrue(event.getString("sid"), panel.sids.contains(event.getString("sid")));
    }
}
