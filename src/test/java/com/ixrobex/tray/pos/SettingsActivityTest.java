/*
 * Drives SettingsActivity from the two places that open it. The first test clicks
 * ExpressActivity's version button, then builds SettingsActivity from the captured intent and
 * checks what it shows. It then checks that changing personality, observer and auto restart writes
 * through to the preferences and to the app, and that the done button finishes the screen. The
 * second test logs in through OrdersActivity's profile menu, first with a wrong password and then
 * with a right one, and expects the settings screen only after the good login.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SettingsActivity, from a version button and from OrdersActivity's profile login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false);

	@Before
	public void start() throws Exception {
		// The device name is saved before any activity is built, so the settings screen can show
		// it as "Front counter (d1)".
		Utilities.savePref(venue.app, R.string.config_device_name, "Front counter");
	}

	/**
	 * Reads a TextView's text as a plain String, so it can be compared with assertEquals.
	 */
	private static String text(SettingsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void versionButtonOpensSettingsThatEditThePreferences() {
		ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class).setup().get();
		express.findViewById(R.id.version_button).performClick();
		// getNextStartedActivity consumes the intent, and that intent is reused below to build the
		// settings screen as Android would.
		Intent next = shadowOf(express).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		assertEquals(settings.getString(R.string.app_version_name), text(settings, R.id.settings_version));
		assertEquals(venue.app.mServerDomain, text(settings, R.id.settings_server));
		assertEquals("Harbour Kitchen (100)", text(settings, R.id.settings_venue));
		assertEquals("Front counter (d1)", text(settings, R.id.settings_device));
		// With this venue setup, the settings_locu_pane is expected to stay GONE.
		assertEquals(View.GONE, settings.findViewById(R.id.settings_locu_pane).getVisibility());

		RadioGroup group = (RadioGroup) settings.findViewById(R.id.settings_personality_group);
		RadioButton checked = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());
		assertEquals("Express", checked.getText().toString());
		// The POS button is found by its label rather than by its position in the group.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (((RadioButton) group.getChildAt(i)).getText().toString().equals("POS"))
				group.getChildAt(i).performClick();
		}
		// The click must update both the stored preference and the field the app keeps in memory.
		assertEquals("POS", Utilities.loadPref(venue.app, R.string.config_personality_type, null));
		assertEquals("POS", venue.app.mPersonalityType);

		settings.findViewById(R.id.settings_observer_checkbox).performClick();
		assertTrue(Utils.isDeviceObserver(venue.app));
		settings.findViewById(R.id.settings_auto_restart_checkbox).performClick();
		// The default passed here is true, so reading false proves the click stored the setting.
		assertFalse(Utilities.loadPref(venue.app, R.string.config_auto_restart, true));
		settings.findViewById(R.id.done_button).performClick();
		assertTrue(settings.isFinishing());
	}

	/** Only a good login opens settings; a wrong one shows the server's message. */
	@Test
	public void ordersProfileLoginOpensSettings() throws Exception {
		OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
		// The wrong password is tried first, so the good one must work from a fresh dialog after a
		// failed attempt.
		for (String password : new String[] { "wrong", "tray1234" }) {
			// Resetting the toasts stops a toast from the previous attempt from satisfying the
			// wait below.
			ShadowToast.reset();
			shadowOf(orders).clickMenuItem(R.id.action_profile);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog login = ShadowDialog.getLatestDialog();
			((EditText) login.findViewById(R.id.dialog_login_username)).setText("owner@tray.local");
			((EditText) login.findViewById(R.id.dialog_login_password)).setText(password);
			login.findViewById(R.id.submitButton).performClick();
			// The wait ends on whichever happens first, the error toast or a started activity,
			// because a login ends in one or the other.
			Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
					|| shadowOf(orders).peekNextStartedActivity() != null, 5000);
			if (password.equals("wrong")) {
				assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
				// peekNextStartedActivity leaves the intent queued, so after the good login it is
				// still there for getNextStartedActivity below.
				assertNull(shadowOf(orders).peekNextStartedActivity());
				// The failed dialog is dismissed so that the next menu click opens a new one.
				login.dismiss();
			}
		}
		Intent next = shadowOf(orders).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
	}
}
