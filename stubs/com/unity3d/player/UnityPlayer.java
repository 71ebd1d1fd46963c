// Stand-in for Unity's player class (the engine is not rebuilt): only the field that NBSync reads by
// reflection, set by whatever plays the game's part.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
