/*
 * Shared helpers for the app's screens: they start and clear a pulse animation, relaunch a menu
 * activity chosen by name, check and request SMS and phone-state permissions, and hash a string to
 * MD5 hex. The header methods map a 1-based position to a child index through getIndex, recolor
 * that child and rewrite the status suffix of a TextView whose id is the position plus 1000. Which
 * suffixes they use depends on the calling activity's simple class name. changeSystem and
 * changeSystemCloud open a single-choice dialog listing the user's systems from SQL. Its positive
 * button makes the chosen system active and relaunches a programs menu; its negative button
 * deletes a system that is not active, if at least two exist, after a password check or, when SQL
 * reports fingerprint enabled, through showFingerPrint. Dialog callbacks open a fresh SQL
 * instance, because the builder method closes its own instance right after showing the dialog.
 */
package com.bravevik.linkcloud2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.kevalpatel2106.fingerprintdialog.AuthenticationCallback;
import com.kevalpatel2106.fingerprintdialog.FingerprintDialogBuilder;
import com.bravevik.linkcloud2.Menu.MenuDom;
import com.bravevik.linkcloud2.Menu.MenuIng;
import com.bravevik.linkcloud2.Menu.MenuPers;
import com.bravevik.linkcloud2.Menu.MenuProg;
import com.bravevik.linkcloud2.Menu.Rubrica;
import com.bravevik.linkcloud2.Menu.Scenari;
import com.bravevik.linkcloud2.cloudinterface.MenuDomCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuIngCloud;
import com.bravevik.linkcloud2.cloudinterface.MenuProgCloud;
import com.bravevik.linkcloud2.cloudinterface.ScenariCloud;

import es.dmoral.toasty.Toasty;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance can serve many calls: its only mutable field is the fingerprint builder, and
 * methods that show dialogs take the Activity they draw on as a parameter.
 */
public class Library {

    /**
     * Request code passed to requestPermissions; the grant results reach the activity's
     * onRequestPermissionsResult carrying this value, 1.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Builder of the most recent fingerprint prompt, replaced on every showFingerPrint call.
     */
    FingerprintDialogBuilder dialogBuilder;

    /**
     * Starts the pulse animation from the app's anim resources on v; stopLoading is the matching
     * call to end the effect.
     */
    public void Loading(View v, Context ctx) {

        // A fresh Animation is loaded on each call, so several views can pulse independently.
        final Animation animationPulse = AnimationUtils.loadAnimation(ctx, R.anim.pulse);
        v.startAnimation(animationPulse);

    }

    /**
     * Counterpart of Loading: it removes the animation attached to v.
     */
    public void stopLoading(View v, Context ctx) {

        v.setAnimation(null);
    }

    /**
     * Launches the menu activity named by act; for example "IngressiCloud" starts MenuIngCloud and
     * "Pers" starts MenuPers. A name that matches none of the ten cases starts nothing. act must
     * not be null, because equals is called on it.
     */
    public void Restart(Context ctx, String act) {

        if (act.equals("Programmi")) {
            Intent intent = new Intent(ctx,MenuProg.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
            // context, which is not an Activity; Android rejects such a start without the flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("ProgrammiCloud")) {
            Intent intent = new Intent(ctx,MenuProgCloud.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("Ingressi")) {
            Intent intent = new Intent(ctx,MenuIng.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("IngressiCloud")) {
            Intent intent = new Intent(ctx,MenuIngCloud.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("Uscite")) {
            Intent intent = new Intent(ctx,MenuDom.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("UsciteCloud")) {
            Intent intent = new Intent(ctx,MenuDomCloud.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("Scenari")) {
            Intent intent = new Intent(ctx,Scenari.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("ScenariCloud")) {
            Intent intent = new Intent(ctx,ScenariCloud.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("Pers")) {
            Intent intent = new Intent(ctx,MenuPers.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }else if (act.equals("Rubrica")) {
            Intent intent = new Intent(ctx,Rubrica.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Returns true only when both SEND_SMS and READ_PHONE_STATE are granted; if either one is
     * missing the result is false.
     */
    public boolean checkPermission(Context ctx) {
        int result = ContextCompat.checkSelfPermission(ctx,Manifest.permission.SEND_SMS);
        int result1 = ContextCompat.checkSelfPermission(ctx,Manifest.permission.READ_PHONE_STATE);

        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the five SMS and phone-state permissions unless the rationale check returns true,
     * in which case nothing is requested. The answer arrives later, asynchronously, in act's
     * onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
     */
    public void requestPermission(Activity act) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(act,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
        }else {
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.BROADCAST_SMS,
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_PHONE_STATE},PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Returns the MD5 digest of pass as 32 lowercase hex characters. It returns an empty string
     * when pass is null, or when the algorithm is unavailable after the stack trace is printed.
     */
    public static String md5(String pass ) {
        String hashtext = "";
        if(pass != null) {

            try {
                MessageDigest m = MessageDigest.getInstance("MD5");

                // getBytes uses the platform default charset, so the hashed bytes, and therefore
                // the hex result, depend on that charset for non-ASCII text.
                m.update(pass.getBytes());

                byte[] digest = m.digest();
                StringBuilder hexString = new StringBuilder();
                for (byte b : digest) {
                    // Masking with 0xFF turns the signed byte into 0..255; without it a byte of -1
                    // would print as ffffffff instead of ff.
                    String hex = Integer.toHexString(b & 0xFF);
                    // Left-pads to two digits so every byte adds exactly two characters; for
                    // example 10 gives "a" and then "0a", keeping the total at 32.
                    while (hex.length() < 2)
                        hex = "0" + hex;
                    hexString.append(hex);
                }
                hashtext = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return hashtext;
    }

    /**
     * Updates the header for 1-based position pos. uscita is three-state: null means alarm, true
     * means on, false means off. The background color follows that state, and the label's suffix
     * is swapped for the one matching the state. Each text block below is guarded by the calling
     * activity's simple class name, so only the block for that screen edits the text.
     */
    public void changeHeader(int pos, Boolean uscita, ViewGroup vg, Context ctx, Activity act) {

        // getIndex maps the position to a child index; for example pos 3 gives child 4. If the
        // group has no child there, getChildAt returns null and the whole update is skipped.
        int index = getIndex(pos);
        View view = vg.getChildAt(index);

        if (view !=null) {
            // Below API 23 the background is left unchanged, while the text update below still
            // runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (uscita == null){
                    view.setBackgroundResource(R.color.head_stat_allarm);
                } else if (uscita) {
                    view.setBackgroundResource(R.color.head_stat_on);
                } else {
                    view.setBackgroundResource(R.color.head_stat_off);
                }
            }

            // The simple class name, for example "MenuProg" or "SysStatCloud", selects which
            // suffix family the blocks below apply.
            String pageAct = act.getClass().getSimpleName();

            // act must contain a TextView with id pos+1000; findViewById returns null otherwise,
            // and the getText calls below would then throw.
            TextView newtxt = (TextView) act.findViewById(pos+1000);

            // Alarm on the program screen: both the activated and the deactivated program suffixes
            // are removed before the alarm suffix is appended, so the label ends without a program
            // on/off suffix.
            if ((uscita == null)&&(pageAct.equals("MenuProg"))){

                if (newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_prog))){
                    newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.disactivated_prog),""));
                }
                if (newtxt.getText().toString().contains(ctx.getString(R.string.activated_prog))){
                    newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.activated_prog),""));
                }

                newtxt.setText(newtxt.getText() + ctx.getString(R.string.alarm_menu));
            }else {
                if (uscita != null) {
                    if ((uscita) && (pageAct.equals("MenuProg"))) {

                        // The contains check turns a repeated true update into a no-op, so the
                        // activated suffix is never appended twice; the opposite suffix is
                        // stripped first so only one state is shown.
                        if (!newtxt.getText().toString().contains(ctx.getString(R.string.activated_prog))) {

                            if (newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_prog))) {
                                newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.disactivated_prog), ""));
                            }

                            newtxt.setText(newtxt.getText() + ctx.getString(R.string.activated_prog));

                        }
                    } else if ((!uscita) && (pageAct.equals("MenuProg"))) {

                        // Mirror of the true case: nothing happens if the label is already
                        // deactivated, otherwise the activated suffix is replaced by the
                        // deactivated one.
                        if (!newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_prog))) {
                            if (newtxt.getText().toString().contains(ctx.getString(R.string.activated_prog))) {
                                newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.activated_prog), ""));
                            }
                            newtxt.setText(newtxt.getText() + ctx.getString(R.string.disactivated_prog));

                        }
                    }
                }
            }
            // Same pattern as the MenuProg block with the input strings; the alarm suffix string
            // is the same one the program screen appends.
            if ((uscita == null)&&(pageAct.equals("MenuIng"))){


                if (newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_ing))){
                    newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.disactivated_ing),""));
                }
                if (newtxt.getText().toString().contains(ctx.getString(R.string.activated_ing))){
                    newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.activated_ing),""));
                }

                newtxt.setText(newtxt.getText() + ctx.getString(R.string.alarm_menu));
            }else {
                if (uscita != null) {
                    if ((uscita) && (pageAct.equals("MenuIng"))) {

                        if (!newtxt.getText().toString().contains(ctx.getString(R.string.activated_ing))) {

                            if (newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_ing))) {
                                newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.disactivated_ing), ""));
                            }

                            newtxt.setText(newtxt.getText() + ctx.getString(R.string.activated_ing));

                        }
                    } else if ((!uscita) && (pageAct.equals("MenuIng"))) {

                        if (!newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_ing))) {
                            if (newtxt.getText().toString().contains(ctx.getString(R.string.activated_ing))) {
                                newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.activated_ing), ""));
                            }
                            newtxt.setText(newtxt.getText() + ctx.getString(R.string.disactivated_ing));

                        }
                    }
                }
            }
            // For MenuDom and Scenari a null uscita changes only the background; their text is
            // edited just for true or false.
            if (uscita != null) {
                if ((uscita) && (pageAct.equals("MenuDom"))) {

                    // Skips when the activated output suffix is already present; otherwise the
                    // deactivated one is removed and the activated one appended.
                    if (!newtxt.getText().toString().contains(ctx.getString(R.string.activated_dom))) {

                        if (newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_dom))) {
                            newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.disactivated_dom), ""));
                        }

                        newtxt.setText(newtxt.getText() + ctx.getString(R.string.activated_dom));

                    }
                } else if ((!uscita) && (pageAct.equals("MenuDom"))) {

                    if (!newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_dom))) {
                        if (newtxt.getText().toString().contains(ctx.getString(R.string.activated_dom))) {
                            newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.activated_dom), ""));
                        }
                        newtxt.setText(newtxt.getText() + ctx.getString(R.string.disactivated_dom));

                    }
                }
            }
            // Same on/off swap as the MenuDom block, using the scenario strings.
            if (uscita != null) {
                if ((uscita) && (pageAct.equals("Scenari"))) {

                    if (!newtxt.getText().toString().contains(ctx.getString(R.string.activated_scen))) {

                        if (newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_scen))) {
                            newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.disactivated_scen), ""));
                        }

                        newtxt.setText(newtxt.getText() + ctx.getString(R.string.activated_scen));

                    }
                } else if ((!uscita) && (pageAct.equals("Scenari"))) {

                    if (!newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_scen))) {
                        if (newtxt.getText().toString().contains(ctx.getString(R.string.activated_scen))) {
                            newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.activated_scen), ""));
                        }
                        newtxt.setText(newtxt.getText() + ctx.getString(R.string.disactivated_scen));

                    }
                }
            }
            // OK, KO and excluded label the technical cells (3..10), not the panel and communication cells
            if (index > 2) {
                // A null state ends the label with " KO": any excluded, OK or KO suffix is removed
                // first. For example "Line OK" loses " OK" and becomes "Line KO".
                if ((uscita == null) && (pageAct.equals("SysStatCloud"))) {

                    if (newtxt.getText().toString().contains(ctx.getString(R.string.excluded))) {
                        newtxt.setText(newtxt.getText().toString().replace(" " + ctx.getString(R.string.excluded), ""));
                    }
                    if (newtxt.getText().toString().contains(" OK")) {
                        newtxt.setText(newtxt.getText().toString().replace(" OK", ""));
                    }
                    if (newtxt.getText().toString().contains("KO")) {
                        newtxt.setText(newtxt.getText().toString().replace(" KO", ""));
                    }
                    newtxt.setText(newtxt.getText() + " KO");
                } else {
                    if (uscita != null) {
                        if ((uscita) && (pageAct.equals("SysStatCloud"))) {

                            // Skipped when the text already contains "OK" anywhere, so repeating a
                            // true update keeps a single suffix; otherwise the excluded and KO
                            // suffixes are removed and " OK" is appended.
                            if (!newtxt.getText().toString().contains("OK")) {
                                newtxt.setText(newtxt.getText().toString().replace(" OK", ""));
                                if (newtxt.getText().toString().contains(ctx.getString(R.string.excluded))) {
                                    newtxt.setText(newtxt.getText().toString().replace(" " + ctx.getString(R.string.excluded), ""));
                                }
                                if (newtxt.getText().toString().contains(" KO")) {
                                    newtxt.setText(newtxt.getText().toString().replace(" KO", ""));
                                }
                                newtxt.setText(newtxt.getText() + " OK");
                            }
                        } else if ((!uscita) && (pageAct.equals("SysStatCloud"))) {
                            // false swaps any OK or KO suffix for a space plus the excluded
                            // string, unless the excluded string is already present in the label.
                            if (!newtxt.getText().toString().contains(ctx.getString(R.string.excluded))) {
                                if (newtxt.getText().toString().contains(ctx.getString(R.string.excluded))) {
                                    newtxt.setText(newtxt.getText().toString().replace(" " + ctx.getString(R.string.excluded), ""));
                                }
                                if (newtxt.getText().toString().contains("OK")) {
                                    newtxt.setText(newtxt.getText().toString().replace(" OK", ""));
                                }
                                if (newtxt.getText().toString().contains("KO")) {
                                    newtxt.setText(newtxt.getText().toString().replace(" KO", ""));
                                }
                                newtxt.setText(newtxt.getText() + " " + ctx.getString(R.string.excluded));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads three single bits of the packed word Dati.get(pos) and returns them as a value from 0
     * to 7; pos must be a valid index of Dati. The word bits taken are bitPos, bitPos+8 and
     * bitPos+16. For example, with bitPos 0 a word of 0x10101 (bits 0, 8 and 16 set) gives 1|2|4 =
     * 7, while a word with only bit 7 set gives 0.
     */
    public int getItemState(ArrayList<Integer> Dati, int pos, int bitPos){

        // Packs the open, on and output-only flags of the item into bits 0, 1 and 2
        int isOpen = (Dati.get(pos) >> (bitPos));

        int isOn =  (Dati.get(pos) >> (bitPos +7));

        int isOnlyOut = (Dati.get(pos) >> (bitPos +14));
        // The shift counts 0, 7 and 14, followed by the masks 1, 2 and 4, pick word bits bitPos,
        // bitPos+8 and bitPos+16 as result bits 0, 1 and 2.
        return  (isOpen & 1) | ((isOn & 2) | ((isOnlyOut & 4)));
    }

    /**
     * System picker for the cloud screens. ClouAct names the calling screen so the positive button
     * can close the MenuProgCloud websocket before relaunching. Otherwise it follows the same
     * select and delete flow as changeSystem, and its delete callback closes its database at the
     * end.
     */
    public void changeSystemCloud(Context ctx, Activity act, String ClouAct){

        final SQL datasource;
        datasource = new SQL(ctx);

        // Both the enabled and the disabled state map to the same color, so the radio buttons keep
        // one tint whatever their state.
        final ColorStateList colorStateList = new ColorStateList(
                new int[][]{

                        new int[]{ android.R.attr.state_enabled}, //enabled
                        new int[]{-android.R.attr.state_enabled}, //disabled
                },
                new int[] {

                        ContextCompat.getColor(act,R.color.dkazzurro_pastelloso),
                        ContextCompat.getColor(act,R.color.dkazzurro_pastelloso)

                }
        );

        // Used only to fill the dialog and preselect the active entry. The callbacks read the list
        // again from a new SQL instance, because this one is closed once the dialog is shown.
        List<String> items = datasource.getAllSystemsUser();
        final MaterialDialog dialog =    new MaterialDialog.Builder(act)
                .title(R.string.select_system)
                .items(items)
                .backgroundColor(Color.WHITE)
                .titleColor(Color.BLACK)
                .itemsColor(Color.BLACK)
                .choiceWidgetColor(colorStateList)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    // Returning true accepts the tap so the radio selection moves; nothing is
                    // changed until a button is pressed.
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                        return true;
                    }
                })
                .positiveText(R.string.change)
                .negativeText(R.string.delete)
                .cancelable(true)
                .positiveColor(ContextCompat.getColor(act, R.color.dkazzurro_pastelloso))
                .negativeColor(ContextCompat.getColor(act, R.color.dkazzurro_pastelloso))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        SQL datasource;
                        datasource = new SQL(ctx);
                        List<String> items = datasource.getAllSystemsUser();


                        // -1 means no entry is selected, and then neither branch below does
                        // anything.
                        int pos = dialog.getSelectedIndex();
                        // Picking the system that is already active only shows a notice; no
                        // restart happens.
                        if (pos != -1 && items.get(pos).equals(datasource.getActiveSystem())) {
                            Toasty.info(ctx, ctx.getString(R.string.already_selected), Toast.LENGTH_LONG).show();
                        } else {
                            if (dialog.getSelectedIndex() != -1) {

                                // The system is marked selected first; then the app mode is read
                                // and the database closed before any activity is started.
                                datasource.Selected(items.get(pos));

                                int mode = datasource.getFirstAppMode();

                                datasource.close();

                                // Only on the MenuProgCloud screen is the open websocket closed,
                                // with 1000, the WebSocket normal-closure code, and the GUI
                                // rebuilt before the restart.
                                if (ClouAct == "MenuProgCloud"){
                                    MenuProgCloud _Progcloud = (MenuProgCloud) act;
                                    if (_Progcloud.wsConnection != null) {

                                        _Progcloud.wsConnection.close(1000,"");
                                        _Progcloud.initGUI();
                                    }

                                } if (ClouAct == "MenuIngCloud"){
                                    MenuIngCloud _Inglcloud = (MenuIngCloud) act;
                                } if (ClouAct == "MenuDomCloud"){
                                    MenuDomCloud _Domcloud = (MenuDomCloud) act;
                                } if (ClouAct == "ScenariCloud"){
                                    ScenariCloud _Scencloud = (ScenariCloud) act;
                                }

                                // A mode of 0 relaunches the local programs menu; any other value
                                // relaunches the cloud one.
                                if (mode == 0){

                                    Restart(ctx,"Programmi");
                                }else {
                                    Restart(ctx,"ProgrammiCloud");
                                }
                            }
                        }
                    }
                })

                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        SQL datasource;
                        datasource = new SQL(ctx);
                        final List<String> centrali = datasource.getAllSystemsUser();

                        // pos indexes the freshly read list centrali, which the nested delete
                        // callbacks also capture.
                        int pos = dialog.getSelectedIndex();
                        // Deletion needs at least two systems: with exactly one a warning is
                        // shown, and with an empty list nothing happens.
                        if (centrali.size()>1) {
                            // The active system cannot be deleted; the user gets a warning and
                            // must switch to another system first.
                            if (pos != -1 && centrali.get(pos).equals(datasource.getActiveSystem())) {
                                Toasty.warning(act.getBaseContext(), act.getBaseContext().getText(R.string.change_sys_delete), Toast.LENGTH_LONG, true).show();
                            } else {
                                if (pos != -1) {

                                    // When fingerprint is not enabled, deletion is guarded by the
                                    // account password in a confirm dialog; otherwise deleteSys
                                    // opens the fingerprint prompt.
                                    if (!datasource.checkFingerEnabled()) {

                                        MaterialDialog idiologo = new MaterialDialog.Builder(act)
                                                .customView(R.layout.confirm_delete, false)
                                                .title(R.string.delete_sys)
                                                .positiveText(R.string.dialog_pos_conferma)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                        SQL datasource;
                                                        datasource = new SQL(ctx);
                                                        EditText pass = (EditText) dialog.findViewById(R.id.confirm_delete_pass);
                                                        String email = datasource.getEmail();
                                                        // The typed password is trimmed and checked together
                                                        // with the stored email. Only on a match is the
                                                        // system's tC looked up through its number and the
                                                        // system deleted; a mismatch shows an error and
                                                        // deletes nothing.
                                                        if (datasource.checkUser(email, pass.getText().toString().trim())) {
                                                            String tC = datasource.getTCfromNr(datasource.getSysNrFromName(centrali.get(pos)));
                                                            datasource.deleteSys(centrali.get(pos), tC);
                                                            Toasty.info(act.getBaseContext(), act.getBaseContext().getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                                                        } else {

                                                            Toasty.error(act.getBaseContext(), act.getBaseContext().getString(R.string.wrong_pass), Toast.LENGTH_LONG).show();
                                                        }

                                                        datasource.close();

                                                    }
                                                })
                                                .show();

                                        // The eye and password views are looked up on the dialog
                                        // returned by show(), which holds the inflated
                                        // confirm_delete layout.
                                        final TextView eyePass = (TextView) idiologo.findViewById(R.id.passDeleteEye);
                                        final EditText pass = (EditText) idiologo.findViewById(R.id.confirm_delete_pass);
                                        eyePass.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Compares the whole input type with the
                                                // visible-password value. When they are equal, the
                                                // field is masked again with the text class plus the
                                                // password variation; any other value, including the
                                                // layout's starting type, makes this tap show the
                                                // text.
                                                if (pass.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {

                                                    pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                                    eyePass.setBackgroundResource(R.drawable.ic_visibility_black_18dp);
                                                } else {
                                                    eyePass.setBackgroundResource(R.drawable.ic_visibility_off_black_18dp);
                                                    pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                                }
                                            }
                                        });
                                    } else {
                                        deleteSys(centrali.get(pos), act, ctx);
                                    }
                                }
                            }
                        } else {

                            if (centrali.size() ==1){

                                Toasty.warning(act.getBaseContext(), act.getBaseContext().getText(R.string.alert_delete_1), Toast.LENGTH_LONG, true).show();

                            }
                        }

                        // Closes the instance opened by this callback; the nested password
                        // callback opens and closes its own.
                        datasource.close();
                    }
                })
                .show();

        // The active system is preselected; if it is not found in the list, index 0 stays
        // selected.
        int selected = 0;

        String Active  = datasource.getActiveSystem();

        for (int i=0;i<items.size();i++) {

            if (items.get(i).equals(Active)){
                selected=i;
                break;

            }
        }
        // The selection is set after show(), on the built dialog, because the builder started with
        // no selection (-1).
        dialog.setSelectedIndex(selected);

        datasource.close();
    }


    /**
     * System picker used outside the cloud screens: the positive button makes the chosen system
     * active and restarts the programs menu that matches the app mode. The negative button deletes
     * a system that is not active, but only when at least two exist, after a password or
     * fingerprint check.
     */
    public void changeSystem(Context ctx, Activity act){

        final SQL datasource;
        datasource = new SQL(ctx);

        final ColorStateList colorStateList = new ColorStateList(
                new int[][]{

                        new int[]{ android.R.attr.state_enabled}, //enabled
                        new int[]{-android.R.attr.state_enabled}, //disabled
                },
                new int[] {

                        ContextCompat.getColor(act,R.color.dkazzurro_pastelloso),
                        ContextCompat.getColor(act,R.color.dkazzurro_pastelloso)

                }
        );

        List<String> items = datasource.getAllSystemsUser();
        // Single-choice list of system names; the dialog can be dismissed by tapping outside it,
        // since it is cancelable.
        final MaterialDialog dialog =    new MaterialDialog.Builder(act)
                .title(R.string.select_system)
                .items(items)
                .backgroundColor(Color.WHITE)
                .titleColor(Color.BLACK)
                .itemsColor(Color.BLACK)
                .choiceWidgetColor(colorStateList)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                        return true;
                    }
                })
                .positiveText(R.string.change)
                .negativeText(R.string.delete)
                .cancelable(true)
                .positiveColor(ContextCompat.getColor(act, R.color.dkazzurro_pastelloso))
                .negativeColor(ContextCompat.getColor(act, R.color.dkazzurro_pastelloso))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        SQL datasource;
                        datasource = new SQL(ctx);
                        List<String> items = datasource.getAllSystemsUser();


                        // The chosen position is matched against the freshly read list; -1 means
                        // nothing is selected and the press does nothing.
                        int pos = dialog.getSelectedIndex();
                        if (pos != -1 && items.get(pos).equals(datasource.getActiveSystem())) {
                            Toasty.info(ctx, ctx.getString(R.string.already_selected), Toast.LENGTH_LONG).show();
                        } else {
                            if (dialog.getSelectedIndex() != -1) {

                                // Marks the chosen system active and reads the mode before the
                                // database is closed and the restart begins.
                                datasource.Selected(items.get(pos));

                                int mode = datasource.getFirstAppMode();
                                datasource.getTC();

                                datasource.close();

                                // A mode of 0 restarts the local programs menu and any other value
                                // the cloud one, as in changeSystemCloud.
                                if (mode == 0){

                                    Restart(ctx,"Programmi");
                                } else {
                                    Restart(ctx,"ProgrammiCloud");
                                }
                            }
                        }
                    }
                })

                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        SQL datasource;
                        datasource = new SQL(ctx);
                        final List<String> centrali = datasource.getAllSystemsUser();

                        int pos = dialog.getSelectedIndex();
                        // Needs two or more systems; with exactly one a warning is shown, and with
                        // none nothing happens.
                        if (centrali.size()>1) {
                            if (pos != -1 && centrali.get(pos).equals(datasource.getActiveSystem())) {
                                Toasty.warning(act.getBaseContext(), act.getBaseContext().getText(R.string.change_sys_delete), Toast.LENGTH_LONG, true).show();
                            } else {
                                if (pos != -1) {

                                    // Uses the password dialog when fingerprint is off, and the
                                    // fingerprint prompt through deleteSys when it is on.
                                    if (!datasource.checkFingerEnabled()) {

                                        MaterialDialog idiologo = new MaterialDialog.Builder(act)
                                                .customView(R.layout.confirm_delete, false)
                                                .title(R.string.delete_sys)
                                                .positiveText(R.string.dialog_pos_conferma)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                        SQL datasource;
                                                        datasource = new SQL(ctx);
                                                        EditText pass = (EditText) dialog.findViewById(R.id.confirm_delete_pass);
                                                        String email = datasource.getEmail();
                                                        // Only a matching email and trimmed password lead to
                                                        // deleteSys in SQL, with the tC obtained from the
                                                        // system's number.
                                                        if (datasource.checkUser(email, pass.getText().toString().trim())) {
                                                            String tC = datasource.getTCfromNr(datasource.getSysNrFromName(centrali.get(pos)));
                                                            datasource.deleteSys(centrali.get(pos), tC);
                                                            Toasty.info(act.getBaseContext(), act.getBaseContext().getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                                                        } else {

                                                            Toasty.error(act.getBaseContext(), act.getBaseContext().getString(R.string.wrong_pass), Toast.LENGTH_LONG).show();
                                                        }

                                                        datasource.close();

                                                    }
                                                })
                                                .show();

                                        // Wires the show/hide password toggle on the confirm
                                        // dialog, in the same way as the cloud variant.
                                        final TextView eyePass = (TextView) idiologo.findViewById(R.id.passDeleteEye);
                                        final EditText pass = (EditText) idiologo.findViewById(R.id.confirm_delete_pass);
                                        eyePass.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // An exact match with the visible-password type
                                                // means the text is showing, so the tap hides it;
                                                // any other type makes the tap reveal it.
                                                if (pass.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {

                                                    pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                                    eyePass.setBackgroundResource(R.drawable.ic_visibility_black_18dp);
                                                } else {
                                                    eyePass.setBackgroundResource(R.drawable.ic_visibility_off_black_18dp);
                                                    pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                                }
                                            }
                                        });
                                    } else {
                                        deleteSys(centrali.get(pos), act, ctx);
                                    }
                                }
                            }
                        } else {

                            if (centrali.size() ==1){

                                Toasty.warning(act.getBaseContext(), act.getBaseContext().getText(R.string.alert_delete_1), Toast.LENGTH_LONG, true).show();

                            }
                        }
                    }
                })
                .show();

        // Preselects the active system in the list, falling back to index 0 when it is absent.
        int selected = 0;

        String Active  = datasource.getActiveSystem();

        for (int i=0;i<items.size();i++) {

            if (items.get(i).equals(Active)){
                selected=i;
                break;

            }
        }
        dialog.setSelectedIndex(selected);

        datasource.close();
    }

    /**
     * Starts the fingerprint-confirmed deletion of sysName. It returns 1 once the prompt has been
     * requested and -1 if that threw, for example when act is not an AppCompatActivity. The
     * deletion itself happens later in the prompt's callback, so 1 does not mean the system is
     * already gone.
     */
    private int deleteSys(final String sysName, Activity act, final Context ctx) {

        int rtnValue = -1;
        try {

            showFingerPrint(act, ctx, sysName);
            rtnValue = 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtnValue;
    }

    /**
     * Shows a fingerprint prompt whose callback deletes sysName on success. When the user cancels
     * the prompt, it falls back to the same password confirm dialog used when fingerprint is
     * disabled. A failed match only shows an error toast, and the error, help, not-supported and
     * no-enrolled callbacks do nothing.
     */
    private void showFingerPrint(final Activity act, final Context ctx, final String sysName) {

        AuthenticationCallback authenticationCallback = new AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded() {

                SQL datasource;

                datasource = new SQL(ctx);
                // Same two-step lookup as the password path: the system number comes from the
                // name, then tC from the number, before deletion.
                String tC = datasource.getTCfromNr(datasource.getSysNrFromName(sysName));
                datasource.deleteSys(sysName, tC);
                datasource.close();

                Toasty.info(act.getBaseContext(), act.getBaseContext().getString(R.string.delete_success), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationFailed() {
                Toasty.error(act.getBaseContext(), act.getBaseContext().getString(R.string.fingerprint_wrong), Toast.LENGTH_LONG).show();
            }

            @Override
            public void authenticationCanceledByUser() {

                // Password fallback: the same confirm_delete layout and check as in the picker
                // methods, tied to sysName instead of a list position.
                MaterialDialog idiologo = new MaterialDialog.Builder(act)
                        .customView(R.layout.confirm_delete, false)
                        .title(R.string.delete_sys)
                        .positiveText(R.string.dialog_pos_conferma)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                SQL datasource;
                                datasource = new SQL(ctx);
                                EditText pass = (EditText) dialog.findViewById(R.id.confirm_delete_pass);
                                String email = datasource.getEmail();
                                if (datasource.checkUser(email, pass.getText().toString().trim())) {
                                    String tC = datasource.getTCfromNr(datasource.getSysNrFromName(sysName));
                                    datasource.deleteSys(sysName, tC);
                                    Toasty.info(act.getBaseContext(), act.getBaseContext().getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                                } else {

                                    Toasty.error(act.getBaseContext(), act.getBaseContext().getString(R.string.wrong_pass), Toast.LENGTH_LONG).show();
                                }

                                datasource.close();

                            }
                        })
                        .show();

                final TextView eyePass = (TextView) idiologo.findViewById(R.id.passDeleteEye);
                final EditText pass = (EditText) idiologo.findViewById(R.id.confirm_delete_pass);
                eyePass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same toggle rule as the other confirm dialogs: masked again only when
                        // the type exactly equals the visible-password value.
                        if (pass.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {

                            pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            eyePass.setBackgroundResource(R.drawable.ic_visibility_black_18dp);
                        } else {
                            eyePass.setBackgroundResource(R.drawable.ic_visibility_off_black_18dp);
                            pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        }
                    }
                });
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {

            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

            }

            @Override
            public void fingerprintAuthenticationNotSupported() {

            }

            @Override
            public void hasNoFingerprintEnrolled() {

            }

        };

        SQL datasource;

        datasource = new SQL(ctx);
        // The user's name is read and the database closed before the prompt is built; the name
        // prefixes the subtitle text.
        String name = datasource.getUserName();
        datasource.close();
        dialogBuilder = new FingerprintDialogBuilder(act)
                .setTitle(R.string.delete_sys)
                .setSubtitle(name + act.getString(R.string.finger_pp))
                .setDescription(R.string.confirm_delete_finger)
                .setNegativeButton(R.string.use_pass);

        // act must be an AppCompatActivity, since the prompt is shown through its support fragment
        // manager; any other Activity makes the cast throw ClassCastException, which deleteSys
        // catches.
        dialogBuilder.show(((AppCompatActivity) act).getSupportFragmentManager(), authenticationCallback);


    }

    /**
     * Header update for the all-programs view. uscita is an int: 1 means activated, 0 means
     * deactivated, and any other value means partial. The child and label are located as in
     * changeHeader, but no activity-name check is made.
     */
    public void changeHeaderAllprog(int pos, int uscita, ViewGroup vg, Context ctx, Activity act) {

        int index = getIndex(pos);
        View view = vg.getChildAt(index);

        if (view !=null) {
            // Any nonzero uscita colors the header as on, but only 1 gives the activated text; for
            // example 2 gives an on background with the partial suffix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (uscita != 0){
                    view.setBackgroundResource(R.color.head_stat_on);
                } else {
                    view.setBackgroundResource(R.color.head_stat_off);
                }
            }

            TextView newtxt = (TextView) act.findViewById(pos+1000);

            if (uscita == 1){

                // Skips when the label is already activated; otherwise at most one old suffix,
                // deactivated or else partial, is removed before the activated one is appended.
                if (!newtxt.getText().toString().contains(ctx.getString(R.string.activated_progs))){

                    if (newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_progs))){
                        newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.disactivated_progs),""));
                    }else if (newtxt.getText().toString().contains(ctx.getString(R.string.partial_prog))) {
                        newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.partial_prog), ""));
                    }
                    newtxt.setText(newtxt.getText() + ctx.getString(R.string.activated_progs));

                }
            } else if (uscita == 0) {

                // Skips when already deactivated; otherwise the activated or else the partial
                // suffix is removed, then the deactivated one appended.
                if (!newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_progs))){
                    if (newtxt.getText().toString().contains(ctx.getString(R.string.activated_progs))){
                            newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.activated_progs),""));
                    }else if (newtxt.getText().toString().contains(ctx.getString(R.string.partial_prog))){
                        newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.partial_prog),""));
                    }
                    newtxt.setText(newtxt.getText() + ctx.getString(R.string.disactivated_progs));

                }
            }else {

                // Every other value, for example 2 or -1, shows the partial suffix, replacing an
                // activated or else a deactivated one, unless it is already present.
                if (!newtxt.getText().toString().contains(ctx.getString(R.string.partial_prog))) {

                    if (newtxt.getText().toString().contains(ctx.getString(R.string.activated_progs))) {
                        newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.activated_progs), ""));
                    } else if (newtxt.getText().toString().contains(ctx.getString(R.string.disactivated_progs))) {
                        newtxt.setText(newtxt.getText().toString().replace(ctx.getString(R.string.disactivated_progs), ""));
                    }

                    newtxt.setText(newtxt.getText() + ctx.getString(R.string.partial_prog));
                }

            }
        }
    }

    /**
     * Maps a 1-based position to a child index. Every pos of 1 or more gives 2*pos-2, for example
     * 1→0, 2→2, 3→4 and 5→8; 0 or a negative pos gives 0.
     */
    public int getIndex(int pos){
        int index = 0;
        if (pos ==1){
            index = pos-1;
        } else if (pos == 2){
            index=pos;
        } else  {
            if (pos > 2) {
                index = pos + (pos - 2);
            } else {
                index=0;
            }
        }
        return index;
    }

    /**
     * True for tags 2, 5, 6 and 7; every other value, including negatives and values above 7,
     * gives false.
     */
    public boolean isToAddToListEnabledProgram(int _tag){

        switch (_tag) {

            case 2:
                return  true;
            case 5:
                return  true;
            case 6:
                return  true;
            case 7:
                return  true;
            default:return  false;
        }
    }

    /**
     * Only tag 7, the value with all three low bits set, returns true.
     */
    public boolean isToAddToListInAlarmInput(int _tag){

        switch (_tag) {
            case 7:
                return  true;
            default:return  false;
        }
    }

    /**
     * Only tag 3, bits 0 and 1 set and bit 2 clear, returns true.
     */
    public boolean isToAddToListInAlarmMemInput(int _tag){

        switch (_tag) {

            case 3:
                return  true;
            default:return  false;
        }
    }

    /**
     * True for 1 and 5, the values from 0 to 7 with bit 0 set and bit 1 clear.
     */
    public boolean isToAddToListOpenInput(int _tag){

        switch (_tag) {

            case 1:
                return  true;
            case 5:
                return  true;
            default:return  false;
        }
    }

    /**
     * True for 0 and 2, the values from 0 to 7 with bits 0 and 2 both clear.
     */
    public boolean isToAddToListExcludedInput(int _tag){

        switch (_tag) {

            case 0:
                return  true;
            case 2:
                return  true;
            default:return  false;
        }
    }

}
