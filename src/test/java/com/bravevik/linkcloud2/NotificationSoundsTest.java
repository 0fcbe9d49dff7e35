/*
 * Pins the two resource numbers that MyFirebaseMessagingService writes as literals to
 * R.raw.nessuno and R.raw.beep. It also checks that each one, opened through an android.resource
 * URI, starts with a WAV header.
 */
package com.bravevik.linkcloud2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class NotificationSoundsTest {

    /** MyFirebaseMessagingService names its two fixed sounds by number: both must open a WAV. */
    @Test
    public void fixedSoundNumbersOpenTheirRawSounds() throws Exception {
        // Generated ids can change when raw resources are added or renamed, so these equalities
        // catch a literal number that no longer matches.
        assertEquals(2131689509, R.raw.nessuno);
        assertEquals(2131689476, R.raw.beep);
        Context ctx = RuntimeEnvironment.getApplication();
        for (String nr : new String[]{"2131689509", "2131689476"}) {
            // try-with-resources closes each stream. A number with no resource makes
            // openInputStream throw and fails the test.
            try (InputStream in = ctx.getContentResolver().openInputStream(
                    Uri.parse("android.resource://" + ctx.getPackageName() + "/" + nr))) {
                byte[] head = new byte[4];
                assertEquals(4, in.read(head));
                // WAV files open with the four ASCII bytes "RIFF".
                assertEquals("RIFF", new String(head, "US-ASCII"));
            }
        }
    }
}
