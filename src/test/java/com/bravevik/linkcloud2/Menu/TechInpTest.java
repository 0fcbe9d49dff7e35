/*
 * Robolectric tests of the TechInp screen for a logged-in Link 8 system. Clicking a row opens a
 * three-button dialog that sends an SMS command for that input. Long-clicking a row renames the
 * input, and the test checks both the list label and the name saved in the "visibleIng"
 * preferences.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.sms;
import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TechInpTest {

    @Test
    public void aTechnicalInputIsIncludedExcludedAndAskedBySms() throws Exception {
        loggedIn("Link 8");
        ListView list = open(TechInp.class).findViewById(R.id.listEvents);
        // Link 8: mains 9 ... sensor life 16, no lock input.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("MAINS POWER - Input 9", list.getAdapter().getItem(0));
        String[] sent = new String[3];
        // The button order sets the command value: positive sends ".1", negative ".0" and neutral
        // ".?", as the joined string below shows.
        DialogAction[] buttons = {DialogAction.POSITIVE, DialogAction.NEGATIVE, DialogAction.NEUTRAL};
        for (int i = 0; i < 3; i++) {
            shadowOf(list).performItemClick(0);
            press(buttons[i]);
            // Each round reads the last SMS sent to the system number, so every button's command
            // is checked on its own.
            sent[i] = sms(NR);
        }
        // Each command is the key "1234", then "I09" for input 9 written with two digits, then the
        // value the button chose.
        assertEquals("1234.I09.1 1234.I09.0 1234.I09.?", String.join(" ", sent));
    }

    @Test
    public void aRenamedTechnicalInputIsKeptWhereMenuIngReadsIt() throws Exception {
        loggedIn("Link 8");
        ListView list = open(TechInp.class).findViewById(R.id.listEvents);
        // Position 1 is the second row, "Input 10". The listener is called directly with a null
        // view, so the rename must not depend on the clicked row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        dialog().getInputEditText().setText("Batteria");
        press(DialogAction.POSITIVE);
        assertEquals("BATTERIA - Input 10", list.getAdapter().getItem(1));
        // The key joins the input label, "TEC" and the system number. The stored value keeps the
        // typed case, while the list shows it in upper case.
        assertEquals("Batteria", app.getSharedPreferences("visibleIng", 0).getString("Input 10 TEC 39333111", null));
    }
}
