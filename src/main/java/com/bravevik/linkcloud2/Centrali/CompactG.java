/*
 * Picker page whose select button sends type name "compact_g" and app mode 0.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class CompactG extends PaginaCentrale {

    public CompactG() {
        super("compact_g", 0);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
