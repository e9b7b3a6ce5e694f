package com.ixrobex.tray.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.ListView;

import com.ixrobex.tray.pos.model.Printer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StarPrinter;

/** ReportsActivity prints a day's report on a receipt printer (stand-in Front counter, p2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsActivityTest {

	@Rule
	public final Fixtures.Venue venue = new Fixtures.Venue("d1", "Express", false);

	private StarPrinter front;
	private ReportsActivity activity;

	@Before
	public void setUp() throws Exception {
		front = venue.startPrinter("127.0.0.3");
		// Setup stops here if the printers can't be loaded, because the loop below works on
		// mPrinters.
		assertTrue(venue.app.loadPrinters());
		for (Printer p : venue.app.mPrinters)
			if (p.isReceipt())
				p.updateStatus(venue.app);
		// The activity is built last, so it starts with the printer list already loaded and
		// refreshed.
		activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
	}

	private DialogFragment pickDay(int day) {
		ListView days = (ListView) activity.findViewById(R.id.report_days);
		assertEquals(ReportsActivity.DAYS, days.getAdapter().getCount());
		// The row index is the day index; as the first test shows, index 1 is "Yesterday" and is
		// requested with daysInPast 1.
		days.performItemClick(days.getAdapter().getView(day, null, days), day, day);
		// Fragment transactions run asynchronously, so the main looper is drained first; without
		// this, findFragmentByTag could still return null.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrinterSelectDialog");
	}

	@Test
	public void printsTheDayChosenOnTheReceiptPrinterChosen() throws Exception {
		GridView grid = (GridView) pickDay(1).getDialog().findViewById(R.id.printer_grid);
		assertEquals(1, grid.getAdapter().getCount()); // receipt printers only
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

		assertEquals("Printing report for Yesterday", ShadowToast.getTextOfLatestToast());
		// One click produces two jobs, and they arrive in this order: the report, then the open
		// tabs slip.
		assertTrue(front.waitForJobs(2, 20000)); // the report, then the open tabs
		StarPrinter.Job report = front.getJobs().get(0), tabs = front.getJobs().get(1);
		assertTrue(report.isRaster() && tabs.isRaster());
		// The report's first page must be more than three times as tall as the tabs slip, which
		// tells the two jobs apart without reading their pixels.
		assertTrue(report.pages.get(0).height > 3 * tabs.pages.get(0).height);
		boolean askedForYesterday = false;
		// Every request the server logged is scanned, and the |= keeps the flag true once any
		// request matches.
		for (String r : venue.server.requests())
			askedForYesterday |= r.contains("getPastOrders") && r.contains("\"daysInPast\":1");
		assertTrue(askedForYesterday);
	}

	@Test
	public void defaultPrinterIsTheReceiptPrinterAndAFailedReportIsTold() throws Exception {
		pickDay(0).getDialog().findViewById(R.id.default_button).performClick();
		assertTrue(front.waitForJobs(2, 20000));

		// With the server down, the second report can't be fetched, so the printer must keep only
		// the two jobs from the first click.
		venue.server.stop();
		pickDay(0).getDialog().findViewById(R.id.default_button).performClick();
		Fixtures.waitFor(() -> "Unable to get report from server".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(2, front.getJobs().size());
	}
}
