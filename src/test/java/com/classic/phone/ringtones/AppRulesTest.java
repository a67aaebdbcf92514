/*
 * Tests the application's start rules. It checks how the stored "Brojac" count splits rows into
 * unlocked and locked, how a title is trimmed and how FillListWithItemsTask places native ad rows
 * among ringtones. It also checks that recreating the main screen releases its player and
 * observer, and on which launches the tutorial toast and the alarm appear. states turns a list
 * into one short string so each rule can be compared whole.
 */
package com.classic.phone.ringtones;

import android.app.AlarmManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the application's start, its items and the main list. */
public class AppRulesTest extends AppTestBase {

    /**
     * Writes "A" plus nativeAdIndexInOriginalList for an ad row, "L" for a locked row and "U"
     * otherwise. A non-RingtoneItem entry makes the cast throw.
     */
    static String states(List<?> items) {
        StringBuilder out = new StringBuilder();
        for (Object item : items) {
            RingtoneItem ringtone = (RingtoneItem) item;
            out.append(ringtone.state == RingtoneItem.State.NATIVE_AD ? "A" + ringtone.nativeAdIndexInOriginalList
                    : ringtone.state == RingtoneItem.State.LOCKED ? "L" : "U").append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void aStoredCounterDecidesWhichRowsStartLocked() {
        UIApplication.editor.putInt("Brojac", 2).commit();
        ((UIApplication) app).getMelodiesFromAssets(app, "ringtones");
        // With a count of 2, only the first two of the six rows are unlocked, and the parallel
        // arrayOfRingtoneState holds 1 for unlocked and -1 for locked.
        assertEquals("U U L L L L", states(UIApplication.listOfRingtones));
        assertEquals(Arrays.asList(1, 1, -1, -1, -1, -1), Arrays.asList(UIApplication.arrayOfRingtoneState));
    }

    @Test
    public void aTitleLosesOneLeadingZero() {
        // Only one leading zero goes, so "007" becomes "07", and a title without one stays
        // unchanged.
        assertEquals("07 Bell.wav", new RingtoneItem("007 Bell.wav", "1", "r", RingtoneItem.State.UNLOCKED).title);
        assertEquals("Bell.wav", new RingtoneItem("Bell.wav", "1", "r", RingtoneItem.State.UNLOCKED).title);
    }

    /**
     * Fills listOfNativeAds with as many null entries as ad rows wanted, then runs the task body
     * synchronously on the test thread and returns the list it built.
     */
    List<Object> fill(MainActivity activity, int ads) {
        activity.listOfNativeAds = new ArrayList<>();
        for (int i = 0; i < ads; i++) activity.listOfNativeAds.add(null);
        activity.nativeAdsAvailable = true;
        activity.new FillListWithItemsTask(activity).doInBackground();
        return activity.listOfRingtonesAndLinks;
    }

    @Test
    public void adRowsFollowEachGroupOfRowsWhileAdsLastAndTheRestGoToTheTail() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // One ad lands after the first three rows. With four ads, the ones left after the groups
        // are used go to the tail in order.
        assertEquals("U U U A0 U L L", states(fill(activity, 1)));
        assertEquals("U U U A0 U L L A1 A2 A3", states(fill(activity, 4)));
    }

    @Test
    public void aRecreatedScreenReleasesTheOldPlayerAndVolumeObserver() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets loading finish so that clicking row 1 starts the shared player.
        idle(5000);
        row(controller.get(), 1).performClick();
        MediaPlayer playing = MainActivity.mMediaPlayer;
        // Recreation destroys the old activity, so its player must reach END, and only the new
        // activity's observer remains on the system settings URI.
        controller.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
    }

    /** "T" for the tutorial toast and "A" for a newly scheduled alarm, at one launch. */
    String launch() {
        // Before the launch, every alarm is drained and the toast count reset, so a toast or alarm
        // seen afterwards belongs to this launch only.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowToast.reset();
        while (alarms.getNextScheduledAlarm() != null) ;
        Robolectric.setupActivity(MainActivity.class);
        return (ShadowToast.shownToastCount() > 0 ? "T" : "-") + (alarms.peekNextScheduledAlarm() != null ? "A" : "-");
    }

    @Test
    public void theTutorialShowsOnTwoLaunchesAndTheAlarmIsSetOnTheFirstOrAfterAnUpgrade() {
        // The first launch shows the tutorial and sets the alarm, the second only shows the
        // tutorial, and the third does neither.
        assertEquals("TA T- --", launch() + " " + launch() + " " + launch());
        // Storing a versionCode of 4 makes the next launch count as one after an upgrade, which
        // sets the alarm again without the tutorial.
        UIApplication.editor.putInt("versionCode", 4).commit();
        assertEquals("-A", launch());
    }
}
