package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that the test screens also page through their Previous and Next buttons. Swiping
 * stays on.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNextPage() {
        setCurrentItem(getCurrentItem() + 1, true);
    }

    public void showPreviousPage() {
        setCurrentItem(getCurrentItem() - 1, true);
    }
}
