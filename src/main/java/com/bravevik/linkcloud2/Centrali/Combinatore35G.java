/*
 * Picker page for "Combinatore 35G": its select button passes that name and app mode 0.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Combinatore35G extends PaginaCentrale {

    public Combinatore35G() {
        super("Combinatore 35G", 0);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
