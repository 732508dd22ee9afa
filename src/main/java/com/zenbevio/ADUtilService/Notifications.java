/*
 * Schedules local notifications through a LocalNotificationManager and keeps each one pending
 * until it fires or Clear runs. Add gives each notification a new broadcast action, registers a
 * receiver for it and starts its alarm; the receiver shows the notification and then unregisters
 * itself. Both sides lock this object, so a firing receiver and Clear never unregister the same
 * receiver twice.
 */
package com.zenbevio.ADUtilService;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the pending local notifications. Each one has a broadcast action of its own, so that its
 * alarm and receiver stand apart from the others.
 */
public class Notifications {
	static final String ACTION_PREFIX = "com.zenbevio.ADUtilService.LOCAL_NOTIFICATION_";
	/**
	 * Static, so actions stay distinct across all instances: the first Add anywhere uses suffix 1,
	 * the next 2, and so on.
	 */
	private static int s_ActionCount = 0;
	private LocalNotificationManager m_Manager;
	private final Map<BroadcastReceiver, PendingIntent> m_Pending = new HashMap<BroadcastReceiver, PendingIntent>();

	public Notifications(LocalNotificationManager manager) {
		m_Manager = manager;
	}

	public synchronized void Add(final String text, int seconds) {
		String action = ACTION_PREFIX + (++s_ActionCount);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The notification is shown before the lock is taken, so it is shown even when
				// Clear has just run.
				LocalNotificationManager.BuildNotification(context, LocalNotificationManager.getNotificationId(), text);
				synchronized (Notifications.this) {
					// Fired once: it is no longer pending.
					if (m_Pending.remove(this) != null) {
						m_Manager.UnRegisterReceiver(this);
					}
				}
			}
		};
		PendingIntent pendingIntent = m_Manager.GetPendingIntent(action);
		// The receiver is registered before the alarm starts, so the broadcast cannot arrive
		// before anyone listens for it.
		m_Manager.RegisterReceiver(action, receiver);
		m_Pending.put(receiver, pendingIntent);
		m_Manager.startLocalNotification(pendingIntent, seconds);
	}

	public synchronized void Clear() {
		// Every alarm is cancelled and every receiver unregistered before the map is emptied;
		// onReceive waits on the same lock meanwhile.
		for (Map.Entry<BroadcastReceiver, PendingIntent> entry : m_Pending.entrySet()) {
			m_Manager.CancelPendingIntent(entry.getValue());
			m_Manager.UnRegisterReceiver(entry.getKey());
		}
		m_Pending.clear();
	}
}
