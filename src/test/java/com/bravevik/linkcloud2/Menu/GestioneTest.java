/*
 * Drives the Gestione screen for two panel types and checks the SMS text each command sends to the
 * panel number. On a compact2 there are seven entries. Each one opens its own dialog, the test
 * sets that dialog's inputs directly and presses the positive button, and every resulting SMS
 * starts with the key 1234 that loggedIn registers. A Link 8 gets only four entries, and a
 * code-change form with blank fields shows a toast instead of sending.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.idle;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.sms;
import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GestioneTest {

    @Test
    public void eachManagementCommandOfACompact2IsSentBySms() throws Exception {
        loggedIn("compact2");
        ListView list = open(Gestione.class).findViewById(R.id.listEvents);
        assertEquals(7, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (2027, 0, 31) is 31 January 2027, which the
        // expected SMS ends with as 310127.
        picker.updateDate(2027, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The SMS is read only after idle(), so work queued by the date button has run first.
        idle();
        // The middle part is matched as any four digits followed by today's date in ddMMyy, so the
        // assertion holds on whatever day the test runs.
        String today = new SimpleDateFormat("ddMMyy").format(new Date());
        assertTrue(sms(NR).matches("1234\\.\\d{4}\\." + today + "\\.310127"));

        shadowOf(list).performItemClick(1);
        View form = dialog().getCustomView();
        ((EditText) form.findViewById(R.id.cod_attuale)).setText("1234");
        ((EditText) form.findViewById(R.id.nr_utente)).setText("5");
        ((EditText) form.findViewById(R.id.cod_nuovo)).setText("4321");
        press(DialogAction.POSITIVE);
        // User number 5 is zero-padded to two digits after K, and the new code follows the current
        // one.
        assertEquals("1234.K05.4321", sms(NR));

        shadowOf(list).performItemClick(2);
        // Selecting indices 0 and 2 yields a nine-character flag string with 1 at those positions
        // and 0 elsewhere: 101000000.
        dialog().setSelectedIndices(new Integer[]{0, 2});
        press(DialogAction.POSITIVE);
        assertEquals("1234.PSET.101000000", sms(NR));

        shadowOf(list).performItemClick(3);
        ((NumberPicker) dialog().getCustomView().findViewById(R.id.tempoA)).setValue(30);
        ((NumberPicker) dialog().getCustomView().findViewById(R.id.tempoB)).setValue(120);
        press(DialogAction.POSITIVE);
        // Both picker values are padded to three digits, so 30 and 120 become 030,120.
        assertEquals("1234.TSET.030,120", sms(NR));

        shadowOf(list).performItemClick(4);
        dialog().getInputEditText().setText("VODAFONE");
        press(DialogAction.POSITIVE);
        assertEquals("1234.W.VODAFONE", sms(NR));

        shadowOf(list).performItemClick(5);
        press(DialogAction.POSITIVE);
        assertEquals("1234.RESTART SISTEMA", sms(NR));

        shadowOf(list).performItemClick(6);
        press(DialogAction.POSITIVE);
        assertEquals("1234.ABINST", sms(NR));
    }

    @Test
    public void anOtherPanelIsOfferedNoCompact2SettingsAndAnEmptyCodeFieldSendsNothing() throws Exception {
        loggedIn("Link 8");
        ListView list = open(Gestione.class).findViewById(R.id.listEvents);
        // Four entries for a Link 8, against seven for a compact2.
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        ((EditText) dialog().getCustomView().findViewById(R.id.cod_attuale)).setText("1234");
        // Only the current code is filled in, so the positive button shows the empty_inputs toast
        // and no intent is started, which next() reports as null.
        press(DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.empty_inputs), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, next());
    }
}
