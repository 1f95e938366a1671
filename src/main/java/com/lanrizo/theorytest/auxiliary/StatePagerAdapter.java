package com.lanrizo.theorytest.auxiliary;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The personal trainer's pager adapter: FragmentStatePagerAdapter, which keeps only the fragments
 * near the current page.
 */
public abstract class StatePagerAdapter extends FragmentStatePagerAdapter {

    public StatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
