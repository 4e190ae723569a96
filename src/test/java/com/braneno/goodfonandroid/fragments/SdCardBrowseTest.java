/*
 * Walks the SD-card browser section of the main activity over a folder tree built on disk. The
 * FileCache save folder is emptied, then given a subfolder holding b.png plus the pictures a.jpg
 * and c.jpg. The test checks listing order, thumbnail loading, selection with delete, entering a
 * folder and opening a picture with ACTION_VIEW. Last, the back key walks up the folders and then
 * out to the sections. The grid's FSBrowseAdapter links the grid to the gallery of folders through
 * its file browser and folder list adapter.
 */
package com.braneno.goodfonandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.cache.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdCardBrowseTest {

	@Test
	public void browseSelectDeleteEnterOpenAndGoUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		// The parent of any saved file name is the save folder; "x" only serves to get that path,
		// and no file is made.
		final File saveDir = FileCache.getInstance().getSavedFile("x").getParentFile();
		final File sub = new File(saveDir, "sub");
		final File a = new File(saveDir, "a.jpg");
		final File c = new File(saveDir, "c.jpg");
		final File b = new File(sub, "b.png");
		// Reverse path order deletes children before their folders, since File.delete fails on a
		// non-empty folder. The root is removed too, and mkdirs below recreates it.
		try (Stream<Path> old = Files.walk(saveDir.toPath())) {
			old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		sub.mkdirs();
		for (final File file : new File[] {a, b, c}) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				// All three files, b.png included, hold JPEG data of a 40x30 bitmap.
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		((ListView) activity.findViewById(R.id.navigation_list)).performItemClick(null, 5, 5);
		// The listing is built later. Its three children are sub and the two top-level pictures,
		// because b.png sits inside sub.
		TestUtils.waitUntil(() -> ((GridView) activity.findViewById(R.id.grid_view)).getChildCount() == 3);
		final GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		final Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
		final FSBrowseAdapter adapter = (FSBrowseAdapter) grid.getAdapter();
		// The folder comes first, so sub is at 0 and a.jpg at 1. The gallery selects the folder
		// being shown.
		assertEquals(sub, adapter.getFile(0));
		assertEquals(a, adapter.getFile(1));
		assertEquals(saveDir, gallery.getSelectedItem());
		final ImageView thumb = (ImageView) grid.getChildAt(1).findViewById(R.id.image);
		TestUtils.waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);

		// a long press selects a picture, taps toggle pictures (never folders), delete removes them
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
		// After the long press on a.jpg, the tap on the folder is ignored and the two taps on
		// c.jpg cancel out, so only a.jpg is deleted.
		for (final int position : new int[] {0, 2, 2}) {
			grid.performItemClick(grid.getChildAt(position), position, position);
		}
		activity.getWindow().getDecorView().findViewById(R.id.actionmode_delete).performClick();
		assertFalse(a.exists());
		assertTrue(c.exists());
		// Left are sub and c.jpg.
		assertEquals(2, adapter.getCount());
		// A back key down and up ends the action mode, so the next tap is a plain click rather
		// than a selection toggle.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		// a tap on the folder enters it and moves the gallery; a tap on a picture opens it
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		TestUtils.waitUntil(() -> sub.equals(gallery.getSelectedItem()));
		assertEquals(1, adapter.getCount());
		// sub holds only b.png, so position 0 opens it as a file URI.
		grid.performItemClick(null, 0, 0);
		final Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(b), view.getData());

		// back goes up, and at the top shows the sections
		activity.onBackPressed();
		assertEquals(saveDir, adapter.getFileBrowser().getCurrentDir());
		// Back is pressed until the folder list adapter has one entry. The content view is then
		// still shown, and one more back brings up the actions.
		while (adapter.getFolderListAdapter().getCount() > 1) {
			activity.onBackPressed();
		}
		assertTrue(activity.viewActionsContentView.isContentShown());
		activity.onBackPressed();
		assertTrue(activity.isActionsShown());
	}
}
