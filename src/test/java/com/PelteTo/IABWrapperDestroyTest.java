/*
 * Checks that destroying overrideActivity unbinds the billing connection that setup bound, by
 * comparing the connection Robolectric recorded as bound with the first one it recorded as
 * unbound.
 */
package com.PelteTo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;

import com.zenbevio.plugin.overrideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Destroying overrideActivity disposes of every IABWrapper's helper, so this runs in a JVM of its
 * own (surefire does not reuse forks), away from the wrappers of the other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class IABWrapperDestroyTest {
	@Test
	public void destroyingTheActivityUnbindsTheStore() throws Exception {
		ActivityController<overrideActivity> controller = Robolectric.buildActivity(overrideActivity.class);
		// With the store on the device, setup binds exactly one connection, the one the destroy
		// callback must release.
		IABWrapperTest.start(controller, true);
		Application app = controller.get().getApplication();
		ServiceConnection store = shadowOf(app).getBoundServiceConnections().get(0);
		controller.pause().stop().destroy();
		// Equality with the same connection object shows the unbind came from the helper that
		// bound it.
		assertEquals(store, shadowOf(app).getUnboundServiceConnections().get(0));
	}
}
