// Stand-in for the Google Play Licensing library's Policy (the stand-in server's answer needs no policy to refuse).
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
