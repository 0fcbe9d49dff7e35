package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.sms;
import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoricoTest {

    @Test
    public void theHistoryIsListedNewestFirstAskedBySmsAndDeleted() throws Exception {
        loggedIn("Link 8");
        SQL sql = new SQL(app);
        sql.Insert_Storico("39333111", "01/02 10:00", "PROGRAMMA 1 ATTIVATO");
        sql.Insert_Storico("39333111", "01/02 11:30", "ALLARME INGRESSO 3");
        sql.Insert_Storico("39333999", "01/02 12:00", "ALTRO SISTEMA");
        Storico storico = open(Storico.class);
        ListView list = storico.findViewById(R.id.listEvents);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("01/02 11:30-\nALLARME INGRESSO 3", list.getAdapter().getItem(0));

        storico.findViewById(R.id.fabStat).performClick();
        ((NumberPicker) dialog().getCustomView().findViewById(R.id.npFrom)).setValue(3);
        ((NumberPicker) dialog().getCustomView().findViewById(R.id.npTo)).setValue(12);
        press(DialogAction.POSITIVE);
        assertEquals("1234.STORICO.03.12", sms(NR));

        storico.findViewById(R.id.fab).performClick();
        press(DialogAction.POSITIVE);
        assertTrue(sql.getStoricoTC("39333111").isEmpty());
        assertEquals(1, sql.getStoricoTC("39333999").size());
        assertEquals(".Menu.Storico", nextScreen());
    }
}
