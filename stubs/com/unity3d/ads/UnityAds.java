/*
 * Stand-in for the Unity Ads SDK, which is not served here: a network that always fills, with no
 * network access. Only the members that the app calls.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Ready once initialised; show reports started at once, and the video finishes right after.
 */
public class UnityAds {
    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR
    }

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    static final String DEFAULT_PLACEMENT = "video";

    private static IUnityAdsListener listener;
    private static boolean initialized;
    private static boolean ready;
    private static boolean debugMode;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            if (listener != null) {
                listener.onUnityAdsReady(DEFAULT_PLACEMENT);
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setListener(IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Ignores the placement id. The SDK tracks readiness for each placement.
     */
    public static boolean isReady(String placementId) {
        return ready;
    }

    public static void show(Activity activity) {
        show(activity, DEFAULT_PLACEMENT);
    }

    public static void show(Activity activity, String placementId) {
        if (!ready) {
            if (listener != null) {
                listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, placementId);
            }
            return;
        }
        if (listener != null) {
            listener.onUnityAdsStart(placementId);
        }
        // Always finishes as COMPLETED on the next main-looper turn. The SDK waits for playback
        // and can report SKIPPED or ERROR.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
