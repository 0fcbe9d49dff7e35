/*
 * Picker page whose select button sends type name "Domotec" and app mode 0.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Domotec extends PaginaCentrale {

    public Domotec() {
        super("Domotec", 0);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
