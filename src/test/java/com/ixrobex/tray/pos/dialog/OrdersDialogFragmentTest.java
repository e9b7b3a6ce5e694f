/*
 * Shows OrdersDialogFragment on ExpressActivity, after one order sync, with the orders from the
 * application's cloneOrders. It checks that each of the new, accepted and ready lists holds the
 * right order, and that home dismisses the dialog. The loop shows a fresh fragment a second time,
 * so the lists must fill again after a dismissal.
 */
package com.ixrobex.tray.pos.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.ixrobex.tray.pos.ExpressActivity;
import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.model.Order;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** OrdersDialogFragment shows the orders it is given, on ExpressActivity after an order sync. */
@RunWith(RobolectricTestRunner.class)
public class OrdersDialogFragmentTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false);

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The ids are joined with spaces, and trim drops the last one, so one order reads as just its
	 * id.
	 */
	private static String ids(Dialog dialog, int listId) {
		ListView list = (ListView) dialog.findViewById(listId);
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.append(((Order) list.getAdapter().getItem(i)).orderId).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void showsTheGivenOrdersInItsListsAndShowsThemAgainAfterBack() throws Exception {
		ExpressActivity activity = Robolectric.buildActivity(ExpressActivity.class).setup().get();
		venue.app.runOrdersUpdate(); // the order sync WorkIntent runs
		idle();

		// The second pass shows a new fragment after the first was closed, and must see the same
		// three lists again.
		for (int shown = 0; shown < 2; shown++) {
			OrdersDialogFragment fragment = new OrdersDialogFragment(venue.app.cloneOrders());
			fragment.show(activity.getSupportFragmentManager(), OrdersDialogFragment.TAG);
			idle();
			Dialog dialog = fragment.getDialog();
			assertTrue(dialog.isShowing());
			assertEquals("1001", ids(dialog, R.id.new_orders_list));
			assertEquals("1002", ids(dialog, R.id.accepted_orders_list));
			assertEquals("1003", ids(dialog, R.id.ready_orders_list));

			// The home button dismisses the dialog, and idle lets the dismissal run.
			dialog.findViewById(R.id.home_button).performClick();
			idle();
			assertFalse(dialog.isShowing());
		}
	}
}
