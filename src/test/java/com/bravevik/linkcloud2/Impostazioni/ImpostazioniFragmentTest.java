/*
 * Drives the settings preference screen the way a user does and checks what each preference leaves
 * behind: the SQL store, the shared preferences, the toasts and the started screens. open() writes
 * a session, grants the fingerprint permission, builds ImpostazioniActivity and returns its
 * fragment. The helpers type, confirm and follow tap a preference, then answer its dialog or build
 * the activity it started. Systems are registered through Fixtures before open(), so the settings
 * act on the one last registered. Tests that need the cloud start it with CloudStandIn.start(),
 * and stopCloud stops it after each test.
 */
package com.bravevik.linkcloud2.Impostazioni;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.idle;
import static com.bravevik.linkcloud2.Fixtures.labelled;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Menu.MenuDom;
import com.bravevik.linkcloud2.Menu.MenuIng;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.Menu.Scenari;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.cloudinterface.AddCloudMode;
import com.bravevik.linkcloud2.cloudinterface.ChangeMainMode;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImpostazioniFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that start a cloud and null otherwise, which is why stopCloud checks
     * it.
     */
    private CloudStandIn cloud;

    @After
    public void stopCloud() throws Exception {
        if (cloud != null) cloud.stop();
    }

    /** The settings screen as a menu opens it, in a fresh session. */
    private ImpostazioniFragment open() {
        Fixtures.login();
        // Granted before the activity is built; the fingerprint test also reports hardware before
        // it calls open.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ImpostazioniActivity activity = Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
        // Runs the work the creation posted before the fragment is looked up in content_frame.
        idle();
        return (ImpostazioniFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps an EditTextPreference, types text into its dialog and confirms it. */
    private static void type(ImpostazioniFragment f, String key, String text) {
        f.findPreference(key).performClick();
        idle();
        ((EditText) preferenceDialog(f).findViewById(android.R.id.edit)).setText(text);
        preferenceDialog(f).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog preferenceDialog(ImpostazioniFragment f) {
        // Preference dialogs live as DialogFragments in the parent fragment manager under this
        // fixed tag. getDialog only has a dialog once that fragment has been shown, hence the idle
        // in type before this lookup.
        return (AlertDialog) ((DialogFragment) f.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    /** Taps a preference that asks for a confirmation and confirms. */
    private static void confirm(ImpostazioniFragment f, String key) {
        f.findPreference(key).performClick();
        idle();
        // The confirmation is a MaterialDialog, so its positive action is pressed through
        // Fixtures.press, which idles afterwards.
        press(DialogAction.POSITIVE);
    }

    private SQL sql() {
        return new SQL(app);
    }

    /** The activity that a tap on the preference key starts, run as the app runs it. */
    @SuppressWarnings("unchecked")
    private Activity follow(ImpostazioniFragment f, String key) throws Exception {
        f.findPreference(key).performClick();
        // Takes the first queued start, so nothing else may have been started since the queue was
        // last drained.
        Intent next = shadowOf(app).getNextStartedActivity();
        // The class named by the intent's component is built, whichever it is; the unchecked cast
        // is why the method suppresses that warning.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
    }

    /** The label of item n in an SMS or cloud menu. */
    private static TextView item(Activity menu, int n) {
        // Menus give item n the view id n + 1000, so item 1 is id 1001 and scenario 5 is id 1005.
        return menu.findViewById(n + 1000);
    }

    @Test
    public void renameNumberTypeAndKeyFollowOneAnotherOnOneScreen() throws Exception {
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        SharedPreferences visibleProg = app.getSharedPreferences("visibleProg", 0);
        // One flag is set for this system's number and one for another number, 39444555, which the
        // number change must leave alone; commit writes both before the screen opens.
        visibleProg.edit().putBoolean("Area 2 V 39333111", false).putBoolean("Area 3 V 39444555", false).commit();
        ImpostazioniFragment f = open();

        // The four changes run in turn on one open screen, each acting on the system as the
        // previous one left it: name, number, type, key.
        type(f, "sysName", "Villa");
        f.findPreference("sysNr").performClick();
        idle();
        ((CountryCodePicker) dialog().findViewById(R.id.ccp_cn)).setCountryForPhoneCode(39);
        ((EditText) dialog().findViewById(R.id.nr_change)).setText("333 222");
        press(DialogAction.POSITIVE);
        f.findPreference("sysType").performClick();
        idle();
        // Position 3 of the type list is the entry stored as Link 5, as the asserts below show.
        preferenceDialog(f).getListView().performItemClick(null, 3, 3);
        idle();
        type(f, "sysCode", "98765");

        SQL sql = sql();
        assertEquals("Villa", sql.getActiveSystem());
        assertEquals("39333222", sql.getNr());
        assertEquals("Link 5", sql.getTC());
        assertEquals("98765", sql.getChiave(app));
        // The raw chiave column of impianti must differ from what getChiave(app) gives back, so
        // the key is not kept as typed.
        Cursor c = sql.getWritableDatabase("").rawQuery("SELECT chiave FROM impianti", null);
        c.moveToFirst();
        assertNotEquals("98765", c.getString(0));
        c.close();
        assertEquals("+39333 222", f.findPreference("sysNr").getSummary());
        // updateNr carried the visibility flag over to the new number
        assertFalse(visibleProg.getBoolean("Area 2 V 39333222", true));
        // The old number's key is removed outright, not just left with its old value.
        assertFalse(visibleProg.contains("Area 2 V 39333111"));
        assertFalse(visibleProg.getBoolean("Area 3 V 39444555", true)); // another system's flag stays
    }

    @Test
    public void takenNamesAndBadKeysAreRefused() throws Exception {
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        // Registered second, Ufficio is the active system the settings act on, and Casa becomes a
        // taken name.
        Fixtures.system("Ufficio", "Link 8", "39333999", "5555");
        ImpostazioniFragment f = open();

        type(f, "sysName", "Casa");
        assertEquals(app.getString(R.string.nameTC_already_exist), ShadowToast.getTextOfLatestToast());
        // 12 is refused for its length; 12a4 is long enough but is refused for its letter.
        type(f, "sysCode", "12");
        assertEquals(app.getString(R.string.short_pass_system), ShadowToast.getTextOfLatestToast());
        type(f, "sysCode", "12a4");
        assertEquals(app.getString(R.string.error_pass_system), ShadowToast.getTextOfLatestToast());

        // None of the three refused values reached the store, so Ufficio keeps its name, number
        // and key.
        SQL sql = sql();
        assertEquals("Ufficio", sql.getActiveSystem());
        assertEquals("39333999", sql.getNr());
        assertEquals("5555", sql.getChiave(app));
    }

    @Test
    public void theNewCloudUserAndPasswordDownloadTheNamesIntoTheSmsAndCloudScreens() throws Exception {
        // a system with SMS and cloud whose account was then changed on the cloud
        cloud = CloudStandIn.start();
        CloudStandIn.Panel panel = cloud.addAccount("luigi@example.com", "nuova!").addPanel("CP0001", "Casa", "SuperLink");
        Fixtures.cloudSystem("Casa", "SuperLink", "39333111", "1234", "CP0001", "mario@example.com", "vecchia",
                panel.permissions.toString());
        // Program a001 is named Giorno with prList 2, and scenario s005 is named Tutto with
        // sceList 5. The asserts below show that a listed number ends up hidden.
        panel.texts.getAsJsonObject("programs").addProperty("a001", "Giorno");
        panel.texts.addProperty("prList", "2");
        panel.texts.getAsJsonObject("sce").addProperty("s005", "Tutto");
        panel.texts.addProperty("sceList", "5");
        ImpostazioniFragment f = open();
        assertEquals("CP0001", f.findPreference("cloud_code").getSummary());

        // Typed in mixed case and read back in lower case, so the stored cloud user is lowercased.
        type(f, "user_id_cloud", "Luigi@Example.com");
        type(f, "pwd_cloud", "nuova!");
        confirm(f, "get_cloud_customization");
        // The download answers on the main looper, so the test idles and polls for the success
        // toast for up to 30 s.
        until(() -> app.getString(R.string.request_succesfull).equals(ShadowToast.getTextOfLatestToast()));

        SQL sql = sql();
        assertEquals("luigi@example.com", sql.getUserNameCloud());
        assertEquals("nuova!", sql.getCloudPwd("Casa", app));
        Activity menuProg = Robolectric.buildActivity(MenuProg.class).setup().get();
        // The SMS menu shows the downloaded name upper-cased: Giorno appears as GIORNO.
        assertEquals("GIORNO", item(menuProg, 1).getText().toString());
        assertTrue(item(menuProg, 1).isShown());
        assertFalse(item(menuProg, 2).isShown());
        Activity scenari = Robolectric.buildActivity(Scenari.class).setup().get();
        assertEquals("TUTTO", item(scenari, 5).getText().toString());
        assertFalse(item(scenari, 5).isShown());
        Activity menuProgCloud = Robolectric.buildActivity(MenuProgCloud.class).setup().get();
        // The cloud menu fills its items after creation, so the looper is idled before item 1 is
        // read.
        idle();
        assertEquals("GIORNO", item(menuProgCloud, 1).getText().toString());
    }

    @Test
    public void downloadedNamesHideEachListedScenarioByItsNumber() throws Exception {
        cloud = CloudStandIn.start();
        CloudStandIn.Panel panel = cloud.addAccount("mario@example.com", "cloud!").addPanel("CP0001", "Casa", "superlink3_120");
        // With the superlink3_120 type, scenario 2 is labelled irrigazione_scenario, and scenario
        // 7 is labelled sx_scenario followed by 7.
        Fixtures.cloudSystem("Casa", "superlink3_120", "39333111", "1234", "CP0001", "mario@example.com", "cloud!",
                panel.permissions.toString());
        // sceList is a comma-separated list; each number in it, here 2 and 7, is hidden.
        panel.texts.addProperty("sceList", "2,7");
        confirm(open(), "get_cloud_customization");
        until(() -> app.getString(R.string.request_succesfull).equals(ShadowToast.getTextOfLatestToast()));

        SharedPreferences visibleScen = app.getSharedPreferences("visibleScen", 0);
        // The key is the scenario's label, then V and the number. The default true makes a missing
        // key fail the check.
        assertFalse(visibleScen.getBoolean(app.getString(R.string.irrigazione_scenario) + " V 39333111", true));
        assertFalse(visibleScen.getBoolean(app.getString(R.string.sx_scenario) + " 7 V 39333111", true));
    }

    @Test
    public void removingTheCloudAssociationTellsTheCloudAndClearsTheCloudData() throws Exception {
        cloud = CloudStandIn.start();
        CloudStandIn.Panel panel = cloud.addAccount("mario@example.com", "cloud!").addPanel("CP0001", "Casa", "SuperLink");
        // The panel's flagnots is 1, and getFlagNots must read 0 once the association is removed.
        panel.flagnots = 1;
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        Fixtures.loginFromSettings("cloud!");
        // Logging in from the settings associates the panel and leaves one endpoint on the cloud,
        // which the removal must take off again.
        assertEquals(1, panel.endpoints.size());
        ImpostazioniFragment f = open();

        confirm(f, "remove_cloud");
        // Waits until the cloud holds no endpoint, the effect of the removal request; the local
        // checks run only after that.
        until(() -> panel.endpoints.isEmpty());
        SQL sql = sql();
        assertEquals("", sql.getCloudCode());
        assertEquals(0, sql.getFlagNots(sql.getNr()));
        assertNull(sql.getCloudPwd("Casa", app)); // its key is gone
        // The cloud category is hidden on the screen that is already open, without reopening the
        // settings.
        assertFalse(f.findPreference("cloud_cat").isVisible());
    }

    @Test
    public void newNameMailAndPasswordAreTheOnesTheLoginTakes() throws Exception {
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        ImpostazioniFragment f = open();
        type(f, "userName", "Luigi");
        type(f, "userMail", "Luigi.Rossi@Example.com");
        type(f, "userPassword", "n3w!");
        assertEquals("Luigi", sql().getUserName());

        // Logout is set to true before Accesso is built, as after a logout.
        app.getSharedPreferences("Session", 0).edit().putBoolean("Logout", true).commit();
        Accesso login = Robolectric.buildActivity(Accesso.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmailLogin)).setText("Luigi.Rossi@Example.com");
        ((EditText) login.findViewById(R.id.txtPassLogin)).setText("s3cret!");
        login.findViewById(R.id.btnLogin).performClick();
        // The old password s3cret! no longer logs in, so the failure label shows.
        assertEquals(View.VISIBLE, login.findViewById(R.id.lblLoginFail).getVisibility());
        ((EditText) login.findViewById(R.id.txtPassLogin)).setText("n3w!");
        login.findViewById(R.id.btnLogin).performClick();
        // With n3w! the login goes through and MenuProg starts.
        assertEquals(MenuProg.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fingerprintRememberMeTutorialsAndLanguage() throws Exception {
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        // One firstStart flag is written so the tutorial reset has something to clear; after the
        // reset the file is empty.
        app.getSharedPreferences("firstStart", 0).edit().putBoolean("menuProg", false).commit();
        ImpostazioniFragment f = open();

        assertTrue(f.findPreference("userFinger").isVisible());
        f.findPreference("userFinger").performClick();
        f.findPreference("userRemember").performClick();
        assertTrue(sql().checkFingerEnabled());
        assertTrue(sql().checkRememberEnabled());
        // Each switch turns on with the first tap and off with the second, and both are read back
        // from SQL each time.
        f.findPreference("userFinger").performClick();
        f.findPreference("userRemember").performClick();
        assertFalse(sql().checkFingerEnabled());
        assertFalse(sql().checkRememberEnabled());

        confirm(f, "repeat_tutorial");
        assertTrue(app.getSharedPreferences("firstStart", 0).getAll().isEmpty());
        f.findPreference("change_lang").performClick();
        idle();
        // Choosing the first entry of the language list sets the fragment's locale to it and saves
        // it under lang.
        dialog().getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("it", f.getResources().getConfiguration().locale.getLanguage());
        assertEquals("it", app.getSharedPreferences("language", 0).getString("lang", ""));
    }

    @Test
    public void enableCloudAndChangeMainModeOpenTheirScreens() throws Exception {
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        // Casa has no cloud, so sysEnableCloud opens AddCloudMode. Once the cloud system Villa is
        // registered and selected, sysChangeMainMode opens ChangeMainMode.
        assertTrue(follow(open(), "sysEnableCloud") instanceof AddCloudMode);
        Fixtures.cloudSystem("Villa", "SuperLink", "39333222", "1234", "CP0001", "mario@example.com", "cloud!", "{}");
        assertTrue(follow(open(), "sysChangeMainMode") instanceof ChangeMainMode);
    }

    @Test
    public void eachVisibilityScreenHidesANamedItemFromItsSmsScreen() throws Exception {
        Fixtures.system("Casa", "SuperLink", "39333111", "1234");
        // Each row holds the preference key, the shared preferences file, the default label, the
        // SMS menu, and the item number whose id is 1000 plus it.
        Object[][] cases = {{"sysProg", "visibleProg", "Area 2", MenuProg.class, 2},
                {"sysIng", "visibleIng", "Input 2", MenuIng.class, 2},
                {"sysDom", "visibleDom", "Output 2", MenuDom.class, 2},
                {"sysScenari", "visibleScen", "SX scenario 5", Scenari.class, 5}};
        for (Object[] c : cases) {
            // The CUSTOM entry names the item Garage, so its visibility button shows Garage above
            // the default label.
            app.getSharedPreferences((String) c[1], 0).edit().putString(c[2] + " CUSTOM 39333111", "Garage").commit();
            Activity vis = follow(open(), (String) c[0]);
            // labelled finds the view whose whole text matches; tapping it stores V false for that
            // label and number.
            labelled(vis.findViewById(R.id.btns_visProg), "Garage\n" + c[2]).performClick();
            assertFalse(app.getSharedPreferences((String) c[1], 0).getBoolean(c[2] + " V 39333111", true));

            @SuppressWarnings("unchecked")
            Activity menu = Robolectric.buildActivity((Class<? extends Activity>) c[3]).setup().get();
            TextView hidden = item(menu, (Integer) c[4]);
            // The class is the assert message, so a failing row names its menu. The item shows the
            // custom name upper-cased but is hidden, while item 1 stays shown.
            assertEquals(c[3].toString(), "GARAGE", hidden.getText().toString());
            assertFalse(hidden.isShown());
            assertTrue(item(menu, 1).isShown());
        }
    }

    @Test
    public void theLastOfAnOddNumberOfOutputsAndInputsHasItsButton() throws Exception {
        Fixtures.system("Casa", "Link 5", "39333111", "1234"); // 3 outputs, 43 inputs
        // Output 3 and Input 43 are the last of an odd count, and each must still have its own
        // button that can be tapped.
        labelled(follow(open(), "sysDom").findViewById(R.id.btns_visProg), "Output 3").performClick();
        assertFalse(app.getSharedPreferences("visibleDom", 0).getBoolean("Output 3 V 39333111", true));
        labelled(follow(open(), "sysIng").findViewById(R.id.btns_visProg), "Input 43").performClick();
        assertFalse(app.getSharedPreferences("visibleIng", 0).getBoolean("Input 43 V 39333111", true));
    }
}
