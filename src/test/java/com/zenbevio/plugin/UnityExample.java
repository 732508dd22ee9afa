/*
 * Walks through the plug-in as a Unity script would, printing what happens instead of asserting
 * it. It starts overrideActivity through IABWrapperTest.start, drives IABWrapper's product list
 * and two purchases, calls each ADUtilService job in turn, and finally destroys the activity.
 * Every step goes through show, which waits and idles the main looper so that delayed work lands
 * first, then prints the call, its answer if any, and every Unity message not yet printed. The
 * messages list is never cleared here, so show's counter stays a valid index across the whole run.
 */
package com.zenbevio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.PelteTo.IABWrapper;
import com.PelteTo.IABWrapperTest;
import com.playphone.psgn.PSGN;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.ADUtilService.ADUtilService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part: starts overrideActivity, calls the plug-in's jobs as Unity's scripts do and
 * prints each answer and each message that reaches Unity. Robolectric plays the device. Not part
 * of the default test run: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Index of the first message in UnityPlayer.messages not yet printed; it only grows.
	 */
	int shown;

	void show(String call, Object answer) throws InterruptedException {
		// The 300 ms sleep gives any work on other threads time to finish, and idle then runs what
		// was posted to the main looper, so messages print under the call that caused them.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// A null answer prints the call alone.
		System.out.println(call + (answer == null ? "" : " -> " + answer));
		while (shown < UnityPlayer.messages.size()) {
			System.out.println("    UnitySendMessage" + Arrays.toString(UnityPlayer.messages.get(shown++)));
		}
	}

	@Test
	public void playUnity() throws Exception {
		System.out.println("== IABWrapper, with the store's billing service on the device");
		ActivityController<overrideActivity> controller = Robolectric.buildActivity(overrideActivity.class);
		IABWrapper store = IABWrapperTest.start(controller, true);
		overrideActivity activity = controller.get();
		show("AppstoreInit(0, publicKey)", null);
		store.LoadProductList(IABWrapperTest.PRODUCTS);
		show("LoadProductList(" + IABWrapperTest.PRODUCTS + ")", null);
		show("ProductListLoaded()", store.ProductListLoaded());
		// The store answers the purchase flow under IABWrapper.RC_REQUEST, 10001.
		store.BuyProduct("{productIdentifier:'coins', consumable:1}");
		// Both purchases are answered directly through onActivityResult, so no store purchase
		// screen ever runs.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, new Intent());
		show("BuyProduct(coins), cancelled in the store", null);
		store.BuyProduct("{productIdentifier:'vip', consumable:3}");
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"vip\",\"purchaseToken\":\"t\"}").putExtra("INAPP_DATA_SIGNATURE", "bm90IHNpZ25lZA=="));
		show("BuyProduct(vip), answered with a purchase whose signature does not verify", null);

		System.out.println("== ADUtilService");
		ADUtilService util = new ADUtilService();
		File log = new File(activity.getExternalFilesDir(null), "Log");
		log.mkdirs();
		Files.write(new File(log, "Purchase.txt").toPath(), "bought coins".getBytes());
		Files.write(new File(log, "Log.txt").toPath(), "game started".getBytes());
		util.zipLogFile();
		show("zipLogFile()", Arrays.toString(log.list()));
		// Auto-scheduling fires alarms as the looper clock passes them; 6 s is past the 5 s delay,
		// so one notification is posted and get(0) finds it.
		ShadowAlarmManager.setAutoSchedule(true);
		util.registerForLocalNotifications("Your energy is full", 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		show("registerForLocalNotifications(\"Your energy is full\", 5), 6 s later", shadowOf(posted).getContentTitle() + ": " + shadowOf(posted).getContentText());
		// Registered and then cancelled at once, so the printed count of alarms left shows whether
		// unregister removed it.
		util.registerForLocalNotifications("Never shown", 60);
		util.unregisterForLocalNotifications();
		show("unregisterForLocalNotifications(), alarms left", shadowOf((android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		util.registerForRemoteNotifcations("123456789");
		// With no Play services package yet, registration shows the error dialog instead of
		// producing a token.
		show("registerForRemoteNotifcations(123456789) without Play services, dialog shown", ShadowDialog.getLatestDialog().isShowing());
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// With the package installed, the first call registers and the next is answered from the
		// stored token.
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		util.registerForRemoteNotifcations("123456789");
		show("registerForRemoteNotifcations(123456789)", null);
		util.registerForRemoteNotifcations("123456789");
		show("registerForRemoteNotifcations(123456789) again, from the cache", null);
		// Clearing the preferences forces a fresh registration, which fails because my-project is
		// not all digits.
		activity.getSharedPreferences("ADUtilService", Context.MODE_PRIVATE).edit().clear().commit();
		util.registerForRemoteNotifcations("my-project");
		show("registerForRemoteNotifcations(my-project)", null);
		util.askForReview("market://details?id=com.zenbevio.plugin", "Enjoying the game?", "Rate us", "Yes", "No", "Later");
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		// Later keeps the review pending, so needToShowReview prints true.
		review.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		show("askForReview(...), Later pressed", null);
		show("needToShowReview()", util.needToShowReview());
		show("getCurrentLocale()", util.getCurrentLocale());
		show("getCurrentLanguage()", util.getCurrentLanguage());
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
		show("getCurrentTimeZone() in GMT-08:00", util.getCurrentTimeZone());
		show("getStatusBarOrientation()", util.getStatusBarOrientation());
		show("getUUID()", util.getUUID());
		util.showPlayPhoneDashboard();
		util.reportScoreToPlayPhone(4200);
		show("showPlayPhoneDashboard(), reportScoreToPlayPhone(4200); PlayPhone got", PSGN.actions.get(0)[0] + ", " + Arrays.toString(PSGN.actions.get(1)));
		// PSGN starts unpaid, so this dashboard purchase fails and the failure toast is printed.
		PSGN.purchase("10", 1, false);
		show("a PlayPhone dashboard purchase, unpaid; toast", ShadowToast.getTextOfLatestToast());
		util.MinimizeApp();
		show("MinimizeApp(); moved to back", shadowOf(activity).isTaskMovedToBack());
		controller.pause().stop().destroy();
		// Prints true when destroying the activity left exactly one unbound service connection,
		// the billing service's.
		show("overrideActivity destroyed; billing service unbound", shadowOf(activity.getApplication()).getUnboundServiceConnections().size() == 1);
	}
}
