/*
 * Holds one store product as Unity lists it (a product id, an optional item id and a consumable
 * flag) and, once bought, the PaymentTransaction of its purchase. InitWithJsonObj fills the
 * product fields from Unity's JSON, the copy constructor pairs an existing item with a
 * transaction, and ConvertToJsonString writes everything back as JSON, with the transaction nested
 * under its own key.
 */
package com.PelteTo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Unity describes it, with the transaction of its purchase once bought.
 */
public class ADAppStoreItem {
	static final String TAG = "Unity::ADAppStoreItem";
	public String m_ProductID;
	public String m_ItemID;
	public int m_Consumable;
	public PaymentTransaction m_Transaction;

	public ADAppStoreItem() {
	}

	public ADAppStoreItem(ADAppStoreItem item, PaymentTransaction transaction) {
		m_ProductID = item.m_ProductID;
		m_ItemID = item.m_ItemID;
		m_Consumable = item.m_Consumable;
		m_Transaction = transaction;
	}

	/**
	 * Reads the keys that OnMarketReadyToUse writes; the item id is optional.
	 */
	public void InitWithJsonObj(JSONObject obj) throws JSONException {
		// getString and getInt throw JSONException when the product id or the consumable flag is
		// missing, while optString gives an empty string for a missing item id.
		m_ProductID = obj.getString("productIdentifier");
		m_Consumable = obj.getInt("consumable");
		m_ItemID = obj.optString("itemIdentifier");
	}

	public String ConvertToJsonString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("productIdentifier", m_ProductID);
			obj.put("itemIdentifier", m_ItemID);
			obj.put("consumable", m_Consumable);
			// An item that was never bought has no transaction, so its JSON has no "transaction"
			// key at all.
			if (m_Transaction != null) {
				JSONObject transaction = new JSONObject();
				transaction.put("orderId", m_Transaction.m_OrderId);
				transaction.put("originalJson", m_Transaction.m_OriginalJson);
				transaction.put("purchaseTime", m_Transaction.m_PurchaseTime);
				transaction.put("purchaseState", m_Transaction.m_PurchaseState);
				transaction.put("signature", m_Transaction.m_Signature);
				obj.put("transaction", transaction);
			}
		} catch (JSONException e) {
			Log.e(TAG, "ConvertToJsonString failed", e);
		}
		return obj.toString();
	}
}
