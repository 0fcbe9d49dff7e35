/*
 * Shows the CCTV screen, which launches a camera-viewing app chosen by the user or, when none is
 * installed, lists the candidate apps to pick from. onCreate picks the SMS or cloud layout from
 * the "currentmode" preference, hides drawer entries based on the control-unit type and the cloud
 * permission JSON, and then splits on whether the stored package is installed. Session state lives
 * in the "Session" preferences: onDestroy stamps the time, onStop can set a Logout flag when the
 * device locks, and onResume sends the user to login when the stamp is stale or the flag is set.
 * The drawer and toolbar menus route to other screens, choosing the SMS or cloud version of each
 * screen from the same mode preference.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.TvccListAdapter;
import com.bravevik.linkcloud2.cloudinterface.MenuDomCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuIngCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.bravevik.linkcloud2.cloudinterface.ScenariCloud;
import com.bravevik.linkcloud2.cloudinterface.SysStatCloud;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity for the CCTV section; it also acts as the drawer listener, so each drawer tap is
 * handled in onNavigationItemSelected.
 */
public class VideoLink extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Database helper, created again in onResume and onStop and closed in their finally blocks.
     */
    SQL db;
    private Toolbar toolbar;
    /**
     * Phone number and user name read from the database in onCreate; utente is later shown in the
     * drawer header.
     */
    public String tel,utente;
    private TextView nome_u;
    NavigationView navigationView;
    /**
     * sessione is the "Session" store holding the "Sessione" timestamp and "Logout" flag;
     * currentmode holds the "currentmode" key whose value decides the SMS or cloud path.
     */
    private SharedPreferences sessione,currentmode;
    /**
     * editorSessione is assigned in onCreate and is used by onDestroy, logout and the delayed lock
     * check, so all of these depend on onCreate having run first.
     */
    private SharedPreferences.Editor editorSessione,editorPers;
    private ViewGroup dynamicLayoutContainer;
    SharedPreferences firstStart;
    SharedPreferences.Editor editStart;
    Library lb = new Library();
    /**
     * Mirrors the database's remember-me setting; when true, both the session timeout in onResume
     * and the lock check in onStop are skipped.
     */
    private boolean ricordami = false;
    private NotificheModel model;
    private SharedPreferences togglePers;
    /**
     * Mode string; code paths that test contains("SMS") treat any value holding "SMS" as SMS mode,
     * and the stored default is "SMS".
     */
    private String selectedmode = "";
    /**
     * JSON text of per-panel permissions for the active system, parsed in onCreate to hide drawer
     * entries.
     */
    private String cloudPerms="";
    private String sysNameDB="";



    /**
     * Number of CCTV apps found for the current number when none is selected; set only in the
     * not-installed branch of onCreate.
     */
    int nhistory;

    /**
     * Each hide helper looks up the drawer and hides one entry; this one runs only in SMS mode,
     * right after the SMS layout is set.
     */
    private void hidePers() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_pers).setVisible(false);
    }

    /**
     * Unlike its siblings this one also reassigns the navigationView field.
     */
    private void hideProg() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_programmi).setVisible(false);
    }

    private void hideScenari() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_scenari).setVisible(false);
    }

    private void hideDom() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_domotica).setVisible(false);
    }

    private void hideRubrica() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_rubrica).setVisible(false);
    }

    private void hideNotifications() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_notslist).setVisible(false);
    }

    private void hideInputs() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_ingressi).setVisible(false);
    }

    /**
     * Hides the nav_domotica entry, the same id that hideDom hides.
     */
    private void hideOutputs() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_domotica).setVisible(false);
    }

    /**
     * findItem returns null when the inflated menu has no such id, so the fog, system-status and
     * technical-input helpers guard against a layout without that entry.
     */
    private void hideFog() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        MenuItem fogMenuItem = nav_Menu.findItem(R.id.nav_nebbiogeno);
        if (fogMenuItem != null) {
            fogMenuItem.setVisible(false);
        }
    }

    private void hideSysStat() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        MenuItem sysStatMenuItem = nav_Menu.findItem(R.id.nav_sysstat);
        if (sysStatMenuItem != null) {
            sysStatMenuItem.setVisible(false);
        }
    }

    private void hideGestione() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_gestSys).setVisible(false);
    }

    private void hideStorico() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_storico).setVisible(false);
    }

    private void hideTechInp() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        MenuItem techInpMenuItem = nav_Menu.findItem(R.id.nav_ingressi_tecnici);
        if (techInpMenuItem != null) {
            techInpMenuItem.setVisible(false);
        }
    }

    /**
     * Back does not return to the previous screen; it always opens the programs screen for the
     * current mode and closes this one.
     */
    @Override
    public void onBackPressed() {
        if(selectedmode.contains("SMS")) {
            startActivity(new Intent(getApplicationContext(), MenuProg.class));
            finish();
        }else{
            startActivity(new Intent(getApplicationContext(), MenuProgCloud.class));
            finish();
        }
    }


    /**
     * Storing the time on destroy lets onResume measure how long the app has been away; the value
     * is epoch seconds as a string, e.g. "1700000000".
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Save to SharedPreferences
        editorSessione.putString("Sessione",String.valueOf(System.currentTimeMillis()/1000));
        editorSessione.apply();
    }

    /**
     * Re-reads the mode on each tap, so a mode changed elsewhere takes effect here; ids without a
     * matching branch just close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        SQL sql= new SQL(VideoLink.this);
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Default "SMS" means a missing preference takes the SMS branch.
        selectedmode = currentmode.getString("currentmode","SMS");

        // Both branches share most ids; they differ in which screen class handles inputs, outputs,
        // scenarios and programs, and only the cloud branch handles nav_sysstat while only the SMS
        // branch handles nav_ingressi_tecnici.
        if (selectedmode.contains("SMS")) {

            if (id == R.id.nav_ingressi) {
                Intent intent = new Intent(getApplicationContext(), MenuIng.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_domotica) {
                Intent intent = new Intent(getApplicationContext(), MenuDom.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_gestione) {
                // The extra tells the settings screen which screen the user came from.
                Intent intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                intent.putExtra("ultima_activity", "Gestione");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_logout) {
                // Logout clears the database session, goes to the login screen, then sets the
                // Logout flag so a later onResume also forces login.
                sql.Logout();
                Toast.makeText(VideoLink.this,
                        getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                //Set logout in sharedpreferences
                editorSessione.putBoolean("Logout",true);
                editorSessione.apply();
                finish();
            } else if (id == R.id.nav_ingressi_tecnici) {
                Intent intent = new Intent(getApplicationContext(), TechInp.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_scenari) {
                Intent intent = new Intent(getApplicationContext(), Scenari.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_termini) {
                Intent intent = new Intent(getApplicationContext(), Termini.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_programmi) {
                Intent intent = new Intent(getApplicationContext(), MenuProg.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_storico) {
                startActivity(new Intent(getApplicationContext(), Storico.class));
                finish();

            } else if (id == R.id.nav_eventi) {
                startActivity(new Intent(getApplicationContext(), Eventi.class));
                finish();

            } else if (id == R.id.nav_gestSys) {
                startActivity(new Intent(getApplicationContext(), Gestione.class));
                finish();

            } else if (id == R.id.nav_rubrica) {
                startActivity(new Intent(getApplicationContext(), Rubrica.class));
                finish();

            } else if (id == R.id.nav_tvcc) {
                // Selecting CCTV from here restarts this same activity, which re-runs the whole
                // onCreate setup.
                startActivity(new Intent(getApplicationContext(), VideoLink.class));
                finish();

            } else if (id == R.id.nav_notslist) {
                startActivity(new Intent(getApplicationContext(), NotificationsList.class));
                finish();

            } else if (id == R.id.nav_guida) {
                // Asks before clearing every key in "firstStart"; only the positive button does
                // anything, so dismissing keeps the tutorial state.
                new MaterialDialog.Builder(this)
                        .content(getString(R.string.ask_reset_tutorial))
                        .positiveText(getString(R.string.dialog_pos_conferma))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Clearing the whole store rather than one key resets all
                                // first-start flags at once.
                                SharedPreferences.Editor editor = getSharedPreferences("firstStart", MODE_PRIVATE).edit();
                                editor.clear();
                                editor.apply();
                            }
                        })
                        .show();
            }
        } else {

            if (id == R.id.nav_ingressi) {
                Intent intent = new Intent(getApplicationContext(), MenuIngCloud.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_domotica) {
                Intent intent = new Intent(getApplicationContext(), MenuDomCloud.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_gestione) {
                Intent intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                intent.putExtra("ultima_activity", "Gestione");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_logout) {
                sql.Logout();
                Toast.makeText(VideoLink.this,
                        getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                //Set logout in sharedpreferences
                editorSessione.putBoolean("Logout",true);
                editorSessione.apply();
                finish();

            } else if (id == R.id.nav_scenari) {
                Intent intent = new Intent(getApplicationContext(), ScenariCloud.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_sysstat) {
                startActivity(new Intent(getApplicationContext(), SysStatCloud.class));
                finish();

            } else if (id == R.id.nav_termini) {
                Intent intent = new Intent(getApplicationContext(), Termini.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_programmi) {
                Intent intent = new Intent(getApplicationContext(), MenuProgCloud.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_storico) {
                startActivity(new Intent(getApplicationContext(), Storico.class));
                finish();

            } else if (id == R.id.nav_eventi) {
                startActivity(new Intent(getApplicationContext(), Eventi.class));
                finish();

            } else if (id == R.id.nav_gestSys) {
                startActivity(new Intent(getApplicationContext(), Gestione.class));
                finish();

            } else if (id == R.id.nav_rubrica) {
                startActivity(new Intent(getApplicationContext(), Rubrica.class));
                finish();

            } else if (id == R.id.nav_tvcc) {
                startActivity(new Intent(getApplicationContext(), VideoLink.class));
                finish();

            } else if (id == R.id.nav_notslist) {
                startActivity(new Intent(getApplicationContext(), NotificationsList.class));
                finish();

            } else if (id == R.id.nav_guida) {
                new MaterialDialog.Builder(this)
                        .content(getString(R.string.ask_reset_tutorial))
                        .positiveText(getString(R.string.dialog_pos_conferma))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                SharedPreferences.Editor editor = getSharedPreferences("firstStart", MODE_PRIVATE).edit();
                                editor.clear();
                                editor.apply();
                            }
                        })
                        .show();
            }
        }

        // Reached for every id, including after finish(), so the drawer is closed and the tap is
        // always reported as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Installation check by name: getPackageInfo throws NameNotFoundException for a package that
     * is not installed, which becomes false; onCreate uses this to decide which of its two views
     * to build.
     */
    public boolean packageExists(String packageName) {
        PackageManager packageManager = this.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Static application context set in onCreate; the delayed lock check and the click listeners
     * read it after onCreate has returned.
     */
    public static Context appContext;

    /**
     * Forces login when remember-me is off and the session is missing, older than 120 seconds, or
     * marked as logged out.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            sessione = getSharedPreferences("Session", MODE_PRIVATE);

            String sessione_i = sessione.getString("Sessione","");
            Boolean logout = sessione.getBoolean("Logout",false);
            // An empty timestamp becomes 0, so with remember-me off the age test always passes and
            // login is shown.
            Integer sessione_iL = sessione_i.isEmpty() ? 0 : Integer.parseInt(sessione_i);

            // Example: stamp 1000, now 1121; 1000 + 120 = 1120 < 1121, so the login screen opens;
            // at now 1120 it would not.
            if(!ricordami && (sessione_i == "" || ((sessione_iL+120)<(System.currentTimeMillis()/1000)) || logout == true)){
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This activity is not finished here, so it stays beneath the login screen.
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("SESSION","Sessione non inizializzata");
        } finally {
            db.close();
        }
    }

    /**
     * When remember-me is off, checks one second after the screen stops whether the device is
     * locked and, if so, marks the session logged out.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();

            if(!ricordami){
                // The Handler is bound to the main thread's looper, so the check runs on the UI
                // thread after the delay even though the activity may be gone by then.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the static appContext rather than this activity, since the runnable
                        // can run after the activity stops.
                        KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                        // When the device is locked the Logout flag is set, and the next onResume
                        // sends the user to login.
                        if( myKM.inKeyguardRestrictedInputMode()) {
                            //it is locked
                            editorSessione.putBoolean("Logout",true);
                            editorSessione.apply();
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            Log.e("SESSION","Sessione non inizializzata");
        } finally {
            db.close();
        }
    }


    /**
     * Order matters here: the layout must be set before any findViewById, and editorSessione must
     * exist before onDestroy or logout can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentmode = getSharedPreferences("currentmode", MODE_PRIVATE);

        selectedmode = currentmode.getString("currentmode","SMS");
        // The SMS layout is used for any mode containing "SMS"; every other value gets the cloud
        // layout.
        if(selectedmode.contains("SMS")) {
            setContentView(R.layout.activity_menu_sms);
            hidePers();
        }else{
            setContentView(R.layout.activity_menu_cloud_2);
        }

        // Subscribes to notification text pushed through the shared request handler's model; the
        // observer is tied to this activity's lifecycle.
        model = MyVolleyRequestHandler.getInstance(this.getApplicationContext()).notificheModelLD;
        Observer<String> observerNot = new Observer<String>() {
            @Override
            public void onChanged(@Nullable final String newName) {
                try {
                    // A null message makes the JSONObject constructor throw, which sends it to the
                    // catch block.
                    JSONObject not = new JSONObject(newName);
                    String tipo = not.getString("tipo");
                    boolean isAlarm = tipo.contains("allarme");

                    if(isAlarm == true)
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    else
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                } catch (JSONException e) {
                    // When the text is not JSON, the same "allarme" test is applied to the raw
                    // string, so plain-text alarms still get the error toast.
                    e.printStackTrace();
                   boolean isAlarm = newName.contains("allarme");

                    if(isAlarm == true)
                        Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
                    else
                        Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
                }


            }
        };
        model.getNotificheLiveData().observe(this, observerNot);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appContext = getApplicationContext();


        setSupportActionBar(toolbar);
        Boolean startA = false;


        // The first-start store read here is the one the tutorial-reset dialog clears.
        firstStart = getSharedPreferences("firstStart", MODE_PRIVATE);
        editStart =  firstStart.edit();


        //The SMS scroll view is hidden
        ScrollView hideScroll = (ScrollView) findViewById(R.id.scroll_SMS);
        // The SMS scroll view is in the layout but never used on this screen.
        hideScroll.setVisibility(View.GONE);

        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();


        db = new SQL(VideoLink.this);

        // The stored CCTV selection is a package name per phone number; it is empty after the user
        // removes the selection.
        String nr = db.getNr();
        final String ctvccsel = db.getCurrentTVCCSelection(nr);
        db.close();


        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_menu_videolink));
        }

        SQL sql= new SQL(this);

        tel = sql.getNr();
        utente = sql.getUserName();
        sysNameDB = sql.getActiveSystem();
        cloudPerms = sql.getCloudPerms(sysNameDB);


        // retVal[0] is later parsed as an integer, where -1 hides the programs entry.
        String[] retVal = sql.getDetailsTC(tel);
        String tc = sql.getTCfromNr(tel);

        sql.getActiveSystem();
        // A value of 0 means the control unit has no scenarios, so that entry is hidden.
        int hasScenariTC = sql.hasScenariTC();

        if(hasScenariTC == 0){
            hideScenari();
        }

        // The type checks below are not exclusive: "Domotec" matches three of them, so it loses
        // technical inputs, contacts, management, history, scenarios, outputs and notifications.
        if (tc.equals("Domotec") || tc.equals("Pers")) {
            hideTechInp();
            hideRubrica();
        }

        if (tc.equals("Domotec") || tc.equals("compact_g")) {
            hideRubrica();
            hideGestione();
            hideStorico();
            hideTechInp();
            hideScenari();
        }


        if (tc.equals("Domotec") || tc.equals("compact2")) {
            hideScenari();
            hideDom();
            hideNotifications();
        }

        // For "compact_g" this also hides the outputs entry via hideOutputs.
        if (tc.equals("compact_g")) {
            hideInputs();
            hideOutputs();
            hideNotifications();
        }

        // The mode is read again here; the fog check below needs an exact "SMS" match, unlike the
        // contains tests used elsewhere.
        currentmode = getSharedPreferences("currentmode", MODE_PRIVATE);

        selectedmode = currentmode.getString("currentmode","SMS");

        int hasFogTC = sql.hasFogTC();

        // Fog is hidden only in a non-SMS mode when the control unit reports no fog support.
        if(hasFogTC == 0 && !selectedmode.equals("SMS")){
            hideFog();
        }

        sql.close();

        // Programs stay visible for type "Pers" no matter what retVal[0] holds.
        if(!tc.equals("Pers") && Integer.valueOf(retVal[0]) == -1)
            hideProg();

        final FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fabStat);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // fab2 shows a bin icon because it clears the CCTV selection; both buttons start hidden
        // and are shown only when the selected app is installed.
        fab2.setImageResource(R.drawable.ic_bin);
        fab2.hide();
        fab.hide();


        // sessione and its editor are assigned a second time here; both calls refer to the
        // "Session" store.
        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's menu button to the drawer; syncState makes the icon match
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        navigationView = (NavigationView) findViewById(R.id.nav_view);

        JSONObject obj = new JSONObject();

        // A null or empty permission string skips all permission-based hiding.
        if (cloudPerms != null && !cloudPerms.isEmpty()) {
            try {
                obj = new JSONObject(cloudPerms);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    // On bad JSON, obj becomes an empty object, so the first getBoolean below
                    // throws and nothing is hidden.
                    obj = new JSONObject("{}");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Defaults are true, meaning a panel is shown unless the JSON turns it off.
            Boolean systemStatusPanel = true;
            Boolean onOffPanel = true;
            Boolean historicalPanel = true;
            Boolean fogCtrlPanel = true;
            Boolean cctvPanel = true;
            Boolean inputsPanel = true;
            Boolean scenariosPanel = true;
            Boolean outputsPanel = true;
            Boolean missionCtrlPanel = true;

            // getBoolean throws when a key is missing, and all hiding comes after the last read,
            // so a single missing key of the nine leaves every entry visible. Example: all nine
            // keys present and "enable_outputs_panel": false hides only the outputs entry.
            try {
                systemStatusPanel = obj.getBoolean("enable_system_status_panel");
                onOffPanel = obj.getBoolean("enable_on_off_panel");
                historicalPanel = obj.getBoolean("enable_historical_panel");
                fogCtrlPanel = obj.getBoolean("enable_fogctrl_panel");
                cctvPanel = obj.getBoolean("enable_cctv_panel");
                inputsPanel = obj.getBoolean("enable_inputs_panel");
                scenariosPanel = obj.getBoolean("enable_scenarios_panel");
                outputsPanel = obj.getBoolean("enable_outputs_panel");
                missionCtrlPanel = obj.getBoolean("enable_missionctrl_panel");


                Menu nav_Menu = navigationView.getMenu();

                if(outputsPanel==false)
                    nav_Menu.findItem(R.id.nav_domotica).setVisible(false);
                if(systemStatusPanel==false)
                    hideSysStat();
                // Turning off inputs hides both the normal and the technical inputs entries.
                if(inputsPanel==false) {
                    nav_Menu.findItem(R.id.nav_ingressi).setVisible(false);
                    hideTechInp();
                }

                if(scenariosPanel==false)
                    nav_Menu.findItem(R.id.nav_scenari).setVisible(false);

                if(fogCtrlPanel==false)
                    hideFog();

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        // The listener is set only after all hiding is done; the tap handler itself checks no
        // permissions.
        navigationView.setNavigationItemSelectedListener(this);

        dynamicLayoutContainer = findViewById(R.id.dynamicLayoutContainer);

        // Check is selected tvcc app is installed onto device
        if(packageExists(ctvccsel)) {
            try {
                Boolean openAppFlag = true;

                // getLaunchIntentForPackage returns null for a package with no launcher activity,
                // in which case nothing is started.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(ctvccsel);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            }catch(Exception e){e.printStackTrace();}

            LinearLayout vc= (LinearLayout) findViewById(R.id.tvcc_layout);
            vc.setVisibility(View.VISIBLE);

            ImageView tvcc_bt = (ImageView) findViewById(R.id.imagetvcc);
            tvcc_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On Android 8.0 (API 26) and above, each tap also sets a dynamic launcher
                    // shortcut with fixed id "id1" that opens the same app; setDynamicShortcuts
                    // replaces all existing dynamic shortcuts.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(ctvccsel);
                    if (launchIntent != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                            ShortcutInfo shortcut = new ShortcutInfo.Builder(appContext, "id1")
                                    .setShortLabel("VideoLink")
                                    .setLongLabel("Open cctv app")
                                    .setIcon(Icon.createWithResource(appContext, R.drawable.video_solid))
                                    .setIntent(launchIntent)
                                    .build();
                            shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut));
                        }


                        startActivity(launchIntent);
                    }
                }
            });

            TextView tvcc_txt = (TextView) findViewById(R.id.tvcc_imagebt_text);

            fab2.show();
            fab.show();

            fab.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   SQL tvccDb = new SQL(appContext);
                   String nr = tvccDb.getNr();
                   tvccDb.updateCurrentTVCCSelection(nr,"");
                   tvccDb.close();
                   Intent intent = new Intent(getApplicationContext(), VideoLink.class);
                   startActivity(intent);
                   finish();
               }
            });

            // Tapping the main button opens the cloud screen and closes this one.
            fab.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   Intent intent = new Intent(getApplicationContext(), Cloud.class);
                   startActivity(intent);
                   finish();
               }
            });

            // The caption opens the app like the image does, but without updating the shortcut.
            tvcc_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(ctvccsel);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                }
            });

            // After confirmation, clears the stored selection and restarts this activity, which
            // then shows the app list because the empty selection is not an installed package.
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new MaterialDialog.Builder(VideoLink.this)
                            .content(getString(R.string.dialog_text_remtvcc))
                            .positiveText(getString(R.string.dialog_pos_conferma))
                            .negativeText(getString(R.string.dialog_neg_annulla))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    SQL tvccDb = new SQL(appContext);
                                    String nr = tvccDb.getNr();
                                    tvccDb.updateCurrentTVCCSelection(nr,"");
                                    tvccDb.close();
                                    Intent intent = new Intent(getApplicationContext(), VideoLink.class);
                                    startActivity(intent);
                                    finish();

                                }
                            })
                            .show();
                }
            });

        }else {

            sql = new SQL(VideoLink.this);

            // Loads the candidate apps for this phone number; tvccs is read with isEmpty, so it is
            // expected to be non-null.
            ArrayList<SQL.TVCCApp> tvccs = sql.getTVCCApps(appContext,tel);

            sql.close();

            nhistory = tvccs.size();


            // With no candidates only a message is shown and fab2 is passed to the shared Library
            // helper; otherwise the user is asked to pick from the list.
            if (tvccs.isEmpty()) {
                Toast.makeText(VideoLink.this,
                        getText(R.string.not_tvcc_app), Toast.LENGTH_LONG).show();
                lb.Loading(fab2, appContext);
            } else {
                Toast.makeText(VideoLink.this,
                        getText(R.string.select_tvcc_app), Toast.LENGTH_LONG).show();
                // The adapter receives this activity, so list taps can act on it.
                TvccListAdapter adapter = new TvccListAdapter(tvccs, this);
                ListView lv = (ListView) findViewById(R.id.listEvents);
                lv.setAdapter(adapter);
            }


        }
        //drawer nome-tc
        try {
            // Fills the drawer header with the user name and "system - type"; any failure here is
            // swallowed so the header just stays at its layout text.
            View hView = navigationView.getHeaderView(0);
            nome_u = (TextView) hView.findViewById(R.id.lblNameUser);
            nome_u.setText(utente);

            SQL sql1 = new SQL(getApplicationContext());
            TextView t = (TextView) hView.findViewById(R.id.txtCentraleNav);
            t.setText(sql.getActiveSystem() + " - " + sql.getTC());
            sql1.close();

        }catch (Exception e){ }
    }

    /**
     * Items at positions 4 and 3 of menu_sm are hidden by index, so reordering that menu resource
     * changes which items disappear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sm, menu);
        menu.getItem(4).setVisible(false);
        menu.getItem(3).setVisible(false);

        return true;
    }

    /**
     * Each id is checked with its own if, not else-if; matching items start a screen and finish
     * this one, and the call always ends by returning the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        SQL sql= new SQL(VideoLink.this);
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            // The extra value given here is "Eventi", even though the caller is the CCTV screen.
            intent.putExtra("ultima_activity", "Eventi");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        if (id == R.id.add_system) {
            Intent intent = new Intent(getApplicationContext(), SelezioneCentrale.class);
            // The flag tells the control-unit selection screen to add a new system.
            intent.putExtra("aggiunta_centrale", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        // finish() only schedules closing, so the Logout flag below is still written and applied.
        if (id == R.id.logout) {
            sql.Logout();
            Toast.makeText(VideoLink.this,
                    getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getApplicationContext(), Accesso.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            //Set logout in sharedpreferences
            editorSessione.putBoolean("Logout",true);
            editorSessione.apply();
        }

        if (id == R.id.change_system) {
            // The system change is handed to the shared Library helper, with both the static
            // context and this activity.
            lb.changeSystem(appContext, this);
        }

        // Switches to the SMS programs screen; the mode preference itself is not changed here.
        if (id == R.id.change_to_sms_it) {
            Intent intent = new Intent(getApplicationContext(), MenuProg.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        if (id == R.id.change_to_cloud_it) {
            Intent intent = new Intent(getApplicationContext(), MenuProgCloud.class);
            // The cloud switch sends the same add-system extra as the add_system item.
            intent.putExtra("aggiunta_centrale", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }



        return super.onOptionsItemSelected(item);
    }

}
