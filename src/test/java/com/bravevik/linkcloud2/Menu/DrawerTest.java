/*
 * Walks every drawer and toolbar menu item of each SMS menu screen and compares the result with
 * TARGETS, then checks that a stale or missing session returns to Accesso. A second test switches
 * systems and deletes one through the change-system dialog. TARGETS maps item ids to the short
 * class name expected to start, or to a dialog. SCREENS gives each screen its panel type and the
 * screen that back from the settings returns to. Fixtures.login runs after every item, since some
 * items log out.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.idle;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 11: the drawer and the options menu of each SMS screen, switching and deleting a system, logout and the session check. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Item id to expected target, each prefixed with a dot so it compares directly with
     * getShortClassName; ".dialog" means a new dialog must show instead of a screen.
     */
    private static final Map<Integer, String> TARGETS = new HashMap<>();
    static {
        // Alternating id and name; the loop below reads them two at a time, so the array needs an
        // even length.
        Object[] pairs = {R.id.nav_programmi, "Menu.MenuProg", R.id.nav_ingressi, "Menu.MenuIng", R.id.nav_ingressi_tecnici, "Menu.TechInp",
                R.id.nav_domotica, "Menu.MenuDom", R.id.nav_scenari, "Menu.Scenari", R.id.nav_pers, "Menu.MenuPers", R.id.nav_rubrica, "Menu.Rubrica",
                R.id.nav_storico, "Menu.Storico", R.id.nav_eventi, "Menu.Eventi", R.id.nav_notslist, "Menu.NotificationsList",
                R.id.nav_tvcc, "Menu.VideoLink", R.id.nav_gestSys, "Menu.Gestione", R.id.nav_gestione, "Impostazioni.ImpostazioniActivity",
                R.id.nav_termini, "Termini", R.id.nav_logout, "Login.Accesso", R.id.nav_guida, "dialog",
                R.id.action_settings, "Impostazioni.ImpostazioniActivity", R.id.add_system, "Registrazione.SelezioneCentrale",
                R.id.change_system, "dialog", R.id.logout, "Login.Accesso", R.id.change_to_cloud_it, "cloudinterface.MenuProgCloud",
                R.id.change_to_sms_it, "Menu.MenuProg"};
        for (int i = 0; i < pairs.length; i += 2) TARGETS.put((Integer) pairs[i], "." + pairs[i + 1]);
    }

    /** Screen, panel type, and the screen its settings' back returns to (the name the screen gives the settings). */
    private static final Object[][] SCREENS = {{MenuProg.class, "SuperLink", "MenuProg"}, {MenuIng.class, "SuperLink", "MenuIng"},
            {MenuDom.class, "SuperLink", "MenuDom"}, {Scenari.class, "SuperLink", "Scenari"}, {MenuPers.class, "Pers", "MenuPers"},
            {Rubrica.class, "SuperLink", "Rubrica"}, {Eventi.class, "SuperLink", "Eventi"}, {VideoLink.class, "SuperLink", "Gestione"},
            {Storico.class, "SuperLink", "Storico"}, {TechInp.class, "SuperLink", "TechInp"}, {Gestione.class, "SuperLink", "Gestione"},
            {NotificationsList.class, "SuperLink", "NotificationsList"}};

    @Test
    public void everyDrawerAndMenuItemOpensItsScreenAndAnExpiredSessionGoesBackToTheLogin() throws Exception {
        for (int n = 0; n < SCREENS.length; n++) {
            Object[] row = SCREENS[n];
            Class<? extends Activity> screen = (Class<? extends Activity>) row[0];
            // A fresh login for each row, with its panel type, the screen's simple name and a
            // number that differs per row: 3944400, 3944401 and so on.
            loggedIn((String) row[1], screen.getSimpleName(), "394440" + n);
            Activity activity = open(screen);
            // Opening the screen by itself must start nothing.
            assertEquals(screen.getSimpleName(), null, next());
            Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            List<MenuItem> items = new ArrayList<>();
            for (Menu menu : new Menu[]{drawer, options})
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    // Submenu children are collected whatever their visibility, top-level items
                    // only when visible; a parent that has a submenu is never tapped itself.
                    if (item.hasSubMenu()) for (int j = 0; j < item.getSubMenu().size(); j++) items.add(item.getSubMenu().getItem(j));
                    else if (item.isVisible()) items.add(item);
                }
            for (MenuItem item : items) {
                // The latest dialog before the tap, so a .dialog target must produce a different,
                // showing one.
                Object shown = ShadowDialog.getLatestDialog();
                // Identity, not id, decides the route: a drawer item sharing an id with a toolbar
                // item is not the object findItem returns, so it goes through the navigation
                // listener.
                if (options.findItem(item.getItemId()) == item) activity.onOptionsItemSelected(item);
                else ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(item);
                idle();
                Intent started = next();
                String target = TARGETS.get(item.getItemId()), where = screen.getSimpleName() + " " + item.getTitle();
                // A target equal to the current screen may start nothing or restart that screen;
                // on MenuProg, for example, nav_programmi maps to .Menu.MenuProg, which matches
                // the class name once the package prefix is removed.
                if (target.equals(screen.getName().replace("com.bravevik.linkcloud2", "")))
                    assertTrue(where, started == null || started.getComponent().getClassName().equals(screen.getName()));
                else if (target.equals(".dialog"))
                    assertTrue(where, started == null && dialog() != shown && dialog().isShowing());
                else
                    assertEquals(where, target, started == null ? null : started.getComponent().getShortClassName());
                if (item.getItemId() == R.id.nav_gestione) {
                    // Opens the started settings and backs out; the screen returned to is the
                    // third SCREENS column, so VideoLink, for example, returns to .Menu.Gestione.
                    Robolectric.buildActivity(ImpostazioniActivity.class, started).setup().get().onBackPressed();
                    assertEquals(where, ".Menu." + row[2], nextScreen());
                }
                // Both logout items must set the Logout flag in the Session preferences.
                if (item.getItemId() == R.id.nav_logout || item.getItemId() == R.id.logout)
                    assertTrue(where, app.getSharedPreferences("Session", 0).getBoolean("Logout", false));
                // Restores the session after every item, so later items and the session check
                // start logged in.
                Fixtures.login();
            }
            if (screen == Eventi.class) continue; // Eventi has no session check
            // A session time 121 seconds old must count as expired and lead to Accesso; the next
            // open tries with no stored session at all.
            app.getSharedPreferences("Session", 0).edit().putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000 - 121)).commit();
            open(screen);
            assertEquals(screen.getSimpleName(), ".Login.Accesso", nextScreen());
            app.getSharedPreferences("Session", 0).edit().remove("Sessione").commit();
            open(screen);
            assertEquals(screen.getSimpleName() + " with no session stored", ".Login.Accesso", nextScreen());
        }
    }

    @Test
    public void aSystemIsSwitchedToAndAnotherDeletedWithThePasswordButNotTheActiveOrTheOnlyOne() throws Exception {
        loggedIn("Link 8");
        Activity screen = open(TechInp.class);
        // With only one system, the delete button of the change dialog is refused with
        // alert_delete_1.
        changeSystem(screen, 0, DialogAction.NEGATIVE);
        assertEquals(app.getString(R.string.alert_delete_1), ShadowToast.getTextOfLatestToast());

        // A second system; next() is drained so the later nextScreen only sees what the switch
        // starts.
        Fixtures.system("Ufficio", "SuperLink", "39444222", "5678");
        while (next() != null) ;
        // Choosing index 0 makes Casa active and restarts at MenuProg.
        changeSystem(screen, 0, DialogAction.POSITIVE);
        assertEquals("Casa", new SQL(app).getActiveSystem());
        assertEquals(".Menu.MenuProg", nextScreen());

        // Deleting the active system is refused; deleting index 1 asks for the password, where a
        // wrong one shows wrong_pass and the right one removes the system, leaving only Casa.
        changeSystem(screen, 0, DialogAction.NEGATIVE);
        assertEquals(app.getString(R.string.change_sys_delete), ShadowToast.getTextOfLatestToast());
        for (String password : new String[]{"wrong", "s3cret!"}) {
            changeSystem(screen, 1, DialogAction.NEGATIVE);
            ((EditText) dialog().findViewById(R.id.confirm_delete_pass)).setText(password);
            press(DialogAction.POSITIVE);
        }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.wrong_pass)));
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals("[Casa]", new SQL(app).getAllSystemsUser().toString());
    }

    /**
     * Opens change_system from the toolbar, selects the list index in the dialog and presses the
     * given button: POSITIVE switches to that system, NEGATIVE deletes it.
     */
    private void changeSystem(Activity screen, int system, DialogAction which) {
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.change_system));
        dialog().setSelectedIndex(system);
        press(which);
    }
}
