// Stand-in for the Google Play Licensing library's StrictPolicy.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
