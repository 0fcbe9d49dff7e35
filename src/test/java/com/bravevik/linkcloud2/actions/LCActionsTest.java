package com.bravevik.linkcloud2.actions;

import static com.bravevik.linkcloud2.Fixtures.await;
import static com.bravevik.linkcloud2.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class LCActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    /**
     * Panel CP0001, named Casa, whose state and session ids the tests check.
     */
    private CloudStandIn.Panel panel;
    /**
     * The activity built by the latest run, kept so that its WebSocket can be closed.
     */
    private LCActions actions;

    @Before
    public void systems() throws Exception {
        cloud = CloudStandIn.start();
        CloudStandIn.Account account = cloud.addAccount("mario@example.com", "s3cret!");
        panel = account.addPanel("CP0001", "Casa", "superlink3_120");
        account.addPanel("CP0002", "Ufficio", "superlink3_120");
        Fixtures.cloudSystem("Casa", "superlink3_120", "39333111", "1234", "CP0001", "mario@example.com", "s3cret!", "{}");
        Fixtures.cloudSystem("Ufficio", "superlink3_120", "39333222", "5678", "CP0002", "mario@example.com", "s3cret!", "{}");
        Fixtures.login();
    }

    @After
    public void closeSocketAndStopCloud() throws Exception {
        // 1000 is the WebSocket normal-closure status code.
        if (actions != null && actions.wsConnection != null) actions.wsConnection.close(1000, "");
        cloud.stop();
    }

    /** Opens the deep link as the system does: the activity the manifest's VIEW filter names. */
    private TextView[] run(String action) {
        // Closes the previous link's socket so frames from two activities never mix in
        // cloud.frames.
        if (actions != null && actions.wsConnection != null) actions.wsConnection.close(1000, "");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("linkcloud2://actions/" + action));
        assertEquals(LCActions.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        actions = Robolectric.buildActivity(LCActions.class, view).setup().get();
        idle();
        // The latest dialog is the one LCActions shows; its views are found by id inside it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return new TextView[]{dialog.findViewById(R.id.action_title), dialog.findViewById(R.id.action_body)};
    }

    /** Idles the main looper until the dialog says the command is sent; gives the command frame. */
    private JSONObject sent(TextView[] dialog) throws Exception {
        await(() -> dialog[0].getText().toString().equals(app.getString(R.string.action_cmd_send)));
        assertEquals(app.getString(R.string.action_cmd_send), dialog[0].getText().toString());
        // Each frame is JSON whose event field holds a further JSON string; poll waits up to five
        // seconds and gives null on timeout, which makes the JSONObject constructor throw.
        JSONObject frame = new JSONObject(new JSONObject(cloud.frames.poll(5, TimeUnit.SECONDS)).getString("event"));
        // The sid must be one the server issued to this panel, which ties the command to CP0001.
        assertTrue(panel.sids.contains(frame.getString("sid")));
        // the command goes out twice, as the code sends it; the two may carry different timestamps
        JSONObject again = new JSONObject(new JSONObject(cloud.frames.poll(5, TimeUnit.SECONDS)).getString("event"));
        // Copies the first timestamp into the second frame so that the equality compares
        // everything else.
        again.getJSONObject("d").put("timestamp", frame.getJSONObject("d").get("timestamp"));
        assertEquals(frame.toString(), again.toString());
        return frame.getJSONObject("d");
    }

    @Test
    public void enableAllProgArmsTheNamedSystemThroughTheCloudAndListsItsPrograms() throws Exception {
        // Lower-case casa still finds the system stored as Casa, so the name match ignores case.
        TextView[] dialog = run("enableAllProg?controlPanelName=casa");
        JSONObject d = sent(dialog);
        assertEquals("PRG", d.getString("cmd"));
        // Data is key.P.ON: key 1234 of Casa, with no program number, for all programs.
        assertEquals("1234.P.ON", d.getString("data"));
        assertEquals("Casa", new SQL(app).getActiveSystem());
        // All eight programs, 1 to 8, must read state 6 in ASSB.
        for (int program = 1; program <= 8; program++) assertEquals(6, panel.state("ASSB", program));
        assertTrue(dialog[1].getText().toString().contains(app.getString(R.string.area) + " 8"));
    }

    @Test
    public void theOtherActionsFindTheirItemByNumberOrNameAndSwitchIt() throws Exception {
        // The key is the label, the number, CUSTOM and the system's phone number, and the value is
        // the user's name for that item; here program 2 of 39333111 is named Garage.
        app.getSharedPreferences("visibleProg", 0).edit().putString(app.getString(R.string.area) + " 2 CUSTOM 39333111", "Garage").apply();
        app.getSharedPreferences("visibleDom", 0).edit().putString(app.getString(R.string.output) + " 3 CUSTOM 39333111", "Lights").apply();

        // garage in lower case matches Garage, and only program 2 changes while program 1 stays at
        // 0.
        assertEquals("PRG", sent(run("enableSingleProg?controlPanelName=Casa&progName=garage")).getString("cmd"));
        assertEquals(6, panel.state("ASSB", 2));
        assertEquals(0, panel.state("ASSB", 1));
        assertEquals("OUT", sent(run("enableOutput?controlPanelName=Casa&outName=Lights")).getString("cmd"));
        assertEquals(5, panel.state("OSSB", 3));
        // outName may be the number itself: 3 switches output 3 off, so its state goes from 5 to
        // 4.
        sent(run("disableOutput?controlPanelName=Casa&outName=3"));
        assertEquals(4, panel.state("OSSB", 3));
        // The localized scenario name is URI-encoded for the query, and it matches scenario 1 on
        // the panel.
        assertEquals("SCE", sent(run("startScenario?controlPanelName=Casa&sceName=" + Uri.encode(app.getString(R.string.lights_scenario)))).getString("cmd"));
        assertTrue(panel.runningScenarios.contains(1));
        // sceName=1 stops scenario 1 by number, leaving no scenario running.
        sent(run("stopScenario?controlPanelName=Casa&sceName=1"));
        assertTrue(panel.runningScenarios.isEmpty());
    }

    @Test
    public void aNameThatMatchesNothingOrIsMissingGivesItsMessage() {
        app.getSharedPreferences("visibleProg", 0).edit().putString(app.getString(R.string.area) + " 2 CUSTOM 39333111", "Garage").apply();
        app.getSharedPreferences("visibleDom", 0).edit().putString(app.getString(R.string.output) + " 3 CUSTOM 39333111", "Lights").apply();
        // Links pair by index with messages: the first four name nothing that exists, the last
        // four lack the parameter.
        String[] links = {"enableAllProg?controlPanelName=Nowhere", "enableSingleProg?controlPanelName=Casa&progName=Attic",
                "disableOutput?controlPanelName=Casa&outName=Attic", "stopScenario?controlPanelName=Casa&sceName=Attic",
                "enableAllProg", "enableSingleProg?controlPanelName=Casa", "enableOutput?controlPanelName=Casa",
                "startScenario?controlPanelName=Casa"};
        int[] messages = {R.string.no_cp_found, R.string.no_prog_found, R.string.no_out_found, R.string.no_sce_found,
                R.string.no_cp_found, R.string.no_prog_found, R.string.no_out_found, R.string.no_sce_found};
        for (int i = 0; i < links.length; i++)
            assertEquals(app.getString(messages[i]), run(links[i])[1].getText().toString());
    }

    @Test
    public void aRefusedCloudLoginIsReported() throws Exception {
        // Adding the account again with a new password makes the server refuse the password stored
        // with the systems.
        cloud.addAccount("mario@example.com", "changed!"); // the stored cloud password no longer works
        run("enableAllProg?controlPanelName=casa");
        assertTrue(await(() -> app.getString(R.string.login_cloud_error).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.action_body)).getText().toString())));
    }
}
