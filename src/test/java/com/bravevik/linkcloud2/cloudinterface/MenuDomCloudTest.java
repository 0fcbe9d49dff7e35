package com.bravevik.linkcloud2.cloudinterface;

import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuDomCloudTest extends CloudScreenTest {

    @Test
    public void switchesOutputsOnAndOffAndPulsesOne() throws Exception {
        system("SuperLink2_120");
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
        MaterialDialog pulse = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) pulse.getCustomView().findViewById(R.id.nDom)).setValue(3);
        pulse.getActionButton(DialogAction.POSITIVE).performClick();
        command("OUT", "1234.U003.2");
        expect(screen, "headerDom", "1000");
    }
}
