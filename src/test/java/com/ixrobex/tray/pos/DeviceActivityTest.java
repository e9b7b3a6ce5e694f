/*
 * Drives DeviceActivity against the test server's sample venue. start fills the app's temporary
 * venue fields and devicesList from the server's own device records, as a venue login leaves them.
 * Tests tap list rows through the adapter, then wait on the main looper, because a pick talks to
 * the server off the main thread and reports back by posting. One test follows a good pick through
 * saved preferences, the server's device state and the StartActivity hop. Another covers a device
 * the server refuses, and the last the personality spinner shown when no devices exist.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.model.Device;
import com.ixrobex.tray.pos.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DeviceActivity, as VenueListDialog leaves the app after a venue login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue();

	@Before
	public void start() throws Exception {
		// These Temp fields are what DeviceActivity saves as config_venue_id and config_venue_name
		// once a pick succeeds, as checked below.
		venue.app.venueProfileIDTemp = Fixtures.VENUE;
		venue.app.venueProfileNameTemp = "Harbour Kitchen";
		venue.app.devicesList = new ArrayList<Device>();
		// Built from the server's own list so the rows match the records the server later updates;
		// the sample venue has five devices.
		JSONArray devices = venue.server.list(Fixtures.VENUE, "devices");
		for (int i = 0; i < devices.length(); i++)
			venue.app.devicesList.add(new Device(devices.getJSONObject(i)));
	}

	/** Taps the row of a device, as the user does. */
	private static void pick(DeviceActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.devicesListView);
		// performItemClick fires the activity's item listener just as a tap would, using the
		// position as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void pickingADeviceSavesTheProfileAndOpensItsScreen() throws Exception {
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.devicesListView);
		assertEquals(5, list.getAdapter().getCount());
		TextView name = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.device_name);
		// A row shows the name followed by the type in parentheses; row 2 is device d3, checked
		// below.
		assertEquals("Lobby sign (Sign)", name.getText().toString());

		pick(activity, 2);
		// Finishing marks the end of the token request and the saves, which happen off the main
		// thread.
		Fixtures.waitFor(() -> activity.isFinishing(), 5000);
		String code = Utilities.loadPref(venue.app, R.string.config_oauth_code, null);
		// The code is whatever the server issued, so only its presence is checked.
		assertTrue(code != null && !code.isEmpty());
		assertEquals(Fixtures.VENUE, Utilities.loadPref(venue.app, R.string.config_venue_id, null));
		assertEquals("Harbour Kitchen", Utilities.loadPref(venue.app, R.string.config_venue_name, null));
		assertEquals("d3", Utilities.loadPref(venue.app, R.string.config_device_id, null));
		assertEquals("Lobby sign", Utilities.loadPref(venue.app, R.string.config_device_name, null));
		assertEquals("Sign", Utilities.loadPref(venue.app, R.string.config_personality_type, null));
		// Picking this Sign device also marks the app an observer.
		assertTrue(Utils.isDeviceObserver(venue.app));
		// The server's own record of d3, at index 2 of its list, now reads Logged in.
		assertEquals("Logged in", venue.server.list(Fixtures.VENUE, "devices").getJSONObject(2).getString("deviceState"));

		// The code is good for the venue's calls.
		assertEquals("0", new JSONObject(com.ixrobex.tray.pos.utils.WebServices.postRequest("tray/venue/getStaff",
				new JSONObject(), venue.app)).getString("errorCode"));

		// DeviceActivity hands on to StartActivity, which routes the Sign personality to
		// SignActivity.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		assertEquals(SignActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	/** A device the server refuses: only the personality is kept, the screen stays. */
	@Test
	public void refusedDeviceSavesOnlyThePersonality() throws Exception {
		// A sixth device the server does not know, added before the activity is built so the
		// adapter shows it at position 5.
		venue.app.devicesList.add(new Device(new JSONObject("{deviceId: d9, deviceName: Gone, type: POS}")));
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		pick(activity, 5);
		// Waits until the token request reaches the server; the sleep and idle then let the
		// refusal's callback run before the checks.
		Fixtures.waitFor(() -> venue.server.requests().toString().contains("getDeviceOauthToken"), 5000);
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Nothing finishes and nothing starts, so the screen stays up for another pick.
		assertFalse(activity.isFinishing());
		assertEquals("POS", Utilities.loadPref(venue.app, R.string.config_personality_type, null));
		assertNull(Utilities.loadPref(venue.app, R.string.config_venue_id, null));
		assertNull(Utilities.loadPref(venue.app, R.string.config_oauth_code, null));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noDevicesOffersThePersonalities() {
		// An empty device list makes DeviceActivity show the personality spinner instead.
		venue.app.devicesList = new ArrayList<Device>();
		// A saved personality is preselected in the spinner.
		Utilities.savePref(venue.app, R.string.config_personality_type, "Monitor");
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.personality_spinner);
		// Five personalities are offered; position 4 is Console.
		assertEquals(5, spinner.getCount());
		assertEquals("Monitor", spinner.getSelectedItem());
		spinner.setSelection(4);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Selecting alone saves the preference and sets mPersonalityType; no button is pressed
		// yet.
		assertEquals("Console", Utilities.loadPref(venue.app, R.string.config_personality_type, null));
		assertEquals("Console", venue.app.mPersonalityType);
		// This button goes on to StartActivity and closes the screen.
		activity.findViewById(R.id.normal_behaviour_button).performClick();
		assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
