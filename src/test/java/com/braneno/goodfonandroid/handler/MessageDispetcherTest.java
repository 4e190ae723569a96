package com.braneno.goodfonandroid.handler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDispetcherTest {

	@Test
	public void messengersCodesReachTheSameMethods() {
		final StringBuilder calls = new StringBuilder();
		final MessageDispetcher dispetcher = new MessageDispetcher(new DownloadingHandling() {
			@Override public void sendConnecting() { calls.append("connecting "); }
			@Override public void sendCustomAlert() { calls.append("alert "); }
			@Override public void sendError() { calls.append("error "); }
			@Override public void sendFinish() { calls.append("finish "); }
			@Override public void sendProgress(final int progress) { calls.append("progress" + progress + " "); }
			@Override public void sendStartDownloading(final int size) { calls.append("start" + size + " "); }
		});
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				dispetcher.dispetch(msg);
			}
		};
		for (final DownloadingHandling messenger : new DownloadingHandling[] { new WeakMessenger(handler),
				new StrongMessenger(handler) }) {
			messenger.sendConnecting();
			messenger.sendStartDownloading(900);
			messenger.sendProgress(300);
			messenger.sendCustomAlert();
			messenger.sendError();
			messenger.sendFinish();
		}
		shadowOf(Looper.getMainLooper()).idle();
		final String one = "connecting start900 progress300 alert error finish ";
		assertEquals(one + one, calls.toString());
	}
}
