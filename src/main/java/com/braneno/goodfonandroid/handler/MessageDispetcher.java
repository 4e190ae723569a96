package com.braneno.goodfonandroid.handler;

import android.os.Message;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.utils.Utils;

/**
 * Calls the handling's method for a message coded as WeakMessenger codes it in arg1: 1 connecting,
 * 2 alert, 3 error, 4 finish, 5 progress (arg2), 6 start (arg2).
 */
public final class MessageDispetcher {
	private final DownloadingHandling handling;

	public MessageDispetcher(final DownloadingHandling handling) {
		this.handling = handling;
	}

	public void dispetch(final Message msg) {
		switch (msg.arg1) {
			case 1:
				handling.sendConnecting();
				break;
			case 2:
				handling.sendCustomAlert();
				break;
			case 3:
				handling.sendError();
				break;
			case 4:
				handling.sendFinish();
				break;
			case 5:
				handling.sendProgress(msg.arg2);
				break;
			case 6:
				handling.sendStartDownloading(msg.arg2);
				break;
			default:
				Utils.log("unknown message " + msg.arg1);
				break;
		}
	}
}
