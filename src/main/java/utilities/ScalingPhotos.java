/*
 * Loads bitmaps from app resources or assets at a reduced size and then scales them toward a
 * requested screen size. Each decode runs in two passes: a bounds-only pass fills the options with
 * the raw dimensions, calculateInSampleSize turns them into a subsampling step that the resource
 * and asset paths round up to a power of two, and a second pass decodes the pixels. The readImage
 * methods then get a uniform factor from calculateFactor and redraw the bitmap through a scaling
 * Matrix, while readImage565 instead stretches the image to fill an exact RGB_565 target.
 * checkRotationAngle separately maps a file's EXIF orientation to degrees.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ScalingPhotos {

    /**
     * Turns a strategy code into one scale factor used for both axes. The codes match the local
     * constants here and in readImage; reqHeight is never read, so every factor is a ratio against
     * reqWidth.
     */
    private static float calculateFactor(int mode, Bitmap bmp,int reqWidth , int reqHeight)
    {
        float scalingFactor=1.0f;
        final int REQ_WIDTH=4;
        final int REQ_HEIGHT=2;
        final int ORIENTATION_LANDSCAPE=3;
        final int SQUARE=1;
        final int BMP_SMALLER=5;
        switch (mode)
        {
            // REQ_HEIGHT fits the bitmap's width to reqWidth, e.g. width 2160 with reqWidth 1080
            // gives 0.5.
            case REQ_HEIGHT :
                scalingFactor=reqWidth*1.0f/bmp.getWidth();
                break;
            // REQ_WIDTH and SQUARE divide by the bitmap height instead, so the height becomes
            // reqWidth pixels.
            case REQ_WIDTH:
                scalingFactor=reqWidth*1.0f/bmp.getHeight();
                break;
            // These two codes keep the factor at 1.0 and leave the bitmap size unchanged.
            case ORIENTATION_LANDSCAPE :
            case BMP_SMALLER:
                break;
            case SQUARE:
                scalingFactor=reqWidth*1.0f/bmp.getHeight();
                break;
            // Codes without a case, such as 0, shrink the longer side to reqWidth and only enlarge
            // when both sides already fit within it.
            default :
                Log.v("Visina ekrana je",String.valueOf(reqWidth));
                // A bitmap wider than reqWidth and not taller than wide is scaled by width, e.g.
                // 1000x800 with reqWidth 500 gives 0.5.
                if(bmp.getWidth()>reqWidth && bmp.getWidth()>=bmp.getHeight())//da ne bi uvecao ako je manja bmp od ekrana
                {
                    Log.v("GetScaleFactor","sirina veca od visine bmp i sirine ekrana");
                    scalingFactor=reqWidth*1.0f / bmp.getWidth();
                }
                else
                {
                    // Reached when the width fits or the image is taller than wide; a height over
                    // reqWidth sets the factor, e.g. 600x1200 with reqWidth 400 gives 400/1200,
                    // about 0.33.
                    if(bmp.getHeight()>reqWidth)
                    {
                        Log.v("GetScaleFactor drugi uslov","visina"+String.valueOf(bmp.getHeight())+"veca od sirine bmp i visine ekrana");
                        Log.v("GetScaleFactor",String.valueOf(reqWidth / bmp.getHeight()));
                        scalingFactor=reqWidth*1.0f / bmp.getHeight();

                    }
                    else
                    {
                        Log.v("GetScaleFactor","ostalo");
                        // Here both sides are within reqWidth, so the smaller ratio enlarges until
                        // the longer side meets it, e.g. 200x100 with reqWidth 400 gives min(2, 4)
                        // = 2.
                        scalingFactor = Math.min(reqWidth*1.0f / bmp.getWidth(), reqWidth*1.0f / bmp.getHeight());
                    }

                }
                break;
        }

        return scalingFactor;
    }
    /**
     * Works out BitmapFactory's subsampling step from the bounds an earlier inJustDecodeBounds
     * pass stored in options. The result is the larger of the two rounded-up ratios, so both sides
     * end up within the request; it is not rounded to a power of two here.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight, float angle) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // The step stays 1 when the image already fits; a zero requested side with a nonzero image
        // side makes the float ratio infinite, which the int cast turns into Integer.MAX_VALUE.
        if (height > reqHeight || width > reqWidth) {

            if (height < width) {
                // For a landscape image turned 90 or 270 degrees the sides are compared crosswise,
                // since its width becomes the shown height. Example: 4000x3000 against 1080x1920
                // gives max(ceil(3000/1920), ceil(4000/1080)) = 4 at angle 0, but
                // max(ceil(4000/1920), ceil(3000/1080)) = 3 at 90.
                if (angle == 90 || angle == 270) {
                    // Calculate ratios of height and width to requested height and width
                    final int heightRatio = (int) Math.ceil((float) width / (float) reqHeight);
                    final int widthRatio = (int) Math.ceil((float) height / (float) reqWidth);

                    // Choose the largest ratio as inSampleSize value, so that both dimensions
                    // fit within the requested height and width.
                    inSampleSize = (heightRatio <= widthRatio) ? widthRatio : heightRatio;
                } else {
                    // Calculate ratios of height and width to requested height and width
                    final int heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
                    final int widthRatio = (int) Math.ceil((float) width / (float) reqWidth);

                    // Choose the largest ratio as inSampleSize value, so that both dimensions
                    // fit within the requested height and width.
                    inSampleSize = (heightRatio <= widthRatio) ? widthRatio : heightRatio;
                }

            } else if (height <= width) {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
                // This branch runs only for square images, since height < width was already
                // tested.
                final int widthRatio = (int) Math.ceil((float) width / (float) reqWidth);

                // Choose the largest ratio as inSampleSize value, so that both dimensions
                // fit within the requested height and width.
                inSampleSize = (heightRatio <= widthRatio) ? widthRatio : heightRatio;

            } else {


                // Portrait images land here, and both angle paths compute the same uncrossed
                // ratios, so the angle does not change their step.
                if (angle == 90 || angle == 270) {
                    // Calculate ratios of height and width to requested height and width
                    final int heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
                    final int widthRatio = (int) Math.ceil((float) width / (float) reqWidth);

                    // Choose the largest ratio as inSampleSize value, so that both dimensions
                    // fit within the requested height and width.
                    inSampleSize = (heightRatio <= widthRatio) ? widthRatio : heightRatio;
                } else {
                    // Calculate ratios of height and width to requested height and width
                    final int heightRatio = (int) Math.ceil((float) height / (float) reqHeight);
                    final int widthRatio = (int) Math.ceil((float) width / (float) reqWidth);

                    // Choose the largest ratio as inSampleSize value, so that both dimensions
                    // fit within the requested height and width.
                    inSampleSize = (heightRatio <= widthRatio) ? widthRatio : heightRatio;
                }
            }
        }
        return inSampleSize;

    }

    /**
     * Maps the EXIF orientation tag of the file at path to 90, 180 or 270 degrees; a missing tag,
     * any other orientation value, or an IOException while reading gives 0.
     */
    protected static int checkRotationAngle(String path){
        int rotationAngle=0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION)==null ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }

            Log.v("WIDHH",ExifInterface.TAG_IMAGE_WIDTH);
            Log.v("Lenght",ExifInterface.TAG_IMAGE_LENGTH);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotationAngle;
    }

    /**
     * The bounds pass allocates no pixels and only fills outWidth and outHeight, which the step
     * calculation needs before the real decode.
     */
    public static Bitmap decodeSampledBitmapFromRes(Context context,int resId,
                                                         int reqWidth, int reqHeight, float angle)
    {

        Log.v("RES to decode",String.valueOf(resId));
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight,angle);
        //inSampleSize treba da bude stepen dvojke 2 4 8 16 za JPEG format


        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight,angle);

        // When the image exceeds the request, a step that is not a power of two is rounded up to
        // the next one, e.g. 3 becomes 2^ceil(log2 3) = 4, so rounding can only make the decoded
        // image smaller.
        if ((options.outHeight > reqHeight) || (options.outWidth > reqWidth)) {
            if (!isPowerOfTwo(options.inSampleSize)) {
                options.inSampleSize = (int) Math.pow(2d, Math.ceil(Math.log(options.inSampleSize) / Math.log(2)));
            }
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inDither = true;//becouse second decode, first was with option for bounds
        options.inPurgeable = true;
        options.inInputShareable = true;
        // The second pass allocates pixels with the chosen step and yields null if the resource
        // cannot be decoded.
        return BitmapFactory.decodeResource(context.getResources(), resId, options);


    }
    /**
     * Halves x while it is even and above 1, so only powers of two reach exactly 1: 8, 4, 2, 1
     * gives true, 12, 6, 3 gives false, and 0 or negatives stop at once and give false.
     */
    public static boolean isPowerOfTwo(int x) {
        while (((x % 2) == 0) && x > 1) /* While x is even and > 1 */
        {
            x /= 2;
        }
        return (x == 1);
    }
    /**
     * Decodes a resource subsampled toward reqWidth x reqHeight, then rescales it uniformly with a
     * factor chosen from its decoded size; the first copy uses an identity matrix, so b keeps
     * bmp's size.
     */
    public static Bitmap readImage(Context context, int resourceId, int reqWidth, int reqHeight) {
        Bitmap bmp = decodeSampledBitmapFromRes(context, resourceId,
                reqWidth, reqHeight,0);
        Matrix matrix = new Matrix();
        Log.v("Ekran: ", "Visina " + String.valueOf(reqHeight) + "Sirina " + String.valueOf(reqWidth));
        Bitmap  b  = Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        final int REQ_WIDTH=4;
        final int REQ_HEIGHT=2;
        final int ORIENTATION_LANDSCAPE=3;
        final int SQUARE=1;
        final int BMP_SMALLER=5;
        int strategy=0;


        // The tests run in order and each later match overwrites strategy, so only the last match
        // counts, and no match leaves 0 for calculateFactor's default branch. Example: a 1080x1920
        // bitmap for a 1080x1920 request matches ORIENTATION_LANDSCAPE and then BMP_SMALLER,
        // leaving 5 and a factor of 1.
        if(b.getWidth()==b.getHeight())
        {
            strategy=SQUARE;
        }
        if(b.getWidth()>reqWidth && b.getHeight()==reqHeight)
        {
            strategy=REQ_HEIGHT;
        }
        if(b.getWidth()<=reqWidth && b.getHeight()==reqHeight)
        {
            strategy=ORIENTATION_LANDSCAPE;
        }
        if(b.getWidth()==reqWidth && b.getHeight()>reqHeight)
        {
            strategy=REQ_WIDTH;
        }
        if(b.getWidth()==reqWidth && b.getHeight()<=reqHeight)
        {
            strategy=BMP_SMALLER;
        }

        float scalingFactor=calculateFactor(strategy,b,reqWidth,reqHeight);
        Log.v("Pre skaliranja bitmape","Visina " + String.valueOf(b.getHeight()) + "Sirina " + String.valueOf(b.getWidth()));
        matrix.reset();
        matrix.postScale(scalingFactor, scalingFactor);
        // The same factor on both axes keeps b's aspect ratio.
        Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        Log.v("Posle skaliranja bitmape","Visina " + String.valueOf(b2.getHeight()) + "Sirina " + String.valueOf(b2.getWidth()));

        matrix.reset();
        return b2;
    }
    /**
     * Same scaling for an image in assets, but the strategy is fixed at 0, so calculateFactor's
     * default branch always picks the factor.
     */
    public static Bitmap readImage(Context context, String resource, int reqWidth, int reqHeight) {
        // returnScaledResource takes the height before the width, hence this argument order; angle
        // 0 keeps the sample ratios uncrossed.
        Bitmap bmp = returnScaledResource(context, resource,0,reqHeight,reqWidth);
        // A missing or undecodable asset gives null, as returnScaledResource does.
        if (bmp == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        Log.v("Ekran: ", "Visina " + String.valueOf(reqHeight) + "Sirina " + String.valueOf(reqWidth));

        int strategy=0;

        float scalingFactor=calculateFactor(strategy,bmp,reqWidth,reqHeight);
        Log.v("Pre skaliranja bitmape","Visina " + String.valueOf(bmp.getHeight()) + "Sirina " + String.valueOf(bmp.getWidth()));
        matrix.reset();
        matrix.postScale(scalingFactor, scalingFactor);
        Bitmap b2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        Log.v("Posle skaliranja bitmape","Visina " + String.valueOf(b2.getHeight()) + "Sirina " + String.valueOf(b2.getWidth()));

        matrix.reset();
        return b2;
    }

    /**
     * Stretches the decoded resource to exactly reqWidth x reqHeight. The X and Y ratios differ
     * whenever the aspect ratios do, so the image is distorted rather than cropped, e.g. 540x1080
     * into 1080x1920 scales by 2 and about 1.78.
     */
    public static Bitmap readImage565(Context context, int resourceId, int reqWidth, int reqHeight) {
        Bitmap bmp= decodeSampledBitmapFromRes(context, resourceId,
                reqWidth, reqHeight,0);
        // The target has the requested size and uses RGB_565, which has no alpha and stores 2
        // bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.RGB_565 );
        float ratioX =  reqWidth/(float)bmp.getWidth();
        float ratioY =  reqHeight/(float)bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(ratioX, ratioY, 0, 0);

        // The canvas matrix maps source coordinates anchored at the origin onto the whole target,
        // so drawing at 0,0 fills it.
        Canvas canvas = new Canvas(bitmap);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bmp, 0, 0, null);

        return bitmap;
    }

    /**
     * Asset version of the two-pass decode, using the screen size as the request and rounding the
     * step up to a power of two when either side reaches or passes it.
     */
    private static Bitmap returnScaledResource(Context context, String resource, float angle, int screenHeight, int screenWidth){
        Bitmap bmp = null;
        InputStream in = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options .inJustDecodeBounds = true;
        try{
            Log.v("returnScaledResource","Asset path je: " + resource);
            in = context.getAssets().open(resource);
            BitmapFactory.decodeStream(in, null, options);
            options.inDither = true;//becouse second decode, first was with option for bounds
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inSampleSize =  calculateInSampleSize(options, screenWidth, screenHeight, angle);
            Log.v("Original", "Visina " +String.valueOf(options.outHeight) + "Sirina " + String.valueOf(options.outWidth));
            if ((options.outHeight >= screenHeight) || (options.outWidth >= screenWidth)) {
                if (!isPowerOfTwo(options.inSampleSize)) {
                    //To reach the requested width and commensurate height, the insamplesize is calculated to be the value power of 2.
                    options.inSampleSize = (int)Math.pow(2d, Math.ceil(Math.log(options.inSampleSize)/Math.log(2)));
                }
            }
            options.inJustDecodeBounds = false;
            // Rewinds the asset stream, which the bounds pass has already read, so the pixel pass
            // decodes from the start of the image.
            in.reset();
            bmp = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // If the pixel decode yields null, this line throws, and the catch turns that into a
            // null return just like a failure to open or read the asset.
            Log.v("Prvo ucitavanje bitmape","Visina " +String.valueOf(bmp.getHeight()) + "Sirina " + String.valueOf(bmp.getWidth()));

        }
        catch(Exception e){
            Log.v("ERROR",e.toString());
            bmp = null;
        }

        return bmp;
    }

    /**
     * Scales a bitmap uniformly with calculateFactor's default branch and then recycles the input,
     * so the caller must not use the passed bitmap afterwards. height goes into reqWidth's place
     * and width is never read, so the longer side is bounded by height, e.g. 2000x1000 with height
     * 500 gives 0.25.
     */
    public static Bitmap scaleBitmapToDimension(Context context, Bitmap resource, int height, int width){
        Matrix matrix = new Matrix();

        float scalingFactor=calculateFactor(0,resource,height,width);
        matrix.reset();
        matrix.postScale(scalingFactor, scalingFactor);
        Bitmap b2 = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, true);
        Log.v("Posle skaliranja bitmape","Visina " + String.valueOf(b2.getHeight()) + "Sirina " + String.valueOf(b2.getWidth()));

        resource.recycle();
        matrix.reset();
        return b2;


    }

}
