/*
 * Exercises the launch screen against the test server. It covers opening the login dialog,
 * submitting credentials, picking a venue from the list that comes back and moving on to
 * DeviceActivity. It also covers the forgot-password and configure-new dialogs and the hidden
 * developer mode, which repeated taps switch on and off. Each test builds a fresh InitActivity and
 * idles the main looper. It then points the app back at the test server, because the server
 * spinner overwrites the saved domain during layout. Helpers find dialogs as the latest one shown,
 * so each step assumes its dialog is the newest.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrobex.tray.lib.Utilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** InitActivity, login, forgot password and configure new. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue();

	private InitActivity init;

	@Before
	public void start() throws Exception {
		init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// Idling runs the spinner's pending selection now, so it cannot overwrite the server
		// domain after the connect below.
		idle();
		// The server spinner saved its first entry once laid out: point the app back at the test server.
		Fixtures.connect(venue.server);
	}

	private static void idle() {
		// Runs every task posted to the main looper, such as dialog shows and spinner callbacks,
		// which otherwise wait in the paused looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens LoginDialog from the login button and types into it; gives the dialog. */
	private Dialog loginDialog(String user, String password) {
		init.findViewById(R.id.loginButton).performClick();
		// The click only posts the dialog show, so the looper must idle before the latest dialog
		// can be read.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_login_username)).setText(user);
		((EditText) dialog.findViewById(R.id.dialog_login_password)).setText(password);
		return dialog;
	}

	/** Submits the login and waits for a toast or the venue list. */
	private Dialog submit(Dialog login) throws Exception {
		// Resetting clears any earlier toast, so the wait can end only on this submit's result.
		ShadowToast.reset();
		login.findViewById(R.id.submitButton).performClick();
		// A toast means the login failed and a venue list means it worked; the wait gives up after
		// 5 seconds.
		Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				|| ShadowDialog.getLatestDialog().findViewById(R.id.venuListView) != null, 5000);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void serverSpinnerDeveloperModeAndCancel() {
		View pane = init.findViewById(R.id.developer_pane);
		// Four taps leave the pane hidden and the fifth shows it and saves the preference, so the
		// toggle needs five taps each way.
		for (int i = 0; i < 4; i++)
			init.findViewById(R.id.developer_mode).performClick();
		assertEquals(View.GONE, pane.getVisibility());
		init.findViewById(R.id.developer_mode).performClick();
		assertEquals(View.VISIBLE, pane.getVisibility());
		assertEquals(true, Utilities.loadPref(venue.app, R.string.config_developer_mode, false));
		assertEquals("Developer mode on", ShadowToast.getTextOfLatestToast());

		// A new InitActivity shows the saved pane, and its server spinner selects and saves the first
		// entry, the test server's domain not being among them.
		InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.developer_pane).getVisibility());
		// The first domain in the array has replaced the test server's domain, both in the app and
		// in the saved preferences.
		String first = init.getResources().getStringArray(R.array.server_domains)[0];
		assertEquals(first, venue.app.mServerDomain);
		assertEquals(first, Utilities.loadPref(venue.app, R.string.config_server_domain, null));

		for (int i = 0; i < 5; i++)
			init.findViewById(R.id.developer_mode).performClick();
		assertEquals(View.GONE, pane.getVisibility());
		assertEquals(false, Utilities.loadPref(venue.app, R.string.config_developer_mode, true));

		// Cancel finishes the activity.
		init.findViewById(R.id.cancel_button).performClick();
		assertTrue(init.isFinishing());
	}

	@Test
	public void loginChoosesVenueAndOpensDevices() throws Exception {
		Dialog venues = submit(loginDialog("owner@tray.local", "tray1234"));
		ListView list = (ListView) venues.findViewById(R.id.venuListView);
		// The test server returns a single venue for this login.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Harbour Kitchen", list.getAdapter().getItem(0));
		// Picking the venue loads its devices in the background, which is why the wait is on
		// devicesList. Then DeviceActivity starts and this activity finishes.
		list.performItemClick(null, 0, 0);
		Fixtures.waitFor(() -> venue.app.devicesList != null, 5000);
		Intent next = shadowOf(init).getNextStartedActivity();
		assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(init.isFinishing());
		// The five devices come with the venue's id "100", its name and owner u1 in the temporary
		// profile fields. The login name is saved too.
		assertEquals(5, venue.app.devicesList.size());
		assertEquals("100", venue.app.venueProfileIDTemp);
		assertEquals("Harbour Kitchen", venue.app.venueProfileNameTemp);
		assertEquals("u1", venue.app.mOwnerId);
		assertEquals("owner@tray.local", Utilities.loadPref(venue.app, R.string.config_venue_login, null));
	}

	/** A wrong password and empty fields both reach the server, whose message is shown. */
	@Test
	public void wrongPasswordOrEmptyFieldsShowTheServerMessage() throws Exception {
		// Empty fields are not checked on the device; the server's refusal is what the user sees.
		Dialog login = loginDialog("", "");
		submit(login);
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		assertNull(Utilities.loadPref(venue.app, R.string.config_venue_login, null));

		((EditText) login.findViewById(R.id.dialog_login_username)).setText("owner@tray.local");
		((EditText) login.findViewById(R.id.dialog_login_password)).setText("wrong");
		submit(login);
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the login dialog with no venue list, and no activity was
		// started.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.venuListView));
		assertNull(shadowOf(init).getNextStartedActivity());
		// The name is remembered even though the login failed.
		assertEquals("owner@tray.local", Utilities.loadPref(venue.app, R.string.config_venue_login, null));
	}

	@Test
	public void forgotPasswordShowsTheServerMessage() throws Exception {
		Dialog login = loginDialog("", "");
		// Each case pairs a username with the toast the server's answer should produce.
		String[][] cases = { { "owner@tray.local", "Password reset instructions sent to owner@tray.local" },
				{ "nobody@tray.local", "No account found for nobody@tray.local" } };
		for (String[] c : cases) {
			((EditText) login.findViewById(R.id.dialog_login_username)).setText(c[0]);
			ShadowToast.reset();
			login.findViewById(R.id.view_forgot_password).performClick();
			Dialog forgot = ShadowDialog.getLatestDialog();
			forgot.findViewById(R.id.forgot_accept_button).performClick();
			// Accepting closes the forgot dialog before the server answers, so the toast is
			// awaited afterwards.
			assertTrue(!forgot.isShowing());
			Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// Only the existing account was recorded as a reset request.
		assertEquals("[owner@tray.local]", venue.server.passwordResets().toString());
	}

	@Test
	public void configureNewOpensSettingsWithLocuId() {
		init.findViewById(R.id.configureNewButton).performClick();
		Dialog locu = ShadowDialog.getLatestDialog();
		((EditText) locu.findViewById(R.id.locuId)).setText("locu-42");
		// Next starts SettingsActivity with the typed id as the "locuId" extra and finishes this
		// activity.
		locu.findViewById(R.id.nextButton).performClick();
		Intent next = shadowOf(init).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("locu-42", next.getStringExtra("locuId"));
		assertTrue(init.isFinishing());
		// Building SettingsActivity from the captured intent checks that the extra is read and
		// shown in its field.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		assertEquals("locu-42", ((android.widget.TextView) settings.findViewById(R.id.settings_locu_id)).getText().toString());
	}
}
