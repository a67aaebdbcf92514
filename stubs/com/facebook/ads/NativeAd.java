/*
 * Stand-in for the Facebook Audience Network SDK, which is not served here: a network that always
 * fills, with no network access. Only the members that the app calls.
 */
package com.facebook.ads;

import android.view.View;

/** A native ad whose texts come from its placement; it has no icon URL. */
public class NativeAd implements Ad {
    private final String title;

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    NativeAd(String title) {
        this.title = title;
    }

    public String getAdTitle() {
        return title;
    }

    /**
     * Always Install here. The SDK gives the advertiser's own text.
     */
    public String getAdCallToAction() {
        return "Install";
    }

    public Image getAdIcon() {
        return new Image(null);
    }

    /** A click on the view would open the advertiser's page; there is none here. */
    public void registerViewForInteraction(View view) {
    }
}
