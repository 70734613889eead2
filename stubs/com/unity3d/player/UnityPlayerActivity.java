// Stand-in for the Unity engine's player activity: a plain Activity that makes itself the current one.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity sets this through the UnityPlayer it creates in onCreate; this stub creates no
        // player and starts no engine.
        UnityPlayer.currentActivity = this;
    }
}
