/*
 * Checks that the logout menu item of ExpressActivity clears the saved venue profile and goes back
 * to InitActivity. With a saved device id, the server is told and records the device as logged
 * out. Without one, only local state is cleared and no request is sent.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixrobex.tray.lib.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Logout from ExpressActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false);

	/**
	 * Shared checks for both cases: InitActivity started, ExpressActivity finishing, and the venue
	 * id, name, oauth code and venueProfileID all cleared.
	 */
	private void assertLoggedOut(ExpressActivity express) {
		Intent next = shadowOf(express).getNextStartedActivity();
		assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(express.isFinishing());
		assertNull(Utilities.loadPref(venue.app, R.string.config_venue_id, null));
		assertNull(Utilities.loadPref(venue.app, R.string.config_venue_name, null));
		assertNull(Utilities.loadPref(venue.app, R.string.config_oauth_code, null));
		assertNull(venue.app.venueProfileID);
	}

	@Test
	public void logoutClearsTheProfileAndOpensInit() throws Exception {
		ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class).setup().get();
		shadowOf(express).clickMenuItem(R.id.logout);
		// With a device id, logout waits on the server call before finishing, so the test polls
		// for up to 5 seconds.
		Fixtures.waitFor(() -> express.isFinishing(), 5000);
		assertLoggedOut(express);
		assertNull(Utilities.loadPref(venue.app, R.string.config_device_id, null));
		// The server now shows the first device in the state "Logged out".
		assertEquals("Logged out", venue.server.list(Fixtures.VENUE, "devices").getJSONObject(0).getString("deviceState"));
		assertTrue(venue.server.requests().toString().contains("tray/venue/logoutFromDevice {"));
	}

	/** Without a device id nothing is sent: the profile is cleared here only. */
	@Test
	public void logoutWithoutDeviceIdClearsLocally() throws Exception {
		Utilities.removePref(venue.app, R.string.config_device_id);
		ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class).setup().get();
		shadowOf(express).clickMenuItem(R.id.logout);
		// Without a device id, logout finishes at once, so no wait is needed.
		assertLoggedOut(express);
		assertTrue(!venue.server.requests().toString().contains("logoutFromDevice"));
	}
}
