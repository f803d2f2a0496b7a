/*
 * Tests for the hourly background refresh: the list screen's first start and each boot broadcast
 * leave one repeating wakeup alarm that starts TestService, and that service writes the fetched
 * feed to the default shared preferences under "html" and "data_exists". Each test serves a
 * written feed through Feed, then fires the alarm and runs the service by hand through
 * Robolectric's shadows, because nothing triggers them by itself. hourlyRefresh checks the alarm's
 * shape, and refresh fires it and waits until the service stops itself.
 */
package com.fenrenor.solociencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Feed feed;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	/**
	 * The shadow records every alarm set through alarmManager, so the tests can inspect, fire and
	 * count them.
	 */
	private final ShadowAlarmManager alarms = shadowOf(alarmManager);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@After
	public void stopSite() {
		feed.stop();
	}

	/** The one alarm set: TestService in 10 minutes from between from and now, then hourly. */
	private ScheduledAlarm hourlyRefresh(long from) {
		// Exactly one pending alarm is required, so a repeated schedule that adds a second alarm
		// fails here.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
		// Subtracting the 10-minute delay gives the moment the alarm was set. For example, an
		// alarm set at from + 200 ms triggers at from + 600200 ms, and this yields from + 200.
		long at = alarm.getTriggerAtMs() - 10 * 60 * 1000;
		assertTrue(at >= from && at <= System.currentTimeMillis());
		// The alarm's PendingIntent wraps the intent it will send, and that intent's component
		// must be the service.
		assertEquals(TestService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		return alarm;
	}

	@Test
	public void firstStartSchedulesTheRefreshOnceAndBootSchedulesItAgain() throws Exception {
		feed = new Feed(tmp.getRoot()).write("One", "Two").start();
		long before = System.currentTimeMillis();
		// The first start of the list screen schedules the alarm and records the fact in
		// "service_started".
		Feed.showList();
		ScheduledAlarm alarm = hourlyRefresh(before);
		assertTrue(prefs.getBoolean("service_started", false));
		// With the alarm cancelled but the flag still set, a second start must not schedule again,
		// which the empty list below proves.
		alarmManager.cancel(alarm.operation);
		Feed.showList();
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// Each boot reschedules even though the flag is set. After the second boot there is still
		// only one alarm.
		for (int boot = 0; boot < 2; boot++) {
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			// The boot broadcast reaches the app's receiver only when the main looper runs.
			shadowOf(Looper.getMainLooper()).idle();
			// before still bounds the set time from below, because every boot happens after it.
			hourlyRefresh(before);
		}
	}

	/** Fires the refresh alarm and runs the service it starts until it stops itself. */
	private void refresh() throws Exception {
		// Firing sends the alarm's PendingIntent, and the shadow records the service start instead
		// of running it.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent start = shadowOf(app).getNextStartedService();
		// startId 1 is passed so that the stopSelf call made from the task's onPostExecute can be
		// matched.
		TestService service = Robolectric.buildService(TestService.class, start).create()
				.startCommand(0, 1).get();
		// The fetch runs on a background thread and stopSelf runs on the main looper, so waitFor
		// keeps idling until both have finished, whether the fetch worked or failed.
		Feed.waitFor(() -> shadowOf(service).getStopSelfId() == 1);
	}

	@Test
	public void serviceStoresTheFeedForTheNextStartAndKeepsItWhenTheSiteIsDown() throws Exception {
		feed = new Feed(tmp.getRoot()).write("One", "Two").start();
		// A boot schedules the alarm without opening the list screen, so only the service can have
		// written the preferences.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		refresh();
		assertTrue(prefs.getBoolean("data_exists", false));

		// With the site down, the service's fetch throws and is swallowed, which leaves the stored
		// copy as it was.
		feed.stop();
		String stored = prefs.getString("html", "");
		refresh();
		assertEquals(stored, prefs.getString("html", ""));
		// The screen can show "One" only from the stored copy, because the site no longer answers.
		ScreenBlogList list = Feed.showList();
		assertEquals("One", ((android.widget.TextView) list.findViewById(R.id.art_title)).getText().toString());
	}
}
