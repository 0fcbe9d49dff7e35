/*
 * Exercises the MenuIng screen: including, excluding and querying inputs by SMS, and on a
 * compact2, the delay and text of an input. The open helper registers a system of the given type
 * and key, logs in, builds the activity and waits until view 1 exists, because the input rows are
 * not there right after setup. delayText reaches the delay picker by long-pressing an input header
 * found by its tag.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.dialog;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Fixtures.sms;
import static com.bravevik.linkcloud2.Fixtures.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuIngTest {

    private static final String NR = "393331234567";
    private final Application app = RuntimeEnvironment.getApplication();

    private MenuIng open(String type, String key) throws Exception {
        Fixtures.system("Casa", type, NR, key);
        Fixtures.login();
        MenuIng ing = Robolectric.buildActivity(MenuIng.class).setup().get();
        Fixtures.await(() -> ing.findViewById(1) != null);
        return ing;
    }

    @Test
    public void includesExcludesAndAsksTheStatusOfAnInput() throws Exception {
        // A fresh NotificheModel is set before the screen opens, so the LiveData posted to at the
        // end of the test is the one in place while the screen runs.
        MyVolleyRequestHandler.getInstance(app).notificheModelLD = new NotificheModel();
        MenuIng ing = open("Link 8", "12345");

        // View 3 includes input 3 (I03.1), and view 103, that id plus 100, excludes it (I03.0).
        ing.findViewById(3).performClick();
        yes();
        assertEquals("12345.I03.1", sms(NR));
        ing.findViewById(103).performClick();
        yes();
        assertEquals("12345.I03.0", sms(NR));
        ing.findViewById(R.id.fabStat).performClick();
        ((NumberPicker) dialog().findViewById(R.id.nDom)).setValue(5);
        press(DialogAction.POSITIVE);
        assertEquals("12345.I05.?", sms(NR));

        // A push message reaching the app shows on this screen too.
        MyVolleyRequestHandler.getInstance(app).notificheModelLD.getNotificheLiveData().setValue("{\"tipo\":\"allarme\"}");
        assertEquals(app.getString(R.string.alarm_notification_received), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStatusDialogOpensWhenTheSystemHasNoInputCount() throws Exception {
        Fixtures.system("Casa", "Link 8", NR, "12345");
        // Clearing n_ing for the Link 8 type leaves the screen without an input count. The screen
        // is built without open() and its wait for view 1, and the test only requires that the
        // status button still opens a dialog.
        new SQL(app).getWritableDatabase("").execSQL("UPDATE tipi_centrale SET n_ing = NULL WHERE nome_imp = 'Link 8'");
        Fixtures.login();
        MenuIng ing = Robolectric.buildActivity(MenuIng.class).setup().get();
        ing.findViewById(R.id.fabStat).performClick();
        assertTrue(dialog().isShowing());
    }

    private String delayText(MenuIng ing, int input) {
        ing.getWindow().getDecorView().findViewWithTag("headerIng" + input).performLongClick();
        // The neutral button of the first dialog leads to the delay picker, and the value 5 is
        // sent as R005.
        press(DialogAction.NEUTRAL);
        ((NumberPicker) dialog().findViewById(R.id.delaytimepicker)).setValue(5);
        press(DialogAction.POSITIVE);
        return sms(NR);
    }

    @Test
    public void compact2SendsTheDelayAndTextOfAnInputInItsGroup() throws Exception {
        MenuIng ing = open("compact2", "999");
        // Input 7 is addressed as T07, while inputs 20 and 30 are sent as TA4 and TB6. The
        // trailing text also changes with the input.
        assertEquals("999.T07.R005.24H INPUT", delayText(ing, 7));
        assertEquals("999.TA4.R005.INPUT 20", delayText(ing, 20));
        assertEquals("999.TB6.R005.INPUT 30", delayText(ing, 30));
    }
}
