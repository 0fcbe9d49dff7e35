/*
 * Builds the SMS-mode scenario screen for the active system. onCreate reads the panel number,
 * details, last status, the "Scenario" command mask and the scenario count from SQL, then adds a
 * header and body pair per scenario to dynamicLayoutContainer. Each start or stop button asks for
 * confirmation and hands the SMSender text to an SMS app. Three preference files are shared with
 * other screens: "toogleScen" holds which rows are expanded, "visibleScen" holds names and
 * visibility, and "Session" holds the last-destroy timestamp and a Logout flag. onResume checks
 * those two session values to send the user back to the login screen.
 */
package com.bravevik.linkcloud2.Menu;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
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
import com.google.gson.Gson;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.JSON;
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
 * The scenarios of the active system as expandable rows, each with a start and a stop button that
 * send the "Scenario" command by SMS. Names and visibility come from the "visibleScen" preferences
 * that VisScen writes, under "<scenario name> CUSTOM|V <nr>" (scenarios 1..4 have names of their
 * own, the others "<sx_scenario> N").
 */
public class Scenari extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Filled from sql1.getComando("Scenario") in onCreate; only element 1 is read, as the mask
     * passed to SMSender.getSMSText.
     */
    private String[] maschera = new String[2];
    /**
     * Default names of scenarios 1 to 4; nomeScenario reads them, so they must be set before any
     * row is built.
     */
    private String[] SCEN_x = new String[4];
    Library lb = new Library();
    NavigationView navigationView;
    FloatingActionButton fabCloud;
    private SharedPreferences.Editor editorScen;
    private SharedPreferences toggleScen;
    private SharedPreferences visibleScen;
    private SharedPreferences imp;
    private SharedPreferences.Editor editorImp;
    private SharedPreferences sessione;
    private SharedPreferences.Editor editorSessione;
    private Toolbar toolbar;
    private String cloudPerms = "";
    private String sysNameDB;
    private boolean ricordami = false;
    /**
     * Last status parsed into entries; statoDi searches it and treats null as "no state known".
     */
    JSON array[];
    /**
     * Request code for the SMS intent started in inviaSMS.
     */
    static final int MENU_SCEN_ACTIVITY = 30;
    private ViewGroup dynamicLayoutContainer;
    /**
     * Number of scenario rows to build; onCreate builds none when it is zero or negative.
     */
    int nscen;

    String nr, utente, tel, last_status, impianto;
    String[] dettagli;

    SQL db;
    private NotificheModel model;
    /**
     * Set in onCreate and read by the delayed runnable in onStop and by the SMS text builder.
     */
    static Context appContext;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
        editorSessione = sessione.edit();
        // Unix time in seconds as a string; onResume compares it with the current time to decide
        // whether the session has expired.
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000));
        editorSessione.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
            String session = (sessione.getString("Sessione", ""));
            Boolean logout = (sessione.getBoolean("Logout", false));
            // An empty stored value becomes 0, so 0 + 120 is below the current time and the login
            // screen opens unless remember-me is on. A non-numeric value throws, and the catch
            // below logs it.
            Integer res = session.isEmpty() ? 0 : Integer.parseInt(session);
            // Example: stored 1000, now 1121, so 1120 < 1121 and the user is sent to Accesso; at
            // now 1119 the screen stays. A set Logout flag forces login whatever the time.
            if (!ricordami && (res + 120 < System.currentTimeMillis() / 1000 || logout == true)) {
                Intent intent = new Intent(getApplicationContext(), Accesso.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        } finally {
            db.close();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            if (!ricordami) {
                // Checks the lock state one second after the stop. If the device is locked by
                // then, it sets the Logout flag so that the next onResume, here or on a screen
                // with the same check, sends the user to login.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                        if (myKM.inKeyguardRestrictedInputMode()) {
                            // Uses the editor made in onCreate; Logout stays set until something
                            // else writes it.
                            editorSessione.putBoolean("Logout", true);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sms);
        toolbar = findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);

        // Expansion state per scenario, keyed by the scenario's default name (see
        // addDynamicLayout).
        toggleScen = getSharedPreferences("toogleScen", Context.MODE_PRIVATE);
        editorScen = toggleScen.edit();
        visibleScen = getSharedPreferences("visibleScen", Context.MODE_PRIVATE);
        // Remembers which screen opened the settings; both settings entries below store "Scenari"
        // here.
        editorImp = (imp = getSharedPreferences("ultima_activity", Context.MODE_PRIVATE)).edit();
        editorSessione = (sessione = getSharedPreferences("Session", Context.MODE_PRIVATE)).edit();
        // Marks SMS as the current mode for the rest of the app.
        getSharedPreferences("currentmode", Context.MODE_PRIVATE).edit().putString("currentmode", "SMS").apply();

        SQL sql1 = new SQL(this);
        nr = sql1.getNr();
        dettagli = sql1.getDetailsTC(nr);
        utente = sql1.getUserName();
        tel = sql1.getNr();
        last_status = sql1.getStat(nr);
        impianto = sql1.getTCfromNr(nr);
        sysNameDB = sql1.getActiveSystem();
        cloudPerms = sql1.getCloudPerms(sysNameDB);
        maschera = sql1.getComando("Scenario");
        // The SQL helper is closed right after these reads; the views below use only the copied
        // values.
        nscen = sql1.hasScenariTC();
        sql1.close();

        // The observer is bound to this activity's lifecycle. Each notification string that
        // arrives while the screen is active shows a toast through mostraNotifica.
        model = MyVolleyRequestHandler.getInstance(getApplicationContext()).notificheModelLD;
        model.getNotificheLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                mostraNotifica(s);
            }
        });

        mostraAvviso();
        // This instance is used and closed by onCreateOptionsMenu.
        db = new SQL(getApplicationContext());

        if (toolbar != null) {
            getSupportActionBar().setTitle(getString(R.string.scenarios));
        }

        fabCloud = findViewById(R.id.fab);
        fabCloud.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent in = new Intent(getApplicationContext(), Cloud.class);
                startActivity(in);
                Scenari.this.finish();
            }
        });
        // Scenarios have no status command.
        ((FloatingActionButton) findViewById(R.id.fabStat)).hide();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // trimMenu needs dettagli, impianto and cloudPerms, so it must run after the SQL reads
        // above.
        trimMenu();
        navigationView.setNavigationItemSelectedListener(this);
        dynamicLayoutContainer = findViewById(R.id.dynamicLayoutContainer);

        // These system types get no cloud button.
        if (impianto.contains("Combinatore") || impianto.equals("Domotec")) {
            fabCloud.hide();
        }

        // Must precede the row loop, because nomeScenario reads SCEN_x for scenarios 1 to 4.
        SCEN_x[0] = getString(R.string.lights_scenario);
        SCEN_x[1] = getString(R.string.irrigazione_scenario);
        SCEN_x[2] = getString(R.string.blinds_on_scenario);
        SCEN_x[3] = getString(R.string.blinds_of_scenario);
        // One row per scenario, with the state of the "Scenario N" entry of the last status ("1"
        // started, "0" stopped), or no state when there is none.
        array = new Gson().fromJson(last_status, JSON[].class);
        for (int i = 1; i <= nscen; i++) {
            // Visible by default. Example for scenario 6: key "<sx_scenario> 6 V <nr>"; a stored
            // false hides the row but still builds it.
            boolean vis = visibleScen.getBoolean(nomeScenario(i) + " V " + nr, true);
            addDynamicLayout(i, statoDi("Scenario", i), vis);
        }

        View hView = navigationView.getHeaderView(0);
        ((TextView) hView.findViewById(R.id.lblNameUser)).setText(utente);
        ((TextView) hView.findViewById(R.id.txtCentraleNav)).setText(sysNameDB + " - " + impianto);
    }

    /**
     * The name VisScen keys scenario i by.
     */
    private String nomeScenario(int i) {
        // Example: i = 3 gives SCEN_x[2], the blinds-on name; i = 7 gives the sx_scenario text
        // plus " 7". i must be at least 1, since i = 0 would index SCEN_x[-1].
        return i < 5 ? SCEN_x[i - 1] : getString(R.string.sx_scenario) + " " + i;
    }

    /**
     * Returns the Param of the first entry named "<nome> <i>", split on ":". Example: "Scenario 2"
     * with Param "1:x" gives ["1", "x"], and element 0 is read as the state. It returns null when
     * the status is missing or has no such entry.
     */
    private String[] statoDi(String nome, int i) {
        if (array != null) {
            for (JSON j : array) {
                if (j.Nome() != null && j.Nome().equals(nome + " " + i) && j.Param() != null) {
                    return j.Param().split(":");
                }
            }
        }
        return null;
    }

    private void mostraNotifica(String s) {
        boolean allarme;
        try {
            // Reads "tipo" from a JSON payload. If the text is not JSON or has no "tipo" key, the
            // JSONException branch searches the raw text instead.
            allarme = new JSONObject(s).getString("tipo").contains("allarme");
        } catch (JSONException e) {
            allarme = s.contains("allarme");
        }
        if (allarme) {
            Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.alarm_notification_received), Toast.LENGTH_LONG, true).show();
        } else {
            Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.notification_received), Toast.LENGTH_LONG, true).show();
        }
    }

    private void mostraAvviso() {
        final SQL dbNotice = new SQL(this);
        // The notice appears on every visit until the user ticks the checkbox. Only then is the
        // choice stored, so pressing the button alone does not stop later dialogs.
        if (!dbNotice.checkNoticeEnabled()) {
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
        dbNotice.close();
    }

    /**
     * Hides the drawer entries this system has no use for, as the other SMS screens do.
     */
    private void trimMenu() {
        // The personal entry is always hidden on this screen; the rest depends on the system.
        hideMenuItem(R.id.nav_pers);
        // Programs are hidden when the first detail of the panel is "-1".
        if ("-1".equals(dettagli[0])) {
            hideMenuItem(R.id.nav_programmi);
        }
        if (impianto.equals("Domotec")) {
            hideMenuItem(R.id.nav_scenari);
            hideMenuItem(R.id.nav_ingressi_tecnici);
            hideMenuItem(R.id.nav_rubrica);
            hideMenuItem(R.id.nav_gestSys);
            hideMenuItem(R.id.nav_storico);
        }
        if (impianto.equals("compact2")) {
            hideMenuItem(R.id.nav_domotica);
            hideMenuItem(R.id.nav_notslist);
        }
        // Permissions come as JSON. Any key that is false hides the matching drawer entry, which
        // can hide this screen's own entry.
        if (cloudPerms != null && !cloudPerms.isEmpty()) {
            // All three keys must be there; otherwise nothing is hidden.
            try {
                JSONObject cloudPermsJson = new JSONObject(cloudPerms);
                boolean enable_outputs_panel = cloudPermsJson.getBoolean("enable_outputs_panel");
                boolean enable_inputs_panel = cloudPermsJson.getBoolean("enable_inputs_panel");
                boolean enable_scenarios_panel = cloudPermsJson.getBoolean("enable_scenarios_panel");
                if (!enable_outputs_panel)
                    hideMenuItem(R.id.nav_domotica);
                if (!enable_inputs_panel)
                    hideMenuItem(R.id.nav_ingressi);
                if (!enable_scenarios_panel)
                    hideMenuItem(R.id.nav_scenari);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void hideMenuItem(int id) {
        // A missing item is ignored, so ids absent from this menu do not throw.
        MenuItem item = ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(id);
        if (item != null) {
            item.setVisible(false);
        }
    }

    /**
     * Adds the header and then the body, so each scenario takes two consecutive children of the
     * container, in scenario order.
     */
    public void addDynamicLayout(final int count_p, String[] c_sys, boolean vis) {
        final String num = nomeScenario(count_p);
        final ExpansionHeader expansionHeader = createExpansionHeader(count_p, num);
        dynamicLayoutContainer.addView(expansionHeader, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Built after the header is added, because createExpansionLayout may call
        // Library.changeHeader, which looks the header up in the container.
        final ExpansionLayout expansionLayout = createExpansionLayout(count_p, c_sys);
        dynamicLayoutContainer.addView(expansionLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        expansionLayout.addListener(new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                // Stored under the default name, so renaming a scenario does not lose its expanded
                // state.
                editorScen.putBoolean(num, expansionHeader.isExpanded());
                editorScen.commit();
            }
        });

        // The click is posted, so it runs after setExpansionLayout below has linked header and
        // body. It then expands rows that were open last time.
        if (toggleScen.getBoolean(num, false)) {
            expansionHeader.post(new Runnable() {
                @Override
                public void run() {
                    expansionHeader.performClick();
                }
            });
        }

        expansionHeader.setExpansionLayout(expansionLayout);

        // Hidden scenarios keep their views, so the header of scenario i stays at the index
        // Library.changeHeader computes.
        if (!vis) {
            expansionLayout.setVisibility(View.GONE);
            expansionHeader.setVisibility(View.GONE);
        }
    }

    private ExpansionLayout createExpansionLayout(final int i, String[] c_sys) {
        ExpansionLayout expansionLayout = new ExpansionLayout(this);

        LinearLayout linearHeader = new LinearLayout(this);
        linearHeader.setOrientation(LinearLayout.HORIZONTAL);
        // The row is 48 dp high; the two button halves below share it.
        expansionLayout.addView(linearHeader, LinearLayout.LayoutParams.MATCH_PARENT, pxFromDp(48));

        // View ids: start button i, stop button i+100, header label i+1000.
        ImageButton on = creaPulsante(i, i, R.drawable.ic_s5_scenario_start, getString(R.string.confirm_scen_on), "1");
        ImageButton off = creaPulsante(i, i + 100, R.drawable.ic_s5_scenario_stop, getString(R.string.confirm_scen_off), "0");

        // "1" marks the header as started and "0" as stopped. Any other value or a null state
        // leaves the head_no_stat colour set in createExpansionHeader.
        if (c_sys != null && c_sys[0].equals("1")) {
            lb.changeHeader(i, true, dynamicLayoutContainer, getApplicationContext(), this);
        } else if (c_sys != null && c_sys[0].equals("0")) {
            lb.changeHeader(i, false, dynamicLayoutContainer, getApplicationContext(), this);
        }

        LinearLayout ll_on = new LinearLayout(this);
        LinearLayout ll_off = new LinearLayout(this);
        ll_on.setOrientation(LinearLayout.HORIZONTAL);
        ll_on.setBackgroundColor(Color.parseColor("#EEEEEE"));
        ll_off.setOrientation(LinearLayout.HORIZONTAL);
        ll_off.setBackgroundColor(Color.parseColor("#EEEEEE"));
        // Weight 1 and width 0 give each half an equal share of the row width.
        ll_on.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ll_on.setGravity(Gravity.START);
        ll_off.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ll_off.setGravity(Gravity.END);

        ll_on.addView(on);
        ll_off.addView(off);
        // The stop half goes first (left, content aligned to the end) and the start half second
        // (right, aligned to the start), so the two buttons meet in the middle.
        linearHeader.addView(ll_off);
        linearHeader.addView(ll_on);

        return expansionLayout;
    }

    /**
     * A button that, once confirmed, starts ("1") or stops ("0") scenario i by SMS.
     */
    private ImageButton creaPulsante(final int i, int id, int sfondo, final String domanda, final String stato) {
        ImageButton btn = new ImageButton(this);
        btn.setId(id);
        btn.setBackgroundResource(sfondo);
        // Sets a fixed pixel size where a screen band matches; see dimensionaPulsante.
        dimensionaPulsante(btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Scenari.this);
                builder.setCancelable(true);
                // Example: "<confirm_scen_on> 3?" shows the scenario number, not its custom name.
                builder.setMessage(domanda + " " + i + "?");
                builder.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SMSender sms = new SMSender();
                                // Builds the text from the "Scenario" mask, the scenario number
                                // and "1" for start or "0" for stop. It then opens the SMS app,
                                // which still needs the user to send.
                                inviaSMS(sms.getSMSText(maschera[1], "Scenario", String.valueOf(i), stato, null, null, null, null, null, null, null, null, appContext));
                            }
                        });
                // Cancel only closes the dialog; nothing is sent.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
            }
        });
        return btn;
    }

    /**
     * Picks a square pixel size from the screen size. Examples: 1440x2560 gives 675; 1080x1920
     * gives 500; 720x1280 gives 325; 480x800 gives 215. A size in no band, such as 800x1950, gets
     * no layout params here.
     */
    private void dimensionaPulsante(ImageButton btn) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (width >= 1400 && height >= 2000) {
            btn.setLayoutParams(new LinearLayout.LayoutParams(675, 675));
        } else if (width >= 1000 && height >= 1700) {
            btn.setLayoutParams(new LinearLayout.LayoutParams(500, 500));
        } else if (width < 1000 && height < 1900 && width >= 700 && height >= 1000) {
            btn.setLayoutParams(new LinearLayout.LayoutParams(325, 325));
        } else if (width < 700 && height < 1000) {
            btn.setLayoutParams(new LinearLayout.LayoutParams(215, 215));
        }
    }

    /**
     * Hands the text to the phone's SMS app, addressed to the panel's number.
     */
    private void inviaSMS(String sms_body) {
        try {
            Intent sms_intent = new Intent(Intent.ACTION_VIEW);
            // The stored number gets a leading "+" in both the URI and the "address" extra.
            sms_intent.setData(Uri.parse("smsto:" + Uri.encode("+" + tel)));
            sms_intent.putExtra("address", "+" + tel);
            sms_intent.putExtra("sms_body", sms_body);

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(sms_intent, 0);
            // Every package whose name contains "sms" overwrites the target, so the last match in
            // the list wins. With no match, Android resolves the intent as usual.
            for (ResolveInfo resolveInfo : list) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("sms")) {
                    sms_intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                }
            }
            startActivityForResult(sms_intent, MENU_SCEN_ACTIVITY);
        } catch (Exception e) {
            Log.e("error", "error on sms intent");
        }
    }

    private ExpansionHeader createExpansionHeader(int i, String nome) {
        ExpansionHeader expansionHeader = new ExpansionHeader(this);
        // Context.getColor(int) exists only from API 23. Older devices keep the default header
        // background until changeHeader sets one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            expansionHeader.setBackgroundColor(this.getColor(R.color.head_no_stat));
        }
        expansionHeader.setPadding(pxFromDp(16), pxFromDp(8), pxFromDp(16), pxFromDp(8));
        RelativeLayout relativeLayout = new RelativeLayout(Scenari.this);
        expansionHeader.addView(relativeLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        ImageView imageView = new AppCompatImageView(Scenari.this);
        imageView.setImageResource(R.drawable.ic_expansion_header_indicator_grey_24dp);
        RelativeLayout.LayoutParams layoutParamsImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsImageView.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addView(imageView, layoutParamsImageView);

        // The tag carries the scenario number, one per header.
        expansionHeader.setTag("headerScen" + i);
        // The name stored for the scenario, or its default name.
        TextView nameHeader = new TextView(Scenari.this);
        // Shows the custom name stored under "<default name> CUSTOM <nr>", falling back to the
        // default name, in upper case.
        nameHeader.setText(visibleScen.getString(nome + " CUSTOM " + nr, nome).toUpperCase());
        // Label ids are offset by 1000, apart from the button ids i and i+100.
        nameHeader.setId(i + 1000);
        nameHeader.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParamsText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsText.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addView(nameHeader, layoutParamsText);

        expansionHeader.setExpansionHeaderIndicator(imageView);
        return expansionHeader;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sm, menu);
        // Items by position in menu_sm, as on the other SMS screens: 4 is hidden, 3 is shown
        // only in app mode 2.
        MenuItem item = menu.getItem(4);
        item.setVisible(false);

        item = menu.getItem(3);
        try {
            // Uses the SQL instance opened in onCreate and closes it here. On an exception the
            // entry stays visible and the error is logged.
            if (db.getEnabledAppMode() != 2) {
                item.setVisible(false);
            }
        } catch (Exception e) {
            Log.e("error", e.toString());
        } finally {
            db.close();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opened for the logout branch below.
        SQL sql = new SQL(this);
        Intent intent;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            // Lets the settings screen know it was opened from here.
            editorImp.putString("ultima_activity", "Scenari");
            editorImp.apply();
            startActivity(intent);
            finish();
        }

        if (id == R.id.logout) {
            // Logs out in the database, then opens login as a new task. It sets the Logout flag so
            // any screen's onResume check also sends the user to login.
            sql.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            intent = new Intent(getApplicationContext(), Accesso.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
        }

        if (id == R.id.change_system) {
            // Delegated to Library, with this activity passed in.
            lb.changeSystem(appContext, this);
        }

        if (id == R.id.add_system) {
            Intent intentMenu = new Intent(getApplicationContext(), SelezioneCentrale.class);
            // Both this branch and the cloud branch below pass "aggiunta_centrale" as true to the
            // started screen.
            intentMenu.putExtra("aggiunta_centrale", true);
            intentMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentMenu);
            finish();
        }

        if (id == R.id.change_to_cloud_it) {
            Intent intentMenu = new Intent(getApplicationContext(), MenuProgCloud.class);
            intentMenu.putExtra("aggiunta_centrale", true);
            intentMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentMenu);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private int pxFromDp(int dp) {
        // The result is cut down, not rounded. Example: density 2.625, so 16 dp becomes 42 px and
        // 48 dp becomes 126 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        SQL sql = new SQL(this);
        Intent intent = null;
        int id = item.getItemId();

        // At most one branch sets an intent. The scenario entry only shows a toast, and the guide
        // entry opens a dialog whose confirm clears every key of the "firstStart" preferences.
        if (id == R.id.nav_programmi) {
            intent = new Intent(getApplicationContext(), MenuProg.class);
        } else if (id == R.id.nav_ingressi) {
            intent = new Intent(getApplicationContext(), MenuIng.class);
        } else if (id == R.id.nav_domotica) {
            intent = new Intent(getApplicationContext(), MenuDom.class);
        } else if (id == R.id.nav_gestione) {
            intent = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            editorImp.putString("ultima_activity", "Scenari");
            editorImp.apply();
        } else if (id == R.id.nav_logout) {
            sql.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            intent = new Intent(getApplicationContext(), Accesso.class);
            // Same Logout flag as the options-menu logout, so onResume elsewhere forces login.
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
        } else if (id == R.id.nav_storico) {
            intent = new Intent(getApplicationContext(), Storico.class);
        } else if (id == R.id.nav_termini) {
            intent = new Intent(getApplicationContext(), Termini.class);
        } else if (id == R.id.nav_scenari) {
            Toast.makeText(this, getText(R.string.already_here), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_ingressi_tecnici) {
            intent = new Intent(getApplicationContext(), TechInp.class);
        } else if (id == R.id.nav_eventi) {
            intent = new Intent(getApplicationContext(), Eventi.class);
        } else if (id == R.id.nav_gestSys) {
            intent = new Intent(getApplicationContext(), Gestione.class);
        } else if (id == R.id.nav_rubrica) {
            intent = new Intent(getApplicationContext(), Rubrica.class);
        } else if (id == R.id.nav_tvcc) {
            intent = new Intent(getApplicationContext(), VideoLink.class);
        } else if (id == R.id.nav_notslist) {
            intent = new Intent(getApplicationContext(), NotificationsList.class);
        } else if (id == R.id.nav_guida) {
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
        sql.close();
        // Any chosen screen opens as a new task and this one finishes. The drawer is closed in
        // every case, including when nothing was started.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
