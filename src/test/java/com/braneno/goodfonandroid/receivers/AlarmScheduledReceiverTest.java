/*
 * Checks how AlarmScheduledReceiver arms the repeating alarm, reading it back through
 * Robolectric's ShadowAlarmManager. A boot broadcast arms or cancels the alarm according to the
 * stored auto-change flag. checkScheduleNext re-arms it only when the last change lies more than
 * one period back.
 */
package com.braneno.goodfonandroid.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.braneno.goodfonandroid.sites.PreferencesMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmScheduledReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void bootReArmsOrCancelsByStoredSetting() {
		PreferencesMan.setAutoEnabled(context, true);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered through the main looper, so the looper is idled before the
		// alarm is read. 3600000 ms is 60 minutes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3600000, alarms.peekNextScheduledAlarm().interval);

		PreferencesMan.setAutoEnabled(context, false);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void checkScheduleNextReArmsOnlyWhenMoreThanAPeriodPassed() {
		// auto_changing_interval is stored in minutes, so 30 becomes 30 * 60 * 1000 = 1800000 ms,
		// the expected alarm interval.
		final int period = 30 * 60 * 1000;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("auto_changing_interval", 30)
				.putLong("autoLastTimeChanged", System.currentTimeMillis() - period + 1000).commit();
		AlarmScheduledReceiver.checkScheduleNext(context, true);
		assertNull(alarms.peekNextScheduledAlarm());

		// The last change is one second past a full period, so the alarm is armed with the period
		// as its interval.
		prefs.edit().putLong("autoLastTimeChanged", System.currentTimeMillis() - period - 1000).commit();
		AlarmScheduledReceiver.checkScheduleNext(context, true);
		assertEquals(period, alarms.peekNextScheduledAlarm().interval);
	}
}
