// Stand-in for PlayPhone's SDK, which is not served here. It records each action that reaches
// PlayPhone, keeps the billing callback, and answers a dashboard purchase as unpaid unless a
// test's own call has set it paid.
package com.playphone.psgn;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PSGN {
	/** Each action with its values (null for none), oldest first. */
	public static final List<Object[]> actions = new ArrayList<Object[]>();
	private static Activity s_Activity;
	private static PSGNBillingInterface s_Billing;
	private static boolean s_Paid;

	public static void init(Activity activity, PSGNBillingInterface billing) {
		s_Activity = activity;
		s_Billing = billing;
	}

	public static void doAction(String action) {
		doAction(action, null);
	}

	public static void doAction(String action, HashMap<String, Object> values) {
		actions.add(new Object[] {action, values});
	}

	/** For tests only: whether the next purchases are paid. */
	public static void setPaidForTest(boolean paid) {
		s_Paid = paid;
	}

	/** A purchase of a game item in the dashboard; cancelled by the player, or else paid or not. */
	public static void purchase(String gameItemId, int quantity, boolean cancelled) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, s_Activity);
		values.put(PSGNConst.PURCHASE_GAME_ITEM_ID, gameItemId);
		values.put(PSGNConst.PURCHASE_ITEM_QUANTITY, quantity);
		if (cancelled) {
			s_Billing.onCancel(values);
		} else if (!s_Paid) {
			s_Billing.onFail(values);
		} else {
			values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, "psgn-" + gameItemId);
			s_Billing.onSuccess(values);
		}
	}

	/** Restores the purchases made before; with none paid, there is nothing to restore. */
	public static void restore() {
		if (s_Paid) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put(PSGNConst.HASH_VALUES_ACTIVITY, s_Activity);
			s_Billing.onRestore(values);
		}
	}
}
