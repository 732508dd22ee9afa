/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the raw text and its
 * signature next to the parsed fields, which only the getters expose.
 */
package com.PelteTo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the store's purchase JSON, with the store's signature of that JSON.
 */
public class Purchase {
	String m_OrderId;
	String m_Sku;
	long m_PurchaseTime;
	int m_PurchaseState;
	String m_Token;
	String m_OriginalJson;
	String m_Signature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		m_OriginalJson = jsonPurchaseInfo;
		// Malformed JSON throws JSONException; absent keys fall back to empty text or 0 instead of
		// failing.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		m_OrderId = o.optString("orderId");
		m_Sku = o.optString("productId");
		m_PurchaseTime = o.optLong("purchaseTime");
		m_PurchaseState = o.optInt("purchaseState");
		// Takes "token" when present, otherwise "purchaseToken", otherwise an empty string, which
		// consumeAsync rejects as a missing token.
		m_Token = o.optString("token", o.optString("purchaseToken"));
		m_Signature = signature;
	}

	public String getOrderId() { return m_OrderId; }
	public String getSku() { return m_Sku; }
	public long getPurchaseTime() { return m_PurchaseTime; }
	public int getPurchaseState() { return m_PurchaseState; }
	public String getToken() { return m_Token; }
	public String getOriginalJson() { return m_OriginalJson; }
	public String getSignature() { return m_Signature; }
}
