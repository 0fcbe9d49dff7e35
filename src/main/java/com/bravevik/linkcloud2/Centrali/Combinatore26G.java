/*
 * Picker page for "Combinatore 26G": its select button passes that name and app mode 0.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Combinatore26G extends PaginaCentrale {

    public Combinatore26G() {
        super("Combinatore 26G", 0);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
