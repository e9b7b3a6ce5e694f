/*
 * Builds an order from a server JSON object, keeps its status together with the time it entered
 * each status, sums its payments and renders it three ways: as a plain text ticket, as a printable
 * receipt or order ticket view, and as a row on the orders screen. The constructor fills every
 * field once. changeState is the single place where status, last_status and state_transitions move
 * together, and every public state method goes through it. itemsFor decides which items a given
 * printer sees, and both printed forms use it, while the screen row always lists every item. add
 * merges another order's items, payments and amounts into this one.
 */
package com.ixrobex.tray.pos.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;
import com.ixrobex.tray.pos.utils.WebServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the server sends it, compact (id, status, print status, staff) or full (also items,
 * payments, customer and amounts). Statuses: 0 new, 1 cancelled, 2 accepted, 3 ready, 4 rejected,
 * 5 done, 6 removed, 7 timed out, 10 closed into a tab (last_status then holds the state it had).
 */
public class Order {

	private static final String TAG = "Order";

	public static final int ORDER_STATUS_NEW = 0;
	public static final int ORDER_STATUS_CANCELLED = 1;
	public static final int ORDER_STATUS_ACCEPTED = 2;
	public static final int ORDER_STATUS_READY = 3;
	public static final int ORDER_STATUS_REJECTED = 4;
	public static final int ORDER_STATUS_DONE = 5;
	public static final int ORDER_STATUS_REMOVED = 6;
	public static final int ORDER_STATUS_TIMEOUT = 7;
	public static final int ORDER_STATUS_TAB = 10;
	/**
	 * Size of state_transitions: one slot per status code up to ORDER_STATUS_TAB (10), so slots 8
	 * and 9 stay empty and any status outside 0..10 gets no timestamp.
	 */
	private static final int ORDER_STATUS_COUNT = 11;

	public String orderId = null;
	public int status = ORDER_STATUS_NEW;
	/**
	 * Status held before the latest change; updateView shows it for timed-out and tab orders.
	 */
	public int last_status = ORDER_STATUS_NEW;
	/**
	 * 0 not printed, 1 printing, 2 printed, as printStatusText reads it; other values give no
	 * print text.
	 */
	public int printStatus = 0;
	/**
	 * Set by nextNegativeState and setRemoteStatus and shown in updateView's error line, which is
	 * hidden when there is no reason.
	 */
	public String errorReason = null;

	public String serviceName = null;
	public String orderLocation = null;
	public String staffId = null;
	public String staffName = null;
	public String userSessionCode = null;
	/**
	 * Starts as an empty Profile so recipient.phone and recipient.nickname can be read even when
	 * the JSON has no recipient.
	 */
	public Profile recipient = new Profile();
	public String recipientNickname = null;

	public ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Stays null when the JSON has no payments key; every payment sum treats null as no payments,
	 * and add creates the list when needed.
	 */
	public ArrayList<Payment> payments = null;
	public String paymentType = null;
	public String masterId = null;
	public String assignedDrawer = null;
	public String mode = null;
	public String signaturePath = null;
	/**
	 * Null when the key is missing or a JSON null.
	 */
	public ArrayList<String> tipEligibility = null;
	/**
	 * Read as minutes by updateView's countdown for new orders; 0 or less shows no countdown.
	 */
	public int orderTimeout = 0;

	public boolean autoAccept = false;
	public boolean skipPrintOrder = false;
	public boolean skipServerStatusUpdate = false;
	public boolean staffOrder = false;
	public boolean tabReceipt = false;
	public boolean printReceipt = false;

	/** When the order entered each status, indexed by status. */
	public Date[] state_transitions = new Date[ORDER_STATUS_COUNT];

	/** Printers this order still has to print on (the spooler's queue). */
	public CopyOnWriteArrayList<QueueItem> printerQueue = null;

	public double baseAmount = 0.0;
	public double taxAmount = 0.0;
	public double feeAmount = 0.0;
	public double adjustmentAmount = 0.0;
	public double tipAmount = 0.0;
	/**
	 * Taken from the JSON when present, else the sum of the five parts above; add keeps adding to
	 * it rather than recomputing it.
	 */
	public double totalAmount = 0.0;

	/**
	 * Reads each key only when present, so a compact order keeps the defaults above. Status codes
	 * go through getString and Integer.parseInt, so both 2 and "2" are accepted, and non-numeric
	 * text throws NumberFormatException, as bad amount text does.
	 */
	public Order(JSONObject json) throws JSONException, NumberFormatException {

		if (json.has("orderId"))
			orderId = json.getString("orderId");
		if (json.has("orderStatus"))
			status = Integer.parseInt(json.getString("orderStatus"));
		// A JSON null lastStatus keeps the default of new instead of failing to parse.
		if (json.has("lastStatus") && !json.isNull("lastStatus"))
			last_status = Integer.parseInt(json.getString("lastStatus"));
		if (json.has("printStatus"))
			printStatus = json.getInt("printStatus");
		errorReason = optString(json, "errorReason");

		serviceName = optString(json, "serviceName");
		orderLocation = optString(json, "orderLocation");
		staffId = optString(json, "staffId");
		staffName = optString(json, "staffName");
		userSessionCode = optString(json, "userSessionCode");
		if (json.has("recipient") && !json.isNull("recipient"))
			recipient = new Profile(json.getJSONObject("recipient"));
		// An explicit recipientNickname key wins even when its value is null; only a missing key
		// falls back to the recipient's own nickname.
		recipientNickname = json.has("recipientNickname") ? optString(json, "recipientNickname") : recipient.nickname;

		if (json.has("itemsList")) {
			JSONArray itemsJson = json.getJSONArray("itemsList");
			for (int i = 0; i < itemsJson.length(); i++)
				items.add(new Item(itemsJson.getJSONObject(i), null));
		}
		if (json.has("payments")) {
			JSONArray paymentsJson = json.getJSONArray("payments");
			payments = new ArrayList<Payment>();
			for (int i = 0; i < paymentsJson.length(); i++)
				payments.add(new Payment(paymentsJson.getJSONObject(i)));
		}
		paymentType = optString(json, "paymentType");
		masterId = optString(json, "masterId");
		// Any value Utilities.has rejects becomes null, so callers only need to test masterId for
		// null.
		if (!Utilities.has(masterId))
			masterId = null;
		mode = optString(json, "mode");
		signaturePath = optString(json, "signaturePath");
		if (json.has("tipEligibility") && !json.isNull("tipEligibility")) {
			JSONArray ids = json.getJSONArray("tipEligibility");
			tipEligibility = new ArrayList<String>();
			for (int i = 0; i < ids.length(); i++)
				tipEligibility.add(ids.getString(i));
		}
		if (json.has("orderTimeout"))
			orderTimeout = json.getInt("orderTimeout");
		if (json.has("autoAccept"))
			autoAccept = json.getBoolean("autoAccept");
		if (json.has("skipPrintOrder"))
			skipPrintOrder = json.getBoolean("skipPrintOrder");
		if (json.has("staffOrder"))
			staffOrder = json.getBoolean("staffOrder");

		baseAmount = optAmount(json, "baseAmount");
		taxAmount = optAmount(json, "taxAmount");
		feeAmount = optAmount(json, "feeAmount");
		adjustmentAmount = optAmount(json, "adjustmentAmount");
		tipAmount = optAmount(json, "tipAmount");
		// Example without totalAmount: base 10.00, tax 0.80, fee 0, adjustment -1.00 and tip 2.00
		// give a total of 11.80.
		if (json.has("totalAmount") && !json.isNull("totalAmount"))
			totalAmount = optAmount(json, "totalAmount");
		else
			totalAmount = baseAmount + taxAmount + feeAmount + adjustmentAmount + tipAmount;

		// Every order knows when it was placed and when it entered its current status
		Date created = json.has("createdTime") ? new Date(json.getLong("createdTime")) : new Date();
		// updatedTime falls back to the creation time, and the creation time falls back to the
		// moment of parsing.
		Date updated = json.has("updatedTime") ? new Date(json.getLong("updatedTime")) : created;
		// Slot 0 always gets the creation time, but for a new order the next step overwrites it
		// with updatedTime, so a new order's slot 0 holds its last update time.
		state_transitions[ORDER_STATUS_NEW] = created;
		// The range check keeps an unknown status code from writing outside the array; such an
		// order simply has no entry time for its status.
		if (status >= 0 && status < ORDER_STATUS_COUNT)
			state_transitions[status] = updated;
	}

	/**
	 * Returns null for a missing key and for a JSON null alike, so neither one is turned into
	 * text.
	 */
	private static String optString(JSONObject json, String key) throws JSONException {
		if (json.has(key) && !json.isNull(key))
			return json.getString(key);
		return null;
	}

	/** Amounts may come as numbers or text; bad text throws NumberFormatException. */
	private static double optAmount(JSONObject json, String key) throws JSONException, NumberFormatException {
		// A value that Utilities.has rejects counts as 0.0, like a missing or null key; anything
		// else goes to Utils.parseDouble and may throw.
		if (json.has(key) && !json.isNull(key) && Utilities.has(json.getString(key)))
			return Utils.parseDouble(json.getString(key));
		return 0.0;
	}

	/* ********************************************************************
	 * State changes
	 * ********************************************************************/

	private void changeState(int newStatus) {
		// The old status moves to last_status before the new one is set, and the new status is
		// stamped with the current time, so reentering a status overwrites its earlier time. A
		// status outside 0..10 is still taken but gets no timestamp.
		Log.v(TAG, "Order " + orderId + " moves from " + status + " to " + newStatus);
		last_status = status;
		status = newStatus;
		if (newStatus >= 0 && newStatus < ORDER_STATUS_COUNT)
			state_transitions[newStatus] = new Date();
	}

	/**
	 * New -> accepted -> ready -> done. Other states do not move.
	 */
	public void nextPositiveState() {
		// Example: an accepted order becomes ready, its last_status becomes accepted and
		// state_transitions[3] gets the current time. Cancelled, rejected, done, removed,
		// timed-out and tab orders only log a warning and keep their status.
		switch (status) {
		case ORDER_STATUS_NEW:
			changeState(ORDER_STATUS_ACCEPTED);
			break;
		case ORDER_STATUS_ACCEPTED:
			changeState(ORDER_STATUS_READY);
			break;
		case ORDER_STATUS_READY:
			changeState(ORDER_STATUS_DONE);
			break;
		default:
			Log.w(TAG, "No positive state after " + status + " for order " + orderId);
			break;
		}
	}

	/**
	 * Rejects the order with the reason given (shown and sent to the server as errorReason).
	 */
	public void nextNegativeState(String reason) {
		// Works from any status, even done, and replaces any earlier reason.
		errorReason = reason;
		changeState(ORDER_STATUS_REJECTED);
	}

	/**
	 * Marks an order the staff removed from the device (a timed-out order, usually).
	 */
	public void setRemovedState() {
		// Goes through changeState, so the status held before, for example timed out, stays
		// readable in last_status.
		changeState(ORDER_STATUS_REMOVED);
	}

	/**
	 * Takes the status the server reports; the status held before becomes last_status, so a
	 * timed-out order still shows where it was.
	 */
	public void setRemoteStatus(int remoteStatus, String reason) {
		// A repeated report of the same status leaves last_status and the entry time untouched.
		// The reason is replaced on every call, so a null reason clears an earlier one.
		if (remoteStatus != status)
			changeState(remoteStatus);
		errorReason = reason;
	}

	public String getStatusText() {
		return getStatusText(status);
	}

	/**
	 * Static and package-private so it can name any code, including last_status; an unknown code
	 * reads as Unknown (n), for example Unknown (8).
	 */
	static String getStatusText(int status) {
		switch (status) {
		case ORDER_STATUS_NEW:
			return "New";
		case ORDER_STATUS_CANCELLED:
			return "Cancelled";
		case ORDER_STATUS_ACCEPTED:
			return "Accepted";
		case ORDER_STATUS_READY:
			return "Ready";
		case ORDER_STATUS_REJECTED:
			return "Rejected";
		case ORDER_STATUS_DONE:
			return "Done";
		case ORDER_STATUS_REMOVED:
			return "Removed";
		case ORDER_STATUS_TIMEOUT:
			return "Timed out";
		case ORDER_STATUS_TAB:
			return "Closed to tab";
		default:
			return "Unknown (" + status + ")";
		}
	}

	/**
	 * "Tab" for orders on a tab (paymentType "Tab" or "Tab &lt;id&gt;"), else the payment type.
	 */
	public String paymentType() {
		// Any type beginning with Tab counts, so both Tab and Tab 42 return Tab; a null type
		// returns null.
		if (paymentType != null && paymentType.startsWith("Tab"))
			return "Tab";
		return paymentType;
	}

	/* ********************************************************************
	 * Payments
	 * ********************************************************************/

	/** Sum of the payments without tips. */
	public double getPaymentAmount() {
		// Adds each payment's amount without its tip, whatever its type, so payments that are
		// neither cash nor card count here but in neither getCashPaymentAmount nor
		// getCreditPaymentAmount.
		double sum = 0.0;
		if (payments != null)
			for (Payment p : payments)
				sum += p.getBaseAndTaxAmount();
		return sum;
	}

	/** Sum of the payments with tips. */
	public double getTotalPaymentAmount() {
		// Example: a cash payment of 10.00 with a 1.00 tip and a card payment of 20.00 with a 3.00
		// tip give 30.00 plus 4.00 of tips, 34.00 in all; the cash and card getters below give
		// 10.00, 20.00, 1.00 and 3.00.
		return getPaymentAmount() + getPaymentTips();
	}

	public double getPaymentTips() {
		double sum = 0.0;
		if (payments != null)
			for (Payment p : payments)
				sum += p.getTip();
		return sum;
	}

	public double getCashPaymentAmount() {
		return paymentSum(Payment.TYPE_CASH, false);
	}

	public double getCreditPaymentAmount() {
		return paymentSum(Payment.TYPE_CARD, false);
	}

	public double getCashTips() {
		return paymentSum(Payment.TYPE_CASH, true);
	}

	public double getCCTips() {
		return paymentSum(Payment.TYPE_CARD, true);
	}

	/**
	 * Sums the payments whose type matches, taking either their tips or their amounts; with no
	 * payments list the result is 0.0.
	 */
	private double paymentSum(int type, boolean tips) {
		double sum = 0.0;
		if (payments != null)
			for (Payment p : payments)
				if (p.type == type)
					sum += tips ? p.getTip() : p.getBaseAndTaxAmount();
		return sum;
	}

	/**
	 * Merges another order of the same tab into this one: its items and payments are appended
	 * and its amounts added.
	 */
	public void add(Order order) {
		// The other order's Item and Payment objects are shared, not copied, and its status, times
		// and other fields are not merged.
		items.addAll(order.items);
		if (order.payments != null) {
			// The list is created only when there is something to append, so merging two orders
			// without payments leaves payments null.
			if (payments == null)
				payments = new ArrayList<Payment>();
			payments.addAll(order.payments);
		}
		baseAmount += order.baseAmount;
		taxAmount += order.taxAmount;
		feeAmount += order.feeAmount;
		adjustmentAmount += order.adjustmentAmount;
		tipAmount += order.tipAmount;
		// The stored total is added as it is, not recomputed from the parts.
		totalAmount += order.totalAmount;
	}

	/* ********************************************************************
	 * Printing
	 * ********************************************************************/

	/**
	 * The items a printer prints: all of them on receipt printers and printers without
	 * categories, else those in the printer's categories.
	 */
	private ArrayList<Item> itemsFor(Printer printer) {
		// With no printer, a receipt printer or a printer without categories, the order's own
		// items list is returned rather than a copy, so callers must not change it.
		if (printer == null || printer.isReceipt() || printer.categories == null)
			return items;
		// Otherwise an item is kept only when its category is among printer.categories, so a
		// printer may get an empty list.
		ArrayList<Item> list = new ArrayList<Item>();
		for (Item item : items)
			if (printer.categories.contains(item.getCategory()))
				list.add(item);
		return list;
	}

	private Date orderTime() {
		// Creation time from slot 0, or the current time when that slot is empty.
		return state_transitions[ORDER_STATUS_NEW] != null ? state_transitions[ORDER_STATUS_NEW] : new Date();
	}

	/**
	 * The plain text ticket for "text" printers, or null when none of the items is for this
	 * printer (nothing is printed then). Receipt printers also get prices and totals.
	 */
	public String println(Printer printer) {
		// With a null printer every item is printed without prices, since receipt stays false.
		ArrayList<Item> printed = itemsFor(printer);
		if (printed.size() == 0)
			return null;
		boolean receipt = printer != null && printer.isReceipt();

		StringBuilder sb = new StringBuilder();
		sb.append("ORDER ").append(orderId).append("\n");
		// Uses the device locale and a 12-hour clock with AM/PM.
		sb.append(new SimpleDateFormat("EEE d MMM yyyy hh:mm a", Locale.getDefault()).format(orderTime())).append("\n");
		if (Utilities.has(serviceName) || Utilities.has(orderLocation))
			sb.append(location()).append("\n");
		if (Utilities.has(recipientNickname))
			sb.append("Customer: ").append(recipientNickname).append("\n");
		if (Utilities.has(staffName))
			sb.append("Staff: ").append(staffName).append("\n");
		sb.append("----------------------------------------\n");
		for (Item item : printed) {
			sb.append(item.quantity).append(" x ").append(item.getName());
			if (receipt)
				sb.append("  ").append(Utilities.format(item.getOrderPrice()));
			sb.append("\n");
			if (Utilities.has(item.getOptionsText()))
				sb.append("    ").append(item.getOptionsText()).append("\n");
			if (Utilities.has(item.specialInstructions))
				sb.append("    * ").append(item.specialInstructions).append("\n");
		}
		if (receipt) {
			sb.append("----------------------------------------\n");
			sb.append("Subtotal: ").append(Utilities.format(baseAmount)).append("\n");
			sb.append("Tax: ").append(Utilities.format(taxAmount)).append("\n");
			// Fee and adjustment lines appear only when non-zero, while tax and tip are always
			// printed, even at 0.
			if (feeAmount != 0.0)
				sb.append("Fees: ").append(Utilities.format(feeAmount)).append("\n");
			if (adjustmentAmount != 0.0)
				sb.append("Adjustment: ").append(Utilities.format(adjustmentAmount)).append("\n");
			sb.append("Tip: ").append(Utilities.format(tipAmount)).append("\n");
			sb.append("Total: ").append(Utilities.format(totalAmount)).append("\n");
			if (Utilities.has(paymentType))
				sb.append("Paid by: ").append(paymentType).append("\n");
		}
		return sb.toString();
	}

	/** "Service, location" with whichever parts exist. */
	private String location() {
		// Example: service Bar and location Table 4 give Bar, Table 4; only a location gives Table
		// 4; neither gives an empty string, never null, which receiptView relies on when it calls
		// length().
		if (Utilities.has(serviceName) && Utilities.has(orderLocation))
			return serviceName + ", " + orderLocation;
		return Utilities.has(serviceName) ? serviceName : (orderLocation == null ? "" : orderLocation);
	}

	/**
	 * Clears the text as well as hiding the view, so a view that is filled again shows nothing
	 * stale; whether the text counts as present is decided by Utilities.has.
	 */
	private static void setText(View root, int id, String text) {
		TextView view = (TextView) root.findViewById(id);
		if (Utilities.has(text)) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setText("");
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The printed page: a receipt (layout receipt: items with prices, totals, the payment slip
	 * panes Printer fills) or an order ticket (layout receipt_order: the items for this printer).
	 */
	public View receiptView(TrayApplication app, Printer printer, String venueName, String venueAddress, boolean receipt) {
		LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so layout parameters and drawing are left to the caller.
		View view = inflater.inflate(receipt ? R.layout.receipt : R.layout.receipt_order, null);

		setText(view, R.id.venue_name, venueName);
		setText(view, R.id.venue_address, venueAddress);
		((TextView) view.findViewById(R.id.order_id)).setText((tabReceipt ? "" : "Order ") + orderId);
		((TextView) view.findViewById(R.id.order_date)).setText(new SimpleDateFormat("EEEE LLLL d, yyyy", Locale.getDefault()).format(orderTime()));
		((TextView) view.findViewById(R.id.order_time)).setText(new SimpleDateFormat("hh:mm a zzz", Locale.getDefault()).format(orderTime()));
		((TextView) view.findViewById(R.id.order_location)).setText(location());
		// The table and delivery field is hidden when location() is empty.
		view.findViewById(R.id.table_delivery_field).setVisibility(location().length() > 0 ? View.VISIBLE : View.GONE);
		setText(view, R.id.customer_name, recipientNickname);
		setText(view, R.id.order_staff, Utilities.has(staffName) ? "Staff: " + staffName : null);
		((TextView) view.findViewById(R.id.customer_phone)).setText(recipient.phone);
		// The phone text is set even when absent, and then its whole pane is hidden.
		view.findViewById(R.id.phone_pane).setVisibility(Utilities.has(recipient.phone) ? View.VISIBLE : View.GONE);

		LinearLayout itemsLayout = (LinearLayout) view.findViewById(R.id.order_items);
		// Only the items for this printer are laid out. Receipt rows carry the price at 26 px,
		// ticket rows are bold at 36 px with no price, and option and instruction lines sit
		// beneath each item in a smaller size.
		for (Item item : itemsFor(printer)) {
			if (receipt) {
				itemsLayout.addView(row(app, item.quantity + " x " + item.getName(), Utilities.format(item.getOrderPrice()), 26, false));
			} else {
				itemsLayout.addView(row(app, item.quantity + " x " + item.getName(), null, 36, true));
			}
			if (Utilities.has(item.getOptionsText()))
				itemsLayout.addView(row(app, "    " + item.getOptionsText(), null, receipt ? 22 : 30, false));
			if (Utilities.has(item.specialInstructions))
				itemsLayout.addView(row(app, "    * " + item.specialInstructions, null, receipt ? 22 : 30, false));
		}

		if (receipt) {
			((TextView) view.findViewById(R.id.order_subtotal)).setText(Utilities.format(baseAmount));
			((TextView) view.findViewById(R.id.order_tax)).setText(Utilities.format(taxAmount));
			((TextView) view.findViewById(R.id.order_fees)).setText(Utilities.format(feeAmount));
			// Fee and adjustment panes show only for non-zero amounts, matching println.
			view.findViewById(R.id.order_fees_pane).setVisibility(feeAmount != 0.0 ? View.VISIBLE : View.GONE);
			((TextView) view.findViewById(R.id.order_adjustment)).setText(Utilities.format(adjustmentAmount));
			view.findViewById(R.id.order_adjustment_pane).setVisibility(adjustmentAmount != 0.0 ? View.VISIBLE : View.GONE);
			((TextView) view.findViewById(R.id.order_tip)).setText(Utilities.format(tipAmount));
			((TextView) view.findViewById(R.id.order_total)).setText(Utilities.format(totalAmount));
			setText(view, R.id.order_payment_type, Utilities.has(paymentType) ? "Paid by: " + paymentType : null);

			// A tab receipt carries the tab owner's signature
			ImageView signature = (ImageView) view.findViewById(R.id.order_signature_image);
			// Hidden first so that a receipt without a signature, or with a failed download,
			// leaves no empty image area.
			signature.setVisibility(View.GONE);
			if (Utilities.has(signaturePath)) {
				// The path is appended to app.mServerDomain. The bitmap is the call's return
				// value, so building the receipt waits for this download, and a null result only
				// logs an error.
				Bitmap bmp = WebServices.fetchImage(app.mServerDomain + signaturePath, false);
				if (bmp != null) {
					signature.setImageBitmap(bmp);
					signature.setVisibility(View.VISIBLE);
				} else {
					Log.e(TAG, "Signature image could not be downloaded for order " + orderId);
				}
			}
		}
		return view;
	}

	/** A printed line: text on the left and, when given, an amount on the right. */
	private static View row(Context context, String text, String amount, int textSizePx, boolean bold) {
		// The left text gets width 0 with weight 1, so it takes all the room the right-aligned
		// amount leaves. Sizes are in pixels, not scaled units.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView left = new TextView(context);
		left.setTextColor(Color.BLACK);
		left.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx);
		left.setText(text);
		if (bold)
			left.setTypeface(Typeface.DEFAULT_BOLD);
		row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		if (amount != null) {
			TextView right = new TextView(context);
			right.setTextColor(Color.BLACK);
			right.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx);
			right.setGravity(Gravity.RIGHT);
			right.setText(amount);
			row.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return row;
	}

	/* ********************************************************************
	 * Screen
	 * ********************************************************************/

	private int statusColor() {
		// Ready and done share a colour; cancelled, rejected, removed, timed-out, tab and unknown
		// statuses all get the error colour.
		switch (status) {
		case ORDER_STATUS_NEW:
			return R.color.order_status_new;
		case ORDER_STATUS_ACCEPTED:
			return R.color.order_status_accepted;
		case ORDER_STATUS_READY:
		case ORDER_STATUS_DONE:
			return R.color.order_status_ready;
		default:
			return R.color.order_status_error;
		}
	}

	private String printStatusText() {
		// An unknown print state gives empty text, so a new order would then read New - with
		// nothing after it.
		switch (printStatus) {
		case 0:
			return "Not printed";
		case 1:
			return "Printing";
		case 2:
			return "Printed";
		default:
			return "";
		}
	}

	/**
	 * Fills an order_main view (a list row, or OrderDialog's order view) with this order; inflates
	 * one when view is null. The details pane (view_order_header) is left as the caller set it.
	 */
	public View updateView(TrayApplication app, LayoutInflater inflater, View view) {
		// A view passed in is refilled in place, so each field below is set or cleared on every
		// call.
		if (view == null)
			view = inflater.inflate(R.layout.order_main, null);

		view.findViewById(R.id.view_order_background).setBackgroundResource(statusColor());

		((TextView) view.findViewById(R.id.view_order_number)).setText("#" + orderId);
		String statusText = getStatusText();
		// Example: a new order that is printing reads New - Printing; a timed-out order that had
		// been accepted reads Timed out (was Accepted).
		if (status == ORDER_STATUS_NEW)
			statusText += " - " + printStatusText();
		else if (status == ORDER_STATUS_TIMEOUT || status == ORDER_STATUS_TAB)
			statusText += " (was " + getStatusText(last_status) + ")";
		((TextView) view.findViewById(R.id.view_order_status)).setText(statusText);
		((TextView) view.findViewById(R.id.view_order_location)).setText(location());
		setText(view, R.id.view_order_customer, recipientNickname);
		setText(view, R.id.view_order_staff, Utilities.has(staffName) ? "Staff: " + staffName : null);
		setText(view, R.id.view_order_error, errorReason);

		// Minutes in the current state, and for new orders the minutes left before they time out
		Date since = (status >= 0 && status < ORDER_STATUS_COUNT && state_transitions[status] != null) ? state_transitions[status] : orderTime();
		// Integer division rounds down, so 7 minutes 59 seconds shows 7 min.
		long minutes = (System.currentTimeMillis() - since.getTime()) / 60000;
		String timer = minutes + " min";
		// Example: a new order 7 minutes old with orderTimeout 10 shows 7 min (times out in 3
		// min); once past the limit, Math.max keeps the countdown at 0.
		if (status == ORDER_STATUS_NEW && orderTimeout > 0)
			timer += " (times out in " + Math.max(0, orderTimeout - minutes) + " min)";
		((TextView) view.findViewById(R.id.view_order_timer)).setText(timer);

		LinearLayout itemsLayout = (LinearLayout) view.findViewById(R.id.view_order_items);
		// Cleared first because a reused view still holds the previous order's lines, which would
		// otherwise pile up.
		itemsLayout.removeAllViews();
		for (Item item : items) {
			// Unlike the printed forms, the screen lists every item, whatever its category, at
			// size 18 in scaled units.
			TextView line = new TextView(app);
			line.setTextColor(Color.BLACK);
			line.setTextSize(18);
			String text = item.quantity + " x " + item.getName();
			if (Utilities.has(item.getOptionsText()))
				text += "\n    " + item.getOptionsText();
			if (Utilities.has(item.specialInstructions))
				text += "\n    * " + item.specialInstructions;
			line.setText(text);
			itemsLayout.addView(line);
		}

		// Details pane
		((TextView) view.findViewById(R.id.view_order_time)).setText(new SimpleDateFormat("EEE d MMM hh:mm a", Locale.getDefault()).format(orderTime()));
		// The code and payment lines are hidden when empty; the amounts line always shows
		// subtotal, tax, tip and total and leaves out fees and adjustment.
		setText(view, R.id.view_order_code, Utilities.has(userSessionCode) ? "Customer code: " + userSessionCode : null);
		setText(view, R.id.view_order_payment_type, Utilities.has(paymentType) ? "Payment: " + paymentType : null);
		((TextView) view.findViewById(R.id.view_order_amounts)).setText(
				"Subtotal " + Utilities.format(baseAmount) +
				"  Tax " + Utilities.format(taxAmount) +
				"  Tip " + Utilities.format(tipAmount) +
				"  Total " + Utilities.format(totalAmount));

		return view;
	}
}
