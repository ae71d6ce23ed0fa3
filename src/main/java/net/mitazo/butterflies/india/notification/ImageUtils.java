package net.mitazo.butterflies.india.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility functions for image manipulation
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
public class ImageUtils {

    /**
     * Blur an image.
     * It will shrink the image and then blur it as otherwise, blurring is very slow.
     *
     * @param ctx      Application context
     * @param image    Original image to blur
     * @return Blurred image
     */
    public static Bitmap blurBitmap(Context ctx, Bitmap image) {
        // A 0.4 scale turns 1000×500 into 400×200 before blurring. RenderScript's blur accepts
        // radii up to 25.
        float BITMAP_SCALE = 0.4f;
        float BLUR_RADIUS = 7.5f;

        // Convert bitmap to smaller bitmap
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);

        // Now blur the smaller bitmap. It will be much faster than the bigger one.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(ctx);
        // U8_4 expects four 8-bit channels per pixel.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return outputBitmap;
    }

    /**
     * Find optimal size of image to load
     *
     * @param fileName Asset name
     * @param reqWidth Desired width of image
     * @param reqHeight Desired height of image
     * @return Subsample fraction that can be used with Bitmap.inSampleSize.
     */
    public static int calculateAssetSampleSize(Context ctx, String fileName, int reqWidth, int reqHeight) {
        // Stays 1 (full size) if the asset cannot be opened or measured.
        int sampleSize = 1;
        try {
            InputStream ims = ctx.getAssets().open(fileName);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the bounds are read here, so decodeSampledAsset must open the asset a second
            // time to decode pixels.
            BitmapFactory.decodeStream(ims, null, options);
            ims.close();
            sampleSize = calculateInSampleSize(options, reqWidth, reqHeight, false);
        } catch (Exception ex) {
            // Nothing to do
        }

        return sampleSize;
    }

    /**
     * Find optimal size of image to load
     *
     * @param options Bitmap options used for loading
     * @param reqWidth Desired width of image
     * @param reqHeight Desired height of image
     * @param smallestDimsOnly If set, the sample size is a power of two that keeps both dimensions at or above the requested ones.
     * @return Subsample fraction that can be used with Bitmap.inSampleSize.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean smallestDimsOnly) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (smallestDimsOnly) {
            // Halves while both sides stay at or above the request. For example, 1000×800 with a
            // 200×200 request gives 500×400 (2), then 250×200 (4), then stops: result 4.
            while ((width /= 2) >= reqWidth) {
                if ((height /= 2) < reqHeight) break;
                inSampleSize *= 2;
            }
        } else {

            // Calculate ratios of height and width to requested height and width.
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Load a bitmap from asset directory
     *
     * @param ctx Application context
     * @param assetName Asset name
     * @param width Desired width of image
     * @param height Desired height of image
     * @param useLowMemory If specified, it will use RGB565 format (E.g. for background)
     * @return Scaled and center-cropped bitmap, or null if loading failed.
     */
    public static Bitmap decodeSampledAsset(Context ctx, String assetName, final int width, final int height, final boolean useLowMemory) {
        try {
            InputStream fd = ctx.getAssets().open(assetName);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[16 * 1024];
            // The sample size comes from a separate bounds pass over the same asset.
            options.inSampleSize = calculateAssetSampleSize(ctx, assetName, width, height);
            options.inPurgeable = true;

            // If in low memory mode (e.g. this will be used as background) use 16 bit RGB format
            options.inDither = !useLowMemory;
            options.inPreferredConfig = useLowMemory ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;

            // Decode bitmap with inSampleSize set
            Bitmap ret = BitmapFactory.decodeStream(fd, null, options);
            fd.close();
            // After a real decode, outWidth and outHeight hold the sampled size, not the file's
            // size.
            float srcWidth = (float) options.outWidth;
            float srcHeight = (float) options.outHeight;
            float dstWidth = (float) width;
            float dstHeight = (float) height;
            float srcRatio = srcWidth / srcHeight;
            float dstRatio = dstWidth / dstHeight;

            // If the aspect ratio of original is different from desired aspect ratio,
            // first shrink it to either match the width or the height and then crop a part
            // from the center.
            Bitmap cutImage;
            boolean keepsDecodedBitmap = false;
            // Example: source 400×300 (ratio 1.33), target 200×200 (1.0). It scales to 266×200,
            // then crops from x = 33 to 200×200.
            if (srcRatio < dstRatio) {
                // shrink to match dest width
                float ratio = dstWidth / srcWidth;
                cutImage = scaleBitmap(ret, (int) dstWidth, (int) (srcHeight * ratio));
            } else if (srcRatio > dstRatio) {
                // shrink to match dest height
                float ratio = dstHeight / srcHeight;
                cutImage = scaleBitmap(ret, (int) (srcWidth * ratio), (int) dstHeight);
            } else if (srcWidth != dstWidth) {
                // same ratio, other size: scale to the destination size
                cutImage = scaleBitmap(ret, width, height);
            } else {
                cutImage = ret;
                // Equal ratios and sizes keep the decoded bitmap itself; the flag stops it being
                // recycled a second time below.
                keepsDecodedBitmap = true;
            }

            // Crop image to correct aspect ratio
            int w = cutImage.getWidth();
            int h = cutImage.getHeight();
            Bitmap cropped;
            // Centre crop, applied only on the side that exceeds the target.
            if (w > dstWidth) {
                cropped = Bitmap.createBitmap(cutImage, (w - width) / 2, 0, width, height);
                cutImage.recycle();
                cutImage = cropped;
            } else if (h > dstHeight) {
                cropped = Bitmap.createBitmap(cutImage, 0, (h - height) / 2, width, height);
                cutImage.recycle();
                cutImage = cropped;
            }

            // Clean up the decoded bitmap when a scaled copy was made
            if (!keepsDecodedBitmap)
                ret.recycle();
            return cutImage;
        } catch (Exception ex) {
            // image load failed
            Log.e("ImageUtil", "ImageUtil Error", ex);
        }

        // Any failure, including a missing asset, ends here with null.
        return null;
    }

    public static byte[] compressToPngBytes(Bitmap inputBitmap) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect.
        inputBitmap.compress(Bitmap.CompressFormat.PNG, 0, bs);
        return bs.toByteArray();
    }

    public static Bitmap decodeBytes(byte[] inputData) {
        // BitmapFactory returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(inputData, 0, inputData.length);
    }

    // Scales each axis on its own to the given w×h, without filtering.
    private static Bitmap scaleBitmap(Bitmap image, int w, int h) {
        int width = image.getWidth();
        int height = image.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(w / (float) width, h / (float) height);
        return Bitmap.createBitmap(image,
                0,
                0,
                width,
                height,
                matrix,
                false);
    }


    // Any exception, such as a network, HTTP or decode error, gives null.
    public static Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    // A null input returns null. An opaque rounded rectangle is drawn as a mask, then SRC_IN keeps
    // the bitmap's pixels only inside it. The output is always ARGB_8888, so the corners can be
    // transparent.
    public static Bitmap roundCorners(Bitmap bitmap, float radius) {
        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outBitmap);

        final int color = 0xff000000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return outBitmap;
    }
}
