package com.bravevik.linkcloud2.cloudinterface;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.press;

import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuDomCloudTest extends CloudScreenTest {

    @Test
    public void switchesOutputsOnAndOffAndPulsesOne() throws Exception {
        system("SuperLink2_120");
        // State 5 is on and the default 4 is off, so the four headers read 0100.
        panel.setState("OSSB", 2, 5);
        MenuDomCloud screen = open(MenuDomCloud.class);
        expect(screen, "headerDom", "0100");

        confirm(screen.findViewById(501));
        command("OUT", "1234.U001.1");
        expect(screen, "headerDom", "1100");
        confirm(screen.findViewById(2));
        command("OUT", "1234.U002.0");
        expect(screen, "headerDom", "1000");

        screen.findViewById(R.id.fabStat).performClick();
        ((NumberPicker) dialog().getCustomView().findViewById(R.id.nDom)).setValue(3);
        press(DialogAction.POSITIVE);
        command("OUT", "1234.U003.2");
        expect(screen, "headerDom", "1000");
    }
}
