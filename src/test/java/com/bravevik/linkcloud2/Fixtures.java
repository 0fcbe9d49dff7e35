package com.bravevik.linkcloud2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniActivity;
import com.bravevik.linkcloud2.Impostazioni.ImpostazioniFragment;
import com.bravevik.linkcloud2.Impostazioni.Notifiche;
import com.bravevik.linkcloud2.Menu.CloudLogin;
import com.bravevik.linkcloud2.Registrazione.GestionePredefinita;
import com.bravevik.linkcloud2.Registrazione.SelezioneCentrale;
import com.hbb20.CountryCodePicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.MessageDigest;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a user and systems stored the way registration stores them, and a session. */
public class Fixtures {

    public static final String SALT = "ABCDEFGHIJ12345678";

    /** The salted SHA-512 hex that Registrazione passes on as "pass". */
    public static String hash(String password) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(SALT.getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest(password.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The user row as Registrazione writes it: the salt first, then the salted SHA-512 hash. */
    public static void registerUser(Context ctx, String email, String password) throws Exception {
        SQL sql = new SQL(ctx);
        sql.insert_extra(SALT.getBytes());
        sql.insert_profile("Mario", email, hash(password), 0, null, 0, null, 0);
        sql.close();
    }

    /**
     * The last registration step as InfoCentrale hands it over: on the first call the user
     * (mario@example.com, password "s3cret!") and the seeded tables, then the system, selected.
     */
    public static Intent registration(String name, String type, String nr, String key) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SQL sql = new SQL(ctx);
        boolean first = !sql.checkDataBase();
        sql.close();
        if (first) {
            sql = new SQL(ctx);
            sql.insert_extra(SALT.getBytes());
            sql.close();
        }
        return new Intent(ctx, GestionePredefinita.class)
                .putExtra("name", "Mario").putExtra("email", "mario@example.com").putExtra("pass", hash("s3cret!"))
                .putExtra("finger", false).putExtra("aggiunta_centrale", !first)
                .putExtra("name_system", name).putExtra("system", type).putExtra("nr", nr).putExtra("chiave", key)
                .putExtra("sms_enabled", true).putExtra("cloud_enabled", false);
    }

    /** An SMS system registered through GestionePredefinita. */
    public static void system(String name, String type, String nr, String key) throws Exception {
        Robolectric.buildActivity(GestionePredefinita.class, registration(name, type, nr, key)).create();
    }

    /** A system with SMS and cloud, as CloudRegistration hands it over. */
    public static void cloudSystem(String name, String type, String nr, String key, String code,
                                   String user, String password, String perms) throws Exception {
        Robolectric.buildActivity(GestionePredefinita.class, registration(name, type, nr, key)
                .putExtra("cloud_enabled", true).putExtra("cloud_code", code).putExtra("username_cloud", user)
                .putExtra("password_cloud", password).putExtra("cloud_perms", perms)).create();
    }

    /** A fresh session, as Accesso writes it after a login. */
    public static void login() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Session", 0).edit()
                .putBoolean("Logout", false)
                .putString("Sessione", String.valueOf(System.currentTimeMillis() / 1000)).apply();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper, where Volley, the sockets and posted work deliver, every 50 ms until
     * what gives a value other than null or false, or 30 s pass; gives that value (null or false then).
     */
    public static <T> T await(Callable<T> what) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(50)) {
            idle();
            T value = what.call();
            if (value != null && !Boolean.FALSE.equals(value) || System.currentTimeMillis() > end) return value;
        }
    }

    /** No java.util.Timer thread runs that was not running in before. */
    public static void noNewTimerThread(java.util.Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertTrue(t.getName(), before.contains(t) || !t.getName().startsWith("Timer-"));
    }

    /** As await, failing when the condition does not come to hold. */
    public static void until(Callable<Boolean> condition) throws Exception {
        assertTrue("not reached in time", await(condition));
    }

    /** Taps "yes" on the latest confirmation (an AlertDialog). */
    public static void yes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(DialogAction which) {
        dialog().getActionButton(which).performClick();
        idle();
    }

    /** The view under root that shows text. */
    public static View labelled(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = labelled(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the toolbar's arrow, as the user leaves a screen. */
    public static void back(Activity activity, int toolbar) {
        Toolbar bar = activity.findViewById(toolbar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        idle();
    }

    /** The next activity the app started, skipping intents with neither a component nor data (permission requests). */
    public static Intent next() {
        idle();
        Intent intent;
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null && intent.getData() == null);
        return intent;
    }

    /** The next started screen of that class, waited for; other starts are skipped. */
    public static Intent next(Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i; found[0] == null && (i = next()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The text of the next SMS handed to the phone's SMS app, checked to go to +nr. */
    public static String sms(String nr) {
        Intent intent = next();
        assertEquals("smsto:+" + nr, Uri.decode(intent.getDataString()));
        return intent.getStringExtra("sms_body");
    }

    /** The manifest's launcher activity, started as the phone starts it. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** Picks the model's page in SelezioneCentrale, as the page names it, and taps its select button. */
    public static Intent pick(Intent selezione, String model) {
        SelezioneCentrale sc = Robolectric.buildActivity(SelezioneCentrale.class, selezione).setup().get();
        ViewPager pager = sc.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            View page = sc.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
            if (((TextView) page.findViewById(R.id.nome_centrale)).getText().toString().equals(model)) {
                page.findViewById(R.id.select_SP).performClick();
                return next();
            }
        }
        throw new AssertionError("no page " + model);
    }

    /** Fills InfoCentrale (country +39, the number, the key twice) and taps next. */
    public static Intent fill(Activity ic, String name, String number, String key) {
        ((CountryCodePicker) ic.findViewById(R.id.ccp)).setCountryForPhoneCode(39);
        type(ic, R.id.name_system, name);
        type(ic, R.id.tel_number, number);
        type(ic, R.id.pass_system, key);
        type(ic, R.id.pass_systemR, key);
        ic.findViewById(R.id.btnNextIC).performClick();
        return next();
    }

    /**
     * From the settings of the active SMS system, the notifications entry: CloudLogin, where the
     * user logs in to the cloud account that holds the panel, which associates the panel and
     * opens Notifiche. Returns Notifiche's intent.
     */
    public static Intent loginFromSettings(String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login();
        shadowOf(app).clearNextStartedActivities();
        ImpostazioniActivity settings = Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
        idle();
        ((ImpostazioniFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .findPreference("second_preferencescreen").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudLogin.class.getName(), intent.getComponent().getClassName());
        CloudLogin login = Robolectric.buildActivity(CloudLogin.class, intent).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.pass_cloud_etext)).setText(password);
        login.findViewById(R.id.cloud_login_button).performClick();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Notifiche.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
