/*
 * One purchase's store record, set once by the constructor and copied field by field into the
 * nested transaction object of ADAppStoreItem.ConvertToJsonString.
 */
package com.PelteTo;

/**
 * The store's record of one purchase.
 */
public class PaymentTransaction {
	String m_OrderId;
	String m_OriginalJson;
	long m_PurchaseTime;
	int m_PurchaseState;
	String m_Signature;

	public PaymentTransaction(String orderId, String originalJson, long purchaseTime, int purchaseState, String signature) {
		m_OrderId = orderId;
		m_OriginalJson = originalJson;
		m_PurchaseTime = purchaseTime;
		m_PurchaseState = purchaseState;
		m_Signature = signature;
	}
}
