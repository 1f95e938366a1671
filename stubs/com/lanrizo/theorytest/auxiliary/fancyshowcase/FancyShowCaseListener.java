// Stand-in for the FancyShowCaseView library's listener: told when a showcase is dismissed or skipped.
package com.lanrizo.theorytest.auxiliary.fancyshowcase;

public interface FancyShowCaseListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
