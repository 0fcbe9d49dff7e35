/*
 * Picker page whose select button sends type name "compact2" and app mode 0.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Compact2 extends PaginaCentrale {

    public Compact2() {
        super("compact2", 0);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
