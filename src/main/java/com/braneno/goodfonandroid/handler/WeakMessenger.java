/*
 * Reports download events to a Handler by posting messages whose arg1 names the event: 1
 * connecting, 2 custom alert, 3 error, 4 finish, 5 progress and 6 start. For the last two, arg2
 * carries the progress position or the total size. The handler is held weakly, and nothing is sent
 * once it is gone, when none was given, or when the messenger is silent.
 */
package com.braneno.goodfonandroid.handler;

import android.os.Handler;
import android.os.Message;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public class WeakMessenger implements DownloadingHandling {

	/**
	 * When true, every send method does nothing; forced to true when no handler is supplied.
	 */
	private Boolean isSilent;
	private final WeakReference<Handler> mHandlerRef;

	public WeakMessenger(Handler mHandler) {
		this(mHandler, false);
	}

	/**
	 * Package-private constructor that can create a silent messenger; the public one always asks
	 * for messages to be sent.
	 */
	WeakMessenger(Handler mHandler, Boolean isSilent_) {
		if (mHandler != null) {
			mHandlerRef = new WeakReference<Handler>(mHandler);
			this.isSilent = isSilent_;
		} else {
			Utils.log();
			mHandlerRef = null;
			this.isSilent = true;
		}
	}

	@Override
	public final void sendConnecting() {
		final Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			final Message msg = new Message();
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public final void sendCustomAlert() {
		final Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			final Message msg = new Message();
			msg.arg1 = 2;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public final void sendError() {
		final Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			final Message msg = new Message();
			msg.arg1 = 3;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public final void sendFinish() {
		final Handler mHandler =  getHandler() ;
		if (mHandler != null && !isSilent) {
			final Message msg = new Message();
			msg.arg1 = 4;
			mHandler.sendMessage(msg);
		}
		
	}

	@Override
	public final void sendProgress(int position_) {
		final Handler mHandler =  getHandler() ;
		if (mHandler != null && !isSilent) {
			final Message msg = new Message();
			msg.arg1 = 5;
			msg.arg2 = position_;
			mHandler.sendMessage(msg);
		}		
	}

	@Override
	public final void sendStartDownloading(int size_) {
		final Handler mHandler =  getHandler() ;
		if (mHandler != null && !isSilent) {
			final Message msg = new Message();
			msg.arg1 = 6;
			msg.arg2 = size_;
			mHandler.sendMessage(msg);
		}		
	}

	/**
	 * Returns null both for a missing handler and for one that has been garbage collected, and
	 * every send method checks for that.
	 */
	Handler getHandler() {
		return (mHandlerRef != null ) ? mHandlerRef.get() : null;
	}
}
