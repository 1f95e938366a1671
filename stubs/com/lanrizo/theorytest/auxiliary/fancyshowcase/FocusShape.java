// Stand-in for the FancyShowCaseView library's FocusShape: the shape of the undimmed hole around the focused view.
package com.lanrizo.theorytest.auxiliary.fancyshowcase;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
