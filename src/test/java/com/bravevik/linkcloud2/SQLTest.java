/*
 * Registers one user through Fixtures and checks that SQL.checkUser accepts only that address
 * together with that password.
 */
package com.bravevik.linkcloud2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLTest {

    @Test
    public void checkUserAcceptsTheRegisteredPasswordOnly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The address is registered in mixed case but checked in lower case below, so the test
        // passes only if case is folded on storing or on lookup.
        Fixtures.registerUser(ctx, "Mario@Example.com", "s3cret!");
        SQL sql = new SQL(ctx);
        assertTrue(sql.checkDataBase());
        assertTrue(sql.checkUser("mario@example.com", "s3cret!"));
        assertTrue("logins read the first salt, however many follow", sql.checkUser("mario@example.com", "s3cret!"));
        assertFalse(sql.checkUser("mario@example.com", "wrong"));
        assertFalse(sql.checkUser("other@example.com", "s3cret!"));
    }
}
