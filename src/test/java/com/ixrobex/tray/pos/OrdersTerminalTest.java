/*
 * Checks the orders screens of the POS personality. OrdersTerminal starts empty and fills its new,
 * accepted and ready lists after an orders update. A customer code narrows those lists to the
 * matching orders until customer mode is closed. OrdersActivity's menu opens the staff and printer
 * screens, and opens the settings only after a login succeeds. Order data comes from the test
 * server through runOrdersUpdate. The main looper is idled after each UI action, so posted list
 * refreshes and dialog shows have run before the counts are read.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrobex.tray.pos.dialog.CodeDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The POS personality's OrdersTerminal lists the synced orders and filters them by customer code. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTerminalTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d2", "POS", false);

	/**
	 * Returns the row count of the list with the given id under root.
	 */
	static int count(View root, int listId) {
		return ((ListView) root.findViewById(listId)).getAdapter().getCount();
	}

	/** Types a code into the terminal's code dialog and taps OK. */
	static CodeDialogFragment enterCode(OrdersTerminal activity, String code) {
		// The filter button shows a CodeDialogFragment tagged "Enter customer code". Idling
		// commits that fragment transaction so the lookup below finds it.
		activity.findViewById(R.id.filter_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CodeDialogFragment dialog = (CodeDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("Enter customer code");
		assertNotNull(dialog);
		// The code field and OK button are in the dialog's own window, not the activity's, so they
		// are found through the dialog's root view.
		View root = dialog.getDialog().findViewById(R.id.code_text).getRootView();
		((EditText) root.findViewById(R.id.code_text)).setText(code);
		root.findViewById(R.id.code_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void listsSyncedOrdersAndFiltersByCustomerCode() throws Exception {
		OrdersTerminal activity = Robolectric.buildActivity(OrdersTerminal.class).setup().get();
		View root = activity.mOrdersFragment.getView();
		// Orders are not loaded when the activity starts, so the list begins empty.
		assertEquals(0, count(root, R.id.new_orders_list));

		// The server's three orders land one in each list.
		venue.app.runOrdersUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(root, R.id.new_orders_list));
		assertEquals(1, count(root, R.id.accepted_orders_list));
		assertEquals(1, count(root, R.id.ready_orders_list));

		// Code 4821 matches only the new order, and the customer mode bar appears.
		enterCode(activity, "4821");
		assertEquals(View.VISIBLE, root.findViewById(R.id.view_customer_mode).getVisibility());
		assertEquals(1, count(root, R.id.new_orders_list));
		assertEquals(0, count(root, R.id.accepted_orders_list));
		assertEquals(0, count(root, R.id.ready_orders_list));
	}

	/** An empty code keeps the dialog open; a code no order has only toasts; closing customer mode shows all again. */
	@Test
	public void codeFilterRules() throws Exception {
		OrdersTerminal activity = Robolectric.buildActivity(OrdersTerminal.class).setup().get();
		View root = activity.mOrdersFragment.getView();
		venue.app.runOrdersUpdate();
		shadowOf(Looper.getMainLooper()).idle();

		// An empty code shows a toast and leaves the dialog open. It is dismissed by hand before
		// the next code is entered.
		CodeDialogFragment dialog = enterCode(activity, "");
		assertEquals("Enter a code", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.getDialog().isShowing());
		dialog.dismiss();

		// A code with no orders only shows a toast, and customer mode stays off.
		enterCode(activity, "9999");
		assertTrue(ShadowToast.showedToast("No orders found for code 9999"));
		assertEquals(View.GONE, root.findViewById(R.id.view_customer_mode).getVisibility());

		// Code 7310 matches only the accepted order. The close button then brings back the full
		// lists.
		enterCode(activity, "7310");
		assertEquals(1, count(root, R.id.accepted_orders_list));
		assertEquals(0, count(root, R.id.new_orders_list));
		root.findViewById(R.id.view_customer_mode_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, root.findViewById(R.id.view_customer_mode).getVisibility());
		assertEquals(1, count(root, R.id.new_orders_list));
	}

	/** OrdersActivity's menu: staff and printers screens; the profile item asks for a login, then opens the settings. */
	@Test
	public void ordersActivityMenuOpensStaffPrintersAndSettingsAfterLogin() throws Exception {
		OrdersActivity activity = Robolectric.buildActivity(OrdersActivity.class).setup().get();
		assertNotNull(activity.mOrdersFragment.getView());
		shadowOf(activity).clickMenuItem(R.id.staff);
		assertEquals(StaffActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.printers);
		assertEquals(PrinterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.action_profile);
		shadowOf(Looper.getMainLooper()).idle();
		// The login dialog is registered under an empty tag.
		final DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
		View root = login.getDialog().findViewById(R.id.submitButton).getRootView();
		((EditText) root.findViewById(R.id.dialog_login_username)).setText("owner@tray.local");
		((EditText) root.findViewById(R.id.dialog_login_password)).setText("wrong");
		root.findViewById(R.id.submitButton).performClick();
		// A wrong password shows the server's message and starts no activity.
		Fixtures.waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		((EditText) root.findViewById(R.id.dialog_login_password)).setText("tray1234");
		root.findViewById(R.id.submitButton).performClick();
		final OrdersActivity host = activity;
		// Peeking leaves the intent in place, so the getNextStartedActivity below can still read
		// it.
		Fixtures.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 5000);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
