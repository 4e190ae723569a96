/*
 * Drives endless paging of one catalog's grid. When a scroll shows the last item and no load is in
 * progress, it requests page lastPageLoaded + 1 through LinksDownloaderAsync and hands itself to a
 * LinksDownloadedListener. setLastPageLoaded records progress, and setStopLoading clears the
 * in-flight flag. When offline it slides in a no-connection hint instead, and tapping that hint
 * retries the load. The progress view gets a random colour and a looping animation while a page
 * loads.
 */
package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.threads.LinksDownloaderAsync;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Random;

public final class GridScrollListener implements View.OnClickListener, AbsListView.OnScrollListener {
  /**
   * Last fetched page for this catalog, seeded from LinksHolder and written back there by
   * setLastPageLoaded.
   */
  private int lastPageLoaded;
  /**
   * Prevents overlapping downloads; it is set when a download starts and cleared only by
   * setStopLoading.
   */
  private boolean isLoading;
  private final int icatalog;
  private final ImageAdapter ima;
  private final WeakReference<Activity> activityRef;
  private final WeakReference<GridView> gridView;

  private final WeakReference<View> pgbLink;
  private final WeakReference<ImageView> noConnectionHint;
  private final Animation animation;

  public GridScrollListener(Activity lactivity, ImageAdapter oima, int iicatalog, GridView gv
      , WeakReference<View> ppgbLink, WeakReference<ImageView> noConnection) {
    super();
    this.gridView = new WeakReference<GridView>(gv);
    this.ima = oima;
    this.lastPageLoaded = LinksHolder.getInstance().getLastPageLoadedCatalog(iicatalog);
    // Creating the listener also makes this catalog the current one in LinksHolder.
    LinksHolder.getInstance().setCatalog(iicatalog);
    this.isLoading = false;
    this.icatalog = iicatalog;
    this.activityRef = new WeakReference<Activity>(lactivity);
    this.pgbLink = ppgbLink;
    this.noConnectionHint = noConnection;
    // Loaded once and reused each time the progress view is shown.
    this.animation = AnimationUtils.loadAnimation(lactivity, R.anim.alfa_infinity);
  };

  private final Random colorRandom = new Random();
  public final void tryShowProgressBar(boolean visible) {
    View lpgb = null;
    // The reference itself may be null, not just cleared, so both cases are checked.
    if(pgbLink != null){
      lpgb = pgbLink.get();
    }

    if (lpgb == null) {
      Utils.log();
      return;
    }

    if (visible) {
      Context context = activityRef.get();
      if(context == null) {
        Utils.log();
        return;
      }

      lpgb.setVisibility(View.VISIBLE);
      Utils.setViewColor(lpgb, colorRandom);

      lpgb.startAnimation(animation);
    } else {
      // The animation is cleared before hiding, so the looping animation stops.
      lpgb.clearAnimation();
      lpgb.setVisibility(View.GONE);
    }
  }

  public final GridView getGridView(){
    return gridView.get();
  }

  public final void setLastPageLoaded(int ilastPageLoaded){
    lastPageLoaded = ilastPageLoaded;
    // Keeps the field and the LinksHolder copy equal, so a new listener for the same catalog
    // resumes from the same page.
    LinksHolder.getInstance().setLastPageLoadedCatalog(icatalog, lastPageLoaded);
  };

  @Override
  public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // onScroll fires many times per gesture, so this flag stops duplicate page requests.
    if (isLoading)
      return;

    // reached the end of the grid: load the next page
    if (visibleItemCount + firstVisibleItem >= totalItemCount){
      startLoadLinksNextPage();
    }

  }

  private void startLoadLinksNextPage(){
    Activity context = activityRef.get();
    if(context == null){
      Utils.log();
      return;
    }

    if( NetworkUtils.isInternetDisonnected(context) ){
      // Requires the activity to be a GoodFonActivityMain, or the cast throws.
      handleNoConnection(true, (GoodFonActivityMain) context);
    } else {
      handleNoConnection(false, (GoodFonActivityMain) context);

      tryShowProgressBar(true);
      new LinksDownloaderAsync(new LinksDownloadedListener(context, ima, this)
          , icatalog, lastPageLoaded + 1).execute();
      // The offline branch leaves the flag false, so the next scroll callback checks the
      // connection again.
      isLoading = true;
    }
  }

  private void handleNoConnection(boolean isToShow, final GoodFonActivityMain context){
    final ImageView vnoConnection = noConnectionHint.get();
    if( vnoConnection != null ) {
      if(isToShow) {
        context.viewActionsContentView.showActions();

        Animation a = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        a.setInterpolator(new OvershootInterpolator());
        a.setDuration(300);
        a.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // The hint becomes visible and clickable only after the slide-in ends, so it cannot be
            // tapped during the animation.
            vnoConnection.setVisibility(View.VISIBLE);
            vnoConnection.setOnClickListener(GridScrollListener.this);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });

        vnoConnection.startAnimation(a);

      } else {
        context.viewActionsContentView.showContent();

        vnoConnection.setVisibility(View.GONE);
        // Detaching the listener keeps the hidden hint from triggering retries.
        vnoConnection.setOnClickListener(null);
      }
    }
  }

  @Override
  public final void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  public final void setStopLoading(){
    isLoading = false;
  }

  @Override
  public final void onClick(View v) {
    // Hides the hint and retries; if still offline, the retry shows the hint again.
    v.setVisibility(View.GONE);
    startLoadLinksNextPage() ;
  }
}
