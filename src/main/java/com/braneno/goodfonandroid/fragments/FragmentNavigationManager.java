/*
 * Switches the app's sections by replacing the fragment in R.id.content in response to navigation
 * list clicks, site spinner selections, search requests and back-stack changes. Each
 * NavigationItem constant finds or creates its fragment, reusing one already registered under the
 * constant's name as tag. Each constant also sets up the action bar and search view, and decides
 * what happens when the section is left or back is pressed. All shared state sits in one
 * NavigationContext: the current, previous and target items, the catalog index and a pause flag.
 * The manager's showFragment fills in the target, then lets the current item run the transition.
 */
package com.braneno.goodfonandroid.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

public final class FragmentNavigationManager implements
FragmentManager.OnBackStackChangedListener,
View.OnClickListener,
AdapterView.OnItemClickListener,
AdapterView.OnItemSelectedListener {

	/**
	 * The title arrays are static, loaded from the first activity passed in and reused by later
	 * instances.
	 */
	public static final class NavigationContext {
		public static String [] titles;
		public static String [] navTitles;
		public final GoodFonActivityMain activity;
		/**
		 * For ALL, this indexes titles for the action bar title. A value of 1 opens ALL's search
		 * view, and CATEGORY's onLeave checks for values above 1.
		 */
		public int categoryCatalog;
		public boolean isNeedResetItems;
		public boolean isActivityWasPaused;
		public NavigationItem currentItem = NavigationItem.ALL;
		public NavigationItem lastItem = NavigationItem.ALL;
		/**
		 * The target of a transition, set by the manager before showFragment runs; currentItem
		 * takes this value once the replace is committed.
		 */
		public NavigationItem toItem = NavigationItem.ALL;

		public NavigationContext(final GoodFonActivityMain activity) {
			this.activity = activity;
			if (titles == null) {
				titles =  activity.getResources().getStringArray(R.array.titles);
			}
			if (navTitles == null) {
				navTitles =  activity.getResources().getStringArray(R.array.navigation);
			}
		}
	}

	public interface Navigator {
		Fragment getFragment(NavigationContext context, FragmentManager fragmentMan);
	}

	/**
	 * Constant order matters: values()[position] maps a navigation list position to an item, and
	 * navTitles is read by ordinal().
	 */
	public enum NavigationItem implements Navigator {
		ALL {
			@Override
			public final void manageSearchView(final NavigationContext context) {
				Utils.log(this + "manage search query");
				// Catalog 1 leaves the search view expanded but unfocused; other catalogs collapse
				// it through the default.
				if (context.categoryCatalog == 1) {
					if (GoodFonActivityMain.searchView.isIconified()) {
						GoodFonActivityMain.searchView.setIconified(false);
					}
					GoodFonActivityMain.searchView.clearFocus();
				} else {
					super.manageSearchView(context);
				}
			}
			@Override
			public final void manageActionBar(final NavigationContext context){
				Utils.log(this + "manage action bar");
				final ActionBar actionBar = context.activity.getSupportActionBar();
				// ALL uses list navigation mode, which shows the sort-order drop-down, with a
				// title chosen by catalog.
				final String title = NavigationContext.titles[context.categoryCatalog];
				actionBar.setTitle(title);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}
			@Override
			public final Fragment getFragment(final NavigationContext context, final FragmentManager fragmentMan) {
				// A fragment already registered under the tag is reused. Only a newly created
				// MainFragment is wired as the sort-list and search-query listener.
				Fragment fragment = fragmentMan.findFragmentByTag(name());
				if (fragment == null) {
					final MainFragment mainFragment = new MainFragment();
					final ActionBar actionBar = context.activity.getSupportActionBar();
					actionBar.setListNavigationCallbacks(context.activity.listSortOrder, mainFragment);
					actionBar.setSelectedNavigationItem(LinksHolder.getInstance().getIsort());
					GoodFonActivityMain.searchView.setOnQueryTextListener(mainFragment);
					fragment = mainFragment;
				}
				((MainFragment) fragment).setCatalog(context.categoryCatalog, context.isNeedResetItems);
				return fragment;
			}
		},
		CATEGORY {
			@Override
			public final void onLeave(final NavigationContext context, final FragmentTransaction fragmentTransaction) {
				Utils.log(this + "on leave");
				// Leaving the category grid for ALL with a catalog above 1 adds this transaction
				// to an empty back stack. Back then returns to the grid, and onBackStackChanged
				// restores CATEGORY.
				if (context.toItem == ALL && context.categoryCatalog > 1) {
					final FragmentManager fragmentMan = context.activity.getSupportFragmentManager();
					if (fragmentMan.getBackStackEntryCount() == 0) {
						fragmentTransaction.addToBackStack(null);
					}
				}
			}
			@Override
			public final Fragment getFragment(final NavigationContext context, final FragmentManager fragmentMan) {
				Fragment fragment = fragmentMan.findFragmentByTag(name());
				if (fragment == null) {
					fragment = new CategoryGridFragment();
				}
				return fragment;
			}
		},
		SAVED {
			@Override
			public final Fragment getFragment(final NavigationContext context, final FragmentManager fragmentMan) {
				Fragment fragment = fragmentMan.findFragmentByTag(name());
				if (fragment == null) {
					fragment = new DownloadedFragment();
				}
				return fragment;
			}
		},
		APPLIED {
			@Override
			public final Fragment getFragment(final NavigationContext context, final FragmentManager fragmentMan) {
				Fragment fragment = fragmentMan.findFragmentByTag(name());
				if (fragment == null) {
					fragment = new ApplyHistoryFragment();
				}
				return fragment;
			}
		},
		FAV {
			@Override
			public final Fragment getFragment(final NavigationContext context, final FragmentManager fragmentMan) {
				Fragment fragment = fragmentMan.findFragmentByTag(name());
				if (fragment == null) {
					fragment = new FavFragment();
				}
				return fragment;
			}
		},
		SDCARD {
			@Override
			public final boolean onBackPressed(final NavigationContext context) {
				final FragmentManager fragmentMan = context.activity.getSupportFragmentManager();
				final Fragment fragment = fragmentMan.findFragmentByTag(name());
				// Back first tries to go up one directory. The default handling runs only when
				// that fails, and false is returned when no fragment exists.
				return fragment != null && (((FSBrowseFragment) fragment).goUp() || super.onBackPressed(context));
			}
			@Override
			public final Fragment getFragment(final NavigationContext context, final FragmentManager fragmentMan) {
				Fragment fragment = fragmentMan.findFragmentByTag(name());
				if (fragment == null) {
					fragment = new FSBrowseFragment();
				}
				return fragment;
			}
		};

		/**
		 * Any back-stack entry left by CATEGORY's onLeave is popped at once, before the new
		 * replace is committed.
		 */
		public void onLeave(final NavigationContext context, final FragmentTransaction fragmentTransaction) {
			Utils.log(this + "on leave");
			if (context.activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
				context.activity.getSupportFragmentManager().popBackStackImmediate();
			}
		}

		/**
		 * Runs on the current item but sets up the target's search view and action bar first, then
		 * lets the current item leave.
		 */
		public final void showFragment(final NavigationContext context) {
			Utils.log(this + "show fragment");
			context.toItem.manageSearchView(context);
			context.toItem.manageActionBar(context);
			final FragmentManager fragmentMan = context.activity.getSupportFragmentManager();
			final FragmentTransaction fragmentTransact = fragmentMan.beginTransaction();
			// The slide animation is skipped once after an activity pause, and the flag is
			// consumed.
			if (context.isActivityWasPaused) {
				context.isActivityWasPaused = false;
			} else {
				fragmentTransact.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			final String tag = context.toItem.name();
			Fragment fragment = context.toItem.getFragment(context, fragmentMan);			
			// lastItem must be set before onLeave: onBackStackChanged checks it for CATEGORY, and a
			// back stack popped there must not switch back to CATEGORY.
			context.lastItem = context.currentItem;
			context.currentItem.onLeave(context, fragmentTransact);
			fragmentTransact.replace(R.id.content, fragment, tag).commit();
			// currentItem advances only after the replace is committed, so the onLeave above ran
			// for the section being left.
			context.currentItem = context.toItem;
			context.activity.viewActionsContentView.showContent();
		}

		public final void onBackStackChanged(final NavigationContext context) {
			Utils.log(this + "on back stack changed");
			// An emptied stack after CATEGORY means back returned to the grid. For example,
			// CATEGORY to ALL with catalog 2 pushes an entry; back pops it, so CATEGORY becomes
			// current again. Resetting lastItem keeps later empty-stack changes from repeating
			// this.
			if (context.activity.getSupportFragmentManager().getBackStackEntryCount() == 0
					&& context.lastItem == CATEGORY) {

				context.lastItem = ALL;
				context.currentItem = CATEGORY;
				context.currentItem.manageActionBar(context);
				context.currentItem.manageSearchView(context);
			}
		}
		public boolean onBackPressed(final NavigationContext context) {
			Utils.log(this + "on back pressed");
			GoodFonActivityMain.searchView.setIconified(true);
			GoodFonActivityMain.searchView.setIconified(true);
			boolean ret;
			// If the content is shown, back reveals the actions panel and is consumed; otherwise
			// false leaves back to the activity.
			if (context.activity.viewActionsContentView.isContentShown()) {
				context.activity.viewActionsContentView.showActions();
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}

		public void manageSearchView(final NavigationContext context){
			Utils.log(this + "manageSearchView");
			GoodFonActivityMain.searchView.clearFocus();
			GoodFonActivityMain.searchView.setIconified(true);
			GoodFonActivityMain.searchView.setIconified(true);
		}
		public void manageActionBar(final NavigationContext context){
			Utils.log(this + "manage action barsuper");
			final ActionBar actionBar = context.activity.getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// The navigation array needs one entry per constant, since it is indexed by ordinal.
			final String title = NavigationContext.navTitles[ordinal()];
			actionBar.setTitle(title);
		}
	}

	public boolean itWasPaused = true;
	private final GoodFonActivityMain activity;
	private final NavigationContext navigationContext;
	/**
	 * Index of the last requested section, returned by getPosition.
	 */
	private int position;
	/**
	 * Set while a section is being shown: opening the search view for the search catalog calls
	 * onClick back.
	 */
	private boolean isShowing;

	public FragmentNavigationManager(final GoodFonActivityMain goodFonActivityMain) {
		activity = goodFonActivityMain;
		navigationContext = new NavigationContext(activity);
	}

	/**
	 * A search request opens ALL with catalog 1 and keeps the current items.
	 */
	public final boolean onSearchRequested() {
		Utils.log();
		showFragment(0, 1, false);
		return true;
	}

	public final void changeSite(final int newSiteIndex) {
		Utils.log("changing site "+newSiteIndex);

		// onItemSelected calls changeSite only when the position differs from the stored site's
		// ordinal, and setSite below makes the two equal.
		activity.spinnerSiteSelect.setSelection(newSiteIndex);
		// The index must follow Site.values() order, which the spinner positions share.
		final SitesManager.Site newSite = SitesManager.Site.values()[newSiteIndex];

		// The menu may be null before the options menu exists; color search is offered only for
		// goodfon and badfon.
		if (activity.colorSearchMenu != null) {
			if (newSite == SitesManager.Site.goodfon || newSite == SitesManager.Site.badfon) {
				activity.colorSearchMenu.setVisible(true);
			} else {
				activity.colorSearchMenu.setVisible(false);
			}
		}
		SitesManager.setActionBarIcon(activity.getSupportActionBar(), newSite);
		LinksHolder.getInstance().setSite(newSite);
		// Cached pages are dropped, then ALL is shown at catalog 0 with reset set, so the main
		// fragment reloads its items.
		LinksHolder.getInstance().deletePages();
		showFragment(0, 0, true);
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		final int siteId = LinksHolder.getInstance().getSite().ordinal();
		// Selecting the site already in use changes nothing.
		if (position != siteId) {
			changeSite(position);
		}
	}
	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {
		// do nothing
	}
	/**
	 * position indexes NavigationItem.values(), so a position past the last constant throws.
	 * isShowing stays true for the whole transition.
	 */
	public final void showFragment(final int position, final int icatalog, boolean reset) {
		Utils.log();
		this.position = position;
		navigationContext.categoryCatalog = icatalog;
		navigationContext.isNeedResetItems = reset;
		navigationContext.toItem = NavigationItem.values()[position];
		isShowing = true;
		navigationContext.currentItem.showFragment(navigationContext);
		isShowing = false;
	}

	@Override
	public final void onBackStackChanged() {
		// Delegated to the current item; only the CATEGORY case in
		// NavigationItem.onBackStackChanged changes state.
		navigationContext.currentItem.onBackStackChanged(navigationContext);
	}

	public final void onActivityPause() {
		navigationContext.isActivityWasPaused = true;
	}

	@Override
	public final void onClick(final View view) {
		Utils.log();
		// Outside a transition, a click opens the search catalog, just like onSearchRequested.
		if (!isShowing) {
			showFragment(0, 1, false);
		}
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
		Intent intent = activity.getIntent();
		if (intent != null) {
			Utils.log();
			// Removes the tag and site extras from the launching intent before switching, so later
			// reads of that intent no longer find them.
			intent.removeExtra("tag");
			intent.removeExtra("site");
		}
		showFragment(position, 0, false);
	}

	public final boolean onBackPressed() {
		return navigationContext.currentItem.onBackPressed(navigationContext);
	}

	public final int getPosition() {
		return position;
	}

	/**
	 * Returns a path only while SDCARD is current and its fragment is found; in every other case
	 * it returns null.
	 */
	public final String getFolderName() {
		if (navigationContext.currentItem == NavigationItem.SDCARD) {
			final Fragment fragment = navigationContext.activity.getSupportFragmentManager().findFragmentByTag(
					NavigationItem.SDCARD.name());
			if (fragment != null && fragment instanceof FSBrowseFragment) {
				return ((FSBrowseFragment) fragment).getCurrentDirName();	
			}	
		}
		return null;

	}

}
