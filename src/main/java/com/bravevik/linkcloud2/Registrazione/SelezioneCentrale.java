/*
 * Shows the supported central units as tabbed pages and carries the user's registration data along
 * with them. onCreate copies the extras sent by Registrazione into static fields, then attaches
 * SectionPagerAdapter to the ViewPager and links the TabLayout to it, so each tab's label comes
 * from getPageTitle. On back press the same fields are sent back to Registrazione to refill its
 * form, unless aggiunta_centrale was set. A select-system hint is shown once, gated by a flag in
 * the same "firstStart" preferences file that Registrazione uses.
 */
package com.bravevik.linkcloud2.Registrazione;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.tabs.TabLayout;
import com.bravevik.linkcloud2.Centrali.Combinatore26G;
import com.bravevik.linkcloud2.Centrali.Combinatore35G;
import com.bravevik.linkcloud2.Centrali.Compact2;
import com.bravevik.linkcloud2.Centrali.CompactG;
import com.bravevik.linkcloud2.Centrali.Domotec;
import com.bravevik.linkcloud2.Centrali.Link5;
import com.bravevik.linkcloud2.Centrali.Link50;
import com.bravevik.linkcloud2.Centrali.Link8;
import com.bravevik.linkcloud2.Centrali.Link80;
import com.bravevik.linkcloud2.Centrali.Link90;
import com.bravevik.linkcloud2.Centrali.LinkFOG;
import com.bravevik.linkcloud2.Centrali.Pers;
import com.bravevik.linkcloud2.Centrali.SuperLink;
import com.bravevik.linkcloud2.Centrali.SuperLink2;
import com.bravevik.linkcloud2.Centrali.SuperLink3_120;
import com.bravevik.linkcloud2.Centrali.Superlink3_240;
import com.bravevik.linkcloud2.Centrali.Superlink3_240pro;
import com.bravevik.linkcloud2.R;

/**
 * SelezioneCentrale implements OnFragmentInteractionListener interface
 * to support interaction after selection of the Central Unit.
 *
 */

public class SelezioneCentrale extends AppCompatActivity implements SuperLink.OnFragmentInteractionListener,
        SuperLink2.OnFragmentInteractionListener, SuperLink3_120.OnFragmentInteractionListener,
        Superlink3_240.OnFragmentInteractionListener, Superlink3_240pro.OnFragmentInteractionListener,
        Link90.OnFragmentInteractionListener, Link50.OnFragmentInteractionListener, Link8.OnFragmentInteractionListener,
        Link80.OnFragmentInteractionListener, Link5.OnFragmentInteractionListener, Compact2.OnFragmentInteractionListener,
        LinkFOG.OnFragmentInteractionListener, Combinatore26G.OnFragmentInteractionListener,
        Combinatore35G.OnFragmentInteractionListener, Pers.OnFragmentInteractionListener,
        Domotec.OnFragmentInteractionListener, CompactG.OnFragmentInteractionListener {

    /**
     * Static copies of the registration extras; they stay set until the next onCreate with extras
     * overwrites them.
     */
    static String name, email, pass, name_system, nr, chiave, system;
    /**
     * aggiunta_centrale comes from the extras, and getBoolean gives false when it is missing, as
     * it is when Registrazione starts this screen.
     */
    static boolean enable_finger, aggiunta_centrale;
    SharedPreferences firstStart;
    SharedPreferences.Editor editStart;

    /**
     * super.onBackPressed is never called. When aggiunta_centrale is true, back does nothing at
     * all.
     */
    @Override
    public void onBackPressed() {
        // The extras use the key names that Registrazione.onCreate reads, so its fields are
        // refilled with the name, email and system values; pass is already the hash.
        if (!aggiunta_centrale) {
            //Creazione intent per trasferimento alla pagina registrazione
            Intent i = new Intent(getApplicationContext(), Registrazione.class);
            i.putExtra("name", name);
            i.putExtra("email", email);
            i.putExtra("pass", pass);
            i.putExtra("name_system", name_system);
            i.putExtra("nr", nr);
            i.putExtra("chiave", chiave);
            i.putExtra("finger", enable_finger);
            // Trasferimento alla pagina di registrazione
            startActivity(i);
            finish();

        }
    }

    /**
     * Reads the extras into the static fields and sets up the 17-page central-unit pager with its
     * tabs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selection_form);
        // Localize variable for checking first start the app
        firstStart = getSharedPreferences("firstStart", MODE_PRIVATE);
        editStart = firstStart.edit();

        Bundle bundle = getIntent().getExtras();

        // Without extras, the static fields keep whatever a previous instance left in them.
        if(bundle != null) {
            name = bundle.getString("name");
            email = bundle.getString("email");
            pass = bundle.getString("pass");
            name_system = bundle.getString("name_system");
            nr = bundle.getString("nr");
            chiave = bundle.getString("chiave");
            enable_finger = bundle.getBoolean("finger");
            aggiunta_centrale = bundle.getBoolean("aggiunta_centrale");

        }

        TabLayout tabLayout = findViewById(R.id.tablayoutSC);
        ViewPager viewPager = findViewById(R.id.pager);

        // setupWithViewPager makes one tab per page and names each tab from getPageTitle.
        SectionPagerAdapter sectionPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(sectionPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * Called on every focus change; the "select_sys" flag keeps the hint to one showing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            // The flag defaults to true, so a fresh install shows the hint on the first focus
            // change.
            if (firstStart.getBoolean("select_sys", true)) {
                // Show SelectSystem tip's item
                TapTargetView.showFor(this,                 // `this` is an Activity
                        TapTarget.forView(findViewById(R.id.select_SP), getString(R.string.select), getString(R.string.desc_spot_select))
                                .outerCircleColor(R.color.bravevik)      // Specify a color for the outer circle
                                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                                .titleTextSize(20)                  // Specify the size (in sp) of the title text
                                .titleTextColor(R.color.white)      // Specify the color of the title text
                                .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                                .textColor(R.color.white)            // Specify a color for both the title and description text
                                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                                .drawShadow(true)                   // Whether to draw a drop shadow or not
                                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                                .tintTarget(false)                   // Whether to tint the target view's color
                                .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                                .targetRadius(60),
                        new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);
                                // Tapping the target or the outer circle just closes the hint; no
                                // selection is made here.
                                view.dismiss(true);

                            }

                            @Override
                            public void onOuterCircleClick(TapTargetView view) {
                                super.onOuterCircleClick(view);
                                view.dismiss(true);
                            }
                        });
                // The flag is cleared as soon as showFor returns. If anything above throws, the
                // catch drops the exception silently and the flag stays set, so the hint is tried
                // again on the next focus change.
                editStart.putBoolean("select_sys", false);
                editStart.apply();

            }
        }catch (Exception e){
        }

    }

    /**
     * Empty body, so a call to it from a hosted fragment has no effect in this activity.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Maps pager positions 0 to 16 to one central-unit fragment each, and gives each tab its
     * label.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // A new fragment instance is created for each call. A position outside 0 to 16 leaves
            // fragment null, but getCount limits the pager to those 17.
            switch (position){
                case 0:
                    fragment = new SuperLink2();
                    break;
                case 1:
                    fragment = new Link80();
                    break;
                case 2:
                    fragment = new Link5();
                    break;
                case 3:
                    fragment = new SuperLink3_120();
                    break;
                case 4:
                    fragment = new Superlink3_240();
                    break;
                case 5:
                    fragment = new Superlink3_240pro();
                    break;
                case 6:
                    fragment = new Link90();
                    break;
                case 7:
                    fragment = new Link50();
                    break;
                case 8:
                    fragment = new LinkFOG();
                    break;
                case 9:
                    fragment = new Compact2();
                    break;
                case 10:
                    fragment = new CompactG();
                    break;
                case 11:
                    fragment = new SuperLink();
                    break;
                case 12:
                    fragment = new Link8();
                    break;
                case 13:
                    fragment = new Combinatore35G();
                    break;
                case 14:
                    fragment = new Combinatore26G();
                    break;
                case 15:
                    fragment = new Domotec();
                    break;
                case 16:
                    fragment = new Pers();
                    break;

            }


            return fragment;
        }

        public void Selection(){
        }

        /**
         * Must stay equal to the number of cases in getItem and the number of titles getPageTitle
         * can return.
         */
        @Override
        public int getCount() {
            return 17;
        }

        /**
         * The titles follow the getItem order. For example, position 16 is shifted to 15 and gives
         * "Pers", which matches the Pers fragment at 16.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // "void" is returned only for a position that no case matches, which getCount keeps
            // from happening.
            CharSequence title = "void";
            // Page 9 is Compact2; cases 9 to 15 hold the titles of pages 10 to 16.
            if (position == 9) return "Compact 2";
            if (position > 9) position--;

            switch (position){
                case 0:
                    title = "SuperLink2 120";
                    break;
                case 1:
                    title = "Link 80";
                    break;
                case 2:
                    title = "Link5";
                    break;
                case 3:
                    title = "superlink3_120";
                    break;
                case 4:
                    title = "superlink3_240";
                    break;
                case 5:
                    title = "superlink3_240p";
                    break;
                case 6:
                    title = "link90";
                    break;
                case 7:
                    title = "link50";
                    break;
                case 8:
                    title = "LinkFOG";
                    break;
                case 9:
                    title = "Compact G";
                    break;
                case 10:
                    title = "SuperLink";
                    break;
                case 11:
                    title = "Link 8";
                    break;
                case 12:
                    title = "Combinatore 35G";
                    break;
                case 13:
                    title = "Combinatore 26G";
                    break;
                case 14:
                    title = "Domotec";
                    break;
                case 15:
                    title = "Pers";
                    break;

            }
            // The strings are returned as written, with mixed capitals, and setupWithViewPager
            // uses them as tab labels.
            return title;
        }
    }



}
