package com.bravevik.linkcloud2.Security;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.bravevik.linkcloud2.SQL;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uses AES in CBC mode with PKCS5 padding. Keys and IVs are hex strings used by their UTF-8 bytes:
 * a new key has 32 characters (AES-256), an IV 16; a stored 16-character key still gives AES-128.
 */
public class StrongAES {
    Context appCtx;

    // action = true: cifra con key e iv casuali (ENCRYPT)
    // action = false: decifra con la chiave salvata (DECRYPT)
    public String[] Cipher(boolean action, String message) {

        String key = java.util.UUID.randomUUID().toString(); // chiave da 32 caratteri esadecimali
        String iv = java.util.UUID.randomUUID().toString(); // iv da 16 caratteri esadecimali
        // A UUID string has 36 characters. Without its four dashes, 32 hex characters remain: the
        // key keeps them all and the IV the first 16.
        key = key.replace("-", "");
        iv = iv.replace("-", "");
        iv = iv.substring(0, 16);

        // The stored pair is read in both modes but used only for decryption: sys[0] is the key
        // and sys[1] is the IV.
        SQL db = new SQL(appCtx);
        String[] sys = db.getCrypt();
        db.close();

        try {
            if (action) {
                return encrypt(key, iv, message); // cifrata con la key e iv generati
            } else {
                return new String[]{decrypt(sys[0], sys[1], message)}; // decifrata con la chiave disponibile
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }

        // Reached when sys is null or has fewer than two elements in decrypt mode.
        return null;
    }

    public String[] CipherCloud(boolean action, String message) {

        String key = java.util.UUID.randomUUID().toString(); // chiave da 32 caratteri esadecimali
        String iv = java.util.UUID.randomUUID().toString(); // iv da 16 caratteri esadecimali
        key = key.replace("-", "");
        iv = iv.replace("-", "");
        iv = iv.substring(0, 16);

        SQL db = new SQL(appCtx);
        String[] sys = db.getCryptCloud();
        db.close();

        try {
            if (action) {
                return encrypt(key, iv, message); // cifrata con la key e iv generati
            } else {
                return new String[]{decrypt(sys[0], sys[1], message)}; // decifrata con la chiave disponibile
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }

        return null;
    }

    //return a Base64 message
    //parameter[0] = messaggio cifrato
    //parameter[1] = key usata
    //parameter[2] = iv usato
    public static String[] encrypt(String key, String iv, String message) {
        String array[] = new String[3];
        try
        {
            IvParameterSpec iv1 = new IvParameterSpec(iv.getBytes("UTF-8"));

            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv1);

            byte[] encrypted = cipher.doFinal(message.getBytes());

            // DEFAULT adds line breaks, and decode with DEFAULT accepts them.
            array[0] = Base64.encodeToString(encrypted, Base64.DEFAULT);
            array[1] = key;
            array[2] = iv;
            return array;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }

    /**
     * Returns null on any failure, such as a wrong key or bad padding. Cipher wraps that null in a
     * one-element array.
     */
    public static String decrypt(String key, String initVector, String encrypted) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] original = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public StrongAES(Context appCtx) {
        this.appCtx = appCtx;
    }
}
