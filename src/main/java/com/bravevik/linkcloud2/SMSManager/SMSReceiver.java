package com.bravevik.linkcloud2.SMSManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.bravevik.linkcloud2.SQL;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores each SMS that a stored panel sends in that panel's history (storico_centrale), which
 * Storico lists. Messages from any other number are not stored.
 */
public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] parti = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parti == null || parti.length == 0 || parti[0].getOriginatingAddress() == null) return;

        // The systems table stores the number as digits without the '+'.
        String nr = parti[0].getOriginatingAddress().replaceAll("[^0-9]", "");
        StringBuilder messaggio = new StringBuilder();
        for (SmsMessage parte : parti) messaggio.append(parte.getMessageBody());

        SQL db = new SQL(context);
        if (!nr.isEmpty() && db.getAllNr().contains(nr)) {
            String ora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(parti[0].getTimestampMillis()));
            db.Insert_Storico(nr, ora, messaggio.toString());
        }
        db.close();
    }
}
