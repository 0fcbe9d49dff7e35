/*
 * Fires the fog generator from its screen and checks both the frame sent and the dialog that lists
 * the armed areas.
 */
package com.bravevik.linkcloud2.cloudinterface;

import static com.bravevik.linkcloud2.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuFogCloudTest extends CloudScreenTest {

    @Test
    public void firesTheFogGeneratorAndShowsTheArmedAreas() throws Exception {
        system("LinkFOG");
        // Program 2 at state 6 is armed, so the answer's list holds only AREA 2.
        panel.setState("ASSB", 2, 6);
        MenuFogCloud screen = open(MenuFogCloud.class);
        assertTrue(await(CloudScreenTest::connected));

        confirm(screen.findViewById(1));
        command("FOG", "1234.FOG");
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        Dialog answer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.action_progs_curr_enabled) + "\n\u2022 AREA 2\n",
                ((TextView) answer.findViewById(R.id.action_body)).getText().toString());
    }
}
