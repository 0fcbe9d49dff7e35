package com.bravevik.linkcloud2.cloudinterface;

import static com.bravevik.linkcloud2.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScenariCloudTest extends CloudScreenTest {

    @Test
    public void startsAndStopsAScenario() throws Exception {
        system("SuperLink2_120");
        ScenariCloud screen = open(ScenariCloud.class);
        // The screen has to be connected first so that it holds a SID, because command() checks
        // each frame's SID against the panel's SIDs.
        assertTrue(await(CloudScreenTest::connected));

        confirm(screen.findViewById(502));
        command("SCE", "1234.S2.1");
        assertTrue(await(() -> screen.findViewById(502).getAnimation() == null));
        assertEquals(Collections.singleton(2), panel.runningScenarios);

        confirm(screen.findViewById(2));
        command("SCE", "1234.S2.0");
        assertTrue(await(() -> screen.findViewById(2).getAnimation() == null));
        assertTrue(panel.runningScenarios.isEmpty());
    }
}
