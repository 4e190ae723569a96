package com.braneno.goodfonandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.SitesStub;

/**
 * Starts the sites' stand-in and waits for the app's worker threads, whose results come back
 * through Robolectric's paused main looper.
 */
public final class TestUtils {

	private TestUtils() {
	}

	public static void startSites() throws Exception {
		SitesStub.start();
	}

	/**
	 * Idles the main looper until the condition holds, failing after 20 seconds.
	 */
	public static void waitUntil(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
