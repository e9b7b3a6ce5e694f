/*
 * Shows that the Sign personality's screen follows the venue's orders as the sync brings them in.
 * Before any sync, only the no-orders view is shown. After runOrdersUpdate and a drained main
 * looper, the grid holds three orders with their status and staff. Each later change posts a new
 * print status for order 1001 to the server with WebServices.orderStatusChanged, runs the sync
 * again and reads the first grid row.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.utils.WebServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Sign personality's screen shows the venue's orders with status and staff, kept up by the sync. */
@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d3", "Sign", true);

	/**
	 * Builds a fresh row view for the given position and reads one of its TextViews, so the text
	 * matches the adapter's current data.
	 */
	private static String text(GridView grid, int position, int id) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
	}

	@Test
	public void showsOrdersStatusAndStaffAndFollowsPrintStatus() throws Exception {
		SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
		assertEquals("Harbour Kitchen", ((TextView) activity.findViewById(R.id.venue_name)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_no_orders).getVisibility());

		// The sync loads the orders, and draining the looper delivers its UI updates before the
		// grid is read.
		venue.app.runOrdersUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) activity.findViewById(R.id.sign_orders_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("1001", text(grid, 0, R.id.order_id));
		assertEquals("Not printed", text(grid, 0, R.id.status));
		assertEquals("Accepted", text(grid, 1, R.id.status));
		assertEquals("Alice Baker", text(grid, 1, R.id.staff));
		assertEquals("Ready", text(grid, 2, R.id.status));

		// The POS device prints order 1001; the sign follows the print status.
		Order printed = new Order(venue.server.order(Fixtures.VENUE, "1001"));
		// A printStatus of 2 is expected to show as "Printed".
		printed.printStatus = 2;
		WebServices.orderStatusChanged(venue.app, printed);
		// The sign learns of the change only through the next sync, not through the status call
		// itself.
		venue.app.runOrdersUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Printed", text((GridView) activity.findViewById(R.id.sign_orders_grid), 0, R.id.status));

		// A print status the app does not know shows as an error.
		printed.printStatus = 3;
		WebServices.orderStatusChanged(venue.app, printed);
		venue.app.runOrdersUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Error", text((GridView) activity.findViewById(R.id.sign_orders_grid), 0, R.id.status));
	}
}
