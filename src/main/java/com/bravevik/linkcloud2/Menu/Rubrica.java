/*
 * Shows the address book of the active alarm system: contacts are read from the local SQL store
 * and each is drawn as a collapsible header and detail pair. Entries are added or removed by
 * building a command text with SMSender and passing it to an SMS app through
 * startActivityForResult; onActivityResult then relaunches this screen so the list is rebuilt. A
 * session timestamp and a Logout flag in the "Session" preferences are shared by onDestroy,
 * onStop, onResume and the logout menu paths, and decide whether the user is sent back to Accesso.
 * onCreate must run first, because it assigns editorSessione and appContext, which the later
 * callbacks depend on.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.expansionpanel.ExpansionHeader;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.hbb20.CountryCodePicker;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.Notifiche.NotificheModel;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.bravevik.linkcloud2.SMSManager.SMSender;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives both the navigation drawer (via OnNavigationItemSelectedListener) and the overflow menu.
 * Both route to other screens and usually finish this one.
 */
public class Rubrica extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
    /**
     * Editor for the "Session" preferences. It is assigned in onCreate and written by onDestroy,
     * the delayed check in onStop, and both logout branches.
     */
    private SharedPreferences.Editor editorSessione;
    private SharedPreferences sessione;
    private NotificheModel model;
    /**
     * Static application context set in onCreate. It is used later by the onStop runnable, the add
     * dialog and the relaunch in onActivityResult, all of which would fail if onCreate had not
     * run.
     */
    public static Context appContext;
    private Toolbar toolbar;
    private TextView nome_u;
    /**
     * Phone number of the central returned by getNr(). Every SMS intent here addresses it with a
     * "+" prepended, and the contact list is loaded for it.
     */
    public String tel;
    public String utente;
    /**
     * Holds the SQL instance most recently created in onResume or onStop. onCreateOptionsMenu and
     * the neutral button of the remove dialog read from this same reference.
     */
    SQL db;
    /**
     * Details of the central for tel. Element 0 is parsed as an integer in onCreate, and -1 there
     * hides the programs drawer item.
     */
    public String[] dettagli;
    private ViewGroup dynamicLayoutContainer;
    /**
     * Command template pair loaded for "CambioNumero" in onCreate. Element 1 is the template and
     * element 0 the command name passed to getSMSText when a number is added.
     */
    private String[] maschera =new String[2];
    public String cloudPerms = "";
    private String cloudPers = "";
    private boolean ricordami=false;
    /**
     * Number of contacts reported by N_contatti(). It becomes the upper bound of the entry picker
     * in the add dialog.
     */
    int nCONT;
    NavigationView navigationView;
    Library lb = new Library();
    /**
     * chr, code, nrS and nTelS are fields so the add dialog's callback can fill them. They hold,
     * respectively, the option letters, the country code, the typed number and the two-digit entry
     * index.
     */
    String chr = "";
    String code = "";
    String nrS = "";
    String nTelS = "";
    /**
     * Request code shared by all three SMS intents, so onActivityResult handles add, remove and
     * request the same way.
     */
    static final int MENU_RUB_ACTIVITY = 31;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stores the exit time in whole seconds as a string. onResume parses it back and compares
        // it with the current time to decide whether the session has expired.
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000L));
        editorSessione.apply();

    }

    /**
     * Each hide helper looks up nav_view itself, so it works even before onCreate assigns
     * navigationView; hidePers and hideScenari are called that early.
     */
    private void hideProg() {
        navigationView = findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_programmi).setVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            db = new SQL(this.getApplicationContext());
            // When remember-me is enabled, the whole expiry check below is skipped and the user
            // stays on this screen.
            ricordami=db.checkRememberEnabled();
            this.sessione =getSharedPreferences("Session", Context.MODE_PRIVATE);

            String sesione = sessione.getString("Sessione","");
            Boolean logout = sessione.getBoolean("Logout",false);
            // A missing "Sessione" key yields an empty string, which counts as expired.
            Integer Sessione = sesione.isEmpty() ? 0 : Integer.parseInt(sesione);
            if (ricordami==false){
                // Expired when the stored second plus 120 is earlier than now, or when the Logout
                // flag is set. For example, a stored 1000 checked at 1121 gives 1120 < 1121, so
                // Accesso is started.
                if (sesione == "" || Sessione+120<(System.currentTimeMillis()/1000L) || logout){
                    Intent intent = new Intent(this.getApplicationContext(),Accesso.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }catch (Exception e){
            // Failures here, such as a non-numeric stored value breaking parseInt, are only
            // logged, and no redirect happens.
            Log.e("SESSION", "Sessione non inizializzata");
        }finally {
            db.close();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            db = new SQL(this.getApplicationContext());
            ricordami=db.checkRememberEnabled();
            if (ricordami==false){
                // The check runs on a Handler tied to the current thread after a 1000 ms delay,
                // giving the device time to reach the lock screen after the activity stops.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                        // Only when the keyguard is showing is the Logout flag set; the next
                        // onResume then sends the user to Accesso.
                        if( myKM.inKeyguardRestrictedInputMode()) {
                            editorSessione.putBoolean("Logout", true);
                            editorSessione.apply();
                        }
                    }
                };

                handler.postDelayed(runnable, 1000);
            }
        }catch (Exception e){
            Log.e("SESSION", "Sessione non inizializzata");
        }finally {
            db.close();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sms);

        // The notification LiveData comes from the shared MyVolleyRequestHandler instance. It is
        // observed with this activity as lifecycle owner, so toasts only appear while the screen
        // is active.
        this.model = MyVolleyRequestHandler.getInstance(this.getApplicationContext()).notificheModelLD;
        final Observer<String> observer = new Observer<String>() {
            @Override
            public void onChanged(String dettaglioNotifica) {
                JSONObject dettagli = null;
                try {
                    dettagli = new JSONObject(dettaglioNotifica);
                    // An error-styled toast is shown when the "tipo" field contains "allarme", and
                    // an info toast otherwise.
                    if(dettagli.getString("tipo").contains("allarme")){
                        Toasty.error(Rubrica.this.getApplicationContext(), Rubrica.this.getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();

                    }else{
                        Toasty.info(Rubrica.this.getApplicationContext(), Rubrica.this.getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If the payload is not valid JSON, the same choice is made by searching the
                    // raw string for "allarme".
                    if(dettaglioNotifica.contains("allarme")){
                        Toasty.error(Rubrica.this.getApplicationContext(), Rubrica.this.getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();

                    }else{
                        Toasty.info(Rubrica.this.getApplicationContext(), Rubrica.this.getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();

                    }
                }
            }
        };
        model.getNotificheLiveData().observe(this, observer);
        toolbar = findViewById(R.id.toolbar);
        appContext = this.getApplicationContext();

        setSupportActionBar(toolbar);

        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.address_book));
        }

        this.sessione =getSharedPreferences("Session",Context.MODE_PRIVATE);
        editorSessione=sessione.edit();
        // Loads the central's command template, number, user name, details and type (TC) in one
        // database session before building the UI.
        SQL dbCentrale = new SQL(this);
        maschera=dbCentrale.getComando("CambioNumero");
        tel = dbCentrale.getNr();
        utente= dbCentrale.getUserName();
        dettagli = dbCentrale.getDetailsTC(tel);
        String TC = dbCentrale.getTCfromNr(tel);
        dbCentrale.getActiveSystem();
        FloatingActionButton fab =  findViewById(R.id.fab);
        // A count of zero scenarios for the central hides the scenarios drawer item.
        if (dbCentrale.hasScenariTC()==0){
            hideScenari();
        }
        dbCentrale.close();



        // For a "compact2" central, the main button becomes a delete button that opens the remove
        // dialog with the "EliminaVoceRubrica" template. For any other type it opens Cloud and
        // closes this screen.
        if(TC.equals("compact2")) {
            String[] maschera = dbCentrale.getComando("EliminaVoceRubrica");
            fab.setImageResource(R.drawable.ic_bin);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialDialog dialogRemove = createRemovePhoneNumberDialog(Rubrica.this,maschera[1]);
                    dialogRemove.show();
                }
            });

        }else{
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Intent intent = new Intent(Rubrica.this.getApplicationContext(), Cloud.class);
                    startActivity(intent);
                    finish();

                }
            });
        }
        FloatingActionButton fabStat =  findViewById(R.id.fabStat);
        // The secondary button always opens the add-number dialog built by createDialog.
        fabStat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog dialog = createDialog(appContext);
                dialog.show();
            }
        });
        fabStat.setImageResource(R.drawable.ic_add_black_24dp);
        hidePers();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        cloudPerms = dbCentrale.getCloudPerms(dbCentrale.getActiveSystem());
        JSONObject jObj = new JSONObject();
            // An empty or unparsable permission string leaves jObj empty, so the first getBoolean
            // below throws and no drawer item is hidden.
            if (cloudPerms != null && !cloudPerms.isEmpty()){

                try {
                    jObj = new JSONObject(cloudPerms);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        jObj= new JSONObject("{}");
                    } catch (JSONException ex) {
                    ex.printStackTrace();
            }

        }

                Boolean systemStatus = true;
                Boolean onOff = true;
                Boolean historical = true;
                Boolean fogCTRL = true;
                Boolean cctv = true;
                Boolean outputs= true;
                Boolean inputs = true;
                Boolean scenarios = true;
                Boolean missions = true;

        try {
            // getBoolean throws JSONException on any missing key, which skips every remaining read
            // and all of the hiding below. All nine keys must be present before anything is
            // hidden.
            systemStatus=jObj.getBoolean("enable_system_status_panel");
            onOff=jObj.getBoolean("enable_on_off_panel");
            historical=jObj.getBoolean("enable_historical_panel");
            fogCTRL=jObj.getBoolean("enable_fogctrl_panel");
            cctv=jObj.getBoolean("enable_cctv_panel");
            inputs=jObj.getBoolean("enable_inputs_panel");
            scenarios=jObj.getBoolean("enable_scenarios_panel");
            outputs=jObj.getBoolean("enable_outputs_panel");
            missions=jObj.getBoolean("enable_missionctrl_panel");


            Menu nav_Menu = navigationView.getMenu();

            // Only the outputs, inputs and scenarios flags affect the drawer; the other flags are
            // read but not used afterwards.
            if (outputs == false){
                    nav_Menu.findItem(R.id.nav_domotica).setVisible(false);
                    }
            if (inputs == false){
                    nav_Menu.findItem(R.id.nav_ingressi).setVisible(false);
                    nav_Menu.findItem(R.id.nav_ingressi_tecnici).setVisible(false);
                    }
            if (scenarios==false){
                    nav_Menu.findItem(R.id.nav_scenari).setVisible(false);
                    }



        } catch (JSONException e) {
            e.printStackTrace();
        }

        }
        navigationView.setNavigationItemSelectedListener(this);

        dynamicLayoutContainer = findViewById(R.id.dynamicLayoutContainer);

        SQL sql = new SQL(this);
        nCONT = sql.N_contatti();

        // Each returned string holds one contact for this central and is split further in the loop
        // near the end of onCreate.
        List<String> listaRichieste = sql.getAllCon(tel);



        sql.close();

        // A "compact2" central has no home-automation or notification-list entries, so both drawer
        // items are hidden.
        if (TC.equals("compact2")){
            hideDom();
            hideNotifications();
        }
        // A "Pers" central is redirected to MenuProg immediately. Otherwise the programs item
        // stays visible only when dettagli[0] is not -1; short-circuiting means dettagli is not
        // parsed for "Pers".
        if(TC.equals("Pers") || Integer.valueOf(dettagli[0])!=-1) {

            if (TC.equals("Pers")) {
                Intent intent = new Intent(getApplicationContext(), MenuProg.class);
                startActivity(intent);
                finish();

            }
        }else{
            hideProg();
        }


        final SQL dbNotice = new SQL(this);
        // Each notice dialog appears on every creation until its "don't ask again" box is ticked.
        // Only then is the flag stored through Notice or NoticeRub.
        if(dbNotice.checkNoticeEnabled()==false){
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_title_attention)
                    .content(R.string.content_notice)
                    .positiveText(R.string.dialog_pos_conferma)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (dialog.isPromptCheckBoxChecked()) {
                                dbNotice.Notice(dialog.isPromptCheckBoxChecked());
                            }
                        }
                    })
                    .checkBoxPromptRes(R.string.dont_ask_again, false, null)
                    .show();
        }

        if(dbNotice.checkNoticeEnabledRub()==false){
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_title_attention)
                    .content(R.string.content_notice_rub)
                    .positiveText(R.string.dialog_pos_conferma)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (dialog.isPromptCheckBoxChecked()) {
                                dbNotice.NoticeRub(dialog.isPromptCheckBoxChecked());
                            }
                        }
                    })
                    .checkBoxPromptRes(R.string.dont_ask_again, false, null)
                    .show();
        }
        dbNotice.close();

        // An empty list only triggers a toast; the loop below then adds no panels.
        if (listaRichieste.isEmpty()){
            Toast.makeText(this, getText(R.string.not_number), Toast.LENGTH_SHORT).show();
        }


        for (String numero: listaRichieste) {
            // Splits on "§\n" into at most two tokens: token 0 is shown as the phone and token 1
            // is parsed as the entry index. For example, "0012345§\n3" gives header "CONTATTO 3";
            // a row without the separator yields one token, and addDynamicLayout then fails on
            // chiave[1].
            String[] tokens = numero.split("§\n",2);
            addDynamicLayout(tokens);
        }
        try {
            // Fills the drawer header with the user name and "active system - TC". Any failure is
            // swallowed, leaving the header as laid out.
            View headerView = navigationView.getHeaderView(0);
            nome_u = (TextView) headerView.findViewById(R.id.lblNameUser);

            nome_u.setText(utente);
            SQL dbNav = new SQL(this.getApplicationContext());
            TextView txtCentrale = (TextView) headerView.findViewById(R.id.txtCentraleNav);
            txtCentrale.setText(dbNav.getActiveSystem() + " - " +dbNav.getTC());
            dbNav.close();
        }catch (Exception e){

        }
    }

    /**
     * Builds the dialog for a "compact2" central. The positive button sends a delete command for
     * the picked entry; the neutral button sends a request command for the same entry.
     */
    public MaterialDialog createRemovePhoneNumberDialog(Context context, final String maschera){
        MaterialDialog dialogRemove = new MaterialDialog.Builder(this)
                .title(getString(R.string.remreqtelephone))
                .customView(R.layout.remove_number_book,true)
                .positiveText(getString(R.string.remove_number))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .neutralText(getString(R.string.request_number))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        SMSender sms = new SMSender();
                        // The request template is taken from the shared db field rather than from
                        // the maschera argument, which holds the delete template.
                        String maschera = db.getComando("RichiediVoceRubrica")[1];
                        db.close();
                        NumberPicker nPick = (NumberPicker) dialog.findViewById(R.id.npRemoved);
                        // The picked entry is zero-padded to two digits, so 7 becomes "07" and 11
                        // stays "11".
                        String pos = String.format("%02d",nPick.getValue());

                        String testo = sms.getSMSText(maschera, "RichiediVoceRubrica", null, null, pos, null, "?", null,null,null,null,null,getApplicationContext());
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse("smsto:" + Uri.encode( "+" +tel)));
                            sendIntent.putExtra("address","+"+tel);
                            sendIntent.putExtra("sms_body", testo);
                            // Every resolved activity whose package name contains "sms" becomes
                            // the explicit target, so the last such match wins. If none matches,
                            // the intent stays implicit and the system chooses.
                            List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(sendIntent,0);
                            for(int i = 0; i < availableActivities.size(); i++) {
                                ResolveInfo smsInfo = availableActivities.get(i);
                                String packageName = smsInfo.activityInfo.packageName;
                                if(packageName.contains("sms")) {
                                    sendIntent.setComponent(new ComponentName(packageName,
                                            smsInfo.activityInfo.name));
                                }
                            }
                            // Launched for a result so onActivityResult can relaunch this screen
                            // once the SMS app returns.
                            startActivityForResult(sendIntent, MENU_RUB_ACTIVITY);
                        }
                        catch(Exception ex) {
                            Log.e("error","error on sms intent");
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                NumberPicker nPick = (NumberPicker) dialog.findViewById(R.id.npRemoved);
                String pos = String.format("%02d", nPick.getValue());
                SMSender sms = new SMSender();
                // Same flow as the neutral button, but with the "EliminaVoceRubrica" command and
                // "X" in place of "?".
                String testo = sms.getSMSText(maschera, "EliminaVoceRubrica", null, null, pos, null, "X", null,null,null,null,null,getApplicationContext());
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("smsto:" + Uri.encode("+" + tel)));
                    sendIntent.putExtra("address", "+" + tel);
                    sendIntent.putExtra("sms_body", testo);
                    List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(sendIntent,0);
                    for(int i = 0; i < availableActivities.size(); i++) {
                        ResolveInfo smsInfo = availableActivities.get(i);
                        String packageName = smsInfo.activityInfo.packageName;
                        if(packageName.contains("sms")) {
                            sendIntent.setComponent(new ComponentName(packageName,
                                    smsInfo.activityInfo.name));
                        }
                    }
                    startActivityForResult(sendIntent, MENU_RUB_ACTIVITY);
                }
                catch(Exception ex) {
                    Log.e("error","error on sms intent");
                }
            }
        })
                .build();
        // The picker is looked up only after build() has inflated the custom view. Its range of 1
        // to 11 is fixed here and does not depend on nCONT.
        NumberPicker nPick = (NumberPicker) dialogRemove.findViewById(R.id.npRemoved);
        nPick.setMinValue(1);
        nPick.setMaxValue(11);
        return dialogRemove;

    }
    private void hideNotifications() {
        navigationView = findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_notslist).setVisible(false);
    }
    private void hideDom() {
        navigationView = findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_domotica).setVisible(false);
    }


        private void hidePers() {
        navigationView = findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_pers).setVisible(false);
    }



    /**
     * Adds the header and then its body to the container, so each contact appears as an adjacent
     * pair. Linking them lets a tap on the header expand or collapse its body.
     */
    public void addDynamicLayout(String[] chiave) {
        // Header
        ExpansionHeader expansionHeader = createExpansionHeader(Integer.valueOf(chiave[1]),"CONTATTO " + chiave[1]);

        dynamicLayoutContainer.addView(expansionHeader,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Expansion layout
        final ExpansionLayout expansionLayout = createExpansionLayout(chiave[0]);
        dynamicLayoutContainer.addView(expansionLayout,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        expansionHeader.setExpansionLayout(expansionLayout);
    }
    /**
     * count is the contact's entry index. It is used both for the delete call on long press and to
     * derive the title view id.
     */
    private ExpansionHeader createExpansionHeader(int count, String chiave) {
        ExpansionHeader expansionHeader = new ExpansionHeader(this);
        // getColor(int) requires API 23, so on older devices the header keeps its default
        // background. The title colour below is switched on the same version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            expansionHeader.setBackgroundColor(this.getColor(R.color.head_no_stat));
        }
        expansionHeader.setPadding(pxFromDp(16), pxFromDp(8), pxFromDp(16), pxFromDp(8));

        RelativeLayout expansionHeaderRelativeLayout = new RelativeLayout(this);
        expansionHeader.addView(expansionHeaderRelativeLayout,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);


        AppCompatImageView expansionHeaderIndicator = new AppCompatImageView(this);
        expansionHeaderIndicator.setImageResource(R.drawable.ic_expansion_header_indicator_grey_24dp);

        RelativeLayout.LayoutParams expansionHeaderIndicatorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expansionHeaderIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        expansionHeaderIndicatorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        expansionHeaderRelativeLayout.addView(expansionHeaderIndicator, expansionHeaderIndicatorLayoutParams);

        // A long press asks for confirmation, deletes the entry with this index from the local
        // store and calls lb.Restart with this screen's name. Nothing is sent to the central here.
        expansionHeader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new MaterialDialog.Builder(Rubrica.this)
                        .content(getString(R.string.sure_delete) + "?")
                        .positiveText(getString(R.string.dialog_pos_conferma))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                SQL delete = new SQL(getApplicationContext());
                                delete.delete_contatto(count);
                                delete.close();
                                lb.Restart(Rubrica.this,"Rubrica");
                            }
                        }).show();

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        TextView expansionHeaderTitleTextView = new TextView(this);
        expansionHeaderTitleTextView.setText(chiave);
        // Gives each title an id offset by 1000 from its entry index, so entry 3 gets id 1003.
        expansionHeaderTitleTextView.setId(count+1000);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            expansionHeaderTitleTextView.setTextColor(Color.WHITE);
        }else{
            expansionHeaderTitleTextView.setTextColor(Color.BLACK);
        }

        RelativeLayout.LayoutParams expansionHeaderTitleTextViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expansionHeaderTitleTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        expansionHeaderTitleTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);


        RelativeLayout.LayoutParams expansionHeaderSubtitleTextViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        expansionHeaderTitleTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        expansionHeaderTitleTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        expansionHeaderRelativeLayout.addView(expansionHeaderTitleTextView, expansionHeaderTitleTextViewLayoutParams);

        // Registers the arrow image so the library can animate it when the panel toggles.
        expansionHeader.setExpansionHeaderIndicator(expansionHeaderIndicator);
        return expansionHeader;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        switch(requestCode) {
            // After any SMS intent the screen is relaunched as a new task so the list is rebuilt.
            case MENU_RUB_ACTIVITY:
                String sms = this.getIntent().getStringExtra("sms");
                Log.e("Result","onActivityREs");
                // The relaunch goes through the application context with FLAG_ACTIVITY_NEW_TASK,
                // which that context requires. The current instance is not finished here.
                final Intent intent = new Intent(appContext, Rubrica.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.getApplicationContext().startActivity(intent);
                break;
        }
        Log.e("Result","onActivityREs 2");
    }


    /**
     * Builds the collapsible body: a vertical LinearLayout holding a single grey-backed line with
     * the phone number.
     */
    private ExpansionLayout createExpansionLayout(String telefono) {

        ExpansionLayout expansionLayout = new ExpansionLayout(this);
        LinearLayout linearLayoutEL = new LinearLayout(this);
        linearLayoutEL.setOrientation(LinearLayout.VERTICAL);
        expansionLayout.addView(linearLayoutEL, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView desc = new TextView(this);
        desc.setText("TELEFONO: "+telefono);

        LinearLayout.LayoutParams txt_RL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        desc.setGravity(Gravity.LEFT);
        desc.setTextColor(Color.parseColor("#000000"));
        desc.setBackgroundColor(Color.parseColor("#eeeeee"));
        desc.setPadding(30,1,30,5);
        linearLayoutEL.addView(desc,txt_RL);
        return expansionLayout;
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        DrawerLayout drawer =  findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sm, menu);
       // Items are addressed by position in menu_sm, so reordering that menu changes which entries
       // these lines affect. Position 4 is always hidden.
       menu.getItem(4).setVisible(false);
       MenuItem item = menu.getItem(3);

       try {
           // Position 3 stays visible only when the enabled app mode is 2. If the lookup throws,
           // the item keeps its default visibility.
           if (db.getEnabledAppMode() != 2){
               item.setVisible(false);
           }

       }catch (Exception e){
           Log.e("error",e.toString());
       }finally {
           db.close();
       }
       return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SQL sql = new SQL(this);
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            final Intent intent = new Intent(this.getApplicationContext(), ImpostazioniActivity.class);
            intent.putExtra("ultima_activity","Rubrica");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        }
        if (id == R.id.add_system) {
            final Intent intent = new Intent(this.getApplicationContext(), SelezioneCentrale.class);
            intent.putExtra("aggiunta_centrale",true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        }
        if (id == R.id.logout) {
            sql.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this.getApplicationContext(), Accesso.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Setting the Logout flag makes onResume redirect to Accesso if this activity is shown
            // again.
            editorSessione.putBoolean("Logout",true);
            editorSessione.apply();
            finish();
        }
        if (id == R.id.change_system) {
            lb.changeSystem(appContext,this);
        }
        if (id == R.id.change_to_cloud_it) {
            final Intent intent = new Intent(this.getApplicationContext(), MenuProgCloud.class);
            intent.putExtra("aggiunta_centrale",true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        // The superclass call still runs after any branch, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
    private int pxFromDp(int dp) {

        // Multiplies by screen density and truncates, so 16 dp at density 2.75 gives 44 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        SQL sql = new SQL(this);
        int id = item.getItemId();

        if (id == R.id.nav_rubrica) {
            Toast.makeText(this, getText(R.string.already_here), Toast.LENGTH_SHORT).show();

        } else if (id == R.id.nav_ingressi) {
            Intent intent = new Intent(this.getApplicationContext(), MenuIng.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_tvcc) {
            startActivity(new Intent(this.getApplicationContext(),VideoLink.class));
            finish();
        } else if (id == R.id.nav_domotica) {
            Intent intent = new Intent(this.getApplicationContext(), MenuDom.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_gestione) {
            Intent intent = new Intent(this.getApplicationContext(), ImpostazioniActivity.class);
            intent.putExtra("ultima_activity","Rubrica");
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_logout) {
            sql.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent( this.getApplicationContext(), Accesso.class );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            // Here the Logout flag is written after finish(), but it is still applied because the
            // editor stays valid.
            editorSessione.putBoolean("Logout",true);
            editorSessione.apply();

        }else if(id == R.id.nav_scenari){
            Intent intent = new Intent(this.getApplicationContext(), Scenari.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else if(id == R.id.nav_ingressi_tecnici){
            Intent intent = new Intent(this.getApplicationContext(), TechInp.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else if(id == R.id.nav_termini){
            Intent intent = new Intent(this.getApplicationContext(), Termini.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else if(id == R.id.nav_programmi){
            Intent intent = new Intent(this.getApplicationContext(), MenuProg.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else if(id == R.id.nav_storico){
            Intent intent = new Intent(this.getApplicationContext(), Storico.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else if(id == R.id.nav_eventi){
            startActivity(new Intent(this.getApplicationContext(),Eventi.class));
            finish();
        }else if(id == R.id.nav_gestSys){
            startActivity(new Intent(this.getApplicationContext(),Gestione.class));
            finish();
        }else if(id == R.id.nav_notslist){
            startActivity(new Intent(this.getApplicationContext(),NotificationsList.class));
            finish();
        }else if( id == R.id.nav_guida){
            String msg = this.getString(R.string.ask_reset_tutorial);
            new MaterialDialog.Builder(this)
                    .content(msg)
                    .positiveText(getString(R.string.dialog_pos_conferma))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Confirming clears every key in "firstStart", so the tutorial state
                            // is reset for all screens that read those preferences.
                            SharedPreferences pref = getSharedPreferences("firstStart", MODE_PRIVATE);
                            android.content.SharedPreferences.Editor prefEdit = pref.edit();
                            prefEdit.clear();
                            prefEdit.apply();
                        }
                    }).show();
        }



        DrawerLayout drawer =  findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Builds the add-number dialog. On save it composes an SMS for the central and also inserts
     * the contact locally, without waiting for the SMS to be sent.
     */
    public MaterialDialog createDialog (Context context){
        MaterialDialog dialog = new MaterialDialog.Builder(this)

                .title(getString(R.string.add_nr_telephone))
                .customView(R.layout.add_number_book,true)
                .positiveText(getString(R.string.save))
                .negativeText(getString(R.string.dialog_neg_annulla))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        CheckBox cboE = (CheckBox) dialog.findViewById(R.id.cboE);
                        CheckBox cboV = (CheckBox) dialog.findViewById(R.id.cboV);
                        CheckBox cboVirg = (CheckBox) dialog.findViewById(R.id.cboVirg);
                        CheckBox cboU = (CheckBox) dialog.findViewById(R.id.cboU);
                        CheckBox cboS = (CheckBox) dialog.findViewById(R.id.cboS);
                        CheckBox cboC = (CheckBox) dialog.findViewById(R.id.cboC);
                        CheckBox cboTratto = (CheckBox) dialog.findViewById(R.id.cboTratto);
                        CheckBox cboPlus = (CheckBox) dialog.findViewById(R.id.cboPlus);
                        CheckBox cboP = (CheckBox) dialog.findViewById(R.id.cboP);
                        CheckBox cboR = (CheckBox) dialog.findViewById(R.id.cboR);
                        CheckBox cboX = (CheckBox) dialog.findViewById(R.id.cboX);
                        CheckBox cboK = (CheckBox) dialog.findViewById(R.id.cboK);
                        CheckBox cboM = (CheckBox) dialog.findViewById(R.id.cboM);
                        CheckBox cboZ = (CheckBox) dialog.findViewById(R.id.cboZ);



                        // Option letters are appended in a fixed order regardless of click order,
                        // so ticking R and then E always yields "ER".
                        chr = "";
                        if (cboE.isChecked()){
                            chr+="E";
                        }
                        if (cboV.isChecked()){
                            chr+="V";
                        }
                        if (cboVirg.isChecked()){
                            chr+=",";
                        }
                        if (cboU.isChecked()){
                            chr+="U";
                        }
                        if (cboS.isChecked()){
                            chr+="S";
                        }
                        if (cboC.isChecked()){
                            chr+="C";
                        }
                        if (cboTratto.isChecked()){
                            chr+="-";
                        }
                        if (cboPlus.isChecked()){
                            chr+="+";
                        }
                        if (cboP.isChecked()){
                            chr+="P";
                        }
                        if (cboR.isChecked()){
                            chr+="R";
                        }
                        if (cboX.isChecked()){
                            chr+="X";
                        }
                        if (cboK.isChecked()){
                            chr+="K";
                        }
                        if (cboM.isChecked()){
                            chr+="M";
                        }
                        if (cboZ.isChecked()){
                            chr+="Z";
                        }

                        CountryCodePicker ccp = (CountryCodePicker) dialog.findViewById(R.id.ccp_an);
                        TextView not_title = (TextView) dialog.findViewById(R.id.notification_title);
                        NumberPicker nPick = (NumberPicker) dialog.findViewById(R.id.npFrom3);
                        // The entry number is zero-padded to two digits: 5 becomes "05" and 12
                        // stays "12".
                        nTelS = (nPick.getValue()<10) ? "0"+String.valueOf(nPick.getValue()) : String.valueOf(nPick.getValue());
                        nrS = not_title.getText().toString().trim();
                        code = ccp.getSelectedCountryCode();
                        SMSender sms = new SMSender();
                        // The full number is "00", the selected country code and the trimmed typed
                        // text, so code 39 with "12345" gives "003912345".
                        String testo = sms.getSMSText(maschera[1], maschera[0], null, null, chr, null, null, null,nTelS,"00"+code+nrS ,null,null,appContext);
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setData(Uri.parse("smsto:" + Uri.encode("+" + tel)));
                            sendIntent.putExtra("address","+"+tel);
                            sendIntent.putExtra("sms_body", testo);
                            List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(sendIntent,0);
                            for(int i = 0; i < availableActivities.size(); i++) {
                                ResolveInfo smsInfo = availableActivities.get(i);
                                String packageName = smsInfo.activityInfo.packageName;
                                if(packageName.contains("sms")) {
                                    sendIntent.setComponent(new ComponentName(packageName,
                                            smsInfo.activityInfo.name));
                                }
                            }
                            startActivityForResult(sendIntent, MENU_RUB_ACTIVITY);
                        }
                        catch(Exception ex) {
                            Log.e("error","error on sms intent");
                        }
                        // Runs after the SMS intent whether or not it was launched, so the local
                        // insert happens even when the intent fails.
                        lb.Loading(findViewById(R.id.fabStat),getApplicationContext());
                        addNumber(appContext, tel, nTelS, "00"+code+nrS);

                    }
                }).build();

        // The entry picker spans 1 to the contact count read in onCreate.
        NumberPicker nPick = (NumberPicker) dialog.findViewById(R.id.npFrom3);
        nPick.setMinValue(1);
        nPick.setMaxValue(nCONT);
        return dialog;
    }
    /**
     * numeroVoce is the zero-padded text from the dialog. Integer.valueOf turns "05" back into 5
     * before the insert.
     */
    private void addNumber(Context context,String centrale,String numeroVoce,String numero){
        SQL db = new SQL(context);
        db.Insert_contatto(centrale, numero, Integer.valueOf(numeroVoce));
        db.close();
    }
    /**
     * Called from onCreate before navigationView is assigned, which is why it looks the view up
     * itself.
     */
    private void hideScenari() {
        navigationView = findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_scenari).setVisible(false);

    }

}
