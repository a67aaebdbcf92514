/*
 * Sets up process-wide state at startup: preferences, screen metrics, fonts, the ringtone list and
 * the image loader, all held in static fields that MainActivity reads. Static defaults are set
 * first; onCreate then overrides the ad-row skipper and the locked count from resources and sets
 * prefs before calling getMelodiesFromAssets, which needs prefs to read Brojac. That method also
 * sets MELODIES_COUNT to the asset count and marks melodies at index brojac or above as LOCKED and
 * the rest as UNLOCKED.
 */
package com.classic.phone.ringtones;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.util.ArrayList;

import junit.framework.Assert;

public class UIApplication extends Application {
    static final String TAG = "Izzy_Ringtones";

    public static int FIRST_LOCKED_INDEX = 0;
    public static int MAXIMALNI_BROJ_NOTIFIKACIJA = 0;
    public static int MELODIES_COUNT = 0;
    public static int NATIVE_ADS_ROWS_SKIPPER = 0;
    public static float screenDensity;
    public static int screenWidth;
    public static int screenHeight;
    static int brojac;

    static {
        MAXIMALNI_BROJ_NOTIFIKACIJA = 3;
        NATIVE_ADS_ROWS_SKIPPER = 3;
        FIRST_LOCKED_INDEX = 5;
        MELODIES_COUNT = 30;
        brojac = 0;
    }

    public static final String SHARED_PREF_NAME = "izzy_ringtones";
    public static ArrayList listOfRingtones;
    public static Typeface customTitle, customRest, customAltTitle, customAltRest;

    String TITLE_FONT_FROM_ASSET, REST_FONT_FROM_ASSET;


    public static int stickeeSize;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    public final String NO_ARRAY = "EMPTY";

    private void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY);
        config.denyCacheImageMultipleSizesInMemory();
        // LIFO makes the most recently requested images load first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());

    }

    public static int convertDipToPixels(float dips, Context context) {
        // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 =
        // 5 px.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }


    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    String NOTIF_COUNTER_FILE = ".notif_counter.dat";
    String NOTIF_COUNTER_FOLDER_NAME = "download";

    public void getMelodiesFromAssets(Context con, String rngtoneAssetDir) {
        if (listOfRingtones != null)
            listOfRingtones = null;
        listOfRingtones = new ArrayList();
        // A null context fails the assertion before any asset is read.
        Assert.assertNotNull(con);
        try {
            AssetManager am = con.getAssets();
            String[] assets = am.list(rngtoneAssetDir);
            MELODIES_COUNT = assets.length;

            // Without a stored Brojac, the last FIRST_LOCKED_INDEX melodies start locked: 30
            // assets and 5 locked give brojac 25, so indices 25 to 29 are LOCKED.
            brojac = UIApplication.prefs.getInt("Brojac", (MELODIES_COUNT - FIRST_LOCKED_INDEX));

            arrayOfRingtoneState = new Integer[MELODIES_COUNT];
            arrayOfMelodyNames = new String[assets.length];
            arrayOfMelodyResources = new String[assets.length];
            RingtoneItem ringtoneItem;
            AssetFileDescriptor assetFileDescriptor;
            for (int i = 0; i < assets.length; i++) {
                String currentAsset = assets[i];
                arrayOfMelodyResources[i] = rngtoneAssetDir + "/" + currentAsset;
                arrayOfMelodyNames[i] = currentAsset;
                // openFd works only on assets stored uncompressed; an IOException from any asset
                // ends the loop, keeping the items added so far.
                assetFileDescriptor = getAssets().openFd(arrayOfMelodyResources[i]);
                if (i >= brojac) {
                    // arrayOfRingtoneState holds LOCKED's value 1 minus 2, that is -1, for locked
                    // melodies and 1 for unlocked ones.
                    arrayOfRingtoneState[i] = RingtoneItem.State.LOCKED.getValue() - 2;
                    // Size text is in whole KiB by integer division: 5000 bytes gives 4.
                    ringtoneItem = new RingtoneItem(arrayOfMelodyNames[i], String.valueOf(assetFileDescriptor.getLength() / KILO), arrayOfMelodyResources[i], RingtoneItem.State.LOCKED);
                } else {
                    arrayOfRingtoneState[i] = 1;
                    ringtoneItem = new RingtoneItem(arrayOfMelodyNames[i], String.valueOf(assetFileDescriptor.getLength() / KILO), arrayOfMelodyResources[i], RingtoneItem.State.UNLOCKED);
                }
                listOfRingtones.add(ringtoneItem);
                assetFileDescriptor.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public static String[] arrayOfMelodyNames;
    public static String[] arrayOfMelodyResources;
    public static Integer[] arrayOfRingtoneState;

    final int KILO = 1024;
    public static final int ARRAY_STEP_OFFEST = 3;

    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;
    public static final int NOTIFICATION_COUNTER = -1;

    void loadCustomFonts() {
        // Both title faces default to Typeface.DEFAULT; the two rest faces get no default here.
        customTitle = customAltTitle = Typeface.DEFAULT;
        boolean useCustomFonts = getString(R.string.useCustomFonts).equalsIgnoreCase("YES");
        if (useCustomFonts) {
            TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.title_custom_font);
            REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.rest_custom_font);
            AssetManager manager = getResources().getAssets();
            try {
                // The open-and-close probe turns a missing font file into an IOException handled
                // below.
                manager.open(TITLE_FONT_FROM_ASSET).close();
                customTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
                TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_title_custom_font);
                manager.open(TITLE_FONT_FROM_ASSET).close();
                customAltTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
            } catch (IOException e) {
                e.printStackTrace();
                // If the main title font is missing, customTitle stays DEFAULT and only the
                // alternate title font is tried.
                TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_title_custom_font);
                try {
                    manager.open(TITLE_FONT_FROM_ASSET).close();
                    customAltTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            try {
                manager.open(REST_FONT_FROM_ASSET).close();
                customRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
                REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_rest_custom_font);
                manager.open(REST_FONT_FROM_ASSET).close();
                customAltRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
            } catch (IOException e) {
                e.printStackTrace();
                REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_rest_custom_font);
                try {
                    manager.open(REST_FONT_FROM_ASSET).close();
                    customAltRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The counter file name becomes a dot, the package name and "_nc.dat".
        NOTIF_COUNTER_FOLDER_NAME = this.getPackageName();
        NOTIF_COUNTER_FILE = "." + this.getPackageName() + "_nc.dat";
        NATIVE_ADS_ROWS_SKIPPER = getResources().getInteger(R.integer.nativeAdsRowsSkipper);
        FIRST_LOCKED_INDEX = getResources().getInteger(R.integer.numOfLockedRingtones);
        // prefs must be set before getMelodiesFromAssets, which reads Brojac from it.
        prefs = getSharedPreferences(UIApplication.SHARED_PREF_NAME, MODE_PRIVATE);
        editor = prefs.edit();
        // One fifth of the screen width, rounded: 1080 px gives 216.
        stickeeSize = Math.round(getBaseContext().getResources().getDisplayMetrics().widthPixels / 5.0f);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
        loadCustomFonts();
        getMelodiesFromAssets(getApplicationContext(), "ringtones");
        initImageLoader(getApplicationContext());
    }

}
