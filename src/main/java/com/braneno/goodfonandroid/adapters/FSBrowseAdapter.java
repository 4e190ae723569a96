/*
 * Browses picture folders: FileBrowser holds the current folder and its sorted listing, and both
 * this grid adapter and the inner FolderListAdapter read from it. Moving between folders goes
 * through changeDir, which rereads the folder, refreshes both adapters and tells the listener the
 * current folder's index in the path. Thumbnails are decoded one at a time on a single worker
 * thread; since grid views are reused, the view's tag is checked before decoding and again before
 * showing. After stop, new thumbnail requests are rejected and only logged.
 */
package com.braneno.goodfonandroid.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.animation.AnimationImageView;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

/**
 * The file grid of the current folder (folders first, then pictures), starting in the save folder.
 * A tap enters a folder or opens a picture in a viewer. Picture thumbnails are decoded on a worker
 * thread and kept in the MemoryCache under the file path.
 */
public final class FSBrowseAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	/**
	 * Receives the index of the current folder in FolderListAdapter's path, which is always its
	 * last item.
	 */
	public interface OnFolderChangeListener {
		void update(int pos);
	}

	/**
	 * The current folder and its listing, below a top folder: the external storage when the start
	 * lies in it, else the file system root.
	 */
	public static final class FileBrowser {
		/**
		 * The names of the pictures that the grid and the auto-change from a folder take.
		 */
		public static final Pattern PICTURE_NAME = Pattern.compile(".*\\.(jpe?g|png|gif|bmp|webp)", Pattern.CASE_INSENSITIVE);

		/**
		 * Folders pass whatever their name; files pass only with a picture extension, so "a.JPG"
		 * is kept and "notes.txt" is dropped; hidden entries are dropped either way.
		 */
		private static final FileFilter FILTER = new FileFilter() {
			@Override
			public final boolean accept(final File file) {
				return !file.isHidden() && (file.isDirectory() || PICTURE_NAME.matcher(file.getName()).matches());
			}
		};

		/**
		 * For example, a folder "b" sorts before a file "A.jpg", while two files compare by name
		 * ignoring case.
		 */
		private static final Comparator<File> ORDER = new Comparator<File>() {
			@Override
			public final int compare(final File f1, final File f2) {
				final boolean d1 = f1.isDirectory();
				if (d1 != f2.isDirectory()) {
					return d1 ? -1 : 1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		};

		private final File topDir;
		private File currentDir;
		private File[] files = new File[0];

		FileBrowser(final File startDir) {
			final File storage = Environment.getExternalStorageDirectory();
			final String storagePath = storage.getAbsolutePath();
			final String startPath = startDir.getAbsolutePath();
			// The separator keeps a sibling such as "/sdcard2" from counting as inside "/sdcard".
			if (startPath.equals(storagePath) || startPath.startsWith(storagePath + File.separator)) {
				topDir = storage;
			} else {
				// A start outside the storage walks up to the file system root, such as "/".
				File root = startDir.getAbsoluteFile();
				while (root.getParentFile() != null) {
					root = root.getParentFile();
				}
				topDir = root;
			}
			setCurrentDir(startDir);
		}

		public final File getCurrentDir() {
			return currentDir;
		}

		final void setCurrentDir(final File dir) {
			currentDir = dir;
			read();
		}

		final void read() {
			// listFiles gives null for an unreadable or missing folder; that shows as an empty
			// grid rather than failing.
			final File[] list = currentDir.listFiles(FILTER);
			if (list == null) {
				Utils.log("cant list " + currentDir.getAbsolutePath());
				files = new File[0];
			} else {
				Arrays.sort(list, ORDER);
				files = list;
			}
		}

		final boolean isAtTop() {
			// File.equals compares paths, so this holds only for the same path as the top folder.
			return currentDir.equals(topDir);
		}

		/**
		 * The folders from the top folder down to the current one.
		 */
		final List<File> getPath() {
			// For a top of /sdcard and a current folder of /sdcard/Pictures/x this yields
			// [/sdcard, /sdcard/Pictures, /sdcard/Pictures/x]; a folder outside the top ends at
			// the root instead.
			final List<File> path = new ArrayList<File>();
			File dir = currentDir;
			while (dir != null) {
				path.add(0, dir);
				if (dir.equals(topDir)) {
					break;
				}
				dir = dir.getParentFile();
			}
			return path;
		}
	}

	/**
	 * The Gallery's folders: the path from the top folder to the current one. A tap goes to that
	 * folder.
	 */
	public final class FolderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		/**
		 * This initializer reads the outer browser, so the outer constructor must set browser
		 * before creating this adapter.
		 */
		private List<File> path = browser.getPath();

		@Override
		public final void notifyDataSetChanged() {
			// The path is rebuilt on each refresh, since the folder may have changed.
			path = browser.getPath();
			super.notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			return path.size();
		}

		@Override
		public final Object getItem(final int position) {
			return path.get(position);
		}

		@Override
		public final long getItemId(final int position) {
			return position;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			final TextView view = convertView != null ? (TextView) convertView : (TextView) LayoutInflater
					.from(parent.getContext()).inflate(android.R.layout.simple_gallery_item, parent, false);
			final File dir = path.get(position);
			// The root has an empty name, so its full path is shown instead.
			view.setText(dir.getName().isEmpty() ? dir.getAbsolutePath() : dir.getName());
			return view;
		}

		@Override
		public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
			changeDir(path.get(position));
		}
	}

	private final WeakReference<Activity> activityRef;
	private final OnFolderChangeListener folderListener;
	private final FileBrowser browser;
	private final FolderListAdapter folderListAdapter;
	/**
	 * A single thread means thumbnails are decoded one after another, in the order getView asked
	 * for them.
	 */
	private final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor();
	private final AnimationImageView animImV = new AnimationImageView();

	public FSBrowseAdapter(final Activity activity, final OnFolderChangeListener folderListener) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.folderListener = folderListener;
		// The save folder is the parent of any saved file.
		this.browser = new FileBrowser(FileCache.getInstance().getSavedFile("start").getParentFile());
		this.folderListAdapter = new FolderListAdapter();
		// The gallery gets its adapter after this constructor, so it is moved to the current
		// folder afterwards.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				notifyFolderChanged();
			}
		});
	}

	public final FileBrowser getFileBrowser() {
		return browser;
	}

	public final FolderListAdapter getFolderListAdapter() {
		return folderListAdapter;
	}

	public final File getFile(final int position) {
		return browser.files[position];
	}

	@Override
	public final int getCount() {
		return browser.files.length;
	}

	@Override
	public final Object getItem(final int position) {
		return getFile(position);
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
				.inflate(R.layout.grid_titled_item, parent, false);
		final int thumbSize = LinksHolder.getInstance().getThumbSize();
		// Each cell is as tall as the configured thumbnail size.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize));
		final File file = getFile(position);
		final String path = file.getAbsolutePath();
		((TextView) view.findViewById(R.id.title)).setText(file.getName());
		final ImageView imageView = (ImageView) view.findViewById(R.id.image);
		// ThumbLoader compares this tag with its file's path, so a reused view never gets another
		// file's thumbnail.
		imageView.setTag(path);
		// FSBrowseFragment keeps its selection as catalog 0.
		if (LinksHolder.getInstance().getGalleryItemsChecked(0).get(position)) {
			animImV.fadeOut(imageView);
		} else {
			imageView.clearAnimation();
		}
		if (file.isDirectory()) {
			imageView.setImageResource(android.R.drawable.ic_menu_gallery);
		} else {
			final Bitmap bitmap = MemoryCache.getInstance().get(path);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// Clears the bitmap a reused view still shows until its own thumbnail arrives.
				imageView.setImageDrawable(null);
				loadThumb(file, imageView);
			}
		}
		return view;
	}

	private void loadThumb(final File file, final ImageView imageView) {
		final Activity activity = activityRef.get();
		// Without a screen there is nothing to post the result to, so no work is queued.
		if (activity == null) {
			Utils.log();
			return;
		}
		try {
			thumbExecutor.execute(new ThumbLoader(activityRef, file, imageView));
		} catch (final RejectedExecutionException ex) {
			// stopped
			Utils.log();
		}
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		final File file = getFile(position);
		if (file.isDirectory()) {
			changeDir(file);
		} else {
			final Activity activity = activityRef.get();
			if (activity == null) {
				Utils.log();
				return;
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// The picture goes to any viewer that takes an image file uri; with none, the user
			// sees an alert.
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			try {
				activity.startActivity(intent);
			} catch (final ActivityNotFoundException ex) {
				Utils.logEx("no viewer for " + file.getAbsolutePath(), ex);
				Utils.alert(activity, R.string.could_not_load_image_);
			}
		}
	}

	/**
	 * False at the top folder.
	 */
	public final boolean goUp() {
		if (browser.isAtTop()) {
			// False leaves the Back to the caller.
			return false;
		}
		// Not at the top, so the parent is still inside the browsed tree.
		changeDir(browser.getCurrentDir().getParentFile());
		return true;
	}

	/**
	 * Re-reads the current folder, e.g. after files were deleted.
	 */
	public final void update() {
		browser.read();
		notifyDataSetChanged();
		folderListAdapter.notifyDataSetChanged();
	}

	/**
	 * Ends the thumbnail work; no thumbnail is decoded afterwards.
	 */
	public final void stop() {
		// shutdownNow interrupts the running decode and drops the queued ones; later execute calls
		// throw RejectedExecutionException, which loadThumb catches.
		thumbExecutor.shutdownNow();
	}

	public static void deleteFiles(final List<File> files) {
		for (final File file : files) {
			// The cached thumbnail is removed even when deleting fails.
			MemoryCache.getInstance().remove(file.getAbsolutePath());
			if (!file.delete()) {
				Utils.log("cant delete file " + file.getAbsolutePath());
			}
		}
	}

	private void changeDir(final File dir) {
		browser.setCurrentDir(dir);
		notifyDataSetChanged();
		folderListAdapter.notifyDataSetChanged();
		// The listener is told last, after both adapters show the new folder.
		notifyFolderChanged();
	}

	private void notifyFolderChanged() {
		// The last index of the path, i.e. the current folder; with the top folder current it is
		// 0.
		folderListener.update(folderListAdapter.getCount() - 1);
	}

	/**
	 * Decodes one picture's thumbnail and shows it if the view still carries the file's path.
	 */
	private static final class ThumbLoader implements Runnable {
		private final WeakReference<Activity> activityRef;
		private final File file;
		private final WeakReference<ImageView> imageViewRef;

		ThumbLoader(final WeakReference<Activity> activityRef, final File file, final ImageView imageView) {
			this.activityRef = activityRef;
			this.file = file;
			this.imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		public final void run() {
			final String path = file.getAbsolutePath();
			final ImageView imageView = imageViewRef.get();
			// The view was rebound to another file while this job waited, so decoding is skipped.
			if (imageView == null || !path.equals(imageView.getTag())) {
				return;
			}
			final Bitmap bitmap = BitmapUtils.loadScaledBitmap(file);
			final Activity activity = activityRef.get();
			if (bitmap == null || activity == null) {
				Utils.log("no thumbnail for " + path);
				return;
			}
			// The thumbnail is cached even if the view no longer wants it, so a later getView
			// finds it.
			MemoryCache.getInstance().put(path, bitmap);
			Utils.runOnUI(activity, new Runnable() {
				@Override
				public final void run() {
					// Checked again on the UI thread, since the view may have been rebound during
					// the decode.
					if (path.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
