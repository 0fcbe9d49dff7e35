/*
 * Robolectric tests of the VideoLink screen, which launches a CCTV app chosen per system. With no
 * known app installed the screen only toasts. Once an app with a launcher activity is registered
 * in the shadow package manager, the screen lists it, a click launches it and stores its package
 * through SQL, and later openings launch it at once. The fab plus a confirmed dialog clears the
 * choice and reopens the screen. Other tests cover TvccListAdapter row reuse and a toast for a
 * notification that arrives through the Volley handler's LiveData.
 */
package com.bravevik.linkcloud2.Menu;

import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.press;
import static com.bravevik.linkcloud2.Menu.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.TvccListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoLinkTest {

    @Test
    public void aCctvAppIsPickedAmongTheInstalledOnesLaunchedAtOnceAfterwardsAndForgotten() throws Exception {
        loggedIn("Link 8");
        open(VideoLink.class);
        // No CCTV app is installed yet, so opening the screen only reports that none was found.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.not_tvcc_app)));

        ComponentName hik = new ComponentName("com.hikvision.hikconnect", "com.hikvision.hikconnect.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hik);
        // The MAIN/LAUNCHER filter is what lets queries for launchable activities find the
        // registered component.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(hik, launcher);

        ListView list = open(VideoLink.class).findViewById(R.id.listEvents);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.select_tvcc_app)));
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, and clicking that row makes the
        // selection.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(hik, next().getComponent());
        // The choice is stored per system, keyed by the number "39333111".
        assertEquals("com.hikvision.hikconnect", new SQL(app).getCurrentTVCCSelection("39333111"));

        VideoLink videoLink = open(VideoLink.class);
        // Because a choice is now stored, opening the screen launches the app at once, with no
        // list to pick from.
        assertEquals(hik, next().getComponent());
        assertEquals(View.VISIBLE, videoLink.findViewById(R.id.tvcc_layout).getVisibility());
        videoLink.findViewById(R.id.fabStat).performClick();
        press(DialogAction.POSITIVE);
        // After the dialog is confirmed, the selection reads back as empty rather than as the
        // package.
        assertEquals("", new SQL(app).getCurrentTVCCSelection("39333111"));
        // The screen restarts itself after forgetting the app.
        assertEquals(".Menu.VideoLink", nextScreen());
    }

    @Test
    public void aReusedRowOfAnEntryWithNoAppNameKeepsNoClickOfTheRowBefore() throws Exception {
        loggedIn("Link 8");
        SQL sql = new SQL(app);
        // The second entry has an empty app name. Passing the row built for entry 0 as convertView
        // for entry 1 makes the adapter reuse it.
        TvccListAdapter adapter = new TvccListAdapter(new ArrayList<>(Arrays.asList(
                sql.new TVCCApp(1, "com.hikvision.hikconnect", "Hik-Connect", "Hikvision", "", 0),
                sql.new TVCCApp(2, "com.example.none", "", "", "", 0))), app);
        ListView parent = new ListView(app);
        adapter.getView(1, adapter.getView(0, null, parent), parent).performClick();
        // A click on the reused row must not select the first entry's package, so the adapter has
        // to redo the row's click for an entry with no name.
        assertNotEquals("com.hikvision.hikconnect", sql.getCurrentTVCCSelection(NR));
    }

    @Test
    public void aNotificationArrivingWhileItIsOpenShowsItsToast() throws Exception {
        loggedIn("Link 8");
        open(VideoLink.class);
        // The value is set on the test thread, which Robolectric runs as the main thread, so the
        // screen's observer fires before the assertion.
        MyVolleyRequestHandler.getInstance(app).notificheModelLD.getNotificheLiveData().setValue("{\"tipo\":\"allarme generale\"}");
        assertEquals(app.getString(R.string.alarm_notification_received), ShadowToast.getTextOfLatestToast());
    }
}
