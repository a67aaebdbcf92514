/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: a network that always fills,
 * with no network access. Only the members that the app calls.
 */
package com.google.android.gms.ads;

public class AdSize {
    /** Full width; 50 dp high on a phone. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
