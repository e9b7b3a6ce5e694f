/*
 * Opens OrderDialog by tapping an order's row in an OrdersTerminal set up for a POS device, and
 * then drives its buttons and the dialogs they raise. These include the staff grid, the reject
 * dialog and TabOrderAlert. Each action is checked against the local order and then against the
 * server, which only sees status changes after another sync, while commands reach it
 * asynchronously and are waited for. Helpers idle the main looper after every click, so fragment
 * commits and dismissals have run before a test asserts.
 */
package com.ixrobex.tray.pos.dialog;

import static com.ixrobex.tray.pos.Fixtures.localOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.OrdersTerminal;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Staff;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** OrderDialog's actions, opened from a row of the POS terminal's orders lists. */
@RunWith(RobolectricTestRunner.class)
public class OrderDialogTest {

	/**
	 * The rule sets up a POS device on the fixture venue, and terminal is built on top of it.
	 */
	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d2", "POS", false);

	private OrdersTerminal terminal;

	@Before
	public void setUp() throws Exception {
		// The terminal is set up before the first sync, so its lists are filled by that sync.
		terminal = Robolectric.buildActivity(OrdersTerminal.class).setup().get();
		sync();
	}

	/** The order sync WorkIntent runs (command 0). */
	private void sync() {
		venue.app.runOrdersUpdate();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void loadStaff() throws Exception {
		venue.app.updateStaff();
		// Staff load asynchronously, so this polls for up to 5000 ms until the fixture's three
		// members arrive.
		Fixtures.waitFor(() -> venue.app.staffList.size() == 3, 5000);
	}

	private String remote(String orderId, String key) throws Exception {
		// optString returns an empty string for a missing key, so a value the server lacks
		// compares as "".
		return venue.server.order(Fixtures.VENUE, orderId).optString(key);
	}

	/** Taps the order's row in the terminal's lists, as a user opens it. */
	private OrderDialog open(String orderId) {
		View root = terminal.mOrdersFragment.getView();
		// An order appears in only one of the three lists, depending on its status, so all three
		// are searched.
		for (int listId : new int[] { R.id.new_orders_list, R.id.accepted_orders_list, R.id.ready_orders_list }) {
			ListView list = (ListView) root.findViewById(listId);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (((Order) list.getAdapter().getItem(i)).orderId.equals(orderId)) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
					idle();
					OrderDialog dialog = (OrderDialog) terminal.getSupportFragmentManager()
							.findFragmentByTag("OrderDialog " + orderId);
					assertTrue(dialog.getDialog().isShowing());
					return dialog;
				}
			}
		}
		// fail throws, and the return only satisfies the compiler.
		fail("order " + orderId + " not listed");
		return null;
	}

	private static View click(DialogFragment dialog, int id) {
		// The window's root view is returned so callers can then find other views in the same
		// dialog, such as the reason field or the item list.
		View root = dialog.getDialog().findViewById(id).getRootView();
		root.findViewById(id).performClick();
		idle();
		return root;
	}

	/** Picks a staff member in the StaffGridDialog shown last; returns how many were offered. */
	private static int pickStaff(String name) {
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.staffGrid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Staff) grid.getAdapter().getItem(i)).getName().equals(name)) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				idle();
				// The count lets tests check how many staff were offered: advancing offers 2 of
				// the 3, while the staff button offers all 3.
				return grid.getAdapter().getCount();
			}
		}
		fail(name + " not offered");
		return 0;
	}

	private DialogFragment shown(String tag) {
		// The reject dialog is shown with an empty tag, so shown("") finds it.
		DialogFragment dialog = (DialogFragment) terminal.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		return dialog;
	}

	@Test
	public void advanceNewOrderWithTipStaffChoiceReachesServer() throws Exception {
		loadStaff();
		OrderDialog dialog = open("1001");
		click(dialog, R.id.view_order_button_positive);
		assertEquals(2, pickStaff("Ben Cole"));

		// Picking staff moves the order from status 0 to 2 with that staff id, and closes the
		// dialog.
		assertEquals(2, localOrder("1001").status);
		assertEquals("s2", localOrder("1001").staffId);
		assertFalse(dialog.isAdded());
		// The server holds the new status only once another sync has pushed it.
		sync();
		assertEquals("2", remote("1001", "orderStatus"));
		assertEquals("s2", remote("1001", "staffId"));
	}

	@Test
	public void rejectWithReasonSendsErrorCommandAndRejects() throws Exception {
		OrderDialog dialog = open("1002");
		click(dialog, R.id.view_order_button_negative);
		View root = click(shown(""), R.id.view_others_order_reject);
		((EditText) root.findViewById(R.id.view_error_reason)).setText("Out of oat milk");
		click(shown(""), R.id.submitRejectOrderButton);

		assertEquals(4, localOrder("1002").status);
		assertFalse(dialog.isAdded());
		// The command posts asynchronously, so the test waits until the server has recorded it.
		Fixtures.waitFor(() -> venue.server.commands().size() == 1, 5000);
		JSONObject command = venue.server.commands().get(0);
		// Rejecting sends command 1, with the order id and the typed reason in its params.
		assertEquals(1, command.getInt("commandId"));
		JSONObject params = new JSONObject(command.getString("commandParams"));
		assertEquals("1002", params.getString("orderId"));
		assertEquals("Out of oat milk", params.getString("errorReason"));
		sync();
		assertEquals("4", remote("1002", "orderStatus"));
	}

	@Test
	public void removeExpiredOrder() throws Exception {
		venue.server.addOrder(Fixtures.VENUE, new JSONObject("{orderId: '1009', orderStatus: '7', lastStatus: '0',"
				+ " serviceName: 'Pickup', orderLocation: 'Counter', itemsList: []}"));
		sync();
		click(open("1009"), R.id.view_order_button_expired);

		// Removing the expired order deletes it at once from the local list, while the server's
		// status turns to 6 some time later.
		assertNull(localOrder("1009"));
		Fixtures.waitFor(() -> "6".equals(remote("1009", "orderStatus")), 5000);
	}

	@Test
	public void assignStaffAndSendPrintCommands() throws Exception {
		loadStaff();
		OrderDialog dialog = open("1003");
		click(dialog, R.id.button_staff);
		assertEquals(3, pickStaff("Alice Baker"));
		assertEquals("Alice Baker", localOrder("1003").staffName);
		Fixtures.waitFor(() -> "s1".equals(remote("1003", "staffId")), 5000);

		click(dialog, R.id.button_print);
		// The positive and negative buttons of TabOrderAlert each send one print command; together
		// they must yield ids 0 and 2.
		click(shown("TabOrderAlert"), R.id.custom_positive_button);
		click(dialog, R.id.button_print);
		click(shown("TabOrderAlert"), R.id.custom_negative_button);
		Fixtures.waitFor(() -> venue.server.commands().size() == 2, 5000);
		Set<Integer> ids = new HashSet<Integer>();
		for (JSONObject command : venue.server.commands()) {
			ids.add(command.getInt("commandId"));
			assertEquals("1003", new JSONObject(command.getString("commandParams")).getString("orderId"));
		}
		// A set is compared because the two commands may reach the server in either order.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), ids);
	}

	/** Cancel in the staff grid keeps the order; skip advances it without staff; staffed orders and tab orders at ready. */
	@Test
	public void advanceRules() throws Exception {
		loadStaff();
		OrderDialog dialog = open("1001");
		click(dialog, R.id.view_order_button_positive);
		// Cancelling the staff grid leaves the order at status 0.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		assertEquals(0, localOrder("1001").status);
		click(dialog, R.id.view_order_button_positive);
		// Skipping advances the order to status 2 with no staff id.
		ShadowDialog.getLatestDialog().findViewById(R.id.skip_button).performClick();
		assertEquals(2, localOrder("1001").status);
		assertNull(localOrder("1001").staffId);

		click(open("1002"), R.id.view_order_button_positive);
		// Order 1002 already has staff, so advancing it raises no staff grid and it goes straight
		// to status 3.
		assertFalse(ShadowDialog.getLatestDialog() instanceof StaffGridDialog);
		assertEquals(3, localOrder("1002").status);

		// A tab order at status 3 raises TabOrderAlert instead of advancing, and so stays at 3.
		venue.server.addOrder(Fixtures.VENUE, new JSONObject("{orderId: '1010', orderStatus: '3', lastStatus: '2',"
				+ " paymentType: 'Tab T7', serviceName: 'Pickup', orderLocation: 'Bar', itemsList: []}"));
		sync();
		click(open("1010"), R.id.view_order_button_positive);
		shown("TabOrderAlert");
		assertEquals(3, localOrder("1010").status);
	}

	/** Rejecting needs an option, then a reason or at least one ticked item; ticked items make the reason. */
	@Test
	public void rejectRules() throws Exception {
		click(open("1001"), R.id.view_order_button_negative);
		DialogFragment reject = shown("");
		View root = click(reject, R.id.submitRejectOrderButton);
		// Each failed check shows a toast and leaves the order untouched, as the status check
		// below confirms.
		assertEquals("Please select a option.", ShadowToast.getTextOfLatestToast());
		click(reject, R.id.view_others_order_reject);
		click(reject, R.id.submitRejectOrderButton);
		assertEquals("Please enter error reason.", ShadowToast.getTextOfLatestToast());
		click(reject, R.id.view_items_order_reject);
		click(reject, R.id.submitRejectOrderButton);
		assertEquals("Please select atleast one item.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, localOrder("1001").status);

		ListView items = (ListView) root.findViewById(R.id.reject_item_listview);
		// Ticking the first item's checkbox is enough for the items option to pass.
		items.getAdapter().getView(0, null, items).findViewById(R.id.item_checkbox).performClick();
		click(reject, R.id.submitRejectOrderButton);
		assertEquals(4, localOrder("1001").status);
		Fixtures.waitFor(() -> venue.server.commands().size() == 1, 5000);
		// The reason is built from the names of the ticked items.
		assertEquals("The following items are not available : \n\nFish and chips",
				new JSONObject(venue.server.commands().get(0).getString("commandParams")).getString("errorReason"));
	}
}
