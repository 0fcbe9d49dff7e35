/*
 * Checks that the MenuProg screen switches a single programme and all programmes by SMS, and that
 * a programme hidden in VisProg is not shown. The all helper opens the status button's dialog,
 * presses one of its three buttons and returns the SMS sent to the system number.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.sms;
import static com.bravevik.linkcloud2.Fixtures.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Impostazioni.VisProg;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuProgTest {

    private static final String NR = "393331234567";

    /**
     * Positive sends P.ON, negative sends P.OFF and neutral asks STATO, as the last three
     * assertions show.
     */
    private String all(MenuProg prog, DialogAction button) {
        prog.findViewById(R.id.fabStat).performClick();
        press(button);
        return sms(NR);
    }

    @Test
    public void switchesOneAndAllProgramsAndAsksTheStatusWithoutTheOnesVisProgHides() throws Exception {
        Fixtures.system("Casa", "Link 8", NR, "12345");
        Fixtures.login();
        // The user hides area 2 in the settings' program list.
        VisProg vis = Robolectric.buildActivity(VisProg.class).setup().get();
        ((ViewGroup) ((ViewGroup) vis.findViewById(R.id.btns_visProg)).getChildAt(0)).getChildAt(1).performClick();

        MenuProg prog = Robolectric.buildActivity(MenuProg.class).setup().get();
        // Programme rows have ids 1000 plus their number, and 1002 is not shown because of the
        // VisProg choice made above.
        assertTrue(prog.findViewById(1001).isShown());
        assertFalse(prog.findViewById(1002).isShown());
        assertTrue(prog.findViewById(1003).isShown());

        // View 1 turns programme 1 on and view 101 turns it off.
        prog.findViewById(1).performClick();
        yes();
        assertEquals("12345.P1.ON", sms(NR));
        prog.findViewById(101).performClick();
        yes();
        assertEquals("12345.P1.OFF", sms(NR));
        assertEquals("12345.P.ON", all(prog, DialogAction.POSITIVE));
        assertEquals("12345.P.OFF", all(prog, DialogAction.NEGATIVE));
        assertEquals("12345.STATO", all(prog, DialogAction.NEUTRAL));
    }
}
