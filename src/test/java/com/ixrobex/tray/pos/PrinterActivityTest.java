package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixrobex.tray.pos.dialog.PrinterDialog;
import com.ixrobex.tray.pos.model.Printer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StarPrinter;

/** PrinterActivity and PrinterDialog against the stand-in server and printers. */
@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d2", "POS", false);

	/**
	 * Started before each test at the Kitchen printer's address; the print tests check its job
	 * log.
	 */
	private StarPrinter kitchen;

	@Before
	public void setUp() throws Exception {
		kitchen = venue.startPrinter("127.0.0.2");
	}

	/** Opens PrinterActivity; its printers come as MonitorService loads them on updatePrinters(). */
	private PrinterActivity open() throws Exception {
		PrinterActivity activity = Robolectric.buildActivity(PrinterActivity.class).setup().get();
		// Opening the activity asks for a printer update. Loading here does that work directly,
		// and the list is then awaited until it shows the two printers.
		assertTrue(venue.app.requestPrintersUpdate);
		assertTrue(venue.app.loadPrinters());
		Fixtures.waitFor(() -> list(activity).getCount() == 2, 5000);
		return activity;
	}

	private static ListAdapter list(PrinterActivity activity) {
		return ((ListView) activity.findViewById(R.id.printerListView)).getAdapter();
	}

	private static View row(PrinterActivity activity, String name) {
		ListAdapter adapter = list(activity);
		// getView builds a fresh row for the named printer so that clicks on its edit and delete
		// views reach the adapter. A missing name fails the test.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Printer) adapter.getItem(i)).name.equals(name))
				return adapter.getView(i, null, (ListView) activity.findViewById(R.id.printerListView));
		}
		throw new AssertionError(name + " not listed");
	}

	private JSONObject onServer(String name) throws Exception {
		// Reads the server's current printer list and returns null when no printer has the name,
		// which is how deletion is checked.
		JSONArray printers = venue.server.list(Fixtures.VENUE, "printers");
		for (int i = 0; i < printers.length(); i++) {
			if (printers.getJSONObject(i).getString("name").equals(name))
				return printers.getJSONObject(i);
		}
		return null;
	}

	private static PrinterDialog edit(PrinterActivity activity, String name) {
		row(activity, name).findViewById(R.id.edit_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PrinterDialog);
		return (PrinterDialog) dialog;
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String text(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	/** Add opens the search; "New..." opens an empty PrinterDialog. */
	private static PrinterDialog addNew(PrinterActivity activity) throws Exception {
		activity.findViewById(R.id.add_printer_button).performClick();
		// The search shows a ProgressDialog (an AlertDialog too) until its chooser replaces it.
		Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, search.getListView().getCount()); // no interface to search on besides loopback
		// The positive button skips the empty result and opens a blank PrinterDialog.
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PrinterDialog);
		return (PrinterDialog) dialog;
	}

	@Test
	public void printersAddEditDeleteAreSavedAndReadBack() throws Exception {
		PrinterActivity activity = open();

		PrinterDialog add = addNew(activity);
		type(add, R.id.dialog_printer_name, "Bar");
		add.findViewById(R.id.port_switch).performClick(); // LAN: shows the address pane
		assertEquals(View.VISIBLE, add.findViewById(R.id.tcp_pane).getVisibility());
		type(add, R.id.dialog_printer_ip, "127.0.0.4");
		type(add, R.id.dialog_printer_description, "Drinks tickets");
		add.findViewById(R.id.submitButton).performClick();
		// Saving adds a third row. The server entry has the typed address, the default type and
		// the TCP port.
		Fixtures.waitFor(() -> list(activity).getCount() == 3, 5000);
		assertEquals("Printer added", ShadowToast.getTextOfLatestToast());
		JSONObject bar = onServer("Bar");
		assertEquals("127.0.0.4", bar.getString("ip"));
		assertEquals("Star", bar.getString("type"));
		assertEquals("TCP", bar.getString("port"));

		// Editing keeps the id p1 and saves the new description and a copies count of 2.
		PrinterDialog kitchenDialog = edit(activity, "Kitchen");
		assertEquals("127.0.0.2", text(kitchenDialog, R.id.dialog_printer_ip));
		type(kitchenDialog, R.id.dialog_printer_description, "Grill tickets");
		type(kitchenDialog, R.id.print_copies, "2");
		kitchenDialog.findViewById(R.id.submitButton).performClick();
		Fixtures.waitFor(() -> !kitchenDialog.isShowing(), 5000);
		assertEquals("Printer saved", ShadowToast.getTextOfLatestToast());
		assertEquals("p1", onServer("Kitchen").getString("id"));
		assertEquals("Grill tickets", onServer("Kitchen").getString("description"));
		assertEquals(2, onServer("Kitchen").getInt("copies"));

		// Delete removes the printer from both the list and the server.
		row(activity, "Front counter").findViewById(R.id.delete_layout).performClick();
		Fixtures.waitFor(() -> list(activity).getCount() == 2, 5000);
		assertNull(onServer("Front counter"));

		// The next load from the server gives back what was saved.
		venue.app.mPrinters.clear();
		assertTrue(venue.app.loadPrinters());
		assertEquals(2, venue.app.mPrinters.size());
		for (Printer p : venue.app.mPrinters) {
			assertEquals(p.name.equals("Kitchen") ? "Grill tickets" : "Drinks tickets", p.description);
		}
	}

	@Test
	public void printerDialogTestPrintBuzzerAndResetReachThePrinter() throws Exception {
		PrinterDialog dialog = edit(open(), "Kitchen");

		// The test print is a raster page with some black dots and one drawer kick.
		dialog.findViewById(R.id.printer_test_button).performClick();
		assertTrue(kitchen.waitForJobs(1, 30000));
		StarPrinter.Job sample = kitchen.lastJob();
		assertTrue(sample.isRaster() && sample.pages.get(0).blackDots() > 0);
		assertEquals(1, sample.count("drawer"));

		// The buzzer adds a second job that rings once.
		dialog.findViewById(R.id.buzzer_test).performClick();
		assertTrue(kitchen.waitForJobs(2, 30000));
		assertEquals(1, kitchen.lastJob().count("buzzer"));

		// Reset sends one cancel and then a job that is not raster.
		dialog.findViewById(R.id.printer_reset_button).performClick();
		assertTrue(kitchen.waitForJobs(3, 30000));
		assertEquals(1, kitchen.getCancels());
		assertFalse(kitchen.lastJob().isRaster());
		Thread.sleep(1500); // the library ends the block and releases the port before the printer stops
	}

	@Test
	public void buzzerTestOfANewPrinterRingsTheAddressTyped() throws Exception {
		// On an unsaved printer, the buzzer test rings the address just typed.
		PrinterDialog add = addNew(open());
		add.findViewById(R.id.port_switch).performClick();
		type(add, R.id.dialog_printer_ip, "127.0.0.2");
		add.findViewById(R.id.buzzer_test).performClick();
		assertTrue(kitchen.waitForJobs(1, 30000));
		assertEquals(1, kitchen.lastJob().count("buzzer"));
		Thread.sleep(1500); // the library releases the port before the printer stops
	}

	@Test
	public void printerDialogRefusesBadNamesAndTestTargets() throws Exception {
		PrinterDialog add = addNew(open());
		EditText name = (EditText) add.findViewById(R.id.dialog_printer_name);
		// An empty name and a name already in use are both refused with a field error.
		add.findViewById(R.id.submitButton).performClick();
		assertEquals("Please enter printer name", String.valueOf(name.getError()));
		name.setText("Kitchen");
		add.findViewById(R.id.submitButton).performClick();
		assertEquals("Name already exist", String.valueOf(name.getError()));

		// The network test needs an address, then a Star printer.
		add.findViewById(R.id.port_switch).performClick();
		// With LAN chosen, the test needs an address first; with type index 1 it is refused as
		// well.
		add.findViewById(R.id.printer_test_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No IP address", ShadowToast.getTextOfLatestToast());
		type(add, R.id.dialog_printer_ip, "127.0.0.2");
		((Spinner) add.findViewById(R.id.dialog_printer_type)).setSelection(1); // "text"
		add.findViewById(R.id.printer_test_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Need Star printer", ShadowToast.getTextOfLatestToast());

		// The short sleep gives any stray job time to arrive. Nothing reached the printer, no
		// setPrinter request was sent and the dialog stays open.
		Thread.sleep(500);
		assertTrue(kitchen.getJobs().isEmpty());
		for (String request : venue.server.requests())
			assertFalse(request, request.startsWith("tray/venue/setPrinter"));
		assertTrue(add.isShowing());
	}

	@Test
	public void printerStaysListedWhenTheServerDoesNotDelete() throws Exception {
		PrinterActivity activity = open();
		venue.server.stop(); // no answer: the request gives null
		row(activity, "Kitchen").findViewById(R.id.delete_layout).performClick();
		// Once the delete attempt's dialog closes, both the list and the app still hold two
		// printers.
		Fixtures.waitFor(() -> !(ShadowDialog.getLatestDialog().isShowing()), 10000);
		assertEquals(2, list(activity).getCount());
		assertEquals(2, venue.app.mPrinters.size());
	}
}
