package com.zenbevio.ADUtilService;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.zenbevio.plugin.R;
import com.zenbevio.plugin.overrideActivity;

/**
 * Schedules one-shot alarms that fire broadcast intents, and posts status-bar notifications.
 */
public class LocalNotificationManager {
	private AlarmManager m_AlarmManager;
	private Context m_Activity;
	static final int LOCAL_NOTIFICATION_ID = 1;
	//Notification ids wrap around after 256, so later ids repeat earlier ones.
	static final int MAX_NOTIFICATION_ID =256;
	private static int m_dNotificationID =0;

	public static int getNotificationId(){
		// The counter is static and pre-incremented, so ids run 1, 2, ... 255, then 0, 1, and so
		// on across all instances.
		m_dNotificationID = (++m_dNotificationID)%MAX_NOTIFICATION_ID;
		return m_dNotificationID;
	}
	//This function docoument how we display notifcation.
	public static void BuildNotification(Context context,int notificationId, String contentText )
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    Intent tmpIntent = new Intent(context, overrideActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
		// so tapping any of them opens overrideActivity.
		PendingIntent pi = PendingIntent.getActivity(context, 0, tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    
		//Application name and logo are used here for display, user can always change the code to make it your own.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.app_icon)
	    .setContentTitle("Showdown") 
	    .setContentIntent(pi) 
	    .setSound(soundUri)  
	    .setLights(Color.BLUE, 500, 500)
	    .setContentText(contentText) 
	    .setAutoCancel(true);
		
	    // Posting with an id that is still shown replaces that notification.
	    notificationManager.notify(notificationId,builder.build());
	}
	
	public LocalNotificationManager(){
	}
	
	public LocalNotificationManager(Context context){
		m_Activity = context;
		m_AlarmManager = (AlarmManager)m_Activity.getSystemService(Context.ALARM_SERVICE);
	}
	
	//The method is registering a broadcast receiver to start alert when the system broadcast an alarm.
	public void RegisterReceiver(String acBroadCastString,BroadcastReceiver receiver){
		m_Activity.registerReceiver(receiver, new IntentFilter(acBroadCastString));
	}
	
	//This method prepare a pendingIntent which broadCast activity are going to be started when alarm goes off.
	public PendingIntent GetPendingIntent(String acBroadCastString){
		// Request code 0 and flags 0 mean the same action string always yields a matching
		// PendingIntent. Setting or cancelling an alarm for that action therefore affects the
		// earlier alarm for it too.
		return PendingIntent.getBroadcast(m_Activity, 0, new Intent(acBroadCastString), 0);
	}
		
	//This method sets a one-shot alarm, the system will broadCast pendingIntent after the given number of seconds.
	public void startLocalNotification(PendingIntent aPendingIntent,int dSeconds){
		// The 1000L forces long arithmetic: 3,000,000 seconds is 3,000,000,000 ms, which would
		// overflow int. ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device.
		m_AlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+dSeconds*1000L, aPendingIntent);
	}
	
	//Cancel a pendingIntent.
	public void CancelPendingIntent(PendingIntent pendingIntent){
		m_AlarmManager.cancel(pendingIntent);
	}
	
	//UnRegister a broadCast receiver.
	public void  UnRegisterReceiver(BroadcastReceiver receiver){
		// Throws IllegalArgumentException if the receiver is not registered.
		m_Activity.unregisterReceiver(receiver);
	}
}
