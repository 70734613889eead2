// Stand-in for the Unity engine's player class, which the game hosts and this plug-in does not rebuild.
package com.unity3d.player;

import android.app.Activity;

/**
 * Only the static field here; Unity's class is also the engine's view.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
