/*
 * Tests GestionePredefinita as the last step of a first registration of an SMS-only "Combinatore
 * 26G" panel. firstRegistration() starts it with the intent InfoCentrale would send and returns
 * the activity it starts next. rows() counts a table's rows through SQL. One test checks that a
 * new install seeds the fixed tables and stores the user, system, key and number. The other checks
 * that tables already filled are not seeded again.
 */
package com.bravevik.linkcloud2.Registrazione;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.bravevik.linkcloud2.SQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestionePredefinitaTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The last step of a first registration of an SMS-only panel, as InfoCentrale starts it. */
    private Intent firstRegistration() {
        // App mode 0 with SMS enabled marks an SMS panel, and aggiunta_centrale false marks a
        // first registration rather than an added system.
        Robolectric.buildActivity(GestionePredefinita.class, new Intent(app, GestionePredefinita.class)
                .putExtra("name", "Mario").putExtra("email", "mario@example.com").putExtra("pass", "ab12")
                .putExtra("name_system", "Casa").putExtra("nr", "+39333111").putExtra("chiave", "1234")
                .putExtra("system", "Combinatore 26G").putExtra("app_mode", 0).putExtra("sms_enabled", true)
                .putExtra("aggiunta_centrale", false)).setup();
        // setup() runs the screen, which starts its next activity, Accesso, before this returns.
        return shadowOf(app).getNextStartedActivity();
    }

    private int rows(String table) {
        Cursor c = new SQL(app).getWritableDatabase("").rawQuery("SELECT count(*) FROM " + table, null);
        // count(*) always yields exactly one row, so moveToFirst needs no check.
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void aNewInstallGetsTheFixedDataTheUserAndTheSelectedSystem() {
        Intent next = firstRegistration();
        assertEquals("com.bravevik.linkcloud2.Login.Accesso", next.getComponent().getClassName());
        // The fixed seed: 17 panel types, 32 commands and 12 CCTV apps.
        assertEquals(17, rows("tipi_centrale"));
        assertEquals(32, rows("comandi"));
        assertEquals(12, rows("tvcc_apps"));
        SQL sql = new SQL(app);
        assertTrue(sql.checkDataBase());
        assertEquals("Casa", sql.getActiveSystem());
        assertEquals("1234", sql.getChiave(app));
        assertEquals(32, sql.getCrypt()[0].length()); // the key's 32 hex characters, all random
        // The number is stored without the "+" of "+39333111".
        assertEquals("39333111", sql.getNr());
        // The details stored for the number; RegistrazioneTest reads the same values for the same
        // model.
        assertArrayEquals(new String[]{"-1", "6", "2"}, sql.getDetailsTC("39333111"));
        assertEquals(0, sql.getEnabledAppMode());
    }

    @Test
    public void anInstallWhoseTablesOnUpgradeFilledIsNotSeededAgain() {
        SQL sql = new SQL(app);
        // One panel-type row plus the CCTV provision, as tables filled before registration would
        // look.
        sql.insert_tc("LinkFOG", 2, 43, 3, 5, 6, 7, 8, 9, -1, 10, 11, -1, 0, 8, 2, 1);
        sql.insert_tvcc_provision();
        firstRegistration();
        assertEquals(1, rows("tipi_centrale"));
        // comandi stays empty too, so none of the three tables is seeded, not even the one that
        // had no rows.
        assertEquals(0, rows("comandi"));
        assertEquals(2, rows("tvcc_apps"));
    }
}
