/*
 * Gives every Robolectric test a fresh start. Before each test it takes the application, gives
 * every media source a 3 s duration and runs AsyncTask work inline. It also resets the static
 * state of AdHelper, UnityAds and MainActivity so nothing from an earlier test carries over.
 * Helpers advance the main looper, find list rows, build a SettingsActivity for a file name, grant
 * write-settings and storage access, and register SystemTables under the media authority.
 */
package com.classic.phone.ringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Robolectric does, with what the device would hold: melodies that last 3 s
 * for the host's media player, background tasks run in turn, and the process's ad SDK state new.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public abstract class AppTestBase {
    /**
     * Set anew before each test, and read by subclasses for system services and preferences.
     */
    Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay: every melody lasts 3000 ms and
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each task's background work runs at once on the calling thread instead of on an
        // executor, so its effects are in place right after execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the cached instance cleared, the next getInstance builds a helper bound to this
        // test's context.
        setStatic(AdHelper.class, "mInstance", null);
        AdHelper.isInterstitialDisplayed = false;
        AdHelper.isInterstitialFired = false;
        // These UnityAds fields are written through reflection, and setStatic throws if a name no
        // longer exists.
        setStatic(UnityAds.class, "initialized", false);
        setStatic(UnityAds.class, "ready", false);
        setStatic(UnityAds.class, "listener", null);
        // These static fields outlive any activity, so without the reset a player or adapter from
        // an earlier test would still be seen.
        MainActivity.mMediaPlayer = null;
        MainActivity.cla = null;
        MainActivity.currentPlayingRingtoneID = null;
    }

    /**
     * getDeclaredField finds only fields declared on that class itself, not inherited ones. The
     * null target works because the field is static.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs everything that falls
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** MainActivity from the launcher, past its loading time, ads in. */
    MainActivity startMain() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle(5000);
        return activity;
    }

    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rintoneList);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so asking
        // for an off-screen position throws a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    ActivityController<SettingsActivity> settingsFor(String fileName) {
        // The file name travels as the "ringtoneNameWithExtension" extra that SettingsActivity
        // reads.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("ringtoneNameWithExtension", fileName);
        // setup runs create, start and resume, and the 100 ms idle lets work they posted finish.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle(100);
        return controller;
    }

    /** Write-settings access, as the user grants it in the system's screen. */
    void grantWriteSettings() {
        // The mode is set for this process's uid and the app's package, which is the pair the app
        // checks.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    void grantStorage() {
        // Grants the runtime permission at the application level, so any activity's check sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    SystemTables mediaTables() {
        // Registering under the "media" authority routes the app's MediaStore inserts and queries
        // to SystemTables.
        return Robolectric.setupContentProvider(SystemTables.class, "media");
    }
}
