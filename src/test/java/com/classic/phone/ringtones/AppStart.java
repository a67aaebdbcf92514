/*
 * Runs the real launch of MainActivity with native graphics, lets five seconds of main-looper time
 * pass for loading and ads, prints every attached row and saves the window as a PNG. A row with a
 * title view is a ringtone, with its info and a locked mark when its alpha is below 1; any other
 * row is printed as an ad from txtAppTitle. The test asserts nothing and fails only on an
 * exception.
 */
package com.classic.phone.ringtones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host: mvn -B test -Dtest=AppStart. Starts MainActivity
 * from the manifest, lets the loading time pass, prints the rows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Advances the paused looper's clock, running every task due within those five seconds.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RecyclerView list = activity.findViewById(R.id.rintoneList);
        // getChildCount counts only attached views, so only rows laid out on the 360 by 800 dp
        // screen are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.txtRingtoneTitle);
            TextView info = row.findViewById(R.id.txtRingtoneSize);
            TextView ad = row.findViewById(R.id.txtAppTitle);
            // A null title means the row was inflated from the ad layout, which has txtAppTitle
            // instead.
            System.out.println(title != null
                    ? title.getText() + " | " + info.getText() + (row.getAlpha() < 1 ? " | locked" : "")
                    : "ad: " + ad.getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view's size after layout; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
