/*
 * Shows a three-button "rate this app" dialog and keeps, in private SharedPreferences, whether the
 * user has answered. Each button leads to nativeRateThisAppPopupCallback, which notifies Unity
 * and, for Yes and No, stores the answer, so needToShowReview returns false from then on. All
 * methods use m_Activity, which only the Activity constructor sets.
 */
package com.zenbevio.ADUtilService;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class AskForReview {
	private static final String TAG = "Unity::AskForReview";
	/**
	 * Button IDs used only inside this class to route dialog clicks to the callback.
	 */
	private static final int BTTN_ID_YES = 0;
	private static final int BTTN_ID_NO = 1;
	private static final int BTTN_ID_LATER = 2;
	
	private static final String ASK_FOR_REVIEW = "ASK_FOR_REVIEW";
	private static final String RATED_PREF_KEY = "APP_RATED";
	
	private Activity m_Activity;
	
	public  AskForReview(){
		
	}
	
	public AskForReview(Activity context){
		m_Activity = context;
	}
	
	private void nativeRateThisAppPopupCallback(int id){
    	Log.d(TAG, "native rate this app pop up call back, button " + id + " pressed");
    	// Sent with an empty payload for every button, so Unity cannot tell which button was
    	// pressed.
    	UnityPlayer.UnitySendMessage("ADUtilServiceManager", "OnRateInAppClickedButton", "");
    	switch(id){
    	case BTTN_ID_YES:
    		storeAppRated(true);
    		break;
    	case BTTN_ID_NO:
    		// No is stored as rated too, so declining stops future prompts; only Later leaves the
    		// flag unset.
    		storeAppRated(true);
    		break;
    	case BTTN_ID_LATER:
    		break;
    	}
    }
	
	private void storeAppRated(boolean rated){
		SharedPreferences preferences = m_Activity.getSharedPreferences(
				ASK_FOR_REVIEW, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(RATED_PREF_KEY, rated);
		// commit writes the flag synchronously under the same file and key that needToShowReview
		// reads.
		editor.commit();
	}
	
	public boolean needToShowReview(){
		SharedPreferences preferences= m_Activity.getSharedPreferences(
				ASK_FOR_REVIEW, Activity.MODE_PRIVATE);
		boolean retValue = false;
		// A missing key reads as false, so a fresh install needs the review.
		if(preferences.getBoolean(RATED_PREF_KEY, false) == false){
			retValue = true;
		}
		Log.d(TAG, "need to show review is " + retValue);
		return retValue;
	}
	
	public void showRateThisAppPopup(final String p_Url, final String title, final String body, final String btn1Text, final String btn2Text, final String btn3Text){
    	// Android views may be created only on the UI thread, so the dialog is built in a posted
    	// Runnable.
    	m_Activity.runOnUiThread(new Runnable() {
             public void run() {
                 AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
                 TextView tv = new TextView(m_Activity);
                 
                 tv.setPadding(10, 10, 10, 10); // in pixel
                 tv.setGravity(Gravity.CENTER);
                 tv.setTextColor(Color.WHITE);
                 tv.setTextSize(20);                 
                 // The centered white title is a custom TextView; setting its text after attaching
                 // it still works because the same object is shown.
                 builder.setCustomTitle(tv);
                 builder.setMessage(body);
                 tv.setText(title);
                 
                 builder.setPositiveButton(btn1Text, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         try{
                        	 // If no app can open the URL, the exception is only printed and the
                        	 // callback still records the app as rated.
                        	 m_Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_Url)));
                         }catch (ActivityNotFoundException ex){
                        	 ex.printStackTrace();
                         }
                         Log.d(TAG, "on rate button clicked, url is " + p_Url);
                         nativeRateThisAppPopupCallback(BTTN_ID_YES);
                     }
                 });
                 builder.setNegativeButton(btn2Text, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         nativeRateThisAppPopupCallback(BTTN_ID_NO);
                     }
                 });
                 builder.setNeutralButton(btn3Text, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                     	nativeRateThisAppPopupCallback(BTTN_ID_LATER);
                     }
                 });
                 AlertDialog dialog = builder.create();
                 dialog.show();
                 try{
                	 // The message view exists only after show(); if the lookup fails, the error
                	 // is printed and the message keeps its default gravity.
                	 tv = (TextView) dialog.findViewById(android.R.id.message);
                	 tv.setGravity(Gravity.CENTER);
                 }catch (Exception ex){
                	 ex.printStackTrace();
                 }
             }
         });
    }

}
