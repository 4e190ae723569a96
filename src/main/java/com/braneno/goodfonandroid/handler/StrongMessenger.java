package com.braneno.goodfonandroid.handler;

import android.os.Handler;
import android.os.Message;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.utils.Utils;

/**
 * Like WeakMessenger, but holds the Handler strongly, so the events of a download still arrive when
 * nothing else keeps the handler. A null handler makes every send a no-op.
 */
public final class StrongMessenger implements DownloadingHandling {
	private final Handler handler;

	public StrongMessenger(final Handler handler) {
		if (handler == null) {
			Utils.log();
		}
		this.handler = handler;
	}

	private void send(final int code, final int value) {
		if (handler != null) {
			final Message msg = handler.obtainMessage();
			msg.arg1 = code;
			msg.arg2 = value;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void sendConnecting() {
		send(1, 0);
	}

	@Override
	public void sendCustomAlert() {
		send(2, 0);
	}

	@Override
	public void sendError() {
		send(3, 0);
	}

	@Override
	public void sendFinish() {
		send(4, 0);
	}

	@Override
	public void sendProgress(final int progress) {
		send(5, progress);
	}

	@Override
	public void sendStartDownloading(final int size) {
		send(6, size);
	}
}
