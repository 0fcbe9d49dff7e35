package com.bravevik.linkcloud2.cloudinterface.RestAPIData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A panel status from the cloud. Each element of a bit list describes eight items, 8*i+1 to
 * 8*i+8: item j+1 has its three state bits at j, j+8 and j+16 (see Library.getItemState).
 * toString() gives the JSON that the cloud screens read.
 */
public class CloudStatus {

    private final ArrayList<Integer> ASSB, ISSB, RSSB, OSSB;
    private String expdt = "", carrier = "", credit = "", ctrlpanel = "", gsm = "", fwver = "";
    private String enabledPrograms = "", n_enabledPrograms = "";

    public CloudStatus(JSONObject status) {
        ASSB = bits(status, "ASSB");
        ISSB = bits(status, "ISSB");
        RSSB = bits(status, "RSSB");
        OSSB = bits(status, "OSSB");
    }

    private static ArrayList<Integer> bits(JSONObject status, String key) {
        ArrayList<Integer> list = new ArrayList<>();
        JSONArray array = status.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(array.optInt(i));
        return list;
    }

    public ArrayList<Integer> getASSB() {
        return ASSB;
    }

    public void setExpdt(String expdt) {
        this.expdt = expdt;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setCtrlpanel(String ctrlpanel) {
        this.ctrlpanel = ctrlpanel;
    }

    public void setGsm(String gsm) {
        this.gsm = gsm;
    }

    public void setFwver(String fwver) {
        this.fwver = fwver;
    }

    public void setEnabledPrograms(String enabledPrograms) {
        this.enabledPrograms = enabledPrograms;
    }

    public void setN_enabledPrograms(String n_enabledPrograms) {
        this.n_enabledPrograms = n_enabledPrograms;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("ASSB", new JSONArray(ASSB));
            json.put("ISSB", new JSONArray(ISSB));
            json.put("RSSB", new JSONArray(RSSB));
            json.put("OSSB", new JSONArray(OSSB));
            // where the technical inputs are: in RSSB when it has any, else in ISSB
            json.put("techInd", RSSB.isEmpty() ? "ISSB" : "RSSB");
            json.put("enabledPrograms", enabledPrograms);
            json.put("n_enabledPrograms", n_enabledPrograms);
            json.put("expdt", expdt);
            json.put("carrier", carrier);
            json.put("credit", credit);
            json.put("ctrlpanel", ctrlpanel);
            json.put("gsm", gsm);
            json.put("fwver", fwver);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
