/*
 * Picker page that sends type name "Pers" and app mode 0.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Pers extends PaginaCentrale {

    public Pers() {
        super("Pers", 0);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
