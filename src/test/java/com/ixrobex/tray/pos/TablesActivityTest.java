/*
 * Drives TablesActivity under Robolectric against the venue rule's server, registering a Monitor
 * or Console device before building the activity and then running one orders sync. Every click or
 * sync is followed by draining the main looper, so the assertions see the posted UI work. The
 * helpers read table names from the grid adapter and tap a cell through a view the adapter itself
 * builds, which opens the table's orders dialog the way a user's tap would. The tests check a
 * table's tiles and its order dialog, that a closed table leaves the application's observers, and
 * how the Console filter buttons prune the tables.
 */
package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.ixrobex.tray.pos.dialog.OrderDialog;
import com.ixrobex.tray.pos.dialog.OrdersGridDialogFragment;
import com.ixrobex.tray.pos.model.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** TablesActivity (Monitor and Console) shows one cell per order location and opens a table's orders. */
@RunWith(RobolectricTestRunner.class)
public class TablesActivityTest {

	/**
	 * The rule's server is what start registers against and what a test adds orders to before
	 * starting.
	 */
	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue();

	/**
	 * The sync runs only after setup, and idle then runs what it posted, so callers get the grid
	 * as it stands after exactly one sync.
	 */
	private TablesActivity start(String deviceId, String personality) {
		TrayApplication app = Fixtures.register(venue.server, deviceId, personality, true);
		TablesActivity activity = Robolectric.buildActivity(TablesActivity.class).setup().get();
		app.runOrdersUpdate();
		idle();
		return activity;
	}

	/**
	 * The paused main looper holds posted work until it is idled, so nothing queued by a click or
	 * a sync shows until this runs.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> tables(TablesActivity activity) {
		List<String> names = new ArrayList<String>();
		GridView grid = (GridView) activity.findViewById(R.id.tables_grid);
		// An empty list comes back whenever orders_pane is hidden, so a grid hidden behind the
		// sign reads as having no tables.
		if (activity.findViewById(R.id.orders_pane).getVisibility() == View.VISIBLE) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				names.add(((Table) grid.getAdapter().getItem(i)).name);
		}
		return names;
	}

	/** Taps the table's cell; returns the orders dialog it opens. */
	private static OrdersGridDialogFragment openTable(TablesActivity activity, String name) {
		GridView grid = (GridView) activity.findViewById(R.id.tables_grid);
		// The position is taken from the same visible list, so the name must be showing for the
		// tap to reach the right cell.
		int position = tables(activity).indexOf(name);
		// Passing a null convertView makes the adapter build a fresh cell, and clicking it runs
		// that cell's own listener.
		grid.getAdapter().getView(position, null, grid).performClick();
		idle();
		// The dialog fragment is looked up only after idle, because showing it is committed later
		// on the main looper.
		return (OrdersGridDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ordersGridDialog");
	}

	@Test
	public void monitorShowsTablesAndOpensATablesOrders() throws Exception {
		TablesActivity activity = start("d4", "Monitor");
		// The fixture orders give three locations, in this order.
		assertEquals(Arrays.asList("Counter", "Table 4", "Table 9"), tables(activity));
		GridView grid = (GridView) activity.findViewById(R.id.tables_grid);
		// Position 1 is Table 4, whose new_orders badge counts one new order.
		assertEquals("1", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.new_orders)).getText());

		GridLayout tiles = (GridLayout) openTable(activity, "Table 9").getDialog().findViewById(R.id.orders_grid);
		assertEquals(1, tiles.getChildCount());
		assertEquals("1003", ((TextView) tiles.getChildAt(0).findViewById(R.id.order_id)).getText());
		assertEquals("READY", ((TextView) tiles.getChildAt(0).findViewById(R.id.status)).getText());

		tiles.getChildAt(0).findViewById(R.id.order_button).performClick();
		idle();
		// The order dialog is found under OrdersGridDialogFragment.TAG rather than under a tag of
		// its own.
		OrderDialog order = (OrderDialog) activity.getSupportFragmentManager().findFragmentByTag(OrdersGridDialogFragment.TAG);
		assertEquals("1003", order.mOrder.orderId);
		assertTrue(order.getDialog().isShowing());
		// On a Monitor device the order dialog keeps its print pane hidden.
		assertEquals(View.GONE, order.getDialog().findViewById(R.id.print_pane).getVisibility());
	}

	/** A tile shows any print status; a closed table's orders get no more updates. */
	@Test
	public void tableOrdersShowAnyPrintStatusAndStopListeningWhenClosed() throws Exception {
		// The new order carries a print status but no order status, and its tile must still read
		// NEW.
		venue.server.addOrder(Fixtures.VENUE, new JSONObject("{orderLocation: 'Table 6', serviceName: 'Table service',"
				+ " printStatus: 3}"));
		TablesActivity activity = start("d4", "Monitor");
		OrdersGridDialogFragment table = openTable(activity, "Table 6");
		GridLayout tiles = (GridLayout) table.getDialog().findViewById(R.id.orders_grid);
		assertEquals("NEW", ((TextView) tiles.getChildAt(0).findViewById(R.id.status)).getText());

		table.getDialog().findViewById(R.id.home_button).performClick();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("ordersGridDialog"));
		// mObservers is reached by reflection because the test has no other way to see which
		// fragments still get updates.
		List<?> observers = ReflectionHelpers.getField(venue.app, "mObservers");
		assertFalse(observers.contains(table));
	}

	/** Each filter drops its status's orders (and tables left empty); with none left the sign shows. */
	@Test
	public void consoleFilters() throws Exception {
		TablesActivity activity = start("d5", "Console");
		// Each filter button toggles: the first tap on new drops Table 4, in_progress then drops
		// Counter, and ready empties the grid so the sign shows.
		activity.findViewById(R.id.new_button).performClick();
		assertEquals(Arrays.asList("Counter", "Table 9"), tables(activity));
		GridView grid = (GridView) activity.findViewById(R.id.tables_grid);
		// Once new orders are filtered out, Counter's new-orders badge is hidden.
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.new_orders).getVisibility());
		activity.findViewById(R.id.in_progress_button).performClick();
		assertEquals(Arrays.asList("Table 9"), tables(activity));
		activity.findViewById(R.id.ready_button).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sign).getVisibility());

		// Tapping new again leaves only Table 4, whose orders the new filter had been hiding.
		activity.findViewById(R.id.new_button).performClick();
		assertEquals(Arrays.asList("Table 4"), tables(activity));
	}
}
