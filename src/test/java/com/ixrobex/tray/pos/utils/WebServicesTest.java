/*
 * Registers device d1 with a TrayServer from Fixtures, then checks WebServices against it: a
 * compact fetch brings three orders and sends venue, device and saved oAuth code, a threaded order
 * update reaches the server, and refused, unknown, unauthorised or unreachable calls each give
 * null.
 */
package com.ixrobex.tray.pos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Order;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TrayServer;

/** WebServices against the stand-in server: real requests, their identity, and the failures that give null. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

	@Test
	public void requestsAndFailuresGivingNull() throws Exception {
		TrayServer server = Fixtures.server();
		TrayApplication app = Fixtures.register(server, "d1", "Express", false);
		String oAuth = Utilities.loadPref(app, R.string.config_oauth_code, null);
		try {
			JSONObject orders = WebServices.getOrdersCompact(Fixtures.VENUE, app);
			assertEquals(3, orders.getJSONArray("orders").length());
			List<String> requests = server.requests();
			// Each recorded request is a first token, a space, then the JSON body; the regex
			// strips that token so the body parses.
			JSONObject sent = new JSONObject(requests.get(requests.size() - 1).replaceFirst("^\\S+ ", ""));
			assertEquals("100 d1 " + oAuth, sent.get("venueId") + " " + sent.get("deviceId") + " " + sent.get("oAuthCode"));

			// The *Thread variant sends the same off the calling thread
			final Order order = new Order(WebServices.getOrderDetails(app, "1001"));
			order.printStatus = 2;
			order.staffId = "s1";
			WebServices.updateOrderThread(app, order);
			// updateOrderThread returns before its request is done, so the test polls the server's
			// copy of order 1001 instead of reading it at once.
			Fixtures.waitFor(() -> server.order(Fixtures.VENUE, "1001").getInt("printStatus") == 2, 5000);
			assertEquals("Alice Baker", server.order(Fixtures.VENUE, "1001").getString("staffName"));

			// Answers that are not success: refused command, unknown path, bad oAuth code
			assertNull(WebServices.sendPOSCommand(app, Fixtures.VENUE, 9, new JSONObject()));
			// Command 0 succeeds, so the null for command 9 comes from the server refusing it and
			// not from every command failing.
			assertTrue(WebServices.sendPOSCommand(app, Fixtures.VENUE, 0, new JSONObject().put("orderId", "1001")) != null);
			assertNull(WebServices.postRequest("tray/venue/noSuchCall", new JSONObject(), app));
			// Replacing the saved code makes later calls unauthorised, which is why the checks
			// that need the registered code run first.
			Utilities.savePref(app, R.string.config_oauth_code, "stale");
			assertNull(WebServices.getOrdersCompact(Fixtures.VENUE, app));
			assertNull(WebServices.fetchImage(app.mServerDomain + "no/image.png", false));
		} finally {
			server.stop();
		}
		// These run after stop(), with nothing answering, so they cover the connection-failure
		// path.
		assertNull(WebServices.getPastOrders(app, Fixtures.VENUE, 0, 1));
		assertNull(WebServices.getPrinters(app));
	}
}
