package com.ixrobex.tray.pos;

import static com.ixrobex.tray.pos.Fixtures.VENUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.service.MonitorService;
import com.ixrobex.tray.pos.service.WorkIntent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.StarPrinter;
import standin.TrayServer;

/** Job 21: push messages handed to GCMIntentService as Google's service would hand them. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TrayServer server;
	private StarPrinter kitchen, front;
	private TrayApplication app;
	private ServiceController<MonitorService> monitor;
	private final List<Object> events = new CopyOnWriteArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		server = Fixtures.server();
		kitchen = new StarPrinter("127.0.0.2", tmp.newFolder());
		front = new StarPrinter("127.0.0.3", tmp.newFolder());
		kitchen.start();
		front.start();
		app = Fixtures.register(server, "d1", "Express", false);
		app.addObserver((o, data) -> events.add(data));
		assertTrue(app.loadPrinters());
	}

	@After
	public void tearDown() throws Exception {
		if (monitor != null) {
			Fixtures.stopMonitor(monitor);
		}
		kitchen.stop();
		front.stop();
		server.stop();
	}

	/** A push: an intent to GCMIntentService with the "message" extra, through GCMBaseIntentService. */
	private void push(String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
				.putExtra("from", "YOUR_GCM_SENDER_ID");
		if (message != null) {
			intent.putExtra("message", message);
		}
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create();
		service.get().onHandleIntent(intent);
		service.destroy();
	}

	private Order local(String id) {
		for (Order o : app.cloneOrders()) {
			if (o.orderId.equals(id)) {
				return o;
			}
		}
		return null;
	}

	@Test
	public void orderPushesAddPrintUpdateAndTimeOutOrders() throws Exception {
		String id = server.addOrder(VENUE, new JSONObject("{orderLocation: 'Table 5', itemsList: [{itemId: 'i4', "
				+ "name: 'Burger', price: '11.00', quantity: 1, category: 'Food'}]}")).getString("orderId");
		monitor = Fixtures.startMonitor("mLastOrdersUpdate");
		push("{messageType: 'placeOrder', orderId: '" + id + "', orderStatus: '0', itemsList: [{name: 'Burger'}]}");
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		Order order = local(id);
		assertEquals("Burger", order.items.get(0).getName());
		assertTrue(events.contains(TrayApplication.ORDERS_UPDATED));
		Fixtures.waitFor(() -> server.order(VENUE, id).getInt("printStatus") == 2, 30000);
		assertEquals(2, order.printStatus);
		assertEquals(1, kitchen.getJobs().size());

		push("{messageType: 'orderUpdated', orderId: '" + id + "', status: '2', staffId: 's2', staffName: ['Ben Cole']}");
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		assertEquals(2, order.status);
		assertEquals("Ben Cole", order.staffName);
		push("{messageType: 'orderTimeout', orderId: '" + id + "', orderStatus: '7'}");
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		assertEquals(7, order.status);

		app.requestPrintersUpdate = false;
		push("{messageType: 'printersUpdated'}");
		assertTrue(app.requestPrintersUpdate);
		push("{messageType: 'message', senderImage: 'images/s1.png'}");
		assertTrue(server.requests().contains("images/s1.png "));
	}

	@Test
	public void commandAndReceiptPushesPrintOnTheirPrinters() throws Exception {
		monitor = Fixtures.startMonitor("mLastOrdersUpdate");
		Fixtures.waitFor(() -> {
			for (Printer p : app.mPrinters) {
				if (!p.isOnline()) {
					return false;
				}
			}
			return true;
		}, 30000);
		push("{messageType: 'command', commandId: 3, commandParams: '{\"drawerId\": \"p2\"}'}");
		assertEquals(1, front.getDrawerKicks());
		push("{messageType: 'command', commandId: 1, commandParams: '{\"orderId\": \"1003\", \"errorReason\": \"No buns\"}'}");
		push("{messageType: 'command', commandId: 0, commandParams: '{\"orderId\": \"1001\"}'}");
		// 1002 is paid cash: its receipt opens the drawer
		push("{messageType: 'command', commandId: 2, commandParams: '{\"orderId\": \"1002\", \"drawers\": [\"p2\"]}'}");
		push("{messageType: 'printReceipt', tabId: 'T7', printers: ['p2']}");
		push("{messageType: 'printReceipt', orderId: '1003', printers: [{id: 'p2'}]}");

		assertTrue("error slip and order on the kitchen printer", kitchen.waitForJobs(2, 60000));
		assertTrue("drawer, two receipts and a tab on the front printer", front.waitForJobs(4, 60000));
		Fixtures.waitFor(() -> app.mPrintQueue.isEmpty(), 10000);
		assertEquals(2, front.getDrawerKicks());
		assertEquals(2, kitchen.getJobs().size());
		// Reprints and receipts leave the orders' print status on the server alone
		assertEquals(0, server.order(VENUE, "1001").getInt("printStatus"));
	}

	@Test
	public void pushesWithNothingToDoAreDroppedAndAnOrderlessPlaceOrderSyncs() throws Exception {
		for (String message : new String[] { null, "not json", "{orderId: '1001'}", "{messageType: 'userCheckIn'}",
				"{messageType: 'message'}", "{messageType: 'command', commandId: 9, commandParams: '{}'}" }) {
			push(message);
		}
		assertEquals(0, Fixtures.runStartedServices(WorkIntent.class));

		// Only new, accepted, ready and timed-out orders are taken
		push("{messageType: 'placeOrder', orderId: '1002', orderStatus: '5'}");
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		assertEquals(0, app.getOrderCount());

		// Without an order id, WorkIntent falls back to a full orders update
		push("{messageType: 'placeOrder'}");
		assertEquals(2, Fixtures.runStartedServices(WorkIntent.class));
		assertEquals(3, app.getOrderCount());
		assertFalse(app.mPrintQueue.isEmpty());
	}
}
