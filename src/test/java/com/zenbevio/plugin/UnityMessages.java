/*
 * Polls the messages recorded by the UnityPlayer stub, idling the main looper between looks, so
 * tests can wait for answers that arrive after the called method returns.
 */
package com.zenbevio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

/** Waits for what the plug-in sends to Unity from its background work. */
public class UnityMessages {
	/** The latest message to the given method, after running the main looper for up to three seconds; null if none came. */
	public static String[] await(String method) throws InterruptedException {
		// 300 rounds of 10 ms sleeps make the roughly three seconds; each round first idles the
		// looper so posted work can send its message.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Locked while scanning because other threads may add messages meanwhile; the scan
			// runs newest first, so the latest match wins.
			synchronized (UnityPlayer.messages) {
				for (int m = UnityPlayer.messages.size() - 1; m >= 0; m--) {
					if (UnityPlayer.messages.get(m)[1].equals(method)) return UnityPlayer.messages.get(m);
				}
			}
			Thread.sleep(10);
		}
		return null;
	}
}
