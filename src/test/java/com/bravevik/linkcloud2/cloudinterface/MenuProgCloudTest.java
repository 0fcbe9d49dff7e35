package com.bravevik.linkcloud2.cloudinterface;

import static com.bravevik.linkcloud2.Fixtures.await;
import static com.bravevik.linkcloud2.Fixtures.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuProgCloudTest extends CloudScreenTest {

    @Before
    public void setUp() throws Exception {
        system("SuperLink2_120");
    }

    @Test
    public void switchesOneProgramAndAllProgramsOnAndOff() throws Exception {
        panel.setState("ASSB", 3, 6);
        panel.setState("ASSB", 4, 7);
        MenuProgCloud screen = open(MenuProgCloud.class);
        // Eight headers: program 3 at 6 is armed and program 4 at 7 is in alarm.
        expect(screen, "headerProg", "001A0000");

        confirm(screen.findViewById(501));
        command("PRG", "1234.P1.ON");
        expect(screen, "headerProg", "101A0000");
        confirm(screen.findViewById(3));
        command("PRG", "1234.P3.OFF");
        expect(screen, "headerProg", "100A0000");

        screen.findViewById(R.id.fabStat).performClick();
        press(DialogAction.POSITIVE);
        command("PRG", "1234.P.ON");
        expect(screen, "headerProg", "111A1111");
        screen.findViewById(R.id.fabStat).performClick();
        press(DialogAction.NEGATIVE);
        // P.OFF keeps only bit 0: 6 becomes 0 and 7 becomes 1, which the headers show as off,
        // hence all zeros.
        command("PRG", "1234.P.OFF");
        expect(screen, "headerProg", "00000000");
    }

    /** The shown alert that says the panel is offline, or null. */
    private static AlertDialog offlineAlert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()))
                return (AlertDialog) dialog;
        return null;
    }

    @Test
    public void anOfflinePanelOffersTheSmsMenu() throws Exception {
        // The last-status answer then carries a timestamp just over five minutes old; the screen
        // shows the cp_offline alert, and that alert's negative button starts MenuProg.
        panel.lastSeen = System.currentTimeMillis() / 1000 - 301;
        open(MenuProgCloud.class);
        String offline = app.getString(R.string.cp_offline);
        assertTrue(await(() -> offlineAlert(offline) != null));
        click(offlineAlert(offline).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(MenuProg.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
