/*
 * Tests that check AdHelper's rules against a live SettingsActivity built by the base class. They
 * cover how often a MyInterstitial shows for its count, how one fired action ad holds back the
 * next until the main looper runs, and which exit ad onBackPressed uses and when the activity
 * finishes. They also check that onDestroy drops the shared instance. Every test starts with no
 * cached helper and cleared flags, because the base resets them. The idle calls let posted ad
 * callbacks, such as an ad closing, run between steps.
 */
package com.classic.phone.ringtones;

import com.unity3d.ads.UnityAds;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The rules of the ad helper: when action ads show, the exit order, a fresh helper. */
public class AdHelperTest extends AppTestBase {

    /**
     * Binds the helper to a SettingsActivity's context, and settingsFor has already idled 100 ms
     * so the helper's ads have had time to load.
     */
    AdHelper helper() {
        return AdHelper.getInstance(settingsFor("Bell.wav").get());
    }

    /**
     * Records each showInterstitial result in call order, 'x' for shown and '-' for not. It idles
     * 100 ms after each call so a shown ad can close before the next call; three calls on an ad
     * shown every third time give "--x".
     */
    static String calls(AdHelper.MyInterstitial ad, int count) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < count; i++) {
            shown.append(ad.showInterstitial() ? 'x' : '-');
            idle(100);
        }
        return shown.toString();
    }

    @Test
    public void anActionAdShowsOnEveryActionFireThCallAndNeverForZero() {
        AdHelper helper = helper();
        // The last constructor argument is the count the test names: 3 shows on every third call,
        // and 0 never shows.
        AdHelper.MyInterstitial everyThird = helper.new MyInterstitial("third", "fb", "am", "0", 3);
        AdHelper.MyInterstitial never = helper.new MyInterstitial("never", "fb", "am", "0", 0);
        // Lets both ads load before any call is counted.
        idle(100);
        assertEquals("--x--x", calls(everyThird, 6));
        assertEquals("---", calls(never, 3));
    }

    @Test
    public void adMobStandsInOnEveryAdMobActionThCallWhenFacebookHasNone() {
        AdHelper helper = helper();
        AdHelper.MyInterstitial ad = helper.new MyInterstitial("each", "fb", "am", "0", 1);
        idle(100);
        // Destroying the Facebook ad leaves AdMob as the only source, and with a count of 1 the
        // expected pattern shows it on every second call.
        ad.facebookAd.destroy();
        assertEquals("-x-x", calls(ad, 4));
    }

    @Test
    public void noActionAdWhileAnotherIsFired() {
        AdHelper helper = helper();
        // The first onSetAlarm call and the first onSet call show nothing, and the second onSet
        // call fires. While that ad is fired, onSetAlarm is refused even at its showing call, and
        // it shows only after 100 ms of idling.
        assertFalse(helper.showInterstitalForActionName("onSetAlarm"));
        assertFalse(helper.showInterstitalForActionName("onSet"));
        assertTrue(helper.showInterstitalForActionName("onSet"));
        assertFalse(helper.showInterstitalForActionName("onSetAlarm"));
        idle(100);
        assertTrue(helper.showInterstitalForActionName("onSetAlarm"));
    }

    @Test
    public void exitShowsTheLoadedFacebookAdFirst() {
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.onBackPressed();
        assertTrue(AdHelper.isInterstitialDisplayed);
        assertTrue(activity.isFinishing());
        // The Facebook exit ad is no longer loaded, which proves it was the ad that was shown.
        assertFalse(AdHelper.getInstance(activity).appExit_facebook.isAdLoaded());
    }

    @Test
    public void exitShowsAReadyUnityAdWhenFacebookHasNoneAndFinishesAfterIt() {
        SettingsActivity activity = settingsFor("Bell.wav").get();
        // With the Facebook exit ad destroyed, Unity's ready ad shows instead, and finishing waits
        // until that ad closes within 100 ms of idling.
        AdHelper.getInstance(activity).appExit_facebook.destroy();
        activity.onBackPressed();
        assertTrue(AdHelper.isInterstitialDisplayed);
        assertFalse(activity.isFinishing());
        idle(100);
        assertFalse(AdHelper.isInterstitialDisplayed);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFinishesPlainlyWithNoAdReady() throws Exception {
        SettingsActivity activity = settingsFor("Bell.wav").get();
        AdHelper.getInstance(activity).appExit_facebook.destroy();
        // Unity's static ready field is set false by reflection, so neither source has an ad.
        setStatic(UnityAds.class, "ready", false);
        activity.onBackPressed();
        assertFalse(AdHelper.isInterstitialDisplayed);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitWhileAnAdShowsOnlyFinishes() {
        SettingsActivity activity = settingsFor("Bell.wav").get();
        // Marks an ad as already on screen, so back only finishes and leaves the Facebook exit ad
        // loaded and unused.
        AdHelper.isInterstitialDisplayed = true;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(AdHelper.getInstance(activity).appExit_facebook.isAdLoaded());
    }

    @Test
    public void onDestroyLeavesTheNextCallerAFreshHelper() {
        SettingsActivity activity = settingsFor("Bell.wav").get();
        AdHelper first = AdHelper.getInstance(activity);
        // After onDestroy the old helper's action-ad map is empty, and the next getInstance builds
        // a new helper bound to the activity passed in.
        first.onDestroy();
        AdHelper second = AdHelper.getInstance(activity);
        assertNotSame(first, second);
        assertEquals(activity, second.mContext);
        assertEquals(0, first.actionsAd.size());
    }
}
