/*
 * Starts the slide show from the main menu and checks three things: the animation choices, how the
 * first picture appears, and that the worker thread ends when the show pauses. The main screen
 * must load catalog 0 before the menu is used. The dialog's items must equal SlideShowHandler's
 * list in the same order. Clicking item 1 posts the launch, so the main looper is idled before the
 * started intent is read.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestUtils;
import com.braneno.goodfonandroid.handler.SlideShowHandler;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {

	@Test
	public void menuShowsCatalogWithChosenAnimationUntilLeft() throws Exception {
		TestUtils.resetStores();
		TestUtils.startSites();
		final GoodFonActivityMain main = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		TestUtils.waitUntil(() -> LinksHolder.getInstance().getSize(0) > 0);
		main.onOptionsItemSelected(TestUtils.optionsMenu(main).findItem(R.id.main_menu_slideshow));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final ListAdapter animations = dialog.getListView().getAdapter();
		final CharSequence[] offered = new CharSequence[animations.getCount()];
		// The adapter's items are copied into an array so they can be compared with the handler's
		// strings as a whole.
		for (int i = 0; i < offered.length; i++) {
			offered[i] = (CharSequence) animations.getItem(i);
		}
		assertArrayEquals(SlideShowHandler.getSlideAnimationsStrings(), offered);
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		final ActivityController<SlideShowActivity> show = Robolectric.buildActivity(SlideShowActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		final ImageView image = (ImageView) show.get().findViewById(R.id.slideshow_image);
		// The show runs on the main looper's clock. Each poll moves that clock 100 ms forward and
		// then checks whether the image has a drawable.
		TestUtils.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return image.getDrawable() != null;
		});
		// faded out and the picture faded in
		assertEquals(2, shadowOf(image).getAnimations().size());
		assertTrue(shadowOf(image).getAnimations().stream().allMatch(animation -> animation instanceof AlphaAnimation));
		// Pausing must stop the thread named SlideShowWorker, and the wait ends when no live
		// thread has that name.
		show.pause();
		TestUtils.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> "SlideShowWorker".equals(thread.getName())));
	}
}
