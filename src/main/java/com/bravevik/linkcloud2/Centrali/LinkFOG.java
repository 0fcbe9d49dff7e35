/*
 * Picker page whose select button sends type name "LinkFOG" and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class LinkFOG extends PaginaCentrale {

    public LinkFOG() {
        super("LinkFOG", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
