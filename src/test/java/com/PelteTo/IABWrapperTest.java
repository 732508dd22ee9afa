/*
 * Drives IABWrapper through its Unity-facing calls inside Robolectric, with UnpaidStore bound as
 * Google Play's billing service. The static start is also used by IABWrapperDestroyTest; each test
 * builds a new activity, clears UnityPlayer.messages and then reads the messages IABWrapper sent.
 * LISTING is the store's product listing, and PRODUCTS is the list Unity sends.
 */
package com.PelteTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.UnpaidStore;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.plugin.UnityMessages;
import com.zenbevio.plugin.overrideActivity;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** IABWrapper's jobs, called as Unity calls them, against the store stand-in bound on the device. */
@RunWith(RobolectricTestRunner.class)
public class IABWrapperTest {
	/**
	 * Parsed by org.json, which accepts single quotes and unquoted keys; one in-app product and
	 * one subscription, priced in micros (990000 is 0.99, 4990000 is 4.99).
	 */
	public static final String LISTING = "[{productId:'coins', type:'inapp', price:'$0.99', price_amount_micros:990000, price_currency_code:'USD', title:'Coins', description:'A bag of coins'},"
			+ "{productId:'vip', type:'subs', price:'$4.99', price_amount_micros:4990000, price_currency_code:'USD', title:'VIP', description:'Monthly VIP'}]";
	/**
	 * Consumable 1 for coins and 3 for vip; the subscription test shows that 3 takes the "subs"
	 * purchase flow.
	 */
	public static final String PRODUCTS = "[{productIdentifier:'coins', consumable:1}, {productIdentifier:'vip', consumable:3}]";
	ActivityController<overrideActivity> controller;
	Application app;
	IABWrapper wrapper;

	/** Starts overrideActivity, with the store's billing service on the device or not, and sets up billing as Unity does. */
	public static IABWrapper start(ActivityController<overrideActivity> controller, boolean storeOnDevice) throws Exception {
		// setup() takes the activity through create, start and resume, so the activity's onCreate
		// has run before billing starts.
		Application app = controller.setup().get().getApplication();
		if (storeOnDevice) {
			// The service is registered under the package and bind action that
			// IabHelper.startSetup asks for, so queryIntentServices finds it and bindService
			// connects to it.
			ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
			shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
			shadowOf(app).setComponentNameAndServiceForBindService(store, new UnpaidStore(app, new JSONArray(LISTING)));
		}
		// Cleared first, so each test reads only the messages sent after this setup.
		UnityPlayer.messages.clear();
		IABWrapper wrapper = new IABWrapper();
		// The private key of this pair is never kept, so no signature the test could make will
		// verify against this key.
		String publicKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		wrapper.AppstoreInit(AppstoreType.GOOGLE_PLAY.ordinal(), publicKey);
		// Runs what is queued on the main looper, such as the service connection and setup result,
		// before the wrapper is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return wrapper;
	}

	void start(boolean storeOnDevice) throws Exception {
		controller = Robolectric.buildActivity(overrideActivity.class);
		wrapper = start(controller, storeOnDevice);
		app = controller.get().getApplication();
	}

	@Test
	public void setupBindsTheStoreAndLoadsEachProduct() throws Exception {
		start(true);
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertFalse(wrapper.ProductListLoaded());
		wrapper.LoadProductList(PRODUCTS);
		// Index 2 of the message holds the JSON payload; products may come back in either order,
		// so each one is checked by its identifier.
		JSONArray products = new JSONArray(UnityMessages.await("OnMarketReadyToUse")[2]);
		assertEquals(2, products.length());
		for (int i = 0; i < 2; i++) {
			JSONObject product = products.getJSONObject(i);
			boolean coins = product.getString("productIdentifier").equals("coins");
			assertEquals(coins ? "Coins" : "VIP", product.getString("localizedTitle"));
			assertEquals(coins ? "$0.99" : "$4.99", product.getString("localizedPrice"));
			// The price comes from the micros: 990000 / 1,000,000 = 0.99, and 4990000 gives 4.99.
			assertEquals(coins ? 0.99 : 4.99, product.getDouble("price"), 1e-6);
			assertEquals("USD", product.getString("currencyCode"));
			assertEquals(coins ? 1 : 3, product.getInt("consumable"));
		}
		assertTrue(wrapper.ProductListLoaded());
	}

	@Test
	public void marketIsNotAvailableWithoutBillingOrForAProductWithoutDetails() throws Exception {
		start(false);
		// Without the store, queryIntentServices finds nothing, setup fails and nothing is bound.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		wrapper.LoadProductList(PRODUCTS);
		assertNotNull(UnityMessages.await("OnMarketNotAvailable"));

		// A second start within the same test builds a new activity and wrapper, with the store
		// present this time.
		start(true);
		// "gems" has no entry in LISTING, so one product lacks details; the assertions below show
		// this fails the whole list rather than loading only "coins".
		wrapper.LoadProductList("[{productIdentifier:'coins', consumable:1}, {productIdentifier:'gems', consumable:1}]");
		assertNotNull(UnityMessages.await("OnMarketNotAvailable"));
		assertNull(UnityMessages.await("OnMarketReadyToUse"));
	}

	/** Buys the product and returns the store's buy intent that the purchase flow sent. */
	Intent buy(String product) {
		// The purchase flow ends in startIntentSenderForResult, which the shadow records instead
		// of running; send() fires the store's pending intent, and the started activity is the buy
		// intent whose extras the tests read.
		wrapper.BuyProduct(product);
		ShadowActivity.IntentSenderRequest request = shadowOf(controller.get()).getLastIntentSenderRequest();
		assertEquals(IABWrapper.RC_REQUEST, request.requestCode);
		request.send();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void consumableUsesTheInAppFlowAndTheStoresCancelIsReported() throws Exception {
		start(true);
		Intent buyIntent = buy("{productIdentifier:'coins', consumable:1}");
		assertEquals("inapp", buyIntent.getStringExtra("type"));
		assertEquals("coins", buyIntent.getStringExtra("sku"));
		// A canceled result makes IabHelper report IABHELPER_USER_CANCELLED, which reaches Unity
		// as the first message after setup; index 1 holds the message name.
		shadowOf(controller.get()).callOnActivityResult(IABWrapper.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
		assertEquals("OnMarketPurchaseCancelled", UnityPlayer.messages.get(0)[1]);
	}

	@Test
	public void subscriptionUsesTheSubscriptionFlowAndAnUnverifiedPurchaseFails() throws Exception {
		start(true);
		assertEquals("subs", buy("{productIdentifier:'vip', consumable:3}").getStringExtra("type"));
		// Well-formed purchase data with an OK code, so parsing succeeds and the failure can only
		// come from signature verification.
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"vip\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(new byte[128]));
		shadowOf(controller.get()).callOnActivityResult(IABWrapper.RC_REQUEST, Activity.RESULT_OK, answer);
		// Verification fails because the key's private half was never kept, so the purchase is
		// reported as failed and never as succeeded.
		assertEquals("OnMarketPurchaseDidFail", UnityPlayer.messages.get(0)[1]);
		assertNull(UnityMessages.await("OnMarketPurchaseDidSucceed"));
	}

}
