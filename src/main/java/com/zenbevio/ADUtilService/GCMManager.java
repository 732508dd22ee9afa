/*
 * Registers the device with Google Cloud Messaging and reports the resulting token to the Unity
 * object "ADUtilServiceManager". The class must be built with an Activity, and init must be called
 * first: it sets the shared context, sender ID and GCM instance that the background task reads
 * later. init checks Play Services, then reads a cached ID from shared preferences. That ID counts
 * only if it was stored under the current app versionCode. Otherwise registerInBackground fetches
 * a new ID, stores it with the version and sends OnRemoteRegistrationDidSucceed, or sends
 * OnRemoteRegistrationDidFail with the error message.
 */
package com.zenbevio.ADUtilService;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GCMManager {
	private static final String TAG = "Unity::GCMManager";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "apVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Holds either the cached ID or the one returned by register. The background task overwrites
	 * it.
	 */
	private String m_strRegID;
	private String m_strSenderID;
	private GoogleCloudMessaging m_gcm;
	private Context m_context;
	/**
	 * The no-argument constructor leaves this null. init, checkPlayService and the preference
	 * access all dereference it, so only the Activity constructor supports them.
	 */
	private Activity m_Activity=null;
	
	public GCMManager(){
		
	}
	public GCMManager(Activity activity){
		m_Activity = activity;
	}
	
	/**
	 * If Play Services is unavailable, init stops after the check and sends no Unity message of
	 * either kind.
	 */
	public void init(String apSenderID) {
		m_context = m_Activity.getApplicationContext();
        if (checkPlayService()) {
            m_gcm = GoogleCloudMessaging.getInstance(m_context);
            m_strSenderID = apSenderID;
            
            m_strRegID = getRegistrationId(m_context);
            Log.d(TAG, "++++register in shared preference is " + m_strRegID);
            // An empty result means there is no usable cache, either missing or from another app
            // version, so a network registration starts. A cached ID is reported at once without
            // network access.
            if (m_strRegID == null || m_strRegID.length()==0) {
                registerInBackground();
            }else{
            	onRegistrationDone(m_strRegID);
            }
        }
	}

	private void registerInBackground() {
        // register is a blocking network call, so it runs on the AsyncTask worker thread. The
        // returned msg is not consumed, because there is no onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (m_gcm == null) {
                        m_gcm = GoogleCloudMessaging.getInstance(m_context);
                    }
                    // Storing and reporting happen only after register returns. An IOException
                    // skips both, so the next init tries again.
                    m_strRegID = m_gcm.register(m_strSenderID);
                    msg = "Device registered, registration ID = " + m_strRegID;
                    sendRegistrationIdToBackend();
                    // Saving the versionCode alongside the ID lets getRegistrationId reject the
                    // cache after an app update.
                    storeRegistrationId(m_context, m_strRegID);
                    onRegistrationDone(m_strRegID);
                } catch (IOException ex) {
                    msg = "Error: " + ex.getMessage();
                    Log.d(TAG, "++++registration fail, message is " + msg);
                    UnityPlayer.UnitySendMessage("ADUtilServiceManager","OnRemoteRegistrationDidFail",msg);
                }
                return msg;
            }
        }.execute(null, null, null);
    }
    
    private void onRegistrationDone(String aRegID){
    	// Unity receives the token as "gcm_<registration id>".
        String tmpStr = "gcm_"+aRegID;
        Log.d(TAG, "device token is " + tmpStr);
        UnityPlayer.UnitySendMessage("ADUtilServiceManager","OnRemoteRegistrationDidSucceed",tmpStr);
    }
    
    private void storeRegistrationId(Context context,String regId){
    	final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regid on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    private void sendRegistrationIdToBackend() {}
    
    private String getRegistrationId(Context context){
    	final SharedPreferences prefs = getGCMPreferences(m_context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.length()==0) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A stored registration ID is discarded when the app version has changed.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(m_context);
        // Example: an ID stored under version 3 and read while running version 4 returns "", which
        // makes init register again.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * If the own package cannot be found, the checked exception is rethrown unchecked and
     * propagates out of the caller.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

	private SharedPreferences getGCMPreferences(Context context) {
		// Reads and writes both use this one private file, named after ADUtilService's simple
		// name, so the two keys always come from the same store.
		return  m_Activity.getSharedPreferences(ADUtilService.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns true only for SUCCESS. For a user-recoverable error it shows Google's error dialog
	 * with this class's request code and still returns false. This class never retries init
	 * afterwards.
	 */
	public boolean checkPlayService(){
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, m_Activity,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
	}
}
