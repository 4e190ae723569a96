/*
 * Tests DownloadInNotification's size dialog on the main activity under Robolectric. Before
 * external storage is mounted, no dialog opens. Once it is mounted, the test downloads a typed
 * width and then the original size into the save folder. The helper download opens the dialog, may
 * switch it to a typed width, confirms, and polls for the toast that names the saved file. Each
 * later check reads what the earlier downloads left behind: the dialog's message, files, the
 * database index, notifications and toasts.
 */
package com.braneno.goodfonandroid.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import android.widget.EditText;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadInNotificationTest {

	/**
	 * Downloads in the size typed into the dialog (null: its "original size"), waiting for the toast of the file.
	 */
	private static void download(final GoodFonActivityMain activity, final ItemInfo ii, final String width,
			final File file) throws InterruptedException {
		new DownloadInNotification(ii, activity).downloadWithDialog();
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (width != null) {
			// The dialog starts on the original size, so this click moves it off that choice
			// before the width is typed; with a null width the dialog is confirmed as it opened.
			dialog.findViewById(R.id.dialog_original).performClick();
			((EditText) dialog.findViewById(R.id.dialog_width)).setText(width);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download finishes off the test thread, so waitUntil polls; the toast it waits for
		// joins fia_saved straight to the path, with no space.
		TestUtils.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.fia_saved) + file.getAbsolutePath()));
	}

	@Test
	public void downloadsTheChosenSizeIntoTheSaveFolder() throws Exception {
		final GoodFonActivityMain activity = TestUtils.startMain();
		final ItemInfo ii = LinksHolder.getInstance().getItemInfo(0, 2);
		new DownloadInNotification(ii, activity).downloadWithDialog();
		// With storage not yet mounted, no dialog is built and the only feedback is the
		// insert_sdcard toast checked next.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.insert_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File original = FileCache.getInstance().getSavedFile(ii.filename_original);
		// For a typed width of 800 the expected name has a height of 1200, so this test relies on
		// item (0, 2) coming out at 800x1200.
		final File chosen = FileCache.getInstance().getSavedFile("goodfon_" + ii.sid + "-800x1200.jpg");
		// Removing both saved files and the cached original first makes each download below fetch
		// and write its file, with nothing left from an earlier run.
		original.delete();
		chosen.delete();
		FileCache.getInstance().get(ii, ItemLoadState.original_size).delete();
		download(activity, ii, "800", chosen);
		assertEquals("Choose the size of the wallpaper to download.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Downloading a typed size leaves no original-size file in the cache.
		assertFalse(FileCache.getInstance().get(ii, ItemLoadState.original_size).exists());

		download(activity, ii, null, original);
		assertTrue(DataBaseSqlite.getInstance().getFromIndex().contains(ii));
		boolean notified = false;
		// Looks for a notification whose ticker is fia_finished and whose text is the saved path;
		// String.valueOf turns a missing ticker or text into "null" instead of throwing.
		for (final Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
			notified |= activity.getString(R.string.fia_finished).equals(String.valueOf(n.tickerText))
					&& original.getAbsolutePath().equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue(notified);

		download(activity, ii, null, original);
		// Downloading an original that is already saved gives a toast with a space between
		// fia_saved and the path, unlike the toast the helper waits for.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.fia_saved) + " " + original.getAbsolutePath()));
	}
}
