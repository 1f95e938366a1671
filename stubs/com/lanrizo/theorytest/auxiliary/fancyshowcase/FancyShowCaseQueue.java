// Stand-in for the FancyShowCaseView library's queue: shows its showcases one after another; skip() ends it.
package com.lanrizo.theorytest.auxiliary.fancyshowcase;

import java.util.LinkedList;

public class FancyShowCaseQueue {
    private final LinkedList<FancyShowCaseView> waiting = new LinkedList<>();
    private FancyShowCaseView current;

    public void add(FancyShowCaseView fancyShowCaseView) {
        waiting.add(fancyShowCaseView);
    }

    /** Shows the next showcase; each one shows the next when it is dismissed. */
    public void show() {
        current = waiting.poll();
        if (current != null) {
            current.afterDismiss = this::show;
            current.show();
        }
    }

    public void skip() {
        waiting.clear();
        if (current != null) {
            FancyShowCaseView skipped = current;
            current = null;
            skipped.skip();
        }
    }
}
