/*
 * Checks switching systems from the cloud screens, the session timeout and logout. Two systems are
 * stored as cloud systems on panels CP0002 and CP0001 of one account, program 1 of CP0002 is
 * armed, and the user is logged in. The helpers wait until a cloud screen has its WebSocket and
 * its connection dialog is gone before acting. changeTo drives the options menu and the list
 * dialog, and which screen opens next depends on the target system's first app mode.
 */
package com.bravevik.linkcloud2.cloudinterface;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cloudstandin.CloudStandIn;

/** Library.changeSystemCloud, the session check and the logout on the cloud screens. */
@RunWith(RobolectricTestRunner.class)
public class ChangeSystemCloudTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private CloudStandIn.Account account;

    @Before
    public void twoCloudSystems() throws Exception {
        cloud = CloudStandIn.start();
        account = cloud.addAccount("mario@example.com", "cl0ud!");
        account.addPanel("CP0001", "Home", "Link8");
        // Program 1 of Office is armed, so its menu shows the locked icon once connected.
        account.addPanel("CP0002", "Office", "Link8").setState("ASSB", 1, 6);
        Fixtures.cloudSystem("Ufficio", "Link 8", "+39333000", "1111", "CP0002", "mario@example.com", "cl0ud!", "");
        // Casa is stored last and is the active system the screens open on, as the
        // already-selected toast below confirms.
        Fixtures.cloudSystem("Casa", "Link 8", "+39333111", "1234", "CP0001", "mario@example.com", "cl0ud!", "");
        Fixtures.login();
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    private static ActivityController<MenuProgCloud> progConnected(ActivityController<MenuProgCloud> c) throws Exception {
        // progDailogConnection is the connection progress dialog, so both checks together mean the
        // screen is connected.
        until(() -> c.get().wsConnection != null && !c.get().progDailogConnection.isShowing());
        return c;
    }

    private static ActivityController<MenuDomCloud> domConnected(ActivityController<MenuDomCloud> c) throws Exception {
        until(() -> c.get().wsConnection != null && !c.get().progDailogConnection.isShowing());
        return c;
    }

    /** Options menu -> change system, pick a system, "change". */
    private static void changeTo(Activity screen, String system) {
        shadowOf(screen).clickMenuItem(R.id.change_system);
        // The selection index comes from the system name's position in the dialog's items.
        dialog().setSelectedIndex(dialog().getItems().indexOf(system));
        press(DialogAction.POSITIVE);
    }

    @Test
    public void fromTheCloudProgramsTheOtherSystemsCloudMenuOpens() throws Exception {
        SQL sql = new SQL(app);
        // First mode 1 makes the switch to Ufficio open its cloud menu; without it, as in the next
        // test, MenuProg opens.
        sql.updateFirstAppMode(1, "Ufficio");
        ActivityController<MenuProgCloud> home = progConnected(Robolectric.buildActivity(MenuProgCloud.class).setup());
        changeTo(home.get(), "Ufficio");

        assertEquals("Ufficio", sql.getActiveSystem());
        sql.close();
        // The screen that switches updates its own cloud code and drawer header to Ufficio before
        // the new menu starts.
        assertEquals("CP0002", home.get().current_cloud_code);
        assertEquals("Ufficio - Link 8", ((TextView) home.get().navigationView.getHeaderView(0).findViewById(R.id.txtCentraleNav)).getText().toString());
        ActivityController<MenuProgCloud> office = progConnected(Robolectric.buildActivity(MenuProgCloud.class, next(MenuProgCloud.class)).setup());
        assertEquals(View.VISIBLE, office.get().findViewById(R.id.dynamicLayoutContainer).findViewById(R.id.lockedimg).getVisibility());
        office.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void fromTheCloudOutputsTheOtherSystemsSmsMenuOpens() throws Exception {
        ActivityController<MenuDomCloud> outputs = domConnected(Robolectric.buildActivity(MenuDomCloud.class).setup());
        changeTo(outputs.get(), "Casa");
        // Picking the system that is already active only shows a toast and starts nothing.
        assertEquals(app.getString(R.string.already_selected), ShadowToast.getTextOfLatestToast());

        changeTo(outputs.get(), "Ufficio");
        next(MenuProg.class);
        SQL sql = new SQL(app);
        assertEquals("Ufficio", sql.getActiveSystem());
        sql.close();
        outputs.pause().stop().destroy();
    }

    @Test
    public void anExpiredSessionAndALogoutLeadToTheLogin() throws Exception {
        app.getSharedPreferences("Session", 0).edit()
                .putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000 - 600)).apply();
        ActivityController<MenuDomCloud> outputs = domConnected(Robolectric.buildActivity(MenuDomCloud.class).setup());
        next(Accesso.class);
        outputs.pause().stop().destroy();

        // Logs in again to renew the session before the logout part.
        Fixtures.login();
        ActivityController<MenuProgCloud> programs = progConnected(Robolectric.buildActivity(MenuProgCloud.class).setup());
        shadowOf(programs.get()).clickMenuItem(R.id.logout);
        next(Accesso.class);
        assertTrue(programs.get().isFinishing());
        // Logout sets the Logout flag in Session and finishes the screen.
        assertTrue(app.getSharedPreferences("Session", 0).getBoolean("Logout", false));
        programs.pause().stop().destroy();
    }
}
