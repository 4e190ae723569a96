package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.PreferencesMan;

import java.io.File;

/**
 * Where auto-change takes its next wallpaper from, and how far it got: page and position are kept
 * in the preferences between runs.
 */
public abstract class StateBundle {

	protected final Context context;
	protected final AutoChangeService.DownloadOptions dopts;
	protected int page;
	protected int position;

	protected StateBundle(final Context context, final AutoChangeService.DownloadOptions dopts) {
		this.context = context;
		this.dopts = dopts;
	}

	/**
	 * The bundle of the source in dopts.menuPosition, at the page and position saved last.
	 */
	public static StateBundle create(final Context context, final AutoChangeService.DownloadOptions dopts) {
		final StateBundle bundle;
		switch (dopts.menuPosition) {
		case ALL:
		case CATEGORY:
			bundle = new InternetLoadStateBundle(context, dopts);
			break;
		case SDCARD:
			bundle = new SdCardStateBundle(context, dopts);
			break;
		default:
			bundle = new DataBaseStateBundle(context, dopts);
			break;
		}
		PreferencesMan.readAutoOptions(bundle, context);
		return bundle;
	}

	public void reInit() {
		page = 0;
		position = 0;
	}

	public final void save() {
		PreferencesMan.writeAutoOptions(this, context);
	}

	public final int getPage() {
		return page;
	}

	public final int getPosition() {
		return position;
	}

	public final void setLastPage(final int page) {
		this.page = page;
	}

	public final void setLastPosition(final int position) {
		this.position = position;
	}

	public abstract void nextPosition();

	/**
	 * The wallpaper file at the current position, or null when none can be had now. May use the
	 * network: call it off the UI thread.
	 */
	public abstract File getItem();

	/**
	 * The bundle's state, for the log.
	 */
	public abstract String printFields();
}
