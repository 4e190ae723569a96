package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.services.AutoChangeService;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Goes round the pictures of the folder dopts.fileName, in name order.
 */
public final class SdCardStateBundle extends StateBundle {

	private static final Pattern IMAGE_NAME = Pattern.compile(".*\\.(jpe?g|png|gif|bmp|webp)", Pattern.CASE_INSENSITIVE);

	private final File[] files;

	public SdCardStateBundle(final Context context, final AutoChangeService.DownloadOptions dopts) {
		super(context, dopts);
		final File[] found = new File(dopts.fileName).listFiles(new FileFilter() {
			@Override
			public boolean accept(final File file) {
				return file.isFile() && IMAGE_NAME.matcher(file.getName()).matches();
			}
		});
		files = found == null ? new File[0] : found;
		Arrays.sort(files);
	}

	@Override
	public void nextPosition() {
		++position;
		if (position >= files.length) {
			position = 0;
		}
	}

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
