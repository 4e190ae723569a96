/*
 * Plays a slide show on one ImageView. Each message carries an ItemInfo whose wall-size bitmap is
 * taken from MemoryCache and swapped in between an outgoing and an incoming animation. The six
 * animations are loaded once in the constructor. setAnimation chooses the in/out pair, and in
 * random mode handleMessage picks a new pair for every image. getSlideAnimationsStrings supplies
 * the enum names that setAnimation(String) accepts back.
 */
package com.braneno.goodfonandroid.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class SlideShowHandler extends Handler {

    private final Animation slideOut;
    private final Animation slideIn;
    private final Animation fadeIn;
    private final Animation fadeOut;
    private final Animation rotateIn;
    private final Animation rotateOut;
    /**
     * Held weakly so a pending message does not keep the view alive; a cleared reference makes
     * handleMessage skip the image.
     */
    private final WeakReference<ImageView> imageViewRef;
    /**
     * Lazily built array of the enum names, shared by all instances.
     */
    private static CharSequence[] slideAnimations;
    /**
     * Only the wall-size url of each item is looked up in the cache.
     */
    private final ItemLoadState whatImageLoad = ItemLoadState.wall_size;
    Animation animIn;
    private Animation animOut;
    /**
     * Starts as random, so without an explicit choice every image gets a randomly chosen pair.
     */
    private SlideShowAnimations anim = SlideShowAnimations.random;

    public SlideShowHandler(ImageView imageView, Context context) {
        imageViewRef = new WeakReference<>(imageView);
        slideOut = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        slideIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        // Slide and fade are platform animations retimed to 550 ms; slide accelerates out and
        // decelerates in, fade does the reverse, and the rotate pair keeps the timing from its own
        // resources.
        slideOut.setDuration(550);
        slideOut.setInterpolator(new AccelerateInterpolator());
        slideIn.setDuration(550);
        slideIn.setInterpolator(new DecelerateInterpolator(3.0f));
        fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeIn.setDuration(550);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setDuration(550);
        fadeOut.setInterpolator(new DecelerateInterpolator(3.0f));
        rotateIn = AnimationUtils.loadAnimation(context, R.animator.rotate_in);
        rotateOut = AnimationUtils.loadAnimation(context, R.animator.rotate_out);
    }

    public static CharSequence[] getSlideAnimationsStrings() {
        // Names are listed in declaration order, slide, fade, rotate and random, and each can be
        // passed back to setAnimation(String).
        if (slideAnimations == null) {
            List<CharSequence> slideAnimationCS = new ArrayList<>();
            for (SlideShowAnimations slideAnim : SlideShowAnimations.values()) {
                slideAnimationCS.add(slideAnim.name());
            }
            slideAnimations = slideAnimationCS.toArray(new CharSequence[slideAnimationCS.size()]);
        }
        return slideAnimations;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        final ItemInfo ii = (ItemInfo) msg.obj;
        final ImageView imageView = imageViewRef.get();
        if (imageView == null) {
            Utils.log();
            return;
        }
        // The bitmap must already be in the memory cache; nothing here loads it, and a miss only
        // logs and skips this image.
        final Bitmap bitmap = MemoryCache.getInstance().get(PhotoToLoad.getUrlFromState(whatImageLoad, ii));
        if (bitmap == null) {
            Utils.log("SlideShowHandler setImageToImageView null bmp " + PhotoToLoad.getUrlFromState(whatImageLoad, ii));
            return;
        }
        if (anim == SlideShowAnimations.random) {
            // the last value is "random" itself and is never picked
            int rand = (int) (Math.random() * (SlideShowAnimations.values().length - 1));
            // With four values the range is 0 to 2, so slide, fade or rotate is chosen; anim stays
            // random because the private overload never changes it.
            setAnimation(SlideShowAnimations.values()[rand]);
        }
        // A new listener replaces the previous one on the shared animOut object for every message.
        animOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The new bitmap is set only after the outgoing animation ends, so the old image
                // stays visible while it leaves; the incoming animation then plays on the new one.
                imageView.setImageBitmap(bitmap);
                imageView.startAnimation(animIn);
            }
        });
        imageView.startAnimation(animOut);
    }

    public void setAnimation(String slideShowAnimation) {
        // valueOf throws IllegalArgumentException for a name that is not an enum constant; the
        // chosen mode is kept in anim, so random stays in effect for later images.
        anim = SlideShowAnimations.valueOf(slideShowAnimation);
        setAnimation(anim);
    }

    private void setAnimation(SlideShowAnimations slideAnimation) {
        switch (slideAnimation) {
            case fade:
                animIn = fadeIn;
                animOut = fadeOut;
                break;
            case rotate:
                animIn = rotateIn;
                animOut = rotateOut;
                break;
            case slide:
                animIn = slideIn;
                animOut = slideOut;
                break;
            // Random leaves the current pair unchanged; handleMessage picks the actual pair for
            // each image.
            case random:
                break;
            default:
                throw new UnsupportedOperationException("SlideShowHandler setAnimation not realized ");
        }
    }

    public enum SlideShowAnimations {
        slide, fade, rotate, random
    }
}
