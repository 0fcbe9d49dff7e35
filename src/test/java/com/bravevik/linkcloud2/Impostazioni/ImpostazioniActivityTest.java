/*
 * Checks that leaving the settings screen, by the toolbar arrow or by the back key, starts the
 * menu that opened it again and finishes the settings. settingsFrom logs in, clicks the settings
 * item in a menu's options menu, and builds ImpostazioniActivity from the intent that menu
 * started. Each case then reads the next started activity and checks that it is that same menu.
 */
package com.bravevik.linkcloud2.Impostazioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Menu.MenuDom;
import com.bravevik.linkcloud2.Menu.Scenari;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImpostazioniActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the settings from menu's options menu and returns the settings screen it started. */
    private ImpostazioniActivity settingsFrom(Class<? extends Activity> menu) {
        // The session is written before the menu is built, as Accesso writes it after a login.
        Fixtures.login();
        shadowOf(Robolectric.buildActivity(menu).setup().get()).clickMenuItem(R.id.action_settings);
        // Building from the started intent, rather than from a bare one, keeps whatever the menu
        // put in it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ImpostazioniActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImpostazioniActivity.class, intent).setup().get();
    }

    @Test
    public void theArrowAndTheBackKeyReturnToTheMenuThatOpenedTheSettings() throws Exception {
        // A registered and selected system comes first, as in the app after registration.
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        ImpostazioniActivity settings = settingsFrom(MenuDom.class);
        Fixtures.back(settings, R.id.toolbar_settings);
        assertEquals(MenuDom.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // A second menu is used here, so a return to MenuDom would fail this check. This round
        // also tests the back key instead of the arrow.
        settings = settingsFrom(Scenari.class);
        settings.onBackPressed();
        assertEquals(Scenari.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
