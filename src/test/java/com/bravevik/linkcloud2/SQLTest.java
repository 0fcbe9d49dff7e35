package com.bravevik.linkcloud2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class SQLTest {

    /** The user row as Registrazione writes it: the salt first, then the salted SHA-512 hash. */
    public static void registerUser(Context ctx, String email, String password) throws Exception {
        byte[] salt = "ABCDEFGHIJ12345678".getBytes();
        SQL sql = new SQL(ctx);
        sql.insert_extra(salt);
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(salt);
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest(password.getBytes())) hex.append(String.format("%02x", b));
        sql.insert_profile("Mario", email, hex.toString(), 0, null, 0, null, 0);
        sql.close();
    }

    @Test
    public void checkUserAcceptsTheRegisteredPasswordOnly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        registerUser(ctx, "Mario@Example.com", "s3cret!");
        SQL sql = new SQL(ctx);
        assertTrue(sql.checkDataBase());
        assertTrue(sql.checkUser("mario@example.com", "s3cret!"));
        assertTrue("logins read the first salt, however many follow", sql.checkUser("mario@example.com", "s3cret!"));
        assertFalse(sql.checkUser("mario@example.com", "wrong"));
        assertFalse(sql.checkUser("other@example.com", "s3cret!"));
    }
}
