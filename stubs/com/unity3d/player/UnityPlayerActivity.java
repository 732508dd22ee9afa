// Stand-in for Unity's UnityPlayerActivity, which the Unity engine brings at run time. It only
// makes itself UnityPlayer.currentActivity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Creates no UnityPlayer view, unlike Unity's activity.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
