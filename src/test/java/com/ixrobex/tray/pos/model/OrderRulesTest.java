/*
 * Runs the order model against the venue fixture's server, which the rule builds fresh for each
 * test. Each test either drives the app (the sync, printTab or printReport) or builds models
 * straight from the server's JSON, then compares the local objects, the server's copy and the
 * views produced. The helper remote() reads the server's side of an order and texts() flattens a
 * printed view to one string, so each outcome can be checked in a single assertion.
 */
package com.ixrobex.tray.pos.model;

import static com.ixrobex.tray.pos.Fixtures.localOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order rules the jobs rest on, through the code that uses them: state moves and remote
 * status in the sync, tab merge in printTab, payment sums and report buckets in printReport,
 * and the server's JSON read into each model class.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false);

	/**
	 * Joins the server order's values for the comma-separated keys with single spaces. opt gives
	 * null for an absent key, so that key shows as "null" rather than failing; for example
	 * "orderStatus,printStatus" gives "0 2".
	 */
	private String remote(String id, String keys) throws Exception {
		JSONObject o = venue.server.order(Fixtures.VENUE, id);
		String out = "";
		for (String key : keys.split(","))
			out += o.opt(key) + " ";
		return out.trim();
	}

	/** All the texts under a view, joined by "|". */
	static String texts(View v) {
		// Walks depth first: a TextView adds its text and a "|", a ViewGroup adds its children in
		// order, and any other view adds nothing; that is why the assertions look for values
		// framed as "|1002|".
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String out = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out += texts(((ViewGroup) v).getChildAt(i));
		return out;
	}

	@Test
	public void stateMovesAndRemoteStatusThroughTheSync() throws Exception {
		// The first sync brings in the three sample orders; the device has no printers loaded, so
		// none is queued.
		venue.app.runOrdersUpdate();
		assertEquals(3, venue.app.getOrderCount());
		// No printer takes them on this device: marked printed on the server
		assertEquals("0 2", remote("1001", "orderStatus,printStatus"));

		// Local moves only: they reach the server at the next sync, which the "2 0" and "4 3 Out
		// of stock" checks below confirm.
		localOrder("1001").nextPositiveState();
		localOrder("1003").nextNegativeState("Out of stock");
		// Another device times 1002 out and gives it to Ben
		Order other = new Order(venue.server.order(Fixtures.VENUE, "1002"));
		other.setRemoteStatus(Order.ORDER_STATUS_TIMEOUT, "Timed out");
		other.staffId = "s2";
		WebServices.orderStatusChanged(venue.app, other);

		venue.app.runOrdersUpdate();
		assertEquals("2 0", remote("1001", "orderStatus,lastStatus"));
		assertEquals("4 3 Out of stock", remote("1003", "orderStatus,lastStatus,errorReason"));
		Order timedOut = localOrder("1002");
		// The staff name is resolved from staffId s2 during the sync, since the pushed order only
		// set the id.
		assertEquals("7 2 Timed out s2 Ben Cole", timedOut.status + " " + timedOut.last_status + " "
				+ timedOut.errorReason + " " + timedOut.staffId + " " + timedOut.staffName);
		// A null parent inflates a new row; the status label shows the timeout along with the
		// previous state's text taken from last_status.
		View row = timedOut.updateView(venue.app, LayoutInflater.from(venue.app), null);
		assertEquals("Timed out (was Accepted)", ((TextView) row.findViewById(R.id.view_order_status)).getText());

		Order first = localOrder("1001");
		// From status 2, three positive steps end at 5 ("Done"), with last_status 3, the state it
		// left.
		for (int i = 0; i < 3; i++)
			first.nextPositiveState();
		assertEquals("5 3 Done", first.status + " " + first.last_status + " " + first.getStatusText());
		// Removed as ExpressActivity and OrderDialog remove it: off the device, then pushed
		venue.app.removeOrder(timedOut);
		timedOut.setRemovedState();
		WebServices.orderStatusChanged(venue.app, timedOut);
		venue.app.runOrdersUpdate();
		venue.app.runOrdersUpdate();
		// The Done state reached locally is pushed by the sync; the count of zero shows that
		// finished, rejected and removed orders all leave the device's list.
		assertEquals("5 3", remote("1001", "orderStatus,lastStatus"));
		assertEquals("6 7", remote("1002", "orderStatus,lastStatus"));
		assertEquals(0, venue.app.getOrderCount());
	}

	@Test
	public void tabOrdersMergeIntoOneReceipt() throws Exception {
		// Printers must load first: the receipt printer's id is taken from mPrinters and passed to
		// printTab.
		assertTrue(venue.app.loadPrinters());
		Printer receipt = null;
		for (Printer p : venue.app.mPrinters)
			if (p.isReceipt())
				receipt = p;
		// printTab queues its merged order from another thread, hence the wait for the queue to
		// hold exactly one order.
		venue.app.printTab("T7", null, receipt.id);
		Fixtures.waitFor(() -> venue.app.mPrintQueue.size() == 1, 5000);
		Order tab = venue.app.mPrintQueue.get(0);
		assertEquals("TAB T7 (0970, 0971)", tab.orderId);
		assertEquals(receipt, tab.printerQueue.get(0).printer);
		assertEquals("Tab T7 Alice Baker p2", tab.paymentType + " " + tab.staffName + " " + tab.assignedDrawer);
		// Worked from the two orders' items: 2 x Lemonade 6.00 + 1 x Burger 11.00 = 17.00 base,
		// 1.70 tax, 18.70 total; the 2.00 tip is kept apart from the total.
		assertEquals(17.0, tab.baseAmount, 0.001);
		assertEquals(1.70, tab.taxAmount, 0.001);
		assertEquals(18.70, tab.totalAmount, 0.001);
		assertEquals(2.0, tab.tipAmount, 0.001);
		// The credit payment amount equals the total without the tip (18.70, not 20.70).
		assertEquals(18.70, tab.getCreditPaymentAmount(), 0.001);
		String text = tab.println(receipt);
		assertTrue(text, text.contains("2 x Lemonade  6.00\n1 x Burger  11.00\n"));
		assertTrue(text, text.contains("Total: 18.70"));
	}

	@Test
	public void reportBucketsAndPaymentSums() throws Exception {
		// Closed into a tab after being done, without staff, paid 66 with tips for 50: payments scale by 45/60
		venue.server.addOrder(Fixtures.VENUE, new JSONObject("{'orderId':'X1','orderStatus':'10','lastStatus':'5','staffId':'0',"
				+ "'mode':'staff','itemsList':[{'name':'Steak','orderPrice':'40','category':'Food','categoryId':'c-food'}],"
				+ "'payments':[{'type':1,'amount':30,'tip':3},{'type':2,'amount':30,'tip':3}],"
				+ "'baseAmount':40,'taxAmount':5,'tipAmount':5,'totalAmount':50}"));
		// Status 4 is the rejected state, so X2 is bucketed with the other orders and shows as
		// "Rejected" with its 9.00.
		venue.server.addOrder(Fixtures.VENUE, new JSONObject("{'orderId':'X2','orderStatus':'4','totalAmount':9}"));
		final ArrayList<View> printed = new ArrayList<View>();
		// Captures each view printReport hands over instead of sending it to a device, so the
		// report's text can be read back.
		Printer printer = new Printer() {
			@Override
			public boolean printView(Context context, View view, boolean kickDrawer) {
				printed.add(view);
				return false;
			}
		};
		printer.printReport(venue.app, 0);
		// Two views: the report first, then the open tabs list.
		assertEquals(2, printed.size());
		View report = printed.get(0);
		String open = texts(report.findViewById(R.id.unpaid_rows));
		assertTrue(open, open.startsWith("1001|") && open.contains("|1002|") && open.contains("|1003|"));
		assertEquals("X2|||Rejected|9.00|", texts(report.findViewById(R.id.other_orders_rows)));
		String staff = texts(report.findViewById(R.id.report_rows));
		assertTrue(staff, staff.contains("-|") && staff.contains("Alice Baker|"));
		String totals = texts(report.findViewById(R.id.report_totals));
		assertTrue(totals, totals.contains("Totals:|") && totals.contains("|2|") && totals.contains("|65.75|")
				&& totals.contains("|6.50|"));
		String cash = texts(report.findViewById(R.id.cash_totals));
		// 22.50 is one 30.00 payment of X1 scaled by 45/60.
		assertTrue(cash, cash.contains("|22.50|") && cash.contains("|4.25|") && cash.contains("|-18.25|"));
		String categories = texts(report.findViewById(R.id.categories_totals));
		assertTrue(categories, categories.contains("|20.00|") && categories.contains("|32.50|"));
		String tabs = texts(printed.get(1));
		assertTrue(tabs, tabs.contains("T7|Alice Baker|Table 12|18.70|18.70|"));
	}

	@Test
	public void modelsReadTheServersJson() throws Exception {
		// The sync fills each Order from the server's JSON, the path under test here.
		venue.app.runOrdersUpdate();
		Order o = localOrder("1001");
		assertEquals("Table service, Table 4, 4821, self, Dana Ellis, Dana, [s1, s2], 30", o.serviceName + ", "
				+ o.orderLocation + ", " + o.userSessionCode + ", " + o.mode + ", " + o.recipient.getName() + ", "
				+ o.recipientNickname + ", " + o.tipEligibility + ", " + o.orderTimeout);
		Item lemonade = o.items.get(1);
		assertEquals("2 Lemonade Drinks c-drinks 6.0", lemonade.quantity + " " + lemonade.getName() + " "
				+ lemonade.getCategory() + " " + lemonade.categoryId + " " + lemonade.getOrderPrice());
		assertEquals(venue.server.order(Fixtures.VENUE, "1001").getLong("createdTime"),
				o.state_transitions[Order.ORDER_STATUS_NEW].getTime());
		assertEquals(23.35, o.totalAmount, 0.001);
		Payment card = o.payments.get(0);
		assertEquals("XXXX-XXXX-XXXX-4242 Dana", card.getRedactedCardNumber() + " " + card.getFirstName());
		// The payment amount leaves out the card tip: 20.35 + 3.00 tips = 23.35, the total payment
		// amount and the order total.
		assertEquals(20.35, o.getPaymentAmount(), 0.001);
		assertEquals(23.35, o.getTotalPaymentAmount(), 0.001);
		assertEquals(3.0, o.getCCTips(), 0.001);
		assertEquals(0.0, o.getCashPaymentAmount(), 0.001);
		Order cash = localOrder("1002");
		assertEquals(3.85, cash.getCashPaymentAmount(), 0.001);
		assertEquals(0.5, cash.getCashTips(), 0.001);
		assertEquals("3 2 Ben Cole", localOrder("1003").status + " " + localOrder("1003").last_status + " " + localOrder("1003").staffName);

		// Open tabs are read through Printer, which the report also uses for its second page.
		ArrayList<Tab> tabs = new Printer().loadOpenTabs(venue.app);
		assertEquals("T7 Alice Baker Table 12 18.7", tabs.get(0).getTabId() + " " + tabs.get(0).getStaffName() + " "
				+ tabs.get(0).getLocation() + " " + tabs.get(0).getBalanceAmount());

		JSONObject venueDeliveryTypes = new JSONObject(WebServices.getVenueDeliveryTypes(venue.app));
		// The third delivery type of the venue, read as status 1 and not selected.
		DeliveryTypes delivery = new DeliveryTypes(venueDeliveryTypes.getJSONArray("deliveryTypes").getJSONObject(2));
		assertEquals("Delivery 1 false", delivery.getName() + " " + delivery.getStatus() + " " + delivery.isSelected());
		delivery.setSelected(true);
		// Once selected, toJson writes status 0, so the written status follows the selection flag
		// rather than the value that was read.
		assertEquals(0, delivery.toJson().getInt("status"));

		// The third device of the venue is a sign that observes and has no delivery types.
		Device sign = new Device(venue.server.list(Fixtures.VENUE, "devices").getJSONObject(2));
		assertEquals("d3 Sign true 0", sign.getDeviceId() + " " + sign.type + " " + sign.observer + " "
				+ sign.getDeliveryTypes().size());
		// An order without a payments key keeps payments null, not an empty list.
		assertNull(new Order(new JSONObject("{'orderId':'9'}")).payments);
	}
}
