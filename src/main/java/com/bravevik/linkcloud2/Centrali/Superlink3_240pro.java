/*
 * Picker page for "superlink3_240p": its select button passes that name and app mode 2.
 */
package com.bravevik.linkcloud2.Centrali;

import android.net.Uri;

public class Superlink3_240pro extends PaginaCentrale {

    public Superlink3_240pro() {
        super("superlink3_240p", 2);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
