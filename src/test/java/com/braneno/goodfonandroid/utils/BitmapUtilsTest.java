package com.braneno.goodfonandroid.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

	/** A PNG of that size, red at (60, 40). */
	private static File png(final int width, final int height) throws Exception {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(60, 40, Color.RED);
		final File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static void assertSize(final int width, final int height, final Bitmap bitmap) {
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/**
	 * Powers of two not above ceil(1/f); a thumbnail samples by the smaller of its ratios to 200x200;
	 * a larger picture is cut to the size around its centre, one with a smaller side is left whole.
	 */
	@Test
	public void sampleSizesAndCropping() throws Exception {
		assertEquals(4, BitmapUtils.calcInSamplePow2(0.2f));
		assertEquals(1, BitmapUtils.calcInSamplePow2(1.5f));
		assertSize(200, 400, BitmapUtils.loadScaledBitmap(png(800, 1600)));
		final Bitmap cropped = BitmapUtils.loadScaledBitmap(png(1200, 2000), 1080, 1920);
		assertSize(1080, 1920, cropped);
		assertEquals(Color.RED, cropped.getPixel(0, 0));
		assertSize(800, 2000, BitmapUtils.loadScaledBitmap(png(800, 2000), 1080, 1920));
	}
}
