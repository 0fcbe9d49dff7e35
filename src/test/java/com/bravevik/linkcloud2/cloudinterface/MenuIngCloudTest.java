/*
 * Includes and excludes inputs from the inputs screen and checks the frame and the headers after
 * each.
 */
package com.bravevik.linkcloud2.cloudinterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuIngCloudTest extends CloudScreenTest {

    @Test
    public void includesAndExcludesInputs() throws Exception {
        system("SuperLink2_120");
        // Input 2 is excluded (0), input 3 at 7 shows as alarm, and the rest stay included (4):
        // 10A1.
        panel.setState("ISSB", 2, 0);
        panel.setState("ISSB", 3, 7);
        MenuIngCloud screen = open(MenuIngCloud.class);
        expect(screen, "headerIng", "10A1");

        confirm(screen.findViewById(502));
        command("IN", "1234.I2.1");
        expect(screen, "headerIng", "11A1");
        confirm(screen.findViewById(1));
        command("IN", "1234.I1.0");
        expect(screen, "headerIng", "01A1");
    }
}
