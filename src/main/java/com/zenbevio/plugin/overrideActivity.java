/*
 * The launcher activity that starts PSGN on creation and relays two lifecycle events to callbacks
 * registered by plug-in classes. Callbacks live in static lists, so they outlast any one activity
 * instance and are never removed here. Each activity result goes to every registered cbEvent,
 * whatever each returns, before the base class sees it; destruction reaches every cbDestroyEvent
 * before the base class's onDestroy.
 */
package com.zenbevio.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.playphone.psgn.PSGN;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.ADUtilService.PlayPhoneBillingCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's launcher activity. Plug-in classes register callbacks here to receive activity
 * results and the activity's destruction.
 */
public class overrideActivity extends UnityPlayerActivity {
	static final String TAG = "Unity::overrideActivity";

	public interface cbEvent {
		boolean cbEvent(int requestCode, int resultCode, Intent data);
	}

	public interface cbDestroyEvent {
		boolean cbDestroyEvent();
	}

	private static final List<cbEvent> s_ResultCallbacks = new ArrayList<cbEvent>();
	private static final List<cbDestroyEvent> s_DestroyCallbacks = new ArrayList<cbDestroyEvent>();

	public static synchronized void registerOnActivityResultCBFunc(cbEvent callback) {
		s_ResultCallbacks.add(callback);
	}

	public static synchronized void registerOnDestroyEventCBFunc(cbDestroyEvent callback) {
		s_DestroyCallbacks.add(callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Runs on every creation, each time with a new PlayPhoneBillingCallback.
		PSGN.init(this, new PlayPhoneBillingCallback());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
		// Dispatch walks a copy, so a callback that registers another during dispatch does not
		// disturb the loop; one registered that way first sees the next result.
		for (cbEvent callback : new ArrayList<cbEvent>(s_ResultCallbacks)) {
			callback.cbEvent(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Also walks a copy, for the same reason as the result dispatch above.
		for (cbDestroyEvent callback : new ArrayList<cbDestroyEvent>(s_DestroyCallbacks)) {
			callback.cbDestroyEvent();
		}
		super.onDestroy();
	}
}
