// Stand-in for the Unity engine's player: Unity is not rebuilt here. Each message to the game's scripts is
// logged under the tag "Unity" as object.method(message), so that a run shows it and a test reads it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	/**
	 * Only logs; the real UnityPlayer delivers the message to the named object's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
