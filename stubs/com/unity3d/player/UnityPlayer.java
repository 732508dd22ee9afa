// Stand-in for Unity's UnityPlayer, which the Unity engine brings at run time. It keeps the
// current activity and records each message sent to a Unity object, for tests and the example.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	/** Each message as {gameObject, method, text}, oldest first. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	/**
	 * Only logs and records the message, while Unity's delivers it to the named GameObject's
	 * method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String text) {
		Log.i("Unity", gameObject + "." + method + "(" + text + ")");
		messages.add(new String[] {gameObject, method, text});
	}
}
