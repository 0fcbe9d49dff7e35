/*
 * Checks the Storico history screen of a Link 8. Stored rows are listed newest first, and only the
 * selected system's rows appear. The status dialog requests a range by SMS, and the delete clears
 * only that system's rows. The second test builds raw SMS-DELIVER PDUs and broadcasts them as
 * received messages, so the app itself files the panel's reply into its history and ignores a
 * message from another number.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.idle;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.sms;
import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Telephony;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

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
        // Each item is the date, a hyphen, a newline and then the text, and the 11:30 entry is the
        // newest.
        assertEquals("01/02 11:30-\nALLARME INGRESSO 3", list.getAdapter().getItem(0));

        storico.findViewById(R.id.fabStat).performClick();
        ((NumberPicker) dialog().getCustomView().findViewById(R.id.npFrom)).setValue(3);
        ((NumberPicker) dialog().getCustomView().findViewById(R.id.npTo)).setValue(12);
        press(DialogAction.POSITIVE);
        assertEquals("1234.STORICO.03.12", sms(NR));

        // After the delete, the screen starts itself again, seen as .Menu.Storico.
        storico.findViewById(R.id.fab).performClick();
        press(DialogAction.POSITIVE);
        assertTrue(sql.getStoricoTC("39333111").isEmpty());
        assertEquals(1, sql.getStoricoTC("39333999").size());
        assertEquals(".Menu.Storico", nextScreen());
    }

    /** An SMS-DELIVER PDU as the radio gives it: from +nr, the text in UCS-2, sent on 17/12/2026 at 12:00 UTC. */
    private static byte[] pdu(String nr, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(nr.length());
        pdu.write(0x91); // international number, semi-octets swapped
        // An odd number of digits is padded with F to fill the last octet.
        String digits = nr.length() % 2 == 0 ? nr : nr + "F";
        // Each pair is written swapped, so the digits 39 become the byte 0x93.
        for (int i = 0; i < digits.length(); i += 2) pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        // These seven bytes are the timestamp, whose date the second test expects at the start of
        // the listed item.
        for (int b : new int[]{0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}) pdu.write(b);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length is counted in bytes, two per character for this UTF-16BE body.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    private static void received(String nr, String text) {
        // The pdus array and the format extra are what an SMS_RECEIVED broadcast carries, and 3gpp
        // marks the bytes as the GSM PDU layout built above.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu(nr, text)}).putExtra("format", "3gpp"));
        // The receivers run only once the looper is idled, so the history is filled before the
        // screen opens.
        idle();
    }

    @Test
    public void aReplyFromThePanelIsListedInItsHistoryAndOneFromAnotherNumberIsNot() throws Exception {
        loggedIn("Link 8");
        received(NR, "PROGRAMMA 1 ATTIVATO");
        // This number is not the panel's, so its message must not land in any history.
        received("39444555", "ALTRO NUMERO");
        ListView list = open(Storico.class).findViewById(R.id.listEvents);
        assertEquals(1, list.getAdapter().getCount());
        String item = list.getAdapter().getItem(0).toString();
        // Only the date and the text are fixed; the time of day shown in between is not checked.
        assertTrue(item, item.startsWith("17/12/2026 ") && item.endsWith("-\nPROGRAMMA 1 ATTIVATO"));
        assertTrue(new SQL(app).getStoricoTC("39444555").isEmpty());
    }
}
