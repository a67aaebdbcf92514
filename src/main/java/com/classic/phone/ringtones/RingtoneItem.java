/*
 * Holds one list row: either a ringtone with display title, size text and asset path, or a native
 * ad placeholder that keeps only its index in the native ad list; State marks which, and whether
 * the ringtone is locked.
 */
package com.classic.phone.ringtones;

public class RingtoneItem
{
    String title;
    int nativeAdIndexInOriginalList;

    public void setNativeAdButtonTitle(String nativeAdButtonTitle) {
        this.nativeAdButtonTitle = nativeAdButtonTitle;
    }

    public void setNativeAdIndexInOriginalList(int nativeAdIndexInOriginalList) {
        this.nativeAdIndexInOriginalList = nativeAdIndexInOriginalList;
    }

    String nativeAdButtonTitle;
    String info;
    String resource;
    public enum State {
        /**
         * getValue gives these numbers rather than declaration order, so UNLOCKED is 0 though it
         * is declared last.
         */
        LOCKED(1),
        NATIVE_AD(2),
        UNLOCKED(0);
        private final int state;
        State(int state) {
            this.state = state;
        }
        public int getValue() {
            return this.state;
        }
    }
    State state;

    public RingtoneItem(int nativeAdIndex, State state) {
        nativeAdIndexInOriginalList = nativeAdIndex;
        this.state = state;
    }

    public RingtoneItem(String title, String info, String resource, State state) {
        // One leading "0" is dropped: "07.mp3" becomes "7.mp3".
        if (title.startsWith("0")) {
            this.title = title.substring(1);
        } else {
            this.title = title;
        }
        this.info = info;
        this.state = state;
        this.resource = resource;
    }

}
