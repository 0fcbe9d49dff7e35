/*
 * Picker page for "superlink3_240": its select button passes that name and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Superlink3_240 extends PaginaCentrale {

    public Superlink3_240() {
        super("superlink3_240", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
