/*
 * Callback pair for a request: onError receives a message, and onResponse receives the result.
 */
package com.bravevik.linkcloud2;

public interface VolleyResponseListener {

    void onError(String message);

    void onResponse(Object response);
}
