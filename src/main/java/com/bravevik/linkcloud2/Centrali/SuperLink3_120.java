/*
 * Picker page for "superlink3_120": its select button passes that name and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class SuperLink3_120 extends PaginaCentrale {

    public SuperLink3_120() {
        super("superlink3_120", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
