/*
 * Drives the Termini screen. Its three dialog buttons each start the web view activity with a page
 * URL, and back starts the screen named in the ultima_activity preference, depending on the
 * current mode. Each case opens a new Termini activity.
 */
package com.bravevik.linkcloud2;

import static com.bravevik.linkcloud2.Fixtures.idle;
import static com.bravevik.linkcloud2.Fixtures.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Termini open() {
        Termini termini = Robolectric.buildActivity(Termini.class, new Intent(app, Termini.class)).setup().get();
        // Runs the main looper so the dialog shown on creation is up before a button is pressed.
        idle();
        return termini;
    }

    @Test
    public void eachButtonOpensItsPageInTheWebView() {
        String pages = "";
        for (DialogAction which : new DialogAction[]{DialogAction.POSITIVE, DialogAction.NEGATIVE, DialogAction.NEUTRAL}) {
            open();
            press(which);
            Intent page = shadowOf(app).getNextStartedActivity();
            assertEquals("com.thefinestartist.finestwebview.FinestWebViewActivity", page.getComponent().getClassName());
            // Each URL is followed by a space, so the expected string ends with a space after the
            // third.
            pages += page.getStringExtra("url") + " ";
        }
        assertEquals("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID https://cloud.vendor.example/cof_ita.html "
                + "https://cloud.vendor.example/sms_en.html ", pages);
    }

    @Test
    public void backGoesToTheScreenThatWroteItsNameInEitherMode() {
        String[][] cases = {{"SMS", "TechInp", "TechInp"}, {"SMS", "MenuPers", "MenuPers"}, {"SMS", "Gestione", "Gestione"},
                {"CLOUD", "SysStatCloud", "SysStatCloud"}, {"CLOUD", "NotificationsList", "NotificationsList"}, {"CLOUD", "Ingressi", "MenuProgCloud"}};
        for (String[] c : cases) {
            // commit writes synchronously, so both preferences are set before the activity is
            // built.
            app.getSharedPreferences("currentmode", 0).edit().putString("currentmode", c[0]).commit();
            app.getSharedPreferences("ultima_activity", 0).edit().putString("ultima_activity", c[1]).commit();
            open().onBackPressed();
            String started = shadowOf(app).getNextStartedActivity().getComponent().getClassName();
            // Only the simple name after the last dot is compared, because the screens sit in
            // different packages.
            assertEquals(c[2], started.substring(started.lastIndexOf('.') + 1));
        }
    }
}
