/*
 * Checks the Rubrica phone book of a compact2 through the SMS each dialog sends and the contacts
 * stored afterwards. addNumber fills the add dialog with a slot, the Italian prefix, the digits
 * and any flag checkboxes. slot uses the second dialog to ask about or delete a slot. Contacts
 * belonging to another system's number must survive a deletion, and a base push message must show
 * its toast.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.sms;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RubricaTest {

    private static final String NR = "393331234567", OTHER = "394445556666";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Fills the add-number dialog (slot, Italian number, flags) and saves it; gives the SMS. */
    private String addNumber(Rubrica rubrica, int slot, String number, int... flags) {
        rubrica.findViewById(R.id.fabStat).performClick();
        ((NumberPicker) dialog().findViewById(R.id.npFrom3)).setValue(slot);
        ((CountryCodePicker) dialog().findViewById(R.id.ccp_an)).setCountryForPhoneCode(39);
        ((EditText) dialog().findViewById(R.id.notification_title)).setText(number);
        // Each flag id is a checkbox whose letter is put in front of the number.
        for (int flag : flags) ((CheckBox) dialog().findViewById(flag)).setChecked(true);
        press(DialogAction.POSITIVE);
        return sms(NR);
    }

    private String slot(Rubrica rubrica, int slot, DialogAction button) {
        rubrica.findViewById(R.id.fab).performClick();
        ((NumberPicker) dialog().findViewById(R.id.npRemoved)).setValue(slot);
        press(button);
        return sms(NR);
    }

    @Test
    public void addsAndChangesANumberAndAsksAndDeletesASlotOnCompact2() throws Exception {
        // The model is replaced before the screen opens, so the final LiveData post reaches the
        // screen's observer.
        MyVolleyRequestHandler.getInstance(app).notificheModelLD = new NotificheModel();
        Fixtures.system("Casa", "compact2", NR, "999");
        new SQL(app).Insert_contatto(OTHER, "00394445556666", 2); // another system's slot 2
        Fixtures.login();
        Rubrica rubrica = Robolectric.buildActivity(Rubrica.class).setup().get();

        // Ticking cboE and then cboS gives the letters ES in front of the number.
        assertEquals("999.N02.ES00393331112222", addNumber(rubrica, 2, "3331112222", R.id.cboE, R.id.cboS));
        // Back from the SMS app the screen is rebuilt with the stored contact.
        Intent sent = shadowOf(rubrica).getNextStartedActivityForResult().intent;
        // The result of the SMS activity makes the app start Rubrica again, and the test builds
        // that new instance.
        shadowOf(rubrica).receiveResult(sent, Activity.RESULT_OK, null);
        Intent again = shadowOf(app).getNextStartedActivity();
        rubrica = Robolectric.buildActivity(Rubrica.class, again).setup().get();
        assertEquals("CONTATTO 2", ((TextView) rubrica.findViewById(1002)).getText().toString());

        // Adding slot 2 again replaces its number, and getAllCon returns a single entry of number
        // and slot joined by §\n.
        assertEquals("999.N02.00393339998888", addNumber(rubrica, 2, "3339998888"));
        assertEquals(Collections.singletonList("00393339998888§\n2"), new SQL(app).getAllCon(NR));
        // the flags of one number are not carried over to the next
        assertEquals("999.N03.V00393330001111", addNumber(rubrica, 3, "3330001111", R.id.cboV));
        assertEquals("999.N03.00393330001111", addNumber(rubrica, 3, "3330001111"));

        assertEquals("999.N04.?", slot(rubrica, 4, DialogAction.NEUTRAL));
        assertEquals("999.N04.X", slot(rubrica, 4, DialogAction.POSITIVE));
        ((View) rubrica.findViewById(1002).getParent().getParent()).performLongClick();
        press(DialogAction.POSITIVE);
        // Only slot 2 of NR is removed: slot 3 stays, and slot 2 of OTHER is untouched.
        assertEquals(Collections.singletonList("00393330001111§\n3"), new SQL(app).getAllCon(NR));
        assertEquals(Collections.singletonList("00394445556666§\n2"), new SQL(app).getAllCon(OTHER));

        MyVolleyRequestHandler.getInstance(app).notificheModelLD.getNotificheLiveData().setValue("{\"tipo\":\"base\"}");
        assertEquals(app.getString(R.string.notification_received), ShadowToast.getTextOfLatestToast());
    }
}
