/*
 * Runs ExpressActivity as Express device d1 against the test server and two printers. The printers
 * and their status are loaded before the activity is built. Orders reach the screen only through
 * sync(), which runs the one WorkIntent the screen queued and refreshes staff. Only tests needing
 * printing or the WiFi and printer checks start MonitorService. Those tests hold off its order,
 * staff, heartbeat and printer syncs so they do not race the test's own. Every wait goes through
 * Fixtures.waitFor or an explicit idle, because the app's work finishes by posting to the main
 * looper.
 */
package com.ixrobex.tray.pos;

import static com.ixrobex.tray.pos.Fixtures.localOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixrobex.tray.pos.dialog.StaffGridDialog;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.service.WorkIntent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ExpressActivity (Express device d1) with the stand-in server and printers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpressActivityTest {

	/**
	 * false: this device is not an observer. withSamplePrinters starts the Kitchen (p1) and Front
	 * counter (p2) printers before the app is registered.
	 */
	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false).withSamplePrinters();

	private ExpressActivity activity;

	@Before
	public void setUp() throws Exception {
		// Done before the activity is built, so it starts with mPrinters filled and each printer's
		// status checked.
		venue.loadPrintersAndTheirStatus();
		activity = Robolectric.buildActivity(ExpressActivity.class).setup().get();
	}

	/** MonitorService with its print spooler, order timers and printer checks (no syncs of its own). */
	private void monitor() {
		// Timers named here are set to Long.MAX_VALUE and so are never due. The order timers, the
		// WiFi and printer checks and the spooler still run.
		venue.startMonitor("mLastOrdersUpdate", "mLastStaffUpdate", "mLastHeartbeat", "mLastPrintersUpdate",
				"mLastPrinterIpAddressUpdate");
	}

	/** The orders sync the screen asked for (WorkIntent command 0), and a staff refresh. */
	private void sync() throws Exception {
		// Fails unless exactly one WorkIntent was queued since the last call.
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		venue.app.updateStaff();
		// The sample venue has three staff; the wait covers the refresh finishing on its worker
		// thread.
		Fixtures.waitFor(() -> venue.app.staffList.size() == 3, 5000);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs what the click posted before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the printer named name in the PrinterSelectDialog showing now. */
	private void pickPrinter(String name, int count) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrinterSelectDialog");
		GridView grid = (GridView) dialog.getDialog().findViewById(R.id.printer_grid);
		// Guards which printers the dialog offers: two for the report, one for a tab.
		assertEquals(count, grid.getAdapter().getCount());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((Printer) cell.getTag()).name.equals(name)) {
				grid.performItemClick(cell, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no cell's tagged Printer has that name.
		throw new AssertionError(name + " not offered");
	}

	@Test
	public void newOrdersAreCountedAndAcceptedWithTheTipStaffPicked() throws Exception {
		// The monitor must run so 1001 gets printed, since only printed new orders are counted.
		monitor();
		sync();
		// 1001 counts once its ticket is printed
		Fixtures.waitFor(() -> shown(R.id.new_orders_layout) && "1".equals(text(R.id.new_orders_count)), 20000);

		click(R.id.accept_layout);
		StaffGridDialog dialog = (StaffGridDialog) ShadowDialog.getLatestDialog();
		// The tip dialog names the order's service and location.
		assertEquals("Table service, Table 4", ((TextView) dialog.findViewById(R.id.location_text)).getText().toString());
		GridView grid = (GridView) dialog.findViewById(R.id.staffGrid);
		assertEquals(2, grid.getAdapter().getCount()); // Alice and Ben may get 1001's tip
		// Picks s2's cell by name, not by position, so the test holds in whatever order the
		// adapter lists the two candidates.
		int ben = ((Staff) grid.getAdapter().getItem(0)).getName().equals("Ben Cole") ? 0 : 1;
		grid.performItemClick(grid.getAdapter().getView(ben, null, grid), ben, ben);

		// Accepting sets the local status and tip staff at once, before any server call.
		assertEquals(Order.ORDER_STATUS_ACCEPTED, localOrder("1001").status);
		assertEquals("s2", localOrder("1001").staffId);
		// With nothing new left, the logo shows again.
		assertTrue(shown(R.id.logo));
		// Advances the clock 500 ms so any start posted with a delay is made before the queued
		// intents are run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class)); // the sync asked for sends it to the server
		JSONObject remote = venue.server.order(Fixtures.VENUE, "1001");
		// The server keeps the status as text; here "2" goes with ORDER_STATUS_ACCEPTED.
		assertEquals("2", remote.getString("orderStatus"));
		assertEquals("s2", remote.getString("staffId"));
	}

	@Test
	public void acceptAdvancesOnlyPrintedNewOrdersAndAsksOnlyWhenSeveralMayGetTheTip() throws Exception {
		// Printed already: one with a single tip candidate, one whose staff serves its service
		venue.server.addOrder(Fixtures.VENUE, new JSONObject("{orderId:'2001', printStatus:2, serviceName:'Pickup',"
				+ " orderLocation:'Counter', tipEligibility:['s1'], itemsList:[]}"));
		venue.server.addOrder(Fixtures.VENUE, new JSONObject("{orderId:'2002', printStatus:2, serviceName:'Table service',"
				+ " orderLocation:'Table 5', staffId:'s2', staffName:'Ben Cole', tipEligibility:['s1', 's2'], itemsList:[]}"));
		sync(); // no MonitorService: 1001 stays unprinted
		// Two are counted: 2001 and 2002 are new and printed (printStatus 2), while 1001 is new
		// but unprinted.
		Fixtures.waitFor(() -> "2".equals(text(R.id.new_orders_count)), 5000);

		// 2001 has a single candidate and 2002 already has its staff, so neither asks.
		click(R.id.accept_layout);

		// Only 1001's table (two candidates) asks; skipping leaves it new, as it is not printed yet
		StaffGridDialog dialog = (StaffGridDialog) ShadowDialog.getLatestDialog();
		assertEquals("Table service, Table 4", ((TextView) dialog.findViewById(R.id.location_text)).getText().toString());
		dialog.findViewById(R.id.skip_button).performClick();
		// 2001 was given its only candidate, s1, without a dialog.
		assertEquals(Order.ORDER_STATUS_ACCEPTED, localOrder("2001").status);
		assertEquals("s1", localOrder("2001").staffId);
		// 2002 keeps the staff it arrived with.
		assertEquals(Order.ORDER_STATUS_ACCEPTED, localOrder("2002").status);
		assertEquals("s2", localOrder("2002").staffId);
		assertEquals(Order.ORDER_STATUS_NEW, localOrder("1001").status);
	}

	@Test
	public void timedOutOrdersAreCountedAndRemoved() throws Exception {
		// A printed order the server lists with orderStatus 7; the screen counts it as timed out.
		venue.server.addOrder(Fixtures.VENUE, new JSONObject("{orderId:'2003', orderStatus:'7', lastStatus:'0', printStatus:2,"
				+ " serviceName:'Pickup', orderLocation:'Counter', itemsList:[]}"));
		sync();
		Fixtures.waitFor(() -> shown(R.id.timeout_layout) && "1".equals(text(R.id.timedout_orders_count)), 5000);

		click(R.id.timeout_layout);

		// Tapping the count removes it from the app's list at once.
		assertNull(localOrder("2003"));
		// The server's copy then changes to status 6 through a background update.
		Fixtures.waitFor(() -> venue.server.order(Fixtures.VENUE, "2003").getString("orderStatus").equals("6"), 5000);
	}

	@Test
	public void printsTheDayReportOnThePrinterChosenAndATabOnTheReceiptPrinter() throws Exception {
		// MonitorService's spooler does the actual printing, so jobs reach the printers only while
		// it runs.
		monitor();
		click(R.id.print_button);
		// Both printers are offered for the report.
		pickPrinter("Kitchen", 2);
		assertTrue(venue.kitchen.waitForJobs(2, 20000)); // today's report, then the open tabs
		// Both report jobs arrive as raster pages.
		assertTrue(venue.kitchen.getJobs().get(0).isRaster() && venue.kitchen.getJobs().get(1).isRaster());

		click(R.id.print_tab_button);
		DialogFragment tabDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
		tabDialog.getDialog().findViewById(R.id.print_tab_submit_button).performClick();
		// Submitting with no tab id only shows a toast and leaves the dialog open.
		assertEquals("Enter tab id", ShadowToast.getTextOfLatestToast());
		((EditText) tabDialog.getDialog().findViewById(R.id.tab_id)).setText("T7");
		tabDialog.getDialog().findViewById(R.id.print_tab_submit_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only one printer is offered for a tab.
		pickPrinter("Front counter", 1);

		assertEquals("Printing tab T7", ShadowToast.getTextOfLatestToast());
		assertTrue(venue.front.waitForJobs(1, 20000));
		assertEquals(1, venue.front.getJobs().get(0).pages.size());
		assertEquals(576, venue.front.getJobs().get(0).pages.get(0).width);
		// The kitchen printer received nothing beyond its two report jobs.
		assertEquals(2, venue.kitchen.getJobs().size());
	}

	@Test
	public void buttonsOpenScreensAndAlertsLeadToWifiOrPrinterActivity() throws Exception {
		click(R.id.orders_button);
		assertEquals(OrdersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(R.id.reports_button);
		assertEquals(ReportsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Without WiFi MonitorService's refresh shows it, and the alert opens the WiFi picker
		ConnectivityManager cm = (ConnectivityManager) venue.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so WiFi can be restored later in the test.
		NetworkInfo wifiUp = cm.getActiveNetworkInfo();
		// With no active network the app sees WiFi as down.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Set now so that, once WiFi returns, the printer check finds Kitchen offline.
		venue.kitchen.setOffline(true);
		// Started after the network is cut, so its first WiFi check already sees it down.
		monitor();
		Fixtures.waitFor(() -> "WiFi offline".equals(text(R.id.alert_button)), 10000);
		// While WiFi is down, the print and accept controls are hidden.
		assertTrue(!shown(R.id.print_button) && !shown(R.id.accept_layout));
		click(R.id.alert_button);
		// The alert starts the system WiFi picker by action name.
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());

		// WiFi back: its printer check finds the kitchen printer offline
		shadowOf(cm).setActiveNetworkInfo(wifiUp);
		// Once WiFi returns, the printer check reports the offline printer by name.
		Fixtures.waitFor(() -> "Printer unreachable".equals(text(R.id.alert_button)), 10000);
		assertEquals("Kitchen", text(R.id.alert_printer_name));
		click(R.id.alert_button);
		assertEquals(PrinterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		venue.kitchen.setOffline(false); // checked again sooner while a printer is offline
		// The 20 s wait allows for the shorter recheck interval used while a printer is offline.
		Fixtures.waitFor(() -> !shown(R.id.alert_button) && shown(R.id.print_button), 20000);
	}
}
