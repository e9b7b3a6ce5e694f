package com.ixrobex.tray.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrobex.tray.pos.model.Device;
import com.ixrobex.tray.pos.service.MonitorService;
import com.ixrobex.tray.pos.service.WorkIntent;
import com.ixrobex.tray.pos.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StarPrinter;
import standin.TrayServer;

/**
 * The start command (README, "Start"), not part of the test run: starts the stand-in Tray server
 * with the sample data on port 8089 (the first entry of R.array.server_domains), starts the app from
 * its launcher, saves a screenshot of the screen it lands on (-Dtray.shot, default
 * target/start.png) and prints its texts. With -Dtray.login and -Dtray.password (and optionally
 * -Dtray.venue, a venue name, and -Dtray.device, a device id) it logs in through the app's own
 * dialogs and lands on the DeviceActivity list or, with a device, on that personality's screen.
 * The sample printers (127.0.0.2 and 127.0.0.3) are stand-in printers writing their jobs to
 * target/printer-jobs/IP; on a device that prints, MonitorService runs until the new order is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		TrayServer server = new TrayServer(TrayServer.DEFAULT_PORT, new File(TrayServer.SAMPLE_DATA));
		server.start();
		StarPrinter[] printers = { new StarPrinter("127.0.0.2", new File("target/printer-jobs/127.0.0.2")),
				new StarPrinter("127.0.0.3", new File("target/printer-jobs/127.0.0.3")) };
		for (StarPrinter printer : printers)
			printer.start();
		// The finally block stops the printers and the server even when a step fails or times out.
		try {
			TrayApplication app = Fixtures.app();
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The launcher names StartActivity, which finishes into the real screen, so next()
			// follows that one hop.
			Activity screen = next(start(launcher));
			// The cast holds only when no venue is saved yet, because then the launch lands on
			// InitActivity.
			if (System.getProperty("tray.login") != null)
				screen = logIn((InitActivity) screen);
			// MonitorService, which TrayApplication starts, loads the printers of a registered device.
			ServiceController<MonitorService> monitor = null;
			// venueProfileID is set only once the device is registered, and only then are there
			// printers to wait for.
			if (app.venueProfileID != null) {
				monitor = Fixtures.startMonitor();
				Fixtures.waitFor(() -> !app.mPrinters.isEmpty(), 20000);
			}
			// The order sync the screen asked for (WorkIntent), as Android would run it.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				if (i.getComponent().getClassName().equals(WorkIntent.class.getName())) {
					ServiceController<WorkIntent> sync = Robolectric.buildService(WorkIntent.class, i).create().startCommand(0, 1);
					Fixtures.waitFor(() -> shadowOf(sync.get()).isStoppedBySelf(), 20000);
				}
			}
			if (monitor != null) {
				// An observer device is not waited on for a job; a printing device waits on the
				// first printer for the new order.
				if (!Utils.isDeviceObserver(app))
					Fixtures.waitFor(() -> !printers[0].getJobs().isEmpty(), 30000);
				Fixtures.stopMonitor(monitor);
			}
			for (StarPrinter printer : printers) {
				for (StarPrinter.Job job : printer.getJobs())
					System.out.println("Printed on " + printer.getIp() + ": " + job + " -> " + job.png());
			}
			// Draining the main looper lets pending UI updates land before the screenshot and the
			// text dump.
			shadowOf(Looper.getMainLooper()).idle();
			File file = new File(System.getProperty("tray.shot", "target/start.png"));
			// The decor view is drawn at the landscape size this class's @Config sets.
			shot(screen.getWindow().getDecorView(), 1280, 800, file);
			System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + file + ")");
			System.out.println(texts(screen.getWindow().getDecorView(), new StringBuilder()));
		} finally {
			for (StarPrinter printer : printers)
				printer.stop();
			server.stop();
		}
	}

	/** The activity the given one started (it is finishing). */
	private static Activity next(Activity from) throws Exception {
		// getNextStartedActivity consumes the queued intent, so each call moves one step along the
		// chain of activities.
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Creates and shows the activity an intent names, as Android would. */
	private static Activity start(Intent intent) throws Exception {
		// The class named by the intent is loaded and checked to be an Activity before it is
		// built.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** LoginDialog, VenueListDialog, then DeviceActivity and the chosen device's screen. */
	private static Activity logIn(InitActivity init) throws Exception {
		init.findViewById(R.id.loginButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.dialog_login_username)).setText(System.getProperty("tray.login"));
		((EditText) login.findViewById(R.id.dialog_login_password)).setText(System.getProperty("tray.password", ""));
		login.findViewById(R.id.submitButton).performClick();
		Fixtures.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.venuListView) != null, 10000);
		ListView venues = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.venuListView);
		// The first venue is used when tray.venue is unset or matches no row; if several rows
		// match, the last one wins.
		int venue = 0;
		for (int i = 0; i < venues.getCount(); i++) {
			if (venues.getItemAtPosition(i).equals(System.getProperty("tray.venue")))
				venue = i;
		}
		// The click passes no row view; only the position is used to pick the venue.
		venues.performItemClick(null, venue, venue);
		Fixtures.waitFor(() -> init.isFinishing(), 10000);
		DeviceActivity devices = (DeviceActivity) next(init);
		String deviceId = System.getProperty("tray.device");
		TrayApplication app = Fixtures.app();
		// The loop runs only when tray.device is set, and it looks the id up in the devices list
		// the login loaded.
		for (int i = 0; deviceId != null && i < app.devicesList.size(); i++) {
			Device device = app.devicesList.get(i);
			if (deviceId.equals(device.getDeviceId())) {
				ListView list = (ListView) devices.findViewById(R.id.devicesListView);
				list.performItemClick(null, i, i);
				Fixtures.waitFor(() -> devices.isFinishing(), 10000);
				// Choosing a device leads through two started activities in turn, and the second
				// one is the personality's screen.
				return next(next(devices));
			}
		}
		// Without a device id, or when it matches no device, the result is the device list itself.
		return devices;
	}

	/** Draws a window's view at the given size (at most that, for a window that wraps) into a PNG. */
	public static void shot(View view, int width, int height, File file) throws Exception {
		// A window with no layout params, or one that fills its parent, is measured to exactly
		// 1280x800. A wrapping window, such as a dialog, gets AT_MOST, so it keeps its own size up
		// to that limit.
		boolean fill = view.getLayoutParams() == null || view.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
		int mode = fill ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// White is painted first, so areas the views leave transparent come out white in the PNG.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		// The path is made absolute first, because a bare file name has no parent, and mkdirs
		// would then fail on null.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts of the shown views, one a line. */
	private static StringBuilder texts(View view, StringBuilder out) {
		// A view that is GONE or INVISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Texts are collected depth-first, in child order, and empty ones are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}
}
