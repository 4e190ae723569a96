/*
 * Bitmap sizing helpers: a power-of-two sample size from a scale factor, a bounds-only read of a
 * file's dimensions, and decoding a file downsampled and center-cropped to a target size. The
 * loaders read the dimensions first, turn that same options object into decode options with a
 * sample size, then decode; an exception there gives null instead of propagating.
 */
package com.braneno.goodfonandroid.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public final class BitmapUtils {

    /**
     * Returns the largest power of two not above ceil(1 / f). Examples: f = 0.3 gives ceil(3.33) =
     * 4, halved twice to 1, so 4; f = 0.4 gives ceil(2.5) = 3, halved once, so 2; any f of 1 or
     * more gives 1.
     */
    public static int calcInSamplePow2(final float f) {
        int tmp = (int) Math.ceil((float) 1 / f);
        int pow = 0;
        while (tmp > 1) {
            tmp = tmp >> 1;
            pow++;
        }
        pow = 1 << pow;
        return pow;
    }

    /**
     * Only the bounds are decoded, so the returned options carry outWidth and outHeight without
     * pixels being allocated.
     */
    public static BitmapFactory.Options getBitmapSizes(final File f) {
        final BitmapFactory.Options optsReadSizes = new BitmapFactory.Options();
        optsReadSizes.inJustDecodeBounds = true;
        optsReadSizes.inDither = false;
        optsReadSizes.inPurgeable = true;
        optsReadSizes.inInputShareable = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), optsReadSizes);
        return optsReadSizes;
    }

    private static BitmapFactory.Options getScaleDownOptions(final int requiredWidth,
                                                             final int requiredHeight, final BitmapFactory.Options bitmapSizes) {
        // Reuses the bounds options, switching them back to a real decode.
        bitmapSizes.inJustDecodeBounds = false;
        int scale = 1;
        final int height = bitmapSizes.outHeight;
        final int width = bitmapSizes.outWidth;
        if (height > requiredHeight || width > requiredWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) requiredHeight);
            final int widthRatio = Math.round((float) width / (float) requiredWidth);

            // Choose the smallest ratio as inSampleSize value
            scale = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Example: 1000x800 for 200x200 gives height ratio 4 and width ratio 5, so inSampleSize 4
        // and a 250x200 decode. An image already within the target keeps 1.
        bitmapSizes.inSampleSize = scale;
        return bitmapSizes;
    }

    public static Bitmap loadScaledBitmap(final File f) {
        Bitmap res = null;
        try {
            final BitmapFactory.Options ops = BitmapUtils.getBitmapSizes(f);
            // Fixed 200x200 target with no cropping; any exception gives null.
            final BitmapFactory.Options opts = BitmapUtils.getScaleDownOptions(200, 200, ops);

            res = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        } catch (final Exception e) {
        }
        return res;
    }

    public static Bitmap loadScaledBitmap(final File f, final int width, final int height) {
        Bitmap res = null;
        try {
            final BitmapFactory.Options ops = BitmapUtils.getBitmapSizes(f);
            final BitmapFactory.Options opts = BitmapUtils.getScaleDownOptions(width, height, ops);

            res = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            if (res == null) {
                return null;
            }
            // After the decode these hold the sampled size, not the file's size.
            final int outWidth = opts.outWidth;
            final int outHeight = opts.outHeight;
            if (outWidth == 0 || outHeight == 0) {
                Utils.log();
                return null;
            }

            // Too small on either side: only logged, and returned uncropped.
            if (outWidth < width || outHeight < height) {
                Utils.log("should scale up image: " + Integer.toString(outWidth) + "x"
                        + Integer.toString(outHeight));

            } else // no need to scale up
            {
                if (outWidth > width || outHeight > height) {
                    // Otherwise the center is cropped to the target. Example: 1200x900 decoded for
                    // 1080x800 gives x = 60, y = 50 and a 1080x800 copy, after which the larger
                    // bitmap is recycled.
                    final int x = Math.max(
                            0,
                            Math.round(((float) (outWidth - width)) / 2));
                    final int y = Math.max(
                            0,
                            Math.round(((float) (outHeight - height)) / 2));

                    final Bitmap res2 = Bitmap
                            .createBitmap(res, x, y, Math.min(outWidth, width), Math.min(outHeight,
                                    height));
                    res.recycle();
                    res = res2;
                }
            }
            return res;
        } catch (final Exception e) {
            return null;
        }
    }

    public static Bitmap getBitmapFromFile(final File file, final ItemLoadState ils) {
        Bitmap image = null;
        switch (ils) {
            // Wallpaper-size items are decoded near the minimum wallpaper size and center-cropped;
            // every other state decodes the file at full size.
            case wall_size:
                image = loadScaledBitmap(file,
                        LinksHolder.InstanceHolder.INSTANCE.getWallpaperMinWidth(),
                        LinksHolder.InstanceHolder.INSTANCE.getWallpaperMinHeight());
                break;
            default:
                image = BitmapFactory.decodeFile(file.getAbsolutePath());
                break;
        }
        return image;

    }
}
