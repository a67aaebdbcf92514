/*
 * Runs one test per job of the app, each from a normal start, and checks the results through
 * Robolectric shadows. The jobs are start-up data and fonts, the main screen and its loading
 * overlay, playback, the volume bar and the settings button. They also include setting a tone as
 * the ringtone, a contact's ringtone or the notification sound, with the permission flow, plus
 * sharing and store links, the daily alarm, ads through a whole session, and image scaling. Tests
 * that write system tables first grant access and register SystemTables, so the app's inserts and
 * settings land in rows the test can read.
 */
package com.classic.phone.ringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import utilities.ScalingPhotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of ../shared/JOBS.md, each run from the app's own start. */
public class JobsTest extends AppTestBase {

    @Test
    public void appStartReadsRingtonesLocksTheLastAndLoadsFonts() {
        // The application's onCreate has run before the test, so the six assets are already read.
        // The first item keeps its extension in title, holds its size as info, and has its asset
        // path as resource.
        assertEquals(6, UIApplication.listOfRingtones.size());
        RingtoneItem first = (RingtoneItem) UIApplication.listOfRingtones.get(0);
        assertEquals("Bell.wav", first.title);
        assertEquals("18", first.info);
        assertEquals("ringtones/Bell.wav", first.resource);
        for (int i = 0; i < 6; i++) {
            // With nothing stored yet, the first four items are unlocked and the last two are
            // locked.
            RingtoneItem.State expected = i < 4 ? RingtoneItem.State.UNLOCKED : RingtoneItem.State.LOCKED;
            assertEquals(expected, ((RingtoneItem) UIApplication.listOfRingtones.get(i)).state);
        }
        // The title font must come from the app's assets instead of the default typeface.
        assertNotSame(Typeface.DEFAULT, UIApplication.customTitle);
        assertNotNull(UIApplication.customRest);
        assertNotNull(UIApplication.customAltTitle);
        assertNotNull(UIApplication.customAltRest);
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void mainScreenShowsTheListTutorialAndAlarmThenHidesLoading() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The activity sets the fullscreen window flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("PHONE RINGTONES", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        // The row drops the ".wav" that the item's title keeps, and it shows info as "18KB -
        // ringtone".
        assertEquals("Bell", ((TextView) row(activity, 0).findViewById(R.id.txtRingtoneTitle)).getText().toString());
        assertEquals("18KB - ringtone", ((TextView) row(activity, 0).findViewById(R.id.txtRingtoneSize)).getText().toString());
        // Row 3 is still a full-alpha ringtone before ads arrive, while the locked row 4 is drawn
        // at half alpha.
        assertEquals(1f, row(activity, 3).getAlpha(), 0);
        assertEquals(0.5f, row(activity, 4).getAlpha(), 0);
        assertEquals(app.getString(R.string.txt_tutorial), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // At 3.5 s the loading view still shows, and by 4.1 s it is hidden.
        idle(3500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        idle(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void tapPlaysARingtoneTapAgainStopsAndTheEndResetsTheRow() {
        MainActivity activity = startMain();
        row(activity, 1).performClick();
        // After 1.5 s of a 3 s melody, the progress bar should be near 50, within 5.
        idle(1500);
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        ImageView button = row(activity, 1).findViewById(R.id.btnPlay);
        assertEquals(R.drawable.btn_stop_selector, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(50, ((ProgressBar) row(activity, 1).findViewById(R.id.ringtoneProgress)).getProgress(), 5);
        // A second tap on the playing row pauses it and restores the play icon.
        row(activity, 1).performClick();
        idle(100);
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play_selector, shadowOf(((ImageView) row(activity, 1).findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());

        row(activity, 0).performClick();
        // 3.2 s runs past the 3 s end, so completion resets the position to NOT_PLAYING and the
        // progress to 0.
        idle(3200);
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertEquals(R.drawable.btn_play_selector, shadowOf(((ImageView) row(activity, 0).findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
        assertEquals(0, ((ProgressBar) row(activity, 0).findViewById(R.id.ringtoneProgress)).getProgress());

        row(activity, 5).performClick();
        // A tap on a locked row only shows the locked toast, and nothing plays.
        assertEquals(app.getString(R.string.ringtone_locked), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.mMediaPlayer.isPlaying());

        // An asset that can't be opened leaves the row idle; the device's player throws on start.
        ((RingtoneItem) UIApplication.listOfRingtones.get(2)).resource = "ringtones/Gone.wav";
        // ASSERT makes the shadow player throw on a call its state does not allow.
        shadowOf(MainActivity.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        row(activity, 2).performClick();
        idle(100);
        // The failed open leaves no row marked as playing.
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertEquals(R.drawable.btn_play_selector, shadowOf(((ImageView) row(activity, 2).findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeBarSetsMusicVolumeAndFollowsOtherChanges() {
        MainActivity activity = startMain();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // Moving the bar fires its listener, which sets the music stream's volume.
        bar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // A change made elsewhere is announced on the URI the activity observes, and after idling
        // the bar follows it to 2.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle(100);
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void settingsButtonOpensTheRingtonesSettingsAndStopsPlayback() {
        MainActivity activity = startMain();
        row(activity, 1).performClick();
        idle(100);
        // Row 1 is Chime, so the settings tap starts SettingsActivity for "Chime.wav" and pauses
        // what was playing.
        row(activity, 1).findViewById(R.id.btnSettings).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Chime.wav", started.getStringExtra("ringtoneNameWithExtension"));
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
    }

    @Test
    public void setAsRingtoneCopiesTheToneIndexesItSetsTheDefaultAndFiresTheActionAd() {
        grantWriteSettings();
        grantStorage();
        SystemTables media = mediaTables();
        SettingsActivity activity = settingsFor("Chime.wav").get();
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        // The asset is copied to the external files directory, and the 16000-byte lower bound
        // shows the full file was written.
        assertTrue(new File(activity.getExternalFilesDir(null), "Chime.wav").length() > 16000);
        // The app inserts one media row for the title, flagged as ringtone, and the default
        // ringtone setting points at that row's URI with id 1.
        ContentValues row = media.rows(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "TITLE=?", new String[]{"Chime"}).get(0);
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/1", Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("'Chime' is set as ringtone", ShadowToast.getTextOfLatestToast());
        // The first set fires no action ad. The second set fires it and finds the existing row
        // instead of inserting a duplicate.
        assertFalse(AdHelper.isInterstitialFired);
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        assertEquals(1, media.rows(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null).size());
        assertTrue(AdHelper.isInterstitialFired);
    }

    @Test
    public void setAsContactPicksTheContactAndSetsItsRingtone() {
        grantWriteSettings();
        grantStorage();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        mediaTables();
        // A second SystemTables instance serves the contacts authority, holding one contact with
        // id 1.
        SystemTables contacts = Robolectric.setupContentProvider(SystemTables.class, ContactsContract.AUTHORITY);
        ContentValues ana = new ContentValues();
        ana.put(ContactsContract.Contacts.DISPLAY_NAME, "Ana");
        contacts.add(ContactsContract.Contacts.CONTENT_URI, ana);
        SettingsActivity activity = settingsFor("Bell.wav").get();
        activity.findViewById(R.id.rlSetAsContact).performClick();
        // The contact button starts a pick for result, and the test answers it with contact 1.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        assertEquals("Ringtone Bell is set for Ana", ShadowToast.getTextOfLatestToast());
        // The contact's custom ringtone becomes the same media URI the ringtone insert produced.
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/1", contacts.rows(ContactsContract.Contacts.CONTENT_URI, null, null).get(0).getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    @Test
    public void refusedStorageOffersRetryAndTheGrantResumesTheAction() {
        grantWriteSettings();
        mediaTables();
        SettingsActivity activity = settingsFor("Bell.wav").get();
        // Without storage access, the notification button requests WRITE_EXTERNAL_STORAGE first.
        activity.findViewById(R.id.rlSetAsNotification).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // With a rationale due, a denial opens a dialog explaining the need, and its retry asks
        // again with the same request code.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_storage_ringtone), shadowOf(dialog).getMessage().toString());
        assertEquals(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, SettingsActivityTest.askedAgainBy(dialog, activity));
        grantStorage();
        // A granted result resumes the pending notification action, which sets the notification
        // sound.
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("'Bell' is set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNotNull(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void shareMoreAppsAndRateStartTheirIntents() {
        SettingsActivity activity = settingsFor("Bell.wav").get();
        // Sharing wraps a send intent in a chooser, and its text ends with the app's package id.
        activity.findViewById(R.id.rlShareApp).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.classic.phone.ringtones"));
        activity.findViewById(R.id.rlMoreApps).performClick();
        assertEquals("market://search?q=pub:Ringtone Maker", shadowOf(activity).getNextStartedActivity().getData().toString());
        // Rate opens a view intent for the store page, and exactly three activities start in all.
        activity.findViewById(R.id.rateit).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", rate.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dailyAlarmNotifiesUnlocksOneMoreAndSchedulesTheNext() {
        MainActivity activity = startMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the alarm that start-up scheduled and lets the receiver's posted work run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(100);
        // Notification id 1250 is the one the receiver posts, under the notif_title string.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1250);
        assertEquals(app.getString(R.string.notif_title), shadowOf(notification).getContentTitle().toString());
        // Item 4 unlocks, and on screen it sits at row 5 because the ad row at 3 shifts it, so
        // that row returns to full alpha. The counter stores 5, and the next alarm is scheduled.
        assertEquals(RingtoneItem.State.UNLOCKED, ((RingtoneItem) UIApplication.listOfRingtones.get(4)).state);
        assertEquals(1f, row(activity, 5).getAlpha(), 0);
        assertEquals(5, UIApplication.prefs.getInt("Brojac", 0));
        assertNotNull(alarms.peekNextScheduledAlarm());

        // Removes the pending alarm, so a non-null peek after the boot broadcast shows that boot
        // scheduled a new one.
        alarms.getNextScheduledAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void adsShowAtStartFillTheListAndShowOnExit() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Kept to compare with the adapter rebuilt once native ads fill the list.
        CustomListAdapter first = MainActivity.cla;
        idle(3000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        // Running one task at a time stops at the exact moment the loading view hides, when the
        // start-up interstitial must be on screen.
        while (activity.findViewById(R.id.loading).getVisibility() == View.VISIBLE) {
            shadowOf(activity.getMainLooper()).runOneTask();
        }
        assertTrue(AdHelper.isInterstitialDisplayed);
        // The interstitial closes within 100 ms, the banner sits in rlAdViewHolder, and the first
        // native ad fills row 3.
        idle(100);
        assertFalse(AdHelper.isInterstitialDisplayed);
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.rlAdViewHolder)).getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals("native_facebook_placement 1", ((TextView) row(activity, 3).findViewById(R.id.txtAppTitle)).getText().toString());
        // The first adapter held only the six ringtones, because ads came later.
        assertEquals(6, first.getItemCount());
        CustomListAdapter filled = MainActivity.cla;
        // A repeated native callback keeps the adapter already filled instead of building another.
        activity.nativeListen();
        idle(100);
        assertSame(filled, MainActivity.cla);
        // The rewarded video counts as a displayed interstitial, and back still finishes once it
        // has closed.
        AdHelper.showRewardedVideo(activity);
        assertTrue(AdHelper.isInterstitialDisplayed);
        idle(100);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scalingReadsADrawableAtTheAskedSize() {
        // Decodes the launcher drawable at the requested 32 by 32. An asset path that cannot be
        // opened returns null instead of throwing.
        Bitmap bitmap = ScalingPhotos.readImage(app, R.drawable.ic_launcher, 32, 32);
        assertEquals(32, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        assertNull(ScalingPhotos.readImage(app, "images/none.png", 32, 32));
    }
}
