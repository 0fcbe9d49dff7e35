/*
 * Settings screen that hosts the settings fragment, guards the login session and routes back to a
 * menu screen. onCreate reads the current mode and the last screen name from shared preferences,
 * lets an intent extra override that name, and wires the toolbar arrow; onBackPressed repeats the
 * same routing. Routing maps the name to a number and then the number to a target activity, with
 * one table for SMS mode and one for the other mode, each falling back to its program menu.
 * onResume sends the user to login when remember-me is off and the session is empty, expired or
 * flagged for logout; onStop sets that flag if the device is locked a second later.
 */
package com.bravevik.linkcloud2.Impostazioni;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Menu.Eventi;
import com.bravevik.linkcloud2.Menu.Gestione;
import com.bravevik.linkcloud2.Menu.MenuDom;
import com.bravevik.linkcloud2.Menu.MenuIng;
import com.bravevik.linkcloud2.Menu.MenuPers;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.Menu.NotificationsList;
import com.bravevik.linkcloud2.Menu.Rubrica;
import com.bravevik.linkcloud2.Menu.Scenari;
import com.bravevik.linkcloud2.Menu.Storico;
import com.bravevik.linkcloud2.Menu.TechInp;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.cloudinterface.MenuDomCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuFogCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuIngCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.bravevik.linkcloud2.cloudinterface.ScenariCloud;
import com.bravevik.linkcloud2.cloudinterface.SysStatCloud;

import java.util.List;

public class ImpostazioniActivity extends AppCompatActivity {

    /**
     * Hands each request result to every fragment attached to this activity's fragment manager, so
     * a fragment must filter by requestCode itself. If no fragments are attached, the loop does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Toolbar toolbar;
    private SharedPreferences sessione;
    private SharedPreferences imp;
    private SharedPreferences.Editor editorImp;
    /**
     * Name of the screen to return to. An empty or unknown name falls to the default branch of the
     * routing switches.
     */
    private String ultima_activity;
    /**
     * Refreshed from the database in onResume and onStop. While true, both the expiry check and
     * the lock-triggered logout are skipped.
     */
    private boolean ricordami = false;
    /**
     * Editor on the Session preferences, used by the delayed lock check posted from onStop.
     * onResume replaces it with a fresh editor on the same file.
     */
    private SharedPreferences.Editor editorSessione;
    private SharedPreferences currentmode;
    /**
     * Read once in onCreate, with SMS as the default when nothing is stored. Any value containing
     * SMS selects the SMS routing table, and every other value selects the cloud table.
     */
    private String selectedmode = "";
    /**
     * Opened anew in onResume and onStop and closed in their finally blocks, so no connection is
     * held between those callbacks.
     */
    private SQL db;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        currentmode = getSharedPreferences("currentmode", Context.MODE_PRIVATE);
        selectedmode = currentmode.getString("currentmode", "SMS");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        imp = getSharedPreferences("ultima_activity", MODE_PRIVATE);
        editorImp = imp.edit();
        // The empty default matches no routing case, so it leads to the program menu of the
        // current mode.
        ultima_activity = imp.getString("ultima_activity", "");
        // VideoLink, Eventi and Rubrica name themselves in the intent instead.
        if (getIntent().hasExtra("ultima_activity")) {
            ultima_activity = getIntent().getStringExtra("ultima_activity");
        }
        toolbar =  findViewById(R.id.toolbar_settings);
        sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
        editorSessione = sessione.edit();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.settings));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Set after setSupportActionBar, this listener takes the arrow's clicks in place of the
        // home menu item, so the arrow runs the routing below.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SMS table: eleven names, each with its own slot. Any other name, including cloud
                // names such as IngressiCloud, gets -1 and opens MenuProg.
                if (selectedmode.contains("SMS")){
                    int case_value = 0;
                    // The first switch turns the name into a slot and the second opens the
                    // activity for that slot; for example Uscite gives 2, which opens MenuDom.
                    switch (ultima_activity) {
                        case "Programmi":
                            case_value = 0;
                            break;
                        case "Ingressi":
                            case_value = 1;
                            break;
                        case "Uscite":
                            case_value = 2;
                            break;
                        case "Scenari":
                            case_value = 3;
                            break;
                        case "Storico":
                            case_value = 4;
                            break;
                        case "MenuPers":
                            case_value = 5;
                            break;
                        case "TechInp":
                            case_value = 6;
                            break;
                        case "Gestione":
                            case_value = 7;
                            break;
                        case "NotificationsList":
                            case_value = 8;
                            break;
                        case "Eventi":
                            case_value = 9;
                            break;
                        case "Rubrica":
                            case_value = 10;
                            break;

                        default:
                            case_value = -1;
                            break;
                    }
                    // Every branch starts its target and then finishes this activity, so settings
                    // does not stay on the back stack under the menu.
                    switch (case_value) {
                        case 0:
                            startActivity(new Intent(getApplicationContext(), MenuProg.class)
                            );
                            finish();
                            break;
                        case 1:
                            startActivity(new Intent(getApplicationContext(), MenuIng.class)
                            );
                            finish();
                            break;
                        case 2:
                            startActivity(new Intent(getApplicationContext(), MenuDom.class)
                            );
                            finish();
                            break;
                        case 3:
                            startActivity(new Intent(getApplicationContext(), Scenari.class)
                            );
                            finish();
                            break;
                        case 4:
                            startActivity(new Intent(getApplicationContext(), Storico.class)
                            );
                            finish();
                            break;
                        case 5:
                            startActivity(new Intent(getApplicationContext(), MenuPers.class)
                            );
                            finish();
                            break;
                        case 6:
                            startActivity(new Intent(getApplicationContext(), TechInp.class)
                            );
                            finish();
                            break;
                        case 7:
                            startActivity(new Intent(getApplicationContext(), Gestione.class)
                            );
                            finish();
                            break;
                        case 8:
                            startActivity(new Intent(getApplicationContext(), NotificationsList.class)
                            );
                            finish();
                            break;
                        case 9:
                            startActivity(new Intent(getApplicationContext(), Eventi.class)
                            );
                            finish();
                            break;
                        case 10:
                            startActivity(new Intent(getApplicationContext(), Rubrica.class)
                            );
                            finish();
                            break;
                        default:
                            startActivity(new Intent(getApplicationContext(), MenuProg.class)
                            );
                            finish();
                            break;
                    }
                } else {
                    // Cloud table: Programmi, Storico, Gestione, NotificationsList, Eventi and
                    // Rubrica keep the same names as in SMS mode. The other slots expect
                    // IngressiCloud, UsciteCloud, ScenariCloud, SysStatCloud and MenuFogCloud; for
                    // example UsciteCloud gives 2 and opens MenuDomCloud.
                    int case_value = 0;
                    switch (ultima_activity) {
                        case "Programmi":
                            case_value = 0;
                            break;
                        case "IngressiCloud":
                            case_value = 1;
                            break;
                        case "UsciteCloud":
                            case_value = 2;
                            break;
                        case "ScenariCloud":
                            case_value = 3;
                            break;
                        case "Storico":
                            case_value = 4;
                            break;
                        case "SysStatCloud":
                            case_value = 5;
                            break;
                        case "MenuFogCloud":
                            case_value = 6;
                            break;
                        case "Gestione":
                            case_value = 7;
                            break;
                        case "NotificationsList":
                            case_value = 8;
                            break;
                        case "Eventi":
                            case_value = 9;
                            break;
                        case "Rubrica":
                            case_value = 10;
                            break;

                        default:
                            case_value = -1;
                            break;
                    }
                    // Slots 5 and 6 open SysStatCloud and MenuFogCloud here instead of MenuPers
                    // and TechInp, and the fallback is MenuProgCloud.
                    switch (case_value) {
                        case 0:
                            startActivity(new Intent(getApplicationContext(), MenuProgCloud.class)
                            );
                            finish();
                            break;
                        case 1:
                            startActivity(new Intent(getApplicationContext(), MenuIngCloud.class)
                            );
                            finish();
                            break;
                        case 2:
                            startActivity(new Intent(getApplicationContext(), MenuDomCloud.class)
                            );
                            finish();
                            break;
                        case 3:
                            startActivity(new Intent(getApplicationContext(), ScenariCloud.class)
                            );
                            finish();
                            break;
                        case 4:
                            startActivity(new Intent(getApplicationContext(), Storico.class)
                            );
                            finish();
                            break;
                        case 5:
                            startActivity(new Intent(getApplicationContext(), SysStatCloud.class)
                            );
                            finish();
                            break;
                        case 6:
                            startActivity(new Intent(getApplicationContext(), MenuFogCloud.class)
                            );
                            finish();
                            break;
                        case 7:
                            startActivity(new Intent(getApplicationContext(), Gestione.class)
                            );
                            finish();
                            break;
                        case 8:
                            startActivity(new Intent(getApplicationContext(), NotificationsList.class)
                            );
                            finish();
                            break;
                        case 9:
                            startActivity(new Intent(getApplicationContext(), Eventi.class)
                            );
                            finish();
                            break;
                        case 10:
                            startActivity(new Intent(getApplicationContext(), Rubrica.class)
                            );
                            finish();
                            break;
                        default:
                            startActivity(new Intent(getApplicationContext(), MenuProgCloud.class)
                            );
                            finish();
                            break;
                    }
                }
            }
        });
        // Runs on every onCreate, including re-creation after a configuration change, where
        // replace swaps out the fragment the manager restored into content_frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ImpostazioniFragment()).commit();
    }

    @Override
    protected void onResume() {
        // Session guard that runs each time the screen comes back to the foreground.
        super.onResume();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
            editorSessione = sessione.edit();
            // The stored value is a time in seconds, since it is compared with currentTimeMillis
            // divided by 1000. A stored 1000 counts as expired once the clock passes 1120.
            String TimeToExpire = sessione.getString("Sessione", "");
            Boolean logout = sessione.getBoolean("Logout", false);
            // With remember-me on, none of these checks run.
            if (!ricordami) {
                // an empty or expired session (120 s) or a pending logout asks for a new login
                if (TimeToExpire.isEmpty() || (Integer.parseInt(TimeToExpire) + 120) < (System.currentTimeMillis() / 1000L) || logout) {
                    Intent i = new Intent(getApplicationContext(), Accesso.class);
                    // Login is started in a new task, and this activity is not finished here.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }

        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            // Closing in finally releases the helper whether or not the checks threw.
            db.close();
        }
    }

    @Override
    protected void onStop() {
        // When remember-me is off, schedules a lock-screen check that marks the session for
        // logout.
        super.onStop();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            if (!ricordami) {
                // flags a logout if the screen got locked shortly after leaving
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                        if (myKM.inKeyguardRestrictedInputMode()) {
                            editorSessione.putBoolean("Logout", true);
                            // apply writes in the background, so the flag is in memory at once and
                            // reaches disk shortly after. The next onResume reads it and asks for
                            // login.
                            editorSessione.apply();
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            db.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item only finishes, with no routing, unlike the toolbar listener and
        // onBackPressed, and then passes the item on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (selectedmode.contains("SMS")){
            int case_value = 0;
            // Table and fallback are identical to the toolbar listener's, so a change to one must
            // be copied to the other.
            switch (ultima_activity) {
                case "Programmi":
                    case_value = 0;
                    break;
                case "Ingressi":
                    case_value = 1;
                    break;
                case "Uscite":
                    case_value = 2;
                    break;
                case "Scenari":
                    case_value = 3;
                    break;
                case "Storico":
                    case_value = 4;
                    break;
                case "MenuPers":
                    case_value = 5;
                    break;
                case "TechInp":
                    case_value = 6;
                    break;
                case "Gestione":
                    case_value = 7;
                    break;
                case "NotificationsList":
                    case_value = 8;
                    break;
                case "Eventi":
                    case_value = 9;
                    break;
                case "Rubrica":
                    case_value = 10;
                    break;

                default:
                    case_value = -1;
                    break;
            }
            switch (case_value) {
                case 0:
                    startActivity(new Intent(getApplicationContext(), MenuProg.class)
                    );
                    finish();
                    break;
                case 1:
                    startActivity(new Intent(getApplicationContext(), MenuIng.class)
                    );
                    finish();
                    break;
                case 2:
                    startActivity(new Intent(getApplicationContext(), MenuDom.class)
                    );
                    finish();
                    break;
                case 3:
                    startActivity(new Intent(getApplicationContext(), Scenari.class)
                    );
                    finish();
                    break;
                case 4:
                    startActivity(new Intent(getApplicationContext(), Storico.class)
                    );
                    finish();
                    break;
                case 5:
                    startActivity(new Intent(getApplicationContext(), MenuPers.class)
                    );
                    finish();
                    break;
                case 6:
                    startActivity(new Intent(getApplicationContext(), TechInp.class)
                    );
                    finish();
                    break;
                case 7:
                    startActivity(new Intent(getApplicationContext(), Gestione.class)
                    );
                    finish();
                    break;
                case 8:
                    startActivity(new Intent(getApplicationContext(), NotificationsList.class)
                    );
                    finish();
                    break;
                case 9:
                    startActivity(new Intent(getApplicationContext(), Eventi.class)
                    );
                    finish();
                    break;
                case 10:
                    startActivity(new Intent(getApplicationContext(), Rubrica.class)
                    );
                    finish();
                    break;
                default:
                    startActivity(new Intent(getApplicationContext(), MenuProg.class)
                    );
                    finish();
                    break;
            }
        } else {
            int case_value = 0;
            // Cloud names and fallback match the cloud table of the toolbar listener.
            switch (ultima_activity) {
                case "Programmi":
                    case_value = 0;
                    break;
                case "IngressiCloud":
                    case_value = 1;
                    break;
                case "UsciteCloud":
                    case_value = 2;
                    break;
                case "ScenariCloud":
                    case_value = 3;
                    break;
                case "Storico":
                    case_value = 4;
                    break;
                case "SysStatCloud":
                    case_value = 5;
                    break;
                case "MenuFogCloud":
                    case_value = 6;
                    break;
                case "Gestione":
                    case_value = 7;
                    break;
                case "NotificationsList":
                    case_value = 8;
                    break;
                case "Eventi":
                    case_value = 9;
                    break;
                case "Rubrica":
                    case_value = 10;
                    break;

                default:
                    case_value = -1;
                    break;
            }
            switch (case_value) {
                case 0:
                    startActivity(new Intent(getApplicationContext(), MenuProgCloud.class)
                    );
                    finish();
                    break;
                case 1:
                    startActivity(new Intent(getApplicationContext(), MenuIngCloud.class)
                    );
                    finish();
                    break;
                case 2:
                    startActivity(new Intent(getApplicationContext(), MenuDomCloud.class)
                    );
                    finish();
                    break;
                case 3:
                    startActivity(new Intent(getApplicationContext(), ScenariCloud.class)
                    );
                    finish();
                    break;
                case 4:
                    startActivity(new Intent(getApplicationContext(), Storico.class)
                    );
                    finish();
                    break;
                case 5:
                    startActivity(new Intent(getApplicationContext(), SysStatCloud.class)
                    );
                    finish();
                    break;
                case 6:
                    startActivity(new Intent(getApplicationContext(), MenuFogCloud.class)
                    );
                    finish();
                    break;
                case 7:
                    startActivity(new Intent(getApplicationContext(), Gestione.class)
                    );
                    finish();
                    break;
                case 8:
                    startActivity(new Intent(getApplicationContext(), NotificationsList.class)
                    );
                    finish();
                    break;
                case 9:
                    startActivity(new Intent(getApplicationContext(), Eventi.class)
                    );
                    finish();
                    break;
                case 10:
                    startActivity(new Intent(getApplicationContext(), Rubrica.class)
                    );
                    finish();
                    break;
                default:
                    startActivity(new Intent(getApplicationContext(), MenuProgCloud.class)
                    );
                    finish();
                    break;
            }
        }
    }
}
