/*
 * Shows the notifications read from the local SQL store in a RecyclerView built at runtime, with
 * swipe-to-delete per row and a confirmed delete-all on the floating button. onCreate picks the
 * layout and the visible drawer entries from the "currentmode" preference and the stored system
 * details, then wires up the toolbar, drawer and list. A session check shares the "Session"
 * preferences across lifecycle calls: onDestroy stamps the time in seconds, and onStop may set a
 * Logout flag once the device is locked. onResume then sends the user to Accesso when either has
 * expired, unless remember-me is on. Drawer and menu choices open another screen in a new task and
 * finish this one.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.Notifiche.NotificationItem;
import com.bravevik.linkcloud2.Notifiche.NotificationItemAdapter;
import com.bravevik.linkcloud2.Notifiche.NotificheRicevute;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.cloudinterface.MenuDomCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuIngCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.bravevik.linkcloud2.cloudinterface.ScenariCloud;
import com.bravevik.linkcloud2.cloudinterface.SysStatCloud;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

/**
 * The push notifications stored in table notifiche, newest first, in the rows of
 * NotificationItemAdapter. A swipe deletes one (the adapter removes it from the database), the bin
 * button deletes all. Like Storico it is reached from both modes: the layout and the drawer's
 * targets follow "currentmode".
 */
public class NotificationsList extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    /**
     * sessione holds the seconds stamp under "Sessione" and the "Logout" flag; currentmode holds
     * the mode string, read with "SMS" as the default.
     */
    private SharedPreferences sessione, currentmode;
    /**
     * editorImp writes to the "ultima_activity" preferences file, not to currentmode.
     */
    private SharedPreferences.Editor editorSessione, editorImp;
    /**
     * Only read in onCreate: any value not containing "SMS" selects the cloud layout.
     */
    private String selectedmode = "";
    /**
     * Refreshed from the database in onResume and onStop before each use, so a setting changed
     * elsewhere takes effect.
     */
    private boolean ricordami = false;
    public String utente;
    NavigationView navigationView;
    /**
     * Assigned in onCreate before the swipe helper or the delete-all button can reach it.
     */
    NotificationItemAdapter adapter;
    Library lb = new Library();
    /**
     * Static, and set in onCreate; the delayed task posted by onStop uses it to get the keyguard
     * service.
     */
    public static Context appContext;

    /**
     * Swiping a row either way deletes its notification; only the row's foreground view moves.
     */
    final ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // No drag directions are passed to the constructor, so reordering is refused.
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is taken before the item is deleted; notifyItemRemoved at that same
            // index makes the RecyclerView drop that row and shift the rows below it up.
            int position = viewHolder.getAdapterPosition();
            adapter.deleteItem(position);
            adapter.notifyItemRemoved(position);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The cast holds only while every holder the adapter creates is a NotificationItem.
            getDefaultUIUtil().onDraw(c, recyclerView, ((NotificationItem) viewHolder).viewForeground, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Resets the foreground view's translation after a swipe or a cancelled drag, so a
            // recycled holder starts at rest.
            getDefaultUIUtil().clearView(((NotificationItem) viewHolder).viewForeground);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView because the layout depends on it; with no stored value the
        // SMS layout is used.
        currentmode = getSharedPreferences("currentmode", MODE_PRIVATE);
        selectedmode = currentmode.getString("currentmode", "SMS");
        if (selectedmode.contains("SMS")) {
            setContentView(R.layout.activity_menu_sms);
            // nav_pers is hidden only in the SMS layout; the cloud layout keeps it as inflated.
            nascondi(R.id.nav_pers);
        } else {
            setContentView(R.layout.activity_menu_cloud_2);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);
        // The title is set only when the chosen layout provides a toolbar.
        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.notifications));
        }

        sessione = getSharedPreferences("Session", MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorImp = getSharedPreferences("ultima_activity", MODE_PRIVATE).edit();

        SQL db = new SQL(this);
        String tel = db.getNr();
        utente = db.getUserName();
        // The details and the TC are both looked up by the stored phone number and read before the
        // database is closed.
        String[] dettagli = db.getDetailsTC(tel);
        String tc = db.getTCfromNr(tel);
        ArrayList<NotificheRicevute> notifiche = db.getNotificheRicevute();
        // The scenarios entry is hidden when hasScenariTC returns 0.
        if (db.hasScenariTC() == 0) {
            nascondi(R.id.nav_scenari);
        }
        db.close();

        // The programs entry is hidden when the TC is not "Pers" and the first detail is -1; for
        // "Pers" it stays visible whatever that value is.
        if (!tc.equals("Pers") && Integer.valueOf(dettagli[0]) == -1) {
            nascondi(R.id.nav_programmi);
        }

        ((FloatingActionButton) findViewById(R.id.fabStat)).hide();
        // The layout's shared fab is reused as delete-all: bin icon, plus a red tint only on API
        // 23+, where Context.getColorStateList(int) exists.
        FloatingActionButton deleteAll = (FloatingActionButton) findViewById(R.id.fab);
        deleteAll.setImageResource(R.drawable.ic_bin);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deleteAll.setBackgroundTintList(getColorStateList(R.color.head_stat_allarm));
        }
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is deleted unless the positive button is pressed; the negative button
                // just closes the dialog.
                new MaterialDialog.Builder(NotificationsList.this)
                        .content(getString(R.string.dialog_text_delete_notifications))
                        .positiveText(getString(R.string.dialog_pos_conferma))
                        .negativeText(getString(R.string.dialog_neg_annulla))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Rows are removed from the database first, then the adapter is
                                // given an empty list so the screen matches without reloading.
                                SQL db = new SQL(NotificationsList.this);
                                db.deleteAllNotifications();
                                db.close();
                                adapter.chageDataSet(new ArrayList<NotificheRicevute>());
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer; syncState puts the icon in
        // step with the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // An empty list still gets an adapter, so later notifications can be shown; only a toast
        // tells the user there are none.
        if (notifiche.isEmpty()) {
            Toasty.info(this, getString(R.string.not_notifications), Toast.LENGTH_SHORT).show();
        }
        adapter = new NotificationItemAdapter(this, notifiche);
        // The list is built in code and added to dynamicLayoutContainer, so both layouts must
        // provide that container; it fills the width and wraps its height.
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
        ((ViewGroup) findViewById(R.id.dynamicLayoutContainer)).addView(recyclerView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Any exception while filling the drawer header is swallowed and leaves the header as
        // inflated.
        try {
            View headerLayout = navigationView.getHeaderView(0);
            ((TextView) headerLayout.findViewById(R.id.lblNameUser)).setText(utente);
            SQL sql = new SQL(getApplicationContext());
            ((TextView) headerLayout.findViewById(R.id.txtCentraleNav)).setText(sql.getActiveSystem() + " - " + sql.getTC());
            sql.close();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stamp is stored as a string of whole seconds, which onResume parses as an int.
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000L));
        editorSessione.apply();
    }

    /**
     * Unless remember-me is on, a stamp older than 120 s or the Logout flag opens the login.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SQL db = new SQL(getApplicationContext());
        try {
            ricordami = db.checkRememberEnabled();
            // With no stamp the default "0" gives 0 + 120, always less than the current seconds,
            // so the login opens unless remember-me is on. With a stamp of 5000: at 5121 seconds,
            // 5120 < 5121 and the login opens; at 5120 it does not.
            Integer sessione_i = Integer.parseInt(sessione.getString("Sessione", "0"));
            if (!ricordami && ((sessione_i + 120) < (System.currentTimeMillis() / 1000) || sessione.getBoolean("Logout", false))) {
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This activity is not finished here; Accesso is started on top of it.
                startActivity(intent);
            }
        } catch (Exception e) {
            // A stamp that is not an integer, or a database error, is only logged and causes no
            // redirect; the finally block still closes the database.
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            db.close();
        }
    }

    /**
     * Unless remember-me is on, a device found locked one second after the screen stops sets the
     * Logout flag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SQL db = new SQL(getApplicationContext());
        // The database is closed before the delayed task is posted, so the task touches only
        // preferences.
        ricordami = db.checkRememberEnabled();
        db.close();
        if (!ricordami) {
            // The Handler uses the main thread's looper; the check runs 1000 ms later, after the
            // screen has had time to lock.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                    if (myKM.inKeyguardRestrictedInputMode()) {
                        editorSessione.putBoolean("Logout", true);
                        editorSessione.apply();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sm, menu);
        // The mode switches (items 3 and 4 of menu_sm) are not offered here.
        menu.getItem(4).setVisible(false);
        menu.getItem(3).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // This screen's name is recorded under "ultima_activity" before settings are opened.
            editorImp.putString("ultima_activity", "NotificationsList");
            editorImp.apply();
            apri(ImpostazioniActivity.class);
        } else if (id == R.id.add_system) {
            // The add_system choice opens SelezioneCentrale with the aggiunta_centrale extra set
            // to true, then finishes this screen.
            Intent intent = new Intent(getApplicationContext(), SelezioneCentrale.class);
            intent.putExtra("aggiunta_centrale", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (id == R.id.logout) {
            logout();
        } else if (id == R.id.change_system) {
            // Switching systems is handed to Library.changeSystem with the application context and
            // this activity.
            lb.changeSystem(appContext, this);
        }
        // Handled items also fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The mode is read again on each selection: "SMS" screens, or their cloud twins.
        boolean sms = currentmode.getString("currentmode", "SMS").contains("SMS");

        if (id == R.id.nav_programmi) {
            apri(sms ? MenuProg.class : MenuProgCloud.class);
        } else if (id == R.id.nav_ingressi) {
            apri(sms ? MenuIng.class : MenuIngCloud.class);
        } else if (id == R.id.nav_domotica) {
            apri(sms ? MenuDom.class : MenuDomCloud.class);
        } else if (id == R.id.nav_scenari) {
            apri(sms ? Scenari.class : ScenariCloud.class);
        } else if (id == R.id.nav_sysstat) {
            // From here on each entry opens the same screen in both modes.
            apri(SysStatCloud.class);
        } else if (id == R.id.nav_ingressi_tecnici) {
            apri(TechInp.class);
        } else if (id == R.id.nav_gestione) {
            editorImp.putString("ultima_activity", "NotificationsList");
            editorImp.apply();
            apri(ImpostazioniActivity.class);
        } else if (id == R.id.nav_logout) {
            logout();
        } else if (id == R.id.nav_storico) {
            apri(Storico.class);
        } else if (id == R.id.nav_termini) {
            apri(Termini.class);
        } else if (id == R.id.nav_eventi) {
            apri(Eventi.class);
        } else if (id == R.id.nav_gestSys) {
            apri(Gestione.class);
        } else if (id == R.id.nav_rubrica) {
            apri(Rubrica.class);
        } else if (id == R.id.nav_tvcc) {
            apri(VideoLink.class);
        } else if (id == R.id.nav_notslist) {
            // Selecting this screen only shows a toast; the drawer is still closed below.
            Toasty.info(getApplicationContext(), getString(R.string.already_here), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_guida) {
            // After confirmation every key in the "firstStart" preferences is cleared; there is no
            // negative button.
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.ask_reset_tutorial))
                    .positiveText(getString(R.string.dialog_pos_conferma))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            getSharedPreferences("firstStart", MODE_PRIVATE).edit().clear().apply();
                        }
                    })
                    .show();
        }

        // Reached after every choice, including those that have already called finish.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK; finish keeps this
     * screen from staying under the new one.
     */
    private void apri(Class<?> activity) {
        Intent intent = new Intent(getApplicationContext(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the stored login, flags Logout for the session check and opens Accesso.
     */
    private void logout() {
        // The stored login is cleared in the database before the Logout flag is written and
        // Accesso opened.
        SQL db = new SQL(this);
        db.Logout();
        db.close();
        Toasty.info(getApplicationContext(), getString(R.string.logout_msg), Toast.LENGTH_SHORT).show();
        editorSessione.putBoolean("Logout", true);
        editorSessione.apply();
        apri(Accesso.class);
    }

    /**
     * Looks up nav_view itself rather than using the field, so onCreate can call it before
     * navigationView is assigned.
     */
    private void nascondi(int idVoce) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(idVoce).setVisible(false);
    }
}
