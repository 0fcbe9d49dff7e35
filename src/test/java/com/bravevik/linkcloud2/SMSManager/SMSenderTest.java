/*
 * Checks how SMSender fills SMS command templates stored in SQL for panel types that pad numbers
 * differently. Each test stores a selected system with an encrypted key and three templates. The
 * text helper then reads a template back and passes it to getSMSText with the context, from which
 * the key and panel type are taken.
 */
package com.bravevik.linkcloud2.SMSManager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bravevik.linkcloud2.SQL;
import com.bravevik.linkcloud2.Security.StrongAES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSenderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A selected system of the given type whose panel key is stored encrypted, as SQL keeps keys. */
    private void system(String type, String key) {
        // The three elements of the encrypted result go into separate insert_impianto columns:
        // element 0 beside the number, elements 1 and 2 further on.
        String[] enc = StrongAES.encrypt("0123456789abcdef", "fedcba9876543210", key);
        SQL sql = new SQL(ctx);
        sql.insert_impianto("Casa", "391234567", enc[0], type, null, 1, null, null, null,
                enc[1], enc[2], 0, 0, null, null, null, null, null, null, null, null, 0, 0, null);
        sql.insert_comando("Programmi", "COD.PNNN.LL");
        sql.insert_comando("Ingressi", "COD.INNN.C");
        sql.insert_comando("Uscite", "COD.UNNN.C");
        sql.close();
    }

    private String text(String cmd, String p1, String p2, String p3) {
        SQL sql = new SQL(ctx);
        // Element 1 of getComando's result is the template, for example COD.PNNN.LL for Programmi.
        String template = sql.getComando(cmd)[1];
        sql.close();
        return new SMSender().getSMSText(template, cmd, p1, p2, p3, null, null, null, null, null, null, null, ctx);
    }

    @Test
    public void programmiFillsKeyNumberAndState() {
        system("link50", "12345");
        // Worked case: COD.PNNN.LL with key 12345, program 3 and state ON gives 12345.P3.ON, so
        // COD becomes the key and a program number is not padded.
        assertEquals("12345.P3.ON", text("Programmi", "3", "ON", null));
    }

    @Test
    public void ingressiOnCompact2PadsTheInputToTwoDigits() {
        system("compact2", "999");
        assertEquals("999.I07.1", text("Ingressi", "7", null, "1"));
    }

    @Test
    public void superLinkPadsInputsToThreeDigits() {
        system("SuperLink", "12345");
        assertEquals("12345.I005.1", text("Ingressi", "5", null, "1"));
        assertEquals("12345.I042.0", text("Ingressi", "42", null, "0"));
    }

    @Test
    public void linkPanelsPadOutputsToTwoDigitsBelowTenElseToThree() {
        system("Link 8", "12345");
        assertEquals("12345.U07.1", text("Uscite", "7", null, "1"));
        // On Link 8, output 7 becomes 07 and output 42 becomes 042: two digits below ten, three
        // from ten up.
        assertEquals("12345.U042.0", text("Uscite", "42", null, "0"));
    }

    @Test
    public void phoneBookSlotCommandsNeedNoNumberOnTheSuperLink() {
        system("SuperLink", "12345");
        SMSender sender = new SMSender();
        // The slot 04 goes in as the fifth argument and the literal ? or X as the seventh, and no
        // phone number is passed.
        assertEquals("12345.N04.?", sender.getSMSText("COD.NBB.?", "RichiediVoceRubrica", null, null, "04", null, "?", null, null, null, null, null, ctx));
        assertEquals("12345.N04.X", sender.getSMSText("COD.NBB.X", "EliminaVoceRubrica", null, null, "04", null, "X", null, null, null, null, null, ctx));
    }
}
