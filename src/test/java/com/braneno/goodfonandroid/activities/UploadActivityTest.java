/*
 * Hands the upload screen a generated JPEG through an ACTION_SEND intent and follows it either to
 * the stub site or to a refusal. In the upload case the activity finishes and leaves a service
 * intent behind. That intent is copied through a Parcel and given to a ServiceUploader built by
 * hand. The service's notification text signals the end, and SitesStub's upload folders show what
 * arrived. The small-picture case ends with a toast.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.services.ServiceUploader;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SitesStub;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

	/** Shares a JPEG of that size to the upload screen and picks the site at that place of its list. */
	private static UploadActivity share(final int width, final int height, final int siteIndex) throws Exception {
		final File file = File.createTempFile("shared", ".jpg");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		final UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(siteIndex);
		return activity;
	}

	@Test
	public void sharedPictureIsUploadedToGoodfon() throws Exception {
		TestUtils.startSites();
		final Application app = RuntimeEnvironment.getApplication();
		// The credentials are stored under the GoodFon preference keys, and the session cookies
		// are emptied so no earlier session is in place.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_username_GoodFon", "alice")
				.putString("prefs_password_GoodFon", "goodpass").commit();
		LinksHolder.getInstance().setCookies(Site.goodfon, Collections.emptyList());
		final UploadActivity activity = share(1920, 1080, 0);
		// The form is ready once the newest dialog contains the title field.
		TestUtils.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.upload_title) != null);
		final AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upload the image to goodfon", shadowOf(form).getTitle().toString());
		// Pressing upload with empty fields only shows the fill-in toast. The same form is then
		// filled in and pressed again.
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.please_fill_this_form), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.upload_title)).setText("Grey sky");
		((EditText) form.findViewById(R.id.upload_tags)).setText("sky,grey");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtils.waitUntil(activity::isFinishing);
		// The count is taken before the service runs, so the new upload is the folder at index
		// before.
		final int before = SitesStub.uploads("goodfon", "alice").size();
		final Parcel parcel = Parcel.obtain();
		// Writing the started service intent to a Parcel and reading it back gives the service an
		// intent that has gone through the same marshalling as a real start.
		shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Calling create() and then startCommand(0, 1) runs the service with flags 0 and start id
		// 1.
		Robolectric.buildService(ServiceUploader.class, Intent.CREATOR.createFromParcel(parcel)).create().startCommand(0, 1);
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<String> ends = List.of(app.getString(R.string.upload_finished), app.getString(R.string.upload_failed));
		final Supplier<String> text = () -> String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TEXT));
		// Either the finished text or the failed text ends the wait, so a failed upload shows up
		// as a failed assertion rather than a timeout.
		TestUtils.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty() && ends.contains(text.get()));
		assertEquals(ends.get(0), text.get());
		final List<Path> uploads = SitesStub.uploads("goodfon", "alice");
		assertEquals(before + 1, uploads.size());
		// The upload's fields.txt must start with the title and then the tags, in that order.
		assertTrue(Files.readString(uploads.get(before).resolve("fields.txt")).startsWith("title=Grey sky\ntags=sky,grey\n"));
	}

	@Test
	public void tooSmallPictureIsRefused() throws Exception {
		// Picking site index 1 with a 640x480 picture must end the activity with the too-small
		// toast.
		final UploadActivity activity = share(640, 480, 1);
		TestUtils.waitUntil(activity::isFinishing);
		assertEquals(activity.getString(R.string.upload_too_small), ShadowToast.getTextOfLatestToast());
	}
}
