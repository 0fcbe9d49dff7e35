package com.bravevik.linkcloud2.Login;

import static com.bravevik.linkcloud2.Fixtures.await;
import static com.bravevik.linkcloud2.Fixtures.next;
import static com.bravevik.linkcloud2.Fixtures.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.bravevik.linkcloud2.Fixtures;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudAccessTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Types the cloud e-mail and password, taps login and waits for the message under the form. */
    private static String login(Activity access, String email, String password) throws Exception {
        type(access, R.id.txtEmailClLogin, email);
        type(access, R.id.txtPassClLogin, password);
        TextView fail = access.findViewById(R.id.lblLoginClFail);
        // Cleared first so the wait ends only on this attempt's message, not on text left from the
        // previous attempt.
        fail.setText("");
        access.findViewById(R.id.cloud_loginweb_button).performClick();
        // await keeps polling until the label has text and returns that text.
        return await(() -> fail.getText().length() > 0 ? fail.getText().toString() : null);
    }

    @Test
    public void theCloudAccountOpensTheMenuAndAWrongPasswordSaysSo() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        cloud.addAccount("mario.cloud@example.com", "cl0udpw").addPanel("CP0001", "Home", "link8");
        try {
            Fixtures.cloudSystem("Casa", "Link 8", "+393331234567", "1234", "CP0001", "mario.cloud@example.com", "cl0udpw", "{}");
            shadowOf(app).clearNextStartedActivities();
            Activity accesso = Robolectric.buildActivity(Accesso.class).setup().get();
            accesso.findViewById(R.id.btnForgotpwd).performClick();
            Intent intent = next();
            assertEquals(CloudAccess.class.getName(), intent.getComponent().getClassName());

            Activity access = Robolectric.buildActivity(CloudAccess.class, intent).setup().get();
            assertEquals(app.getString(R.string.cloud_user_error), login(access, "luigi@example.com", "cl0udpw"));
            assertEquals(app.getString(R.string.login_cloud_error), login(access, "mario.cloud@example.com", "wrong"));
            // Only the password is retyped; the e-mail field still holds the account from the last
            // attempt.
            type(access, R.id.txtPassClLogin, "cl0udpw");
            access.findViewById(R.id.cloud_loginweb_button).performClick();
            // A successful login puts no text in the label, so the wait is on the next started
            // activity instead.
            assertEquals(MenuProg.class.getName(), await(Fixtures::next).getComponent().getClassName());
        } finally {
            cloud.stop();
        }
    }
}
