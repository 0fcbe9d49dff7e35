package com.bravevik.linkcloud2.cloudinterface;

import static com.bravevik.linkcloud2.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.VolleyResponseListener;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class RestApiCallsTest {

    private CloudStandIn cloud;
    private CloudStandIn.Panel panel;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        panel = cloud.addAccount("mario@example.com", "s3cret!").addPanel("CP0001", "Home", "SuperLink2");
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    /** The JWT login body as the cloud screens build it. */
    private static JSONObject login(RestApiCalls api, String password) throws Exception {
        return new JSONObject().put("user", "mario@example.com").put("pwd", SQL.md5(password))
                .put("dev_token", api.dev_token).put("dev_email", api.dev_email);
    }

    /**
     * Errors get an "error " prefix so the tests can tell them apart from answers in the array's
     * one slot.
     */
    private static VolleyResponseListener into(final String[] answer) {
        return new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                answer[0] = "error " + message;
            }

            @Override
            public void onResponse(Object response) {
                answer[0] = response.toString();
            }
        };
    }

    @Test
    public void loginGivesATokenThatTheBearerCallsAccept() throws Exception {
        RestApiCalls api = new RestApiCalls();
        String[] auth = new String[1];
        RestApiCalls.makeJsonObjectRequest(ctx, login(api, "s3cret!"), api.JWT_AUTH_URL, into(auth));
        String token = new JSONObject(await(() -> auth[0])).getString("token");

        String[] last = new String[1];
        RestApiCalls.makeJsonObjectRequestBearerAuth(ctx, new JSONObject().put("code", "CP0001"), api.JWT_GET_LAST_STATUS_URL, token, into(last));
        JSONObject lastStatus = new JSONObject(await(() -> last[0]));
        assertEquals("SuperLink2", lastStatus.getString("cptype"));
        assertTrue(lastStatus.getInt("timestamp") > System.currentTimeMillis() / 1000 - 300);
    }

    @Test
    public void errorsNameTheirVolleyClass() throws Exception {
        RestApiCalls api = new RestApiCalls();
        String[] wrong = new String[1];
        RestApiCalls.makeJsonObjectRequest(ctx, login(api, "wrong"), api.JWT_AUTH_URL, into(wrong));
        assertTrue(await(() -> wrong[0]), wrong[0].startsWith("error com.android.volley.AuthFailureError"));

        // Once the server is shut down, the same login ends in NoConnectionError.
        cloud.stop();
        String[] down = new String[1];
        RestApiCalls.makeJsonObjectRequest(ctx, login(api, "s3cret!"), api.JWT_AUTH_URL, into(down));
        assertTrue(await(() -> down[0]), down[0].startsWith("error com.android.volley.NoConnectionError"));
    }

    @Test
    public void parseStatusGivesTheKeysTheCloudScreensRead() throws Exception {
        panel.setState("ASSB", 3, 6);
        panel.setState("OSSB", 10, 5);
        panel.technicalInputs = 8;
        panel.setState("RSSB", 2, 0);
        String frame = panel.statusFrame();

        // as SysStatCloud's WebSocket listener and updateGUI do
        CloudStatus status = new RestApiCalls().parseStatus(new JSONObject(frame).getString("Status"));
        // Program 3's state 6 sets bits 1 and 2; item 3 is j=2 of element 0, so those bits land at
        // 10 and 18.
        assertEquals(Arrays.asList(1 << 10 | 1 << 18), status.getASSB());
        // parseStatus gets only the Status object, so the other fields are set by hand before
        // toString gives the JSON read below.
        status.setExpdt("31/12/30");
        status.setCarrier("TIM");
        status.setCtrlpanel("SuperLink2");
        status.setGsm("80%");
        status.setFwver("2.1");
        status.setEnabledPrograms("• Area 3\n");
        status.setN_enabledPrograms("1");
        status.setCredit("5.00");

        JSONObject read = new JSONObject(status.toString());
        // Forty inputs give five elements of 0xFF0000, since the default 4 sets bits 16..23.
        // Technical input 2 at 0 clears bit 17 (0xFD0000), and output 10 at 5 adds bit 1 of the
        // second element (0xFF0002).
        assertEquals(5, read.getJSONArray("ISSB").length());
        assertEquals(0xFF0000, read.getJSONArray("ISSB").getInt(4));
        assertEquals(0xFD0000, read.getJSONArray("RSSB").getInt(0));
        assertEquals(0xFF0002, read.getJSONArray("OSSB").getInt(1));
        assertEquals("RSSB", read.getString("techInd"));
        assertEquals("• Area 3\n", read.getString("enabledPrograms"));
        assertEquals(1, Integer.parseInt(read.getString("n_enabledPrograms")));
        assertEquals("31/12/30 TIM 5.00 SuperLink2 80% 2.1", read.getString("expdt") + " " + read.getString("carrier") + " "
                + read.getString("credit") + " " + read.getString("ctrlpanel") + " " + read.getString("gsm") + " " + read.getString("fwver"));
    }
}
