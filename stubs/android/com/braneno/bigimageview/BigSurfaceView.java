// Stand-in for the image view library com.braneno.bigimageview (outside code that is not available
// here): a View that shows a large image file as a sampled copy, with a selection that is dragged.
package com.braneno.bigimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Shows the part of the image given by the selection rectangle (image pixels), scaled to fill the
 * view. The selection has the view's aspect, is centred and as large as the image allows at
 * first, and moves when the view is dragged. setBitmapFile, getSelectionRect, pauseAndGetDecoder
 * and resumeFromPause may be called from any thread.
 */
public class BigSurfaceView extends View {
	/** The sampled copy is decoded at least this large on its longer side, when the image is. */
	private static final int MIN_SAMPLED_SIDE = 1024;

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private BitmapRegionDecoder decoder;
	private Bitmap sampled;
	private int sampleSize = 1;
	private Rect selection;
	private boolean paused;
	private float lastX;
	private float lastY;

	public BigSurfaceView(final Context context) {
		super(context);
	}

	public BigSurfaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public BigSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Opens a region decoder on the file and decodes a sampled copy of the whole image to draw.
	 */
	public final void setBitmapFile(final File file) throws IOException {
		final BitmapRegionDecoder newDecoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false);
		if (newDecoder == null) {
			throw new IOException("cannot decode " + file);
		}
		final int width = newDecoder.getWidth();
		final int height = newDecoder.getHeight();
		final int target = Math.max(MIN_SAMPLED_SIDE, Math.max(getWidth(), getHeight()));
		int sample = 1;
		while (Math.max(width, height) / (sample * 2) >= target) {
			sample *= 2;
		}
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		final Bitmap bitmap = newDecoder.decodeRegion(new Rect(0, 0, width, height), opts);
		if (bitmap == null) {
			newDecoder.recycle();
			throw new IOException("cannot decode " + file);
		}
		final BitmapRegionDecoder oldDecoder;
		final Bitmap oldBitmap;
		synchronized (this) {
			oldDecoder = decoder;
			oldBitmap = sampled;
			decoder = newDecoder;
			sampled = bitmap;
			sampleSize = sample;
			selection = null;
		}
		if (oldDecoder != null) {
			oldDecoder.recycle();
		}
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		postInvalidate();
	}

	/**
	 * A copy of the part of the image shown now, in image pixels; null before a file is set.
	 */
	public final synchronized Rect getSelectionRect() {
		if (decoder == null) {
			return null;
		}
		return new Rect(currentSelection());
	}

	/**
	 * Stops drawing and hands out the decoder (null before a file is set) until resumeFromPause.
	 */
	public final synchronized BitmapRegionDecoder pauseAndGetDecoder() {
		paused = true;
		return decoder;
	}

	public final void resumeFromPause() {
		synchronized (this) {
			paused = false;
		}
		postInvalidate();
	}

	/**
	 * The selection, made centred with the view's aspect when there is none yet. Needs the lock
	 * and a decoder.
	 */
	private Rect currentSelection() {
		if (selection == null) {
			final int imageW = decoder.getWidth();
			final int imageH = decoder.getHeight();
			final int viewW = getWidth();
			final int viewH = getHeight();
			int selW = imageW;
			int selH = imageH;
			if (viewW > 0 && viewH > 0) {
				// the largest rectangle of the view's aspect that the image holds
				if ((long) imageW * viewH > (long) imageH * viewW) {
					selW = (int) ((long) imageH * viewW / viewH);
				} else {
					selH = (int) ((long) imageW * viewH / viewW);
				}
			}
			final int left = (imageW - selW) / 2;
			final int top = (imageH - selH) / 2;
			selection = new Rect(left, top, left + selW, top + selH);
		}
		return selection;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		synchronized (this) {
			// a new aspect needs a new centred selection
			selection = null;
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		synchronized (this) {
			if (paused || decoder == null || sampled == null || sampled.isRecycled()) {
				return;
			}
			final Rect sel = currentSelection();
			srcRect.set(sel.left / sampleSize, sel.top / sampleSize, sel.right / sampleSize, sel.bottom / sampleSize);
			dstRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(sampled, srcRect, dstRect, paint);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			moveSelection(lastX - event.getX(), lastY - event.getY());
			lastX = event.getX();
			lastY = event.getY();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Moves the selection by a distance in view pixels, keeping it inside the image.
	 */
	private void moveSelection(final float dx, final float dy) {
		synchronized (this) {
			if (decoder == null || getWidth() == 0) {
				return;
			}
			final Rect sel = currentSelection();
			final float scale = (float) sel.width() / getWidth();
			final int maxLeft = decoder.getWidth() - sel.width();
			final int maxTop = decoder.getHeight() - sel.height();
			final int left = Math.max(0, Math.min(maxLeft, sel.left + Math.round(dx * scale)));
			final int top = Math.max(0, Math.min(maxTop, sel.top + Math.round(dy * scale)));
			sel.offsetTo(left, top);
		}
		invalidate();
	}
}
