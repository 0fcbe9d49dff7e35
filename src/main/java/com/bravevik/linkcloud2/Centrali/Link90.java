/*
 * Picker page whose select button sends type name "link90" and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Link90 extends PaginaCentrale {

    public Link90() {
        super("link90", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
