/*
 * Two maps keyed by sku hold what one inventory query found: IabHelper fills them through the
 * package-private add methods while callers read them, or drop a purchase with erasePurchase.
 * Adding a second purchase or details for a sku already present replaces the earlier one.
 */
package com.PelteTo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the owned purchases found by one inventory query.
 */
public class Inventory {
	Map<String, SkuDetails> m_SkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> m_PurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return m_SkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return m_PurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return m_PurchaseMap.containsKey(sku);
	}

	public void erasePurchase(String sku) {
		m_PurchaseMap.remove(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A new list each call, so changing it leaves the map untouched.
		return new ArrayList<Purchase>(m_PurchaseMap.values());
	}

	void addSkuDetails(SkuDetails details) {
		m_SkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		m_PurchaseMap.put(purchase.getSku(), purchase);
	}
}
