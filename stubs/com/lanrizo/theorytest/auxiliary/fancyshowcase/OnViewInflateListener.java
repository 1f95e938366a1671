// Stand-in for the FancyShowCaseView library's OnViewInflateListener: called when the custom view is inflated.
package com.lanrizo.theorytest.auxiliary.fancyshowcase;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflate(FancyShowCaseView fancyShowCaseView, View view);
}
