/*
 * Checks that the MenuDom screen switches an output of a Link 8 on and off by SMS. View 503 sends
 * U03.1 and view 3 sends U03.0, each after a confirmation answered by yes(), to the system number
 * with key 12345.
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
public class MenuDomTest {

    @Test
    public void switchesAnOutputOnAndOff() throws Exception {
        Fixtures.system("Casa", "Link 8", "393331234567", "12345");
        Fixtures.login();
        MenuDom dom = Robolectric.buildActivity(MenuDom.class).setup().get();

        // View id 503 switches output 3 on, and the plain id 3 switches it off.
        dom.findViewById(503).performClick();
        yes();
        assertEquals("12345.U03.1", sms("393331234567"));
        dom.findViewById(3).performClick();
        yes();
        assertEquals("12345.U03.0", sms("393331234567"));
    }
}
