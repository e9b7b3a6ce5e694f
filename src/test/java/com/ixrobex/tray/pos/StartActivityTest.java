/*
 * Covers what happens at launch: StartActivity routes by the saved venue id and personality, and
 * TrayApplication.onCreate starts its services and loads the preferences and staff. launch() saves
 * the venue id and personality before building StartActivity, and next() reads the class name of
 * the activity it started. One test reruns onCreate against a server started only for it, which
 * the @After method stops. The last test sends boot and package-replaced broadcasts and checks
 * that a restart follows only while auto restart is on.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.service.MonitorService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TrayServer;

/** Launch and routing (TrayApplication.onCreate first), and EventReceiver's restart. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Only the onCreate test sets this; the others leave it null, and stop() skips it then.
	 */
	private TrayServer server;

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	private static StartActivity launch(String venueId, String personality) {
		TrayApplication app = Fixtures.app();
		Utilities.savePref(app, R.string.config_venue_id, venueId);
		Utilities.savePref(app, R.string.config_personality_type, personality);
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/**
	 * Returns null when nothing was started, which the unknown-personality test relies on.
	 */
	private static String next(StartActivity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void launchWithoutVenueOpensInit() {
		// With no venue id saved, the launch goes to InitActivity and StartActivity finishes.
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(InitActivity.class.getName(), next(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchOpensThePersonalityScreen() {
		// Monitor and Console both lead to TablesActivity, and POS leads to OrdersTerminal rather
		// than OrdersActivity.
		String[][] routes = { { "Express", ExpressActivity.class.getName() }, { "POS", OrdersTerminal.class.getName() },
				{ "Sign", SignActivity.class.getName() }, { "Monitor", TablesActivity.class.getName() },
				{ "Console", TablesActivity.class.getName() } };
		for (String[] route : routes) {
			StartActivity activity = launch("100", route[0]);
			// The personality is passed as the assertion message, so a failure names the route
			// that broke.
			assertEquals(route[0], route[1], next(activity));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void unknownPersonalityClearsTheVenueProfile() {
		TrayApplication app = Fixtures.app();
		Utilities.savePref(app, R.string.config_oauth_code, "code");
		Utilities.savePref(app, R.string.config_venue_name, "Harbour Kitchen");
		app.venueProfileID = "100";
		// "Kiosk" matches no route, so nothing must start, and the venue id, name, oauth code and
		// venueProfileID are all cleared.
		StartActivity activity = launch("100", "Kiosk");
		assertNull(next(activity));
		assertTrue(activity.isFinishing());
		assertNull(Utilities.loadPref(app, R.string.config_venue_id, null));
		assertNull(Utilities.loadPref(app, R.string.config_venue_name, null));
		assertNull(Utilities.loadPref(app, R.string.config_oauth_code, null));
		assertNull(app.venueProfileID);
	}

	/** onCreate, as the manifest makes the app: GCM registration, MonitorService; then prefs and staff. */
	@Test
	public void applicationStartRegistersLoadsPrefsAndStaff() throws Exception {
		TrayApplication app = Fixtures.app();
		List<String> started = new ArrayList<String>();
		// Fixtures.app() has already run onCreate, so by now a registration id must exist.
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());
		// The loop drains every service onCreate started. Only the GCMIntentService is run, with
		// the registration id it carries, so the id gets stored.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i.getComponent().getClassName());
			if (i.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				assertEquals(regId, i.getStringExtra("registration_id"));
				Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 0);
			}
		}
		assertTrue(started.toString(), started.contains(GCMIntentService.class.getName()));
		assertTrue(started.toString(), started.contains(MonitorService.class.getName()));
		// The id lands in the "RegId" preferences asynchronously, hence the wait.
		Fixtures.waitFor(() -> regId.equals(app.getSharedPreferences("RegId", 0).getString("RegId", null)), 5000);

		server = Fixtures.server();
		Fixtures.register(server, "d1", "Express", false);
		// These fields are cleared so the assertions below prove the second onCreate set them
		// again from the saved preferences and the server registration.
		app.mServerDomain = null;
		app.mPersonalityType = null;
		app.venueProfile = null;
		app.venueProfileID = null;
		app.requestPrintersUpdate = false;
		app.onCreate();
		// The domain is built from the server's actual port, with a trailing slash.
		assertEquals("http://localhost:" + server.port() + "/", app.mServerDomain);
		assertEquals("Express", app.mPersonalityType);
		assertEquals("100", app.venueProfileID);
		assertEquals("Harbour Kitchen", app.venueProfileName);
		// onCreate must raise the printers update flag that was cleared above.
		assertTrue(app.requestPrintersUpdate);
		assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The staff arrive asynchronously after onCreate, three members in the server's order.
		Fixtures.waitFor(() -> app.staffList.size() == 3, 5000);
		assertEquals("Alice Baker", app.staffList.get(0).getName());
	}

	/** Boot and package replaced restart the app, unless auto restart is off. */
	@Test
	public void bootAndUpdateRestartWhenAutoRestartIsOn() {
		TrayApplication app = Fixtures.app();
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
			app.sendBroadcast(new Intent(action));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent restart = shadowOf(app).getNextStartedActivity();
			assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
			// The restart comes from a broadcast receiver rather than an activity, so the intent
			// needs FLAG_ACTIVITY_NEW_TASK.
			assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
		// With auto restart saved as false, the same boot broadcast must start nothing.
		Utilities.savePref(app, R.string.config_auto_restart, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
