/*
 * Checks the NotificationsList screen against notifications written straight into the database.
 * Both are listed, newest first. A swipe removes one from the list and from storage. A CCTV button
 * whose chosen app is missing starts nothing, and the delete button clears everything after
 * confirmation.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListTest {

    @Test
    public void theStoredNotificationsAreListedOneIsSwipedAwayThenAllAreDeleted() throws Exception {
        loggedIn("Link 8");
        SQL sql = new SQL(app);
        sql.insert_notifica("1700000000", "C1", "", "allarme", "1", "Allarme generale", "Ingresso 3", "", "");
        sql.insert_notifica("1700000600", "C1", "", "info", "2", "Inserimento", "Programma 1", "", "");
        NotificationsList screen = open(NotificationsList.class);
        // The RecyclerView is the first child of the screen's container.
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(R.id.dynamicLayoutContainer)).getChildAt(0);
        // A RecyclerView lays out no rows until it has a size, so without this measure and layout
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 is the 1700000600 notification, the newer of the two.
        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
        assertEquals("Inserimento", ((TextView) newest.itemView.findViewById(R.id.notification_title)).getText().toString());

        // Calling swipeCallback directly must shrink the adapter and leave only the older
        // notification stored.
        screen.swipeCallback.onSwiped(newest, ItemTouchHelper.LEFT);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Allarme generale", sql.getNotificheRicevute().get(0).getTitle());
        assertEquals(1, sql.getNotificheRicevute().size());

        // the system's chosen CCTV app is no longer installed: its button opens nothing
        sql.updateCloudCode("C1", NR);
        sql.updateCurrentTVCCSelection(NR, "com.example.uninstalled");
        // A new layout pass binds the rows again after the removal.
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog().findViewById(R.id.notification_videoLink).performClick();
        assertNull(next());

        screen.findViewById(R.id.fab).performClick();
        press(DialogAction.POSITIVE);
        // Confirming the delete empties both the adapter and the stored notifications.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, sql.getNotificheRicevute().size());
    }
}
