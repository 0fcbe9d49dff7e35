/*
 * Supplies fragments to a pager that holds tabs. getItem builds a new fragment for a position
 * through a fixed switch, and getCount reports whatever tab count the constructor was given. The
 * two are not tied together: the count decides how many positions the pager asks for, and the
 * switch decides what each position shows.
 */
package com.bravevik.linkcloud2.Centrali;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PageAdapter extends FragmentStatePagerAdapter {

    /**
     * Only the constructor sets this count, and nothing checks it against the 17 cases in getItem.
     * With a count of 20, positions 17 to 19 would get null.
     */
    int mNoOfTabs;

    public PageAdapter(FragmentManager fm, int NumberOfTabs)
    {
        super(fm);
        this.mNoOfTabs = NumberOfTabs;
    }

    /**
     * Each call creates a fresh instance. A state pager adapter may call this again for a position
     * whose fragment it destroyed, so a tab's state must come back through the fragment's own
     * saved state, not through this adapter.
     */
    @Override
    public Fragment getItem(int position)
    {
        // Position 0 is the first tab, case 1; positions 0 to 16 map to the 17 fragments and any
        // other position returns null.
        switch (position + 1)
        {
            case 1:
                SuperLink2 tab1 = new SuperLink2();
                return tab1;
            case 2:
                Link80 tab2 = new Link80();
                return tab2;
            case 3:
                Link5 tab3 = new Link5();
                return tab3;
            case 4:
                SuperLink3_120 tab4 = new SuperLink3_120();
                return tab4;
            case 5:
                Superlink3_240 tab5 = new Superlink3_240();
                return tab5;
            case 6:
                Superlink3_240pro tab6 = new Superlink3_240pro();
                return tab6;
            case 7:
                Link90 tab7 = new Link90();
                return tab7;
            case 8:
                Link50 tab8 = new Link50();
                return tab8;
            case 9:
                LinkFOG tab9 = new LinkFOG();
                return tab9;
            case 10:
                Compact2 tab10 = new Compact2();
                return tab10;
            case 11:
                CompactG tab11 = new CompactG();
                return tab11;
            case 12:
                SuperLink tab12 = new SuperLink();
                return tab12;
            case 13:
                Link8 tab13 = new Link8();
                return tab13;
            case 14:
                Combinatore35G tab14 = new Combinatore35G();
                return tab14;
            case 15:
                Combinatore26G tab15 = new Combinatore26G();
                return tab15;
            case 16:
                Domotec tab16 = new Domotec();
                return tab16;
            case 17:
                Pers tab17 = new Pers();
                return tab17;
        }
        return null;
    }

    @Override
    public int getCount() {
        return mNoOfTabs;
    }
}
