/*
 * Receives results for one item's small-thumbnail load and decides whether to retry, reload, cache
 * or display. It shares a set of in-progress small URLs with its caller; a URL's presence there
 * means a result is still wanted. onError allows up to three retries, and onNotFound posts a fresh
 * PhotosLoader to the UI thread. onSuccess caches the bitmap and posts a BitmapDisplayer only if
 * the view's tag still names this URL.
 */
package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.interfaces.PhotoLoadedListener;
import com.braneno.goodfonandroid.threads.BitmapDisplayer;
import com.braneno.goodfonandroid.threads.PhotosLoader;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Set;

public final class SdLoaderListener{
  private final ItemInfo ii;
  /**
   * Shared set; removing url_small marks the load as finished, so later results for it are
   * ignored.
   */
  private final Set<String> urlsProcessed;
  private int reloadOnError;
  private final WeakReference<Activity> activityRef;
  /**
   * Stays null when no progress bar was supplied.
   */
  private final WeakReference<ProgressBar> pgbRef;

  public SdLoaderListener(WeakReference<Activity> activityRef, Set<String> pUrlsProcessed, ItemInfo ii, ProgressBar pgb){
    this.ii = ii;
    this.urlsProcessed = pUrlsProcessed;
    if( pgb != null )
      pgbRef = new WeakReference<ProgressBar>(pgb);
    else
      pgbRef = null;

    this.activityRef = activityRef;
  }

  public final ItemInfo getIi() {
    return ii;
  }

  // allows up to three reload attempts while the url is still being processed
  public final boolean onError(){
    boolean result = false;

    // Retries are counted only while the URL is still in progress; true is returned on attempts 1
    // to 3 and false from the 4th onward, and the log shows the count before it is incremented.
    if(urlsProcessed.contains(ii.url_small)){
      Utils.log(reloadOnError + " attempt to reload image");
      if(++reloadOnError <= 3){
        result = true;
      }
    }

    return result;
  }

  public final void onNotFound(ImageView imageView){
    // Skips the reload if the URL is no longer wanted, there is no view, or the view's tag now
    // names a different URL because it was reused for another item.
    if(!urlsProcessed.contains(ii.url_small)){
      return;
    } else if (imageView == null){
      return;
    } else if( !ii.url_small.equals(imageView.getTag()) ){
      return;
    }

    PhotoLoadedListener onPhotoLoaded = new PhotoLoadedListener(){
      @Override
      public void onFinished() {
        // The URL leaves the in-progress set only when the new load finishes, so it stays reserved
        // meanwhile.
        urlsProcessed.remove(ii.url_small);
      }
    };

    PhotoToLoad p = new PhotoToLoad(activityRef, ii, imageView, pgbRef, ItemLoadState.small_thumb);
    PhotosLoader photosLoader = new PhotosLoader(activityRef, p, onPhotoLoaded);
    Runnable addTaskToPhotosLoaderRunnable = new ExecutePhotosLoaderRunnable(photosLoader);
    Activity context = activityRef.get();
    if(context == null){
      Utils.log();
      return;
    }
    // The loader is started from the UI thread by posting the wrapping runnable.
    Utils.runOnUI(context, addTaskToPhotosLoaderRunnable);
  }

  public final void onSuccess(Bitmap bmp, ImageView imageView) {
    if(imageView == null){
      // Without a view the bitmap is still cached and the URL is cleared from ImageLoader's static
      // set.
      ImageLoader.pUrlsProcessed.remove(ii.url_small);
      MemoryCache.getInstance().put(ii.url_small, bmp);
      Utils.log();
    } else if (ii.url_small.equals(imageView.getTag() ) ) {
      // A URL already cleared from the set means this result is no longer wanted, so it is neither
      // cached nor shown.
      if(!urlsProcessed.contains(ii.url_small)){
        return;
      } else {
        urlsProcessed.remove(ii.url_small);
      }

      // Cached before the activity check, so the bitmap is kept even if the activity is gone.
      MemoryCache.getInstance().put(ii.url_small, bmp);

      Activity context = activityRef.get();
      if(context == null){
        Utils.log();
        return;
      }
      BitmapDisplayer bd = new BitmapDisplayer(bmp, imageView, ii, context);
      Utils.runOnUI(context, bd);
    }
  }
}
