/*
 * Shows the bundled ringtones in a RecyclerView with a volume bar for the music stream, and later
 * rebuilds the list with native ad rows mixed in. onCreate calls init, which replaces the shared
 * static MediaPlayer, runs the first-launch alarm and tutorial toast, builds the adapter from a
 * copy of UIApplication.listOfRingtones, and links the SeekBar both ways: VolumeSeekBarListener
 * writes the stream volume and SettingsContentObserver reads it back. A LoadingTimer then asks
 * AdHelper for interstitial, banner and native ads. When native ads arrive, setNativeAds starts
 * FillListWithItemsTask, which interleaves ad rows on a worker thread and installs a new adapter
 * on the main thread.
 */
package com.classic.phone.ringtones;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The AdsListener callback nativeListen forwards to setNativeAds, and this activity is handed to
 * initializeNativeAds as that listener.
 */
public class MainActivity extends Activity implements AdHelper.AdsListener {
    /**
     * Player state is static, so every instance of this activity shares it until onStop of a
     * finishing instance, or the init of a new one, releases it.
     */
    public static int mPlayingPosition;
    /**
     * Sentinel for mPlayingPosition meaning no row is playing; init resets the position to it.
     */
    public static final int NOT_PLAYING = -1;
    public static MediaPlayer mMediaPlayer;
    /**
     * Static adapter, assigned in init and again in FillListWithItemsTask.onPostExecute, each time
     * right before it is set on the list.
     */
    public static CustomListAdapter cla;
    RecyclerView listOfRingtones;
    SharedPreferences.Editor editor;
    SeekBar volumeSeekbar = null;
    AudioManager audioManager = null;
    SharedPreferences settings;
    ProgressDialog dialog;
    /**
     * isInActivity is true from onResume until onStop; filledWithNativeAds makes the ad fill start
     * at most once per activity instance.
     */
    boolean isInActivity, filledWithNativeAds;
    /**
     * Rows handed to the adapter; it starts as a copy of the ringtone list and is cleared and
     * refilled with ad rows by the background task.
     */
    ArrayList listOfRingtonesAndLinks = new ArrayList();
    RelativeLayout rlAdViewHolder;

    ArrayList listOfNativeAds;
    SettingsContentObserver settingsContentObserver;
    FillListWithItemsTask fillListWithItemsTask;
    boolean nativeAdsAvailable, fillingListOnCreateStarted;
    public static String currentPlayingRingtoneID;
    /**
     * Cleared on every onResume.
     */
    public static boolean isLockedForSettingsPressed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // make sure the AsyncTask class is loaded on the main thread
        try {
            // Any failure here is ignored and creation continues.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        // requestWindowFeature must run before setContentView, or the framework throws, so this
        // order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //no status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Force phone to use music audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);
        // The start interstitial is loaded here and shown by LoadingTimer.onFinish about four
        // seconds later.
        AdHelper.getInstance(this).loadStartInterstitial();
        // onTick is empty, so only onFinish, after 4000 ms, does any work.
        new LoadingTimer(this, 4000, 4000).start();
        init();
    }

    void init() {

        settings = getSharedPreferences(UIApplication.SHARED_PREF_NAME, MODE_PRIVATE);
        editor = settings.edit();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Each init releases and replaces the shared player and resets the playing row to
        // NOT_PLAYING.
        mMediaPlayer = new MediaPlayer();
        mPlayingPosition = NOT_PLAYING;
        // A missing PrviPut reads as true and a missing versionCode as 1, so a fresh install takes
        // the alarm branch below.
        boolean prviPut = settings.getBoolean("PrviPut", true);
        int versionCode = settings.getInt("versionCode", 1);

        //check if we need to set alarm
        if (prviPut || (!prviPut && versionCode < 5
                && UIApplication.brojac <= (UIApplication.MELODIES_COUNT - 1))) {
            AlarmService alarmService = new AlarmService(this);
            alarmService.startAlarm();
            editor.putInt("versionCode", 5);
            editor.putBoolean("PrviPut", false);
            editor.apply();
        }

        // The toast appears on the first two inits only: stored values 0 and 1 pass and are bumped
        // to 1 and 2, and 2 fails the check.
        int tutorialCounter = settings.getInt("tutorialCounter", 0);
        if (tutorialCounter < 2) {
            editor.putInt("tutorialCounter", tutorialCounter + 1).apply();
            Toast toast = Toast.makeText(this, getString(R.string.txt_tutorial), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.app_name).toUpperCase());
        txtTitle.setTypeface(UIApplication.customTitle);
        listOfRingtones = (RecyclerView) findViewById(R.id.rintoneList);
        // clone makes a shallow copy, so the ad fill clearing this list leaves the application's
        // list intact, though both share the same RingtoneItem objects.
        listOfRingtonesAndLinks = (ArrayList) UIApplication.listOfRingtones.clone();
        // listOfNativeAds may still be null here; setNativeAds builds a new adapter with ads
        // later. The adapter gets a copy, so the ad fill's rebuild of this list on a worker
        // thread does not change the rows it shows.
        cla = new CustomListAdapter(this, listOfRingtones, (ArrayList) listOfRingtonesAndLinks.clone(), listOfNativeAds);
        listOfRingtones.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listOfRingtones.setAdapter(cla);
        listOfRingtones.setHasFixedSize(true);

        // A failure getting the bar or the audio service is printed, and the rest of init still
        // runs.
        try {
            volumeSeekbar = (SeekBar) findViewById(R.id.seekBar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setOnSeekBarChangeListener(new VolumeSeekBarListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registered with notifyForDescendants true, so any change under Settings.System triggers
        // it; the Handler is created on this thread, so onChange runs here too.
        this.getApplicationContext()
                .getContentResolver()
                .registerContentObserver(
                        Settings.System.CONTENT_URI, true,
                        settingsContentObserver = new SettingsContentObserver(this, this.getApplicationContext(), new Handler()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer is registered on the application context, which outlives this activity, so
        // it must be removed here to stop callbacks into a destroyed activity.
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isInActivity = true;
        isLockedForSettingsPressed = false;
        AdHelper.getInstance(this).onResume(false);
    }

    /**
     * Called when you are no longer visible to the user.
     */
    @Override
    public void onStop() {
        isInActivity = false;
        // The shared player is released only when the activity is finishing; a plain stop keeps
        // it, and the next init releases it anyway.
        if (isFinishing() && MainActivity.mMediaPlayer != null) {
            if (MainActivity.mMediaPlayer.isPlaying()) {
                MainActivity.mMediaPlayer.stop();
            }
            MainActivity.mMediaPlayer.release();
            MainActivity.mMediaPlayer = null;
        }
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    public void nativeListen() {
        this.setNativeAds();
    }

    /**
     * Each call refreshes listOfNativeAds and nativeAdsAvailable, but the fill task starts only
     * the first time a non-empty ad list is seen.
     */
    public void setNativeAds() {
        listOfNativeAds = AdHelper.getInstance(this).getNativeAds();
        nativeAdsAvailable = listOfNativeAds != null && listOfNativeAds.size() > 0;
        if (nativeAdsAvailable && !filledWithNativeAds) {
            filledWithNativeAds = true;
            fillListOfItems();
        }
    }

    private void fillListOfItems() {
        fillingListOnCreateStarted = true;
        fillListWithItemsTask = new FillListWithItemsTask(this);
        // Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on,
        // executeOnExecutor with THREAD_POOL_EXECUTOR keeps this task off the default serial
        // queue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            fillListWithItemsTask.execute();
        } else {
            fillListWithItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling that finishes the activity does not
        // run here.
        AdHelper.getInstance(this).showAppExitInterstitial();

    }

    /**
     * Returns true when DCIM under external storage exists or can be created and is writable; a
     * failed mkdirs returns false without any write check.
     */
    private static boolean checkFsWritable() {
        String directoryName = Environment.getExternalStorageDirectory()
                .toString() + "/DCIM";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs())
                return false;
        }
        return directory.canWrite();
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null and so false; otherwise the result is whether that network
        // is connected.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Observes system settings to keep the volume SeekBar in sync
     */
    public class SettingsContentObserver extends ContentObserver {
        final MainActivity activity;

        /**
         * A separate AudioManager from the context passed in, used only to read the music volume.
         */
        private AudioManager audioManager;

        public SettingsContentObserver(MainActivity activity, Context c, Handler handler) {
            super(handler);
            this.activity = activity;
            audioManager = (AudioManager) c
                    .getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // false means the observer is not called for changes it notifies itself.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Every reported change, volume or not, re-reads the music volume; setting progress
            // also fires VolumeSeekBarListener, which writes the same value back.
            activity.volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    class LoadingTimer extends CountDownTimer {
        final MainActivity activity;

        LoadingTimer(MainActivity activity, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.activity = activity;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }


        @Override
        public void onFinish() {

            // Order of work: show the start interstitial, add the banner to its holder, start
            // native ads with the count from R.integer.nativeNo and this activity as listener,
            // then hide the loading view.
            AdHelper.getInstance(this.activity).showStartInterstitial();
            AdHelper.getInstance(this.activity).addBanner(
                    (RelativeLayout) activity.findViewById(R.id.rlAdViewHolder));
            AdHelper.getInstance(this.activity).initializeNativeAds(this.activity.getResources().getInteger(R.integer.nativeNo),
                    this.activity);
            // INVISIBLE keeps the loading view's space in the layout, unlike GONE.
            activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
        }

    }

    class FillListWithItemsTask extends AsyncTask<Integer, Void, Integer> {
        final MainActivity activity;

        FillListWithItemsTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Without ads the rows are left as they are and 1 is still returned, so onPostExecute
            // rebuilds the adapter with unchanged rows.
            if (activity.nativeAdsAvailable) {
                activity.listOfRingtonesAndLinks.clear();
                int numOfRingtoneRows = UIApplication.listOfRingtones.size();
                // One ad row follows each full group of NATIVE_ADS_ROWS_SKIPPER ringtones while
                // ads last; with 10 ringtones, skipper 3 and 2 ads: 3 rows, ad 0, 3 rows, ad 1, 3
                // rows, then the loop ends at counter 9.
                int numOfSkippers = numOfRingtoneRows / UIApplication.NATIVE_ADS_ROWS_SKIPPER;
                int nativeAdCounter = 0;
                int counter = 0;
                for (int i = 0; i < numOfSkippers; i++) {
                    for (int j = 0; j < UIApplication.NATIVE_ADS_ROWS_SKIPPER; j++) {
                        activity.listOfRingtonesAndLinks.add(UIApplication.listOfRingtones.get(counter++));
                    }
                    if (nativeAdCounter < activity.listOfNativeAds.size()) {
                        RingtoneItem ringtoneItem = new RingtoneItem(nativeAdCounter++, RingtoneItem.State.NATIVE_AD);
                        activity.listOfRingtonesAndLinks.add(ringtoneItem);
                    }
                }
                //add remaining rows
                for (int i = counter; i < UIApplication.listOfRingtones.size(); i++) {
                    activity.listOfRingtonesAndLinks.add(UIApplication.listOfRingtones.get(counter++));
                }

                // When the resource is "yes", ads not yet placed go at the end; with 5 ads in the
                // example, ads 0 to 2 follow the groups and ads 3 and 4 are appended.
                if (activity.getString(R.string.fillWithAllNativeAds).equalsIgnoreCase("yes")) {
                    for (int i = nativeAdCounter; i < activity.listOfNativeAds.size(); i++) {
                        RingtoneItem ringtoneItem = new RingtoneItem(i, RingtoneItem.State.NATIVE_AD);
                        activity.listOfRingtonesAndLinks.add(ringtoneItem);
                    }

                }

            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // onPreExecute may skip showing the dialog, so it is dismissed only if it is showing.
            if (activity.dialog.isShowing()) {
                activity.dialog.dismiss();
            }
            if (status == 1) {
                // Both lists are cloned, so the new adapter does not see later changes to the
                // activity's lists.
                cla = new CustomListAdapter(activity, activity.listOfRingtones, (ArrayList) activity.listOfRingtonesAndLinks.clone(), (ArrayList) activity.listOfNativeAds.clone());
                activity.listOfRingtones.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext(),
                        LinearLayoutManager.VERTICAL, false));
                activity.listOfRingtones.setAdapter(cla);
                activity.listOfRingtones.setHasFixedSize(true);
            }


        }

        @Override
        protected void onPreExecute() {
            // The dialog is created once per activity and reused by later fills.
            if (activity.dialog == null) {
                activity.dialog = new ProgressDialog(activity);
                activity.dialog.setIndeterminate(true);
                activity.dialog.setCancelable(false);
                activity.dialog.setMessage(activity.getString(R.string.progress_loading));
            }

            // Shown only while the activity is resumed and not finishing.
            if (!activity.isFinishing() && activity.isInActivity) {
                if (activity.dialog != null && !activity.dialog.isShowing()) {
                    activity.dialog.show();
                }
            }
        }
    }

    class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final MainActivity activity;

        VolumeSeekBarListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is ignored, so programmatic progress changes also set the volume; flags 0
            // means the system shows no volume UI.
            activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
