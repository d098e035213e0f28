/*
 * Tests how notiInfo schedules reminders and how NotiService turns them into notifications.
 * notiInfo takes #-separated entries of four @-fields: a day code, hour, minute and text. It sets
 * one repeating alarm carrying the whole string. fire plays Android's part: it starts NotiService
 * with that alarm's intent and collects notification 1. The clock helper moves the device time, so
 * each test decides which entry matches.
 */
package com.dalvarel.yuqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dalvarel.platform.NotiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotiTest {
	private SanGuoActivity activity;
	private ServiceController<NotiService> service;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(SanGuoActivity.class).setup().get();
	}

	@After
	public void stop() {
		if (service != null) service.destroy();
	}

	private List<ScheduledAlarm> alarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		return alarms.getScheduledAlarms();
	}

	/** Sets the device's clock to 2026-12-<day> (the 12th is a Saturday) at hour:minute. */
	private static void clock(int day, int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.clear();
		// Second 5 puts the time a few seconds into the matched minute, not on its boundary.
		time.set(2026, Calendar.DECEMBER, day, hour, minute, 5);
		SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
	}

	/** Fires the alarm as Android does: the running NotiService is started with the alarm's own intent. */
	private Notification fire() throws InterruptedException {
		// Only the first scheduled alarm is fired; notiInfoReplacesTheRepeatingAlarm shows there
		// is just one.
		Intent intent = shadowOf(alarms().get(0).operation).getSavedIntent();
		if (service == null) service = Robolectric.buildService(NotiService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The looper is pumped for up to 3 s. If nothing is posted, getNotification returns null,
		// which nothingShowsAtAnotherMinuteOrWeekday expects.
		Looping.runUntil(() -> shadowOf(manager).getNotification(1) != null, 3000);
		Notification shown = shadowOf(manager).getNotification(1);
		// Clearing lets a later fire in the same test wait for a fresh notification instead of
		// finding the previous one.
		manager.cancelAll();
		return shown;
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void notiInfoReplacesTheRepeatingAlarm() {
		// The second call must replace the first alarm, not add one. The alarm uses
		// ELAPSED_REALTIME with a 20000 ms interval and carries the latest string as its info
		// extra.
		activity.notiInfo("0@21@30@first");
		activity.notiInfo("3@20@0@second");
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(20000, alarm.interval);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotiService.class.getName(), intent.getComponent().getClassName());
		assertEquals("activity", intent.getAction());
		assertEquals("3@20@0@second", intent.getStringExtra("info"));
	}

	@Test
	public void dailyAndWeeklyEntriesShowAtTheirMinute() throws InterruptedException {
		clock(12, 21, 30);
		// At 21:30 on day 12 only the 0 entry matches. At 21:31 the day-6 entry matches that same
		// date.
		activity.notiInfo("0@21@30@每日登录奖励#6@21@31@周六攻城战");
		assertEquals("勇者斗恶魔: 每日登录奖励", text(fire()));
		clock(12, 21, 31);
		Notification weekly = fire();
		assertEquals("勇者斗恶魔: 周六攻城战", text(weekly));
		// Tapping the notification must open SanGuoActivity.
		assertEquals(SanGuoActivity.class.getName(),
				shadowOf(weekly.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void emptyOrShortEntriesAreSkipped() throws InterruptedException {
		clock(12, 21, 30);
		// A leading empty entry and the three-field entry 6@21 are skipped, and the valid entry
		// between them still shows.
		activity.notiInfo("#0@21@30@每日登录奖励#6@21");
		assertEquals("勇者斗恶魔: 每日登录奖励", text(fire()));
	}

	@Test
	public void nothingShowsAtAnotherMinuteOrWeekday() throws InterruptedException {
		// On day 11 at 21:30, the 0 entry is a minute off and the day-6 entry is on the wrong day,
		// so nothing is posted.
		clock(11, 21, 30);
		activity.notiInfo("0@21@31@每日登录奖励#6@21@30@周六攻城战");
		assertNull(fire());
	}
}
