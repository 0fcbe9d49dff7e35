/*
 * Picker page whose select button sends type name "SuperLink2_120" and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class SuperLink2 extends PaginaCentrale {

    public SuperLink2() {
        super("SuperLink2_120", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
