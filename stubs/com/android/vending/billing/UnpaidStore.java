// Stand-in for Google Play's billing service, which the store app runs on a device. It answers
// from the product listing its caller gives it: details for the listed products, a buy intent for
// each, and no purchases, since nothing is ever paid here.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.app.PendingIntent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnpaidStore extends IInAppBillingService.Stub {
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
	private final Context m_Context;
	private final JSONArray m_Listing;

	/** listing: one SkuDetails JSON object per product, with its productId and type. */
	public UnpaidStore(Context context, JSONArray listing) {
		m_Context = context;
		m_Listing = listing;
	}

	private JSONObject find(String sku, String type) {
		for (int i = 0; i < m_Listing.length(); i++) {
			JSONObject product = m_Listing.optJSONObject(i);
			if (product.optString("productId").equals(sku) && product.optString("type").equals(type)) {
				return product;
			}
		}
		return null;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = find(sku, type);
			if (product != null) {
				details.add(product.toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (find(sku, type) == null) {
			return response(4); // item unavailable
		}
		Intent buy = new Intent(ACTION_BUY).setPackage("com.android.vending").putExtra("sku", sku).putExtra("type", type);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Always empty, unlike Google Play's service, which lists the items the user owns with
		// their purchase data and signatures.
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Never consumes anything, unlike Google Play's service, which consumes a token the user
		// owns and answers 0.
		return 8; // item not owned
	}
}
