/*
 * Shows the event list for the active system's phone number, using the SMS menu layout with its
 * scroll area and both action buttons hidden. onCreate reads the number, user, system details and
 * events from SQL. It hides drawer entries the system does not support, or redirects to MenuProg
 * for "Pers" systems, and fills a ListView through EventiAdapter. The drawer and options menu
 * start other screens and finish this one. Logout sets the "Logout" flag in the "Session"
 * preferences, and onDestroy stamps "Sessione" with the current epoch seconds, the values
 * Cloud.onResume reads to decide on expiry. A one-time tutorial is controlled by the "menuEventi"
 * key in "firstStart".
 */
package com.bravevik.linkcloud2.Menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.bravevik.linkcloud2.EventiAdapter;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;

import java.util.ArrayList;

public class Eventi extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener
        {

    private SharedPreferences togglePers;
    SharedPreferences.Editor editStart;
    SharedPreferences firstStart;

    private SharedPreferences sessione;
    private SharedPreferences.Editor editorSessione;
    private SharedPreferences.Editor editorPers;

    private TextView nome_u;
    Library lb = new Library();

    private Toolbar toolbar;
    /**
     * The number of events loaded in onCreate.
     */
    int nhistory;
    public String tel;//numero di telefono
    public String utente;
    NavigationView navigationView;
    private ViewGroup dynamicLayoutContainer;







    /**
     * Static reference to the application context, set in onCreate and used by the stats button
     * and the system-change action.
     */
    public static Context appContext;
    /**
     * Hides the "Pers" drawer entry, which this screen always does in onCreate.
     */
    private void hidePers(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.nav_pers).setVisible(false);
    }

    private void hideProg(){
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.nav_programmi).setVisible(false);

    }
    /**
     * Converts dp to pixels with rounding, since the + 0.5 before truncation rounds to the nearest
     * pixel. For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public int dip2pix(int dp) {

        int px=(int)(dp*getResources().getDisplayMetrics().density+0.5f);
        return px;

    }

            /**
             * The tutorial starts here, not in onCreate, because the window and display have to be
             * ready. It runs only on API 23 and later.
             */
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The flag defaults to true, so the tutorial shows on first use and again
                    // after the "guida" drawer action clears the "firstStart" preferences.
                    if(firstStart.getBoolean("menuEventi" , true)) {

                        TapTargetSequence sequence = new TapTargetSequence(this);

                        sequence.continueOnCancel(true);

                        Display display = getWindowManager().getDefaultDisplay();

                        Drawable tablet = ContextCompat.getDrawable(this, R.drawable.ic_tablet_android_black_24dp);

                        Drawable memory = ContextCompat.getDrawable(this, R.drawable.ic_memory_black_24dp);

                        Drawable bell = (ContextCompat.getDrawable(this, R.drawable.ic_notifications_black_24dp));

                        // All three targets share one rectangle the size of the tablet icon. Its
                        // top-left corner sits at the screen centre, so a 1080x1920 display with a
                        // 24x24 icon gives a rectangle from (540,960) to (564,984).
                        Rect bounds = new Rect(0, 0, tablet.getIntrinsicWidth(), tablet.getIntrinsicHeight());

                        bounds.offset(display.getWidth() / 2, display.getHeight() / 2);

                        sequence.targets(TapTarget.forBounds(bounds, getString(R.string.what_is), getString(R.string.desc_spot_smartphone))
                                .outerCircleColor(R.color.bravevik)
                                .outerCircleAlpha(0.96f)
                                .targetCircleColor(R.color.white)
                                .titleTextSize(20)
                                .titleTextColor(R.color.white)
                                .descriptionTextSize(20)
                                .descriptionTextColor(R.color.white)
                                .textColor(R.color.white)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .tintTarget(false)
                                .transparentTarget(false)
                                .targetRadius(40)
                                .icon(tablet)
                                .id(1), TapTarget.forBounds(bounds, getString(R.string.what_is), getString(R.string.desc_spot_circuit))
                                .outerCircleColor(R.color.bravevik)
                                .outerCircleAlpha(0.96f)
                                .targetCircleColor(R.color.white)
                                .titleTextSize(20)
                                .titleTextColor(R.color.white)
                                .descriptionTextSize(20)
                                .descriptionTextColor(R.color.white)
                                .textColor(R.color.white)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .tintTarget(false)
                                .transparentTarget(false)
                                .targetRadius(40)
                                .icon(memory)
                                .id(2), TapTarget.forBounds(bounds, getString(R.string.what_is), getString(R.string.desc_spot_alarm))
                                .outerCircleColor(R.color.bravevik)
                                .outerCircleAlpha(0.96f)
                                .targetCircleColor(R.color.white)
                                .titleTextSize(20)
                                .titleTextColor(R.color.white)
                                .descriptionTextSize(20)
                                .descriptionTextColor(R.color.white)
                                .textColor(R.color.white)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .tintTarget(false)
                                .transparentTarget(false)
                                .targetRadius(40)
                                .icon(bell)
                                .id(3));

                        // Tapping the outer circle cancels the sequence, and
                        // continueOnCancel(true) means a cancel still moves on to the next target.
                        sequence.considerOuterCircleCanceled(true);
                        sequence.listener(new TapTargetSequence.Listener() {
                            @Override
                            public void onSequenceFinish() {

                            }

                            @Override
                            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                            }

                            @Override
                            public void onSequenceCanceled(TapTarget lastTarget) {

                            }

                        });

                        sequence.start();

                        // The flag is cleared as soon as the sequence starts, so the tutorial does
                        // not repeat even if the user leaves it halfway.
                        editStart.putBoolean("menuEventi" , false);
                        editStart.apply();
                    }
                }

            }

            /**
             * Saves the session start as epoch seconds in text, which Cloud.onResume compares with
             * its 120-second window.
             */
            @Override
            protected void onDestroy() {

                super.onDestroy();
                editorSessione.putString("Sessione" ,String.valueOf(System.currentTimeMillis()/1000L));
                editorSessione.apply();

            }

            protected void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);

                // The SMS menu layout is reused, so its SMS scroll view is hidden below.
                setContentView(R.layout.activity_menu_sms);


                toolbar = (Toolbar) findViewById(R.id.toolbar); appContext = getApplicationContext();
                setSupportActionBar(toolbar);

                firstStart = getSharedPreferences("firstStart" , MODE_PRIVATE);
                editStart = firstStart.edit();

                ScrollView sv = (ScrollView) findViewById(R.id.scroll_SMS);
                sv.setVisibility(View.GONE);

                sessione = getSharedPreferences("Session", MODE_PRIVATE);
                editorSessione = sessione.edit();


                hidePers();


                if(toolbar!=null){
                    getSupportActionBar().setTitle(getString(R.string.events));
                }


                // The active phone number from SQL is the key for the system details, the history
                // deletion and the event query below.
                SQL db = new SQL(this);
                tel = db.getNr();
                utente = db.getUserName();

                //controllo che livello di programmazione è disponibile
                String[] pr = db.getDetailsTC(tel);
                String coll = db.getTCfromNr(tel);
                String nameTC = db.getActiveSystem();

                // A result of 0 means the active system has no scenarios, so that drawer entry is
                // hidden.
                if(db.hasScenariTC() == 0){

                    hideScenari();

                }

                db.close();



                // Integer.valueOf throws if pr[0] is not numeric text. A value of -1 on a
                // non-"Pers" system hides programming. A "Pers" system skips this screen for
                // MenuProg.
                if(!coll.equals("Pers") && (Integer.valueOf(pr[0]))==-1){

                    hideProg();

                }else if(coll.equals("Pers")){

                    Intent i = new Intent(getApplicationContext(), MenuProg.class);
                    startActivity(i);
                    finish();

                }




                // The delete-history button is set up with an icon and a red tint, then hidden, so
                // its handler only runs if something shows it again.
                FloatingActionButton deleteHistory = (FloatingActionButton) findViewById(R.id.fab);
                deleteHistory.setImageResource(R.drawable.ic_bin);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    deleteHistory.setBackgroundTintList(getColorStateList(R.color.head_stat_allarm));
                }
                deleteHistory.hide();


                sessione = getSharedPreferences("Session", MODE_PRIVATE);
                editorSessione = sessione.edit();


                deleteHistory.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {

                        // nameTC is captured when onCreate runs, so the dialog names the system
                        // that was active then.
                        new MaterialDialog.Builder(Eventi.this)
                                .content(Eventi.this.getString(R.string.dialog_text_delete_history)   + " " + nameTC + "?")
                                .positiveText(Eventi.this.getString(R.string.dialog_pos_conferma))
                                .negativeText(Eventi.this.getString(R.string.dialog_neg_annulla))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // Every history entry for this number is deleted, then the
                                        // Storico screen opens in place of this one.
                                        SQL db = new SQL(Eventi.this);
                                        db.deleteAllHIstroy(tel);
                                        db.close();

                                        Intent i = new Intent(getApplicationContext() , Storico.class);
                                        startActivity(i);
                                        finish();

                                    }
                                })
                                .show();

                    }

                });


                // The stats button opens the history form dialog from createDialog, and like the
                // delete button it starts hidden.
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabStat);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        createDialog(appContext).show();

                    }
                });
                fab.hide();


                // The toggle ties the drawer to the toolbar's hamburger icon, and syncState draws
                // the icon for the current drawer state.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(toggle);
                toggle.syncState();

                navigationView = (NavigationView) findViewById(R.id.nav_view);
                navigationView.setNavigationItemSelectedListener(this);

                dynamicLayoutContainer = (ViewGroup) findViewById(R.id.dynamicLayoutContainer);
                db = new SQL(this);
                ArrayList<SQL.Evento> eventi;
                // The events come from SQL for the same phone number used above.
                eventi = db.getEvents(tel);
                db.close();

                final SQL dbNotice = new SQL(this);
                // The notice dialog appears on each create until the user ticks "don't ask again".
                if(!dbNotice.checkNoticeEnabled()){
                    new MaterialDialog.Builder(this)
                            .title(R.string.dialog_title_attention)
                            .content(R.string.content_notice)
                            .positiveText(R.string.dialog_pos_conferma)
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                                    // Only a ticked checkbox is saved, so dismissing without
                                    // ticking brings the notice back next time.
                                    if(dialog.isPromptCheckBoxChecked()){
                                        dbNotice.Notice(dialog.isPromptCheckBoxChecked());
                                    }

                                }
                            })
                            .checkBoxPromptRes(R.string.dont_ask_again, false, null).show();

                }

                dbNotice.close();
                nhistory = eventi.size();
                // With no events, a toast tells the user and Library.Loading is handed the stats
                // button. Otherwise the list is bound to EventiAdapter.
                if (eventi.isEmpty()){
                    Toast.makeText(this, getText(R.string.not_event), Toast.LENGTH_SHORT).show();
                    lb.Loading((FloatingActionButton) findViewById(R.id.fabStat),getApplicationContext());
                }
                else{
                    //creo l'adapter
                    EventiAdapter adapter=new EventiAdapter(eventi,this);
                    //recupero la listview dal layout
                    ListView listView=(ListView)findViewById(R.id.listEvents);
                    //imposto l'adapter alla listview
                    listView.setAdapter(adapter);



                }
                // Any failure while filling the drawer header is caught and ignored, so it cannot
                // stop the screen from opening.
                try {
                    View headerLayout = navigationView.getHeaderView(0);
                    nome_u = (TextView) headerLayout.findViewById(R.id.lblNameUser);

                    nome_u.setText(utente);

                    db = new SQL(getApplicationContext());
                    TextView tc = (TextView) headerLayout.findViewById(R.id.txtCentraleNav);
                    // The header shows the active system name and the value from getTC(),
                    // separated by " - ".
                    tc.setText(db.getActiveSystem() + " - " +  db.getTC());

                    db.close();
                }catch(Exception e){

                }





            }

            /**
             * Back first closes an open drawer and only leaves the screen when the drawer is
             * already closed.
             */
            @Override
            public void onBackPressed() {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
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

            /**
             * Settings and add-system open their screens as new tasks and finish this one.
             * Settings is told "Eventi" was the last activity, and add-system passes a flag
             * marking the addition of a system.
             */
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {

                SQL db = new SQL(this);

                int id = item.getItemId();
                if (id == R.id.action_settings) {

                    Intent myintent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                    myintent.putExtra("ultima_activity", "Eventi");
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                }


                if ( id == R.id.add_system) {

                    Intent myintent = new Intent(getApplicationContext(), SelezioneCentrale.class);
                    myintent.putExtra("aggiunta_centrale", true);
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                }
                if (id == R.id.logout) {

                    // The SQL logout runs before the "Logout" session flag is set, and that flag
                    // later makes Cloud.onResume route to login even with a fresh timestamp.
                    db.Logout();
                    db.close();
                    Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
                    Intent myintent = new Intent(getApplicationContext(), Accesso.class);
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                    editorSessione.putBoolean("Logout", true);
                    editorSessione.apply();

                }
                if (id == R.id.change_system) {

                    // Library.changeSystem receives both the application context and this
                    // activity.
                    lb.changeSystem(appContext, this);

                }


                return super.onOptionsItemSelected(item);
            }
            /**
             * Unlike dip2pix this truncates without rounding, so 10 dp at density 2.75 gives 27
             * px.
             */
            private int pxFromDp(int dp) {

                return (int) (dp * getResources().getDisplayMetrics().density);

            }

            /**
             * Each drawer entry except "eventi" and "guida" starts its screen and finishes this
             * one. The drawer closes and true is returned for every item, which marks it as
             * handled.
             */
            @SuppressWarnings("StatementWithEmptyBody")
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Handle navigation view item clicks here.
                SQL db = new SQL(this);
                int id = item.getItemId();
                //noinspection SimplifiableIfStatement
                if (id == R.id.nav_ingressi) {

                    Intent myintent = new Intent(getApplicationContext(), MenuIng.class);
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                } else if(id == R.id.nav_domotica){

                    Intent myintent = new Intent(getApplicationContext(), MenuDom.class);
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                }else if(id == R.id.nav_gestione){

                    Intent myintent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
                    myintent.putExtra("ultima_activity", "Eventi");
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                }
                else if (id == R.id.nav_logout) {

                    // Drawer logout repeats the options-menu logout: SQL logout, a toast, the
                    // login screen, and the "Logout" session flag.
                    db.Logout();
                    db.close();
                    Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getApplicationContext(), Accesso.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    editorSessione.putBoolean("Logout", true);
                    editorSessione.apply();
                    finish();
                } else if(id == R.id.nav_scenari){

                    Intent myintent = new Intent(getApplicationContext(), Scenari.class);
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                } else if(id == R.id.nav_termini){

                    Intent myintent = new Intent(getApplicationContext(), Termini.class);
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                } else if(id == R.id.nav_programmi){

                    Intent myintent = new Intent(getApplicationContext(), MenuProg.class);
                    myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myintent);
                    finish();

                }else if(id == R.id.nav_storico){

                    Intent i = new Intent(getApplicationContext(), Storico.class);
                    startActivity(i);
                    finish();

                }else if(id == R.id.nav_eventi){

                    // Choosing this screen's own entry just shows a toast.
                    Toast.makeText(getApplicationContext(), R.string.already_here, Toast.LENGTH_LONG).show();

                } else if(id == R.id.nav_gestSys){

                    Intent i = new Intent(getApplicationContext(), Gestione.class);
                    startActivity(i);
                    finish();

                } else if(id == R.id.nav_rubrica){

                    Intent i = new Intent(getApplicationContext(), Rubrica.class);
                    startActivity(i);
                    finish();

                }else if(id == R.id.nav_tvcc){

                    Intent i = new Intent(getApplicationContext(), VideoLink.class);
                    startActivity(i);
                    finish();

                }else if(id == R.id.nav_notslist){

                    Intent i = new Intent(getApplicationContext(), NotificationsList.class);
                    startActivity(i);
                    finish();

                }else if(id == R.id.nav_ingressi_tecnici){

                    Intent i = new Intent(getApplicationContext(), TechInp.class);
                    startActivity(i);
                    finish();

                }else if(id == R.id.nav_guida){

                    // Once confirmed, every key in "firstStart" is cleared, so every tutorial
                    // flag, including "menuEventi", returns to its default of true and shows
                    // again.
                    new MaterialDialog.Builder(this)
                            .content(getString(R.string.ask_reset_tutorial))
                            .positiveText(getString(R.string.dialog_pos_conferma))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    SharedPreferences fStart;
                                    fStart = getSharedPreferences("firstStart", MODE_PRIVATE);
                                    SharedPreferences.Editor eF = fStart.edit();
                                    eF.clear();
                                    eF.apply();

                                }
                            }).show();



                }

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);

                return true;
            }

            /**
             * Builds the history-form dialog without showing it, so the caller has to call show().
             */
            public MaterialDialog createDialog(Context context){
                MaterialDialog md = new MaterialDialog.Builder(this)
                        .title(getString(R.string.dialog_title_storico))
                        .customView(R.layout.history_form, true)
                        .positiveText(getString(R.string.dialog_pos_storico))
                        .negativeText(getString(R.string.dialog_neg_annulla))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // The positive button has no action of its own and only dismisses the
                            // dialog.
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                            }
                        })
                        .build();

                return md;

            }


            /**
             * Hides the scenarios drawer entry and is called from onCreate when the system reports
             * no scenarios.
             */
            private void hideScenari(){

                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                navigationView.getMenu().findItem(R.id.nav_scenari).setVisible(false);
            }


        }
