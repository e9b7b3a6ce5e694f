/*
 * Drives GCMIntentService with push intents built the way the platform's receiver delivers them,
 * and checks what each message type leads to. Order pushes start one WorkIntent that syncs the
 * order locally, marks it printed on the server and prints it on the kitchen printer. Command and
 * receipt pushes print or kick drawers on the printers they name. Pushes with nothing to act on
 * start no work at all. Every test needs the venue's printers loaded first, and the Venue rule
 * supplies the app, server, printers and event record that the tests share.
 */
package com.ixrobex.tray.pos;

import static com.ixrobex.tray.pos.Fixtures.VENUE;
import static com.ixrobex.tray.pos.Fixtures.localOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.service.WorkIntent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push messages handed to GCMIntentService as Google's service would hand them. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false).withSamplePrinters();

	@Before
	public void setUp() throws Exception {
		// The printers must load before any push, or the print jobs that pushes create would have
		// no printer to go to.
		assertTrue(venue.app.loadPrinters());
	}

	/** A push: an intent to GCMIntentService with the "message" extra, through GCMBaseIntentService. */
	private void push(String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(venue.app, GCMIntentService.class)
				.putExtra("from", "YOUR_GCM_SENDER_ID");
		// A null message leaves the extra out entirely, which lets the drop test send an intent
		// with no message at all.
		if (message != null) {
			intent.putExtra("message", message);
		}
		Fixtures.runService(GCMIntentService.class, intent);
	}

	@Test
	public void orderPushesAddPrintUpdateAndTimeOutOrders() throws Exception {
		String id = venue.server.addOrder(VENUE, new JSONObject("{orderLocation: 'Table 5', itemsList: [{itemId: 'i4', "
				+ "name: 'Burger', price: '11.00', quantity: 1, category: 'Food'}]}")).getString("orderId");
		// The monitor has to run for the order to print; the test then waits up to 30 seconds for
		// the server to report printStatus 2.
		venue.startMonitor("mLastOrdersUpdate");
		push("{messageType: 'placeOrder', orderId: '" + id + "', orderStatus: '0', itemsList: [{name: 'Burger'}]}");
		// Each order push starts exactly one WorkIntent, which runStartedServices runs and counts
		// here.
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		Order order = localOrder(id);
		assertEquals("Burger", order.items.get(0).getName());
		assertTrue(venue.events.contains(TrayApplication.ORDERS_UPDATED));
		Fixtures.waitFor(() -> venue.server.order(VENUE, id).getInt("printStatus") == 2, 30000);
		assertEquals(2, order.printStatus);
		assertEquals(1, venue.kitchen.getJobs().size());

		// The same Order object read earlier sees the new status and staff name, so the local
		// order is updated in place rather than replaced.
		push("{messageType: 'orderUpdated', orderId: '" + id + "', status: '2', staffId: 's2', staffName: ['Ben Cole']}");
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		assertEquals(2, order.status);
		assertEquals("Ben Cole", order.staffName);
		// A timeout with orderStatus 7 sets the status and adds a second kitchen job, which makes
		// two jobs in all.
		push("{messageType: 'orderTimeout', orderId: '" + id + "', orderStatus: '7'}");
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		assertEquals(7, order.status);
		assertTrue("a \"Timed out\" slip on the kitchen printer", venue.kitchen.waitForJobs(2, 60000));

		// The flag is cleared first so that the assertion after the push proves the push itself
		// set it.
		venue.app.requestPrintersUpdate = false;
		push("{messageType: 'printersUpdated'}");
		assertTrue(venue.app.requestPrintersUpdate);
		push("{messageType: 'message', senderImage: 'images/s1.png'}");
		// A message push with a sender image makes the app request that image from the server.
		assertTrue(venue.server.requests().contains("images/s1.png "));
	}

	@Test
	public void commandAndReceiptPushesPrintOnTheirPrinters() throws Exception {
		venue.startMonitor("mLastOrdersUpdate");
		// This waits for every printer to come online so that the command pushes below can reach
		// them.
		Fixtures.waitFor(() -> {
			for (Printer p : venue.app.mPrinters) {
				if (!p.isOnline()) {
					return false;
				}
			}
			return true;
		}, 30000);
		// Command 3 kicks the drawer of printer p2 right away, so the count can be checked without
		// waiting.
		push("{messageType: 'command', commandId: 3, commandParams: '{\"drawerId\": \"p2\"}'}");
		assertEquals(1, venue.front.getDrawerKicks());
		// Command 1 prints an error slip and command 0 reprints an order, both on the kitchen
		// printer. Command 2 prints a receipt on the front printer.
		push("{messageType: 'command', commandId: 1, commandParams: '{\"orderId\": \"1003\", \"errorReason\": \"No buns\"}'}");
		push("{messageType: 'command', commandId: 0, commandParams: '{\"orderId\": \"1001\"}'}");
		// 1002 is paid cash: its receipt opens the drawer
		push("{messageType: 'command', commandId: 2, commandParams: '{\"orderId\": \"1002\", \"drawers\": [\"p2\"]}'}");
		// The printers list is accepted either as plain ids or as objects with an id field.
		push("{messageType: 'printReceipt', tabId: 'T7', printers: ['p2']}");
		push("{messageType: 'printReceipt', orderId: '1003', printers: [{id: 'p2'}]}");

		// Kitchen gets the error slip and the reprint, which is 2 jobs. Front gets the drawer
		// kick, the receipt for 1002, the tab T7 and the receipt for 1003, which is 4 jobs.
		assertTrue("error slip and order on the kitchen printer", venue.kitchen.waitForJobs(2, 60000));
		assertTrue("drawer, two receipts and a tab on the front printer", venue.front.waitForJobs(4, 60000));
		// The print queue must drain before the jobs are counted. The two drawer kicks come from
		// command 3 and from the cash receipt.
		Fixtures.waitFor(() -> venue.app.mPrintQueue.isEmpty(), 10000);
		assertEquals(2, venue.front.getDrawerKicks());
		assertEquals(2, venue.kitchen.getJobs().size());
		// Reprints and receipts leave the orders' print status on the server alone
		assertEquals(0, venue.server.order(VENUE, "1001").getInt("printStatus"));
	}

	@Test
	public void pushesWithNothingToDoAreDroppedAndAnOrderlessPlaceOrderSyncs() throws Exception {
		// Each message lacks what it needs: none at all, text that won't parse, no type, a type
		// with no handler, no image, an unknown command id, or a command without params.
		for (String message : new String[] { null, "not json", "{orderId: '1001'}", "{messageType: 'userCheckIn'}",
				"{messageType: 'message'}", "{messageType: 'command', commandId: 9, commandParams: '{}'}",
				"{messageType: 'command', commandId: 0}" }) {
			push(message);
		}
		assertEquals(0, Fixtures.runStartedServices(WorkIntent.class));

		// Only new, accepted, ready and timed-out orders are taken
		push("{messageType: 'placeOrder', orderId: '1002', orderStatus: '5'}");
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		assertEquals(0, venue.app.getOrderCount());

		// Without an order id, WorkIntent falls back to a full orders update
		push("{messageType: 'placeOrder'}");
		assertEquals(2, Fixtures.runStartedServices(WorkIntent.class));
		// The full update brings in the server's three orders and queues them for printing.
		assertEquals(3, venue.app.getOrderCount());
		assertFalse(venue.app.mPrintQueue.isEmpty());
	}
}
