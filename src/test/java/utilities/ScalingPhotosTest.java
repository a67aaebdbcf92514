/*
 * Checks ScalingPhotos' static helpers: the sample size for a 1080 x 1920 target with rotation,
 * the power-of-two test, decoding a drawable into RGB_565 at an exact size, fitting a bitmap to a
 * size, and reading the rotation from EXIF. NATIVE graphics mode is set so that decoding, scaling
 * and JPEG writing run on real pixels and the sizes checked are real.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.classic.phone.ringtones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The image scaling library's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScalingPhotosTest {

    /**
     * Only outWidth and outHeight are filled, as a bounds-only decode would leave them. No image
     * is read.
     */
    static int sampleSize(int width, int height, float angle) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return ScalingPhotos.calculateInSampleSize(options, 1080, 1920, angle);
    }

    @Test
    public void sampleSizeIsTheLargerCeilingRatioForTheShownSides() {
        assertEquals(1, sampleSize(1080, 1920, 0));
        // 4000/1080 is 3.7, ceiling 4, and 3000/1920 is 1.6, ceiling 2, so the larger ratio, 4,
        // wins.
        assertEquals(4, sampleSize(4000, 3000, 0));
        // At 90 degrees the sides are swapped: 3000/1080 gives 3 and 4000/1920 gives 3, so the
        // result is 3 instead of 4.
        assertEquals(3, sampleSize(4000, 3000, 90));
        assertEquals(3, sampleSize(3000, 4000, 0));
        assertEquals(2, sampleSize(2000, 2000, 0));
    }

    @Test
    public void powersOfTwo() {
        assertTrue(ScalingPhotos.isPowerOfTwo(1));
        assertTrue(ScalingPhotos.isPowerOfTwo(8));
        assertFalse(ScalingPhotos.isPowerOfTwo(12));
        // Zero is not a power of two.
        assertFalse(ScalingPhotos.isPowerOfTwo(0));
    }

    @Test
    public void aDrawableIsSampledByAPowerOfTwoAndCopiedToRgb565() {
        Context context = RuntimeEnvironment.getApplication();
        // 64 px high for 22 gives a ratio of 3, rounded up to 4: 16 x 16 is drawn at 48 x 22.
        Bitmap bitmap = ScalingPhotos.readImage565(context, R.drawable.settings, 48, 22);
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
        assertEquals(48, bitmap.getWidth());
        assertEquals(22, bitmap.getHeight());
    }

    @Test
    public void scalingToADimensionFitsTheLongerSideAndRecyclesTheSource() {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The null first argument is accepted. A factor of 0.25 brings 200 down to 50 and 100 to
        // 25, and 400 never binds.
        Bitmap scaled = ScalingPhotos.scaleBitmapToDimension(null, source, 50, 400);
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());
        // The source is recycled, so the caller must use only the returned bitmap afterward.
        assertTrue(source.isRecycled());
    }

    @Test
    public void exifOrientationGivesTheRotation() throws Exception {
        // A fresh JPEG written without an orientation tag must read as 0.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(0, ScalingPhotos.checkRotationAngle(photo.getPath()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Writing ORIENTATION_ROTATE_270 back into the same file must then read as 270 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        assertEquals(270, ScalingPhotos.checkRotationAngle(photo.getPath()));
    }
}
