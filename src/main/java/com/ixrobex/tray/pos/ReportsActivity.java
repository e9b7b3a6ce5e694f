/*
 * Builds one label per day, from today backwards, and uses each row's position as the day offset
 * passed to mApp.printReport, so the list order and the offset must stay aligned. Tapping a row
 * opens an anonymous PrinterSelectDialog subclass that captures the offset and the label, then
 * prints and shows a toast when a printer is picked. Done only finishes the activity.
 */
package com.ixrobex.tray.pos;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixrobex.tray.pos.dialog.PrinterSelectDialog;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Lists today and the days before it. Tapping a day asks for a receipt printer (PrinterSelectDialog,
 * whose default button picks the default receipt printer) and prints that day's report there
 * through TrayApplication.printReport, the day's position being its days in the past.
 */
public class ReportsActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "ReportsActivity";

	/** Days offered: today and the six days before it. */
	static final int DAYS = 7;

	public TrayApplication mApp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");

		mApp = (TrayApplication) getApplication();

		setContentView(R.layout.reports_activity);
		setTitle("Reports");

		// Declared final so the row listener can use it to turn a tapped position back into its
		// label.
		final ArrayList<String> days = dayNames();
		ListView daysList = (ListView) findViewById(R.id.report_days);
		daysList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, days));
		daysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.v(TAG, "Report selected for " + days.get(position));
				// The position is the number of days in the past, e.g. row 2 is the day before
				// yesterday.
				printerDialog(position, days.get(position));
			}
		});

		findViewById(R.id.done_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.done_button:
				finish();
				break;
		}
	}

	/**
	 * "Today", "Yesterday", then the dates before, e.g. "Monday, March 2".
	 */
	private ArrayList<String> dayNames() {
		ArrayList<String> days = new ArrayList<String>();
		SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
		Calendar day = Calendar.getInstance();
		// The loop runs DAYS times, giving labels for offsets 0 through 6.
		for (int i = 0; i < DAYS; i++) {
			if (i == 0) {
				days.add("Today");
			} else if (i == 1) {
				days.add("Yesterday");
			} else {
				days.add(format.format(day.getTime()));
			}
			// The calendar steps back once after every entry, including the two named ones, so
			// entry i always shows the date i days ago. DAY_OF_YEAR arithmetic rolls over month
			// and year boundaries.
			day.add(Calendar.DAY_OF_YEAR, -1);
		}
		return days;
	}

	private void printerDialog(final int dayIndex, final String dayName) {
		PrinterSelectDialog printerDialog = new PrinterSelectDialog(PrinterSelectDialog.FILTER_RECEIPT_PRINTERS) {
			@Override
			public void printerSelected(Printer printer) {
				// The base behaviour runs first, then the report is printed with the captured
				// offset.
				super.printerSelected(printer);
				// A null printer (default button) lets printReport pick the default receipt
				// printer.
				ReportsActivity.this.mApp.printReport(printer, dayIndex);
				Toast.makeText(ReportsActivity.this, "Printing report for " + dayName, Toast.LENGTH_SHORT).show();
			}
		};
		printerDialog.show(getSupportFragmentManager(), "PrinterSelectDialog");
	}
}
