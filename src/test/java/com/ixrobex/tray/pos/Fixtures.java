/*
 * Builds the setting each test runs in, plus helpers that drive the app's asynchronous parts from
 * the test thread. The Venue rule starts the server, any printers and the app's registration in
 * that order, and tears down in reverse. The monitor thread ends first, so it stops touching
 * printers and the server before they go. runStartedServices and runService play queued
 * IntentService intents synchronously. startMonitor primes MonitorService's timers by reflection
 * to choose which periodic tasks run on its first pass. waitFor pumps the main looper until a
 * condition holds.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.service.MonitorService;
import com.ixrobex.tray.pos.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StarPrinter;
import standin.TrayServer;

/**
 * Test support: the stand-in Tray server with its sample data, this device registered on it as
 * DeviceActivity registers it (the Venue rule: with the stand-in printers too), and waiting for
 * the app's worker threads.
 */
public final class Fixtures {

	/** The sample data's venue (stubs/standin/tray-data.json). */
	public static final String VENUE = "100";

	private Fixtures() {
	}

	/**
	 * A rule for a test against the sample venue. Before the test: the stand-in server, the app
	 * pointed at it (or, given a device, that device registered on it), with withSamplePrinters()
	 * the stand-in Kitchen (p1, 127.0.0.2) and Front counter (p2, 127.0.0.3) printers, and every
	 * notice the app gives its observers kept in events. After it: a MonitorService started by
	 * startMonitor ended, then every stand-in printer and the server stopped.
	 */
	public static class Venue extends ExternalResource {

		/**
		 * A null deviceId means the app is only connected, not registered; personality and
		 * observer are then ignored.
		 */
		private final String deviceId;
		private final String personality;
		private final boolean observer;
		/**
		 * Set by withSamplePrinters when the rule is built, and read in before().
		 */
		private boolean samplePrinters;
		/**
		 * Created in before() and deleted in after(); each printer gets its own subfolder.
		 */
		private final TemporaryFolder printerFolders = new TemporaryFolder();
		/**
		 * Holds every printer started through startPrinter, so after() also stops extra ones a
		 * test starts.
		 */
		private final List<StarPrinter> printers = new ArrayList<StarPrinter>();

		public TrayServer server;
		public TrayApplication app;
		/** The sample printers, with withSamplePrinters(). */
		public StarPrinter kitchen, front;
		/**
		 * Non-null only once startMonitor has run; after() then stops it.
		 */
		public ServiceController<MonitorService> monitor;
		/**
		 * A CopyOnWriteArrayList, so notices from any thread can be added while a test reads the
		 * list.
		 */
		public final List<Object> events = new CopyOnWriteArrayList<Object>();

		/** No device registered: the app only pointed at the server, as InitActivity's server spinner does. */
		public Venue() {
			this(null, null, false);
		}

		public Venue(String deviceId, String personality, boolean observer) {
			this.deviceId = deviceId;
			this.personality = personality;
			this.observer = observer;
		}

		public Venue withSamplePrinters() {
			samplePrinters = true;
			return this;
		}

		@Override
		protected void before() throws Throwable {
			// The root must exist before startPrinter asks it for subfolders.
			printerFolders.create();
			server = server();
			// Printers start before the app is registered, so they already answer when the app
			// first contacts them.
			if (samplePrinters) {
				kitchen = startPrinter("127.0.0.2");
				front = startPrinter("127.0.0.3");
			}
			app = deviceId == null ? connect(server) : register(server, deviceId, personality, observer);
			// Added after registration, so events holds only what happens during the test.
			app.addObserver((observable, data) -> events.add(data));
		}

		@Override
		protected void after() {
			// The monitor is stopped first so its thread has ended before the printers and server
			// it uses go away. The finally still stops them if the join is interrupted.
			try {
				if (monitor != null) {
					stopMonitor(monitor);
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			} finally {
				for (StarPrinter printer : printers) {
					printer.stop();
				}
				server.stop();
				printerFolders.delete();
			}
		}

		/** Starts a stand-in printer at ip, stopped after the test. */
		public StarPrinter startPrinter(String ip) throws IOException {
			StarPrinter printer = new StarPrinter(ip, printerFolders.newFolder());
			printer.start();
			printers.add(printer);
			return printer;
		}

		/** Fixtures.startMonitor, ended after the test. */
		public ServiceController<MonitorService> startMonitor(String... notDue) {
			// Kept in the field so after() ends it.
			monitor = Fixtures.startMonitor(notDue);
			return monitor;
		}

		/** Loads the venue's printers from the server (failing unless it answers) and checks each one's status. */
		public void loadPrintersAndTheirStatus() {
			// Fails the test here if loadPrinters reports failure.
			assertTrue(app.loadPrinters());
			for (Printer printer : app.mPrinters) {
				// updateStatus contacts each printer, so the sample printers must already be
				// running.
				printer.updateStatus(app);
			}
		}
	}

	/** Starts the stand-in server with the sample data on a free port. */
	public static TrayServer server() throws Exception {
		// Port 0 lets the server take any free port; port() then gives the one chosen, which
		// connect uses.
		TrayServer server = new TrayServer(0, new File(TrayServer.SAMPLE_DATA));
		server.start();
		return server;
	}

	public static TrayApplication app() {
		// The current test's Robolectric application, which must be a TrayApplication.
		return (TrayApplication) RuntimeEnvironment.getApplication();
	}

	/** Points the app at the server, as InitActivity's server spinner does. */
	public static TrayApplication connect(TrayServer server) {
		TrayApplication app = app();
		// Both the field and the preference are set, so code reading either finds the server. The
		// trailing slash lets paths such as "tray/venue/getOrders" be appended directly.
		app.mServerDomain = "http://localhost:" + server.port() + "/";
		Utilities.savePref(app, R.string.config_server_domain, app.mServerDomain);
		return app;
	}

	/** Saves what DeviceActivity saves once a device of the sample venue is picked. */
	public static TrayApplication register(TrayServer server, String deviceId, String personality, boolean observer) {
		TrayApplication app = connect(server);
		// The code is issued by the server itself for this venue and device, so the app's calls
		// are accepted without a token request.
		Utilities.savePref(app, R.string.config_oauth_code, server.issueOAuthCode(VENUE, deviceId));
		Utilities.savePref(app, R.string.config_venue_id, VENUE);
		Utilities.savePref(app, R.string.config_venue_name, "Harbour Kitchen");
		Utilities.savePref(app, R.string.config_device_id, deviceId);
		Utilities.savePref(app, R.string.config_personality_type, personality);
		// The observer flag and mPersonalityType are also set in memory, as the activity would
		// leave them.
		Utils.setDeviceObserver(app, observer);
		app.mPersonalityType = personality;
		// Cleared so loadVenueProfile builds it again from the preferences just saved.
		app.venueProfile = null;
		app.loadVenueProfile();
		return app;
	}

	/** The app's own copy of the order with this id (as its last sync left it), or null. */
	public static Order localOrder(String orderId) {
		// A linear search by id; the first match wins.
		for (Order order : app().cloneOrders()) {
			if (order.orderId.equals(orderId)) {
				return order;
			}
		}
		return null;
	}

	/** The printer with this id among those the app loaded, or null. */
	public static Printer printer(String printerId) {
		for (Printer printer : app().mPrinters) {
			if (printerId.equals(printer.id)) {
				return printer;
			}
		}
		return null;
	}

	/**
	 * Hands one intent to a new instance of this IntentService, on the calling thread, as Android
	 * would run it, then destroys it.
	 */
	public static void runService(Class<? extends IntentService> service, Intent intent) {
		ServiceController<? extends IntentService> instance = Robolectric.buildService(service, intent).create();
		// onHandleIntent is protected, so it is called by reflection; the work runs on the test
		// thread rather than on the service's own worker.
		ReflectionHelpers.callInstanceMethod(instance.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
		instance.destroy();
	}

	/**
	 * Hands each intent the app gave startService since the last call (Robolectric only records
	 * them) to runService; other services' intents are dropped. Returns how many ran.
	 */
	public static int runStartedServices(Class<? extends IntentService> service) {
		int ran = 0;
		Intent intent;
		// getNextStartedService removes each intent it returns, so the queue ends empty and a
		// later call sees only new starts.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Intents without a component, or meant for another service, are consumed but not run.
			if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
				runService(service, intent);
				ran++;
			}
		}
		return ran;
	}

	/**
	 * Starts MonitorService as Android would, with each periodic task due but those whose timers
	 * (fields such as "mLastOrdersUpdate") are named, so its thread's first pass (2 s on, then one
	 * every 2 s) runs them. End it with stopMonitor.
	 */
	public static ServiceController<MonitorService> startMonitor(String... notDue) {
		ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class);
		// Every timer is set, so each one not named becomes 0, a last run at the epoch, and is due
		// at once.
		for (String timer : new String[] { "mLastOrderTimersUpdate", "mLastWifiCheck", "mLastOrdersUpdate",
				"mLastStaffUpdate", "mLastHeartbeat", "mLastPrintersUpdate", "mLastPrinterCheck",
				"mLastPrinterIpAddressUpdate" }) {
			// Set before create() and startCommand, so the values are in place when the service's
			// thread first checks them.
			ReflectionHelpers.setField(monitor.get(), timer, Arrays.asList(notDue).contains(timer) ? Long.MAX_VALUE : 0L);
		}
		return monitor.create().startCommand(0, 0);
	}

	/** Destroys MonitorService and waits for its thread to end its last pass. */
	public static void stopMonitor(ServiceController<MonitorService> monitor) throws InterruptedException {
		// destroy ends the service; the join then waits up to 60 s for its thread, so no pass runs
		// on into the next test.
		monitor.destroy();
		Thread thread = ReflectionHelpers.getField(monitor.get(), "thread");
		thread.join(60000);
	}

	/**
	 * Adds (true) or removes (false) a veth pair with 10.77.0.1/24, so StarIO's printer search has an
	 * interface to broadcast on and finds a StarPrinter set to answer broadcasts. Only made in a network
	 * namespace with nothing but loopback (as every run here is); gives whether the pair is there.
	 */
	public static boolean searchInterface(boolean add) throws Exception {
		if (!add) {
			// ip gives true on success, so this returns true only when the delete failed and the
			// pair is still there.
			return !ip("link del tsearch0");
		}
		// Any interface other than loopback means a real network is in view, so nothing is added
		// and false is returned.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isLoopback()) {
				return false;
			}
		}
		// && stops at the first failing step and returns false.
		return ip("link add tsearch0 type veth peer name tsearch1") && ip("addr add 10.77.0.1/24 dev tsearch0")
				&& ip("link set tsearch0 up") && ip("link set tsearch1 up");
	}

	private static boolean ip(String args) throws Exception {
		// Splits on single spaces, so no argument can itself contain a space.
		List<String> command = new ArrayList<String>(Arrays.asList(args.split(" ")));
		command.add(0, "ip");
		try {
			// inheritIO sends ip's output and errors to the test log. Exit code 0 counts as
			// success, and a missing ip binary gives false.
			return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the main looper until the condition holds, letting worker threads post back to it;
	 * fails after the time-out.
	 */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		// The deadline is fixed once, so timeoutMs 5000 gives up about 5 s after the call. It is
		// checked after each try, so the condition is always tried at least once.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idling first lets callbacks posted by worker threads run before the condition is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			// Sleeps 50 ms between tries so worker threads get time to post.
			Thread.sleep(50);
		}
	}
}
