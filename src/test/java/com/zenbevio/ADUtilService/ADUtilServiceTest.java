/*
 * Checks ADUtilService's jobs on a Robolectric device, one group per test, as Unity would call
 * them once overrideActivity runs. start builds a fresh activity, empties the recorded Unity
 * messages and makes a new service, so each test sees only the messages its own calls produce,
 * read back through last() or UnityMessages.await. Effects are read from Robolectric's shadows:
 * files in the external Log folder, posted notifications and scheduled alarms, dialogs, started
 * intents and toasts, plus the PlayPhone actions that PSGN records. Results that come later appear
 * only after a test idles the main looper or waits in UnityMessages.await. Tests that change
 * JVM-wide state, the default time zone or PSGN's paid flag, put it back in finally.
 */
package com.zenbevio.ADUtilService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Surface;

import com.playphone.psgn.PSGN;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.plugin.R;
import com.zenbevio.plugin.UnityMessages;
import com.zenbevio.plugin.overrideActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ADUtilService's jobs, called as Unity calls them once overrideActivity has started. */
@RunWith(RobolectricTestRunner.class)
public class ADUtilServiceTest {
	/**
	 * Rebuilt for every test by start; only static state such as UnityPlayer.messages and
	 * PSGN.actions can carry over between tests.
	 */
	overrideActivity activity;
	ADUtilService service;

	@Before
	public void start() {
		// setup() runs create, start, postCreate, resume and visible, so the activity is fully
		// running before the service is made.
		activity = Robolectric.buildActivity(overrideActivity.class).setup().get();
		// Cleared after setup, so any messages sent while the activity starts are dropped, and
		// size checks and last() count only the test's own calls.
		UnityPlayer.messages.clear();
		service = new ADUtilService();
	}

	/**
	 * The newest recorded message as {gameObject, method, text}; with no messages the index is -1
	 * and get throws IndexOutOfBoundsException.
	 */
	String[] last() {
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	@Test
	public void zipLogFileZipsEachLog() throws Exception {
		File log = new File(activity.getExternalFilesDir(null), "Log");
		log.mkdirs();
		Files.write(new File(log, "Purchase.txt").toPath(), "bought".getBytes());
		Files.write(new File(log, "Log.txt").toPath(), "started".getBytes());
		service.zipLogFile();
		for (String name : new String[] {"Purchase", "Log"}) {
			try (ZipFile zip = new ZipFile(new File(log, name + ".zip"))) {
				assertEquals(1, zip.size());
				assertEquals(new File(log, name + ".txt").length(), zip.getEntry(name + ".txt").getSize());
			}
		}
	}

	@Test
	public void localNotificationsArePostedWhenTheirAlarmsFireAndNoneAfterUnregister() {
		// Lets alarms fire as the looper clock passes their trigger times, which the idleFor steps
		// below rely on.
		ShadowAlarmManager.setAutoSchedule(true);
		service.registerForLocalNotifications("Your energy is full", 60);
		service.registerForLocalNotifications("Come back", 120);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alarms were set 60 s and 120 s out: at 59 s none has fired, at 61 s the first has,
		// and after 60 s more, at 121 s, both have.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, shadowOf(nm).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, shadowOf(nm).size());
		Notification posted = shadowOf(nm).getAllNotifications().get(0);
		// The title is fixed while the text is the message passed in; tapping the notification
		// opens overrideActivity.
		assertEquals("Showdown", shadowOf(posted).getContentTitle());
		assertEquals("Your energy is full", shadowOf(posted).getContentText());
		assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
		assertEquals(overrideActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, shadowOf(nm).size());

		// An alarm 10 s out that unregister cancels: 20 s later no third notification appears and
		// no alarm is left scheduled.
		service.registerForLocalNotifications("Never shown", 10);
		service.unregisterForLocalNotifications();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(2, shadowOf(nm).size());
		assertTrue(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void remoteRegistrationSucceedsAndIsCachedFailsForABadSenderAndNeedsPlayServices() throws Exception {
		// Without the Play services package installed, no success message arrives within await's
		// three seconds and an error dialog is shown instead.
		service.registerForRemoteNotifcations("123456789");
		assertNull(UnityMessages.await("OnRemoteRegistrationDidSucceed"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installing a package named com.google.android.gms is enough for the
		// GooglePlayServicesUtil check to pass.
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		service.registerForRemoteNotifcations("123456789");
		String token = UnityMessages.await("OnRemoteRegistrationDidSucceed")[2];
		// The token is the message's third element and must start with gcm_.
		assertTrue(token, token.matches("gcm_.+"));
		UnityPlayer.messages.clear();
		// The second call with the same sender is answered before it returns, since last() is read
		// with no waiting, and it carries the same token as the first, so the stored registration
		// is reused.
		service.registerForRemoteNotifcations("123456789");
		assertArrayEquals(new String[] {"ADUtilServiceManager", "OnRemoteRegistrationDidSucceed", token}, last());

		// Clearing the ADUtilService preferences drops the stored token, so the next call
		// registers again; a sender with non-digit characters makes GoogleCloudMessaging throw
		// INVALID_SENDER, which reaches Unity prefixed with "Error: ".
		activity.getSharedPreferences("ADUtilService", Context.MODE_PRIVATE).edit().clear().commit();
		service.registerForRemoteNotifcations("not-a-project-number");
		assertEquals("Error: INVALID_SENDER", UnityMessages.await("OnRemoteRegistrationDidFail")[2]);
	}

	/**
	 * Shows the review dialog, checks that its message is the third argument, presses one button
	 * and idles the main looper so work posted by the click runs before the caller checks.
	 */
	void review(int button) {
		service.askForReview("market://details?id=com.zenbevio.plugin", "Enjoying the game?", "Rate us", "Yes", "No", "Later");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us", shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reviewDialogLaterKeepsAskingYesOpensTheUrlAndStopsAsking() {
		// Later sends OnRateInAppClickedButton with empty text and leaves needToShowReview true;
		// Yes opens the URL with ACTION_VIEW, adds exactly one more message (two in all) and turns
		// needToShowReview false.
		assertTrue(service.needToShowReview());
		review(DialogInterface.BUTTON_NEUTRAL);
		assertArrayEquals(new String[] {"ADUtilServiceManager", "OnRateInAppClickedButton", ""}, last());
		assertTrue(service.needToShowReview());
		review(DialogInterface.BUTTON_POSITIVE);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=com.zenbevio.plugin", opened.getDataString());
		assertEquals(2, UnityPlayer.messages.size());
		assertFalse(service.needToShowReview());
	}

	@Test
	public void reviewDialogNoStopsAsking() {
		// No sends the same button message and stops asking, but starts no activity.
		review(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("OnRateInAppClickedButton", last()[1]);
		assertFalse(service.needToShowReview());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "fr-rCA")
	public void localeAndLanguage() {
		// With the fr-rCA qualifier, the locale answer is the country code and the language answer
		// is the language code.
		assertEquals("CA", service.getCurrentLocale());
		assertEquals("fr", service.getCurrentLanguage());
	}

	@Test
	public void timeZoneKeepsItsSideOfUtc() {
		// The default time zone is JVM-wide, so it is saved and put back in finally; otherwise
		// later tests would run in the last zone set here.
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
			// Whole-hour offsets keep their sign; +05:30 gives 5, so the half hour is dropped
			// rather than rounded up.
			assertEquals(-8, service.getCurrentTimeZone());
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
			assertEquals(5, service.getCurrentTimeZone());
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	int orientation(String qualifiers, int rotation) {
		// Sets the configuration's orientation qualifier and the display's rotation together, then
		// reads the service's answer.
		RuntimeEnvironment.setQualifiers(qualifiers);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
		return service.getStatusBarOrientation();
	}

	@Test
	public void quarterTurnsGiveTheOtherOrientation() {
		// Only ROTATION_90 changes the answer from the one ROTATION_0 gives, port 1 to 2 and land
		// 3 to 4; ROTATION_270 gives the same as ROTATION_0.
		assertEquals(1, orientation("port", Surface.ROTATION_0));
		assertEquals(4, orientation("land", Surface.ROTATION_90));
		assertEquals(3, orientation("land", Surface.ROTATION_270));
		assertEquals(3, orientation("land", Surface.ROTATION_0));
		assertEquals(2, orientation("port", Surface.ROTATION_90));
		assertEquals(1, orientation("port", Surface.ROTATION_270));
	}

	@Test
	public void uuidIsStableForTheSameDevice() {
		String uuid = service.getUUID();
		// Surviving a round trip through UUID.fromString proves canonical lowercase hyphenated
		// form; a second ADUtilService giving the same value shows it does not depend on the
		// instance.
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertEquals(uuid, new ADUtilService().getUUID());
	}

	@Test
	public void dashboardAndScoreReachPlayPhone() {
		// PSGN.actions is static and start does not clear it, so it is emptied here before
		// counting.
		PSGN.actions.clear();
		service.showPlayPhoneDashboard();
		service.reportScoreToPlayPhone(4200);
		assertEquals("dashboard", PSGN.actions.get(0)[0]);
		assertEquals("add_leaderboard_score", PSGN.actions.get(1)[0]);
		HashMap<?, ?> values = (HashMap<?, ?>) PSGN.actions.get(1)[1];
		// The leaderboard id is compared as the Integer 3 and the score as the String "4200", so
		// the stored types are checked as well as the values.
		assertEquals(3, values.get("leaderboard_id"));
		assertEquals("4200", values.get("leaderboard_score"));
	}

	@Test
	public void minimizeAppMovesTheTaskToBack() {
		service.MinimizeApp();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void playPhonePurchasesShowTheirToasts() {
		// PSGN.purchase answers through the billing callback PSGN holds; unpaid and not cancelled,
		// it reports a failure, whose toast appears once the looper idles.
		PSGN.purchase("10", 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" PURCHASE Failed!!! ", ShadowToast.getTextOfLatestToast());
		PSGN.purchase("10", 1, true);
		// The cancel toast is read with no idling; restore while unpaid calls nothing, so the
		// count stays at 2.
		assertEquals(" PURCHASE Canceled!!! ", ShadowToast.getTextOfLatestToast());
		PSGN.restore();
		assertEquals(2, ShadowToast.shownToastCount());
		PSGN.setPaidForTest(true);
		try {
			// Paid, quantity 2 toasts the success text with the psgn- item id and then "20 coins";
			// the paid flag is static, so finally turns it off again.
			PSGN.purchase("10", 2, false);
			assertTrue(ShadowToast.showedToast("Item_id:10 Qty:2 PURCHASE SUCCESSFUL!!! PlayPhone Item ID: psgn-10"));
			assertEquals("You just got item 10(20 coins)", ShadowToast.getTextOfLatestToast());
			PSGN.restore();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(" PURCHASE Restored!!! "));
		} finally {
			PSGN.setPaidForTest(false);
		}
	}
}
