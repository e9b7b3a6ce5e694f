/*
 * Exercises the model classes directly, with no activity. It parses a menu subsection with a saved
 * selection and writes it back, and parses delivery types and tips, whose percent getters return
 * fractions. Staff and printers are loaded from a fixture server, checked for name order and JSON
 * round trips, and updated in place after a server-side edit. It also covers Utils.parseDouble on
 * good and bad input, and the personality predicates driven by the saved preference.
 */
package com.ixrobex.tray.pos.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrobex.tray.lib.AdditionGroup;
import com.ixrobex.tray.lib.DeliveryTips;
import com.ixrobex.tray.pos.Fixtures;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.utils.Utils;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TrayServer;

/** The public model calls (menu and options, delivery types and tips, staff, printers). */
@RunWith(RobolectricTestRunner.class)
public class ModelCallsTest {

	/**
	 * Only m1 is a valid item: m2 has an unparsable price, m3 has no name, and m4's group has a
	 * bad type. Within m1, option o3 has a bad price, and o5 has a null price.
	 */
	static final String MENU = "{'subsection_name':'Mains','show':'Yes','contents':["
			+ "{'itemId':'m1','name':'Pizza','price':'10.00','option_groups':["
			+ " {'id':'g1','name':'Size','multi_Select':'1','maxAdditions':'1','requiredMinimum':1,'options':["
			+ "  {'id':'o1','name':'Small','price':'0','defaultAvailablity':0},{'id':'o2','name':'Large','price':'2.50'},"
			+ "  {'id':'o3','name':'Bad','price':'x'}]},"
			+ " {'id':'g2','name':'Extras','multi_Select':'0','options':[{'id':'o4','name':'Cheese','price':'1.25'},{'id':'o5','name':'Basil','price':null}]}]},"
			+ "{'itemId':'m2','name':'Soup','price':'abc'},{'itemId':'m3','price':'4'},"
			+ "{'itemId':'m4','name':'Salad','option_groups':[{'multi_Select':'2','options':[]}]}]}";

	/** A menu subsection with its items and options, a saved selection applied, toJson read back. */
	@Test
	public void menuAndOptionsParseAndWriteBack() throws Exception {
		Subsection plain = new Subsection(new JSONObject(MENU), null);
		// Bad price, no name and a bad option group type each drop only that item
		assertEquals(1, plain.items.size());
		Item pizza = plain.items.get(0);
		AdditionGroup size = pizza.optionGroups.get(0);
		// Option o3, priced 'x', is dropped, leaving Small and Large.
		assertEquals(2, size.getAdditions().size());
		assertEquals(1, size.getMaxAdditions());
		// An option whose price is null is kept, at no charge
		assertEquals(2, pizza.optionGroups.get(1).getAdditions().size());
		assertEquals(0.0, pizza.optionGroups.get(1).getAdditions().get(1).price, 0.001);
		// With nothing saved, the options text names Small and the order price is just the 10.00
		// base.
		assertEquals("Small", pizza.getOptionsText());
		assertEquals(10.0, pizza.getOrderPrice(), 0.001);

		HashMap<String, JSONObject> saved = new HashMap<String, JSONObject>();
		saved.put("m1", new JSONObject("{'quantity':2,'specialInstructions':'No basil','options':"
				+ "[{'optionGroupId':'g1','options':[{'optionId':'o2','selected':true}]}]}"));
		Subsection chosen = new Subsection(new JSONObject(MENU), saved);
		pizza = chosen.items.get(0);
		assertEquals("Large", pizza.getOptionsText());
		// The saved quantity of 2 times 10.00 plus 2.50 for Large gives 25.0.
		assertEquals(25.0, pizza.getOrderPrice(), 0.001);

		JSONObject json = chosen.toJson();
		assertEquals("Mains", json.getString("subsection_name"));
		JSONObject itemJson = json.getJSONArray("contents").getJSONObject(0);
		JSONObject g1 = itemJson.getJSONArray("options").getJSONObject(0);
		assertEquals("g1", g1.getString("optionGroupId"));
		// The unselected option is written with only its id, while the selected Large carries its
		// price as 2.5.
		assertEquals("{\"optionId\":\"o1\"}", g1.getJSONArray("options").get(0).toString());
		assertEquals("2.5", g1.getJSONArray("options").getJSONObject(1).getString("price"));

		// The written selection restores the same choice on a fresh menu
		saved.put("m1", itemJson);
		// Feeding the written item JSON back as the saved selection must restore Large, the
		// quantity and the instructions.
		pizza = new Subsection(new JSONObject(MENU), saved).items.get(0);
		assertEquals("Large", pizza.getOptionsText());
		assertEquals(2, pizza.quantity);
		assertEquals("No basil", pizza.specialInstructions);
		// A subsection whose show is 'No' parses with show false.
		assertFalse(new Subsection(new JSONObject("{'show':'No'}"), null).show);
	}

	/** Lib.DeliveryTypes with its tips; percent getters give fractions. */
	@Test
	public void deliveryTypesAndTipsWithPercentGetters() throws Exception {
		com.ixrobex.tray.lib.DeliveryTypes type = new com.ixrobex.tray.lib.DeliveryTypes("http://h/",
				new JSONObject("{'index':2,'deliveryTypeMasterStatus':'0','deliveryTypeMasterName':'Table service',"
						+ "'typeId':'dt1','imagePath':'img/t.png','giftService':'0','userFeePercentage':'5',"
						+ "'userFeeFixed':'1.5','venueFeePercentage':'','venueTaxPercent':'8','locationName':'Table',"
						+ "'locationDetails':['T1','T2'],'pastLocations':[],'tips':[{'tip_low':'10','tip_medium':'15',"
						+ "'tip_medium_default':true,'orderFeePercentage':'10','orderMinimum':'12'},"
						+ "{'tip_low':'bad','tip_high':'30'}]}"));
		assertEquals("Table service", type.getName());
		// The image path is appended to the base URL given to the constructor.
		assertEquals("http://h/img/t.png", type.getImagePath());
		assertTrue(type.isGiftService());
		// Percent strings become fractions, so '5' gives 0.05 and '8' gives 0.08, and an empty
		// venue fee gives 0.
		assertEquals(0.05, type.getUserFeePercentage(), 1e-9);
		assertEquals(1.5, type.getUserFeeFixed(), 1e-9);
		assertEquals(0.0, type.getVenueFeePercentage(), 1e-9);
		assertEquals(0.08, type.getVenueTaxPercent(), 1e-9);
		assertEquals("Table", type.getLocationName());
		assertEquals("[T1, T2]", type.getLocations().toString());
		assertEquals(0, type.pastAddresses.size());
		assertEquals(2, type.getTipsList().size());
		DeliveryTips tips = type.getTipsList().get(0);
		assertEquals(15.0, tips.getTipMedium(), 1e-9);
		assertTrue(tips.isTipMediumDefault());
		assertEquals(0.10, tips.getOrderFeePercentage(), 1e-9);
		assertEquals(12.0, tips.getOrderMinimum(), 1e-9);
		// A bad amount stops that entry's parsing: what follows keeps its default
		assertEquals(0.0, type.getTipsList().get(1).getTipHigh(), 1e-9);
		// Without pastLocations in the JSON, pastAddresses stays null rather than becoming empty.
		assertNull(new com.ixrobex.tray.lib.DeliveryTypes("", new JSONObject("{'giftService':'FALSE'}")).pastAddresses);
	}

	/** Staff and printers from the server, their JSON round trips, name order, update(); parseDouble; personalities. */
	@Test
	public void staffPrintersParseDoubleAndPersonalities() throws Exception {
		TrayServer server = Fixtures.server();
		try {
			TrayApplication app = Fixtures.register(server, "d1", "Express", false);
			JSONObject newcomer = new JSONObject("{'name':'Aaron Zed','visible':0,'deliveryTypes':[]}");
			// A hidden newcomer is posted first, so the reloaded list grows to four and must come
			// back sorted by name.
			WebServices.postRequest("tray/venue/setStaff", newcomer, app);
			app.updateStaff();
			Fixtures.waitFor(() -> app.staffList.size() == 4, 5000);
			String names = "";
			for (Staff s : app.staffList)
				names += s.getName() + (s.isVisible() ? "" : " (hidden)") + ", ";
			assertEquals("Aaron Zed, Alice Baker, Ben Cole, Cara Dunn (hidden), ", names);
			// In name order Ben Cole is the third entry; his selected first delivery type must
			// survive toJSON and the Staff constructor.
			Staff ben = app.staffList.get(2);
			Staff copy = new Staff(ben.toJSON());
			assertEquals("s2", copy.getId());
			assertTrue(copy.isVisible());
			assertTrue(copy.deliveryTypes.get(0).isSelected());
			assertFalse(copy.deliveryTypes.get(1).isSelected());

			assertTrue(app.loadPrinters());
			assertEquals(2, app.mPrinters.size());
			// peek gives the first printer, Kitchen, whose JSON is read back into a new Printer to
			// check each field.
			Printer kitchen = app.mPrinters.peek();
			Printer again = new Printer(kitchen.toJson());
			// Categories are the server's: toJson leaves them out
			assertEquals("Kitchen|127.0.0.2|Star|TCP|null|true|2.0|1|false",
					again.name + "|" + again.ip + "|" + again.type + "|" + again.portType + "|" + again.categories + "|"
							+ again.ringBuzzer + "|" + again.buzzerDelay + "|" + again.copies + "|" + again.isReceipt());
			// Edited on the server: the same instance takes the new settings and keeps its own status,
			// which a device that is not an observer sends back
			again.name = "Hot line";
			WebServices.postRequest("tray/venue/setPrinter", again.toJson(), app);
			kitchen.status = Printer.STATUS_ONLINE;
			assertTrue(app.loadPrinters());
			// Reloading after the edit must update the same Printer object, not replace it.
			assertSame(kitchen, app.mPrinters.peek());
			assertEquals("Hot line [Food]", kitchen.name + " " + kitchen.categories);
			assertEquals(Printer.STATUS_ONLINE, kitchen.status);
			JSONObject stored = server.list(Fixtures.VENUE, "printers").getJSONObject(0);
			// The status set locally is what the server stored after the reload.
			assertEquals(Printer.STATUS_ONLINE, stored.getInt("status"));
		} finally {
			server.stop();
		}

		assertEquals(2.5, Utils.parseDouble("2.50"), 1e-9);
		// Thousands separators are accepted, so "1,234.5" parses to 1234.5.
		assertEquals(1234.5, Utils.parseDouble("1,234.5"), 1e-9);
		// Both a non-number and null must throw NumberFormatException.
		for (String bad : new String[] { "abc", null }) {
			try {
				Utils.parseDouble(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}

		TrayApplication app = Fixtures.app();
		String[] types = { "Express", "POS", "Sign", "Monitor", "Console" };
		// For each saved personality, exactly the matching predicate is true and the other four
		// are false.
		for (String type : types) {
			com.ixrobex.tray.lib.Utilities.savePref(app, com.ixrobex.tray.pos.R.string.config_personality_type, type);
			boolean[] is = { Utils.isPersonalityExpress(app), Utils.isPersonalityPOS(app), Utils.isPersonalitySign(app),
					Utils.isPersonalityMonitor(app), Utils.isPersonalityConsole(app) };
			for (int i = 0; i < types.length; i++)
				assertEquals(type + " as " + types[i], types[i].equals(type), is[i]);
		}
	}
}
