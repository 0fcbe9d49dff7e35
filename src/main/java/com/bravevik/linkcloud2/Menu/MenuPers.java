/*
 * Shows the user's stored custom commands as a list of expandable rows and sends the chosen one as
 * an SMS through whatever SMS app the device offers. onCreate inflates the screen, hides drawer
 * entries and starts AddTask; AddTask only posts myAsyncTak's work to the UI thread, where the
 * SharedPreferences editors, the add button and one header/body pair per row from SQL are set up.
 * Later handlers, row callbacks and onPostExecute rely on that runnable having run first. The
 * lifecycle methods share the "Session" preferences: onDestroy stores a timestamp, onStop may set
 * a "Logout" flag, and onResume sends the user to Accesso when that state says the session is
 * over.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.EditText;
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.github.florent37.expansionpanel.ExpansionHeader;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Library;
import com.bravevik.linkcloud2.Login.Accesso;
import com.bravevik.linkcloud2.R;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.bravevik.linkcloud2.SMSManager.SMSender;
import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Termini;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;

import es.dmoral.toasty.Toasty;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

public class MenuPers extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static copy of the application context, set in onCreate; the delayed keyguard check in
     * onStop and the SMS text builder read it, so both need onCreate to have run.
     */
    public static Context appContext;

    private ViewGroup dynamicLayoutContainer;
    private Toolbar toolbar;
    SharedPreferences firstStart;
    SharedPreferences.Editor editStart;
    private SharedPreferences togglePers;
    private SharedPreferences visiblePers;
    private SharedPreferences imp;
    private SharedPreferences sessione;
    private SharedPreferences.Editor editorVisPers;
    private SharedPreferences.Editor editorSessione;
    private SharedPreferences.Editor editorPers;

    /**
     * Rows from SQL for the current getNr value; a row's index here is the position baked into its
     * send button, so the list order must match the order the rows were added.
     */
    private List<SQL.Pers> comando = new ArrayList<>();
    int nstat = 0;
    /**
     * Running index handed to addDynamicLayout; starting at 0 and counting up keeps each row's
     * "headerPers" tag and position equal to its index in comando.
     */
    int count_pers = 0;
    Library lb = new Library();
    private boolean ricordami = false;

    public String utente;
    private TextView nome_u;
    public String tel;
    public String[] dettagli;
    public String nr;
    public String last_status;

    int npers;
    private SharedPreferences.Editor editorImp;
    NavigationView navigationView;

    FloatingActionButton fabCloud;
    FloatingActionButton fabRefresh;

    SQL db;

    @Override
    protected void onDestroy() {
        // Stores the destroy time in whole seconds as a string; onResume parses it back and treats
        // the session as expired 120 seconds later.
        super.onDestroy();
        sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
        editorSessione = sessione.edit();
        editorSessione.putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000));
        editorSessione.apply();
    }

    @Override
    protected void onStop() {
        // The SQL handle is opened and closed inside this method, so nothing stays open while the
        // activity is stopped.
        super.onStop();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            if (ricordami == false) {
                // Waits one second and then asks the keyguard whether the device is locked; a lock
                // seen in that window sets the "Logout" flag that onResume checks, and only when
                // the remember option is off.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                                if( myKM.inKeyguardRestrictedInputMode()) {
                                    // Uses editorSessione, which myAsyncTak creates, so this
                                    // relies on that setup having run before the activity stops.
                                    editorSessione.putBoolean("Logout", true);
                                    editorSessione.apply();
                                }
                            }
                        }, 1000
                );
            }
        } catch (Exception e) {
            Log.e("SESSION", "Sessione non inizializzata");
        }
        finally {
            db.close();
        }
    }

    @Override
    protected void onResume() {
        // Decides on every resume whether the user must sign in again; none of this applies when
        // the remember option is enabled.
        super.onResume();
        try {
            db = new SQL(getApplicationContext());
            ricordami = db.checkRememberEnabled();
            sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
            String lastSession = sessione.getString("Sessione", "");
            Boolean logout = sessione.getBoolean("Logout", false);
            // A missing timestamp becomes 0, so any current clock value counts as expired; e.g. a
            // stored 1000 and a current 1150 gives 1000 + 120 < 1150, which redirects.
            Integer lastSessionInt = lastSession.isEmpty() ? 0 : Integer.parseInt(lastSession);
            if (ricordami == false) {
                // Any of three conditions starts Accesso: no stored session time, a stored time
                // more than 120 seconds old, or the "Logout" flag raised by onStop or by the
                // logout menu entries.
                if (lastSession == "" || lastSessionInt + 120 < System.currentTimeMillis() / 1000 || logout == true) {
                    Intent intent = new Intent(getApplicationContext(), Accesso.class);
                    // Opened from the application context rather than the activity, which is why
                    // the new-task flag is set.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            // Any failure in the session check, such as an unparsable timestamp, is only logged
            // and the activity stays shown.
            Log.e("SESSION", "Sessione non inizializzata");
        }
        finally {
            db.close();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only views and listeners are set up here; preferences, data and rows are loaded by
        // AddTask afterwards, so fields such as editorPers are still null at the end of this
        // method.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sms);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appContext = getApplicationContext();
        setSupportActionBar(toolbar);

        npers = 0;

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        dynamicLayoutContainer = (ViewGroup) findViewById(R.id.dynamicLayoutContainer);
        // Hides the fixed set of drawer entries before the data is read; myAsyncTak later hides
        // more entries depending on what SQL reports.
        hideMenus();



        final SQL dbNotice = new SQL(this);
        boolean noticeEnabled = dbNotice.checkNoticeEnabled();
        // The notice dialog appears on each launch until the user confirms it with the "don't ask
        // again" box ticked.
        if (noticeEnabled != true) {
            new MaterialDialog.Builder(this)
                    .title(R.string.dialog_title_attention)
                    .content(R.string.content_notice)
                    .positiveText(R.string.dialog_pos_conferma)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Any button closes the dialog, but the choice is saved to SQL only
                            // when the box is ticked; an unticked close leaves the notice enabled
                            // for the next start.
                            boolean checked = dialog.isPromptCheckBoxChecked();
                            if (checked) {
                                dbNotice.Notice(dialog.isPromptCheckBoxChecked());
                            }

                        }
                    })
                    .checkBoxPromptRes(R.string.dont_ask_again, false, null)
                    .show();

        }
        dbNotice.close();

        // Starts the row loading; the real work is posted back to the UI thread because it creates
        // views.
        new MenuPers.AddTask().execute();
    }

    /**
     * Adds one header and its expandable body to the container for a command; count is the row's
     * index in comando, and a null title falls back to the command label followed by that index,
     * e.g. index 2 gives the label plus " 2".
     */
    public void addDynamicLayout(String title, int count, String optText, boolean warn) {
        boolean isChecked = false;
        if (title == null) {
            title = getString(R.string.comand) + " " + String.valueOf(count);
        }
        // The title also serves as the key under which the expanded state is remembered, so two
        // rows with the same title share one saved state.
        final String key = title;
        final ExpansionHeader expansionHeader = createExpansionHeader(count, title);
        dynamicLayoutContainer.addView(expansionHeader, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final ExpansionLayout expansionLayout = createExpansionLayout(count, optText);
        dynamicLayoutContainer.addView(expansionLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        expansionLayout.addListener(new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                // Each expand or collapse writes the state synchronously with commit, so the next
                // rebuild of the list can restore it.
                editorPers.putBoolean(key, expansionHeader.isExpanded());
                editorPers.commit();
            }
        });

        // togglePers is created in myAsyncTak; this method is therefore only safe to call after
        // that runnable has set the preferences up.
        isChecked = togglePers.getBoolean(title, false);
        if (isChecked) {
            // The click is posted so it runs after the header is attached and wired to its layout;
            // a simulated tap then reopens a row the user had left expanded.
            findViewById(R.id.lay_sms).findViewWithTag("headerPers" + count).post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.lay_sms).findViewWithTag("headerPers" + count).performClick();
                }
            });
        }

        // Linking header and layout is what makes a tap on the header toggle the body.
        expansionHeader.setExpansionLayout(expansionLayout);

        // With warn false the row is built and its state restored but both views stay gone; the
        // only call in this class passes true.
        if (warn != true) {
            expansionLayout.setVisibility(View.GONE);
            expansionHeader.setVisibility(View.GONE);
        }
    }

    private void hideScenari() {
        NavigationView hidden = (NavigationView) findViewById(R.id.nav_view);
        MenuItem do_hidden_scenari = hidden.getMenu().findItem(R.id.nav_scenari);
        do_hidden_scenari.setVisible(false);
    }

    private void hideNotifiche() {
        NavigationView hidden = (NavigationView) findViewById(R.id.nav_view);
        MenuItem do_hidden_notifiche = hidden.getMenu().findItem(R.id.nav_notslist);
        do_hidden_notifiche.setVisible(false);
    }

    private void hideVideoLink() {
        NavigationView hidden = (NavigationView) findViewById(R.id.nav_view);
        MenuItem do_hidden_tvcc = hidden.getMenu().findItem(R.id.nav_tvcc);
        do_hidden_tvcc.setVisible(false);
    }

    /**
     * Unlike the other hide helpers, this one tolerates the item being absent from the drawer
     * menu.
     */
    private void hideTechInp() {
        NavigationView hidden = (NavigationView) findViewById(R.id.nav_view);
        MenuItem do_hidden_ingressi_tecnici = hidden.getMenu().findItem(R.id.nav_ingressi_tecnici);
        if (do_hidden_ingressi_tecnici != null) do_hidden_ingressi_tecnici.setVisible(false);
    }

    /**
     * Looks each item up by id and calls setVisible on it without a null check, so every listed id
     * must exist in the drawer menu.
     */
    private void hideMenus() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        NavigationView hidden = navigationView;
        MenuItem do_hidden_programmi = hidden.getMenu().findItem(R.id.nav_programmi);
        do_hidden_programmi.setVisible(false);
        MenuItem do_hidden_ingressi = hidden.getMenu().findItem(R.id.nav_ingressi);
        do_hidden_ingressi.setVisible(false);
        MenuItem do_hidden_domotica = hidden.getMenu().findItem(R.id.nav_domotica);
        do_hidden_domotica.setVisible(false);
        MenuItem do_hidden_scenari = hidden.getMenu().findItem(R.id.nav_scenari);
        do_hidden_scenari.setVisible(false);
        MenuItem do_hidden_storico = hidden.getMenu().findItem(R.id.nav_storico);
        do_hidden_storico.setVisible(false);
        MenuItem do_hidden_eventi = hidden.getMenu().findItem(R.id.nav_eventi);
        do_hidden_eventi.setVisible(false);
        MenuItem do_hidden_gestsys = hidden.getMenu().findItem(R.id.nav_gestSys);
        do_hidden_gestsys.setVisible(false);
        MenuItem do_hidden_rubrica = hidden.getMenu().findItem(R.id.nav_rubrica);
        do_hidden_rubrica.setVisible(false);
    }

    /**
     * Builds the 48 dp tall body of a row holding one send button; textOpt is the row's index into
     * comando and decides which command is sent.
     */
    private ExpansionLayout createExpansionLayout(int textOpt, String optionalText) {
        // Creating a new ExpansionLayout programmatically
        ExpansionLayout expansionLayout = new ExpansionLayout(this);

        // Creating an item to add in the ExpansionLayout
        LinearLayout liveItem = new LinearLayout(this);
        liveItem.setOrientation(LinearLayout.HORIZONTAL);

        expansionLayout.addView(liveItem, ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp(48));

        ImageButton send = new ImageButton(this);
        send.setBackgroundResource(R.drawable.ic_command_send);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Button size is chosen from raw screen pixels with the first matching branch winning;
        // e.g. 1080x1920 fails the first test and gets 500x500, 720x1280 gets 325x325, and a
        // screen matching no branch, such as 1200x1800, keeps the default size from addView.
        if (width >= 1400 && height >= 2000){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(700, 700);
            send.setLayoutParams(layoutParams);
        } else if (width >= 1000 && height >= 1700){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(500, 500);
            send.setLayoutParams(layoutParams);
        } else if (width < 1000 && height < 1900 && width >= 700 && height >= 1000){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(325, 325);
            send.setLayoutParams(layoutParams);
        } else if (width < 700 && height < 1000){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(215, 215);
            send.setLayoutParams(layoutParams);
        }


        LinearLayout itemContainer = new LinearLayout(this);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        itemContainer.setBackgroundColor(Color.parseColor("#EEEEEE"));

        // Zero width with weight 1 lets the grey container take all the row's width, and centering
        // it horizontally places the button in the middle.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        itemContainer.setLayoutParams(lp);
        itemContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // Copied into a final local so the click listener below can capture the row's index.
        final int position = textOpt;
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuPers.this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.confirm_send_command));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SMSender tempSms = new SMSender();
                                // The SMS text comes from SMSender using the command text of this
                                // row plus the "Pers" kind and the row index; all other arguments
                                // are null.
                                String text = tempSms.getSMSText(comando.get(position).Comando(), "Pers", String.valueOf(position), null, null, null, null, null, null, null, null, null, appContext);
                                try{
                                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                    // The recipient is tel with a "+" prefix, given both in the
                                    // smsto URI and as the "address" extra so SMS apps that read
                                    // either get it.
                                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode("+"+tel)));
                                    smsIntent.putExtra("address", "+"+tel);
                                    smsIntent.putExtra("sms_body", text);

                                    PackageManager pm = getPackageManager();
                                    List<ResolveInfo> appsList = pm.queryIntentActivities(smsIntent, 0);

                                    // Every app whose package name contains "sms" overwrites the
                                    // target, so the last match in the query result is used; with
                                    // no match the intent resolves through the system as usual.
                                    for (int i = 0; i < appsList.size(); i++) {
                                        ResolveInfo info = appsList.get(i);
                                        String packageName = info.activityInfo.packageName;
                                        if(packageName.contains("sms")){
                                            smsIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                                        }

                                    }

                                    // Started for a result under MENU_PERS_ACTIVITY; a missing SMS
                                    // app or any other failure here is only logged.
                                    startActivityForResult(smsIntent, MENU_PERS_ACTIVITY);
                                } catch (Exception e) {
                                    Log.e("error", "error on sms intent");
                                }

                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

            }
        });

        itemContainer.addView(send);

        liveItem.addView(itemContainer);

        return expansionLayout;
    }

    /**
     * Request code shared by the SMS launch in createExpansionLayout and the check in
     * onActivityResult.
     */
    static final int MENU_PERS_ACTIVITY = 31;

    /**
     * Only writes log lines; the value read into sms is not used afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (requestCode == MENU_PERS_ACTIVITY){
            Intent i = getIntent();
            String sms = i.getStringExtra("sms");
            Log.e("Result", "onActivityREs");
        }
        Log.e("Result", "onActivityREs 2");
    }


    /**
     * Builds the clickable header of a row; textInHeader is the row index used for its tag and
     * title id, and nome is the command name used for lookups, edits and deletion.
     */
    private ExpansionHeader createExpansionHeader(int textInHeader, String nome) {
        final ExpansionHeader expansionHeader = new ExpansionHeader(MenuPers.this);
        // getColor(int) exists only from API 23, so older devices keep the header's default
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            expansionHeader.setBackgroundColor(getColor(R.color.head_no_stat));
        }

        expansionHeader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Long press opens quick settings for this command with the name and command text
                // prefilled; saving or deleting rewrites SQL and restarts the screen through
                // Library.Restart.
                MaterialDialog dialog = new MaterialDialog.Builder(MenuPers.this)
                        .title(getString(R.string.fast_settings) + " " + nome.toUpperCase())
                        .customView(R.layout.settings_pers, true)
                        .positiveText(R.string.save)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                EditText txtNome = (EditText) dialog.findViewById(R.id.txtModifyName);
                                EditText txtComando = (EditText) dialog.findViewById(R.id.txtModifyText);
                                // Both fields must be non-empty; otherwise an error toast shows
                                // and nothing is written.
                                if (txtNome.getText().toString().equals("") || txtComando.getText().toString().equals("")) {
                                    Toasty.error(getApplicationContext(), getText(R.string.empty_inputs), Toast.LENGTH_LONG).show();
                                } else {
                                    SQL db_update = new SQL(getApplicationContext());
                                    // The old name nome identifies the row to update together with
                                    // nr, so renaming works because the lookup uses the value the
                                    // header was built with.
                                    db_update.updateCustomCommand(txtNome.getText().toString(), txtComando.getText().toString(), nr, nome);
                                    db_update.close();
                                    lb.Restart(getApplicationContext(), "Pers");
                                }

                            }
                        })
                        .show();

                // The custom view exists only after show(), which is why the fields are looked up
                // and filled after the dialog is displayed.
                final EditText txtNome = (EditText) dialog.findViewById(R.id.txtModifyName);
                final EditText txtComando = (EditText) dialog.findViewById(R.id.txtModifyText);
                SQL db_comm = new SQL(getApplicationContext());
                List<SQL.Pers> comData = db_comm.getCustomComandoFromName(nome);
                db_comm.close();
                // Takes the first row returned for the name, so the query must return at least one
                // row; with duplicate names only the first one's values are shown.
                txtNome.setText(comData.get(0).Nome());
                txtComando.setText(comData.get(0).Comando());

                FButton delete = (FButton) dialog.findViewById(R.id.btnDeletePers);

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        new MaterialDialog.Builder(MenuPers.this)
                                .title(getString(R.string.sure_delete) + " " + nome.toUpperCase() + "?")
                                .positiveText(R.string.dialog_pos_conferma)
                                .negativeText(R.string.cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        SQL db_del = new SQL(getApplicationContext());
                                        // Deletes by name only, so every command sharing this name
                                        // is passed to the same delete call.
                                        db_del.deletePersCommand(nome);
                                        lb.Restart(getApplicationContext(), "Pers");
                                    }
                                })
                                .show();
                    }
                });

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        expansionHeader.setPadding(pxFromDp(16), pxFromDp(8), pxFromDp(16), pxFromDp(8));

        // Creating icon for the ExpansionHeader
        ImageView indicator = new AppCompatImageView(this);
        indicator.setImageResource(R.drawable.ic_expansion_header_indicator_grey_24dp);
        RelativeLayout layoutTemp = new RelativeLayout(this);

        expansionHeader.addView(layoutTemp, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutTemp.addView(indicator, indicatorParams);

        //creating title for the ExpansionHeader
        TextView title = new TextView(this);
        String findString;

        // A display name can be overridden in the "visiblePers" preferences under the key name + "
        // CUSTOM " + nr; e.g. name "GATE" with nr 123 looks up "GATE CUSTOM 123".
        findString = nome + " CUSTOM " + nr;
        if (visiblePers.contains(findString)) {
            title.setText(visiblePers.getString(findString, nome).toUpperCase());
        } else {
            title.setText(nome.toUpperCase());
        }

        // This tag is how addDynamicLayout finds the header again to restore its expanded state,
        // so both must use the same "headerPers" + index form.
        expansionHeader.setTag("headerPers" + textInHeader);
        // Ids start at 1000 plus the row index, so each title in the list gets a distinct id.
        title.setId(1000 + textInHeader);
        title.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lparams.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lparamsdue = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lparams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutTemp.addView(title, lparams);

        expansionHeader.setExpansionHeaderIndicator(indicator);

        return expansionHeader;
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a closed drawer lets the activity handle back
        // normally.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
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
        // Items are hidden by position, so these indexes depend on the item order in the menu_sm
        // resource; reordering it hides different entries.
        MenuItem modifyUser = menu.getItem(3);
        modifyUser.setVisible(false);
        MenuItem modifyPassword = menu.getItem(4);
        modifyPassword.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opened on every menu selection but used only by the logout branch.
        SQL db_logout = new SQL(this);
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            // Records this screen's name in the "ultima_activity" preferences before opening
            // settings and finishing this activity.
            editorImp.putString("ultima_activity", "MenuPers");
            editorImp.apply();
             startActivity(i);
            finish();
        }
        if (id == R.id.add_system) {
            Intent i = new Intent(getApplicationContext(), SelezioneCentrale.class);
            i.putExtra("aggiunta_centrale", true);
            startActivity(i);
            finish();
        }

        // Logs out in SQL, opens Accesso and sets the "Logout" flag that makes onResume force a
        // new sign-in if this screen comes back.
        if (id == R.id.logout) {
            db_logout.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getApplicationContext(), Accesso.class);
            startActivity(i);
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
            finish();

        }

        if (id == R.id.change_system) {
            // Library performs the system switch with both the application context and this
            // activity.
            lb.changeSystem(appContext, MenuPers.this);

        }


        // The branches are separate ifs, not else-ifs; ids are distinct so at most one matches,
        // and every selection still reaches the superclass call.
        if (id == R.id.change_to_cloud_it) {
            Intent ic = new Intent(getApplicationContext(), MenuProgCloud.class);
            ic.putExtra("aggiunta_centrale", true);
            ic.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(ic);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts dp to pixels with the screen density and truncates; e.g. 48 dp at density 2.75
     * gives 132 px, and 16 dp at 1.5 gives 24 px.
     */
    private int pxFromDp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Every navigation branch that opens another screen also finishes this one, so drawer entries
     * replace the current screen rather than stacking on it.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        SQL db_nav = new SQL(this);
        int id = item.getItemId();

        if (id == R.id.nav_programmi) {
            // The programs entry is hidden by hideMenus; if it is shown, it only reports that the
            // user is already here.
            Toast.makeText(this, getText(R.string.already_here), Toast.LENGTH_SHORT).show();

        } else if (id == R.id.nav_ingressi) {
            Intent in = new Intent(getApplicationContext(), MenuIng.class);
            startActivity(in);
            finish();

        } else if (id == R.id.nav_domotica) {
            Intent in = new Intent(getApplicationContext(), MenuDom.class);
            startActivity(in);
            finish();
        } else if (id == R.id.nav_gestione) {
            Intent i = new Intent(getApplicationContext(), ImpostazioniActivity.class);
            editorImp.putString("ultima_activity", "MenuPers");
            editorImp.apply();
            startActivity(i);
            finish();

        } else if (id == R.id.nav_logout) {
            db_nav.Logout();
            Toast.makeText(this, getText(R.string.logout_msg), Toast.LENGTH_SHORT).show();
            Intent in = new Intent(getApplicationContext(), Accesso.class);
            startActivity(in);
            finish();
            editorSessione.putBoolean("Logout", true);
            editorSessione.apply();
        } else if (id == R.id.nav_storico) {
            Intent in = new Intent(getApplicationContext(), Storico.class);
            startActivity(in);
            finish();
        } else if (id == R.id.nav_termini) {
            Intent in = new Intent(getApplicationContext(), Termini.class);
            startActivity(in);
            finish();
        } else if (id == R.id.nav_scenari) {
            Intent in = new Intent(getApplicationContext(), Scenari.class);
            startActivity(in);
            finish();
        } else if (id == R.id.nav_eventi) {
            Intent in = new Intent(getApplicationContext(), Eventi.class);
            startActivity(in);
            finish();
        } else if (id == R.id.nav_rubrica) {
            Intent in = new Intent(getApplicationContext(), Rubrica.class);
            startActivity(in);
            finish();
        } else if (id == R.id.nav_tvcc) {
            Intent in = new Intent(getApplicationContext(), VideoLink.class);
            startActivity(in);
            finish();
        } else if (id == R.id.nav_notslist) {
            Intent in = new Intent(getApplicationContext(), NotificationsList.class);
            startActivity(in);
            finish();
        } else if (id == R.id.nav_guida) {
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.ask_reset_tutorial))
                    .positiveText(getString(R.string.dialog_pos_conferma))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Clearing the whole "firstStart" file resets every one-time tutorial
                            // flag, including "menuPers", so the tutorials read their default true
                            // and show again.
                            SharedPreferences guide = MenuPers.this.getSharedPreferences("firstStart", Context.MODE_PRIVATE);
                            SharedPreferences.Editor reset = guide.edit();
                            reset.clear();
                            reset.apply();
                        }
                    })
                    .show();
        }

        // Reached for every item, including the guide dialog branch, so the drawer always closes
        // after a selection.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }




    /**
     * Holds a command name and its command text; Param returns the command text.
     */
    public class Pers {
        protected String nome;
        protected String comando;

        public Pers(String Nome, String Comando) {
            nome = Nome;
            comando = Comando;
        }

        public String Nome() {
            return nome;
        }

        public String Param() {
            return comando;
        }
    }

    /**
     * Used only to move the setup off onCreate; doInBackground posts myAsyncTak's work to the UI
     * thread and returns at once.
     */
    public class AddTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // myAsyncTak only queues a runnable, so this returns before any setup has run.
            myAsyncTak();
            return null;
        }

        /**
         * The setup runnable was queued on the main thread before doInBackground returned, so it
         * runs before this callback and firstStart, editStart and fabRefresh are already set here.
         */
        @Override
        protected void onPostExecute(String result) {
            // A missing "menuPers" flag counts as true, so the tutorial on the add button appears
            // on first use and after the guide reset clears the file.
            if (firstStart.getBoolean("menuPers", true)) {
                TapTargetSequence sequence = new TapTargetSequence(MenuPers.this);
                sequence.continueOnCancel(true);
                sequence.targets(
                        TapTarget.forView(fabRefresh, getString(R.string.add), getString(R.string.desc_spot_add)).outerCircleColor(R.color.bravevik).outerCircleAlpha(0.96f).targetCircleColor(R.color.white)
                                .titleTextSize(20).titleTextColor(R.color.white).descriptionTextSize(20)
                                .descriptionTextColor(R.color.white).textColor(R.color.white)
                                .textTypeface(Typeface.SANS_SERIF).drawShadow(true).tintTarget(false)
                                .transparentTarget(false).targetRadius(40).id(1)
                );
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
                // The flag is cleared as soon as the sequence starts, so the tutorial shows only
                // once even if the user cancels it.
                editStart.putBoolean("menuPers", false);
                editStart.apply();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Posts the screen setup to the UI thread; this runs view creation, preference setup and SQL
     * reads all on the main thread.
     */
    private void myAsyncTak() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SQL db = new SQL(MenuPers.this);
                // When getTC does not return "Pers" the MenuProg screen is started and this
                // activity finishes.
                if (db.getTC().equals("Pers") == false) {
                    Intent intent = new Intent(getApplicationContext(), MenuProg.class);
                    startActivity(intent);
                    finish();
                }
                // Creates every preferences handle and editor the other methods use; the expansion
                // states live in the "toogleProg" file and display names in "visiblePers".
                firstStart = getSharedPreferences("firstStart", Context.MODE_PRIVATE);
                editStart = firstStart.edit();
                togglePers = getSharedPreferences("toogleProg", Context.MODE_PRIVATE);
                editorPers = togglePers.edit();
                visiblePers = getSharedPreferences("visiblePers", Context.MODE_PRIVATE);
                editorVisPers = visiblePers.edit();
                imp = getSharedPreferences("ultima_activity", Context.MODE_PRIVATE);
                editorImp = imp.edit();
                sessione = getSharedPreferences("Session", Context.MODE_PRIVATE);
                editorSessione = sessione.edit();

                if (toolbar != null) {
                    // The toolbar was set as the action bar in onCreate, so a non-null toolbar
                    // means getSupportActionBar has one to title.
                    getSupportActionBar().setTitle(getString(R.string.commands));
                }


                // The cloud button is hidden while the second floating button is turned into the
                // add-command button.
                fabCloud = (FloatingActionButton) findViewById(R.id.fab);
                fabCloud.hide();

                fabRefresh = (FloatingActionButton) findViewById(R.id.fabStat);
                fabRefresh.setImageResource(R.drawable.ic_add_black_24dp);

                CoordinatorLayout.LayoutParams p = new CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.END|Gravity.BOTTOM;
                // These margins are raw pixels, not dp, so they look larger on low-density screens
                // than on high-density ones.
                p.setMargins(48, 48, 48, 48);
                fabRefresh.setLayoutParams(p);

                fabRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MaterialDialog dialog = new MaterialDialog.Builder(MenuPers.this)
                                .customView(R.layout.add_command, false)
                                .title(R.string.add_command)
                                .positiveText(R.string.save)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        EditText txtNomeComando = (EditText) dialog.findViewById(R.id.txtNomeComando);
                                        EditText txtComando = (EditText) dialog.findViewById(R.id.txtComando);
                                        if (txtNomeComando.getText().toString().equals("") || txtComando.getText().toString().equals("")) {
                                            Toasty.error(MenuPers.this, getText(R.string.empty_inputs), Toast.LENGTH_LONG).show();
                                        } else {
                                            SQL db_pers = new SQL(getApplicationContext());
                                            // Name and command are trimmed before saving, but the
                                            // empty check above uses the untrimmed text, so input
                                            // of spaces only passes it.
                                            db_pers.insert_command_pers(nr, txtNomeComando.getText().toString().trim(), txtComando.getText().toString().trim(), db_pers.getTC());
                                            db_pers.close();
                                            lb.Restart(getApplicationContext(), "Pers");
                                            Toasty.success(MenuPers.this, getText(R.string.add_success), Toast.LENGTH_LONG).show();

                                        }

                                    }
                                })
                                .show();

                    }
                });

                // The same getNr value is kept as nr for SQL lookups and as tel for the SMS
                // recipient.
                nr = db.getNr();
                dettagli = db.getDetailsTC(nr);
                utente = db.getUserName();
                comando = db.getCustomComando(nr);
                tel = db.getNr();
                npers = db.getCountComandsPers(nr);
                last_status = db.getStat(nr);


                // The scenarios entry is hidden only when SQL reports no scenarios; the technical
                // inputs, notifications and video entries are hidden always.
                if (db.hasScenariTC() == 0)
                    hideScenari();
                hideTechInp();
                hideNotifiche();
                hideVideoLink();
                db.close();
                // A null list from SQL adds no rows; otherwise each command gets a row whose index
                // equals count_pers, which starts at 0 for a new activity.
                for (int i = 0; comando != null && i < comando.size(); i++) {
                    addDynamicLayout(comando.get(i).Nome(), count_pers, null, true);
                    count_pers++;
                }
                try {
                    // The drawer header shows the user name and the active system joined with
                    // getTC; any failure here only prints a stack trace and the list stays usable.
                    View headerView = navigationView.getHeaderView(0);
                    nome_u = (TextView) headerView.findViewById(R.id.lblNameUser);
                    nome_u.setText(utente);

                    SQL db_conn = new SQL(getApplicationContext());


                    TextView txtCentraleNav = (TextView) headerView.findViewById(R.id.txtCentraleNav);
                    txtCentraleNav.setText(db_conn.getActiveSystem() + " - " + db_conn.getTC());
                    db_conn.close();


                } catch (Exception E) {
                    E.printStackTrace();
                }

            }
        });
    }

}
