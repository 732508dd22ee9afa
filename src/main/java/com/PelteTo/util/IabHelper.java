/*
 * Binds Google Play's in-app billing service, then buys, lists and consumes products through it,
 * handing every outcome to a listener as an IabResult. startSetup must run first, because every
 * other call needs the bound service in m_Service and the subscription support it records. A
 * purchase is started by launchPurchaseFlow and finished when the activity passes the store's
 * answer to handleActivityResult; the pending request code and listener connect the two calls.
 * Inventory queries and consumption run on a new thread each and post their result to the main
 * looper.
 */
package com.PelteTo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3). Queries and consumption run off the
 * UI thread and answer on it. Every purchase, bought or found by a query, must carry a signature
 * that verifies against the app's public key.
 */
public class IabHelper {
	static final String TAG = "Unity::IabHelper";
	static final int API_VERSION = 3;
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also used for the helper's own "not set up" and "service unavailable" failures, alongside
	 * the store's own use of it.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative; IabResult counts them as failures like any nonzero
	 * code.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Setting this package on the bind intent means only a service from this package can answer
	 * it.
	 */
	static final String STORE_PACKAGE = "com.android.vending";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context m_Context;
	String m_PublicKey;
	boolean m_DebugLog;
	boolean m_SubscriptionsSupported;
	/**
	 * Null until the service connects, and null again after a disconnect or dispose.
	 */
	IInAppBillingService m_Service;
	ServiceConnection m_ServiceConn;
	/**
	 * Async results are posted here, so listeners of queries and consumption always run on the
	 * main thread.
	 */
	Handler m_Handler = new Handler(Looper.getMainLooper());
	/**
	 * The request code and listener of the one purchase flow in progress; a second launch replaces
	 * both.
	 */
	int m_RequestCode;
	OnIabPurchaseFinishedListener m_PurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context outlives the activity handed to the purchase flow, so it is the
		// one kept for binding and package names.
		m_Context = ctx.getApplicationContext();
		m_PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		m_DebugLog = enable;
	}

	void logDebug(String msg) {
		if (m_DebugLog) Log.d(TAG, msg);
	}

	/** Binds the store's billing service; setup fails when none is on the device or it has no billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		m_ServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				m_Service = IInAppBillingService.Stub.asInterface(service);
				String packageName = m_Context.getPackageName();
				try {
					// In-app billing must be supported or setup fails with the store's code;
					// subscriptions are only probed afterwards and never fail setup.
					int response = m_Service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					m_SubscriptionsSupported = m_Service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Later purchase calls report "not set up", and later queries or consumes catch
				// the NullPointerException and report a remote exception.
				m_Service = null;
			}
		};
		// The package manager is asked first, so a device without the store fails without a bind
		// attempt; a bind that returns false fails the same way.
		if (m_Context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !m_Context.bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			m_ServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		// The connection is cleared after unbinding, so a second call unbinds nothing; dropping
		// the purchase listener makes any later activity result return false from
		// handleActivityResult.
		logDebug("Disposing.");
		if (m_ServiceConn != null) {
			m_Context.unbindService(m_ServiceConn);
		}
		m_ServiceConn = null;
		m_Service = null;
		m_PurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
	}

	/** Sends the store's buy intent; the store's answer comes back through handleActivityResult. */
	void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (m_Service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
			return;
		}
		if (itemType.equals(ITEM_TYPE_SUBS) && !m_SubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			// The empty final argument is the developer payload, which is left blank.
			Bundle buyIntentBundle = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, itemType, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the store activity starts so that its result, whenever it comes, finds
			// the matching code and listener.
			m_RequestCode = requestCode;
			m_PurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			m_PurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			// Only getBuyIntent throws this, and it runs before the listener is stored, so there
			// is nothing to clear.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the store's answer to the purchase flow started with requestCode. Returns false when
	 * the result is not for that flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any flow starts, m_RequestCode is 0 and the listener null, so every result is
		// declined.
		if (requestCode != m_RequestCode || m_PurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		// Cleared before the listener runs, so a repeated result with the same code returns false
		// instead of reporting the purchase twice.
		m_PurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as success. Example: RESULT_OK with no code but valid
		// signed data takes the first branch; RESULT_OK with code 7 takes the second and reports
		// 7.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData, signature);
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// Verification runs on the raw text the store signed, not on the parsed Purchase; a
			// failure still hands the parsed purchase to the listener.
			if (!verifyPurchase(m_PublicKey, purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	/** Queries the owned purchases and, when asked, the details of moreSkus in each item type. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreSkus);
					if (response == BILLING_RESPONSE_RESULT_OK && m_SubscriptionsSupported) response = queryPurchases(inv, ITEM_TYPE_SUBS);
					if (response == BILLING_RESPONSE_RESULT_OK && m_SubscriptionsSupported && querySkuDetails) response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSkus);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException | NullPointerException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				m_Handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/** Adds the owned purchases of one item type whose signature verifies; the others are left out. */
	int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), itemType, continueToken);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Pages already read stay in inv even when a later page is malformed.
			if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(m_PublicKey, purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification failed, not adding: " + purchaseDataList.get(i));
				}
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks for details of every sku owned so far, across both item types, plus moreSkus; moreSkus
	 * is added again for each item type.
	 */
	int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>(inv.m_PurchaseMap.keySet());
		if (moreSkus != null) skuList.addAll(moreSkus);
		// With nothing owned and no moreSkus, the store is not called and the step counts as a
		// success.
		if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = m_Service.getSkuDetails(API_VERSION, m_Context.getPackageName(), itemType, querySkus);
		if (!skuDetails.containsKey("DETAILS_LIST")) {
			int response = skuDetails.getInt("RESPONSE_CODE");
			// A missing list with an OK code is still a failure: it becomes
			// IABHELPER_BAD_RESPONSE.
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				String token = purchase.getToken();
				// A purchase without a token fails without calling the store.
				if (TextUtils.isEmpty(token)) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						int response = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), token);
						result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
					} catch (RemoteException | NullPointerException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
					}
				}
				final IabResult finalResult = result;
				m_Handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** True when signature is the store's SHA1withRSA signature of signedData under the base64 public key. */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
