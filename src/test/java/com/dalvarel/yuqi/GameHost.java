/*
 * Loops over a calls file. Each line is split on | into a method name and text arguments,
 * dispatched by reflection to the activity, and followed by settle. settle pumps the main looper
 * and plays Android's role for started activities, services and alarms. Services live in one map
 * keyed by class name, so repeated starts reach the same instance. The seen sets and counters let
 * report print only what changed since its previous pass. Calls print prefixed with >, and their
 * effects indented by two spaces.
 */
package com.dalvarel.yuqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.Button;

import com.dalvarel.platform.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: plays the Unity engine's part, and Android's part that Robolectric leaves out. It launches
 * SanGuoActivity, reads the game's calls from -Dcalls=FILE (one a line: method|argument|...), calls each on
 * the activity and prints what the player and the game then see. Not a test: run it with
 * mvn -q test -Dtest=GameHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	/**
	 * settle runs at least this long after every call, so background work has time to show up.
	 */
	private static final long QUIET_MS = 500;
	/**
	 * Upper bound for waiting on a started DownloadService that has not yet shown a toast.
	 */
	private static final long DOWNLOAD_MS = 60000;

	private SanGuoActivity activity;
	/**
	 * Keyed by service class name, with one controller per service reused across calls.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Alarms already fired. Each scheduled alarm is fired once, when first seen, and never on its
	 * interval.
	 */
	private final Set<ScheduledAlarm> alarmsSeen = new HashSet<>();
	/**
	 * Last text printed per notification id, so a notification prints again only when its text
	 * changes.
	 */
	private final Map<Integer, String> notificationsSeen = new HashMap<>();
	/**
	 * messagesSeen and toastsSeen count what report has already printed. startId grows by one for
	 * each startCommand.
	 */
	private int messagesSeen, toastsSeen, startId;
	private AlertDialog dialogSeen;

	@Test
	public void run() throws Exception {
		// Sets Robolectric's SystemClock to the host's real time, so time-based code such as
		// notification schedules sees the real hour and weekday.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		activity = Robolectric.buildActivity(SanGuoActivity.class).setup().get();
		System.out.println("launched " + activity.getLocalClassName() + " (" + activity.getString(R.string.app_name) + ")");
		// Paths.get fails before any call when -Dcalls is not set.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) continue;
			System.out.println("> " + line);
			// The -1 limit keeps trailing empty fields, so m| passes one empty argument instead of
			// none.
			call(line.split("\\|", -1));
			settle();
		}
		for (ServiceController<? extends Service> service : services.values()) service.destroy();
	}

	/** Calls the activity's method of that name and argument count, as Unity's AndroidJavaObject.Call does. */
	private void call(String[] parts) throws Exception {
		// Methods are matched by name and argument count only. The first public match found is
		// called, and getMethods gives no fixed order.
		for (Method method : SanGuoActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(parts[0]) || types.length != parts.length - 1) continue;
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				// int parameters are parsed from trimmed text, and a non-number throws
				// NumberFormatException. Every other parameter type receives the raw string.
				args[i] = types[i] == int.class ? Integer.valueOf(parts[i + 1].trim()) : parts[i + 1];
			}
			// Static methods such as Debug are invoked with a null receiver.
			Object answer = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, args);
			if (method.getReturnType() != void.class) System.out.println("  returns: " + answer);
			return;
		}
		// Reached when no name and count match. The line is skipped and the run goes on.
		System.out.println("  no method " + parts[0] + " with " + (parts.length - 1) + " arguments");
	}

	/** Runs the main looper, the services started and the alarms set, until the work of the call ends. */
	private void settle() throws Exception {
		int toastsBefore = ShadowToast.shownToastCount();
		boolean downloading = false;
		long start = System.currentTimeMillis();
		long now = start;
		// Loops for at least QUIET_MS. Once a DownloadService has started, it keeps going until a
		// new toast appears or DOWNLOAD_MS passes, so a call that only sets an alarm ends after
		// about 500 ms.
		while (now - start < QUIET_MS || downloading && ShadowToast.shownToastCount() == toastsBefore
				&& now - start < DOWNLOAD_MS) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Started activities are drained and printed, not launched.
			while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
				System.out.println("  activity started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
			}
			while ((intent = shadowOf(activity).getNextStartedService()) != null) {
				System.out.println("  service started: " + intent.getComponent().getShortClassName());
				// Each started service is created or restarted at once. A DownloadService switches
				// the loop to waiting for its toast.
				downloading |= startService(intent).get() instanceof DownloadService;
			}
			for (ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
				// add returns false for an alarm already handled, so each alarm fires once.
				if (!alarmsSeen.add(alarm)) continue;
				// The saved intent names the target service. The alarm is fired right away instead
				// of after its delay or interval.
				Intent target = shadowOf(alarm.operation).getSavedIntent();
				System.out.println("  alarm set: every " + alarm.interval / 1000 + " s -> "
						+ target.getComponent().getShortClassName() + " info=" + target.getStringExtra("info"));
				System.out.println("  alarm fired");
				startService(target);
			}
			report();
			// Gives worker threads time between looper passes.
			Thread.sleep(50);
			now = System.currentTimeMillis();
		}
	}

	/** Starts the service as Android does: created once, then started again for each intent. */
	private ServiceController<? extends Service> startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			services.put(name, service);
		}
		service.withIntent(intent).startCommand(0, ++startId);
		return service;
	}

	private void report() {
		// messagesSeen marks how many logged messages were printed, so only later ones print.
		List<String> messages = Looping.messagesToGame();
		for (; messagesSeen < messages.size(); messagesSeen++) {
			System.out.println("  to the game: " + messages.get(messagesSeen));
		}
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
			Notification notification = shown.getNotification();
			String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT);
			// put returns the previous text. The line prints when that differs, including the
			// first time an id appears.
			if (!text.equals(notificationsSeen.put(shown.getId(), text))) System.out.println("  notification: " + text);
		}
		// Only the latest toast text prints, so several toasts between passes show as one line.
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Compared by identity, so the same dialog prints once.
		if (dialog != null && dialog != dialogSeen) {
			dialogSeen = dialog;
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
					+ " [" + buttonText(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)) + "] ["
					+ buttonText(dialog.getButton(AlertDialog.BUTTON_POSITIVE)) + "]");
		}
	}

	/**
	 * A missing button prints as empty brackets.
	 */
	private static CharSequence buttonText(Button button) {
		return button == null ? "" : button.getText();
	}
}
