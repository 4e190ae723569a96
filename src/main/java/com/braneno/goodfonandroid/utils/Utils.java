package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Random;

/**
 * Logging under one tag, toasts and small UI helpers. log() without a message writes the place it
 * was called from.
 */
public final class Utils {
	private static final String TAG = "GoodFon";

	private Utils() {
		// Only static utils
	}

	/**
	 * The caller of the Utils method that called this, as "Class.method:line".
	 */
	private static String caller() {
		final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// 0 getStackTrace, 1 caller(), 2 the Utils method, 3 its caller
		if (trace.length > 3) {
			final StackTraceElement e = trace[3];
			return e.getClassName() + '.' + e.getMethodName() + ':' + e.getLineNumber();
		}
		return "";
	}

	public static void log() {
		Log.d(TAG, caller());
	}

	public static void log(final String message) {
		Log.d(TAG, message);
	}

	public static void logDebugStatic(final String message) {
		Log.d(TAG, message);
	}

	public static void logEx() {
		Log.e(TAG, caller());
	}

	public static void logEx(final String message, final Throwable ex) {
		Log.e(TAG, message, ex);
	}

	public static void logException() {
		Log.e(TAG, caller());
	}

	public static void alert(final Context context, final int resId) {
		alert(context, context.getString(resId));
	}

	/**
	 * Shows a long Toast; from a worker thread it is posted to the main looper.
	 */
	public static void alert(final Context context, final String message) {
		final Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static void gc() {
		System.gc();
	}

	public static void runOnUI(final Activity activity, final Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	/**
	 * A random opaque colour as the view's background.
	 */
	public static void setViewColor(final View view, final Random random) {
		view.setBackgroundColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
	}
}
