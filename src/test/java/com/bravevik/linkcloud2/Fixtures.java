package com.bravevik.linkcloud2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bravevik.linkcloud2.Registrazione.GestionePredefinita;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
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

    /** Idles the main looper until done holds or 10 s pass (an AsyncTask's posted work). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return;
        }
    }

    /** Taps "yes" on the latest confirmation (an AlertDialog). */
    public static void yes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the next SMS handed to the phone's SMS app, checked to go to +nr; other starts are skipped. */
    public static String sms(String nr) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if ("smsto".equals(i.getScheme())) {
                assertEquals("+" + nr, i.getData().getSchemeSpecificPart());
                return i.getStringExtra("sms_body");
            }
        }
        return null;
    }
}
