/*
 * Exercises the utils package through its callers: Constants.displayMessage as a broadcast, the
 * Log wrappers and their toasts, the Utilities rules on which JSON fields are written, and the
 * device preferences read and written by Utils and TrayApplication. Broadcasts and toasts are
 * posted to the main looper, so each check idles the Robolectric main looper first. The preference
 * checks register the app as an observer device with a temporary server, stop that server in
 * finally, and then clear the venue profile to see which preferences survive.
 */
package com.ixrobex.tray.pos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Toast;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Printer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.TrayServer;

/** Constants.displayMessage, Log and its toasts, then the Utilities rules through their callers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void displayMessageBroadcastAndLogToasts() throws Exception {
		final TrayApplication app = Fixtures.app();
		final ArrayList<String> heard = new ArrayList<String>();
		// Records each message carried by the display broadcast.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getStringExtra(Constants.EXTRA_MESSAGE));
			}
		}, new IntentFilter(Constants.DISPLAY_MESSAGE_ACTION));
		Constants.displayMessage(app, "Printer back online");
		// Broadcasts are delivered on the main looper, so it must run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Printer back online]", heard.toString());

		// With DEBUG off the wrappers log nothing, but toasts still show, also from a worker thread
		ShadowLog.clear();
		Log.e("T", "dropped", new Exception());
		Log.v("T", "dropped");
		assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
		// The toast from a worker thread is posted to the main looper, which runs it when idled
		// below.
		Thread worker = new Thread(() -> Log.toast(app, "T", "Order saved"));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Order saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		Log.toastLong(app, "T", "Printer offline");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Printer offline", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	/** has(): null, empty, false and zero are absent; the preferences round trip through Utils and TrayApplication. */
	@Test
	public void hasRulesAndPreferencesThroughCallers() throws Exception {
		// A printer with false, 0.0 and empty values, so toJson leaves those fields out.
		Printer printer = new Printer("Bar", "127.0.0.9", "text", "", null);
		printer.receiptPrinter = false;
		printer.buzzerDelay = 0.0;
		JSONObject json = printer.toJson();
		// Sorted through a TreeSet, so the check does not depend on the JSON's key order.
		assertEquals("[ip, name, status, type]", new java.util.TreeSet<String>(toList(json)).toString());
		printer.receiptPrinter = true;
		printer.buzzerDelay = 1.5;
		printer.copies = 2;
		json = printer.toJson();
		assertTrue(json.getBoolean("receipt_printer") && json.getInt("copies") == 2 && json.has("buzzerDelay"));
		// format gives two decimals: 12.5 becomes "12.50".
		assertEquals("12.50", Utilities.format(12.5));

		// Before registration no personality or observer flag is set.
		TrayApplication app = Fixtures.app();
		assertFalse(Utils.isPersonalityExpress(app) || Utils.isPersonalityPOS(app) || Utils.isPersonalitySign(app)
				|| Utils.isPersonalityMonitor(app) || Utils.isPersonalityConsole(app));
		assertFalse(Utils.isDeviceObserver(app));
		TrayServer server = Fixtures.server();
		try {
			Fixtures.register(server, "d4", "Monitor", true);
			assertTrue(Utils.isPersonalityMonitor(app) && Utils.isDeviceObserver(app));
			// An observer neither prints new orders nor marks them printed
			app.runOrdersUpdate();
			assertEquals(3, app.getOrderCount());
			assertEquals(0, server.order(Fixtures.VENUE, "1001").getInt("printStatus"));
			Utils.setDeviceObserver(app, false);
			assertFalse(Utils.isDeviceObserver(app));
		} finally {
			server.stop();
		}
		// Clearing the profile drops the venue id, the OAuth code and the orders, but the device
		// personality stays Monitor.
		app.clearVenueProfile();
		app.loadVenueProfile();
		assertNull(app.venueProfileID);
		assertNull(Utilities.loadPref(app, R.string.config_oauth_code, null));
		assertEquals(0, app.getOrderCount());
		assertTrue(Utils.isPersonalityMonitor(app));
	}

	/**
	 * Collects a JSONObject's keys in iteration order.
	 */
	private static ArrayList<String> toList(JSONObject json) {
		ArrayList<String> keys = new ArrayList<String>();
		for (java.util.Iterator<String> it = json.keys(); it.hasNext();)
			keys.add(it.next());
		return keys;
	}
}
