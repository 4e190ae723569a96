/*
 * Feeds auto-change from the picture files of one folder, listed once when the bundle is built and
 * sorted so the order stays the same between runs. Positions wrap around the list.
 */
package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.services.AutoChangeService;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Goes round the pictures of the folder dopts.fileName, in name order.
 */
public final class SdCardStateBundle extends StateBundle {

	private final File[] files;

	public SdCardStateBundle(final Context context, final AutoChangeService.DownloadOptions dopts) {
		super(context, dopts);
		// listFiles gives null when the path is not a readable folder; that case becomes an empty
		// array below.
		final File[] found = new File(dopts.fileName).listFiles(new FileFilter() {
			@Override
			public boolean accept(final File file) {
				return file.isFile() && FSBrowseAdapter.FileBrowser.PICTURE_NAME.matcher(file.getName()).matches();
			}
		});
		files = found == null ? new File[0] : found;
		// Sorts by path, which within one folder means name order.
		Arrays.sort(files);
	}

	@Override
	public void nextPosition() {
		++position;
		// Wraps to the start; with 3 files, position 2 goes back to 0.
		if (position >= files.length) {
			position = 0;
		}
	}

	/**
	 * Position 5 in a folder that now holds 3 files reads file 2; an empty folder gives null.
	 */
	@Override
	public File getItem() {
		// the folder may have lost files since the position was saved
		return files.length == 0 ? null : files[position % files.length];
	}

	@Override
	public String printFields() {
		return dopts.fileName + " position " + position + " of " + files.length;
	}
}
