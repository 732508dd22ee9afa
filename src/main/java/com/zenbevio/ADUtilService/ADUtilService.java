/*
 * Java side of a Unity utility service whose public methods take and return plain values. The
 * constructor captures the current Unity activity and builds the notification and review helpers
 * that the notification and review methods delegate to. The other methods read device state
 * (locale, time zone offset, orientation, a device UUID), zip log files, send actions to the PSGN
 * library, or send the app to the background.
 */
package com.zenbevio.ADUtilService;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;

import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNConst;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADUtilService {
	static final String TAG = "Unity::ADUtilService";
	/**
	 * Group 1 is the sign, group 2 the two hour digits and group 3 the minutes; getCurrentTimeZone
	 * keeps only groups 1 and 2.
	 */
	static final String TIME_ZONE_PATTERN = "([\\+\\-])(\\d\\d)(:\\d\\d)";
	private Activity m_Activity;
	private LocalNotificationManager m_NotificationManager;
	private Notifications m_Notifications;
	private AskForReview m_AskForReview;
	
	
	public ADUtilService(){
		Log.d("Unity::overrideActivity", "ADUtilService onCreate called! v10");
		m_Activity = UnityPlayer.currentActivity;
		m_NotificationManager = new LocalNotificationManager(m_Activity);
		m_Notifications = new Notifications(m_NotificationManager);
		m_AskForReview = new AskForReview(m_Activity);
	}
	
	public void zipLogFile(){
		// Both logs live under Log/ in the app-specific external files directory, and each is
		// zipped into its own archive next to it.
		String filePathPrefix = m_Activity.getExternalFilesDir(null).getAbsolutePath();
		Log.d(TAG, "++application data path is " + filePathPrefix);
		String [] files = new String[1];
		files[0] = filePathPrefix + "/Log/Purchase.txt";
		String [] files2 = new String[1];
		files2[0] = filePathPrefix + "/Log/Log.txt";
		Compress c1 = new Compress(files, filePathPrefix + "/Log/Purchase.zip");
		Compress c2 = new Compress(files2, filePathPrefix + "/Log/Log.zip");
		c1.zip();
		c2.zip();
	}
	
	public void registerForLocalNotifications(String alertBody, int triggerSeconds){
		m_Notifications.Add(alertBody, triggerSeconds);
	}
	
	public void unregisterForLocalNotifications(){
		m_Notifications.Clear();
	}
	public void registerForRemoteNotifcations(String _projectId){
		try {
			GCMManager gcmManager = new GCMManager(m_Activity);
			gcmManager.init(_projectId);
		} catch (Exception ex) {
			Log.d(TAG, "ADUtilService::registerForRemoteNotifcations() exception = " + ex);
		}
	}
	
	public void askForReview(String p_Url, String p_Title, String p_Body, String p_Btn1, String p_Btn2, String p_Btn3){
		Log.d(TAG, "++++ask for review ++++");
		m_AskForReview.showRateThisAppPopup(p_Url, p_Title, p_Body, p_Btn1, p_Btn2, p_Btn3);
	}
	
	public boolean needToShowReview(){
		return m_AskForReview.needToShowReview();
	}
	
	public String getCurrentLocale(){
		Locale currLocale = m_Activity.getResources().getConfiguration().locale;
		Log.d(TAG, "++++current locale is " + currLocale.getCountry());
		// Returns the country part of the locale, e.g. "US" for en_US; getCurrentLanguage returns
		// "en" for the same locale.
		return currLocale.getCountry();
	}
	
	public String getCurrentLanguage(){
		Locale currLocale = m_Activity.getResources().getConfiguration().locale;
		return currLocale.getLanguage();
	}
	
	/**
	 * Returns the signed hours of the first match: "GMT-08:00" gives -8 and "GMT+05:30"
	 * gives 5. A display name without a numeric offset gives 0.
	 */
	public int getCurrentTimeZone(){
		int retValue = 0;
		Calendar now = Calendar.getInstance();
		TimeZone timeZone = now.getTimeZone();
		Pattern pattern = Pattern.compile(TIME_ZONE_PATTERN);
		
		String tmpStr = timeZone.getDisplayName(false, TimeZone.SHORT);
		Matcher matcher = pattern.matcher(tmpStr);
		List<String> listMatches = new ArrayList<String>();
		while (matcher.find()) {
			// Only the sign and hours are joined, e.g. "-08", which parseInt reads as -8; only the
			// first match is used.
			listMatches.add(matcher.group(1) + matcher.group(2));
		}
		
		if(listMatches != null && listMatches.size() > 0){
			tmpStr = listMatches.get(0);
			Log.d(TAG, "current time zone string is " + tmpStr);
			retValue = Integer.parseInt(tmpStr);
			Log.d(TAG, "current time zone is " + retValue);
		}
		return retValue;
	}
	
	/**
	 * Codes: 1 portrait, 2 reverse portrait, 3 right landscape, 4 left landscape, -1 otherwise.
	 * Rotation is relative to the device's natural orientation: a quarter turn (90 or 270) means
	 * the current configuration is the other one of the natural orientation.
	 */
	public int getStatusBarOrientation(){
		int oriValue = m_Activity.getResources().getConfiguration().orientation;
		int rotVal = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
		
		if(oriValue == Configuration.ORIENTATION_LANDSCAPE){
			if(rotVal == Surface.ROTATION_0){
				Log.d(TAG, "right landscape");
				return 3;
			} else if(rotVal == Surface.ROTATION_180){
				Log.d(TAG, "left landscape");
				return 4;
			} else if(rotVal == Surface.ROTATION_90){
				Log.d(TAG, "left landscape");
				return 4;
			} else if(rotVal == Surface.ROTATION_270){
				Log.d(TAG, "right landscape");
				return 3;
			}
		}else if(oriValue == Configuration.ORIENTATION_PORTRAIT){
			if(rotVal == Surface.ROTATION_0){
				Log.d(TAG, "portrait");
				return 1;
			} else if(rotVal == Surface.ROTATION_90){
				Log.d(TAG, "reverse portrait");
				return 2;
			} else if(rotVal == Surface.ROTATION_180){
				Log.d(TAG, "reverse portrait");
				return 2;
			} else if(rotVal == Surface.ROTATION_270){
				Log.d(TAG, "portrait");
				return 1;
			}			
		}		
		// Reached for any orientation value other than landscape or portrait.
		return -1;
	}
	
	public String getUUID(){
		
		final TelephonyManager tm = (TelephonyManager) m_Activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with "" turns a null ID into the text "null", so the hashCode calls below
		// never see null.
		final String tmDevice = "" + tm.getDeviceId();
		final String tmSerial = "" + tm.getSimSerialNumber();
		final String androidId = "" + android.provider.Settings.Secure.getString(m_Activity.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		// High 64 bits come from the Android ID hash, sign-extended; the low 64 hold the device ID
		// hash in the upper half and the SIM serial hash in the lower half. The mask stops sign
		// extension, e.g. a serial hash of -1 becomes 0x00000000ffffffff and leaves the upper half
		// intact.
		UUID deviceUUID = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		return deviceUUID.toString();
	}
	
	public void showPlayPhoneDashboard()
	{
		PSGN.doAction(PSGNConst.PSGN_DASHBOARD);
	}

	public void reportScoreToPlayPhone(long score)
	{
		HashMap<String, Object> values = new HashMap<String, Object>();       
		// Every score goes to the fixed leaderboard 3 and is sent as its decimal string.
		final int LEADERBOARD_ID = 3;
		values.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, LEADERBOARD_ID); 
		values.put(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, String.valueOf(score));
		PSGN.doAction(PSGNConst.PSGN_ADD_LEADERBOARD_SCORE, values);  
	}
	
	public void MinimizeApp(){
		// Passing true moves the task back even when this activity is not the root of its task.
		m_Activity.moveTaskToBack(true);
	}
}
