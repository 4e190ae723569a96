package com.braneno.goodfonandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the host's part only. Starts the sites' stand-in and the main screen,
 * waits for the first page with its thumbnails, prints what the screen shows and saves it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		warmUpDecoder();
		TestUtils.startSites();
		final GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
		final View decor = activity.getWindow().getDecorView();
		final GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		TestUtils.waitUntil(() -> {
			layout(decor);
			return grid.getChildCount() > 0 && thumbnailsShown(grid);
		});
		final Fragment section = activity.getSupportFragmentManager().findFragmentById(R.id.content);
		final StringJoiner sids = new StringJoiner(" ");
		for (int i = 0; i < grid.getCount(); i++) {
			sids.add(((ItemInfo) grid.getItemAtPosition(i)).sid);
		}
		System.out.println("title: " + activity.getSupportActionBar().getTitle());
		System.out.println("section: " + section.getTag());
		System.out.println("site: " + activity.spinnerSiteSelect.getSelectedItem());
		System.out.println("grid: " + sids);
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	/**
	 * Robolectric's native graphics make their JNI class cache on the first decode of a file: the app's image
	 * workers decoding at once race there and abort the JVM, so one file is decoded here first.
	 */
	private static void warmUpDecoder() throws IOException {
		final File file = File.createTempFile("warm-up", ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.decodeFile(file.getPath());
		file.delete();
	}

	/**
	 * What the window would do on a device: measures and lays out the screen at the display's size.
	 */
	private static void layout(final View decor) {
		final DisplayMetrics metrics = decor.getResources().getDisplayMetrics();
		decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	private static boolean thumbnailsShown(final GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) {
				return false;
			}
		}
		return true;
	}
}
