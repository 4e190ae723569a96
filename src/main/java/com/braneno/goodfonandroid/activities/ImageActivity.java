/*
 * Builds the full image screen in stages: onCreate reads the list item, shows its sizes as the
 * title and starts UrlParser, whose ParsedListener hands the parsed item to loadImage, which picks
 * a url and starts a PhotosDownloader thread that fills the BigSurfaceView and the progress bar.
 * The menu actions all work on the item field, so they see the parsed item once loadImage has
 * replaced the list item. The stores are set up first, because this screen can be the first one in
 * its process.
 */
package com.braneno.goodfonandroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.DownloadInNotification;
import com.braneno.goodfonandroid.threads.PhotosDownloader;
import com.braneno.goodfonandroid.threads.SetBackgroundAsync;
import com.braneno.goodfonandroid.threads.UrlParser;
import com.braneno.goodfonandroid.utils.AppUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * The full image screen for LinksHolder's item at the "position" extra of the "catalog" extra: the
 * item's page is parsed, then its wallpaper is loaded into the BigSurfaceView with progress. A part
 * of it can be set as the wallpaper; it can be downloaded, added to favourites, its comments shown
 * and its page opened.
 */
public class ImageActivity extends SherlockActivity {
	/**
	 * The item from LinksHolder's list, replaced by the parsed item in loadImage; the wallpaper,
	 * download, favourite, comments and site actions use whichever of the two is current.
	 */
	private ItemInfo item;
	private BigSurfaceView surface;
	private ProgressBar progressBar;
	private ListView commentsList;

	/**
	 * Holds the screen weakly while the page is parsed.
	 */
	private static final class ParsedListener implements UrlParser.OnTaskEndListener {
		private final WeakReference<ImageActivity> activityRef;

		ParsedListener(final ImageActivity activity) {
			activityRef = new WeakReference<ImageActivity>(activity);
		}

		@Override
		public void onTaskEnd(final ItemInfo ii) {
			final ImageActivity activity = activityRef.get();
			// A gone or closing screen gets no image, so no download thread is started for it.
			if (activity == null || activity.isFinishing()) {
				Utils.log();
			} else {
				activity.loadImage(ii);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		AppUtils.setStyledActionBarTheme(this);
		GoodFonActivityMain.initStores(this);
		// Both extras default to 0 when the intent lacks them.
		item = LinksHolder.getInstance().getItemInfo(getIntent().getIntExtra("catalog", 0),
				getIntent().getIntExtra("position", 0));
		// The early return leaves surface, progressBar and commentsList null, which is why
		// onBackPressed checks commentsList for null.
		if (item == null) {
			Utils.alert(this, R.string.could_not_load_image_);
			finish();
			return;
		}
		surface = (BigSurfaceView) findViewById(R.id.big_image);
		progressBar = (ProgressBar) findViewById(R.id.image_progress);
		commentsList = (ListView) findViewById(R.id.comments_list);
		getSupportActionBar().setTitle(item.sizes);
		new UrlParser(item, new ParsedListener(this)).execute();
	}

	/**
	 * Loads the parsed item's wallpaper size (the original when it has none) into the view.
	 */
	private void loadImage(final ItemInfo parsed) {
		// A failed parse gives null; the list item is kept and its url is still tried.
		if (parsed != null) {
			item = parsed;
		}
		// For example, an item whose url_big is null loads at original_size.
		final ItemLoadState ils = item.url_big != null ? ItemLoadState.wall_size : ItemLoadState.original_size;
		final String url = PhotoToLoad.getUrlFromState(ils, item);
		// The progress bar stays hidden on this path, since it is only made visible below.
		if (url == null) {
			Utils.alert(this, R.string.could_not_load_image_);
			return;
		}
		getSupportActionBar().setTitle(item.sizes);
		progressBar.setTag(url);
		progressBar.setVisibility(View.VISIBLE);
		// The thread gets the screen, bar and view only as weak references, so a finished download
		// does not keep a closed screen alive.
		final PhotoToLoad photoToLoad = new PhotoToLoad(new WeakReference<Activity>(this), item, null,
				new WeakReference<ProgressBar>(progressBar), ils);
		new Thread(new PhotosDownloader(photoToLoad, new WeakReference<BigSurfaceView>(surface))).start();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.image, menu);
		menu.findItem(R.id.image_menu_comments).setVisible(LinksHolder.getInstance().isShowComments());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int id = menuItem.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.image_menu_set_wallpaper) {
			setWallpaper();
		} else if (id == R.id.image_menu_download) {
			new DownloadInNotification(item, this).downloadWithDialog();
		} else if (id == R.id.image_menu_add_fav) {
			DataBaseSqlite.getInstance().putToFavs(Collections.singletonList(item));
			// The favourite always goes into the local database, and to the site as well only
			// while the user is logged in there.
			if (!LinksHolder.getInstance().isNotLogined(SitesManager.getSite(item))) {
				SitesManager.addFavStartTask(item);
			}
			Utils.alert(this, R.string.image_added_to_favs);
		} else if (id == R.id.image_menu_comments) {
			switchComments();
		} else if (id == R.id.image_menu_site) {
			if (item.url_site == null) {
				Utils.alert(this, R.string.image_not_loaded);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url_site)));
			}
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets the shown part at the launcher's wallpaper size and records the item as applied.
	 */
	private void setWallpaper() {
		// No selection rectangle means nothing has been drawn yet, so there is no part to set.
		if (surface.getSelectionRect() == null) {
			Utils.alert(this, R.string.image_not_loaded);
			return;
		}
		// The same launcher size as on the main screen, with the same fallback when the launcher
		// asks for none.
		final int[] size = GoodFonActivityMain.readDesktopSize(this);
		new SetBackgroundAsync(this, surface, size[0], size[1]).execute();
		DataBaseSqlite.getInstance().addItem(item, item.index);
		DataBaseSqlite.getInstance().addApplyLast();
	}

	private void switchComments() {
		if (commentsList.getVisibility() == View.VISIBLE) {
			commentsList.setVisibility(View.GONE);
		} else if (item.comments == null) {
			Utils.alert(this, R.string.image_no_comments);
		} else {
			commentsList.setAdapter(item.comments.newCommentsAdapter(this));
			// Comments that yield an empty adapter count as none, and the list stays hidden.
			if (commentsList.getAdapter().isEmpty()) {
				Utils.alert(this, R.string.image_no_comments);
			} else {
				commentsList.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The first Back only hides open comments; a second one leaves the screen.
		if (commentsList != null && commentsList.getVisibility() == View.VISIBLE) {
			commentsList.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
