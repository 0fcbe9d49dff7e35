package com.bravevik.linkcloud2.cloudinterface.RestAPIData;

import android.content.Context;

import com.bravevik.linkcloud2.SMSManager.SMSender;

/**
 * The text of a command sent through the cloud: the same text as the panel's SMS command.
 */
public class CloudCommands {

    public String getCloudText(String sms, String cmd, String param1, String param2, String param3, String param4, String param5, String param6, String param7, String param8, String param9, String param10, Context ctx) {
        return new SMSender().getSMSText(sms, cmd, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, ctx);
    }
}
