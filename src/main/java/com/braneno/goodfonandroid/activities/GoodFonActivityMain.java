package com.braneno.goodfonandroid.activities;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.fragments.FragmentNavigationManager;
import com.braneno.goodfonandroid.handler.SlideShowHandler;
import com.braneno.goodfonandroid.receivers.AlarmScheduledReceiver;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.AppUtils;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import slidingpanel.ActionsContentView;

/**
 * The main screen: the sliding panel with the site list and the sections on its actions side and
 * the section's fragment in its content, which FragmentNavigationManager switches.
 */
public class GoodFonActivityMain extends SherlockFragmentActivity {
	private static final int REQUEST_SETTINGS = 1;
	/**
	 * A Back within this time after a grid's action mode ended is the one that closed it.
	 */
	private static final long ACTION_MODE_BACK_MILLIS = 300;

	/**
	 * Shared with the fragments; made in onCreate before the first section is shown.
	 */
	public static SearchView searchView;
	public SpinnerAdapter listSortOrder;
	public ActionsContentView viewActionsContentView;
	public Spinner spinnerSiteSelect;
	public MenuItem colorSearchMenu;
	/**
	 * "WxH" of the wallpaper size the launcher asks for.
	 */
	public String bitmapDesktopNewSize;

	private final ExecutorService loginExecutor = Executors.newSingleThreadExecutor();
	private FragmentNavigationManager navigationManager;
	/**
	 * When a grid's action mode ended (uptime), or -1: the Back that closed it must not also slide
	 * the panel.
	 */
	private long actionsShownEnd = -1;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppUtils.setStyledActionBarTheme(this);
		initStores(this);
		LinksHolder.getInstance().readResources(this);
		final int[] desktopSize = readDesktopSize(this);
		bitmapDesktopNewSize = desktopSize[0] + "x" + desktopSize[1];

		final Context barContext = getSupportActionBar().getThemedContext();
		final ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(barContext,
				R.array.sort_order, R.layout.sherlock_spinner_item);
		sortAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		listSortOrder = sortAdapter;
		searchView = new SearchView(barContext);
		searchView.setQueryHint(getString(R.string.main_search_hint));

		viewActionsContentView = (ActionsContentView) findViewById(R.id.actions_content);
		navigationManager = new FragmentNavigationManager(this);
		searchView.setOnSearchClickListener(navigationManager);
		getSupportFragmentManager().addOnBackStackChangedListener(navigationManager);

		final ListView navigationList = (ListView) findViewById(R.id.navigation_list);
		navigationList.setAdapter(ArrayAdapter.createFromResource(this, R.array.navigation,
				android.R.layout.simple_list_item_1));
		navigationList.setOnItemClickListener(navigationManager);

		spinnerSiteSelect = (Spinner) findViewById(R.id.site_select);
		final ArrayAdapter<SitesManager.Site> siteAdapter = new ArrayAdapter<SitesManager.Site>(this,
				android.R.layout.simple_spinner_item, SitesManager.Site.values());
		siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSiteSelect.setAdapter(siteAdapter);

		final int site = PreferencesMan.readPreferences(this, loginExecutor);
		navigationManager.changeSite(site);
		spinnerSiteSelect.setOnItemSelectedListener(new SiteSelectedListener(navigationManager));
		AlarmScheduledReceiver.checkScheduleNext(this, PreferencesMan.getIsAutoEnabled(this));
	}

	/**
	 * Sets up the preferences, database and file cache that every screen uses, also in a process
	 * that was started for another screen than this one.
	 */
	static void initStores(final Context context) {
		PreferencesMan.init(context);
		DataBaseSqlite.init(context);
		FileCache.init(context);
	}

	/**
	 * Hands the site list's choice to the FragmentNavigationManager, which selects the chosen
	 * site in the list again: a spinner that reports that selection at once must not start a
	 * second change.
	 */
	private static final class SiteSelectedListener implements AdapterView.OnItemSelectedListener {
		private final FragmentNavigationManager navigationManager;
		private boolean isChanging;

		SiteSelectedListener(final FragmentNavigationManager navigationManager) {
			this.navigationManager = navigationManager;
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			if (!isChanging) {
				isChanging = true;
				try {
					navigationManager.onItemSelected(parent, view, position, id);
				} finally {
					isChanging = false;
				}
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			navigationManager.onNothingSelected(parent);
		}
	}

	/**
	 * {width, height}: WallpaperManager's desired minimum size, or LinksHolder's when it asks for
	 * none.
	 */
	static int[] readDesktopSize(final Context context) {
		final WallpaperManager wm = WallpaperManager.getInstance(context);
		final int width = wm.getDesiredMinimumWidth();
		final int height = wm.getDesiredMinimumHeight();
		if (width <= 0 || height <= 0) {
			return new int[] { LinksHolder.getInstance().getWallpaperMinWidth(),
					LinksHolder.getInstance().getWallpaperMinHeight() };
		}
		return new int[] { width, height };
	}

	@Override
	protected void onDestroy() {
		loginExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		navigationManager.onActivityPause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		final boolean isModeBack = actionsShownEnd >= 0
				&& SystemClock.uptimeMillis() - actionsShownEnd < ACTION_MODE_BACK_MILLIS;
		actionsShownEnd = -1;
		if (isModeBack) {
			Utils.log();
		} else if (!navigationManager.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onSearchRequested() {
		return navigationManager.onSearchRequested();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// a menu made again takes the same search view
		final ViewParent parent = searchView.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(searchView);
		}
		menu.findItem(R.id.main_menu_search).setActionView(searchView);
		colorSearchMenu = menu.findItem(R.id.main_menu_color_search);
		final SitesManager.Site site = LinksHolder.getInstance().getSite();
		colorSearchMenu.setVisible(site == SitesManager.Site.goodfon || site == SitesManager.Site.badfon);
		menu.findItem(R.id.main_menu_auto_change).setChecked(PreferencesMan.getIsAutoEnabled(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		final SitesManager.Site site = LinksHolder.getInstance().getSite();
		if (id == android.R.id.home) {
			if (viewActionsContentView.isContentShown()) {
				viewActionsContentView.showActions();
			} else {
				viewActionsContentView.showContent();
			}
		} else if (id == R.id.main_menu_search) {
			navigationManager.onSearchRequested();
		} else if (id == R.id.main_menu_color_search) {
			SitesManager.chowColorSelectionDialog(this, site);
		} else if (id == R.id.main_menu_login) {
			try {
				SitesManager.createLoginDialog(site, this).show();
			} catch (final IllegalArgumentException ex) {
				Utils.alert(this, R.string.main_login_not_supported);
			}
		} else if (id == R.id.main_menu_auto_change) {
			switchAutoChange(item, !item.isChecked());
		} else if (id == R.id.main_menu_slideshow) {
			showSlideShowDialog();
		} else if (id == R.id.main_menu_settings) {
			startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
		} else if (id == R.id.main_menu_exit) {
			AppUtils.showCloseDialog(this);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Switching on takes the current section (with the SD card folder shown, if any) as the
	 * source, starting from its first item.
	 */
	private void switchAutoChange(final MenuItem item, final boolean enabled) {
		item.setChecked(enabled);
		PreferencesMan.setAutoEnabled(this, enabled);
		if (enabled) {
			PreferencesMan.getInstance().setCurrentSourceToAuto(navigationManager.getPosition(),
					navigationManager.getFolderName());
			AutoChangeService.reInit(this);
		}
		AlarmScheduledReceiver.scheduleRepeat(this, enabled);
		Utils.alert(this, enabled ? R.string.main_auto_change_on : R.string.main_auto_change_off);
	}

	private void showSlideShowDialog() {
		final CharSequence[] animations = SlideShowHandler.getSlideAnimationsStrings();
		new AlertDialog.Builder(this).setTitle(R.string.slideshow_animation)
				.setItems(animations, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						final Intent intent = new Intent(GoodFonActivityMain.this, SlideShowActivity.class);
						intent.putExtra("catalog", LinksHolder.getInstance().getCatalog());
						intent.putExtra("animation", animations[which].toString());
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Settings apply on return; a changed NSFW choice reloads the site's lists.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SETTINGS) {
			final boolean wasNsfwEnabled = LinksHolder.getInstance().isNsfwEnabled();
			PreferencesMan.readPreferences(this, loginExecutor);
			if (wasNsfwEnabled != LinksHolder.getInstance().isNsfwEnabled()) {
				navigationManager.changeSite(LinksHolder.getInstance().getSite().ordinal());
			}
		}
	}

	public final FragmentNavigationManager getNavigationManager() {
		return navigationManager;
	}

	/**
	 * The actions side of the panel is shown.
	 */
	public final boolean isActionsShown() {
		return !viewActionsContentView.isContentShown();
	}

	/**
	 * Told that a grid's action mode has just ended (true) or that no Back is to be held (false).
	 */
	public final void setActionsWasShown(final boolean wasShown) {
		actionsShownEnd = wasShown ? SystemClock.uptimeMillis() : -1;
	}

	public final void responseVkUpload() {
		Utils.alert(this, R.string.main_vk_photo_sent);
	}

	/**
	 * Whether the full version is bought; there is no billing here, so it never is.
	 */
	public final boolean isFull() {
		return false;
	}
}
