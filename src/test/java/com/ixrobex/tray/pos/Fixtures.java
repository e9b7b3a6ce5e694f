package com.ixrobex.tray.pos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.utils.Utils;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.TrayServer;

/**
 * Test support: the stand-in Tray server with its sample data, this device registered on it as
 * DeviceActivity registers it, and waiting for the app's worker threads.
 */
public final class Fixtures {

	/** The sample data's venue (stubs/standin/tray-data.json). */
	public static final String VENUE = "100";

	private Fixtures() {
	}

	/** Starts the stand-in server with the sample data on a free port. */
	public static TrayServer server() throws Exception {
		TrayServer server = new TrayServer(0, new File(TrayServer.SAMPLE_DATA));
		server.start();
		return server;
	}

	public static TrayApplication app() {
		return (TrayApplication) RuntimeEnvironment.getApplication();
	}

	/** Points the app at the server, as InitActivity's server spinner does. */
	public static TrayApplication connect(TrayServer server) {
		TrayApplication app = app();
		app.mServerDomain = "http://localhost:" + server.port() + "/";
		Utilities.savePref(app, R.string.config_server_domain, app.mServerDomain);
		return app;
	}

	/** Saves what DeviceActivity saves once a device of the sample venue is picked. */
	public static TrayApplication register(TrayServer server, String deviceId, String personality, boolean observer) {
		TrayApplication app = connect(server);
		Utilities.savePref(app, R.string.config_oauth_code, server.issueOAuthCode(VENUE, deviceId));
		Utilities.savePref(app, R.string.config_venue_id, VENUE);
		Utilities.savePref(app, R.string.config_venue_name, "Harbour Kitchen");
		Utilities.savePref(app, R.string.config_device_id, deviceId);
		Utilities.savePref(app, R.string.config_personality_type, personality);
		Utils.setDeviceObserver(app, observer);
		app.mPersonalityType = personality;
		app.venueProfile = null;
		app.loadVenueProfile();
		return app;
	}

	/**
	 * Runs the main looper until the condition holds, letting worker threads post back to it;
	 * fails after the time-out.
	 */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			Thread.sleep(50);
		}
	}
}
