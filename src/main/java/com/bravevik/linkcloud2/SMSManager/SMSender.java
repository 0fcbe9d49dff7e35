/*
 * Fills an SMS command template for a device. getSMSText pads numeric parameters to the width each
 * device type expects, then replaces the template's placeholder tokens with parameters and the
 * stored key, choosing the substitutions by cmd. The device type, the key and the Domotec template
 * come from one SQL handle, which is opened at the start and closed just before the return.
 * getDeviceName joins Build.MANUFACTURER and Build.MODEL through capitalize for display.
 */
package com.bravevik.linkcloud2.SMSManager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bravevik.linkcloud2.SQL;

public class SMSender {

    /**
     * The sms parameter is the template and cmd selects the substitutions. When tc is "SuperLink",
     * param1 must parse as an integer for every cmd except the four excluded below, unless it is
     * null (the phone book's slot commands pass none). Integer.valueOf runs before the cmd check,
     * so a non-numeric value throws NumberFormatException.
     */
    public String getSMSText(String sms,String cmd,String param1,String param2,String param3,String param4,String param5,String param6, String param7,String param8, String param9,String param10, Context ctx){
        SQL sql= new SQL(ctx);
        String tc=sql.getTC();
        String key= sql.getChiave(ctx);
        // This is read for every cmd, but only the Domotec* branches use it. They start from
        // element 1 instead of sms, which bypasses the general COD step, so each of them replaces
        // COD with the key itself.
        String[] domotec= sql.getComando("Domotec"); // 1 = stringa comando
        String txtMsg;

        // For these four commands param1 is never parsed or padded. The padding below applies only
        // to numeric slot values.
        if(param1 != null && !cmd.equals("StatoProgrammi") && !cmd.equals("AllProgrammi") && !cmd.equals("DataOraScadenza") && !cmd.equals("CambioNumero")) {
            // SuperLink inputs are padded to three digits, testing the smaller range first: 7
            // becomes 007, 42 becomes 042, and 120 stays 120.
            if (tc.equals("SuperLink") && (Integer.valueOf(param1).intValue() < 10) && cmd.equals("Ingressi"))
                param1 = "00" + param1;
            else if (tc.equals("SuperLink") && (Integer.valueOf(param1).intValue() < 100) && cmd.equals("Ingressi"))
                param1 = "0" + param1;

            // %03d pads to three digits and also normalises a value that is already padded: 5 and
            // 005 both become 005.
            if (cmd.equals("Uscite") && (tc.equals("superlink3_120") || tc.equals("superlink3_240") || tc.equals("superlink3_240p") || tc.equals("link90") || tc.equals("link50"))) {
                Integer outpu_n = Integer.parseInt(param1);
                param1 = String.format("%03d", outpu_n);
            } else if (tc.equals("SuperLink2_120") && cmd.equals("Uscite")) {
                Integer outpu_n = Integer.parseInt(param1);
                param1 = String.format("%03d", outpu_n);
            }

            // Only the first matching branch of this chain runs. For the Link and Combinatore
            // types, an output below 10 gets one zero and an output from 10 to 99 gets one zero
            // too: 5 becomes 05 and 42 becomes 042.
            if (tc.equals("SuperLink") && (Integer.valueOf(param1).intValue() < 10) && cmd.equals("Uscite"))
                param1 = "0" + param1;
            else if ((tc.equals("Link 8") || tc.equals("Link 5") || tc.equals("Link 80") || tc.contains("Combinatore")) && (Integer.valueOf(param1).intValue() < 10) && cmd.equals("Ingressi"))
                param1 = "0" + param1;
            else if ((tc.equals("Link 8") || tc.equals("Link 5") || tc.equals("Link 80") || tc.contains("Combinatore")) && (Integer.valueOf(param1).intValue() < 10) && cmd.equals("Uscite"))
                param1 = "0" + param1;
            else if ((tc.equals("Link 8") || tc.equals("Link 5") || tc.equals("Link 80") || tc.contains("Combinatore")) && (Integer.valueOf(param1).intValue() < 100) && cmd.equals("Uscite"))
                param1 = "0" + param1;
            else if (tc.equals("SuperLink") && cmd.equals("Scenario"))
                param1 = "0" + param1;
            else if (cmd.equals("StoricoCentrale")) {
                // Both values become two digits (3 becomes 03), so param2 must also be numeric for
                // StoricoCentrale.
                if (Integer.valueOf(param1) < 10)
                    param1 = "0" + param1;
                if (Integer.valueOf(param2) < 10)
                    param2 = "0" + param2;
            }
        }

        // This sits outside the null guard above, so compact2 inputs need a non-null numeric
        // param1: 4 becomes 04.
        if(tc.equals("compact2") && cmd.equals("Ingressi"))
            param1= String.format("%02d",Integer.parseInt(param1));

        // String.replace swaps every occurrence, so param3 uses up every COD here and the later
        // key substitution finds none for this command.
        if(cmd.equals("ModCodChiave")) {
            txtMsg = sms.replace("COD", param3);
            txtMsg = txtMsg.replace("NN", param4);
            txtMsg = txtMsg.replace("XXXXXXX", param5);
        }
        else
            txtMsg= sms;

        // The BB slot is filled first. Then every capital X left in the text, not just one,
        // becomes param5.
        if (cmd.equals("RichiediVoceRubrica"))
            txtMsg = txtMsg.replace("BB", param3).replace("X", param5);

        if (cmd.equals("EliminaVoceRubrica"))
            txtMsg = txtMsg.replace("BB", param3);

        txtMsg = txtMsg.replace("COD", key);

        // Order matters here. Every N in the template is replaced before XXX and the fifteen-T
        // text slot, so N letters outside the slot change too.
        if(cmd.equals("TestiRitardoCompact2")) {
            txtMsg = txtMsg.replace("N", param3);
            txtMsg = txtMsg.replace("XXX", param4);
            txtMsg = txtMsg.replace("TTTTTTTTTTTTTTT", param5);
        }

        if(cmd.equals("TestiRitardoCompact2ZB")) {
            txtMsg = txtMsg.replace("N", param3);
            txtMsg = txtMsg.replace("XXX", param4);
            txtMsg = txtMsg.replace("TTTTTTTTTTTTTTT", param5);
        }

        // This works like the two blocks above, except that the slot token is NN, so a lone N
        // elsewhere in the text survives.
        if(cmd.equals("TestiRitardoCompact2ZF")) {
            txtMsg = txtMsg.replace("NN", param3);
            txtMsg = txtMsg.replace("XXX", param4);
            txtMsg = txtMsg.replace("TTTTTTTTTTTTTTT", param5);
        }

        if(cmd.equals("ProgVarieCompact2"))
            txtMsg = txtMsg.replace("BBBBBBBBB", param5);

        if(cmd.equals("ProgTempiCompact2")) {
            txtMsg = txtMsg.replace("AAA", param4);
            txtMsg = txtMsg.replace("BBB", param5);
        }

        if(cmd.equals("ProgGestoreCompact2"))
            txtMsg = txtMsg.replace("GGGGGGGGGGGGG", param5);

        // At most one branch of this chain runs. Programmi through StoricoCentrale fill NNN, NN or
        // CC with the padded param1. Ingressi and Uscite then replace every remaining capital C
        // with param3.
        if(cmd.equals("Programmi"))
            txtMsg= txtMsg.replace("NNN", param1).replace("LL",param2);
        else if(cmd.equals("Ingressi"))
            txtMsg= txtMsg.replace("NNN", param1).replace("C",param3);
        else if(cmd.equals("Uscite"))
            txtMsg= txtMsg.replace("NNN", param1).replace("C", param3);
        else if(cmd.equals("Scenario"))
            txtMsg= txtMsg.replace("NN", param1).replace("A",param2);
        else if(cmd.equals("StoricoCentrale"))
            txtMsg= txtMsg.replace("CC", param1).replace("NN",param2);
        else if(cmd.equals("AllProgrammi"))
            txtMsg= txtMsg + param2;
        else if(cmd.equals("DataOraScadenza")) {
            // param4 is split on the colon. For 08:30, the first HH in segment 1 gets 08 and the
            // second HH gets 30.
            String[] time=param4.split(":");
            String[] smsTxt= txtMsg.split("\\.");
            smsTxt[1]= smsTxt[1].replaceFirst("HH",time[0]);
            smsTxt[1]= smsTxt[1].replaceFirst("HH",time[1]);
            // Slashes are removed from param5 before it fills the DDMMAA slot of segment 2, and
            // param6 fills segment 3 the same way. The template needs at least four dot-separated
            // segments, and only the first four are joined back.
            String date_ins= param5.replaceAll("/", "");
            smsTxt[2] = smsTxt[2].replaceFirst("DDMMAA", date_ins);
            date_ins= param6.replaceAll("/", "");
            smsTxt[3] = smsTxt[3].replaceFirst("DDMMAA", date_ins);
            txtMsg= smsTxt[0] + "." + smsTxt[1] + "." + smsTxt[2] + "." + smsTxt[3];
        } else if(cmd.equals("CambioNumero"))
           txtMsg= txtMsg.replace("CC", param7).replace("TTTTTTTTTT", param3.trim() + param8.trim());
        else if(cmd.equals("DomotecStato"))
            txtMsg= domotec[1].replace("CC","STATO").replace("COMANDO","CENTRALE").replace("COD", key);
        else if(cmd.equals("DomotecAllProg"))
            txtMsg= domotec[1].replace("CC",param2).replace("COMANDO","CENTRALE").replace("COD", key);
        else if(cmd.equals("DomotecProg"))
            txtMsg= domotec[1].replace("CC",param2).replace("COMANDO","AREA "+param1).replace("COD", key);
        else if(cmd.equals("DomotecIng"))
            txtMsg= domotec[1].replace("CC",param3.equals("1")?"ON":"OFF").replace("COMANDO","INGRESSO "+param1).replace("COD", key);
        else if(cmd.equals("DomotecUsc"))
            txtMsg= domotec[1].replace("CC",param3.equals("1")?"ON":"OFF").replace("COMANDO","USCITA "+param1).replace("COD", key);
        else if(cmd.equals("CompactStato"))
            txtMsg= txtMsg.replace("COD", key);
        else if(cmd.equals("CompactProg")) {
            // If param2 contains ON, every N becomes param1. Otherwise every N is deleted. LL then
            // takes param2 and COD takes the key.
            if(param2.contains("ON"))
                txtMsg= txtMsg.replace("N",param1);
            else
                txtMsg= txtMsg.replace("N","");
            txtMsg= txtMsg.replace("LL",param2).replace("COD", key);
        }

        sql.close();
        return txtMsg;
    }

    /**
     * The manufacturer is left out when the model already begins with it, and this check is
     * case-sensitive. With manufacturer abc, model abc X1 gives Abc X1 and model Z2 gives Abc Z2.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases the first letter of each whitespace-separated word and keeps everything else. For
     * example, abc def becomes Abc Def, and 1abc becomes 1Abc because the flag stays set until a
     * letter appears. Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }
}
