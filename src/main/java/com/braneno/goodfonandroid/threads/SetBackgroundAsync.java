/*
 * Crops the user's selection out of a large image and sets it as the system wallpaper, showing a
 * non-cancelable spinner meanwhile. The constructor builds the dialog, onPreExecute shows it,
 * doInBackground runs the crop-and-set work off the UI thread, and onPostExecute dismisses it. The
 * view is held weakly and supplies both the selection rectangle and a region decoder; it is paused
 * while its decoder is in use and resumed afterwards. A selection that sticks out of the image is
 * clamped for decoding, then drawn onto a canvas of the requested wallpaper size, leaving the part
 * outside the image unpainted.
 */
package com.braneno.goodfonandroid.threads;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public final class SetBackgroundAsync extends AsyncTask<Void, Integer, Void> {

    /**
     * Spinner built in the constructor, shown in onPreExecute and dismissed in onPostExecute; its
     * context is also used for the failure alert.
     */
    private final ProgressDialog prgrsDialog;

    private final WallpaperManager mWM;

    /**
     * Weak so a task outliving its view does not keep it alive; a cleared reference makes the
     * background work return without doing anything.
     */
    private final WeakReference<BigSurfaceView> weakSurfaceRef;
    /**
     * Target wallpaper size in pixels, used for the scale and as the canvas size when the
     * selection was out of bounds.
     */
    private final int wallW, wallH;

    @Override
    protected final Void doInBackground(Void... params) {
        return runBackgroundTask();
    }

    @Override
    protected final void onPostExecute(Void result) {
        // Any exception while dismissing is swallowed.
        try {
            prgrsDialog.setIndeterminate(false);
            prgrsDialog.dismiss();
        } catch (final Exception e) {
        }
    }

    public SetBackgroundAsync(final Context _context, final BigSurfaceView lSurface,
            final int requestedWallWidth, final int requestedWallHeight) {
        super();
        weakSurfaceRef = new WeakReference<>(lSurface);
        wallW = requestedWallWidth;
        wallH = requestedWallHeight;
        mWM = WallpaperManager.getInstance(_context);

        prgrsDialog = new ProgressDialog(_context);
        prgrsDialog.setTitle("GoodFon");
        prgrsDialog.setMessage(_context.getString(R.string.applying));
        prgrsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prgrsDialog.setIndeterminate(true);
        prgrsDialog.setCancelable(false);
    }

    private Void runBackgroundTask() {
        Thread.currentThread().setName(getClass().getSimpleName());

        final BigSurfaceView lSurface = weakSurfaceRef.get();
        if (lSurface == null) {
            Utils.log();
            return null;
        }
        final Rect requestedRect = lSurface.getSelectionRect();
        if (requestedRect == null) {
            Utils.log();
            return null;
        }

        Utils.log();

        // From here on the view is paused; the finally block resumes it on every path inside the
        // try, including a null decoder.
        final BitmapRegionDecoder decoder = lSurface.pauseAndGetDecoder();
        Utils.gc();
        try {
            if (decoder == null) {
                Utils.log();
                return null;
            }
            // Clamped copy used only for decoding; requestedRect keeps the original bounds because
            // the scale and the canvas offset are computed from it.
            final Rect currentRect = new Rect(requestedRect);
            final int originalW = decoder.getWidth();
            final int originalH = decoder.getHeight();

            boolean outOfBoundRectangle = false;

            // Each edge is clamped into the image on its own and the flag records any change.
            // Example: on an 800x600 image the selection (-100, 0, 900, 600) becomes (0, 0, 800,
            // 600) with the flag set.
            if (currentRect.left < 0) {
                currentRect.left = 0;
                outOfBoundRectangle = true;
            } else if (currentRect.left > originalW) {
                currentRect.left = originalW - 1;
                outOfBoundRectangle = true;
            }

            if (currentRect.right < 0) {
                currentRect.right = 1;
                outOfBoundRectangle = true;
            } else if (currentRect.right > originalW) {
                currentRect.right = originalW;
                outOfBoundRectangle = true;
            }

            if (currentRect.top < 0) {
                currentRect.top = 0;
                outOfBoundRectangle = true;
            } else if (currentRect.top > originalH) {
                currentRect.top = originalH - 1;
                outOfBoundRectangle = true;
            }

            if (currentRect.bottom < 0) {
                currentRect.bottom = 1;
                outOfBoundRectangle = true;
            } else if (currentRect.bottom > originalH) {
                currentRect.bottom = originalH;
                outOfBoundRectangle = true;
            }

            final BitmapFactory.Options opts = new BitmapFactory.Options();
            final float scale;

            final int selectionWidth = requestedRect.width();
            final int selectionHeight = requestedRect.height();

            Utils.log("requestedwall width = " + wallW);
            Utils.log("requestedwall height = " + wallH);
            Utils.log("selection width = " + selectionWidth);
            Utils.log("selection height= " + selectionHeight);

            // The smaller ratio is used so the whole selection fits the wallpaper. Continuing the
            // example with a 500x300 wallpaper: min(500 / 1000, 300 / 600) = 0.5, which
            // calcInSamplePow2 turns into inSampleSize 2, so the 800x600 region decodes to
            // 400x300.
            scale = Math.min(((float) wallW) / selectionWidth, ((float) wallH) / selectionHeight);
            Utils.log("scale = " + scale);

            final int inSample = BitmapUtils
                    .calcInSamplePow2(scale);
            Utils.log("inSample = " + inSample);

            opts.inSampleSize = inSample;
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPreferQualityOverSpeed = true;
            final Bitmap bitmap = decoder.decodeRegion(currentRect, opts);
            if (outOfBoundRectangle) {
                final Bitmap temp = Bitmap.createBitmap(wallW, wallH, bitmap.getConfig());
                final Canvas canvas = new Canvas(temp);
                final Paint p = new Paint();
                p.setAntiAlias(true);
                p.setDither(true);
                p.setFilterBitmap(true);
                final Matrix m = new Matrix();
                // Offset of the clamped region inside the requested one, in decoded pixels, later
                // scaled along with the image by postScale. In the example (0 - (-100)) / 2 = 50
                // and sX = 0.5 * 2 = 1, so the 400x300 bitmap lands at x = 50 on the 500x300
                // canvas, where it sits within the original selection.
                m.postTranslate((currentRect.left - requestedRect.left) / opts.inSampleSize,
                        (currentRect.top - requestedRect.top) / opts.inSampleSize);

                final float mini = Math.min(((float) wallW) / requestedRect.width(),
                        ((float) wallH) / requestedRect.height());
                final float sX = mini * opts.inSampleSize;

                m.postScale(sX, sX);
                canvas.drawBitmap(bitmap, m, p);
                bitmap.recycle();
                mWM.setBitmap(temp);
                temp.recycle();
            } else {
                // Within bounds the decoded region goes to the wallpaper manager at its sampled
                // size, without a canvas.
                mWM.setBitmap(bitmap);
                bitmap.recycle();
            }
            publishProgress(100);
        } catch (final Exception e) {
            // On any exception the wallpaper is left unchanged, and the user is told so.
            Log.e("oops", "Could not set wallpaper. " + e.getMessage());
            Utils.alert(prgrsDialog.getContext(), R.string.alert_sorry);
        } finally {
            lSurface.resumeFromPause();
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        prgrsDialog.show();
    }
}
