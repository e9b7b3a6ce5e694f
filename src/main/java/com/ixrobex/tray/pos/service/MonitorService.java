/*
 * Foreground Android service whose background thread wakes every Constants.monitorFrequency ms and
 * runs the venue's periodic work. The work runs only once a venue profile ID is loaded, and most
 * of it only while the network is up. Each job has its own last-run timestamp and interval: order
 * timers, printer list reload, order refresh through WorkIntent, staff refresh, heartbeat, printer
 * status and IP checks. Each cycle also spools pending orders to printers and rings printer
 * buzzers for new orders waiting after printing. State shared with TrayApplication includes
 * mPrinters, mPrintQueue and requestPrintersUpdate. onCreate sets isRunning and starts the thread,
 * and onDestroy clears it so the loop ends.
 */
package com.ixrobex.tray.pos.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.StartActivity;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Item;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.model.QueueItem;
import com.ixrobex.tray.pos.utils.Constants;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorService extends Service {

	private static final String TAG = "MonitorService";

	private Thread thread;
	/**
	 * volatile so the monitor thread sees the false written by onDestroy on the main thread. Both
	 * the loop condition and finalize read it.
	 */
	private volatile boolean isRunning = false;
	/**
	 * The timestamps start at creation, so each job first runs only after its full interval has
	 * passed, not at startup.
	 */
	private long mLastOrderTimersUpdate = System.currentTimeMillis();
	private long mLastWifiCheck = System.currentTimeMillis();
	private long mLastOrdersUpdate = System.currentTimeMillis();
	private long mLastStaffUpdate = System.currentTimeMillis();
	private long mLastHeartbeat = System.currentTimeMillis();
	private long mLastPrintersUpdate = System.currentTimeMillis();

	private long mLastPrinterCheck = System.currentTimeMillis();
	private long mLastPrinterIpAddressUpdate = System.currentTimeMillis();

	private TrayApplication mApp;
	private Context mContext;

	private class MonitorThread implements Runnable {

		@Override
		public void finalize() {
			if (isRunning) {
				thread = new Thread(new MonitorThread());
				thread.start();
			}
		}

		@Override
		public void run() {

			long delta;

			while (isRunning) {

				try {
					// The loop sleeps first, so the first cycle runs one monitorFrequency after
					// start. An interrupt is only printed and the cycle continues.
					Thread.sleep(Constants.monitorFrequency);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				try {

					mApp.loadVenueProfile();
					
					// Until a venue profile ID is known, every other job is skipped, and their
					// timers keep aging.
					if (Utilities.has(mApp.venueProfileID)) {
					
						delta = System.currentTimeMillis() - mLastOrderTimersUpdate;
	
						if (delta > Constants.orderTimersUpdateFrequency) {
							mApp.updateOrderTimers();
							mLastOrderTimersUpdate = System.currentTimeMillis();
						}
					
						if (Utilities.isNetworkAvailable(mApp)) {

							// Updating printers about every 20 minutes. But if
							// requestPrintersUpdate is true, do it immediately.
							delta = System.currentTimeMillis() - mLastPrintersUpdate;
							// The timer moves only when loadPrinters() succeeds, so a failed load
							// is retried on the next cycle.
							if (mApp.requestPrintersUpdate || delta > Constants.updatePrintersFrequency) {

								Log.v("MonitorService", "Updating printers");
								if (!Utilities.isNetworkAvailable(mContext)) {
									Log.e("MonitorService", "Skipping printers update: network unavailable");
								} else {
									boolean result = mApp.loadPrinters();
									if (result) {
										mApp.requestPrintersUpdate = false;
										mLastPrintersUpdate = System.currentTimeMillis();
									}
								}
							}

							delta = System.currentTimeMillis() - mLastOrdersUpdate;
							if (delta > Constants.orderUpdateFrequency) {
								// Order refresh is handed to the WorkIntent service with the
								// UPDATE_ORDERS command. The timer advances when the request is
								// sent, whatever its result.
								Intent intent = new Intent(mApp, WorkIntent.class);
								intent.putExtra(WorkIntent.COMMAND, WorkIntent.UPDATE_ORDERS);
								startService(intent);
								mLastOrdersUpdate = System.currentTimeMillis();
							}

							delta = System.currentTimeMillis() - mLastStaffUpdate;
							if (delta > Constants.updateStaffFrequency) {
								// The staff timer advances even if the update fails without
								// throwing. An exception skips the assignment, so the update is
								// retried next cycle.
								mApp.updateStaff();
								mLastStaffUpdate = System.currentTimeMillis();
							}

							delta = System.currentTimeMillis() - mLastHeartbeat;
							// The timer moves only when a heartbeat is sent, so a skipped one is
							// retried on the next cycle.
							if (delta > Constants.heartbeatFrequency) {

								if (!Utilities.isNetworkAvailable(mContext)) {
									Log.e("MonitorService", "Skipping heartbeat: network unavailable");
								} else {
									mApp.performHeartbeat();
									mLastHeartbeat = System.currentTimeMillis();
								}
							}

							// Spooling, status checks, IP sync and buzzers all need at least one
							// configured printer.
							if (mApp.mPrinters != null && mApp.mPrinters.size() != 0) {

								if (mApp.mPrintQueue != null && mApp.mPrintQueue.size() > 0) {
									// Use a clone to allow thread-safe removal of
									// elements
									final CopyOnWriteArrayList<Order> orders = (CopyOnWriteArrayList<Order>)mApp.mPrintQueue.clone();
									// An order is spooled only if every printer in its queue is
									// online. One offline printer holds back that order's copies
									// for all its printers this cycle.
									for (Order o : orders) {
										if (!checkPrinters(o.printerQueue)) {
											spooler(o);
										} else {
											Log.e("MonitorService", "Printer offline: skipping printing of order " + o.orderId);
										}
									}
								}

								// Observer devices still spool orders above but skip status
								// checks, IP sync and buzzers.
								if (!Utils.isDeviceObserver(mApp)) {

									// Run the printer checker every adjustForFailures(80 + ~1
									// seconds)
									delta = System.currentTimeMillis() - mLastPrinterCheck;
									// If any printer is offline, the interval is divided by ten;
									// for example 80000 ms becomes 8000 ms, so recovery is noticed
									// sooner.
									if (delta > adjustForFailures(Constants.spoolerPrinterCheckFrequency)) {
										updatePrintersStatus(mApp.mPrinters);
										mLastPrinterCheck = System.currentTimeMillis();
									}

									// Run the ip adjuster every adjustForFailures(120 + ~3
									// seconds)
									delta = System.currentTimeMillis() - mLastPrinterIpAddressUpdate;
									if (delta > adjustForFailures(Constants.spoolerPrinterIpAddressUpdateFrequency)) {
										updatePrintersIpAddress(mApp.mPrinters);
										mLastPrinterIpAddressUpdate = System.currentTimeMillis();
									}

									// For each printer that has a buzzerDelay and is online,
									// call its ringBuzzer method according to how old the
									// oldest pending printed order for it is.
									for (Printer p : mApp.mPrinters) {
										// A null buzzerDelay turns buzzing off for the printer,
										// and offline printers are skipped.
										if (p.buzzerDelay != null && p.isOnline()) {

											long oldestAge = 0;
											for (Order order : mApp.cloneOrders()) {
												// Only orders that are still new and that the
												// spooler has fully printed (printStatus 2) count
												// toward the buzzer.
												if (order.status == Order.ORDER_STATUS_NEW && order.printStatus == 2) {

													boolean printThisOrder = false;

													// A receipt printer counts every such order. Other
													// printers count an order only if one of its items
													// is in their categories, and null categories match
													// every item.
													if (p.receiptPrinter != null && p.receiptPrinter) {
														printThisOrder = true;
													}
													else {
														for (Item orderItem : order.items) {
															if (p.categories == null || p.categories.contains(orderItem.getCategory())) {
																printThisOrder = true;
																break;
															}
														}
													}

													if (!printThisOrder) {
														continue;
													}

													// Age is measured from the moment the order entered
													// its current status, read from state_transitions at
													// the index of that status.
													long pendingTime = System.currentTimeMillis() - order.state_transitions[order.status].getTime();
													oldestAge = Math.max(pendingTime, oldestAge);
												}
											}
											// For example, with buzzerDelay 0 or less, an age of
											// 150000 ms gives 150000/60000 + 1 = 3 patterns. With
											// buzzerDelay 2 the same age gives 150000/120000 = 1,
											// and an age of 90000 gives 0, so the printer does not
											// ring.
											if (oldestAge > 0) {
												int buzzerDelayInPatternCount = 0;
												if (p.buzzerDelay <= 0d) {
													// Default is 1 pattern per minute.
													buzzerDelayInPatternCount = (int) (oldestAge / 60000) + 1;
												} else {
													buzzerDelayInPatternCount = (int) (oldestAge / (60000 * p.buzzerDelay));
												}
												if (buzzerDelayInPatternCount > 0) {
													Log.d(TAG, "Ringing buzzer of printer " + p.name + " with a pattern of " + buzzerDelayInPatternCount);

													// The pattern count is capped at 255 before it is
													// passed to ringBuzzer.
													p.ringBuzzer(mContext, 1, 3, Math.min(buzzerDelayInPatternCount, 255));
												}
											}
										}
									}
								} // Observer
							} // Printers
						} // Network
					} // Venue profile
				} catch (Exception e) {
					// An exception from any job ends only this cycle. Timers of jobs after the
					// failure are not advanced, so those jobs run again on the next pass.
					Log.e("MonitorService", " ******************************** Monitor Exception ***********************************");
					if (e.getMessage() != null)
						Log.e("MonitorService", e.getMessage());
					e.printStackTrace();
					continue;
				}
			}
		}
	}

	/**
	 * Returns duration/10 while printersOnline reports an offline printer. Because printersOnline
	 * logs each time, this call writes an error log too.
	 */
	private long adjustForFailures(long duration) {
		if (!printersOnline()) {
			Log.w(TAG, "Speeding up printer recovery");
			return duration / 10;
		} else
			return duration;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("MonitorService", "Monitor Service created...");

		mApp = (TrayApplication) getApplication();
		mContext = this;

		Notification notification = null;

		Intent notificationIntent = new Intent(this, StartActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Tapping the ongoing notification opens StartActivity in a fresh task, because CLEAR_TASK
		// removes any existing activities.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		notification = new NotificationCompat.Builder(this)
				.setContentTitle("TRAY POS")
				.setTicker("TRAY POS")
				.setContentText("Active")
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.build();

		// Foreground status with an ongoing notification comes before the thread starts.
		startForeground(Constants.monitorServiceNotificationId, notification);

		Log.i("MonitorService", "Monitor Service foreground notification created...");

		// isRunning must be true before start(), or the loop would exit at once.
		isRunning = true;
		thread = new Thread(new MonitorThread());
		thread.start();

		Log.i("MonitorService", "Monitor Service main thread started...");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after it is killed. onCreate then
		// starts a new monitor thread.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The thread is not interrupted. It leaves the loop after finishing its current sleep and
		// cycle.
		isRunning = false;
		Toast.makeText(this, "TRAY POS shutting down...", Toast.LENGTH_LONG).show();
		Log.e("MonitorService", "Monitor Service destroyed");
	}

	/**
	 * Tries each printer still queued for the order and removes each printer after a successful
	 * print. When none remain, the order leaves the app print queue, is marked printed and may be
	 * reported and auto-accepted. Failed attempts stay queued with a higher retry count.
	 */
	private void spooler(Order o) {

		Log.e("MonitorService", "----------------------- SPOOLER RUN -----------------------");

		if (o.printerQueue != null) {
			if (o.printerQueue != null && o.printerQueue.size() > 0) {
				// Use a clone to allow thread-safe removal of elements
				final CopyOnWriteArrayList<QueueItem> pq = (CopyOnWriteArrayList<QueueItem>) o.printerQueue.clone();
				for (QueueItem pqi : pq) {
					Printer p = pqi.printer;
					Log.v("MonitorService", "Printing order " + o.orderId + " to printer " + p.name + " (" + p.ip + ")");
					// A job that has never failed is tried at once. After a failure it waits
					// retryDelay from its last attempt; for example, a 30000 ms delay skips it
					// until 30 s after printTime.
					if (pqi.retries <= 0 || System.currentTimeMillis() - pqi.printTime >= Constants.retryDelay) {      // Wait at least 30 seconds before retrying a failed job

						//TODO: Also wait the amount of time the printer says it would take to print (numberOfPaperLines) before retrying

						//Check if the order has a master id and if this printer is a receipt printer

						Order orderToPrint = null;

						// A receipt printer prints the master order fetched from the server
						// instead of this order. If parsing fails, orderToPrint stays null.
						if (p.isReceipt() && o.masterId != null) {
							final JSONObject masterOrderJson = WebServices.getOrderDetails(mApp, o.masterId);
							try {
								orderToPrint = new Order(masterOrderJson);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								Log.e(TAG, "Could not fetch master order with id " + o.masterId);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e(TAG, "Could not fetch master order with id " + o.masterId);
							}
						} else {
							orderToPrint = o;
						}

						if (orderToPrint != null) {

							// A true result from print is handled as a failed attempt and counted
							// as a retry, and false is handled as success.
							if (p.print(mApp, orderToPrint, mApp.venueProfileName, mApp.venueProfileAddress, p.receiptPrinter)) {       // Attempt to print
								Log.e("MonitorService", "++> Retry " + pqi.retries + " for order " + o.orderId + " failed to print to " + p.name + " " + p.ip);
								pqi.retries++;
							} else {
								// Remove printer from the queue
								Log.e("MonitorService", "Order " + o.orderId + " printed on " + p.name + " " + p.ip);
								// Removal uses the live queue while the loop walks the clone pq,
								// so iteration is not disturbed.
								o.printerQueue.remove(pqi);

								// If the printer print queue is empty, remove
								// from the orders print queue too.

								if (o.printerQueue.isEmpty()) {
									// printStatus 2 is the value the buzzer logic looks for among
									// new orders.
									mApp.mPrintQueue.remove(o);
									// Set the order's status to printed.
									o.printStatus = 2;
									// Send order update to server
									if (!o.skipServerStatusUpdate) {
										WebServices.updateOrder(mApp, o);
										// With autoAccept, a new order advances one state once
										// printed, and the change is reported.
										if (o.autoAccept && o.status == Order.ORDER_STATUS_NEW) {
											o.nextPositiveState();
											WebServices.orderStatusChanged(mApp, o);
										}
									}
									//Notify the UI
									mApp.notifyObservers("ORDER_TIMERS_UPDATED");
								}
							}
							
						} else {
							// Without its master order nothing was printed: the job stays queued
							// and is retried like a failed print.
							Log.e("MonitorService", "++> Retry " + pqi.retries + " for order " + o.orderId + " failed to fetch master order " + o.masterId);
							pqi.retries++;
						}
						// printTime is stamped after every attempt, successful or not, so the
						// retry delay counts from the latest attempt.
						pqi.printTime = System.currentTimeMillis();
					} else {
						Log.w("MonitorService", "Waiting to retry printer " + p.name + " (" + p.ip + ")");
					}
				}
			} else {
				// An order whose printer queue is empty or null is dropped from the print queue
				// without printing.
				mApp.mPrintQueue.remove(o);
			}
		} else {
			mApp.mPrintQueue.remove(o);
		}

		Log.e("MonitorService", "----------------------- SPOOLER END -----------------------");
	}

	/**
	 * Returns true when at least one queued printer is offline. An empty queue returns false, so
	 * the order is spooled.
	 */
	private boolean checkPrinters(CopyOnWriteArrayList<QueueItem> pq) {
		boolean isPrinterOffline = false;

		for (QueueItem qi : pq) {
			if (!qi.printer.isOnline()) {
				Log.e("MonitorService", "Printer offline: " + qi.printer.name);
				isPrinterOffline = true;
				break;
			}
		}

		return isPrinterOffline;
	}

	/**
	 * One TCP search serves every printer. Each printer whose syncIpAddresses returns true is
	 * posted to the server and shown in a toast. Search or JSON errors propagate to the loop's
	 * catch.
	 */
	private void updatePrintersIpAddress(ConcurrentLinkedQueue<Printer> printers) throws StarIOPortException, JSONException {
		if (printers != null) {

			Log.w("MonitorService", "Updating IP addresses");

			List<PortInfo> TCPPortList = StarIOPort.searchPrinter("TCP:");

			for (Printer printer : printers) {
				if (printer.syncIpAddresses(this, TCPPortList)) {
					Log.w("MonitorService", "Updating printer IP address " + printer.name + " (" + printer.ip + ")");
					WebServices.postRequest("tray/venue/setPrinter", printer.toJson(), mApp);
					mApp.makeText("Adjusted printer IP address to " + printer.ip, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Only STAR printers are checked. A printer that shares an IP or MAC with one already
	 * contacted in this pass copies its status, so each device is queried once per pass.
	 */
	private void updatePrintersStatus(ConcurrentLinkedQueue<Printer> printers) throws StarIOPortException {
		if (printers != null) {
			final ConcurrentLinkedQueue<Printer> checkedPrinters = new ConcurrentLinkedQueue<>();

			for (final Printer printer : printers) {
				if (Printer.STAR.equals(printer.type)) {
					final boolean oldStatusIsOnline = printer.isOnline();

					Printer printerWithContacted = null;
					for (final Printer checkedPrinter : checkedPrinters) {
						if (Utilities.has(checkedPrinter.ip) && checkedPrinter.ip.equals(printer.ip)) {
							printerWithContacted = checkedPrinter;
							break;
						} else if (Utilities.has(checkedPrinter.macAddress) && checkedPrinter.macAddress.equals(printer.macAddress)) {
							printerWithContacted = checkedPrinter;
							break;
						}
					}

					if (printerWithContacted != null) {
						Log.w(TAG, "Copying printer status for " + printer.name + " from checked printer " + printerWithContacted.name);
						printer.mirrorStatus(this, printerWithContacted);
					} else {
						printer.updateStatus(this);
						checkedPrinters.add(printer);
					}

					Log.w(TAG, "Printer " + printer.name + " old status: " + (oldStatusIsOnline ? "ONLINE" : "OFFLINE") + " new status " + (printer.isOnline() ? "ONLINE" : "OFFLINE") + " retry " + printer.statusRetries);
					// Changes are reported to the app once statusRetries reaches
					// Constants.statusRetries. With a limit of 3, the third consecutive failure
					// reports offline and later failures do not report again. The next success
					// reports online only because the count reached 3, and then it resets.
					if (printer.isOnline()) {
						if (!oldStatusIsOnline) {
							if (printer.statusRetries >= Constants.statusRetries) {
								mApp.updatePrinterStatus(printer);
							}
						}
						printer.statusRetries = 0;
					} else {
						printer.statusRetries++;
						if (printer.statusRetries == Constants.statusRetries) {
							mApp.updatePrinterStatus(printer);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false at the first offline printer and logs its error. A null printer list counts as
	 * all online.
	 */
	private boolean printersOnline() {
		if (mApp.mPrinters != null) {
			for (Printer p : mApp.mPrinters) {
				if (!p.isOnline()) {

					String err = p.getErrorMessage();

					Log.e(TAG, "Printer error for printer " + p.name + ": " + err);
					return false;
				}
			}
		}
		return true;
	}
}
