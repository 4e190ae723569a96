/*
 * Keeps a repeating wake-up alarm that starts AutoChangeService once per user-set interval.
 * scheduleRepeat removes any earlier alarm and re-arms only when enabled. checkScheduleNext and
 * onReceive both call it, the first only when a whole period has passed since the last change.
 */
package com.braneno.goodfonandroid.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.Utils;

public class AlarmScheduledReceiver extends BroadcastReceiver {

	public static void scheduleRepeat(Context context, Boolean checked) {
		Utils.log();
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(context, AutoChangeService.class);
		final PendingIntent pi = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		long period = getPeriodInMillis(context);

		// Cancelling first means a disabled call leaves no alarm and an enabled call never stacks
		// a second one.
		am.cancel(pi);
		if (checked) {
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					(SystemClock.elapsedRealtime() + period), period, pi);
		}
	}

	private static int getPeriodInMillis(Context context) {
		// Minutes to milliseconds in int arithmetic, e.g. the default 60 gives 3,600,000.
		return PreferencesMan.getAutoInterval(context) * 60 * 1000;
	}

	public static void checkScheduleNext(Context context, Boolean isAutoEnabled) {
		long period = getPeriodInMillis(context);

		long currentTime = System.currentTimeMillis();
		long lastTimeChanged = PreferencesMan.getLastTimeChanged(context);
		long timePastSinsLastChange = currentTime - lastTimeChanged;
		// Uses the wall-clock time the service stores after each run; with none stored it reads 0,
		// so the elapsed time is the whole current time and the alarm is re-armed.
		if (period < timePastSinsLastChange) {
			Utils.log("rescheduling auto changer "
					+ String.format("period: %d, currentTime: %d, lastTime: %d, timePassed: %d",
							period, currentTime, lastTimeChanged, timePastSinsLastChange));
			scheduleRepeat(context, isAutoEnabled);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Re-arms from the saved flag, so when it is off any existing alarm is cancelled.
		scheduleRepeat(context, PreferencesMan.getIsAutoEnabled(context));
	}

}
