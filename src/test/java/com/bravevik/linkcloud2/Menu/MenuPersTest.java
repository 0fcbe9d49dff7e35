/*
 * Follows a custom command through the MenuPers screen: adding, renaming, sending and deleting it,
 * then opening two drawer entries. Each save makes the app start MenuPers again, so every step
 * continues on the new instance returned by next(). next() checks the started class and waits
 * until nr is set. The system type is Pers, and opening MenuProg for it leads to MenuPers, which
 * the first next() call relies on.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.sms;
import static com.bravevik.linkcloud2.Fixtures.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuPersTest {

    private static final String NR = "393331234567";

    /** The screen the app starts next (the home's redirect, or MenuPers restarting itself). */
    private MenuPers next() throws Exception {
        // The application shadow records both the redirect from MenuProg and MenuPers restarting
        // itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MenuPers.class.getName(), intent.getComponent().getClassName());
        MenuPers pers = Robolectric.buildActivity(MenuPers.class, intent).setup().get();
        // Waits until nr is non-null before handing the screen back, so the steps never run on a
        // screen that has not loaded its system number.
        Fixtures.await(() -> pers.nr != null);
        return pers;
    }

    private void fill(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    @Test
    public void addsEditsSendsAndDeletesACustomCommand() throws Exception {
        Fixtures.system("Casa", "Pers", NR, "12345");
        Fixtures.login();
        Robolectric.buildActivity(MenuProg.class).setup();
        MenuPers pers = next();

        pers.findViewById(R.id.fabStat).performClick();
        fill(R.id.txtNomeComando, "Gate");
        fill(R.id.txtComando, "COD.GATE");
        press(DialogAction.POSITIVE);
        pers = next();
        // The saved name is shown upper-cased in view 1000, so Gate becomes GATE.
        assertEquals("GATE", ((TextView) pers.findViewById(1000)).getText().toString());

        ViewGroup rows = pers.findViewById(R.id.dynamicLayoutContainer);
        // A long press on the first row opens the edit dialog with the name and text fields.
        rows.getChildAt(0).performLongClick();
        fill(R.id.txtModifyName, "Garage");
        fill(R.id.txtModifyText, "COD.OPEN 2");
        press(DialogAction.POSITIVE);
        pers = next();
        assertEquals("GARAGE", ((TextView) pers.findViewById(1000)).getText().toString());

        rows = pers.findViewById(R.id.dynamicLayoutContainer);
        // The first touchable of the second child sends the command. The stored COD prefix is
        // replaced by the key, so COD.OPEN 2 becomes 12345.OPEN 2.
        rows.getChildAt(1).getTouchables().get(0).performClick();
        yes();
        assertEquals("12345.OPEN 2", sms(NR));

        rows.getChildAt(0).performLongClick();
        // Delete is then confirmed, and after the restart view 1000 no longer exists.
        dialog().findViewById(R.id.btnDeletePers).performClick();
        press(DialogAction.POSITIVE);
        pers = next();
        assertNull(pers.findViewById(1000));

        // The drawer's CCTV and notification entries open their own screens.
        NavigationView nav = pers.findViewById(R.id.nav_view);
        // Menu items are passed straight to the listener, and each started intent is read from the
        // activity's own shadow.
        pers.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_tvcc));
        assertEquals(VideoLink.class.getName(), shadowOf(pers).getNextStartedActivity().getComponent().getClassName());
        pers.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_notslist));
        assertEquals(NotificationsList.class.getName(), shadowOf(pers).getNextStartedActivity().getComponent().getClassName());
    }
}
