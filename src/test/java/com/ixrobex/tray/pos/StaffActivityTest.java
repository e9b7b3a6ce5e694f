/*
 * Tests StaffActivity's add, edit, hide and delete actions against the venue's staff list on the
 * local server. open() builds the screen and waits until the app has its delivery types and the
 * list is as long as the server's staff array. The tests then compare the UI with what the server
 * stores: onServer finds a member by name and services flattens their delivery types into a
 * string. Dialog helpers take the latest shown dialog as the StaffDialog and tick its delivery
 * type boxes by label. The last two tests cover refused, unanswered and invalid requests.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.ixrobex.tray.pos.dialog.StaffDialog;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.utils.WebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** StaffActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StaffActivityTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d2", "POS", false);

	/** Opens StaffActivity and waits for the server's staff and delivery types. */
	private StaffActivity open() throws Exception {
		final StaffActivity activity = Robolectric.buildActivity(StaffActivity.class).setup().get();
		// Both conditions are needed, because the staff and the delivery types arrive in separate
		// responses; the list count must equal the server's count before any row is looked up.
		Fixtures.waitFor(() -> venue.app.deliveryTypesList != null && list(activity).getCount() == staffOnServer().length(), 5000);
		return activity;
	}

	private static ListAdapter list(StaffActivity activity) {
		return ((ListView) activity.findViewById(R.id.staffListView)).getAdapter();
	}

	/** The row of the staff member named name, as the list shows it. */
	private static View row(StaffActivity activity, String name) {
		// Each call builds a new row view with getView and no recycled view, so what it shows
		// reflects the adapter's current item. A name that isn't listed fails the test with an
		// AssertionError.
		ListAdapter adapter = list(activity);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Staff) adapter.getItem(i)).getName().equals(name))
				return adapter.getView(i, null, (ListView) activity.findViewById(R.id.staffListView));
		}
		throw new AssertionError(name + " not listed");
	}

	private JSONArray staffOnServer() throws Exception {
		return venue.server.list(Fixtures.VENUE, "staff");
	}

	/**
	 * Returns null when no member has the name. The delete test relies on that, while services()
	 * would throw on it.
	 */
	private JSONObject onServer(String name) throws Exception {
		JSONArray staff = staffOnServer();
		for (int i = 0; i < staff.length(); i++) {
			if (staff.getJSONObject(i).getString("name").equals(name))
				return staff.getJSONObject(i);
		}
		return null;
	}

	/** The delivery type statuses the server holds for a staff member, e.g. "Table service=1,Pickup=0". */
	private String services(String name) throws Exception {
		// On the server, a ticked service is stored as status 0 and an unticked one as 1. So a new
		// member ticking only Pickup reads back as "Table service=1,Pickup=0,Delivery=1".
		JSONArray types = onServer(name).getJSONArray("deliveryTypes");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < types.length(); i++)
			sb.append(i == 0 ? "" : ",").append(types.getJSONObject(i).getString("name")).append('=')
					.append(types.getJSONObject(i).getInt("status"));
		return sb.toString();
	}

	/**
	 * Reads the visibility switch of a freshly built row; checked means the member is shown.
	 */
	private static boolean visible(StaffActivity activity, String name) {
		return ((Switch) row(activity, name).findViewById(R.id.staff_visibility_switch)).isChecked();
	}

	private static StaffDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the click really opened a StaffDialog.
		assertTrue(dialog instanceof StaffDialog);
		return (StaffDialog) dialog;
	}

	private static void check(StaffDialog dialog, String service, boolean checked) {
		LinearLayout options = (LinearLayout) dialog.findViewById(R.id.delivery_type_list);
		for (int i = 0; i < options.getChildCount(); i++) {
			CheckBox box = (CheckBox) options.getChildAt(i).findViewById(R.id.view_delivery_type_name);
			if (box.getText().toString().equals(service)) {
				// setChecked sets the box directly instead of sending a click, and the search
				// stops at the first box with that label.
				box.setChecked(checked);
				return;
			}
		}
		throw new AssertionError(service + " not offered");
	}

	@Test
	public void staffAddEditHideDeleteAreStoredAndReadBack() throws Exception {
		StaffActivity activity = open();
		assertEquals(3, list(activity).getCount());

		// Add: a new member working pickup only.
		activity.findViewById(R.id.addStaffButton).performClick();
		StaffDialog add = dialog();
		// The add dialog offers one box for each of the three delivery types this venue has.
		assertEquals(3, ((LinearLayout) add.findViewById(R.id.delivery_type_list)).getChildCount());
		((EditText) add.findViewById(R.id.dialog_staff_name)).setText("Dan Eve");
		check(add, "Pickup", true);
		add.findViewById(R.id.submitButton).performClick();
		// Waiting on the list count, rather than on the dialog, confirms the screen reloaded after
		// the server stored the new member.
		Fixtures.waitFor(() -> list(activity).getCount() == 4, 5000);
		assertFalse(add.isShowing());
		assertEquals("Staff added", ShadowToast.getTextOfLatestToast());
		assertEquals("Table service=1,Pickup=0,Delivery=1", services("Dan Eve"));

		// Edit: Alice renamed and off table service; her dialog shows her own services.
		row(activity, "Alice Baker").findViewById(R.id.edit_layout).performClick();
		StaffDialog edit = dialog();
		EditText name = (EditText) edit.findViewById(R.id.dialog_staff_name);
		assertEquals("Alice Baker", name.getText().toString());
		name.setText("Alice Brook");
		check(edit, "Table service", false);
		edit.findViewById(R.id.submitButton).performClick();
		Fixtures.waitFor(() -> !edit.isShowing(), 5000);
		// The staff id stays the same after the rename, which shows the edit updated the existing
		// record instead of adding a new one.
		assertEquals("s1", onServer("Alice Brook").getString("staffId"));
		// Unticking Table service stores it as 1; this member has no Delivery entry, so only two
		// types come back.
		assertEquals("Table service=1,Pickup=0", services("Alice Brook"));

		// Hide Ben with his switch.
		row(activity, "Ben Cole").findViewById(R.id.staff_visibility_switch).performClick();
		// Hiding stores "1" in the member's visible field, and a reloaded switch then reads
		// unchecked.
		Fixtures.waitFor(() -> "1".equals(onServer("Ben Cole").getString("visible")), 5000);

		// Delete Cara.
		row(activity, "Cara Dunn").findViewById(R.id.delete_layout).performClick();
		// The delete brings the four members down to three again.
		Fixtures.waitFor(() -> list(activity).getCount() == 3, 5000);
		assertEquals(null, onServer("Cara Dunn"));
		assertEquals("Staff deleted", ShadowToast.getTextOfLatestToast());

		// A new screen reads every change back from the server.
		StaffActivity again = open();
		assertEquals(3, list(again).getCount());
		assertFalse(visible(again, "Ben Cole"));
		assertTrue(visible(again, "Alice Brook"));
	}

	@Test
	public void staffAddedOneAfterAnotherKeepTheirOwnServices() throws Exception {
		StaffActivity activity = open();
		// Each pair is a name and the one service to tick for that member.
		String[][] added = { { "Lena Park", "Pickup" }, { "Mo Reyes", "Delivery" } };
		for (String[] member : added) {
			activity.findViewById(R.id.addStaffButton).performClick();
			StaffDialog add = dialog();
			((EditText) add.findViewById(R.id.dialog_staff_name)).setText(member[0]);
			check(add, member[1], true);
			add.findViewById(R.id.submitButton).performClick();
			Fixtures.waitFor(() -> !add.isShowing(), 5000);
		}

		// Lena's dialog saved unchanged sends her own services again.
		row(activity, "Lena Park").findViewById(R.id.edit_layout).performClick();
		StaffDialog edit = dialog();
		edit.findViewById(R.id.submitButton).performClick();
		Fixtures.waitFor(() -> !edit.isShowing(), 5000);
		assertEquals("Table service=1,Pickup=0,Delivery=1", services("Lena Park"));
		// The other new member keeps Delivery only, so one dialog's ticks don't leak into another
		// member's record.
		assertEquals("Table service=1,Pickup=1,Delivery=0", services("Mo Reyes"));
	}

	/** A refused or unanswered request leaves the screen as the server has it. */
	@Test
	public void failedStaffRequestsKeepTheServersStaff() throws Exception {
		StaffActivity activity = open();
		// The device is logged out elsewhere: the server refuses its requests.
		WebServices.logoutFromDevice(venue.app, "d2");
		row(activity, "Ben Cole").findViewById(R.id.staff_visibility_switch).performClick();
		Fixtures.waitFor(() -> "Invalid oAuth code".equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The refused hide leaves the switch as the server has it, still checked.
		assertTrue(visible(activity, "Ben Cole"));

		StaffActivity refused = Robolectric.buildActivity(StaffActivity.class).setup().get();
		// A screen opened while refused gets no delivery types but keeps the three staff members
		// it already had.
		Fixtures.waitFor(() -> venue.app.deliveryTypesList.isEmpty(), 5000);
		assertEquals(3, venue.app.staffList.size());
		assertEquals(3, list(refused).getCount());

		venue.server.stop(); // no answer: the requests give null
		Robolectric.buildActivity(StaffActivity.class).setup();
		// The latest dialog is taken to be the screen's loading dialog, which must close once the
		// unanswered requests give null.
		Dialog loading = ShadowDialog.getLatestDialog();
		Fixtures.waitFor(() -> !loading.isShowing(), 10000);
		assertEquals(3, venue.app.staffList.size());
	}

	@Test
	public void staffDialogRefusesBlankAndTakenNames() throws Exception {
		StaffActivity activity = open();
		activity.findViewById(R.id.addStaffButton).performClick();
		StaffDialog add = dialog();
		EditText name = (EditText) add.findViewById(R.id.dialog_staff_name);
		name.setText("  ");
		add.findViewById(R.id.submitButton).performClick();
		// A name of only spaces counts as blank.
		assertEquals("Please enter name", String.valueOf(name.getError()));
		name.setText("Ben Cole");
		add.findViewById(R.id.submitButton).performClick();
		assertEquals("Name already exist", String.valueOf(name.getError()));
		// The pause gives any stray request time to reach the server before the log is checked for
		// setStaff calls.
		Thread.sleep(300);
		for (String request : venue.server.requests())
			assertFalse(request, request.startsWith("tray/venue/setStaff"));
		assertTrue(add.isShowing());
		assertEquals(3, staffOnServer().length());
	}
}
