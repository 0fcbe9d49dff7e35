/*
 * Follows enabling cloud mode on a system first set up for SMS. Settings opens AddCloudMode, and
 * the cloud login goes to a CloudStandIn account with two panels. A panel code is chosen, then
 * ChangeMainMode decides whether cloud or SMS starts first. SQL is then read for the stored code,
 * credentials, mode flags, permissions and the token registered with the panel. Steps wait with
 * until because the login and panel calls end asynchronously, and next(Class) takes the intent
 * each screen started, so the order of steps matters.
 */
package com.bravevik.linkcloud2.cloudinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.until;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.preference.Preference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniFragment;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddCloudModeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private CloudStandIn.Account account;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        account = cloud.addAccount("mario@example.com", "cl0ud!");
        account.addPanel("CP0001", "Home", "Link8");
        account.addPanel("CP0002", "Garage", "Link8");
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    /** Settings -> "Enable the cloud" opens AddCloudMode; the cloud password is typed and sent. */
    private AddCloudMode loginFromSettings(String password) throws Exception {
        ImpostazioniActivity settings = Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
        ImpostazioniFragment fragment = (ImpostazioniFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Preference enable = fragment.findPreference("sysEnableCloud");
        // The enable entry must be visible for a system not yet on the cloud.
        assertTrue(enable.isVisible());
        enable.performClick();
        AddCloudMode screen = Robolectric.buildActivity(AddCloudMode.class, next(AddCloudMode.class)).setup().get();
        // The user field comes prefilled, so only the password is typed.
        assertEquals("mario@example.com", ((TextView) screen.findViewById(R.id.user_id_cloud_etxt)).getText().toString());
        ((TextView) screen.findViewById(R.id.pass_cloud_etext)).setText(password);
        screen.findViewById(R.id.cloud_login_button).performClick();
        return screen;
    }

    @Test
    public void enablingTheCloudStoresTheChosenPanelAndTheCloudMenuOpens() throws Exception {
        Fixtures.system("Casa", "Link 5", "+39333111", "1234");
        Fixtures.login();
        // Program 1 of CP0002 is armed on the server, giving the cloud menu a locked icon to show
        // later.
        account.panels.get("CP0002").setState("ASSB", 1, 6);
        loginFromSettings("cl0ud!");

        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        NumberPicker codes = dialog().getCustomView().findViewById(R.id.cloudcodepicker);
        // Each entry is the code followed by the panel name, in the order the panels were added.
        assertArrayEquals(new String[]{"CP0001 Home", "CP0002 Garage"}, codes.getDisplayedValues());
        // Index 1 picks CP0002 Garage.
        codes.setValue(1);
        press(DialogAction.POSITIVE);

        Intent choose = next(ChangeMainMode.class);
        final SQL sql = new SQL(app);
        // The panel type Link 8 from the server must have replaced the local Link 5 and
        // permissions must be stored, which shows the background save has finished.
        until(() -> sql.getTC().equals("Link 8") && sql.getCloudPerms("Casa") != null);
        assertEquals("CP0002", sql.getCloudCode());
        assertEquals("mario@example.com", sql.getUserNameCloud());
        assertEquals("cl0ud!", sql.getCloudPwd("Casa", app));
        // Enabled mode is 2 after enabling; it stays 0 when the login fails, as the last test
        // shows.
        assertEquals(2, sql.getEnabledAppMode());
        assertTrue(new JSONObject(sql.getCloudPerms("Casa")).getBoolean("enable_outputs_panel"));
        // The app's FCM token must be among the panel's endpoints on the server.
        assertTrue(account.panels.get("CP0002").endpoints.contains(sql.getFcmToken()));

        ActivityController<ChangeMainMode> mode = Robolectric.buildActivity(ChangeMainMode.class, choose).setup();
        mode.get().findViewById(R.id.btnCloud).performClick();
        // Choosing cloud sets first mode 1; choosing SMS keeps 0, as the second test shows.
        assertEquals(1, sql.getFirstAppMode());
        sql.close();

        // the cloud menu connects with what was stored and shows program 1 armed
        ActivityController<MenuProgCloud> menu = Robolectric.buildActivity(MenuProgCloud.class, next(MenuProgCloud.class)).setup();
        final View locked = menu.get().findViewById(R.id.dynamicLayoutContainer).findViewById(R.id.lockedimg);
        until(() -> locked.getVisibility() == View.VISIBLE);
        // Tears the menu down so its connection ends before the server is stopped.
        menu.pause().stop().destroy();
    }

    @Test
    public void aCodeTakenByAnotherSystemIsNotOfferedTheOneLeftIsTakenAndSmsCanStayFirst() throws Exception {
        // CP0001 already belongs to Ufficio, so no picker is awaited and the one free code,
        // CP0002, is stored straight away.
        Fixtures.cloudSystem("Ufficio", "Link 8", "+39333000", "1111", "CP0001", "mario@example.com", "cl0ud!", "");
        Fixtures.system("Casa", "Link 5", "+39333111", "1234");
        Fixtures.login();
        loginFromSettings("cl0ud!");

        Intent choose = next(ChangeMainMode.class);
        SQL sql = new SQL(app);
        assertEquals("CP0002", sql.getCloudCode());
        Robolectric.buildActivity(ChangeMainMode.class, choose).setup().get().findViewById(R.id.btnSMS).performClick();
        // Choosing SMS starts MenuProg.
        next(com.bravevik.linkcloud2.Menu.MenuProg.class);
        assertEquals(0, sql.getFirstAppMode());
        assertEquals(2, sql.getEnabledAppMode());
        sql.close();
    }

    @Test
    public void aWrongCloudPasswordIsRefused() throws Exception {
        Fixtures.system("Casa", "Link 5", "+39333111", "1234");
        Fixtures.login();
        final AddCloudMode screen = loginFromSettings("wrong");
        final TextView warning = screen.findViewById(R.id.cloud_warning);
        // Waits for the login error text; enabled mode still 0 shows nothing was stored.
        until(() -> warning.getText().toString().equals(screen.getString(R.string.login_cloud_error)));
        SQL sql = new SQL(app);
        assertEquals(0, sql.getEnabledAppMode());
        sql.close();
    }
}
