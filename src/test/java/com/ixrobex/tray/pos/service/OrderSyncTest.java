package com.ixrobex.tray.pos.service;

import static com.ixrobex.tray.pos.Fixtures.VENUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.Arrays;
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

/** Job 20: the order sync (WorkIntent command 0 -> TrayApplication.runOrdersUpdate). */
@RunWith(RobolectricTestRunner.class)
public class OrderSyncTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TrayServer server;
	private TrayApplication app;
	private final List<Object> events = new CopyOnWriteArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		server = Fixtures.server();
		app = Fixtures.register(server, "d1", "Express", false);
		app.addObserver((o, data) -> events.add(data));
		assertTrue(app.loadPrinters());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** WorkIntent with command 0, as MonitorService and updateOrders() start it. */
	private void sync() {
		Intent intent = new Intent(app, WorkIntent.class).putExtra(WorkIntent.COMMAND, WorkIntent.UPDATE_ORDERS);
		ServiceController<WorkIntent> service = Robolectric.buildService(WorkIntent.class, intent).create();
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

	private JSONObject remote(String id) throws Exception {
		return server.order(VENUE, id);
	}

	/** Another device of the venue changes an order's status (and staff) on the server. */
	private void changeOnServer(String id, int status, String staffId) throws Exception {
		Order o = new Order(remote(id));
		o.status = status;
		o.staffId = staffId;
		WebServices.orderStatusChanged(app, o);
	}

	private long requests(String path) {
		return server.requests().stream().filter(r -> r.startsWith("tray/venue/" + path + " ")).count();
	}

	@Test
	public void syncAddsRemovesAppliesAndPushesBack() throws Exception {
		sync();
		assertEquals(3, app.getOrderCount());
		assertEquals(2, local("1001").items.size());
		assertTrue(events.contains(TrayApplication.ORDERS_UPDATED));
		// The new order (Food and Drinks) goes to the kitchen printer only: Front counter is a receipt printer
		assertEquals(Arrays.asList(local("1001")), app.mPrintQueue);
		assertEquals(1, local("1001").printerQueue.size());
		assertEquals("p1", local("1001").printerQueue.get(0).printer.id);
		assertEquals(1, remote("1001").getInt("printStatus"));

		String added = server.addOrder(VENUE, new JSONObject("{orderLocation: 'Table 5', itemsList: [{itemId: 'i4', "
				+ "name: 'Burger', price: '11.00', quantity: 1, category: 'Food'}]}")).getString("orderId");
		changeOnServer("1001", 2, "s2");
		changeOnServer("1003", 5, null);
		local("1002").nextPositiveState();
		events.clear();
		sync();

		assertEquals("Burger", local(added).items.get(0).getName());
		assertTrue(app.mPrintQueue.contains(local(added)));
		assertNull(local("1003"));
		assertEquals(2, local("1001").status);
		assertEquals("Ben Cole", local("1001").staffName);
		assertEquals("3", remote("1002").getString("orderStatus"));
		assertEquals(Arrays.asList(TrayApplication.ORDERS_UPDATED), events);

		// The next sync reads the pushed status back: nothing to push or change
		long pushes = requests("orderStatusChanged");
		events.clear();
		sync();
		assertEquals(3, local("1002").status);
		assertEquals(pushes, requests("orderStatusChanged"));
		assertTrue(events.isEmpty());
	}

	@Test
	public void observerPrintsNothingAndTakesPrintStatusFromServer() throws Exception {
		app = Fixtures.register(server, "d4", "Monitor", true);
		sync();
		assertEquals(3, app.getOrderCount());
		assertTrue(app.mPrintQueue.isEmpty());
		assertEquals(0, remote("1001").getInt("printStatus"));

		// The printing device marks 1001 printed: only a refresh here
		Order printed = new Order(remote("1001"));
		printed.printStatus = 2;
		WebServices.updateOrder(app, printed);
		events.clear();
		sync();
		assertEquals(2, local("1001").printStatus);
		assertEquals(Arrays.asList(TrayApplication.ORDERS_REFRESHED), events);
	}

	@Test
	public void timedOutOrderPrintsErrorSlipOnItsCategoryPrinter() throws Exception {
		StarPrinter kitchen = new StarPrinter("127.0.0.2", tmp.newFolder());
		kitchen.start();
		try {
			sync();
			changeOnServer("1003", 7, null);
			sync();
			assertEquals(7, local("1003").status);
			assertEquals(3, local("1003").last_status);
			assertTrue("error slip on the kitchen printer", kitchen.waitForJobs(1, 20000));
			assertTrue(kitchen.lastJob().isRaster());
			Fixtures.waitFor(app.mPrinters.peek()::isOnline, 10000);
		} finally {
			kitchen.stop();
		}
	}

	@Test
	public void newOrdersWithoutPrinterAreMarkedPrintedAndAutoAccepted() throws Exception {
		String drinks = server.addOrder(VENUE, new JSONObject("{autoAccept: true, itemsList: [{itemId: 'i2', "
				+ "name: 'Lemonade', price: '3.00', quantity: 1, category: 'Drinks'}]}")).getString("orderId");
		String skipped = server.addOrder(VENUE, new JSONObject("{skipPrintOrder: true, itemsList: [{itemId: 'i4', "
				+ "name: 'Burger', price: '11.00', quantity: 1, category: 'Food'}]}")).getString("orderId");
		sync();
		for (String id : new String[] { drinks, skipped }) {
			assertEquals(2, local(id).printStatus);
			assertEquals(2, local(id).status);
			assertFalse(app.mPrintQueue.contains(local(id)));
			assertEquals(2, remote(id).getInt("printStatus"));
			assertEquals("2", remote(id).getString("orderStatus"));
		}
	}

	@Test
	public void manyNewOrdersComeInOneRequestAndAFailedSyncKeepsOrders() throws Exception {
		for (int i = 0; i < 2; i++) {
			server.addOrder(VENUE, new JSONObject("{itemsList: [{itemId: 'i4', name: 'Burger', price: '11.00', "
					+ "quantity: 1, category: 'Food'}]}"));
		}
		sync();
		assertEquals(5, app.getOrderCount());
		assertEquals(1, requests("getOrders"));
		assertEquals(0, requests("getOrderDetails"));
		assertNotNull(local("1002").items.get(0).getName());

		server.stop();
		events.clear();
		sync();
		assertEquals(5, app.getOrderCount());
		assertTrue(events.isEmpty());
	}
}
