/*
 * Stand-in for the Facebook Audience Network SDK, which is not served here: a network that always
 * fills, with no network access. Only the members that the app calls.
 */
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
