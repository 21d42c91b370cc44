// Stand-in for Unity's launcher activity: like Unity's own, it makes itself the current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets the current activity; Unity's also creates the player view.
        UnityPlayer.currentActivity = this;
    }
}
