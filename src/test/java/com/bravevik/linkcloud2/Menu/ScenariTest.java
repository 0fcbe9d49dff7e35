/*
 * Checks that the Scenari screen of a SuperLink starts scenario 2 with view 2 (S02.1) and stops it
 * with view 102 (S02.0), each after a confirmation answered by yes().
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.sms;
import static com.bravevik.linkcloud2.Fixtures.yes;
import static org.junit.Assert.assertEquals;

import com.bravevik.linkcloud2.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScenariTest {

    @Test
    public void startsAndStopsAScenario() throws Exception {
        Fixtures.system("Casa", "SuperLink", "393331234567", "12345");
        Fixtures.login();
        Scenari scenari = Robolectric.buildActivity(Scenari.class).setup().get();

        scenari.findViewById(2).performClick();
        yes();
        assertEquals("12345.S02.1", sms("393331234567"));
        scenari.findViewById(102).performClick();
        yes();
        assertEquals("12345.S02.0", sms("393331234567"));
    }
}
