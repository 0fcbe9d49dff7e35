/*
 * Picker page that sends type name "Link 8" and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Link8 extends PaginaCentrale {

    public Link8() {
        super("Link 8", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
