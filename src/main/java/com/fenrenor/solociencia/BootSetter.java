package com.fenrenor.solociencia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Runs the same one-hour schedule as ScreenBlogList, whatever broadcast arrives.
 */
public class BootSetter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		scheduleBackgroundService(context);
	}

	private void scheduleBackgroundService(Context context) {
		// Construct an intent that will start the TestService
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 10);
		Intent intent = new Intent(context, TestService.class);
		// Create a PendingIntent to be triggered when the alarm goes off
		final PendingIntent pintent = PendingIntent.getService(context, 0,
				intent, 0);
		// Same target and request code 0 as ScreenBlogList, so this alarm replaces that one rather
		// than adding a second.
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Set Alarm to start Test Service in 10 minutes and repeat every hour
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				AlarmManager.INTERVAL_HOUR, pintent);
	}
}
