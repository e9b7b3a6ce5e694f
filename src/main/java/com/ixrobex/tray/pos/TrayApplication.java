/*
 * Keeps the process-wide state of a point-of-sale tablet: the venue profile, the live order list,
 * the configured printers and the staff list, plus a set of observers that are sent string events
 * when any of these change. Periodic sync goes updateOrders(delay), then the WorkIntent service,
 * then runOrdersUpdate, updateOrdersInternal and updateOrders(list), which reconciles the server
 * list with mOrders in three passes (added, removed, existing). Push messages enter through
 * processNewOrderPN and processOrderStatusUpdatedPN instead. Printing builds per-printer
 * QueueItems on each Order and appends the order to mPrintQueue. Most state-changing methods
 * synchronize on this instance, network calls run on the calling thread or on a new Thread, and UI
 * work is posted to mHandler.
 */
package com.ixrobex.tray.pos;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.android.gcm.GCMRegistrar;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.DeliveryTypes;
import com.ixrobex.tray.pos.model.Device;
import com.ixrobex.tray.pos.model.Item;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Payment;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.model.QueueItem;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.model.Venue;
import com.ixrobex.tray.pos.service.MonitorService;
import com.ixrobex.tray.pos.service.WorkIntent;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;
import com.ixrobex.tray.pos.utils.WebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being the Application subclass, one instance exists per process and is shared by every activity
 * and service. It implements AppObservable through addObserver, deleteObserver and
 * notifyObservers, which pass one of the event strings below as the argument.
 */
public class TrayApplication extends Application implements AppObservable {

	private static final String TAG = "Tray App";

	public static final String VENUE_STATUS_UPDATED = "VENUE_STATUS_UPDATED";

	public static final String ORDERS_UPDATED = "ORDERS_UPDATED";

	/**
	 * The string value differs from the constant name, and observers receive the value. It marks
	 * changes that need a redraw but no list change, such as staff, print status or timers.
	 */
	public static final String ORDERS_REFRESHED = "ORDER_TIMERS_UPDATED";

	public static final String PRINTERS_UPDATED = "PRINTERS_UPDATED";

	public static final String NEW_CHAT_MESSAGE_RECEIVED = "NEW_CHAT_MESSAGE_RECEIVED";

	public static final String APPLICATION_QUIT_EVENT = "APPLICATION_QUIT_EVENT";

	/**
	 * Static and filled in onCreate, so it stays null until the application has been created.
	 */
	public static String PACKAGE_NAME;

	public int mUpdateTime = 6000;

	public String mServerDomain = null;

	public String mPersonalityType = null;

	public Venue mVenueProfileActivityInput = null;

	public Item selectedMenuItem = null;

	public HashMap<String, JSONObject> savedSelections = null;

	/**
	 * The handler is created during field initialization, and the Application object is
	 * constructed on the main thread, so everything posted here (toasts, notifications, activity
	 * launches) runs on the UI thread.
	 */
	public Handler mHandler = new Handler();

	/**
	 * Edge length in pixels of the square large icon that generateNotification scales every image
	 * to.
	 */
	public int NOTIFICATION_IMAGE_SIZE = 120;

	/**
	 * Periodic updates.
	 */
	Runnable requestUpdate = new Runnable() {
		// Kept as one field so updateOrders(long) can cancel a pending post with removeCallbacks
		// before posting again. The sync itself is done by the WorkIntent service, not on the
		// handler thread.
		public void run() {
			Intent intent = new Intent(TrayApplication.this, WorkIntent.class);
			intent.putExtra(WorkIntent.COMMAND, WorkIntent.UPDATE_ORDERS);
			startService(intent);
		}
	};

	/**
	 * Volatile so a write on one thread is seen by reads on others without locking.
	 */
	volatile public boolean updateAppInProgress = false;

	public ArrayList<Staff> staffList = new ArrayList<Staff>();

	public ArrayList<Device> devicesList;

	public ArrayList<DeliveryTypes> deliveryTypesList;

	/**
	 * A concurrent queue lets loadPrinters remove entries while other threads iterate without a
	 * ConcurrentModificationException. clearVenueProfile swaps in a new queue rather than clearing
	 * this one.
	 */
	public ConcurrentLinkedQueue<Printer> mPrinters = new ConcurrentLinkedQueue<Printer>();

	/**
	 * Orders that have at least one QueueItem in their printerQueue are appended here by the print
	 * methods. Copy-on-write gives each iterator a snapshot.
	 */
	public CopyOnWriteArrayList<Order> mPrintQueue = new CopyOnWriteArrayList<Order>();

	/**
	 * Set to true by updatePrinters; this class only raises the flag, and the actual fetch happens
	 * in loadPrinters.
	 */
	volatile public boolean requestPrintersUpdate = false;

	public String venueProfileID = null;

	public String venueProfileName = null;

	public String venueProfileAddress = null;

	public Venue venueProfile = null;

	public String venueProfileIDTemp = null;

	public String venueProfileNameTemp = null;

	/**
	 * Authoritative local order list. Copy-on-write means the list handed out by cloneOrders can
	 * be iterated while sync adds or removes orders.
	 */
	private CopyOnWriteArrayList<Order> mOrders = new CopyOnWriteArrayList<Order>();

	ComponentName mRunningService = null;

	/**
	 * Result codes of processExistingOrders. UPDATED outranks REFRESHED when both kinds of change
	 * occur in one pass.
	 */
	private static final int RESULT_NO_UPDATES = 0;

	private static final int RESULT_ORDERS_UPDATED = 1;

	private static final int RESULT_ORDERS_REFRESHED = 2;

	private List<AppObserver> mObservers = new CopyOnWriteArrayList<AppObserver>();

	public String mOwnerId = null;

	@Override
	public void onCreate() {

		// Startup only reads preferences, raises flags and starts background work; no step here
		// waits on the network.
		Log.v(TAG, "onCreate()");

		// Set first so that any later code reading PACKAGE_NAME sees a value.
		PACKAGE_NAME = getApplicationContext().getPackageName();

		// The crash reporter is initialized before the remaining startup steps so failures in them
		// can be reported.
		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

		// Both values come from preferences and stay null when never saved.
		mServerDomain = Utilities.loadPref(this, R.string.config_server_domain, null);

		mPersonalityType = Utilities.loadPref(this, R.string.config_personality_type, null);

		// Fills venueProfileID, which heartbeat, order sync and printing all read. Any call before
		// this sees a null venue.
		loadVenueProfile();

		setCrittercismUsername();

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);


		// When no id is stored, registration is started; the new id is delivered asynchronously by
		// the messaging library, not returned here.
		final String regId = GCMRegistrar.getRegistrationId(this);

		if (regId.equals(""))
		{
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
		else
		{
			Log.v(TAG, "Already registered");
		}
		System.out.println("the registration id is:::::" + regId);

		// updatePrinters only sets a flag, and updateStaff starts its own thread, so onCreate
		// returns without waiting for either.
		updatePrinters();

		updateStaff();

		// MonitorService is started on every application launch.
		startService(new Intent(TrayApplication.this, MonitorService.class));
	}

	/**
	 * Posts to the main thread so it can be called from a worker. NEW_TASK is needed because the
	 * activity is started from the application context, not from an activity.
	 */
	public void updateVersion() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				Intent i = new Intent(getApplicationContext(), APIVersionUpdateActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		});

	}

	/**
	 * Can be called from any thread. The toast is shown on the main thread, and length should be
	 * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public void makeText(final String toast, final int length) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				Log.v(TAG, toast);

				Toast.makeText(TrayApplication.this, toast, length).show();
			}
		});
	}

	/**
	 * Utility function to generate generic notifications.
	 *
	 * @param title
	 * @param text
	 */
	private void generateNotification(final String title, final String text, final int unreadCount) {

		// Passes no push message and no image, so the gray logo becomes the large icon.
		generateNotification(title, text, unreadCount, null, null);

	}

	/**
	 * Utility function to generate generic notifications.
	 *
	 * @param title
	 * @param text
	 */
	private void generateNotification(final String title, final String text, final int unreadCount,
	                                  final String messagePN, final Bitmap image) {

		// The notification is built on the main thread through the handler.
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				// The logo is decoded on every call, even when an image is supplied and used
				// instead.
				Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_gray);

				if (image != null) {

					largeIcon = image;
				}

				// Scaled to 120 by 120 with filtering. A non-square image, say 240 by 120, is
				// stretched, not cropped.
				largeIcon = Bitmap.createScaledBitmap(largeIcon, NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE, true);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setLargeIcon(largeIcon)
					.setSmallIcon(R.drawable.logo_gray).setContentTitle(title).setContentText(text);

				// Creates an explicit intent for an Activity in your app
				Intent resultIntent = new Intent(getApplicationContext(), StartActivity.class);

				// The stack builder object will contain an artificial back stack
				// for the started Activity.
				// This ensures that navigating backward from the Activity leads
				// out of the app to the activity from which
				// the notification was prompted
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
				// Adds the back stack for the Intent (but not the Intent itself)
				stackBuilder.addParentStack(StartActivity.class);
				// Adds the Intent that starts the Activity to the top of the stack
				stackBuilder.addNextIntent(resultIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
				// its extras each time.
				PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
					);
				mBuilder.setContentIntent(resultPendingIntent);

				// unreadCount is shown as the number on the notification.
				mBuilder.setNumber(unreadCount);

				NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
				// The id is always 0, so each new notification replaces the previous one rather
				// than stacking.
				mNotificationManager.notify(0, mBuilder.build());

			}
		});

	}

	/**
	 * Takes the same monitor as the synchronized order and printer methods, so a heartbeat and a
	 * sync never overlap. The WebServices calls return their response, so they block the calling
	 * thread.
	 */
	public void performHeartbeat() {

		synchronized (this) {
			Log.v(TAG, "performHeartbeat()");

			// Without a venue id nothing is sent.
			if (venueProfileID != null) {

				try {
					JSONObject json = new JSONObject();
					// The same body with venue id and app version goes to both heartbeat
					// endpoints.
					json.put("venueId", venueProfileID);
					json.put("version", getResources().getString(R.string.app_version_name));
					String urlRequest = "tray/venue/heartBeatVenue";
					WebServices.postRequest(urlRequest, json, this);

					// The device heartbeat is sent only once a device id has been saved in
					// preferences.
					String deviceId = Utilities.loadPref(TrayApplication.this, R.string.config_device_id, null);
					if (Utilities.has(deviceId) == false) {
						Log.e("HEARTBEAT SYS CALL:::", "Device Id does not exists");
					} else {
						String urlRequestDevice = "tray/venue/heartBeatDevice";
						WebServices.postRequest(urlRequestDevice, json, this);
					}
				} catch (Exception e) {
					// Any failure is only logged, so one missed heartbeat does not stop the next.
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * TODO: Cache orders to increase performance
	 */
	public CopyOnWriteArrayList<Order> cloneOrders() {

		// Returns the live mOrders reference, not a copy. Changes made through it alter the shared
		// list, while iterating it sees a snapshot.
		return mOrders;
	}

	public boolean orderExists(Order order) {

		// Relies on Order.equals, whereas findMatchingOrder matches by the orderId string.
		return mOrders.contains(order);
	}

	/**
	 * Debounces: removing the pending runnable first keeps at most one request queued. Calling
	 * this every second with delay 5000 keeps pushing the sync back.
	 */
	public void updateOrders(long delay) {

		Log.v(TAG, "Requesting update in " + delay + " ms");

		mHandler.removeCallbacks(requestUpdate);

		mHandler.postDelayed(requestUpdate, delay);
	}

	/**
	 * Starts a sync at once without cancelling one queued by updateOrders(long), so both may run.
	 */
	public void updateOrders() {

		Intent intent = new Intent(this, WorkIntent.class);
		intent.putExtra(WorkIntent.COMMAND, WorkIntent.UPDATE_ORDERS);
		startService(intent);
	}

	/**
	 * Synchronized, so pushes, printer loads and other syncs wait until it finishes. A
	 * JSONException from parsing aborts the sync and is only logged.
	 */
	public synchronized void runOrdersUpdate() {

		if (Utilities.has(venueProfileID) == false) {
			Log.v(TAG, "No venue profile ID - abort update");
		} else {

			Log.v(TAG, "Starting updateOrders()");

			long start = System.currentTimeMillis();

			try {
				updateOrdersInternal();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			long end = System.currentTimeMillis();
			Log.e(TAG, "Finished updateOrders() >>>>>>>> " + (end - start) + "ms");
		}
	}

	/**
	 * Copies elements in argument order, e.g. [a, b] and [c] give [a, b, c]. Every argument must
	 * be non-null, since length() is called on each.
	 */
	private JSONArray concatJsonArrays(JSONArray... arrs) throws JSONException {

		JSONArray result = new JSONArray();
		for (JSONArray arr : arrs) {
			for (int i = 0; i < arr.length(); i++) {
				result.put(arr.get(i));
			}
		}
		return result;
	}

	/**
	 * @return true if the orders were fetched from the server and processed
	 */
	private synchronized boolean updateOrdersInternal() throws JSONException {

		// Returns false when the network is down, when the check throws, or when the response is
		// null; mOrders is then left as it was. A response without an "orders" key still returns
		// true and passes an empty list on, which removes every local order.
		try {
			if (Utilities.isNetworkAvailable(this) == false) {
				return false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}

		long start = System.currentTimeMillis();
		// Fetches the compact order list; the elapsed time is logged.
		JSONObject json = WebServices.getOrdersCompact(venueProfileID, this);
		long end = System.currentTimeMillis();
		Log.e(TAG, "syncPOS syscall took >>>>>>>> " + (end - start) + "ms");

		if (json == null) {

			return false;
		} else {

			CopyOnWriteArrayList<Order> orders = new CopyOnWriteArrayList<Order>();

			if (json.has("orders")) {

				JSONArray ordersJson = json.getJSONArray("orders");

				// Expired Orders
				if (json.isNull("expiredOrders") == false) {

					// Expired orders are appended after the active ones only when that key is
					// present and not null.
					JSONArray expiredOrdersJson = json.getJSONArray("expiredOrders");
					ordersJson = concatJsonArrays(ordersJson, expiredOrdersJson);
				}

				for (int j = 0; j < ordersJson.length(); j++) {

					JSONObject orderJSON = ordersJson.getJSONObject(j);

					// An order without its own timeout inherits the top-level one. For example, a
					// top-level orderTimeout of 300 is copied into each order lacking it, and the
					// JSON is changed before parsing.
					if (orderJSON.has("orderTimeout") == false) {

						if (json.has("orderTimeout")) {

							orderJSON.put("orderTimeout", json.getInt("orderTimeout"));
						}
					}

					Order order = null;

					try {

						// A NumberFormatException drops only this order, and the log then prints
						// null because the constructor threw. A JSONException leaves the loop and
						// aborts the whole sync, so no partial list is reconciled.
						order = new Order(orderJSON);

						orders.add(order);

					} catch (NumberFormatException e) {
						e.printStackTrace();
						Log.e(TAG, "Invalid item price for order: " + order);
					}
				}
			}

			// Reconciles only after the whole list parsed.
			updateOrders(orders);

			return true;
		}
	}

	private synchronized CopyOnWriteArrayList<Order> updateOrders(CopyOnWriteArrayList<Order> remoteOrders) {

		// The passes run in a fixed order. Additions are checked against mOrders before removals,
		// removals keep anything still on the server (including the orders just added), and the
		// existing pass then compares remote fields with every matched local order.
		boolean ordersUpdated = false;
		boolean ordersRefreshed = false;

		CopyOnWriteArrayList<Order> addedOrders = processAddedOrders(mOrders, remoteOrders);

		if (addedOrders.size() > 0) {

			ordersUpdated = true;
		}

		CopyOnWriteArrayList<Order> removedOrders = processRemovedOrders(mOrders, remoteOrders);

		if (removedOrders.size() > 0) {

			ordersUpdated = true;
		}

		// A status change counts as an update, while a staff or print-status change alone counts
		// only as a refresh.
		switch (processExistingOrders(mOrders, remoteOrders)) {
			case RESULT_ORDERS_UPDATED:
				ordersUpdated = true;
				break;

			case RESULT_ORDERS_REFRESHED:
				ordersRefreshed = true;
				break;

			case RESULT_NO_UPDATES:
			default:
				break;
		}

		// Print newly added orders
		if (Utils.isDeviceObserver(this) == false) {

			// Only non-observer devices print new orders. Observer devices copy print status from
			// the server in processExistingOrders.
			Log.v(TAG, "Printing orders for non observer device");
			printOrders(addedOrders);
		} else {

			Log.v(TAG, "Don't print order for observer device");
		}

		// At most one event is sent per sync, and ORDERS_UPDATED takes precedence over
		// ORDERS_REFRESHED.
		if (ordersUpdated) {

			notifyObservers(ORDERS_UPDATED);
		} else if (ordersRefreshed) {

			notifyObservers(ORDERS_REFRESHED);
		}

		return null;
	}

	/**
	 * Synchronized with sync, so a pushed order and a sync cannot both add the same id at once. An
	 * order already known by id is ignored even when its fields differ.
	 */
	public synchronized void processNewOrderPN(Order remoteOrder) {

		Order localOrder = findMatchingOrder(mOrders, remoteOrder);

		if (localOrder != null) {
			Log.e(TAG, "Order " + remoteOrder.orderId + " already known - skipping update");
		} else {
			// Holds at most the single pushed order, and only when its status is new, accepted,
			// ready or timed out.
			ArrayList<Order> processedOrders = new ArrayList<Order>();

			switch (remoteOrder.status) {
				case Order.ORDER_STATUS_NEW:
				case Order.ORDER_STATUS_ACCEPTED:
				case Order.ORDER_STATUS_READY:
				case Order.ORDER_STATUS_TIMEOUT:

					processedOrders.add(remoteOrder);
					break;
				default:
					Log.e(TAG, "Skipping illegal order: " + remoteOrder.orderId + " with status: " + remoteOrder.status);
			}

			CopyOnWriteArrayList<Order> addedOrders = new CopyOnWriteArrayList<Order>();

			for (Order order : processedOrders) {
				// The pushed object is used only for its id. The stored order is parsed from
				// getOrderDetails, and null means the fetch or parse failed, so nothing is added.
				Order addedOrder = fetchAndAddOrder(order);

				if (addedOrder != null) {
					Log.e(TAG, "Adding order (PN): " + order.orderId + " with status: " + order.status + " and print status "
					      + order.printStatus);

					addedOrders.add(addedOrder);

					// Print new order
					if (Utils.isDeviceObserver(this) == false) {

						Log.v(TAG, "Printing orders for non observer device");
						printOrders(addedOrders);
					} else {

						Log.v(TAG, "Don't print order for observer device");
					}

					// Notify UI to refresh the orders
					notifyObservers(ORDERS_UPDATED);
				} else {
					Log.e(TAG, "Could not add order (PN): " + order.orderId + " with status: " + order.status
					      + " and print status " + order.printStatus);
				}
			}
		}
	}

	/**
	 * An order that is already known gets the same field-by-field merge as processExistingOrders;
	 * an unknown one goes to processNewOrderPN.
	 */
	public void processOrderStatusUpdatedPN(Order remoteOrder) {

		Order localOrder = findMatchingOrder(mOrders, remoteOrder);

		if (localOrder != null) {

			boolean ordersUpdated = false;
			boolean ordersRefreshed = false;
			CopyOnWriteArrayList<Order> updatedOrders = new CopyOnWriteArrayList<Order>();

			// Push the local status to the remote if the local order status is higher than that of the remote order
			if (localOrder.status > remoteOrder.status) {

				// Here the local status is further along, e.g. accepted locally while the server
				// still has it as new, so the local order is queued to be sent back and no remote
				// field is copied.
				Log.e(TAG, "### (PN) Updating order status to remote: " + localOrder.orderId + " with status: " + localOrder.status
				      + " from remote status " + remoteOrder.status + " with reason " + remoteOrder.errorReason);

				updatedOrders.add(localOrder);

				ordersUpdated = true;

			} else {

				// Update staff
				if (Utilities.has(remoteOrder.staffId)) {

					// A staff change alone counts only as a refresh, since the order stays in its
					// list position.
					if (remoteOrder.staffId.equals(localOrder.staffId) == false) {

						localOrder.staffId = remoteOrder.staffId;
						localOrder.staffName = remoteOrder.staffName;

						ordersRefreshed = true;

						Log.e(TAG, "### (PN) Updating staff from remote " + localOrder.orderId + " with status: " + localOrder.status
						      + " and print status " + localOrder.printStatus + " for staff: " + remoteOrder.staffName);
					}
				}

				// In this branch the remote status is at least the local one, so any difference
				// means the server has moved ahead. A timeout also prints an error ticket to the
				// kitchen printers.
				if (remoteOrder.status != localOrder.status) {

					Log.e(TAG, "### (PN) Updating order status from remote: " + localOrder.orderId + " with status: "
					      + localOrder.status + " to status " + remoteOrder.status + " with reason " + remoteOrder.errorReason);

					localOrder.setRemoteStatus(remoteOrder.status, remoteOrder.errorReason);

					ordersUpdated = true;

					if (remoteOrder.status == Order.ORDER_STATUS_TIMEOUT) {

						printOrderError(localOrder, "Timed out");
					}
				}
			}

			// Update printing status
			if (Utils.isDeviceObserver(this)) {

				// Observer devices don't print, so they mirror the printing device's print status
				// from the push.
				if (localOrder.printStatus != remoteOrder.printStatus) {
					Log.e(TAG, "### (PN) Updating print status from remote " + localOrder.orderId + " with status: "
					      + localOrder.status + " and print status " + localOrder.printStatus + " to print status: "
					      + remoteOrder.printStatus);

					localOrder.printStatus = remoteOrder.printStatus;

					ordersRefreshed = true;
				}
			}

			// Statuses where the local copy was ahead are sent in one call.
			if (updatedOrders.size() > 0) {

				// Send the updated notification to backhaul
				WebServices.orderStatusChanged(this, updatedOrders);
			}

			if (ordersUpdated) {

				notifyObservers(ORDERS_UPDATED);
			} else if (ordersRefreshed) {

				notifyObservers(ORDERS_REFRESHED);
			}
		} else {
			// An update for an unknown order is handled as a new order, which also fetches its
			// full details.
			Log.e(TAG, "### (PN) Order " + remoteOrder.orderId + " unknown - adding it");

			// Order does not exist - treat this as a new one
			processNewOrderPN(remoteOrder);
		}
	}

	public void updateStaff() {

		final JSONObject json = new JSONObject();

		try {

			// Runs on a new thread because postRequest returns the response and so blocks. The
			// request body is empty, and on any failure staffList is left unchanged.
			Thread thread = new Thread() {
				public void run() {

					String urlRequest = "tray/venue/getStaff";
					String resp = WebServices.postRequest(urlRequest, json, TrayApplication.this);

					if (resp != null) {

						try {

							JSONObject jsonresp = null;
							jsonresp = new JSONObject(resp);

							// getString turns a numeric 0 into "0", so a number or a string in
							// errorCode both pass.
							if (jsonresp.has("errorCode") && jsonresp.getString("errorCode").equals("0")) {

								updateStaff(jsonresp);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};

			thread.start();
		} catch (Exception e) {}
	}

	/**
	 * Synchronized so the list is swapped in one step. Without a "staffUsers" key the current list
	 * is returned unchanged.
	 */
	public synchronized ArrayList<Staff> updateStaff(JSONObject json) throws JSONException {

		if (json.has("staffUsers")) {

			JSONArray jsonArray = json.getJSONArray("staffUsers");
			ArrayList<Staff> remoteStaffList = new ArrayList<Staff>();

			for (int i = 0; i < jsonArray.length(); i++) {

				// Each Staff object is also passed as the Comparator for the sort.
				Staff staff = new Staff(jsonArray.getJSONObject(i));

				remoteStaffList.add(staff);
				Collections.sort(remoteStaffList, staff);
			}

			// Readers holding the old list keep a consistent copy, because the reference is
			// replaced instead of the old list being mutated.
			staffList = remoteStaffList;
		}

		return staffList;
	}

	/**
	 * This method and the two below differ only in the command number sent (0, 2 and 1) and in the
	 * params. The activity argument is not read.
	 */
	public void sendPOSCommandPrintOrder(final FragmentActivity activity, final Order order) {

		final JSONObject params = new JSONObject();

		try {

			// On failure, a toast is shown and the method returns before any thread starts.
			params.put("orderId", order.orderId);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Could not send print command");
			makeText("Could not send print command", Toast.LENGTH_SHORT);
			return;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {

				// Any non-null response counts as success and shows "Printing...", even one that
				// carries an error code.
				JSONObject response = WebServices.sendPOSCommand(TrayApplication.this, venueProfileID, 0,
				                                                 params);

				if (response == null) {

					makeText("Could not print", Toast.LENGTH_SHORT);
				} else {

					makeText("Printing...", Toast.LENGTH_LONG);
				}
			}
		};

		thread.start();
	}

	public void sendPOSCommandPrintReceipt(final FragmentActivity activity, final Order order) {

		final JSONObject params = new JSONObject();

		try {

			params.put("orderId", order.orderId);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Could not send print command");
			makeText("Could not send print command", Toast.LENGTH_SHORT);
			return;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {

				JSONObject response = WebServices.sendPOSCommand(TrayApplication.this, venueProfileID, 2,
				                                                 params);

				if (response == null) {

					makeText("Could not print", Toast.LENGTH_SHORT);
				} else {

					makeText("Printing...", Toast.LENGTH_LONG);
				}
			}
		};

		thread.start();
	}

	public void sendPOSCommandPrintOrderError(final FragmentActivity activity, final Order order, final String errorReason) {

		final JSONObject params = new JSONObject();

		try {

			params.put("orderId", order.orderId);

			params.put("errorReason", errorReason);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Could not send print command");
			makeText("Could not send print command", Toast.LENGTH_SHORT);
			return;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {

				JSONObject response = WebServices.sendPOSCommand(TrayApplication.this, venueProfileID, 1,
				                                                 params);

				if (response == null) {

					makeText("Could not send command", Toast.LENGTH_SHORT);
				} else {

					makeText("Printing...", Toast.LENGTH_LONG);
				}
			}
		};

		thread.start();
	}

	/**
	 * The order details are fetched on the calling thread. printStatus 1 plus
	 * skipServerStatusUpdate keeps this reprint from changing the order on the server, and
	 * printAll bypasses the new-and-unprinted filter.
	 */
	public void printOrder(String orderId, String printerId) {

		JSONObject responseJson = WebServices.getOrderDetails(this, orderId);

		Order order = null;

		try {

			order = new Order(responseJson);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (order != null) {

			order.printStatus = 1;
			order.skipServerStatusUpdate = true;

			CopyOnWriteArrayList<Order> orders = new CopyOnWriteArrayList<Order>();
			orders.add(order);

			printOrdersInternal(orders, true, printerId);
		} else {

			Log.e(TAG, "Could not fetch order with id " + orderId);
		}
	}

	/**
	 * The receipt goes to at most one receipt printer, optionally limited to the ids in
	 * printersJson. The order is queued only when such a printer exists.
	 */
	public void printReceipt(String orderId, JSONArray printersJson, JSONArray drawersJson) {

		JSONObject responseJson = WebServices.getOrderDetails(this, orderId);

		Order order = null;

		try {

			order = new Order(responseJson);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (order != null) {

			// Check for master order
			if (order.masterId != null) {

				// Child orders print their master's receipt. orderId is reassigned so a failure
				// log names the master.
				orderId = order.masterId;

				order = null;

				responseJson = WebServices.getOrderDetails(this, orderId);

				try {

					order = new Order(responseJson);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (order == null) {

					Log.e(TAG, "Could not fetch master order with id " + orderId);
					return;
				}
			}

			// Stays null when printersJson is null or empty, or when no entry has an "id". Null
			// means any receipt printer may be used.
			ArrayList<String> printers = null;

			if (printersJson != null && printersJson.length() > 0) {

				for (int i = 0; i < printersJson.length(); i++) {

					try {

						JSONObject printerJson = printersJson.getJSONObject(i);

						if (printerJson.has("id")) {

							if (printers == null) {

								printers = new ArrayList<String>();
							}

							printers.add(printerJson.getString("id"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Only the first drawer id is used.
			ArrayList<String> drawers = getStringArray(drawersJson);

			// TODO: Handle multiple drawers
			if (drawers != null && drawers.size() > 0) {

				order.assignedDrawer = drawers.get(0);
			}

			// Iterates in insertion order. With receipt printers A and B and printers ["B"], A is
			// skipped and B is queued.
			for (Printer p : mPrinters) {

				if (p.isReceipt()) {

					if (printers != null && printers.contains(p.id) == false) {

						// Printer is not assigned to receipt - skip
						continue;
					}

					if (order.printerQueue == null) {

						order.printerQueue = new CopyOnWriteArrayList<QueueItem>();
					}

					order.printerQueue.add(new QueueItem(order, p));

					// Only add to one receipt printer for now
					break;
				}
			}

			// If no receipt printer qualified, nothing is printed and no message is shown.
			if (order.printerQueue != null && order.printerQueue.size() > 0) {

				order.printStatus = 1;
				order.skipServerStatusUpdate = true;

				mPrintQueue.add(order);
			}
		} else {

			Log.e(TAG, "Could not fetch order with id " + orderId);
		}
	}

	/**
	 * Null input gives null, while an empty array gives an empty list. Elements that can't be read
	 * as strings are skipped.
	 */
	public ArrayList<String> getStringArray(JSONArray json) {

		if (json == null) {

			return null;
		}

		ArrayList<String> list = new ArrayList<String>();

		for (int i = 0; i < json.length(); i++) {

			try {

				list.add(json.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Prints only new, unprinted orders, on any matching printer.
	 */
	public void printOrders(CopyOnWriteArrayList<Order> addedOrders) {

		printOrdersInternal(addedOrders, false, null);
	}

	public void printOrdersInternal(CopyOnWriteArrayList<Order> addedOrders, boolean printAll, String printerId) {

		// An empty list returns before any printer or server work.
		if (addedOrders.size() == 0) {
			return;
		}

		if (mPrinters == null) {
			Log.e(TAG, "Printers not configured on the server");

			// Mark orders as printed and update server
			for (Order order : addedOrders) {
				// In this file printStatus 2 marks an order printed and 1 marks it queued.
				// Auto-accept orders that are still new also advance one state.
				order.printStatus = 2;
				if (order.skipServerStatusUpdate == false) {
					WebServices.updateOrder(this, order);

					if (order.autoAccept && order.status == Order.ORDER_STATUS_NEW) {
						order.nextPositiveState();
						WebServices.orderStatusChanged(this, order);
					}
				}
			}
		} else {
			for (Order order : addedOrders) {

				// Skip orders that are not new or have already been printed
				if (printAll == false && (order.status != Order.ORDER_STATUS_NEW
				                          || order.printStatus == 2)) {
					continue;
				}

				// Each non-receipt printer, optionally limited to printerId, gets a QueueItem when
				// it handles at least one item category. A printer with null categories takes
				// every item.
				for (Printer printer : mPrinters) {

					if (printerId != null && (printer.id.equals(printerId) == false)) {

						continue;
					}

					if (printer.receiptPrinter != null && printer.receiptPrinter == true) {

						// Skip receipt printers
						continue;
					}

					// For example, a printer with categories ["Drinks"] and an order with a food
					// item then a drink matches on the second item.
					boolean itemFound = false;
					for (Item item : order.items) {
						if (printer.categories == null || printer.categories.contains(item.getCategory())) {
							itemFound = true;
							break;
						}
					}

					if (itemFound) {

						// Orders flagged to skip printing are marked as printed right away
						if (order.skipPrintOrder && Utils.isDeviceObserver(this) == false) {

							// Orders marked to skip printing are advanced even without autoAccept,
							// unlike the no-printer branch below.
							order.printStatus = 2;

							if (order.skipServerStatusUpdate == false) {
								WebServices.updateOrder(this, order);

								if (order.status == Order.ORDER_STATUS_NEW) {
									order.nextPositiveState();
									WebServices.orderStatusChanged(this, order);
								}
							}
							break;
						}

						if (order.printerQueue == null) {

							order.printerQueue = new CopyOnWriteArrayList<QueueItem>();
						}

						order.printerQueue.add(new QueueItem(order, printer));

						Log.d(TAG, "=== SPOOLING ORDER " + order.orderId + " TO ORDER PRINTER " + printer.name.toUpperCase(),
						      new Exception());
					}
				}

				// Any order with a queue is marked queued and handed to mPrintQueue.
				if (order.printerQueue != null) {

					order.printStatus = 1;

					// Only update printing status to server when it is not suppressed for this order
					if (order.skipServerStatusUpdate == false) {
						WebServices.updateOrder(this, order);
					}

					mPrintQueue.add(order);
				} else {

					// Mark as printed and update server
					order.printStatus = 2;
					if (order.skipServerStatusUpdate == false) {
						WebServices.updateOrder(this, order);

						if (order.autoAccept && order.status == Order.ORDER_STATUS_NEW) {
							order.nextPositiveState();
							WebServices.orderStatusChanged(this, order);
						}
					}

					// An event is sent for each such order, not once per call.
					notifyObservers(ORDERS_REFRESHED);
				}
			}
		}
	}

	/**
	 * A null printer means the first printer whose receiptPrinter flag is true. The report itself
	 * runs on a new thread.
	 */
	public void printReport(Printer printer, final int dayIndex) {

		if (mPrinters == null) {

			Log.e(TAG, "No printers configured");

			makeText("No printers configured", Toast.LENGTH_SHORT);
		} else {

			// This test reads the receiptPrinter field directly, while printReceipt uses
			// isReceipt().
			if (printer == null) {
				// Get default receipt printer
				for (Printer p : mPrinters) {
					if (p.receiptPrinter != null && p.receiptPrinter == true) {
						printer = p;
						break;
					}
				}
			}

			if (printer == null) {

				Log.e(TAG, "No receipt printer configured");

				makeText("No receipt printers", Toast.LENGTH_SHORT);

			} else {

				final Printer finalPrinter = printer;

				Thread thread = new Thread() {

					@Override
					public void run() {

						// Make sure the venue profile is loaded
						loadVenueProfile();

						Log.v(TAG, "Printing report to printer " + finalPrinter.name + " (" + finalPrinter.ip + ")");
						// loadVenueProfile above reloads from preferences only when venueProfile
						// is null.
						finalPrinter.printReport(TrayApplication.this, dayIndex);
					}
				};

				thread.start();
			}
		}
	}

	/**
	 * The order details are fetched on the calling thread; only the printing runs on a thread.
	 */
	public void printOrderError(String orderId, String errorReason) {

		if (mPrinters == null) {

			Log.e(TAG, "No printers configured");
		} else {

			JSONObject responseJson = WebServices.getOrderDetails(this, orderId);

			Order order = null;

			try {

				order = new Order(responseJson);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (order == null) {

				Log.e(TAG, "Could not fetch order with id " + orderId);
			} else {

				printOrderError(order, errorReason);
			}
		}
	}

	/**
	 * Each non-receipt printer gets at most one error ticket. The inner break stops after the
	 * first item whose category that printer takes; with printers for Food and Drinks and an order
	 * holding both, each prints once.
	 */
	public void printOrderError(final Order order, final String errorReason) {

		Thread thread = new Thread() {

			@Override
			public void run() {

				for (Printer printer : mPrinters) {

					for (Item item : order.items) {

						if (printer.receiptPrinter != null && printer.receiptPrinter) {
							// Skip receipt printer
							continue;
						}

						if (printer.categories != null && printer.categories.contains(item.getCategory()) == false) {
							// Skip printers that don't support the item category
							continue;
						}

						Log.w(TAG, "Printing order error for order " + order.orderId + " to printer " + printer.name);

						printer.printOrderError(TrayApplication.this, order, errorReason);
						break;
					}
				}
			}
		};

		thread.start();
	}

	/**
	 * All network, parsing and queueing run on a new thread, and results are reported by toast.
	 */
	public void printTab(final String tabId, final ArrayList<String> printers, final String drawerId) {

		Thread thread = new Thread() {

			@Override
			public void run() {

				String response = WebServices.getTabDetails(TrayApplication.this, tabId);

				Log.d(TAG, "getTabDetailsSysCall() Response: " + response);

				if (response == null) {

					makeText("Could not print tab", Toast.LENGTH_SHORT);
				} else {

					try {

						JSONObject json = new JSONObject(response);

						// Requires both tabDetails and an integer errorCode of 0. Otherwise only a
						// server errorMessage, if present, is shown.
						if (json.has("tabDetails") && json.has("errorCode") && json.getInt("errorCode") == 0) {

							json = json.getJSONObject("tabDetails");

							if (json.has("orders")) {

								if (json.isNull("venueId") == false) {

									String tabVenueId = json.getString("venueId");

									// A tab from another venue is rejected, but a tab without a
									// venueId is accepted.
									if (tabVenueId.equals(venueProfileID) == false) {

										Log.e(TAG, "Venue ID mismatch");
										makeText("Tab not found", Toast.LENGTH_SHORT);
										return;
									}
								}

								JSONArray jsonArray = json.getJSONArray("orders");
								Order order = null;
								String orderIds = "";

								for (int i = 0; i < jsonArray.length(); i++) {

									JSONObject jsonObj = jsonArray.getJSONObject(i);

									Order tabOrder = new Order(jsonObj);

									// Orders in tab status are judged by the status they had
									// before joining the tab.
									int status = tabOrder.status;

									if (tabOrder.status == Order.ORDER_STATUS_TAB) {

										status = tabOrder.last_status;
									}

									if (status != Order.ORDER_STATUS_NEW && status != Order.ORDER_STATUS_ACCEPTED
									    && status != Order.ORDER_STATUS_READY &&
									    status != Order.ORDER_STATUS_DONE) {
										Log.v(TAG, "Skipping invalid order");
										continue;
									}

									// The first valid order becomes the base receipt, and later
									// ones are merged into it with add.
									if (order == null) {

										order = tabOrder;
										order.paymentType = "Tab " + tabId;

										if (json.has("staffName")) {

											order.staffName = json.getString("staffName");
										}

										order.staffOrder = true;
										order.tabReceipt = true;
										order.printReceipt = true;

										if (json.isNull("signaturePath") == false) {

											order.signaturePath = json.getString("signaturePath");
										}

										if (json.has("serviceName")) {

											order.serviceName = json.getString("serviceName");
										}
									} else {

										order.add(tabOrder);
									}

									// Builds the id list, e.g. "A1" and then "A1, A2".
									if (orderIds.length() > 0) {
										orderIds += ", ";
									}
									orderIds += tabOrder.orderId;
								}

								if (order == null) {

									// Nothing to print
									makeText("No orders to print", Toast.LENGTH_SHORT);
									return;
								}

								if (json.isNull("adjustAmount") == false) {

									// The tab adjustment is added to adjustmentAmount, and the
									// whole adjustmentAmount is then added to the total. With an
									// existing 2 and a tab value of 5, the total rises by 7.
									order.adjustmentAmount += json.getDouble("adjustAmount");
									order.totalAmount += order.adjustmentAmount;
								}

								// Payments and tips are rebuilt only from the tab's card, charge
								// and cash arrays. Whatever the merged orders carried is dropped.
								order.payments = new ArrayList<Payment>();
								order.tipAmount = 0;

								JSONArray paymentJsonArray;
								JSONObject cardJson;

								if (json.has("paymentDetails")) {

									paymentJsonArray = json.getJSONArray("paymentDetails");

									for (int i = 0; i < paymentJsonArray.length(); i++) {

										cardJson = paymentJsonArray.getJSONObject(i);

										Payment payment = new Payment(cardJson);

										if (Utilities.has(payment.getRedactedCardNumber()) == false) {

											// Skip cards with missing details
											continue;
										}

										payment.type = Payment.TYPE_CARD;
										// Only paymentDetails cards get printReceipt;
										// chargeDetails cards don't.
										payment.printReceipt = true;

										order.payments.add(payment);

										order.tipAmount += payment.tip;
									}
								}

								if (json.has("chargeDetails")) {

									paymentJsonArray = json.getJSONArray("chargeDetails");

									for (int i = 0; i < paymentJsonArray.length(); i++) {

										cardJson = paymentJsonArray.getJSONObject(i);

										Payment payment = new Payment(cardJson);

										if (Utilities.has(payment.getRedactedCardNumber()) == false) {

											// Skip cards with missing details
											continue;
										}

										payment.type = Payment.TYPE_CARD;

										order.payments.add(payment);

										order.tipAmount += payment.tip;
									}
								}

								if (json.has("cashDetails")) {

									paymentJsonArray = json.getJSONArray("cashDetails");

									for (int i = 0; i < paymentJsonArray.length(); i++) {

										cardJson = paymentJsonArray.getJSONObject(i);

										Payment payment = new Payment(cardJson);

										// Cash is kept when it has either an amount or a tip.
										if (Utilities.has(payment.amount) == false && Utilities.has(payment.tip) == false) {

											// Skip cash with missing details
											continue;
										}

										payment.type = Payment.TYPE_CASH;

										order.payments.add(payment);

										order.tipAmount += payment.tip;
									}
								}

								// Print receipts and follow up
								order.staffOrder = true;

								// The id becomes, e.g., "TAB 7 (A1, A2)". A missing tabId throws,
								// which ends in the "Error printing tab" toast.
								order.orderId = "TAB " + json.getString("tabId");
								order.orderId += " (" + orderIds + ")";

								// Print to drawer
								// TODO: Handle master orders
								order.assignedDrawer = drawerId;

								// Print receipt to specific printer
								for (Printer p : mPrinters) {
									if (p.isReceipt()) {

										if (printers != null && printers.contains(p.id) == false) {

											// Printer is not assigned to receipt - skip
											continue;
										}

										if (order.printerQueue == null) {

											order.printerQueue = new CopyOnWriteArrayList<QueueItem>();
										}

										// As in printReceipt, only the first qualifying receipt
										// printer is used.
										order.printerQueue.add(new QueueItem(order, p));

										// Only add to one receipt printer for now
										break;
									}
								}

								if (order.printerQueue != null && order.printerQueue.size() > 0) {

									order.printStatus = 1;
									order.skipServerStatusUpdate = true;

									mPrintQueue.add(order);
								}
							} else {

								makeText("Tab has no orders", Toast.LENGTH_SHORT);
							}
						} else if (json.has("errorMessage")) {

							makeText(json.getString("errorMessage"), Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						e.printStackTrace();

						makeText("Error printing tab", Toast.LENGTH_SHORT);
					}
				}
			}
		};

		thread.start();
	}

	/**
	 * drawerId is matched against printer ids, and the first match is kicked. With no match
	 * nothing happens.
	 */
	public void kickDrawer(String drawerId) {

		for (Printer printer : mPrinters) {

			if (printer.id.equals(drawerId)) {

				printer.kickDrawer(this);
				break;
			}
		}
	}

	/**
	 * Only raises the flag; the fetch is done by loadPrinters.
	 */
	public void updatePrinters() {

		Log.v(TAG, "Requesting printers udpate...");

		requestPrintersUpdate = true;
	}

	/**
	 * Merges the server list into mPrinters while keeping the existing objects, so their queued
	 * work and state stay valid. Returns true only when errorCode is "0"; any exception, including
	 * a null response, returns false.
	 */
	public synchronized boolean loadPrinters() {

		JSONObject json;

		try {

			json = WebServices.getPrinters(this);

			if (json.has("errorCode") && json.getString("errorCode").equals("0")) {

				JSONArray printersJson = null;

				if (json.has("printers")) {

					printersJson = json.getJSONArray("printers");
				}

				// A success response without a printers array is treated as empty, which removes
				// every local printer.
				if (printersJson == null) {

					printersJson = new JSONArray();
				}

				ArrayList<Printer> serverPrinters = new ArrayList<Printer>();

				for (int i = 0; i < printersJson.length(); i++) {

					JSONObject printerJson = printersJson.getJSONObject(i);

					Printer printer = new Printer(printerJson);

					serverPrinters.add(printer);
				}

				/*
				 * Remove any printers that are not present in the server list
				 */
				for (Printer oldPrinter : mPrinters) {

					boolean found = false;

					for (Printer newPrinter : serverPrinters) {

						if (newPrinter.id.equals(oldPrinter.id)) {

							found = true;
							break;
						}
					}

					if (found == false) {

						mPrinters.remove(oldPrinter);
					}
				}

				/*
				 * Add any printers that don't exist in the local list
				 */
				for (Printer newPrinter : serverPrinters) {

					Printer foundPrinter = null;

					// There is no break, so when ids repeat, the last match is the one updated.
					for (Printer oldPrinter : mPrinters) {

						if (newPrinter.id.equals(oldPrinter.id)) {

							foundPrinter = oldPrinter;
						}
					}

					if (foundPrinter != null) {

						// Update printer settings
						foundPrinter.update(newPrinter);

						if (Utils.isDeviceObserver(this)) {

							// Sync printer status from server when in observer mode
							foundPrinter.status = newPrinter.status;
						} else if (Utils.isDeviceObserver(this) == false && foundPrinter.status != newPrinter.status) {

							// Persist printer status to server
							updatePrinterStatusInternal(foundPrinter);
						}
					} else {

						// New printers are added as the server-parsed objects.
						mPrinters.add(newPrinter);
					}
				}

				// The event is sent on every successful load, even when nothing changed.
				notifyObservers(PRINTERS_UPDATED);

				return true;
			} else {

				Log.e(TAG, "Error updating printers");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same as updatePrinterStatusInternal, but run on a new thread.
	 */
	public void updatePrinterStatus(final Printer printer) {

		Thread thread = new Thread() {

			@Override
			public void run() {

				updatePrinterStatusInternal(printer);
			}
		};

		thread.start();
	}

	/**
	 * Only an errorCode of "1" is logged as a failure. A null response makes the JSONObject
	 * constructor throw, which ends in the catch.
	 */
	public void updatePrinterStatusInternal(Printer printer) {

		String urlRequest = "tray/venue/setPrinter";

		try {

			String response = WebServices.postRequest(urlRequest, printer.toJson(), this);

			JSONObject responseJson = new JSONObject(response);

			if (responseJson != null && responseJson.has("errorCode") && responseJson.getString("errorCode").equals("1")) {

				if (responseJson.has("errorMessage")) {

					Log.e(TAG, "Error saving printer: " + responseJson.getString("errorMessage"));
				} else {

					Log.e(TAG, "Error saving printer");
				}
			} else if (responseJson != null) {

				Log.v(TAG, "Printer status updated on server");
			}
		} catch (Exception e) {

			Log.e(TAG, "Error updating printer status to server");

			e.printStackTrace();
		}
	}

    /* ********************************************************************
	 * Functions for updating orders.
     * ********************************************************************/

	Order findMatchingOrder(CopyOnWriteArrayList<Order> orders, Order order) {

		// Linear scan by orderId, returning the first match or null. Every listed order needs a
		// non-null orderId.
		Order found = null;

		for (Order o : orders) {

			if (o.orderId.equals(order.orderId)) {

				found = o;
				break;
			}
		}

		return found;
	}

	/**
	 * Adds server orders missing locally whose status is new, accepted, ready or timed out. More
	 * than four such orders trigger one full getOrders call; four or fewer are fetched one at a
	 * time, so five new orders cost one request instead of five. Added orders go into mOrders,
	 * which is also the localOrders argument from updateOrders.
	 */
	CopyOnWriteArrayList<Order> processAddedOrders(CopyOnWriteArrayList<Order> localOrders, CopyOnWriteArrayList<Order> remoteOrders) {

		Log.w(TAG, "processAddedOrders()");

		ArrayList<Order> processedOrders = new ArrayList<Order>();

		for (Order order : remoteOrders) {

			if (findMatchingOrder(localOrders, order) == null) {

				switch (order.status) {
					case Order.ORDER_STATUS_NEW:
					case Order.ORDER_STATUS_ACCEPTED:
					case Order.ORDER_STATUS_READY:
					case Order.ORDER_STATUS_TIMEOUT:

						processedOrders.add(order);
						break;
					default:
						Log.e(TAG, "Skipping illegal order: " + order.orderId + " with status: " + order.status);
				}
			}
		}

		CopyOnWriteArrayList<Order> addedOrders;

		if (processedOrders.size() > 4) {
			// Get full orders

			CopyOnWriteArrayList<Order> fullRemoteOrders = new CopyOnWriteArrayList<Order>();
			// The candidates are recomputed from the full list, so an order in the compact list
			// but not in the full one is not added this time.
			processedOrders = new ArrayList<Order>();

			JSONObject json = WebServices.getOrders(venueProfileID, this);

			if (json == null) {

				// A failed full fetch adds nothing. The orders are still missing locally, so the
				// next sync tries again.
				addedOrders = new CopyOnWriteArrayList<Order>();
			} else {

				try {

					if (json.has("orders")) {

						JSONArray ordersJson = json.getJSONArray("orders");

						// Expired Orders
						if (json.isNull("expiredOrders") == false) {

							JSONArray expiredOrdersJson = json.getJSONArray("expiredOrders");
							ordersJson = concatJsonArrays(ordersJson, expiredOrdersJson);
						}

						for (int j = 0; j < ordersJson.length(); j++) {

							JSONObject orderJSON = ordersJson.getJSONObject(j);

							if (orderJSON.has("orderTimeout") == false) {

								if (json.has("orderTimeout")) {

									orderJSON.put("orderTimeout", json.getInt("orderTimeout"));
								}
							}

							Order order = null;

							try {

								order = new Order(orderJSON);

								fullRemoteOrders.add(order);

							} catch (NumberFormatException e) {
								e.printStackTrace();
								Log.e(TAG, "Invalid item price for order: " + order);
							}
						}

						for (Order order : fullRemoteOrders) {

							if (findMatchingOrder(localOrders, order) == null) {

								switch (order.status) {
									case Order.ORDER_STATUS_NEW:
									case Order.ORDER_STATUS_ACCEPTED:
									case Order.ORDER_STATUS_READY:
									case Order.ORDER_STATUS_TIMEOUT:

										processedOrders.add(order);
										break;
									default:
										Log.e(TAG, "Skipping illegal order: " + order.orderId + " with status: " + order.status);
								}
							}
						}

						addedOrders = new CopyOnWriteArrayList<Order>();

						for (Order order : processedOrders) {
							// Full orders are added as parsed, with no further detail request.
							Order addedOrder = addOrder(order);

							if (addedOrder != null) {
								Log.e(TAG, "### Adding order (long): " + order.orderId + " with status: " + order.status);

								addedOrders.add(addedOrder);
							} else {
								Log.e(TAG, "### Could not add order (long): " + order.orderId + " with status: " + order.status);
							}
						}

					} else {

						addedOrders = new CopyOnWriteArrayList<Order>();
					}
				} catch (JSONException e) {
					e.printStackTrace();

					// Parsing happens before any add, so a parse error adds nothing.
					addedOrders = new CopyOnWriteArrayList<Order>();
				}
			}
		} else {
			// Accept compact orders

			addedOrders = new CopyOnWriteArrayList<Order>();

			for (Order order : processedOrders) {
				Order addedOrder = fetchAndAddOrder(order);

				if (addedOrder != null) {
					Log.e(TAG, "### Adding order (compact): " + order.orderId + " with status: " + order.status + " and print status "
					      + order.printStatus);

					addedOrders.add(addedOrder);
				} else {
					Log.e(TAG, "### Could not add order (compact): " + order.orderId + " with status: " + order.status
					      + " and print status " + order.printStatus);
				}
			}
		}

		return addedOrders;
	}

	/**
	 * Every local order whose id is absent from the server list is removed, whatever its status.
	 * Matches are collected first and removed after the scan.
	 */
	CopyOnWriteArrayList<Order> processRemovedOrders(CopyOnWriteArrayList<Order> localOrders, CopyOnWriteArrayList<Order> remoteOrders) {

		Log.w(TAG, "processRemovedOrders()");

		CopyOnWriteArrayList<Order> removedOrders = new CopyOnWriteArrayList<Order>();

		for (Order order : localOrders) {

			Order remoteOrder = findMatchingOrder(remoteOrders, order);

			if (remoteOrder == null) {

				int status = order.status;

				removedOrders.add(order);
			}
		}

		for (Order order : removedOrders) {

			Log.e(TAG, "### Removing order: " + order.orderId + " with status: " + order.status + " and print status "
			      + order.printStatus);
			localOrders.remove(order);
		}

		return removedOrders;
	}

	/**
	 * For each server order with a local match, either sends the local status back when it is
	 * further along or copies the server's staff and status. Observer devices also copy print
	 * status.
	 */
	private int processExistingOrders(CopyOnWriteArrayList<Order> localOrders, CopyOnWriteArrayList<Order> remoteOrders) {

		boolean ordersUpdated = false;
		boolean ordersRefreshed = false;

		Log.w(TAG, "processExistingOrders()");

		CopyOnWriteArrayList<Order> updatedOrders = new CopyOnWriteArrayList<Order>();

		for (Order remoteOrder : remoteOrders) {

			Order localOrder = findMatchingOrder(localOrders, remoteOrder);

			if (localOrder == null) {

				Log.e(TAG, "### No local order found for id " + remoteOrder.orderId);
				continue;
			}

			// Push the local status to the remote if the local order status is higher than that of the remote order
			if (localOrder.status > remoteOrder.status) {

				// Gathered here and sent in one orderStatusChanged call after the loop.
				updatedOrders.add(localOrder);
				ordersUpdated = true;
				//TODO: We don't update the order dates, staff, etc.

				Log.e(TAG, "### Updating order status on remote: " + localOrder.orderId + " with status: " + localOrder.status
				      + " and print status " + localOrder.printStatus);

				// TODO: We can get collisions here in the race window between another updating it and we updating it
				// However if we confirm it, the other device will see it as confirmed, and we miss out the printing
				// on this one - the observer will print it in this case
			} else {

				// Update staff
				if (Utilities.has(remoteOrder.staffId)) {

					if (remoteOrder.staffId.equals(localOrder.staffId) == false) {

						localOrder.staffId = remoteOrder.staffId;
						localOrder.staffName = remoteOrder.staffName;

						ordersRefreshed = true;

						Log.e(TAG, "### Updating order status from remote: " + localOrder.orderId + " with status: " + localOrder.status
						      + " and print status " + localOrder.printStatus + " by adding staff " + remoteOrder.staffName + " ("
						      + remoteOrder.staffId + ")");
					}
				}

				if (remoteOrder.status != localOrder.status) {

					Log.e(TAG, "### Updating order status from remote: " + localOrder.orderId + " with status: " + localOrder.status
					      + " to status " + remoteOrder.status + " with reason " + remoteOrder.errorReason);

					localOrder.setRemoteStatus(remoteOrder.status, remoteOrder.errorReason);

					ordersUpdated = true;

					if (remoteOrder.status == Order.ORDER_STATUS_TIMEOUT) {

						// The timeout ticket is printed from the remote order object.
						printOrderError(remoteOrder, "Timed out");
					}
				}

			}

			// TODO: This can be sent from either device to the server
			if (Utils.isDeviceObserver(this)) {

				// Update observer device printing status from server
				if (localOrder.printStatus != remoteOrder.printStatus) {

					// Observer devices don't print, so they mirror the print status from the
					// server.
					localOrder.printStatus = remoteOrder.printStatus;

					ordersRefreshed = true;
				}
			}
		}

		if (updatedOrders.size() > 0) {

			// Send the updated notification to backhaul
			WebServices.orderStatusChanged(this, updatedOrders);
		}

		// For example, a staff change on one order and a status change on another returns
		// RESULT_ORDERS_UPDATED.
		return ordersUpdated ? RESULT_ORDERS_UPDATED : (ordersRefreshed ? RESULT_ORDERS_REFRESHED : RESULT_NO_UPDATES);
	}

	/*
	 * ********************************************************************
	 * Functions for updating orders.
	 * ********************************************************************
	 */

	public synchronized void updateOrderTimers() {

		// No data changes. Observers only get ORDERS_REFRESHED so they can redraw elapsed times.
		Log.v(TAG, "updateOrderTimers()");

		notifyObservers(ORDERS_REFRESHED);
	}

	public void saveVenueProfileImage(Bitmap bitmap) {

		// Overwrites the single profile image file in app-private storage. PNG is lossless, so the
		// quality value 100 has no effect, and try-with-resources closes the stream.
		String file = getFilesDir() + File.separator + getResources().getString(R.string.config_venue_profile_picture);

		Log.w(TAG, ">>> Saving venue profile image to " + file);

		try (FileOutputStream out = new FileOutputStream(file)) {

			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();

			Log.e(TAG, "Error saving venue profile image");
		}
	}

	Bitmap loadVenueProfileImage() {

		String file = getFilesDir() + File.separator + getResources().getString(R.string.config_venue_profile_picture);

		Log.w(TAG, ">>> Loading venue profile from " + file);

		Bitmap image = null;

		try {

			// decodeFile returns null for a missing or unreadable file rather than throwing, so
			// null is the usual result when no image has been saved.
			image = BitmapFactory.decodeFile(file);
		} catch (Exception e) {
			e.printStackTrace();

			Log.d(TAG, "Could not load venue profile image");
		}

		return image;
	}

	void eraseVenueProfileImage() {

		Log.w(TAG, ">>> Erase venue profile image");

		File file = new File(getFilesDir() + File.separator + getResources().getString(R.string.config_venue_profile_picture));
		// The boolean result is ignored, so deleting a missing file does nothing.
		file.delete();
	}

	public void setCrittercismUsername() {

		// With neither preference set, the user name becomes "Unknown Venue (Unknown Device)".
		String venueName = Utilities.loadPref(this, R.string.config_venue_name, "Unknown Venue");
		String deviceName = Utilities.loadPref(this, R.string.config_device_name, "Unknown Device");

		Crittercism.setUsername(venueName + " (" + deviceName + ")");
	}

	public void loadVenueProfile() {

		// Loads only when no profile is in memory. Preference changes made later are picked up
		// only after clearVenueProfile sets it back to null.
		if (venueProfile == null) {

			// VenueID from app preferences
			venueProfileID = Utilities.loadPref(this, R.string.config_venue_id, null);

			// VenueName from app preferences
			venueProfileName = Utilities.loadPref(this, R.string.config_venue_name, null);

			venueProfileAddress = Utilities.loadPref(this, R.string.config_venue_address, null);

			venueProfile = new Venue();

			venueProfile.setName(venueProfileName);
			venueProfile.setAddress(venueProfileAddress);
			venueProfile.setId(venueProfileID);
		}
	}

	public void clearVenueProfile() {

		// Preferences and memory are cleared together so a restart doesn't reload the old venue.
		// No observer is notified, and mPrintQueue is left as it is.
		venueProfileID = null;
		Utilities.removePref(this, R.string.config_venue_id);

		venueProfileName = null;
		Utilities.removePref(this, R.string.config_venue_name);

		venueProfileAddress = null;
		Utilities.removePref(this, R.string.config_venue_address);

		venueProfile = null;

		mOrders.clear();
		staffList.clear();
		// Replaced instead of cleared, so threads still iterating the old queue finish on it.
		mPrinters = new ConcurrentLinkedQueue<Printer>();

		Utilities.removePref(this, R.string.config_oauth_code);
	}

    /* ********************************************************************
	 * Functions for manipulating orders.
     * ********************************************************************/

	private synchronized Order fetchAndAddOrder(Order remoteOrder) {

		// Blocks on the network. The order is added only when errorCode is "0" and the response
		// has an orderId; otherwise, or on a parse error, null is returned. No duplicate check is
		// made.
		JSONObject json = WebServices.getOrderDetails(this, remoteOrder.orderId);

		try {

			if (json != null) {

				// Check if getOrderDetails was success
				if (json.has("errorCode") && "0".equals(json.getString("errorCode"))) {

					if (json.has("orderId")) {

						Order order = new Order(json);
						mOrders.add(order);

						return order;
					}
				}
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Appends without a duplicate check and always returns its argument.
	 */
	private synchronized Order addOrder(Order remoteOrder) {

		mOrders.add(remoteOrder);

		return remoteOrder;
	}

	public void removeOrder(Order order) {

		// Removal uses Order.equals, and ORDERS_UPDATED is sent even when nothing was removed.
		mOrders.remove(order);

		notifyObservers(ORDERS_UPDATED);
	}

	public int getOrderCount() {

		return mOrders.size();
	}

	/*
	 * ********************************************************************
	 * Call Me Maybe - Simple publish/subscribe model.
     * ********************************************************************/

	public void quit() {

		// Observers receive the quit event before the service reference is cleared; no service is
		// stopped here.
		notifyObservers(APPLICATION_QUIT_EVENT);

		mRunningService = null;
	}

	/**
	 * Duplicates are ignored, since indexOf compares with equals.
	 */
	@Override
	public synchronized void addObserver(AppObserver obs) {

		Log.v(TAG, "addObserver(" + obs + ")");

		if (mObservers.indexOf(obs) < 0) {

			mObservers.add(obs);
		}
	}

	@Override
	public synchronized void deleteObserver(AppObserver obs) {

		// Removing an observer that was never added has no effect.
		Log.v(TAG, "deleteObserver(" + obs + ")");

		mObservers.remove(obs);
	}

	/**
	 * Not synchronized. Each callback runs right away on the calling thread, which may be a
	 * worker, so observers must post UI work themselves. The copy-on-write snapshot lets an
	 * observer add or remove itself during update.
	 */
	public void notifyObservers(Object arg) {

		Log.v(TAG, "notifyObservers(" + arg + ")");

		for (AppObserver obs : mObservers) {

			Log.v(TAG, "notify observer = " + obs);

			obs.update(this, arg);
		}
	}
}
