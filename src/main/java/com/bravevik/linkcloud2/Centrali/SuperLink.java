/*
 * Picker page whose select button sends type name "SuperLink" and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class SuperLink extends PaginaCentrale {

    public SuperLink() {
        super("SuperLink", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
