// Stand-in for Unity's UnityPlayer, the host that loads this plugin: only the field the plugin
// reads, so that it builds and runs here. Not shipped: a game brings the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/** The game's Activity, which Unity sets before it calls the plugin. */
	public static Activity currentActivity;
}
