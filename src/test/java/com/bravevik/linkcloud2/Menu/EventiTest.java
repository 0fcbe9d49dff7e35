/*
 * Checks the Eventi screen against events written straight into the local database. Only the two
 * events stored for the selected system's number 39333111 are listed, newest first. Tapping a row
 * opens a dialog with that event's title and detail text.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventiTest {

    @Test
    public void theStoredEventsOfTheSystemAreListedNewestFirstWithTheirDetails() throws Exception {
        loggedIn("Link 8");
        SQL sql = new SQL(app);
        sql.insert_evento("Alarm", "1700000000000", "Ingresso 3", "39333111", "Zona garage, sensore 2");
        sql.insert_evento("Info", "1700000600000", "Attivazione programma 1", "39333111", "");
        // Stored under another number, so it must stay out of the list: the count is 2, not 3.
        sql.insert_evento("Info", "1700000900000", "Altro sistema", "39333999", "");
        ListView list = open(Eventi.class).findViewById(R.id.listEvents);
        press(DialogAction.POSITIVE); // the SMS notice
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 holds the 1700000600000 event, which is later than 1700000000000, so
        // newest-first order puts the programme activation on top.
        assertEquals("Attivazione programma 1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtDescItemEvent)).getText().toString());
        // Row 1 is therefore the alarm, and its dialog shows the fifth argument given to
        // insert_evento as its content.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("Event 1", dialog().getTitleView().getText().toString());
        assertEquals("Zona garage, sensore 2", dialog().getContentView().getText().toString());
    }
}
