/*
 * Checks the system-registration screens under Robolectric: which pages the tab adapter puts at
 * its two ends, and the flow that adds a second system from the menu. That flow runs from MenuProg
 * to the selection intent, then InfoCentrale, then GestionePredefinita and back to MenuProg.
 * Afterwards it reads the SQL database to confirm what was stored. Fixtures first store one system
 * and log the user in. Each step is built from the intent the previous screen started, so the
 * steps must run in this order.
 */
package com.bravevik.linkcloud2.Registrazione;

import static com.bravevik.linkcloud2.Fixtures.error;
import static com.bravevik.linkcloud2.Fixtures.fill;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.bravevik.linkcloud2.Centrali.PageAdapter;
import com.bravevik.linkcloud2.Centrali.Pers;
import com.bravevik.linkcloud2.Centrali.SuperLink2;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelezioneCentraleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void thePageAdapterShowsTheFirstModelOnTheFirstTabAndPersOnTheLast() {
        // With 17 pages the valid indexes are 0 to 16, so index 16 is the last tab, the one
        // checked against Pers.
        PageAdapter pages = new PageAdapter(null, 17);
        assertTrue(pages.getItem(0) instanceof SuperLink2);
        assertTrue(pages.getItem(16) instanceof Pers);
    }

    @Test
    public void aSystemAddedFromTheMenuIsStoredAndSelectedBesideTheFirst() throws Exception {
        Fixtures.system("Casa", "Combinatore 26G", "+393331234567", "1234");
        Fixtures.login();
        // Drops intents started earlier, such as by the login, so that next() returns the one the
        // menu item starts.
        shadowOf(app).clearNextStartedActivities();
        Activity menu = Robolectric.buildActivity(MenuProg.class).setup().get();
        shadowOf(menu).clickMenuItem(R.id.add_system);
        Intent selezione = next();
        assertTrue(selezione.getBooleanExtra("aggiunta_centrale", false));

        Activity info = Robolectric.buildActivity(InfoCentrale.class, pick(selezione, "Combinatore 35G")).setup().get();
        // fill gives null while the form is refused: 3331234567 is the first system's
        // +393331234567 without its 39 prefix, so it counts as an existing number.
        assertNull(fill(info, "Ufficio", "3331234567", "9876"));
        assertEquals(app.getString(R.string.nr_already_exist), error(info, R.id.tel_number));
        Intent gestione = fill(info, "Ufficio", "3337654321", "9876");
        Robolectric.buildActivity(GestionePredefinita.class, gestione).setup();
        assertEquals(MenuProg.class.getName(), next().getComponent().getClassName());

        SQL sql = new SQL(app);
        assertEquals(Arrays.asList("Casa", "Ufficio"), sql.getAllSystemsUser());
        assertEquals("Ufficio", sql.getActiveSystem());
        // The number was typed without a prefix and is stored with 39 in front, the same form the
        // duplicate check compared against.
        assertEquals("393337654321", sql.getNr());
        assertEquals("9876", sql.getChiave(app));
        Cursor users = sql.getWritableDatabase("").rawQuery("SELECT count(*) FROM utente", null);
        users.moveToFirst();
        // Adding a system must not add a user row, so exactly one remains.
        assertEquals(1, users.getInt(0));
        sql.close();
    }
}
