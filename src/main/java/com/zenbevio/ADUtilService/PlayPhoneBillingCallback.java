/*
 * Handles the PlayPhone PSGN billing callbacks by logging the values map and showing Toast
 * messages to the user. Each callback takes the Activity stored under HASH_VALUES_ACTIVITY and
 * posts its toasts through runOnUiThread, so they are shown on the UI thread whichever thread
 * calls back. Failure and success also show a JSONObject receipt stored under "purchase_receipt"
 * when one is present. onSuccess also parses the game item ID and adds an item-specific message
 * for IDs 10, 20, 30 and 40.
 */
package com.zenbevio.ADUtilService;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.playphone.psgn.PSGNBillingInterface;
import com.playphone.psgn.PSGNConst;

import java.util.HashMap;

import org.json.JSONObject;

public class PlayPhoneBillingCallback implements PSGNBillingInterface{

    public static Handler handler;
    
	
    @Override
    public void onCancel(HashMap<String, Object> values) {
        // Any exception in the body is caught and logged, for example a NullPointerException when
        // the map has no activity. In that case no toast is shown.
        try{
            Log.d("Unity::PlayPhone", "Purchase cancelled!");
            Log.d("Unity::PlayPhone", "Values: " + values);	
            // The Activity serves as the Toast context. It is final so the anonymous Runnable can
            // capture it.
            final Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast toaster = Toast.makeText(activity, " PURCHASE Canceled!!! ", Toast.LENGTH_LONG);
                    toaster.show();
                }
            });
        }
        catch(Exception e){
           Log.e("Unity::PlayPhone", "Error processing onCancel for billing: " + e.getMessage(), e);
        } 
	}

        
    @Override
    public void onFail(HashMap<String, Object> values) {
        try{
            Log.d("Unity::PlayPhone", "Purchase failed!");
            Log.d("Unity::PlayPhone", "Values: " + values);	
            final Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, " PURCHASE Failed!!! ", Toast.LENGTH_LONG).show();
                }
            });
            // The receipt is looked up by a literal key, not a PSGNConst constant. A
            // non-JSONObject value makes the cast below throw, which the catch block logs.
            Log.d("Unity::PlayPhone", "Purchase_receipt data: " + values.get("purchase_receipt"));
            final JSONObject jsonReceipt = (JSONObject) values.get("purchase_receipt");
            if (jsonReceipt == null)
            {
                Log.d("Unity::PlayPhone", "Purchase_receipt is empty.");
            }
            else
            {
                // This toast is queued behind the failure toast posted above, so the user sees the
                // failure message first and then the receipt.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                         Toast.makeText(activity, "Receipt: " + jsonReceipt.toString(), Toast.LENGTH_LONG).show();
                    }
                     
                });
            }
        }
        catch(Exception e){
            Log.e("Unity::PlayPhone", "Error processing onFail for billing: " + e.getMessage(), e);
         }
	}

        
    @Override
    public void onRestore(HashMap<String, Object> values) {
        try{
            Log.d("Unity::PlayPhone", "Restore succeeded!");
            Log.d("Unity::PlayPhone", "Values: " + values);	
            final Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);  
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The whole values map is appended via toString, so every returned entry
                    // appears in the toast text.
                    Toast.makeText(activity, " PURCHASE Restored!!! " + values.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
        catch(Exception e){
            Log.e("Unity::PlayPhone", "Error processing onRestore for billing: " + e.getMessage(), e);
         }
	}

        
    @Override
    public void onSuccess(HashMap<String, Object> values) { // The transaction has succeeded.
        // Only NumberFormatException is caught here. A missing activity or a wrong receipt type
        // propagates to whoever calls onSuccess.
        try{
            Log.d("Unity::PlayPhone", "Purchase succeeded!");
            Log.d("Unity::PlayPhone", "Values: " + values);	
            final Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // These toString calls run later, inside run on the UI thread, outside the
                    // surrounding try. A missing item ID, quantity or PSGN item ID therefore
                    // throws there, not in this method.
                    Toast toaster = Toast.makeText(activity, "Item_id:"+
                    values.get(PSGNConst.PURCHASE_GAME_ITEM_ID).toString() +
                    " Qty:" +
                    values.get(PSGNConst.PURCHASE_ITEM_QUANTITY).toString() +
                    " PURCHASE SUCCESSFUL!!! " + "PlayPhone Item ID: " +
                    values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID).toString()                    
                    , Toast.LENGTH_SHORT);
                    toaster.show();
                }
            });
            Log.d("Unity::PlayPhone", "Purchase_receipt data: " + values.get("purchase_receipt"));
            final JSONObject jsonReceipt = (JSONObject) values.get("purchase_receipt");
            if (jsonReceipt == null)
            {
                Log.d("Unity::PlayPhone", "Purchase_receipt is empty.");
            }
            else
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                         Toast.makeText(activity, "Receipt: " + jsonReceipt.toString(), Toast.LENGTH_LONG).show();
                    }
                     
                });
            }
            
            // The ID is parsed from its string form in each check. For example, "20" yields 20 and
            // matches only the second branch, since the four values differ. A non-numeric ID
            // throws on the first parse, after the earlier toasts have already been posted.
            if (Integer.parseInt(values.get(PSGNConst.PURCHASE_GAME_ITEM_ID).toString()) == 10) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "You just got item 10(20 coins)", Toast.LENGTH_LONG).show();
                    }
                });
            }
            if (Integer.parseInt(values.get(PSGNConst.PURCHASE_GAME_ITEM_ID).toString()) == 20) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "You just got item 20(5K cash)", Toast.LENGTH_LONG).show();
                    }
                });
            }
            if (Integer.parseInt(values.get(PSGNConst.PURCHASE_GAME_ITEM_ID).toString()) == 30) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "You just got item 30(1 coin - hardcoded fail) -> I should never get this", Toast.LENGTH_LONG).show();
                    }
                });
            }            
            if (Integer.parseInt(values.get(PSGNConst.PURCHASE_GAME_ITEM_ID).toString()) == 40) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "You just got item 40(1 coin - hardcoded succeed)", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        catch(NumberFormatException e){
            // The parse failure is logged, and no item-specific toast is shown.
            Log.e("Unity::PlayPhone", "Error processing onSuccess for billing: " + e.getMessage(), e);
         }
        
	}

}
