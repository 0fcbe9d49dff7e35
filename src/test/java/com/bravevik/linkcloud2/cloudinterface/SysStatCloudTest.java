package com.bravevik.linkcloud2.cloudinterface;

import static com.bravevik.linkcloud2.Fixtures.await;
import static com.bravevik.linkcloud2.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SysStatCloudTest extends CloudScreenTest {

    private SysStatCloud screen;

    private String header(int cell) {
        return ((TextView) screen.findViewById(1000 + cell)).getText().toString();
    }

    private void expect(int cell, String text) throws Exception {
        assertTrue(header(cell), await(() -> header(cell).equals(text)));
    }

    /** The text of the details dialog that an icon opens. */
    private String details(int icon) {
        screen.findViewById(icon).performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.action_body)).getText().toString();
    }

    @Test
    public void showsThePanelTheSimAndTheTechnicalInputsAndCommandsThem() throws Exception {
        system("superlink3_120");
        panel.technicalInputs = 8;
        panel.carrier = "TIM";
        panel.gsm = "80%";
        panel.credit = "5.00";
        panel.fwver = "2.1";
        panel.setState("ASSB", 1, 6);
        panel.setState("RSSB", 2, 5);
        // Technical inputs 1..3 appear in header cells 3..5: mains at the default 4 is OK, battery
        // at 5 is KO, and the 24-hour input at 0 is excluded.
        panel.setState("RSSB", 3, 0);
        screen = open(SysStatCloud.class);
        expect(3, "MAINS POWER OK");
        expect(4, "BATTERY KO");
        expect(5, "24H INPUT excluded");
        assertEquals("Panel type: superlink3_120\nFirmware: 2.1", details(1));
        assertEquals("Carrier: TIM\nGSM signal: 80%\nCredit: 5.00", details(2));
        assertEquals("Armed areas:\n\u2022 Area 1\n", details(501));
        assertEquals(R.drawable.ic_locked_partial, shadowOf(screen.findViewById(501).getBackground()).getCreatedFromResId());

        confirm(screen.findViewById(3));
        command("IN", "1234.I241.0");
        expect(3, "MAINS POWER excluded");
        confirm(screen.findViewById(505));
        command("IN", "1234.I243.1");
        expect(5, "24H INPUT OK");

        screen.findViewById(502).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("SIM expiry date: 31/12/30", shadowOf(picker).getTitle().toString());
        picker.updateDate(2031, 5, 15);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        command("SIMDATE", "1234.XXXX.XXXXXX.150631");
        assertTrue(await(() -> screen.current_exp_date.equals("15/06/31")));
        screen.findViewById(502).performClick();
        assertEquals("SIM expiry date: 15/06/31", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void leavingRemovesTheSidAndComingBackLaterReconnects() throws Exception {
        system("superlink3_120");
        screen = open(SysStatCloud.class);
        assertTrue(await(() -> panel.sids.size() == 1 && connected()));

        controller.pause().stop();
        assertTrue(await(() -> panel.sids.isEmpty()));
        Fixtures.login();
        controller.restart().resume();
        // With the session as Fixtures.login leaves it, resuming opens no new session id even
        // after half a second.
        Thread.sleep(500);
        idle();
        assertTrue(panel.sids.isEmpty());

        controller.pause().stop();
        // Backdating the Session stamp to 30 seconds ago, in Unix seconds, makes the next resume
        // fetch a new session id and reconnect.
        app.getSharedPreferences("Session", 0).edit().putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000 - 30)).apply();
        panel.setState("RSSB", 3, 0);
        controller.restart().resume();
        assertTrue(await(() -> panel.sids.size() == 1 && connected()));
        expect(5, "24H INPUT excluded");
        assertEquals("COMMUNICATION", header(2));
    }
}
