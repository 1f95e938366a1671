package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that only moves forward, through showNextPage(). Swipes and arrow keys do not page,
 * so a page once left cannot be shown again.
 */
public class OneWayViewPager extends ViewPager {

    public OneWayViewPager(Context context) {
        super(context);
    }

    public OneWayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNextPage() {
        setCurrentItem(getCurrentItem() + 1, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return false;
    }
}
