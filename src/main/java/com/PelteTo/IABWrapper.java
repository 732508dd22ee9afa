/*
 * Connects a Unity store manager to in-app billing through IabHelper and reports every outcome
 * back to the Unity object "AppstoreManager". AppstoreInit creates the helper and starts its
 * setup, so it must run before LoadProductList and BuyProduct, which both call m_Helper.
 * LoadProductList fills m_ProductMap and queries the inventory; mGotInventoryListener then sends
 * the product list to Unity and consumes any owned consumables. BuyProduct records m_PurchaseItem
 * and launches a purchase flow, whose activity result reaches the helper through the callback
 * registered in the constructor. mPurchaseFinishedListener reports the purchase and re-queries the
 * inventory so that mPurchaseQueryListener can consume it.
 */
package com.PelteTo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.PelteTo.util.IabHelper;
import com.PelteTo.util.IabResult;
import com.PelteTo.util.Inventory;
import com.PelteTo.util.Purchase;
import com.PelteTo.util.SkuDetails;
import com.zenbevio.plugin.overrideActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABWrapper {
	
	static final String TAG = "Unity::IABWrapper";
	static final int RC_REQUEST = 10001; // some arbitrary number to associate with the purchase dialog.
	/**
	 * Product kind codes, compared with ADAppStoreItem.m_Consumable: 1 and 2 launch the in-app
	 * flow, 3 to 5 launch the subscription flow, and only 1 is ever consumed.
	 */
	static final int kConsumable = 1;
	static final int kNonConsumable = 2;
	static final int kAutoRenewableSubscription = 3;
	static final int kNonRenewableSubscription = 4;
	static final int kFreeSubscription = 5;
	static final String CURRENCY = "USD"; 
	
	// Obj variables
	private Activity m_Activity;
	/**
	 * Set in AppstoreInit by using the Unity value as an ordinal of AppstoreType.
	 */
	AppstoreType m_StoreType;
	String m_CustomerSecret;
	IabHelper m_Helper;
	Inventory m_Inventory;
	boolean m_IsProductListLoaded;
	List<ADAppStoreItem> m_ProductList;
	/**
	 * Keyed by product ID and rebuilt on each LoadProductList; if the input repeats an ID, the
	 * last item wins. Both inventory listeners read it.
	 */
	Map<String, ADAppStoreItem> m_ProductMap;
	Map<String, ADAppStoreItem> m_PurchaseItemMap;
	/**
	 * The one pending purchase: set by BuyProduct and cleared on success, so a second BuyProduct
	 * made before the first finishes replaces it.
	 */
	ADAppStoreItem m_PurchaseItem;
	/**
	 * Read by FinishTransaction to know which sku to drop from the cached inventory.
	 */
	Purchase m_latestPurchase;
	
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			
			// Stored before the result is checked, so a failed purchase also replaces the earlier
			// value with whatever the helper passed in.
			m_latestPurchase = info;	
			
			if (result.isFailure()) {
				// A cancel by the user is reported to Unity as a cancellation. Every other failure
				// is reported as a generic failure.
				if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
					UnityPlayer.UnitySendMessage("AppstoreManager", "OnMarketPurchaseCancelled", "");
				}
				else{
					UnityPlayer.UnitySendMessage("AppstoreManager", "OnMarketPurchaseDidFail", "Cannot buy the item");
				}
			} else {
				
				// The ADAppStoreItem copy constructor attaches this transaction, so the JSON sent
				// to Unity carries the order ID, the raw purchase JSON and the signature.
				PaymentTransaction tmp_Transaction = new PaymentTransaction(info.getOrderId(), info.getOriginalJson(), 
						info.getPurchaseTime(), info.getPurchaseState(), info.getSignature());
				String skuId = info.getSku();
				// Only a sku that matches the pending item is reported; on a mismatch Unity
				// receives no message at all.
				if(m_PurchaseItem.m_ProductID.equals(skuId) == false){
					Log.d(TAG, "++++can't find the purchase item with sku it" + skuId);
				}
				else{
					m_PurchaseItem = new ADAppStoreItem(m_PurchaseItem, tmp_Transaction);
					String JsonOutput = m_PurchaseItem.ConvertToJsonString();
					m_PurchaseItem = null;
					Log.d(TAG, "Purchase successful." + JsonOutput);
					UnityPlayer.UnitySendMessage("AppstoreManager", "OnMarketPurchaseDidSucceed", JsonOutput);
					// The second query lets mPurchaseQueryListener consume the item just bought
					// when it is kConsumable, so it can be bought again.
					m_Helper.queryInventoryAsync(true, mPurchaseQueryListener);
				}
			}
		}
	};
	
	/**
	 * Consume results are ignored, and nothing is reported to Unity whether consumption succeeds
	 * or fails.
	 */
	IabHelper.OnConsumeFinishedListener m_ConsumeListener = new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			
		}
	};
	
	/**
	 * Handles the query started after a purchase. It consumes every owned purchase whose product
	 * is kConsumable in m_ProductMap. Skus that are not in the map are left untouched.
	 */
	IabHelper.QueryInventoryFinishedListener mPurchaseQueryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.d(TAG, "Query inventory finished.");			
			
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				UnityPlayer.UnitySendMessage("AppstoreManager", "OnMarketNotAvailable", "");
			} else {
				// update the inventory to the latest, consume owned consumables
				m_Inventory = inv;
				List<Purchase> purchaseList = m_Inventory.getAllPurchases();
				for(Purchase purchaseItem : purchaseList){
					String tmpProductId = purchaseItem.getSku();
					ADAppStoreItem targetProduct = m_ProductMap.get(tmpProductId);
					if(targetProduct != null && targetProduct.m_Consumable == kConsumable){
						m_Helper.consumeAsync(purchaseItem, m_ConsumeListener);
					}
				}								
			}
		}
	};
	
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.d(TAG, "Query inventory finished.");			
			
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				UnityPlayer.UnitySendMessage("AppstoreManager", "OnMarketNotAvailable", "");
			} else {
				// update the inventory to the latest
				m_Inventory = inv;
				// Set before the per-item checks, so ProductListLoaded reports true even when a
				// missing sku below ends the method with OnMarketNotAvailable.
				m_IsProductListLoaded = true;
				JSONArray aJsonResult = new JSONArray();
				for(ADAppStoreItem tmpItem : m_ProductMap.values()){
					JSONObject JsonResult = new JSONObject();
					String skuKey = tmpItem.m_ProductID;				
					SkuDetails skuDetail = inv.getSkuDetails(skuKey);
					// One product without store details aborts the whole list: OnMarketReadyToUse
					// is not sent, and the remaining products are neither reported nor consumed.
					if(skuDetail == null){
						Log.d(TAG, "skuDetail is null!");
						UnityPlayer.UnitySendMessage("AppstoreManager", "OnMarketNotAvailable", "");
						return;
					}
					try {										
						//Micros is 10^-6 of a standard unit 
						float price_float = Float.parseFloat(skuDetail.getPriceMicros()) / 1000000f;
						JsonResult.put("productIdentifier", tmpItem.m_ProductID);
						JsonResult.put("localizedTitle", skuDetail.getTitle());
						JsonResult.put("localizedDescription", skuDetail.getDescription());
						JsonResult.put("localizedPrice", skuDetail.getPrice());
						JsonResult.put("localeCode", "");
						JsonResult.put("currencyCode", skuDetail.getCurrencyCode());
						JsonResult.put("price", price_float);
						JsonResult.put("consumable", tmpItem.m_Consumable);
						aJsonResult.put(JsonResult);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Consumes a consumable that is still owned from an earlier purchase, found
					// while the list was loading.
					if(tmpItem.m_Consumable == kConsumable){
						if(inv.hasPurchase(tmpItem.m_ProductID) == true){
							m_Helper.consumeAsync(inv.getPurchase(tmpItem.m_ProductID), m_ConsumeListener);
						}
					}

				}
				// One JSON object per product, in the iteration order of the HashMap rather than
				// the input order.
				UnityPlayer.UnitySendMessage("AppstoreManager", "OnMarketReadyToUse", aJsonResult.toString());
			}
		}
	};
	
	
	/**
	 * Registers two callbacks through overrideActivity: one forwards activity results to the
	 * helper and one disposes of the helper on destroy.
	 */
	public IABWrapper(){
		m_Activity = UnityPlayer.currentActivity;
		overrideActivity.registerOnActivityResultCBFunc(new overrideActivity.cbEvent() {

            @Override
            public boolean cbEvent(int requestCode, int resultCode, Intent data) {
            	Log.d(TAG, "***IABWrapper on acitvity result call back....");
            	// Pass on the activity result to the helper for handling
    			if (m_Helper.handleActivityResult(requestCode, resultCode, data)) {
    				Log.d(TAG, "onActivityResult handled by IABUtil.");	
    			}
                return false;
            }
        });
		
		overrideActivity.registerOnDestroyEventCBFunc(new overrideActivity.cbDestroyEvent() {

            @Override
            public boolean cbDestroyEvent() {
            	Log.d(TAG, "***IABWrapper on destory result call back....");
            	// release the helper on destroy
    			if(m_Helper != null){
    				m_Helper.dispose();
    			}
    			// Cleared so that later calls cannot reach a disposed helper through this field.
    			m_Helper = null;
                return false;
            }
        });
	}
	
	// interface function
	public void IABLog(String input){
		Log.d(TAG, input);
	}
	
	public void AppstoreInit(int appstoreType, String customerSecret) {
		Log.d(TAG, "Starting setup. sam ford android plugin test");
		// An appstoreType outside the range of AppstoreType ordinals throws
		// ArrayIndexOutOfBoundsException.
		this.m_StoreType = AppstoreType.values()[appstoreType];
		this.m_CustomerSecret = customerSecret;
		// Create the helper, passing it our context and the public key to verify signatures with
		m_Activity = UnityPlayer.currentActivity;
		m_Helper = new IabHelper(m_Activity, m_CustomerSecret);

		// enable debug logging (for a production application, you should set this to false).
		m_Helper.enableDebugLogging(true);
		// Stays false until mGotInventoryListener gets a successful query.
		m_IsProductListLoaded = false;
		
		// start the setup as soon as possible
		m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				// A setup failure is only logged; Unity is not told until a later query fails.
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up in-app billing: " + result);
				}
			}
		});      
	}
	
	public boolean CanMakePurchase(){
		Log.d(TAG, "Can Make Purchase");
		// Returns true without checking whether billing is supported.
		return true;
	}
	
	public boolean ProductListLoaded(){
		Log.d(TAG, "Product list loaded" + m_IsProductListLoaded);
		return m_IsProductListLoaded;
	}
	
	public void LoadProductList(String itemListJson){
		Log.d(TAG, "load product list input is " + itemListJson);
		JSONArray productItemArray;
		try {
			productItemArray = new JSONArray(itemListJson);
			m_ProductMap = new HashMap<String, ADAppStoreItem>();
			// An empty array leaves the map empty and starts no query, so Unity receives no
			// callback.
			if(productItemArray.length() > 0){
				List<String> skuList = new ArrayList<String>();
				for(int i = 0; i < productItemArray.length(); i++){
					// Each element is read as text and then parsed, so the elements may be JSON
					// objects or strings that hold JSON objects.
					JSONObject obj = new JSONObject(productItemArray.getString(i));
					ADAppStoreItem tmpItem = new ADAppStoreItem();
					tmpItem.InitWithJsonObj(obj);
					m_ProductMap.put(tmpItem.m_ProductID, tmpItem);
					skuList.add(tmpItem.m_ProductID);
				}
				Log.d(TAG, "sku list is " + skuList.toString());
				// results arrive in mGotInventoryListener
				m_Helper.queryInventoryAsync(true, skuList, mGotInventoryListener);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "LoadProductList exception!");
			UnityPlayer.UnitySendMessage("AppstoreManager", "OnMarketNotAvailable", "");
		}
	}
	
	public void BuyProduct(String appstoreItemJson){
		Log.d(TAG, "start buy product " + appstoreItemJson);
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(appstoreItemJson);
			m_PurchaseItem = new ADAppStoreItem();
			m_PurchaseItem.InitWithJsonObj(jsonObj);
			Log.d(TAG, m_PurchaseItem.m_ProductID.toString());
			Log.d(TAG, m_PurchaseItem.m_ItemID.toString());
			// A code outside 1 to 5 falls to default, which launches nothing and sends nothing to
			// Unity.
			switch (m_PurchaseItem.m_Consumable) {
				case kConsumable:
				case kNonConsumable:
					m_Helper.launchPurchaseFlow(m_Activity, m_PurchaseItem.m_ProductID, 
													RC_REQUEST, mPurchaseFinishedListener);
					break;
				case kAutoRenewableSubscription:
				case kNonRenewableSubscription:
				case kFreeSubscription:
					m_Helper.launchSubscriptionPurchaseFlow(m_Activity, 
												m_PurchaseItem.m_ProductID, RC_REQUEST, mPurchaseFinishedListener);
					break;
				default:
					break;
				}	
		} catch (JSONException e) {
			e.printStackTrace();
		}					
	}
	
	/**
	 * Removes the last purchase only from the cached inventory; nothing is consumed or sent to the
	 * store. Before any purchase it does nothing.
	 */
	public void FinishTransaction(){
		if(m_latestPurchase != null){
			m_Inventory.erasePurchase(m_latestPurchase.getSku());
		}
	}
}
