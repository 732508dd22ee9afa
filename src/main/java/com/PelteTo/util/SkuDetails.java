/*
 * Reads one product's listing JSON in the constructor; every key is optional and reads as empty
 * text when absent, and the numeric micros price is kept in its text form.
 */
package com.PelteTo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	String m_Sku;
	String m_Price;
	String m_PriceMicros;
	String m_CurrencyCode;
	String m_Title;
	String m_Description;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		m_Sku = o.optString("productId");
		m_Price = o.optString("price");
		// Example: a listed price_amount_micros of 990000 is kept as "990000", that is 0.99 in the
		// listed currency.
		m_PriceMicros = o.optString("price_amount_micros");
		m_CurrencyCode = o.optString("price_currency_code");
		m_Title = o.optString("title");
		m_Description = o.optString("description");
	}

	public String getSku() { return m_Sku; }
	public String getPrice() { return m_Price; }
	/** The price in millionths of the currency unit, as text. */
	public String getPriceMicros() { return m_PriceMicros; }
	public String getCurrencyCode() { return m_CurrencyCode; }
	public String getTitle() { return m_Title; }
	public String getDescription() { return m_Description; }
}
