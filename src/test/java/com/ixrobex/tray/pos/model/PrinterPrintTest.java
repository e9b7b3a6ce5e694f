/*
 * Sends real print jobs through the app and reads them back from the StarPrinter instances,
 * checking which printer gets which job, what its pages hold and which drawer, buzzer and cut
 * commands come with it. New-order tickets are routed by item category, receipts and their payment
 * slips go to the receipt printer, and error slips go to the order printers. Printer status is
 * read back after faults are toggled on the printer side. Every test needs the sample printers
 * loaded and their status read first, which setUp does; tests that rely on queued printing start
 * the spooler after their jobs exist.
 */
package com.ixrobex.tray.pos.model;

import static com.ixrobex.tray.pos.Fixtures.printer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.utils.WebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StarPrinter;

/**
 * Printing on the stand-in printers (Kitchen p1 127.0.0.2 takes Food, Front counter p2
 * 127.0.0.3 is the receipt printer), jobs spooled by the app's MonitorService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterPrintTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false).withSamplePrinters();

	@Before
	public void setUp() throws Exception {
		// Loads the sample printers and reads their status, so each printer starts online before
		// any job is sent.
		venue.loadPrintersAndTheirStatus();
	}

	/** Starts MonitorService for its print spooler (its other periodic tasks not due). */
	private void spooler() {
		// The named last-run fields are the tasks kept from running, leaving only the spooling of
		// mPrintQueue active.
		venue.startMonitor("mLastOrdersUpdate", "mLastStaffUpdate", "mLastHeartbeat", "mLastPrintersUpdate",
				"mLastPrinterIpAddressUpdate", "mLastPrinterCheck", "mLastOrderTimersUpdate");
	}

	/**
	 * A real raster print: a 576-dot-wide first page with more than 2000 black dots, so it is not
	 * blank, and a non-empty PNG rendering.
	 */
	private static void assertPrinted(StarPrinter.Job job) {
		assertTrue(job.toString(), job.isRaster());
		assertEquals(576, job.pages.get(0).width);
		assertTrue(job.pages.get(0).blackDots() > 2000);
		assertTrue(job.png().length() > 0);
	}

	@Test
	public void newOrderTicketsGoToThePrintersOfTheirItemsCategories() throws Exception {
		// A "text" printer for drinks, saved (online) as PrinterDialog saves printers: copies left empty
		StarPrinter bar = venue.startPrinter("127.0.0.4");
		// Registered on the server before loadPrinters, so it is in mPrinters when the sync routes
		// tickets by category.
		WebServices.postRequest("tray/venue/setPrinter", new JSONObject("{name:'Bar', type:'text', port:'TCP',"
				+ " ip:'127.0.0.4', categories:['Drinks'], status:1}"), venue.app);
		assertTrue(venue.app.loadPrinters());
		spooler();

		// The sync queues the new order 1001; the spooler started above prints it.
		venue.app.runOrdersUpdate();

		assertTrue(venue.kitchen.waitForJobs(1, 20000));
		assertTrue(bar.waitForJobs(1, 20000));
		// The queue empties only after every printer of the order has taken its job.
		Fixtures.waitFor(() -> venue.app.mPrintQueue.isEmpty(), 10000);
		assertEquals(1, venue.kitchen.getJobs().size());
		assertEquals(1, bar.getJobs().size());
		assertPrinted(venue.kitchen.getJobs().get(0));
		assertEquals(2, venue.kitchen.getBuzzers()); // Kitchen rings its buzzer with each ticket
		assertEquals(0, venue.front.getJobs().size()); // receipt printers get no tickets
		String text = bar.getJobs().get(0).text;
		// A text printer gets plain text, so the ticket can be read directly: the header, the
		// service and location, and the Drinks line.
		assertTrue(text, text.contains("ORDER 1001") && text.contains("Table service, Table 4") && text.contains("2 x Lemonade"));
		// The bar ticket carries only the items of its own categories.
		assertFalse(text, text.contains("Fish"));
		// the printed status reaches the server from a worker thread
		Fixtures.waitFor(() -> venue.server.order(Fixtures.VENUE, "1001").getInt("printStatus") == 2, 10000);
	}

	@Test
	public void receiptPrintsOneSlipPerPaymentAndKicksTheDrawerForCash() throws Exception {
		// Worked totals: 6.10 cash + 6.00 card + 1.00 tip = 13.10 total, on a 11.00 base with 1.10
		// tax.
		JSONObject order = venue.server.addOrder(Fixtures.VENUE, new JSONObject("{orderStatus:'5', serviceName:'Pickup',"
				+ " orderLocation:'Counter', mode:'staff', itemsList:[{itemId:'i4', name:'Burger', price:'11.00', quantity:1,"
				+ " orderPrice:'11.00', category:'Food'}], payments:[{type:1, amount:6.1, tip:1},"
				+ " {type:2, amount:6, tip:0, firstName:'Dana', lastName:'Ellis', redactedCardNumber:'XXXX-4242'}],"
				+ " baseAmount:11, taxAmount:1.1, tipAmount:1, totalAmount:13.1}"));
		spooler();

		// The receipt goes only to the printer listed, the front counter.
		venue.app.printReceipt(order.getString("orderId"), new JSONArray("[{id:'p2'}]"), new JSONArray("['p2']"));

		assertTrue(venue.front.waitForJobs(1, 20000));
		StarPrinter.Job job = venue.front.getJobs().get(0);
		assertPrinted(job);
		assertEquals(3, job.pages.size()); // the receipt, then a slip for each payment
		assertEquals(2, job.count("drawer")); // with the receipt and with the cash slip
		assertEquals(0, venue.kitchen.getJobs().size());
		Fixtures.waitFor(() -> venue.app.mPrintQueue.isEmpty(), 10000);
		// A receipt leaves the order's printStatus at 0 on the server; only tickets mark an order
		// printed.
		assertEquals(0, venue.server.order(Fixtures.VENUE, order.getString("orderId")).getInt("printStatus"));
	}

	@Test
	public void orderErrorSlipGoesToTheOrderPrinters() throws Exception {
		// Called directly, without a sync, so the slip reaches the printer without the spooler
		// running.
		venue.app.printOrderError("1003", "Out of stock");

		assertTrue(venue.kitchen.waitForJobs(1, 20000));
		assertPrinted(venue.kitchen.getJobs().get(0));
		assertEquals(0, venue.front.getJobs().size());
	}

	@Test
	public void sampleBuzzerDrawerAndReset() throws Exception {
		// The raster sample also kicks the drawer once.
		printer("p2").printRasterSample(venue.app);
		assertTrue(venue.front.waitForJobs(1, 20000));
		assertPrinted(venue.front.getJobs().get(0));
		assertEquals(1, venue.front.getJobs().get(0).count("drawer"));

		// Two rings of a single pattern each: the job holds two "buzzer 1 3 1" commands.
		printer("p1").ringBuzzer(venue.app, 1, 3, 2);
		assertEquals(2, venue.kitchen.getJobs().get(0).count("buzzer 1 3 1"));
		venue.app.kickDrawer("p2");
		// Two kicks: one from the sample and one from kickDrawer.
		assertEquals(2, venue.front.getDrawerKicks());
		// With no fault on the printer, reset returns false; below it returns true while a fault
		// is present.
		assertFalse(printer("p1").reset(venue.app));
		// Reset sends a cancel and then a job holding a single cut.
		assertEquals(1, venue.kitchen.getCancels());
		assertEquals(1, venue.kitchen.getJobs().get(1).count("cut"));
	}

	@Test
	public void statusFollowsThePrinterOfflineAndBackWithItsError() throws Exception {
		Printer p1 = printer("p1");
		assertTrue(p1.isOnline());

		venue.kitchen.setOffline(true);
		Order order = new Order(WebServices.getOrderDetails(venue.app, "1001"));
		// print returns true when the job did not go out.
		assertTrue(p1.print(venue.app, order, venue.app.venueProfileName, venue.app.venueProfileAddress, false)); // not printed
		assertEquals(0, venue.kitchen.getJobs().size());
		// The failed job alone does not change status; updateStatus polls the printer and records
		// the error and its message.
		p1.updateStatus(venue.app);
		assertEquals(Printer.STATUS_ERROR, p1.status);
		assertEquals("Printer unreachable", p1.getErrorMessage());

		venue.kitchen.setOffline(false);
		p1.updateStatus(venue.app);
		assertTrue(p1.isOnline());

		// Cover open and paper out come back after the job, as errors with their own message
		venue.kitchen.setCoverOpen(true);
		assertTrue(p1.reset(venue.app));
		assertEquals(Printer.STATUS_ERROR, p1.status);
		assertEquals("Printer cover open", p1.getErrorMessage());
		venue.kitchen.setCoverOpen(false);
		venue.front.setPaperEmpty(true);
		assertTrue(printer("p2").reset(venue.app));
		assertEquals("Receipt paper empty", printer("p2").getErrorMessage());
	}
}
