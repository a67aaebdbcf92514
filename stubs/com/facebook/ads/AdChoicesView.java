/*
 * Stand-in for the Facebook Audience Network SDK, which is not served here: a network that always
 * fills, with no network access. Only the members that the app calls.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/** The AdChoices mark of a native ad: a plain view. */
public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextColor(Color.WHITE);
    }
}
