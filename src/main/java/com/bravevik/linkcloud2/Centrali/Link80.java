/*
 * Picker page whose select button sends type name "Link 80" and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Link80 extends PaginaCentrale {

    public Link80() {
        super("Link 80", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
