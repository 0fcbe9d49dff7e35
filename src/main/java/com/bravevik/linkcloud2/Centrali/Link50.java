/*
 * Picker page whose select button sends type name "link50" and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Link50 extends PaginaCentrale {

    public Link50() {
        super("link50", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
