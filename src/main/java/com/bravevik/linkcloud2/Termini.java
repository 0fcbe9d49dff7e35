/*
 * Shows a dialog with three buttons, each opening a web page in a FinestWebView browser with the
 * same title, colours, progress bar and animations. On back press it routes to the last menu
 * screen. onCreate reads the mode and the last screen name from shared preferences before building
 * the dialog, and onBackPressed uses them to pick the activity to start, then finishes. The
 * activity sets no layout of its own, so the dialog is the only content it puts up.
 */
package com.bravevik.linkcloud2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.Menu.Gestione;
import com.bravevik.linkcloud2.Menu.MenuDom;
import com.bravevik.linkcloud2.Menu.MenuIng;
import com.bravevik.linkcloud2.Menu.MenuPers;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.Menu.NotificationsList;
import com.bravevik.linkcloud2.Menu.Scenari;
import com.bravevik.linkcloud2.Menu.Storico;
import com.bravevik.linkcloud2.Menu.TechInp;
import com.bravevik.linkcloud2.cloudinterface.MenuDomCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuFogCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuIngCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.bravevik.linkcloud2.cloudinterface.ScenariCloud;
import com.bravevik.linkcloud2.cloudinterface.SysStatCloud;
import com.thefinestartist.finestwebview.FinestWebView;

public class Termini extends Activity{

    private WebView mWebview;
    private SharedPreferences imp;
    private SharedPreferences.Editor editorImp;
    /**
     * Name of the screen to return to. Unlike the settings screen, here only the preference sets
     * it and no intent extra can override it.
     */
    private String ultima_activity;
    private SharedPreferences.Editor editorSessione;
    private SharedPreferences currentmode;
    /**
     * Read once in onCreate, defaulting to SMS. Any value containing SMS picks the SMS table in
     * onBackPressed.
     */
    private String selectedmode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentmode = getSharedPreferences("currentmode", MODE_PRIVATE);
        selectedmode = currentmode.getString("currentmode", "SMS");
        imp = getSharedPreferences("ultima_activity", MODE_PRIVATE);
        editorImp = imp.edit();
        ultima_activity = imp.getString("ultima_activity", "");

        // The positive, negative and neutral buttons carry the privacy, conditions and SMS privacy
        // labels, and each opens its own page.
        new MaterialDialog.Builder(this)
                .title(R.string.terms_cond)
                .positiveText(R.string.privacy)
                .negativeText(R.string.cond)
                .neutralText(R.string.SMSprivacy)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The three builders differ only in the page address, so a styling change
                        // must be made in all three.
                        new FinestWebView.Builder(Termini.this).titleDefault(Termini.this.getString(R.string.terms)).toolbarScrollFlags(5).gradientDivider(false).iconDisabledColorRes(R.color.gray).progressBarHeight(DipPixelHelper.getPixel(Termini.this, 3)).backPressToClose(false).showIconBack(false).disableIconClose(true).showUrl(false).setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit).show("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID");

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        new FinestWebView.Builder(Termini.this).titleDefault(Termini.this.getString(R.string.terms)).toolbarScrollFlags(5).gradientDivider(false).iconDisabledColorRes(R.color.gray).progressBarHeight(DipPixelHelper.getPixel(Termini.this, 3)).backPressToClose(false).showIconBack(false).disableIconClose(true).showUrl(false).setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit).show("https://cloud.vendor.example/cof_ita.html");
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        new FinestWebView.Builder(Termini.this).titleDefault(Termini.this.getString(R.string.terms)).toolbarScrollFlags(5).gradientDivider(false).iconDisabledColorRes(R.color.gray).progressBarHeight(DipPixelHelper.getPixel(Termini.this, 3)).backPressToClose(false).showIconBack(false).disableIconClose(true).showUrl(false).setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit).show("https://cloud.vendor.example/sms_en.html");

                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        if (selectedmode.contains("SMS")){
            int case_value = 0;
            // Programmi, Storico, Gestione and NotificationsList appear in both tables. An SMS
            // name met in cloud mode, or the reverse, falls to the default.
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

                default:
                    case_value = -1;
                    break;
            }
            // Each branch starts its target and finishes this activity, and -1 opens MenuProg.
            switch (case_value) {
                case 0:
                    startActivity(new Intent(getApplicationContext(), MenuProg.class));
                    finish();
                    break;
                case 1:
                    startActivity(new Intent(getApplicationContext(), MenuIng.class));
                    finish();
                    break;
                case 2:
                    startActivity(new Intent(getApplicationContext(), MenuDom.class));
                    finish();
                    break;
                case 3:
                    startActivity(new Intent(getApplicationContext(), Scenari.class));
                    finish();
                    break;
                case 4:
                    startActivity(new Intent(getApplicationContext(), Storico.class));
                    finish();
                    break;
                case 5:
                    startActivity(new Intent(getApplicationContext(), MenuPers.class));
                    finish();
                    break;
                case 6:
                    startActivity(new Intent(getApplicationContext(), TechInp.class));
                    finish();
                    break;
                case 7:
                    startActivity(new Intent(getApplicationContext(), Gestione.class));
                    finish();
                    break;
                case 8:
                    startActivity(new Intent(getApplicationContext(), NotificationsList.class));
                    finish();
                    break;
                default:
                    startActivity(new Intent(getApplicationContext(), MenuProg.class));
                    finish();
                    break;
            }
        } else {
            int case_value = 0;
            // Slots 1, 2, 3 and 5 expect names with the Cloud suffix, and MenuFogCloud takes slot
            // 6; for example ScenariCloud gives 3 and opens the ScenariCloud activity.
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

                default:
                    case_value = -1;
                    break;
            }
            // Slots 5 and 6 open SysStatCloud and MenuFogCloud here, and the fallback is
            // MenuProgCloud.
            switch (case_value) {
                case 0:
                    startActivity(new Intent(getApplicationContext(), MenuProgCloud.class));
                    finish();
                    break;
                case 1:
                    startActivity(new Intent(getApplicationContext(), MenuIngCloud.class));
                    finish();
                    break;
                case 2:
                    startActivity(new Intent(getApplicationContext(), MenuDomCloud.class));
                    finish();
                    break;
                case 3:
                    startActivity(new Intent(getApplicationContext(), ScenariCloud.class));
                    finish();
                    break;
                case 4:
                    startActivity(new Intent(getApplicationContext(), Storico.class));
                    finish();
                    break;
                case 5:
                    startActivity(new Intent(getApplicationContext(), SysStatCloud.class));
                    finish();
                    break;
                case 6:
                    startActivity(new Intent(getApplicationContext(), MenuFogCloud.class));
                    finish();
                    break;
                case 7:
                    startActivity(new Intent(getApplicationContext(), Gestione.class));
                    finish();
                    break;
                case 8:
                    startActivity(new Intent(getApplicationContext(), NotificationsList.class));
                    finish();
                    break;
                default:
                    startActivity(new Intent(getApplicationContext(), MenuProgCloud.class));
                    finish();
                    break;
            }
        }
    }
}
