/*
 * Starts MonitorService against the venue fixture and waits on what its periodic passes change:
 * printers loaded and polled, heartbeats and staff reaching the server, orders synced, printed and
 * buzzed, and printer addresses corrected. Each pass runs only the tasks whose last-run fields are
 * due. startMonitor's arguments name the fields kept from running, and check() zeroes the printer
 * check's field so every poll gets a fresh check. Waits are long because the work happens on the
 * service's own threads and on the worker threads it starts.
 */
package com.ixrobex.tray.pos.service;

import static com.ixrobex.tray.pos.Fixtures.VENUE;
import static com.ixrobex.tray.pos.Fixtures.printer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.model.QueueItem;
import com.ixrobex.tray.pos.utils.WebServices;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** MonitorService's periodic passes. */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false).withSamplePrinters();

	/**
	 * True once both sample printers are loaded and each reports online.
	 */
	private boolean online() {
		return venue.app.mPrinters.size() == 2 && printer("p1").isOnline() && printer("p2").isOnline();
	}

	@Test
	public void passLoadsPrintersBeatsRefreshesStaffAndPrintsNewOrders() throws Exception {
		// No task is held back, so the first pass loads printers, sends heartbeats, refreshes
		// staff and asks for an orders update.
		venue.startMonitor();
		// At least two heartbeats: the venue's first, then the device's, as read below.
		Fixtures.waitFor(() -> online() && venue.app.staffList.size() == 3 && venue.server.heartbeats().size() >= 2, 30000);
		JSONObject venueBeat = venue.server.heartbeats().get(0), deviceBeat = venue.server.heartbeats().get(1);
		assertEquals("venue", venueBeat.getString("kind"));
		assertEquals("device", deviceBeat.getString("kind"));
		assertEquals("d1", deviceBeat.getString("deviceId"));
		assertEquals("Alice Baker", venue.app.staffList.get(0).getName());

		// The pass asked for an orders update; the new order 1001 is spooled and printed on the kitchen printer
		venue.events.clear();
		// The pass's orders update is a started WorkIntent; running it here performs the sync that
		// queues 1001.
		assertEquals(1, Fixtures.runStartedServices(WorkIntent.class));
		Order order = venue.app.cloneOrders().get(0);
		assertEquals("1001", order.orderId);
		Fixtures.waitFor(() -> venue.events.contains(TrayApplication.ORDERS_REFRESHED), 30000);
		// The local order, the server's copy and the empty queue all agree once the refresh event
		// has fired.
		assertEquals(2, order.printStatus);
		assertEquals(2, venue.server.order(VENUE, "1001").getInt("printStatus"));
		assertTrue(venue.app.mPrintQueue.isEmpty());
		assertEquals(1, venue.kitchen.getJobs().size());
		assertTrue(venue.front.getJobs().isEmpty());
	}

	@Test
	public void printerGoingOfflineIsReportedAfterThreeChecksAndOnlineAgain() throws Exception {
		venue.startMonitor();
		Fixtures.waitFor(this::online, 30000);
		venue.kitchen.setOffline(true);
		// Each pass checks the printers again once the check is due
		Fixtures.waitFor(() -> check(printer("p1").statusRetries >= 3), 30000);
		assertEquals(Printer.STATUS_ERROR, printer("p1").status);
		// the status reaches the server from its own thread
		Fixtures.waitFor(() -> printerOnServer("p1").getInt("status") == Printer.STATUS_ERROR, 10000);

		venue.kitchen.setOffline(false);
		Fixtures.waitFor(() -> check(printerOnServer("p1").getInt("status") == Printer.STATUS_ONLINE), 30000);
		// Coming back online clears the retry count.
		assertEquals(0, printer("p1").statusRetries);
	}

	/** Makes the printer check due at the next pass; gives done. */
	private boolean check(boolean done) {
		// A last-check time of 0 makes the check due on the next pass.
		ReflectionHelpers.setField(venue.monitor.get(), "mLastPrinterCheck", 0L);
		return done;
	}

	private JSONObject printerOnServer(String id) throws Exception {
		// Rereads the server's printer list on each step and returns null when the id is absent.
		for (int i = 0; i < venue.server.list(VENUE, "printers").length(); i++) {
			JSONObject p = venue.server.list(VENUE, "printers").getJSONObject(i);
			if (p.getString("id").equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** A receipt whose master order can't be read is not printed, so it stays queued for a retry. */
	@Test
	public void receiptWithoutItsMasterOrderStaysQueued() throws Exception {
		// The price "n/a" is what keeps the master order from being read.
		String master = venue.server.addOrder(VENUE, new JSONObject("{itemsList: [{itemId: 'i4', name: 'Burger', "
				+ "price: 'n/a', quantity: 1, category: 'Food'}]}")).getString("orderId");
		venue.loadPrintersAndTheirStatus();
		// Queued on the receipt printer as printTab queues a tab's order
		Order order = new Order(new JSONObject("{orderId: 'S1', orderStatus: '5', masterId: '" + master + "'}"));
		QueueItem job = new QueueItem(order, printer("p2"));
		order.printerQueue = new CopyOnWriteArrayList<QueueItem>(Arrays.asList(job));
		// Already marked queued, and skipServerStatusUpdate keeps the retry from reaching the
		// server.
		order.printStatus = 1;
		order.skipServerStatusUpdate = true;
		venue.app.mPrintQueue.add(order);
		// Sync and printer tasks are held, so the spooler only retries this queued job.
		venue.startMonitor("mLastOrdersUpdate", "mLastPrintersUpdate", "mLastPrinterCheck", "mLastPrinterIpAddressUpdate");
		// printTime set shows the job was tried; one retry, with the job and the order both still
		// queued and nothing printed.
		Fixtures.waitFor(() -> job.printTime > 0, 30000);
		assertEquals(1, job.retries);
		assertTrue(order.printerQueue.contains(job));
		assertTrue(venue.app.mPrintQueue.contains(order));
		assertEquals(1, order.printStatus);
		assertTrue(venue.front.getJobs().isEmpty());
	}

	/** Reporting a printer's status leaves its caller free while the server is slow to answer. */
	@Test
	public void printerStatusReportDoesNotHoldUpItsCaller() throws Exception {
		// Port 0 takes a free port; the socket accepts the connection but is never read, so a
		// blocking report would outlast the 5000 ms bound.
		try (ServerSocket silent = new ServerSocket(0)) { // takes the connection, never answers
			venue.app.mServerDomain = "http://localhost:" + silent.getLocalPort() + "/";
			long start = System.currentTimeMillis();
			venue.app.updatePrinterStatus(new Printer());
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

	@Test
	public void buzzerRingsForOrdersWaitingPastTheDelay() throws Exception {
		// Printed five minutes ago and still new: the kitchen printer's delay is 2 minutes, so 2 patterns
		venue.server.addOrder(VENUE, new JSONObject("{printStatus: 2, itemsList: [{itemId: 'i4', name: 'Burger', "
				+ "price: '11.00', quantity: 1, category: 'Food'}]}").put("createdTime",
						System.currentTimeMillis() - 300000));
		venue.app.loadPrinters();
		venue.app.runOrdersUpdate();
		// Clearing the queue removes the ticket, so the kitchen's first job is the buzzer alone.
		venue.app.mPrintQueue.clear();
		venue.startMonitor();
		assertTrue(venue.kitchen.waitForJobs(1, 30000));
		assertEquals(2, venue.kitchen.getJobs().get(0).count("buzzer"));
		// The front counter printer has no buzzer delay
		assertTrue(venue.front.getJobs().isEmpty());
	}

	@Test
	public void ipSyncTakesTheAddressTheSearchFindsForThePrintersMac() throws Exception {
		// The address search needs an interface with only loopback; the test is skipped without
		// one.
		Assume.assumeTrue("a namespace with only loopback", Fixtures.searchInterface(true));
		try {
			// Restarted so the kitchen printer answers the search broadcast.
			venue.kitchen.stop();
			venue.kitchen.setAnswerBroadcast(true);
			venue.kitchen.start();
			// The venue has the kitchen printer at an old address
			WebServices.postRequest("tray/venue/setPrinter", new JSONObject("{id: 'p1', ip: '127.0.0.9'}"), venue.app);
			// No status check here: a printer at a dead address takes 3 x 90 s to give up
			venue.startMonitor("mLastPrinterCheck");
			// The toast comes after the address is sent to the server
			Fixtures.waitFor(() -> "Adjusted printer IP address to 127.0.0.2".equals(ShadowToast.getTextOfLatestToast()), 60000);
			assertEquals("127.0.0.2", printerOnServer("p1").getString("ip"));
			assertEquals("127.0.0.2", printer("p1").ip);
		} finally {
			// Always restores the search interface, even when the test fails.
			Fixtures.searchInterface(false);
		}
	}
}
