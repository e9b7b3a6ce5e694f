/*
 * Drives the order sync as WorkIntent runs it and checks the three-way result: the local order
 * list, the server's copy and the events the app sends to its observers. Changes made "on another
 * device" go straight to the server through WebServices, and local changes go through the Order
 * methods; the next sync must merge the two. The tests also cover printing decisions for new
 * orders, observer devices, and concurrency: a new-order push racing a sync, and an observer
 * registering during a notice. setUp loads printers first because the sync's routing reads
 * mPrinters.
 */
package com.ixrobex.tray.pos.service;

import static com.ixrobex.tray.pos.Fixtures.VENUE;
import static com.ixrobex.tray.pos.Fixtures.localOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.WebServices;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StarPrinter;

/** The order sync (WorkIntent command 0 -> TrayApplication.runOrdersUpdate). */
@RunWith(RobolectricTestRunner.class)
public class OrderSyncTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false);

	@Before
	public void setUp() throws Exception {
		// Printers are needed before any sync: new orders are queued by their printers'
		// categories.
		assertTrue(venue.app.loadPrinters());
	}

	/** WorkIntent with command 0, as MonitorService and updateOrders() start it. */
	private void sync() {
		// Runs the service synchronously, so each call returns once the sync has ended.
		Fixtures.runService(WorkIntent.class,
				new Intent(venue.app, WorkIntent.class).putExtra(WorkIntent.COMMAND, WorkIntent.UPDATE_ORDERS));
	}

	private JSONObject remote(String id) throws Exception {
		return venue.server.order(VENUE, id);
	}

	/** Another device of the venue changes an order's status (and staff) on the server. */
	private void changeOnServer(String id, int status, String staffId) throws Exception {
		// Pushes the full order with the new status and staff, as a status change from elsewhere
		// would arrive.
		Order o = new Order(remote(id));
		o.status = status;
		o.staffId = staffId;
		WebServices.orderStatusChanged(venue.app, o);
	}

	private long requests(String path) {
		// Counts the server's logged requests to one venue endpoint; the trailing space stops a
		// path from matching a longer one.
		return venue.server.requests().stream().filter(r -> r.startsWith("tray/venue/" + path + " ")).count();
	}

	@Test
	public void syncAddsRemovesAppliesAndPushesBack() throws Exception {
		sync();
		assertEquals(3, venue.app.getOrderCount());
		assertEquals(2, localOrder("1001").items.size());
		assertTrue(venue.events.contains(TrayApplication.ORDERS_UPDATED));
		// The new order (Food and Drinks) goes to the kitchen printer only: Front counter is a receipt printer
		assertEquals(Arrays.asList(localOrder("1001")), venue.app.mPrintQueue);
		assertEquals(1, localOrder("1001").printerQueue.size());
		assertEquals("p1", localOrder("1001").printerQueue.get(0).printer.id);
		// printStatus 1 marks a queued order on the server.
		assertEquals(1, remote("1001").getInt("printStatus"));

		String added = venue.server.addOrder(VENUE, new JSONObject("{orderLocation: 'Table 5', itemsList: [{itemId: 'i4', "
				+ "name: 'Burger', price: '11.00', quantity: 1, category: 'Food'}]}")).getString("orderId");
		// Three kinds of change for one sync: a new order, remote changes to 1001 and 1003, and a
		// local move of 1002.
		changeOnServer("1001", 2, "s2");
		changeOnServer("1003", 5, null);
		localOrder("1002").nextPositiveState();
		venue.events.clear();
		sync();

		assertEquals("Burger", localOrder(added).items.get(0).getName());
		assertTrue(venue.app.mPrintQueue.contains(localOrder(added)));
		// 1003 reaches 5 on the server, so the sync drops it locally.
		assertNull(localOrder("1003"));
		assertEquals(2, localOrder("1001").status);
		assertEquals("Ben Cole", localOrder("1001").staffName);
		assertEquals("3", remote("1002").getString("orderStatus"));
		// One event for all of it: ORDERS_UPDATED, not a refresh as well.
		assertEquals(Arrays.asList(TrayApplication.ORDERS_UPDATED), venue.events);

		// The next sync reads the pushed status back: nothing to push or change
		long pushes = requests("orderStatusChanged");
		venue.events.clear();
		sync();
		assertEquals(3, localOrder("1002").status);
		assertEquals(pushes, requests("orderStatusChanged"));
		assertTrue(venue.events.isEmpty());
	}

	@Test
	public void observerPrintsNothingAndTakesPrintStatusFromServer() throws Exception {
		// Registered as an observer device, the app neither queues nor marks new orders.
		Fixtures.register(venue.server, "d4", "Monitor", true);
		sync();
		assertEquals(3, venue.app.getOrderCount());
		assertTrue(venue.app.mPrintQueue.isEmpty());
		assertEquals(0, remote("1001").getInt("printStatus"));

		// The printing device marks 1001 printed: only a refresh here
		Order printed = new Order(remote("1001"));
		printed.printStatus = 2;
		// Another device marks 1001 printed on the server.
		WebServices.updateOrder(venue.app, printed);
		venue.events.clear();
		sync();
		assertEquals(2, localOrder("1001").printStatus);
		// A print status change alone raises only ORDERS_REFRESHED.
		assertEquals(Arrays.asList(TrayApplication.ORDERS_REFRESHED), venue.events);
	}

	@Test
	public void timedOutOrderPrintsErrorSlipOnItsCategoryPrinter() throws Exception {
		// Started after setUp's loadPrinters, so printing reaches it.
		StarPrinter kitchen = venue.startPrinter("127.0.0.2");
		sync();
		changeOnServer("1003", 7, null);
		sync();
		assertEquals(7, localOrder("1003").status);
		// The timed-out order keeps 3 as its last status for the error slip.
		assertEquals(3, localOrder("1003").last_status);
		assertTrue("error slip on the kitchen printer", kitchen.waitForJobs(1, 20000));
		assertTrue(kitchen.lastJob().isRaster());
		// The kitchen printer is first in mPrinters; waiting for it to come back online lets the
		// test end after the slip's status update.
		Fixtures.waitFor(venue.app.mPrinters.peek()::isOnline, 10000);
	}

	@Test
	public void newOrdersWithoutPrinterAreMarkedPrintedAndAutoAccepted() throws Exception {
		// autoAccept and skipPrintOrder each take an order past printing: it is marked printed (2)
		// and accepted (2) without being queued.
		String drinks = venue.server.addOrder(VENUE, new JSONObject("{autoAccept: true, itemsList: [{itemId: 'i2', "
				+ "name: 'Lemonade', price: '3.00', quantity: 1, category: 'Drinks'}]}")).getString("orderId");
		String skipped = venue.server.addOrder(VENUE, new JSONObject("{skipPrintOrder: true, itemsList: [{itemId: 'i4', "
				+ "name: 'Burger', price: '11.00', quantity: 1, category: 'Food'}]}")).getString("orderId");
		sync();
		for (String id : new String[] { drinks, skipped }) {
			assertEquals(2, localOrder(id).printStatus);
			assertEquals(2, localOrder(id).status);
			assertFalse(venue.app.mPrintQueue.contains(localOrder(id)));
			assertEquals(2, remote(id).getInt("printStatus"));
			assertEquals("2", remote(id).getString("orderStatus"));
		}
	}

	/** A new order's push handled while a sync holds the app adds the order once. */
	@Test
	public void newOrderPushMeetingASyncAddsTheOrderOnce() throws Exception {
		Fixtures.register(venue.server, "d4", "Monitor", true);
		Order pushed = new Order(remote("1001"));
		// Processes the new-order push on its own thread while this thread holds the app's
		// monitor.
		Thread push = new Thread(() -> venue.app.processNewOrderPN(pushed));
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		// The same lock as the app's, so the push blocks until the sync below returns.
		synchronized (venue.app) {
			push.start();
			// the push waits for the lock the sync below holds
			Fixtures.waitFor(() -> threads.getThreadInfo(push.getId()) != null
					&& threads.getThreadInfo(push.getId()).getLockOwnerId() == Thread.currentThread().getId(), 10000);
			venue.app.runOrdersUpdate();
		}
		push.join(10000);
		// Still three orders: the push arriving after the sync does not add 1001 again.
		assertEquals(3, venue.app.getOrderCount());
	}

	/** An observer joining while the app notifies (a screen opening during a sync) breaks no notice. */
	@Test
	public void observerAddedDuringANoticeLetsTheSyncFinish() throws Exception {
		AppObserver screen = (observable, data) -> { };
		// This observer registers another one from inside the notification.
		venue.app.addObserver((observable, data) -> venue.app.addObserver(screen));
		sync();
		assertEquals(3, venue.app.getOrderCount());
		assertTrue(venue.events.contains(TrayApplication.ORDERS_UPDATED));
	}

	@Test
	public void manyNewOrdersComeInOneRequestAndAFailedSyncKeepsOrders() throws Exception {
		for (int i = 0; i < 2; i++) {
			venue.server.addOrder(VENUE, new JSONObject("{itemsList: [{itemId: 'i4', name: 'Burger', price: '11.00', "
					+ "quantity: 1, category: 'Food'}]}"));
		}
		sync();
		// 3 sample + 2 new = 5 orders, all from one getOrders request with items already included,
		// so no detail requests.
		assertEquals(5, venue.app.getOrderCount());
		assertEquals(1, requests("getOrders"));
		assertEquals(0, requests("getOrderDetails"));
		assertNotNull(localOrder("1002").items.get(0).getName());

		// With the server stopped the sync fails: it keeps every order and sends no event.
		venue.server.stop();
		venue.events.clear();
		sync();
		assertEquals(5, venue.app.getOrderCount());
		assertTrue(venue.events.isEmpty());
	}
}
