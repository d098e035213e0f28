package com.dalvarel.yuqi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: runs the paused main looper while the code's own threads work. */
final class Looping {
	private Looping() {
	}

	/** Runs the main looper until done is true, for the given time at most. */
	static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			// The main looper is paused, so posted work runs only when idle is called.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			// The sleep lets the code's own threads progress between passes.
			Thread.sleep(20);
		}
		// false only on timeout; callers assert or check the result.
		return false;
	}

	/** What reached the game through the UnityPlayer stand-in, in order. */
	static List<String> messagesToGame() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
		return messages;
	}
}
