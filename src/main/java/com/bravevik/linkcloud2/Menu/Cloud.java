/*
 * Hosts a full-screen WebView on a fixed HTTPS cloud page, and guards it with the session
 * timestamp and logout flag kept in the "Session" preferences, which other screens also write.
 * onCreate subscribes to the shared notification LiveData, reads the stored mode, registers a
 * connectivity receiver and builds the WebView. onResume sends the user to the login screen when
 * "remember me" is off and the session is too old or flagged as logged out. onStop sets that
 * logout flag if the device is locked a second later. onDestroy undoes the receiver registration.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Observer;

import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.NetworkReceiver;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;

public class Cloud extends ComponentActivity {

    private WebView mWebview;

    private SharedPreferences currentmode;
    private SharedPreferences sessione;
    private SharedPreferences.Editor editorSessione;

    private SQL db;
    private NetworkReceiver networkReceiver = null;

    private NotificheModel model;

    private boolean ricordami = false;

    /**
     * Stays empty until onCreate reads the stored mode, which defaults to "SMS" when nothing was
     * saved.
     */
    private String selectedmode = "";

    /**
     * Any mode whose name contains "SMS" goes back to MenuProg, and every other mode goes to
     * MenuProgCloud. This screen is finished in both cases, so it does not stay on the back stack.
     */
    public void onBackPressed() {

        if(selectedmode.contains("SMS")){
            startActivity(new Intent(getApplicationContext(), MenuProg.class));
            finish();
        }else{

            startActivity(new Intent(getApplicationContext(), MenuProgCloud.class));
            finish();

        }

    }

    protected void onResume(){

        super.onResume();

        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            sessione = getSharedPreferences("Session", MODE_PRIVATE);

            String time_session = sessione.getString("Sessione", "");
            Boolean logout = sessione.getBoolean("Logout", false);

            // The stored value is epoch seconds as text, and an empty value counts as 0. For
            // example, with "1000" stored and a clock of 1121 s, 1000 + 120 = 1120 < 1121, so the
            // session has expired. At 1120 s it is still valid.
            Integer s = time_session.isEmpty() ? 0 : Integer.parseInt(time_session);

            // The expiry window is 120 seconds, and the logout flag forces a return to login
            // whatever the timestamp. "Remember me" turns off both checks.
            if( !ricordami && (( time_session == "" ) || ( s + 120 < (System.currentTimeMillis()/1000L)) || logout )){

                // session expired or logged out: back to the login screen
                Intent i = new Intent(getApplicationContext(), Accesso.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            }

        } catch(Exception e) {

            Log.e("SESSION", "Sessione non inizializzata");

        }finally {
            db.close();
        }

    }

    protected void onStop(){

        super.onStop();

        try {

            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();

            // Only users without "remember me" are logged out when the screen locks.
            if(!ricordami){

                Handler h = new Handler();

                // The one-second delay gives the keyguard time to engage before it is checked.
                // editorSessione comes from onCreate, so this relies on onCreate having run.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                        if( myKM.inKeyguardRestrictedInputMode() ) {

                            // This flag makes the next onResume of any screen that checks it route
                            // to the login screen.
                            editorSessione.putBoolean("Logout", true);
                            editorSessione.apply();
                        }

                    }
                }, 1000);

            }

        } catch(Exception e) {

            Log.e("SESSION", "Sessione non inizializzata");

        }finally {
            db.close();
        }


    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // The model is taken from the request-handler singleton, so this screen sees the same
        // notification stream as the rest of the app.
        model = MyVolleyRequestHandler.getInstance(getApplicationContext()).notificheModelLD;

        final Observer<String> nliObs = new Observer<String>() {
            @Override
            public void onChanged(final String s) {

                try {

                    // Payloads are expected to be JSON with a "tipo" field. An alarm type gets the
                    // red error toast, and anything else gets an info toast.
                    JSONObject json = new JSONObject(s);

                    if (json.getString("tipo").contains("allarme")) {
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    } else {
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // Text that is not valid JSON, or JSON without "tipo", falls back to a plain
                    // substring check on the raw payload.
                    if (s.contains("allarme")) {
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    } else {
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                    }

                }

            }
        };
        // The observer is bound to this activity's lifecycle, so toasts only appear while the
        // screen is at least started.
        model.getNotificheLiveData().observe(this, nliObs);

        currentmode = getSharedPreferences("currentmode" , MODE_PRIVATE);
        selectedmode = currentmode.getString("currentmode", "SMS");


        IntentFilter bIF = new IntentFilter();
        bIF.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        bIF.setPriority(100);
        networkReceiver = new NetworkReceiver();
        // The receiver is paired with the unregister call in onDestroy. networkReceiver stays null
        // if registration never happened.
        registerReceiver(networkReceiver, bIF);


        mWebview = new WebView(this);

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);

        // WebViewClient allows you to handle
        // onPageFinished and override Url loading.
        mWebview.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load every link itself instead of handing it to an
            // external browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

        });

        mWebview.loadUrl("https://app.example/cloud.html");

        setContentView(mWebview);

        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        // This editor must exist before onStop posts its delayed logout check.
        editorSessione = sessione.edit();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(networkReceiver!=null) {
            unregisterReceiver(networkReceiver);
        }

    }


}
