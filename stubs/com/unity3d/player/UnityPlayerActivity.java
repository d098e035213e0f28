// Stand-in for the Unity engine's activity: Unity is not rebuilt here. A plain Activity that hosts nothing.
package com.unity3d.player;

import android.app.Activity;

/**
 * Hosts no player view, unlike Unity's activity, which creates one.
 */
public class UnityPlayerActivity extends Activity {
}
