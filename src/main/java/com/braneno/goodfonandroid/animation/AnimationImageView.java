/*
 * Fades an image view from alpha 1.0 to 0.3 (fadeOut) or back (fadeIn) over 300 ms, and ignores a
 * null view.
 */
package com.braneno.goodfonandroid.animation;

import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * Fades grid cells for selection. The alpha stays applied after the animation ends.
 */
public final class AnimationImageView {
	private static final float ALPHA_FADED = 0.3f;
	private static final float ALPHA_SHOWN = 1.0f;
	private static final long DURATION = 300;

	public final void fadeOut(final ImageView imageView) {
		animate(imageView, ALPHA_SHOWN, ALPHA_FADED);
	}

	public final void fadeIn(final ImageView imageView) {
		animate(imageView, ALPHA_FADED, ALPHA_SHOWN);
	}

	private static void animate(final ImageView imageView, final float from, final float to) {
		if (imageView != null) {
			final AlphaAnimation animation = new AlphaAnimation(from, to);
			animation.setDuration(DURATION);
			// Fill-after keeps the end alpha. Only clearAnimation on the view removes it, which
			// ImageAdapter calls for unchecked cells.
			animation.setFillAfter(true);
			imageView.startAnimation(animation);
		}
	}
}
