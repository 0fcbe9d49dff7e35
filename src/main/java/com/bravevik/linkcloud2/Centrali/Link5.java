/*
 * Picker page that sends type name "Link 5" and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Link5 extends PaginaCentrale {

    public Link5() {
        super("Link 5", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
