package com.bravevik.linkcloud2.cloudinterface;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravevik.linkcloud2.MyVolleyRequestHandler;
import com.bravevik.linkcloud2.VolleyResponseListener;
import com.bravevik.linkcloud2.cloudinterface.RestAPIData.CloudStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud's REST calls (JSON POST on the app's Volley queue, JWT bearer token) and the parsing
 * of the status that the cloud's WebSocket sends.
 */
public class RestApiCalls {

    /** System property holding the cloud's base address (scheme and host); read at each use. */
    public static final String CLOUD_URL_PROPERTY = "linkcloud2.cloud.url";

    // device credential pair sent with every JWT login
    public String dev_token = "DEV_TOKEN_PLACEHOLDER";
    public String dev_email = "DEV_EMAIL_PLACEHOLDER";

    public String JWT_AUTH_URL = getCloudBaseUrl() + "/jwt/auth";
    public String JWT_GET_LAST_STATUS_URL = getCloudBaseUrl() + "/jwt/getlaststatus";
    public String JWT_GET_SID_URL = getCloudBaseUrl() + "/jwt/getsid";
    public String JWT_REM_SID_URL = getCloudBaseUrl() + "/jwt/remsid";
    public String JWT_GET_PERMS_URL = getCloudBaseUrl() + "/jwt/getperms";
    public String JWT_GET_TEXTS_SCE_URL = getCloudBaseUrl() + "/jwt/gettextssce";

    public static String getCloudBaseUrl() {
        return System.getProperty(CLOUD_URL_PROPERTY, "https://cloud.service.example");
    }

    /** The same address for the WebSocket: https becomes wss, http becomes ws. */
    public static String getCloudWsUrl() {
        return getCloudBaseUrl().replaceFirst("^http", "ws");
    }

    public static void makeJsonObjectRequest(Context context, JSONObject body, String url, VolleyResponseListener listener) {
        makeJsonObjectRequestBearerAuth(context, body, url, null, listener);
    }

    /**
     * POSTs body as JSON; onResponse gets the answer object, onError the Volley error's text
     * (its class name first, e.g. AuthFailureError or NoConnectionError).
     */
    public static void makeJsonObjectRequestBearerAuth(Context context, JSONObject body, String url, final String token, final VolleyResponseListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(error.toString());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                if (token != null)
                    headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        MyVolleyRequestHandler.getInstance(context).addToRequestQueue(request);
    }

    /**
     * The "Status" of a WebSocket frame: a JSON object with the bit lists ASSB (programs), ISSB
     * (inputs), RSSB (technical inputs, numbered from 241) and OSSB (outputs).
     */
    public CloudStatus parseStatus(String status) {
        try {
            return new CloudStatus(new JSONObject(status));
        } catch (JSONException e) {
            e.printStackTrace();
            return new CloudStatus(new JSONObject());
        }
    }
}
