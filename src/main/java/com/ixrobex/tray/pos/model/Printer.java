/*
 * Models one networked or USB receipt/kitchen printer and turns orders, error notices and
 * end-of-day reports into printed output. Configuration arrives from JSON, a discovered PortInfo,
 * or another Printer, and toJson writes it back. Star printers get Android views rendered to
 * bitmaps, wrapped as raster byte commands and sent through sendCommand, which opens the port,
 * checks status and updates the status field. Printers of type "text" get plain text over a raw
 * socket instead. The report path first fills the shared staffMap with per-staff totals, which the
 * report helpers then read to build their rows.
 */
package com.ixrobex.tray.pos.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.StarMicronics.StarIOSDK.RasterDocument;
import com.StarMicronics.StarIOSDK.StarBitmap;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.WebServices;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer {
	private static final String TAG = "Printer";
	public static final String PORT_TCP = "TCP";
	public static final String PORT_USB = "USB";

	public static String STAR = "Star";
	/**
	 * Passed to StarBitmap as the print width for every raster image; any bitmap drawn by
	 * layoutView is fitted to this width before sending.
	 */
	private static int printableArea = 576;

	public String name                  = null;
	public String id                    = null;
	/**
	 * Boxed so it can be absent; read through isReceipt, which treats null as false, except
	 * printRasterSample, which unboxes it directly and so needs it set.
	 */
	public Boolean receiptPrinter       = null;
	public String ip                    = null;
	public String type                  = null;
	public String description           = null;
	public String macAddress            = null;
	/**
	 * Category ids parsed from the JSON "categories" array; stays null when that key is missing.
	 */
	public ArrayList<String> categories = null; 
	public boolean ringBuzzer           = false;
	/**
	 * Null when the JSON has no "buzzerDelay"; toJson then omits the key as well.
	 */
	public Double buzzerDelay;
	/**
	 * Number of copies per print job; when null or not accepted by Utilities.has, print treats it
	 * as one copy.
	 */
	public Integer copies;
	/**
	 * Matched case-insensitively against PORT_TCP and PORT_USB; any other value makes openPort log
	 * an error and fall back to TCP on ip.
	 */
	public String portType				= null;

	// Status codes

	public static final int STATUS_UNKNOWN   = 0;
	public static final int STATUS_ONLINE    = 1;
	public static final int STATUS_OFFLINE   = 2;
	public static final int STATUS_ERROR     = 3;
	public static final int STATUS_INIT      = 4;

	/**
	 * Starts at STATUS_INIT, which is not STATUS_ONLINE, so Star printing is refused until
	 * updateStatus, mirrorStatus, a JSON "status" value or a successful send moves it to online.
	 */
	public int status = STATUS_INIT;
	public int statusRetries = 0;

	/**
	 * Last status block read from the printer; only sendCommand and updateStatus set it from
	 * hardware, and getErrorMessage uses it to pick a detailed message.
	 */
	public StarPrinterStatus starStatus;

	/**
	 * Per-staff report totals keyed by staffId (null for orders with no staff); rebuilt by
	 * updateStaffMap and then read by printOrdersByStaff, printPaymentType and updateCashPane, so
	 * it must be filled before those run.
	 */
	HashMap<String, Map<String, Object>> staffMap = new HashMap<String, Map<String, Object>>();

	public Printer(){

	};

	/**
	 * Builds a Star TCP printer from a discovery result; the port name loses its "TCP:" prefix so
	 * ip holds only the host part, and the printer starts as non-receipt.
	 */
	public Printer(PortInfo port) {
		if (port != null) {
			macAddress = port.getMacAddress();
			ip = port.getPortName().replace("TCP:", "");
			type = STAR;
			receiptPrinter = false;
			portType = PORT_TCP;

		}
	}

	public Printer(String name, String ip, String type, String description, ArrayList<String> categories) {
		this.name        	= name;
		this.ip          	= ip;
		this.type        	= type;
		this.description 	= description;
		this.categories  	= categories;
	}

	/**
	 * Reads every key only if present, so missing keys leave the field at its default; the JSON
	 * key "port" fills portType and "receipt_printer" fills receiptPrinter.
	 */
	public Printer(JSONObject printerJson) throws JSONException {
		if(printerJson.has("name"))
			name 			= printerJson.getString("name");
		// A missing flag is stored as false rather than null so isReceipt and toJson see an
		// explicit value.
		if (printerJson.has("receipt_printer")) {
			receiptPrinter = printerJson.getBoolean("receipt_printer");
		} else {
			receiptPrinter = false;
		}
		if(printerJson.has("id"))
			id 				= printerJson.getString("id");
		if(printerJson.has("ip"))
			ip 				= printerJson.getString("ip");
		if(printerJson.has("type"))
			type 			= printerJson.getString("type");
		if(printerJson.has("port"))
			portType 			= printerJson.getString("port");
		if(printerJson.has("description"))
			description 	= printerJson.getString("description");
		if(printerJson.has("macAddress")) {
			macAddress		= printerJson.getString("macAddress");
		}
		if(printerJson.has("categories")){
			JSONArray cats = printerJson.getJSONArray("categories");
			categories = new ArrayList<String>();
			for (int i = 0; i < cats.length(); i++) {
				categories.add(cats.getString(i));
			};
		}
		if(printerJson.has("ringBuzzer"))
			ringBuzzer 		= printerJson.getBoolean("ringBuzzer");

		// Explicit nulls for absent buzzerDelay and copies, so a printer read from JSON never
		// keeps an earlier value.
		if (printerJson.has("buzzerDelay")) {
			buzzerDelay = printerJson.getDouble("buzzerDelay");
		} else {
			buzzerDelay = null;
		}

		if (printerJson.has("copies")) {
			copies = printerJson.getInt("copies");
		} else {
			copies = null;
		}
		// Without this key status stays STATUS_INIT, so a freshly loaded Star printer will not
		// print until its status is refreshed.
		if (printerJson.has("status")) {
			status = printerJson.getInt("status");
		}
	}

	public boolean isTCP() {
		return PORT_TCP.equalsIgnoreCase(portType); 
	}

	public boolean isUSB() {
		return PORT_USB.equalsIgnoreCase(portType); 
	}

	/**
	 * Null-safe check; a printer whose flag was never set counts as not a receipt printer.
	 */
	public boolean isReceipt(){
		return receiptPrinter != null && receiptPrinter;
	}

	/**
	 * Same port handling as the PortInfo constructor but leaves receiptPrinter and the other
	 * settings untouched; returns this so calls can be chained.
	 */
	public Printer updatePort(PortInfo port) {
		if (port != null) {
			macAddress = port.getMacAddress();
			ip = port.getPortName().replace("TCP:", "");
			type = STAR;
			portType = PORT_TCP;
		}
		return this;
	}

	/**
	 * Copies configuration only; status, starStatus and statusRetries stay as they were, and the
	 * categories list is shared by reference with p, not copied.
	 */
	public void update(Printer p){
		this.name			= p.name;
		this.receiptPrinter = p.receiptPrinter;
		this.ip				= p.ip;
		this.type			= p.type;
		this.portType		= p.portType;
		this.description 	= p.description;
		this.macAddress		= p.macAddress;
		this.id				= p.id;
		this.ringBuzzer		= p.ringBuzzer;
		this.buzzerDelay    = p.buzzerDelay;
		this.copies         = p.copies;
		this.categories 	= p.categories;
	}

	/**
	 * Each field is written only when Utilities.has accepts it, using the same keys the JSON
	 * constructor reads, so a round trip keeps the set fields.
	 */
	public JSONObject toJson() throws JSONException{
		JSONObject json = new JSONObject();
		if(Utilities.has(name))
			json.put("name", name); 	
		if(Utilities.has(receiptPrinter))
			json.put("receipt_printer", receiptPrinter); 			
		if(Utilities.has(ip))
			json.put("ip", ip); 	
		if(Utilities.has(type))
			json.put("type", type); 	
		if(Utilities.has(portType))
			json.put("port", portType); 	
		if(Utilities.has(description))
			json.put("description", description); 	
		if(Utilities.has(macAddress))
			json.put("macAddress", macAddress); 	
		if(Utilities.has(id))
			json.put("id", id); 	
		if(Utilities.has(ringBuzzer))
			json.put("ringBuzzer", ringBuzzer); 	
		if(Utilities.has(buzzerDelay))
			json.put("buzzerDelay", buzzerDelay);   
		if(Utilities.has(copies))
			json.put("copies", copies);             
		// Status is always written, so a reloaded printer keeps its last known state instead of
		// falling back to STATUS_INIT.
		json.put("status", status); 	
		return json;
	}

	/**
	 * Prints one order and returns true when nothing was printed or sending failed, false on
	 * success; a type other than "text" or Star also returns false without printing. type must be
	 * non-null because equalsIgnoreCase is called on it.
	 */
	public boolean print(TrayApplication app, Order order, String venueName, String venueAddress, boolean receipt) {

		// Line-mode path: connection failures are caught per job, mark the printer offline and
		// report failure, and a success marks it online.
		if (type.equalsIgnoreCase("text")) {
			Log.v(TAG, "Printing to line mode printer: " + this.ip);

			try {

				String printString = "";
				// Each copy opens its own socket, and the order text is rebuilt for every copy. A
				// missing copies value prints one.
				for (int i = 0; i < (Utilities.has(copies) ? copies : 1); i++) {
					printString = order.println(this);
					printLineMode(this.ip, printString);
				}
				changeStatus(app, STATUS_ONLINE);

			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.e(TAG, "Unknown host");
				changeStatus(app, STATUS_OFFLINE);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Printer I/O error");
				changeStatus(app, STATUS_OFFLINE);
				return true;
			}

		} else if (type.equalsIgnoreCase(STAR)) {

			// Star jobs are skipped unless the status is exactly STATUS_ONLINE, so a printer still
			// in STATUS_INIT or an error state returns true here without opening a port.
			if (isOnline()) {
				Log.w(TAG, "Printing to Star raster mode printer: " + name + " " + this.ip);
				LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View view;
				// Example: copies 3 gives pages 3, so three frames are rendered, labelled "Copy
				// 1/3" to "Copy 3/3", and only the third carries the buzzer.
				int pages = Utilities.has(copies) ? copies : 1;
				// All pages and payment slips are appended to this single byte list and sent with
				// one sendCommand call after the loop.
				ArrayList<Byte> command = new ArrayList<>();

				// Create a new sheet for each copy

				for (int i = 0; i < pages; i++) {
					// Create a frame for the receipt page

					View receiptFrame = inflater.inflate(R.layout.receipt_frame, null);
					// The frame is inflated anew for each copy, so visibility changes made for one
					// copy or payment slip never carry into the next copy.
					LinearLayout layout = (LinearLayout) receiptFrame.findViewById(R.id.receipt_layout);
					
					// Create the receipt page

					view = order.receiptView(app, this, venueName, venueAddress, receipt);

					// Attach the receipt page to the frame

					layout.addView(view);
					
					// Receipts show the item pane and hide the payments pane for the main page;
					// the payment-slip loop below flips these back for each payment.
					if( receipt){
						View orderPane = layout.findViewById(R.id.order_pane);
				      	orderPane.setVisibility(View.VISIBLE);
				      	orderPane = layout.findViewById(R.id.payments_pane);
				      	orderPane.setVisibility(View.GONE);

					}

					// Don't show the header if only printing one copy

					if (pages == 1) {	
						// With a single copy the "Copy n/m" header is hidden; with more it shows
						// the copy number, counting from 1.
						View headerPane = layout.findViewById(R.id.header_pane);
						headerPane.setVisibility(View.GONE);	
					} else {
						TextView copies = ((TextView) layout.findViewById(R.id.copies));
						copies.setText("Copy " + (i + 1) + "/" + pages);
					}

					// Kick the cash drawer if assigned to this printer
					if (receipt && (order.assignedDrawer != null) && order.assignedDrawer.equals(this.id)) {
						// The drawer opens only when this printer is the order's assigned drawer
						// and the order is paid in cash, judged either by paymentType "Cash" or by
						// the first payment being TYPE_CASH.
						if ((receipt && "Cash".equals(order.paymentType))
								|| (order.payments != null && order.payments.size() > 0 &&
								order.payments.get(0).type == Payment.TYPE_CASH)) {
								// The buzzer is requested only on the last page (i == pages-1), so
								// several copies still ring once.
								command.addAll(printViewCommand(app, layout, ringBuzzer && (i == pages-1), true));
						} else {
								command.addAll(printViewCommand(app, layout, ringBuzzer && (i == pages-1), false));
						}
					} else {
						command.addAll(printViewCommand(app, layout, ringBuzzer && (i == pages-1), false));
					}
					
					
					// Print payments

					if (receipt && (order.payments != null && order.payments.size() > 1)) {

						// Remove all fields not appropriate for payment receipt
						
				      	View tableDelivery = layout.findViewById(R.id.table_delivery_field);
				      	// Slips are printed only for receipts with more than one payment; each
				      	// payment reuses the same layout, so every pane whose visibility differs
				      	// between cash and card is set again on each pass.
				      	tableDelivery.setVisibility(View.GONE);
				      	View phone = layout.findViewById(R.id.phone_pane);
				      	phone.setVisibility(View.GONE);

				      	// Each payment produces its own rendered slip appended to command, after
				      	// the main page of this copy.
				      	for( Payment payment : order.payments) {

				      		View paymentsPane = layout.findViewById(R.id.payments_pane);
					      	paymentsPane.setVisibility(View.VISIBLE);
				      		View itemPane = layout.findViewById(R.id.order_pane);
					      	itemPane.setVisibility(View.GONE);
					      	tableDelivery.setVisibility(View.GONE);
					      	View signaturePane = layout.findViewById(R.id.signature_pane);
					      	signaturePane.setVisibility(View.VISIBLE);

					      	// A zero base-plus-tax amount shows the "not set" subtotal pane
					      	// instead of a value; the tip block below follows the same rule.
					      	if (payment.getBaseAndTaxAmount() == 0.0) {
						      	View subtotalSetPane = layout.findViewById(R.id.subtotal_set_pane);
						      	subtotalSetPane.setVisibility(View.GONE);
						      	View subtotalNotSetPane = layout.findViewById(R.id.subtotal_not_set_pane);
						      	subtotalNotSetPane.setVisibility(View.VISIBLE);
								} else {
								      	View subtotalSetPane = layout.findViewById(R.id.subtotal_set_pane);
								      	subtotalSetPane.setVisibility(View.VISIBLE);
								      	View subtotalNotSetPane = layout.findViewById(R.id.subtotal_not_set_pane);
								      	subtotalNotSetPane.setVisibility(View.GONE);
								      	((TextView) layout.findViewById(R.id.subtotal_amount)).setText(Utilities.format(payment.getBaseAndTaxAmount()));
								}

					      	if (payment.getTip() == 0.0) {
						      	View tipSetPane = layout.findViewById(R.id.tip_set_pane);
						      	tipSetPane.setVisibility(View.GONE);
						      	View tipNotSetPane = layout.findViewById(R.id.tip_not_set_pane);
						      	tipNotSetPane.setVisibility(View.VISIBLE);
								} else {
							      	View tipSetPane = layout.findViewById(R.id.tip_set_pane);
							      	tipSetPane.setVisibility(View.VISIBLE);
							      	View tipNotSetPane = layout.findViewById(R.id.tip_not_set_pane);
							      	tipNotSetPane.setVisibility(View.GONE);
							      	((TextView) layout.findViewById(R.id.view_order_tip_amount)).setText(Utilities.format(payment.getTip()));
								}

					      	// The total is printed only when base-plus-tax, tip and total are all
					      	// non-zero; if any is zero the "not set" total pane is shown instead.
					      	if ((payment.getBaseAndTaxAmount() != 0.0) && (payment.getTip() != 0.0) && (payment.getTotalAmount() != 0.0)) {
						      	View totalSetPane = layout.findViewById(R.id.total_set_pane);
						      	totalSetPane.setVisibility(View.VISIBLE);
						      	View totalNotSetPane = layout.findViewById(R.id.total_not_set_pane);
						      	totalNotSetPane.setVisibility(View.GONE);
						      	((TextView) layout.findViewById(R.id.view_order_total_amount)).setText(Utilities.format(payment.getTotalAmount()));
								} else {
							      	View totalSetPane = layout.findViewById(R.id.total_set_pane);
							      	totalSetPane.setVisibility(View.GONE);
							      	View totalNotSetPane = layout.findViewById(R.id.total_not_set_pane);
							      	totalNotSetPane.setVisibility(View.VISIBLE);
								}

				      		// Only cash and card payments produce a slip; any other payment type
				      		// adds nothing to the command.
				      		switch (payment.type) {
				      		case Payment.TYPE_CASH:
						      	View creditCardPane = layout.findViewById(R.id.credit_card_pane);
						      	creditCardPane.setVisibility(View.GONE);
						      	((ImageView) layout.findViewById(R.id.signature_image)).setImageBitmap(null);
						      	((TextView) layout.findViewById(R.id.payment_guest_name)).setText("Cash Payment");
						      	// A cash slip opens the drawer when this printer is the order's
						      	// assigned drawer, without the cash check used for the main page
						      	// because the slip is itself cash.
						      	if (receipt && (order.assignedDrawer != null) && order.assignedDrawer.equals(this.id)) {
						      		command.addAll(printViewCommand(app, layout, false, true));
								} else {
									command.addAll(printViewCommand(app, layout, false, false));
								}
				      			break;
							
				      		case Payment.TYPE_CARD:
						      	creditCardPane = layout.findViewById(R.id.credit_card_pane);
						      	creditCardPane.setVisibility(View.VISIBLE);
						      	((TextView) layout.findViewById(R.id.payment_guest_name)).setText(payment.getFirstName() + " " + payment.getLastName());
						      	((TextView) layout.findViewById(R.id.payment_card_number)).setText(payment.getRedactedCardNumber());
						      	// The signature image is fetched from the server during the print
						      	// job; if the fetch returns null the slip is still printed,
						      	// showing whatever image the view already holds.
						      	if (Utilities.has(payment.getSignaturePath())) {
						      		Log.d(TAG, "Dowloading signature image: " + app.mServerDomain + payment.getSignaturePath());
						        	Bitmap bmp = WebServices.fetchImage(app.mServerDomain + payment.getSignaturePath(), false);
						        	if (bmp != null) {
						        		((ImageView) layout.findViewById(R.id.signature_image)).setImageBitmap(bmp);
						        	} else {
						        		Log.e(TAG, "Image could not be downloaded");
						        	}
						      	} else {
						      		((ImageView) layout.findViewById(R.id.signature_image)).setImageBitmap(null);
						      	}
						      	command.addAll(printViewCommand(app, layout, false, false));
				      			break;
				      			
				      		default:
				      			break;
				      		}
				    	}
					}
					// Detaches the page built by receiptView from this copy's frame at the end of
					// each copy.
					layout.removeView(view);
				}

				// An empty command list means nothing was rendered, which is reported as true, the
				// same value used for a failed print.
				if (command.size() > 0) {
					boolean error = sendCommand(app, command);

					if (error) {
						Log.e(TAG, "Error printing to " + name + "(" + ip + "): " + getErrorMessage());
					} else {			
						Log.w(TAG, "Printing successful for " + name + "(" + ip + ")");
					}
					return error;
				} else {
					// Skip printing
					return true;
				}
			}else{
				// don't print to this printer
				Log.e(TAG, "Printer " + name + " (" + ip + ") is not available [" + this + "]");
				// Returning true makes an unavailable printer look like a failed print to the
				// caller.
				return true;
			}
		}

		// Reached after a successful line-mode print, or when type is neither "text" nor Star.
		return false;
	}

	/**
	 * Renders the sample receipt or order layout on a new thread and sends it with the drawer kick
	 * enabled and the buzzer taken from the ringBuzzer field.
	 */
	public void printRasterSample(final Context context) {
		Thread t = new Thread() {
			@Override
			public void run() {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View view;
		        // Unboxes receiptPrinter, so the flag must be set before calling.
		        if (receiptPrinter) {
					view = inflater.inflate(R.layout.receipt, null);
		        } else {
					view = inflater.inflate(R.layout.receipt_order, null);
		        }
		        View receiptFrame = inflater.inflate(R.layout.receipt_frame, null);
		        LinearLayout layout = (LinearLayout) receiptFrame.findViewById(R.id.receipt_layout);
		        layout.addView(view);
		        // Prints the frame's receipt_layout container with the sample attached, not the
		        // inflated sample alone.
		        view = receiptFrame.findViewById(R.id.receipt_layout);

		        printView(context, view, true);
			}
		};
		t.start();
	}


	/**
	 * Prints a notice for an order that could not be processed, showing its id, the reason and the
	 * current local time and date; it sends straight away without checking isOnline.
	 */
	public void printOrderError(TrayApplication app, Order order, String errorReason) {

		LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View errorLayout = inflater.inflate(R.layout.print_order_error, null, false);
		RelativeLayout layout = (RelativeLayout) errorLayout.findViewById(R.id.receipt_layout);

		TextView orderId = (TextView) layout.findViewById(R.id.order_id);
		orderId.setText(order.orderId);

		TextView err = (TextView) layout.findViewById(R.id.error_reason);
		err.setText(errorReason);
		
		// Time pattern example: 3:05 in the afternoon renders as "03:05 PM" followed by the
		// default time zone's short name.
		SimpleDateFormat format = new SimpleDateFormat("hh:mm a zzz", Locale.getDefault());
		TimeZone tz = TimeZone.getDefault();
		format.setTimeZone(tz);
		String time = format.format(new Date());
		((TextView) layout.findViewById(R.id.order_time)).setText(time);
		
		// Date pattern example: a Tuesday the 4th of the month renders as the full day name, full
		// month name, "4," and the four-digit year.
		SimpleDateFormat dtFormat = new SimpleDateFormat("EEEE LLLL d, yyyy", Locale.getDefault());
		TimeZone dtTz = TimeZone.getDefault();
		dtFormat.setTimeZone(dtTz);
		String date = dtFormat.format(new Date());
		((TextView) layout.findViewById(R.id.order_date)).setText(date);

		printView(app, layout, false);
	}

	/**
	 * Builds and prints the end-of-day report for the orders of daysInPast days back, then prints
	 * a second sheet listing open tabs if any. It returns early with a toast when the server reply
	 * is missing, unparsable or has no "pastOrders" array.
	 */
	public void printReport(TrayApplication app, int daysInPast) {		

		LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View reportLayout = inflater.inflate(R.layout.report, null, false);
		RelativeLayout layout = (RelativeLayout) reportLayout.findViewById(R.id.receipt_layout);

		// The server call runs on the calling thread and its raw reply is parsed below; a null
		// reply stops the report.
		String r = WebServices.getPastOrders(app, app.venueProfileID, daysInPast, 1);
		if (r == null) {
			Log.e(TAG, "Unable to print report");
			app.makeText("Unable to get report from server", Toast.LENGTH_SHORT);
			return;
		}

		JSONObject reply = null;
		try {
			reply = new JSONObject(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A parse failure leaves reply null, so this one check covers both bad JSON and a missing
		// "pastOrders" key.
		if (reply == null || !reply.has("pastOrders")) {
			Log.e(TAG, "Unable to print report");
			app.makeText("Unable to get report from server", Toast.LENGTH_SHORT);
			return;
		}

		JSONArray orderArray;
		try {
			orderArray = reply.getJSONArray("pastOrders");
		} catch (JSONException e) {
			e.printStackTrace();
			app.makeText("Unable to get report from server", Toast.LENGTH_SHORT);
			return;
		}

		ArrayList<Order> ordersList = new ArrayList<Order>();
		ArrayList<Order> openOrdersList = new ArrayList<Order>();
		ArrayList<Order> otherOrdersList = new ArrayList<Order>();
		Order order = null;

		Log.d(TAG,"Got past orders:" + orderArray.length());

		for(int j = 0; j < orderArray.length(); j++){
			JSONObject orderJson;

			try {
				orderJson = orderArray.getJSONObject(j);
				Log.d(TAG,"===> Order " + Integer.toString(j) + " of " + orderArray.length());
				Log.d(TAG, orderJson.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}

			try {
				order = new Order(orderJson);

				// Orders are grouped by orderStatus, so withdrawn orders land in the group of the
				// state they had before; new, accepted and ready count as open, done as completed
				// and all others as other.
				switch (orderStatus(order)) {
				// open order states
				case Order.ORDER_STATUS_NEW:
				case Order.ORDER_STATUS_ACCEPTED:
				case Order.ORDER_STATUS_READY:
					Log.d(TAG,"Adding order " + order.orderId + " to open orders with status " + order.status);
					openOrdersList.add(order);
					break;

				// completed
				case Order.ORDER_STATUS_DONE:
					Log.d(TAG,"Adding order " + order.orderId + " to complete orders");
					Log.d(TAG,"===> Base: " + Utilities.format(order.baseAmount) +
							" Tax: " + Utilities.format(order.taxAmount) +
							" Fees: " + Utilities.format(order.feeAmount) +
							" Adj: " + Utilities.format(order.adjustmentAmount) +
							" Total: " + Utilities.format(order.totalAmount) +
							" (tip: " + Utilities.format(order.tipAmount) + ")");

					ordersList.add(order);
					break;

				default:
					Log.w(TAG,"Other order " + order.orderId + " with status " + order.status);
					otherOrdersList.add(order);
					break;
				}

				// Empty or "0" staff ids are cleared so updateStaffMap groups all such orders
				// under one null key, later shown as "-".
				if (!Utilities.has(order.staffId) || "0".equals(order.staffId)) {
					order.staffId = null;
					order.staffName = null;
				}

				// Payments count as too large only when they exceed the order total by more than
				// 0.02, so small rounding differences are left alone.
				if (order.payments != null && 
						(order.getPaymentAmount() != 0.0) && 
						(order.getTotalPaymentAmount() - 0.02 > order.totalAmount)) {

					// Payments total more than the order: scale them down to the order total

					double totalPayments = order.getPaymentAmount();
					// Example: totalAmount 50, tipAmount 5 and getPaymentAmount 60 give payFactor
					// 45/60 = 0.75, so a 60 payment becomes 45 and its tip is scaled by the same
					// 0.75.
					double payFactor = (order.totalAmount - order.tipAmount) / totalPayments;
					for (Payment p : order.payments) {
						switch (p.type) {
						case Payment.TYPE_CASH:
							Log.e(TAG, "Adjusting cash payment from " + Utilities.format(p.amount) + " to " + Utilities.format(payFactor * p.amount) + " and tip from " + Utilities.format(p.tip) + " to " + Utilities.format(payFactor * p.tip));
							p.amount *= payFactor;
							p.tip *= payFactor;
							break;
						case Payment.TYPE_CARD:
							Log.e(TAG, "Adjusting cc payment from " + Utilities.format(p.amount) + " to " + Utilities.format(payFactor * p.amount) + " and tip from " + Utilities.format(p.tip) + " to " + Utilities.format(payFactor * p.tip));
							p.amount *= payFactor;
							p.tip *= payFactor;
							break;
						default:
							Log.e(TAG, "invalid order payment " + order.orderId);
							break;
						}
					}
					Log.e(TAG, "Adjusting tip from " + Utilities.format(order.tipAmount) + " to " + Utilities.format(order.getPaymentTips()));
					// After scaling, the order tip is reset to the sum of the scaled payment tips
					// so later totals agree with the payments.
					order.tipAmount = order.getPaymentTips();
				}	


				Log.w(TAG,"===> Order " + order.orderId);
				Log.w(TAG,"===> Base: " + Utilities.format(order.baseAmount) +
						" Tax: " + Utilities.format(order.taxAmount) +
						" Fees: " + Utilities.format(order.feeAmount) +
						" Adj: " + Utilities.format(order.adjustmentAmount) +
						" Total: " + Utilities.format(order.totalAmount) +
						" (tip: " + Utilities.format(order.tipAmount) + ")");
				Log.w(TAG,"===> Amount - Cash: " + Utilities.format(order.getCashPaymentAmount()) +
						" CC: " + Utilities.format(order.getCreditPaymentAmount())
						+ " Total: " + Utilities.format(order.getCashPaymentAmount() + order.getCreditPaymentAmount()));
				Log.w(TAG,"===>   Tips - Cash: " + Utilities.format(order.getCashTips()) +
						" CC: " + Utilities.format(order.getCCTips())
						+ " Total: " + Utilities.format(order.getCashTips() + order.getCCTips()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Log.e(TAG, "Invalid past order last state: " + reply);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "Invalid past order json: " + reply);
			}

		}

		((TextView) layout.findViewById(R.id.venue_name)).setText(app.venueProfileName);

		if (Utilities.has(app.venueProfileAddress)) {
			((TextView) layout.findViewById(R.id.venue_address)).setText(app.venueProfileAddress);
		} else {
			((TextView) layout.findViewById(R.id.venue_address)).setVisibility(View.GONE);
		}

		// The printed date is today minus daysInPast on the device calendar; the value of
		// "currentTime" is not read, only its presence.
		if (reply.has("currentTime")) {
			DateFormat sdf = SimpleDateFormat.getDateInstance();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -daysInPast);
			Date dateObj = cal.getTime();
			((TextView) layout.findViewById(R.id.report_date)).setText(sdf.format(dateObj));
		}

		SimpleDateFormat format = new SimpleDateFormat("hh:mm a zzz", Locale.getDefault());
		TimeZone tz = TimeZone.getDefault();
		format.setTimeZone(tz);
		String time = format.format(new Date());
		((TextView) layout.findViewById(R.id.order_time)).setText(time);
		
		SimpleDateFormat dtFormat = new SimpleDateFormat("EEEE LLLL d, yyyy", Locale.getDefault());
		TimeZone dtTz = TimeZone.getDefault();
		dtFormat.setTimeZone(dtTz);
		String date = dtFormat.format(new Date());
		((TextView) layout.findViewById(R.id.order_date)).setText(date);
		
		// Only completed orders feed staffMap; open and other orders appear only in their own
		// sections.
		updateStaffMap(ordersList);

		// With no completed orders the staff section is swapped for the "no sales" block.
		if (staffMap.size() == 0) {
			layout.findViewById(R.id.no_sales_layout).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.staff_layout).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.no_sales_layout).setVisibility(View.GONE);
			layout.findViewById(R.id.staff_layout).setVisibility(View.VISIBLE);
		}

		if (staffMap.size() > 0) {
			View orderStaffLayout = layout.findViewById(R.id.orders_by_staff);

			printOrdersByStaff(inflater, 
					(LinearLayout) orderStaffLayout.findViewById(R.id.report_rows),
					(LinearLayout) orderStaffLayout.findViewById(R.id.report_totals)
					);

		} else {
			layout.findViewById(R.id.orders_by_staff).setVisibility(View.GONE);
		}

		// Payment sections are added inside the report's payments_layout and need staffMap filled
		// above.
		printPaymentsByType(inflater, layout, ordersList);

		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.unpaid_rows);
		LinearLayout totals = (LinearLayout) layout.findViewById(R.id.unpaid_totals);
		// Each helper returns true when it added no rows, which hides its section.
		if (printOpenOrders(inflater, ll, totals, openOrdersList)) {
			layout.findViewById(R.id.unpaid_layout).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.unpaid_layout).setVisibility(View.VISIBLE);
		}

		ll = (LinearLayout) layout.findViewById(R.id.other_orders_rows);
		totals = (LinearLayout) layout.findViewById(R.id.other_orders_total);
		if (printOtherOrders(inflater, ll, totals, otherOrdersList)) {
			layout.findViewById(R.id.other_orders_layout).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.other_orders_layout).setVisibility(View.VISIBLE);
		}

		ll = (LinearLayout) layout.findViewById(R.id.categories_rows);
		totals = (LinearLayout) layout.findViewById(R.id.categories_totals);
		if (printCategories(inflater, ll, totals, ordersList)) {
			layout.findViewById(R.id.categories_layout).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.categories_layout).setVisibility(View.VISIBLE);
		}

		// The cash rows are looked up from reportLayout, the inflated root, while the section
		// visibility is set through layout.
		ll = (LinearLayout) reportLayout.findViewById(R.id.cash_rows);
		totals = (LinearLayout) reportLayout.findViewById(R.id.cash_totals);
		if (updateCashPane(inflater, ll, totals)) {
			layout.findViewById(R.id.cash_layout).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.cash_layout).setVisibility(View.VISIBLE);
		}

		// The main report is sent first; the open tabs sheet follows as a separate print job.
		printView(app, layout, false);

		// A null result from loadOpenTabs skips the tabs sheet the same way an empty list does.
		ArrayList<Tab> openTabs = loadOpenTabs(app);

		if ((openTabs != null) && (openTabs.size() > 0)) {
			reportLayout = inflater.inflate(R.layout.report_open_tabs, null, false);
			layout = (RelativeLayout) reportLayout.findViewById(R.id.receipt_layout);
			LinearLayout tabRows = (LinearLayout) layout.findViewById(R.id.tab_rows);
			for (Tab t : openTabs) {

				View tr = inflater.inflate(R.layout.report_tab_row, null);
				((TextView) tr.findViewById(R.id.tab_id)).setText(t.getTabId());
				((TextView) tr.findViewById(R.id.staff_name)).setText(t.getStaffName());
				((TextView) tr.findViewById(R.id.location)).setText(t.getLocation());
				((TextView) tr.findViewById(R.id.total_amount)).setText(Utilities.format(t.getTotalAmount()));
				((TextView) tr.findViewById(R.id.balance)).setText(Utilities.format(t.getBalanceAmount()));
				tabRows.addView(tr);
			}
			printView(app, layout, false);
		}

	}


	/**
	 * Fetches the venue's open tabs and returns null when the server reports an errorMessage or
	 * the reply cannot be parsed. It returns an empty list when "openTabs" or "errorCode" is
	 * missing or errorCode is non-zero without a message.
	 */
	ArrayList<Tab> loadOpenTabs(TrayApplication app) {
		JSONObject tmpJsonObject;
		JSONArray tmpJsonArray;
		ArrayList<Tab> openTabs = new ArrayList<Tab>();

		String json = WebServices.getTabs(app, app.venueProfileID, null);
		try {
			tmpJsonObject = new JSONObject(json);

			// All three conditions must hold to read tabs: an "openTabs" key, an "errorCode" key,
			// and that code equal to 0.
			if (!tmpJsonObject.has("openTabs") || !tmpJsonObject.has("errorCode") || tmpJsonObject.getInt("errorCode") != 0) {
				if (tmpJsonObject.has("errorMessage")) {
					Log.e(TAG, tmpJsonObject.getString("errorMessage"));
					return null;
				}
				return openTabs;
			}
			tmpJsonArray = tmpJsonObject.getJSONArray("openTabs");
			for (int j = 0; j < tmpJsonArray.length(); j ++ ) {
				tmpJsonObject = tmpJsonArray.getJSONObject(j);

				Tab tab = new Tab(app.mServerDomain, tmpJsonObject);
				// Every loaded tab gets type 0 before it is added.
				tab.setType(0);
				openTabs.add(tab);
			}

			return openTabs;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	private String getTypeString(int paymentsType) {
		switch (paymentsType) {
		case Payment.TYPE_CASH:
			return "Cash payments";
		case Payment.TYPE_CARD:
			return "Credit card payments";
		default:
			return "Other payments";
		}
	}


	/**
	 * Decides which payment-type sections appear from the payments in completed orders; the
	 * figures in each section come from staffMap, not from these grouped orders. Orders with a
	 * null payments list are logged and skipped.
	 */
	void printPaymentsByType(LayoutInflater inflater, View layout, ArrayList<Order> ordersList) {

		// Create lists of payments by type

		HashMap<Integer, ArrayList<Order>> orderTypes = new HashMap<Integer, ArrayList<Order>>();

		// Create a hashmap of order types and all orders of that type

		for( Order order : ordersList) {
			ArrayList<Order> typeList;
			if (order.payments == null) {
				Log.e(TAG, "Order with no payments " + order.orderId + " (status: " + order.status + ")");
				continue;
			}
			for (Payment p : order.payments) {
				switch (p.type) {
				case Payment.TYPE_CASH:

					typeList = orderTypes.get(Payment.TYPE_CASH);
					if (typeList == null) {
						typeList = new ArrayList<Order>();
					} 
					typeList.add(order);
					orderTypes.put(Payment.TYPE_CASH, typeList);
					break;
				case Payment.TYPE_CARD:
					typeList = orderTypes.get(Payment.TYPE_CARD);
					if (typeList == null) {
						typeList = new ArrayList<Order>();
					} 
					typeList.add(order);
					orderTypes.put(Payment.TYPE_CARD, typeList);
					break;
				default:
					// Payments of any other type go under key 0, which getTypeString labels "Other
					// payments".
					typeList = orderTypes.get(0);
					if (typeList == null) {
						typeList = new ArrayList<Order>();
					} 
					typeList.add(order);
					orderTypes.put(0, typeList);
					break;
				}
			}
		}

		// Print order report for each payments type

		for (int type : orderTypes.keySet()){

			// Create view for this payment type

			if (staffMap.size() > 0) {
				// A new section view per payment type; for key 0 printPaymentType adds no rows, so
				// that section shows only its heading.
				View orderStaffLayout = inflater.inflate(R.layout.report_payments, null, false);
				printPaymentType(inflater, 
						(LinearLayout) orderStaffLayout.findViewById(R.id.staff_rows),
						(LinearLayout) orderStaffLayout.findViewById(R.id.staff_totals),
						type
						);
				((TextView) orderStaffLayout.findViewById(R.id.order_type)).setText(getTypeString(type));
				((ViewGroup) layout.findViewById(R.id.payments_layout)).addView(orderStaffLayout);
			}
		}
	}




	/**
	 * Builds one row per item category with counts and a cash/card split, then a totals row. It
	 * returns true when no rows were added so the caller hides the section. Items with no
	 * categoryId share the key "-", and the row name comes from the first item seen for that key.
	 */
	private boolean printCategories(LayoutInflater inflater, LinearLayout ll,
			LinearLayout totals, ArrayList<Order> ordersList) {

		class Row {
			String name = null;
			int count = 0;
			double cash = 0.0;
			double cc = 0.0;
			double total = 0.0;
		}

		HashMap<String, Row> itemMap = new HashMap<String, Row>();
		boolean ret = false;
		Row totalRow = new Row();

		for ( Order o : ordersList ) {
			for ( Item i : o.items ) {
				// Grouping is by categoryId while the displayed name is the category text of the
				// first item in that group.
				String key = Utilities.has(i.categoryId) ? i.categoryId : "-";
				if (itemMap.containsKey(key)) {
					Row r  = itemMap.get(key);
					r.count += 1;
					r.total += i.getOrderPrice();
					// Orders with no cash count fully as card and orders with no card count fully
					// as cash; only mixed orders split proportionally.
					if (o.getCashPaymentAmount() == 0.0) {
						r.cc += i.getOrderPrice();
						totalRow.cc += i.getOrderPrice();
					} else if (o.getCreditPaymentAmount() == 0.0) {
						r.cash += i.getOrderPrice();
						totalRow.cash += i.getOrderPrice();
					} else {
						// Example: item price 10, card payments 30 of total payments 40 gives
						// ccAmount 7.5 and cash 2.5.
						double ccAmount = i.getOrderPrice() * (o.getCreditPaymentAmount()/o.getPaymentAmount());
						r.cc += ccAmount;
						totalRow.cc += ccAmount;
						r.cash += i.getOrderPrice() - ccAmount;
						totalRow.cash += i.getOrderPrice() - ccAmount;
					}
					Log.v(TAG, "Adding item to category report row: " + r);
				} else {
					Row r  = new Row();
					// Same split rules as the existing-row branch, but assigning instead of
					// adding, since this is the group's first item.
					r.name = i.category;
					r.count = 1;
					r.total = i.getOrderPrice();
					if (o.getCashPaymentAmount() == 0.0) {
						r.cc = i.getOrderPrice();
						totalRow.cc += i.getOrderPrice();
					} else if (o.getCreditPaymentAmount() == 0.0) {
						r.cash = i.getOrderPrice();
						totalRow.cash += i.getOrderPrice();
					} else {
						double ccAmount = i.getOrderPrice() * (o.getCreditPaymentAmount()/o.getPaymentAmount());
						r.cc = ccAmount;
						totalRow.cc += ccAmount;
						r.cash = i.getOrderPrice() - ccAmount;
						totalRow.cash += i.getOrderPrice() - ccAmount;
					}
					itemMap.put(key, r);
					Log.v(TAG, "Adding new row to category report: " + r);
				}
				totalRow.count += 1;
				totalRow.total += i.getOrderPrice();

			}
		}

		// HashMap iteration order decides the row order, so categories appear in no fixed
		// sequence.
		for (String i : itemMap.keySet()) {
			Row r = itemMap.get(i);
			View tr = inflater.inflate(R.layout.report_category_row, null);

			((TextView) tr.findViewById(R.id.categoryName)).setText(r.name);
			((TextView) tr.findViewById(R.id.itemCount)).setText(r.count+"");
			((TextView) tr.findViewById(R.id.cash)).setText(Utilities.format(r.cash));
			((TextView) tr.findViewById(R.id.cc)).setText(Utilities.format(r.cc));
			((TextView) tr.findViewById(R.id.totalPrice)).setText(Utilities.format(r.total));

			ll.addView(tr);
			ret = true;
		}
		if (totalRow.count > 0){
			View tr = inflater.inflate(R.layout.report_category_row, null);
			((TextView) tr.findViewById(R.id.categoryName)).setText("Totals:");
			((TextView) tr.findViewById(R.id.itemCount)).setText(""+ totalRow.count);
			((TextView) tr.findViewById(R.id.cash)).setText(Utilities.format(totalRow.cash));
			((TextView) tr.findViewById(R.id.cc)).setText(Utilities.format(totalRow.cc));
			((TextView) tr.findViewById(R.id.totalPrice)).setText(Utilities.format(totalRow.total));
			totals.addView(tr);
		}
		// Inverted so true means nothing was printed and the caller should hide the section.
		return !ret;
	}

	/**
	 * Lists open orders one row each; the totals layout is not filled here, and the result is true
	 * when the list was empty.
	 */
	private boolean printOpenOrders(LayoutInflater inflater, LinearLayout ll, LinearLayout totals, ArrayList<Order> orderList) {
		boolean ret = false;
		for (Order o : orderList) {
			View tr = inflater.inflate(R.layout.report_unpaid_row, null);
			((TextView) tr.findViewById(R.id.order_id)).setText(o.orderId);
			((TextView) tr.findViewById(R.id.staff_name)).setText(o.staffName);
			((TextView) tr.findViewById(R.id.customer_name)).setText(o.recipientNickname);
			((TextView) tr.findViewById(R.id.location)).setText(o.orderLocation); 
			((TextView) tr.findViewById(R.id.total_amount)).setText(Utilities.format(o.totalAmount));
			ll.addView(tr);
			ret = true;
		}

		// True when no rows were added, which the caller uses to hide the unpaid section.
		return !ret;
	}

	private boolean printOtherOrders(LayoutInflater inflater, LinearLayout ll, LinearLayout totals, ArrayList<Order> orderList) {
		boolean ret = false;
		for (Order o : orderList) {
			View tr = inflater.inflate(R.layout.report_other_order_row, null);
			((TextView) tr.findViewById(R.id.order_id)).setText(o.orderId);
			((TextView) tr.findViewById(R.id.location)).setText(o.orderLocation);
			((TextView) tr.findViewById(R.id.customer_name)).setText(o.recipientNickname);
			((TextView) tr.findViewById(R.id.order_status)).setText(o.getStatusText());
			((TextView) tr.findViewById(R.id.total_amount)).setText(Utilities.format(o.totalAmount));
			ll.addView(tr);
			ret = true;
		}

		return !ret;
	}


	/**
	 * Withdrawn orders (ORDER_STATUS_TAB) are reported by last_status; every other status is used
	 * as is.
	 */
	private int orderStatus(Order order) {
		switch (order.status) {
		// report withdrawn orders by the state they had before
		case Order.ORDER_STATUS_TAB:
			return order.last_status;
		default:
			return order.status;
		}
	}


	/**
	 * Sums completed orders per staffId: order count and order amounts always, and cash or card
	 * payments and tips only for orders in "self" or "staff" mode. Orders in other modes or with
	 * null payments still add to the count and amounts.
	 */
	private void updateStaffMap(ArrayList<Order> ordersList) {

		// Cleared first so repeated reports on the same Printer do not add to the previous
		// report's totals.
		staffMap.clear();
		for (Order o : ordersList) {
			Map<String, Object> staffMapEntry;
			// Order count is stored as an Integer and the amounts as Doubles; the casts here and
			// in the row builders depend on those types.
			if (!staffMap.containsKey(o.staffId)) {
				staffMapEntry = new HashMap<String, Object>();
				staffMapEntry.put("staffId", o.staffId == null ? "-" : o.staffId);
				staffMapEntry.put("staffName", o.staffName == null ? "-" : o.staffName);
				staffMapEntry.put("orderCount", 1);
				staffMapEntry.put("tipAmount", o.tipAmount);
				staffMapEntry.put("taxAmount", o.taxAmount);
				staffMapEntry.put("feeAmount", o.feeAmount);
				staffMapEntry.put("baseAmount", o.baseAmount);
				staffMapEntry.put("totalAmount", o.totalAmount);
				staffMapEntry.put("ccTips", 0.0);
				staffMapEntry.put("cashTips", 0.0);
				staffMapEntry.put("cashPayments", 0.0);
				staffMapEntry.put("ccPayments", 0.0);
				staffMap.put(o.staffId, staffMapEntry);
			} else {
				staffMapEntry = staffMap.get(o.staffId);
				staffMapEntry.put("orderCount", (int) staffMapEntry.get("orderCount") + 1);
				staffMapEntry.put("tipAmount", (double) staffMapEntry.get("tipAmount") + o.tipAmount);
				staffMapEntry.put("taxAmount", (double) staffMapEntry.get("taxAmount") + o.taxAmount);
				staffMapEntry.put("feeAmount", (double) staffMapEntry.get("feeAmount") + o.feeAmount);
				staffMapEntry.put("baseAmount", (double) staffMapEntry.get("baseAmount") + o.baseAmount);
				staffMapEntry.put("totalAmount", (double) staffMapEntry.get("totalAmount") + o.totalAmount);
			}
			// Orders without payments still add to the order totals above but contribute nothing
			// to the cash or card figures.
			if (o.payments == null) {
				Log.e(TAG, "Order with no payments " + o.orderId + " (status: " + o.status + ")");
				continue;
			}
			// The "self" and "staff" branches add the same way; they differ only in the debug log
			// text.
			for (Payment p : o.payments) {
				if ("self".equals(o.mode)) {
					switch (p.type) {
					case Payment.TYPE_CASH:
						staffMapEntry.put("cashTips", (double) staffMapEntry.get("cashTips") + p.getTip());
						staffMapEntry.put("cashPayments", (double) staffMapEntry.get("cashPayments") + p.getBaseAndTaxAmount());
						staffMap.put(o.staffId, staffMapEntry);
						Log.d(TAG,"===> Guest: " + o.staffId + " Order: " +
								o.orderId +  " Cash: 0 Credit: " + p.getBaseAndTaxAmount() +
								" Tip: " + p.getTip() +
								" Total: " + p.getTotalAmount());
						break;
					case Payment.TYPE_CARD:
						staffMapEntry.put("ccTips", (double) staffMapEntry.get("ccTips") + p.getTip());
						staffMapEntry.put("ccPayments", (double) staffMapEntry.get("ccPayments") + p.getBaseAndTaxAmount());
						staffMap.put(o.staffId, staffMapEntry);
						Log.d(TAG,"===> Guest: " + o.staffId + " Order: " +
								o.orderId +  " Cash: " + p.getBaseAndTaxAmount() + " Credit: 0 Tip: " +
								p.getTip() + " Total: " + p.getTotalAmount());
						break;
					default:
						Log.e(TAG, "Invalid payment type " + p.type);
						break;
					}
				} else if ("staff".equals(o.mode)) {
					switch (p.type) {
					case Payment.TYPE_CASH:
						staffMapEntry.put("cashTips", (double) staffMapEntry.get("cashTips") + p.getTip());
						staffMapEntry.put("cashPayments", (double) staffMapEntry.get("cashPayments") + p.getBaseAndTaxAmount());
						staffMap.put(o.staffId, staffMapEntry);
						Log.d(TAG,"===> Staff: " + o.staffId + " Order: " +
								o.orderId +  " Cash: 0 Credit: " + p.getBaseAndTaxAmount() +
								" Tip: " + p.getTip() +
								" Total: " + p.getTotalAmount());
						break;
					case Payment.TYPE_CARD:
						staffMapEntry.put("ccTips", (double) staffMapEntry.get("ccTips") + p.getTip());
						staffMapEntry.put("ccPayments", (double) staffMapEntry.get("ccPayments") + p.getBaseAndTaxAmount());
						staffMap.put(o.staffId, staffMapEntry);
						Log.d(TAG,"===> Staff: " + o.staffId + " Order: " +
								o.orderId +  "  Cash: " + p.getBaseAndTaxAmount() + " Credit: 0 Tip: " +
								p.getTip() + " Total: " + p.getTotalAmount());
						break;
					default:
						Log.e(TAG, "Invalid payment type " + p.type);
						break;
					}
				} else {
					Log.e(TAG, "Invalid order mode " + o.mode);
				}
			}
		}
		// Debug summary per staff member; totals are payments plus tips, e.g. 80 card payments and
		// 12 card tips log a card total of 92.
		for (Map<String, Object> staffMapEntry : staffMap.values()) {
			Log.w(TAG,"===> Staff: " + staffMapEntry.get("staffId") + 
					" ccPayments: " + staffMapEntry.get("ccPayments") +
					" ccTips: " + staffMapEntry.get("ccTips") +
					" ccTotals: " + ((double) staffMapEntry.get("ccPayments") + (double) staffMapEntry.get("ccTips"))
					);
			Log.w(TAG,"            " + staffMapEntry.get("staffId") + 
					" cashPayments: " + staffMapEntry.get("cashPayments") +
					" cashTips: " + staffMapEntry.get("cashTips") +
					" cashTotals: " + ((double) staffMapEntry.get("cashPayments") + (double) staffMapEntry.get("cashTips"))
					);
		}
	}


	/**
	 * Adds one row per staffMap entry plus a totals row; an entry whose row throws is skipped and
	 * left out of the totals.
	 */
	private void printOrdersByStaff(LayoutInflater inflater, LinearLayout ll, LinearLayout totals) {
		if (staffMap.size() == 0) {
			return;
		}

		int orderCount = 0;
		double totalAmount = 0.0;
		double tipAmount = 0.0;
		double taxAmount = 0.0;
		double feeAmount = 0.0;
		double baseAmount = 0.0;

		for (String staffId : staffMap.keySet()) {
			Map<String, Object> staffMapEntry = staffMap.get(staffId);
			View tr;
			try {
				tr = staffOrderRowView(inflater, staffMapEntry);
				ll.addView(tr);
				Log.v(TAG, staffMapEntry.toString());
				// Totals are added only after the row was built and attached, so a failed row does
				// not count.
				orderCount += (Integer)staffMapEntry.get("orderCount");
				totalAmount += (Double)staffMapEntry.get("totalAmount");
				tipAmount += (Double)staffMapEntry.get("tipAmount");
				taxAmount += (Double)staffMapEntry.get("taxAmount");
				feeAmount += (Double)staffMapEntry.get("feeAmount");
				baseAmount += (Double)staffMapEntry.get("baseAmount");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (orderCount > 0){
			// The adjustment column is total minus base, tax and tip; fees are not subtracted, so
			// they fall into it. Example: total 110, base 90, tax 8, tip 10 gives 2.
			View tr = inflater.inflate(R.layout.report_staff_order_row, null);
			((TextView) tr.findViewById(R.id.staffName)).setText("Totals:");
			((TextView) tr.findViewById(R.id.orderId)).setText(orderCount+"");
			((TextView) tr.findViewById(R.id.totalPrice)).setText(Utilities.format(totalAmount));
			((TextView) tr.findViewById(R.id.tipAmount)).setText(Utilities.format(tipAmount));
			((TextView) tr.findViewById(R.id.taxAmount)).setText(Utilities.format(taxAmount));
			((TextView) tr.findViewById(R.id.adjustAmount)).setText(Utilities.format(totalAmount - baseAmount - taxAmount - tipAmount));
			((TextView) tr.findViewById(R.id.orderPrice)).setText(Utilities.format(baseAmount));
			totals.addView(tr);
		}
	}

	/**
	 * One staff row from a staffMap entry; the adjustment uses the same formula as the totals row
	 * in printOrdersByStaff, and a mistyped entry value throws.
	 */
	public View staffOrderRowView(LayoutInflater inflater, Map<String, Object> staffMapEntry) throws Exception {
		View tr = inflater.inflate(R.layout.report_staff_order_row, null);
		((TextView) tr.findViewById(R.id.orderId)).setText("" + staffMapEntry.get("orderCount"));
		((TextView) tr.findViewById(R.id.orderPrice)).setText(Utilities.format((double)staffMapEntry.get("baseAmount")));
		((TextView) tr.findViewById(R.id.staffName)).setText("" + staffMapEntry.get("staffName"));
		((TextView) tr.findViewById(R.id.taxAmount)).setText(Utilities.format((double)staffMapEntry.get("taxAmount")));
		((TextView) tr.findViewById(R.id.adjustAmount)).setText(Utilities.format((double)staffMapEntry.get("totalAmount") - (double)staffMapEntry.get("baseAmount") - (double)staffMapEntry.get("taxAmount") - (double)staffMapEntry.get("tipAmount")));
		((TextView) tr.findViewById(R.id.tipAmount)).setText(Utilities.format((double)staffMapEntry.get("tipAmount")));
		((TextView) tr.findViewById(R.id.totalPrice)).setText(Utilities.format((double)staffMapEntry.get("totalAmount")));
		return tr;
	}


	/**
	 * Adds one row per staff member with a non-zero amount of the given payment type and a totals
	 * row. orderCount counts those staff rows, not orders; types other than cash and card add
	 * nothing.
	 */
	private void printPaymentType(LayoutInflater inflater, LinearLayout ll, LinearLayout totals, int paymentType) {
		if (staffMap.size() == 0) {
			return;
		}
		int orderCount = 0;
		double tipAmount = 0.0;
		double paymentAmount = 0.0;

		for (String staffId : staffMap.keySet()) {
			Map<String, Object> staffMapEntry = staffMap.get(staffId);
			View tr;
			try {
				Log.v(TAG, staffMapEntry.toString());

				switch (paymentType) {
				case Payment.TYPE_CASH:
					// A staff member whose cash payments sum to exactly 0.0 is left out, even if
					// they have cash tips.
					if ((double) staffMapEntry.get("cashPayments") != 0.0) {
						orderCount ++;
						tipAmount += (double) staffMapEntry.get("cashTips");
						paymentAmount += (double) staffMapEntry.get("cashPayments");
						tr = cashRowView(inflater, staffMapEntry);
						ll.addView(tr);
					}
					break;
				case Payment.TYPE_CARD:
					if ((double) staffMapEntry.get("ccPayments") != 0.0) {
						orderCount ++;
						tipAmount += (double) staffMapEntry.get("ccTips");
						paymentAmount += (double) staffMapEntry.get("ccPayments");
						tr = ccRowView(inflater, staffMapEntry);
						ll.addView(tr);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The totals row is added only if at least one staff row was, and its total is payments
		// plus tips.
		if (orderCount > 0){
			View tr = inflater.inflate(R.layout.report_payments_row, null);
			((TextView) tr.findViewById(R.id.staffName)).setText("Totals:");
			((TextView) tr.findViewById(R.id.orderPrice)).setText(Utilities.format(paymentAmount));
			((TextView) tr.findViewById(R.id.tipAmount)).setText(Utilities.format(tipAmount));
			((TextView) tr.findViewById(R.id.totalPrice)).setText(Utilities.format(paymentAmount + tipAmount));
			totals.addView(tr);
		}
	}

	/**
	 * Cash payments row for one staff member; the total column is cash payments plus cash tips.
	 */
	public View cashRowView(LayoutInflater inflater, Map<String, Object> staffMapEntry) throws Exception {
		View tr = inflater.inflate(R.layout.report_payments_row, null);
		((TextView) tr.findViewById(R.id.staffName)).setText("" + staffMapEntry.get("staffName"));
		((TextView) tr.findViewById(R.id.orderPrice)).setText(Utilities.format((double)staffMapEntry.get("cashPayments")));
		((TextView) tr.findViewById(R.id.tipAmount)).setText(Utilities.format((double)staffMapEntry.get("cashTips")));
		((TextView) tr.findViewById(R.id.totalPrice)).setText(Utilities.format((double)staffMapEntry.get("cashPayments") + (double)staffMapEntry.get("cashTips")));
		return tr;
	}

	public View ccRowView(LayoutInflater inflater, Map<String, Object> staffMapEntry) throws Exception {
		View tr = inflater.inflate(R.layout.report_payments_row, null);
		((TextView) tr.findViewById(R.id.orderPrice)).setText(Utilities.format((double)staffMapEntry.get("ccPayments")));
		((TextView) tr.findViewById(R.id.staffName)).setText("" + staffMapEntry.get("staffName"));
		((TextView) tr.findViewById(R.id.tipAmount)).setText(Utilities.format((double)staffMapEntry.get("ccTips")));
		((TextView) tr.findViewById(R.id.totalPrice)).setText(Utilities.format((double)staffMapEntry.get("ccPayments") + (double)staffMapEntry.get("ccTips")));
		return tr;
	}
	
	/**
	 * Fills the cash reconciliation section from staffMap and returns true when there is nothing
	 * to show, so the caller hides it.
	 */
	private boolean updateCashPane(LayoutInflater inflater, LinearLayout ll, LinearLayout totals) {
		if (staffMap.size() == 0) {
			return true;
		}

		int orderCount = 0;
		double totalCashPayments = 0.0;
		double totalCCTips = 0.0;
		double totalCashTips = 0.0;

		for (String staffId : staffMap.keySet()) {
			Map<String, Object> staffMapEntry = staffMap.get(staffId);
			View tr;
			try {
				tr = pastOrdersCashView(inflater, staffMapEntry);
				ll.addView(tr);
				Log.v(TAG, staffMapEntry.toString());

				orderCount += (Integer)staffMapEntry.get("orderCount");
				totalCashPayments += (Double)staffMapEntry.get("cashPayments");
				totalCCTips += (Double)staffMapEntry.get("ccTips");
				totalCashTips += (Double)staffMapEntry.get("cashTips");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// orderCount is the sum of staff order counts, so a totals row appears whenever any
		// completed order was counted.
		if (orderCount > 0){
			View tr = inflater.inflate(R.layout.report_cash_row, null);
			((TextView) tr.findViewById(R.id.staff_name)).setText("Totals:");
			((TextView) tr.findViewById(R.id.cash_payments)).setText(Utilities.format(totalCashPayments));
			((TextView) tr.findViewById(R.id.cc_tips)).setText(Utilities.format(totalCCTips));
			((TextView) tr.findViewById(R.id.cash_tips)).setText(Utilities.format(totalCashTips));
			((TextView) tr.findViewById(R.id.cash_owed)).setText(Utilities.format( - totalCashPayments + totalCCTips));
			totals.addView(tr);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Owed amount is card tips minus cash payments; example: cashPayments 120 and ccTips 15 show
	 * -105.
	 */
	public View pastOrdersCashView(LayoutInflater inflater, Map<String, Object> staffMapEntry) throws Exception {
		View tr = inflater.inflate(R.layout.report_cash_row, null);
		((TextView) tr.findViewById(R.id.staff_name)).setText("" + staffMapEntry.get("staffName"));
		((TextView) tr.findViewById(R.id.cash_payments)).setText(Utilities.format((double)staffMapEntry.get("cashPayments")));
		((TextView) tr.findViewById(R.id.cc_tips)).setText(Utilities.format((double)staffMapEntry.get("ccTips")));
		((TextView) tr.findViewById(R.id.cash_tips)).setText(Utilities.format((double)staffMapEntry.get("cashTips")));
		((TextView) tr.findViewById(R.id.cash_owed)).setText(Utilities.format( -(double)staffMapEntry.get("cashPayments") + (double)staffMapEntry.get("ccTips")));
		return tr;
	}


	/**
	 * Renders the view and sends it at once as its own job; returns true on failure, as
	 * sendCommand does.
	 */
	public boolean printView(Context context, View view_, boolean kickDrawer) {
		Bitmap bm;

		bm = layoutView(view_);

		return	printBitmap(context, bm, kickDrawer);
	}


	/**
	 * Renders the view and returns its command bytes without sending, so callers can batch several
	 * pages into one job.
	 */
	private ArrayList<Byte> printViewCommand(Context context, View view_, boolean buzzer, boolean kickDrawer) {
		Bitmap bm;

		bm = layoutView(view_);

		return	printBitmapCommand(context, bm, buzzer, kickDrawer);
	}

	/**
	 * Renders an unattached view to a bitmap by measuring it twice, laying it out and drawing it
	 * on white.
	 */
	private Bitmap layoutView(View view_) {
		// Layout view to determine its size
		
		view_.measure(
				View.MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED), 
				View.MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
		
		// First pass with UNSPECIFIED width gives the view's natural content width.
		int width = view_.getMeasuredWidth();
		int height = view_.getMeasuredHeight();

		Log.v(TAG, "Pass 1 - measure for width: " + width + "x" + height);
		
		// Layout view now that we know its width

		view_.measure(
				View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), 
				View.MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));

		// Second pass caps the width at that natural width (AT_MOST) so wrapped content gives the
		// final height.
		width = view_.getMeasuredWidth();
		height = view_.getMeasuredHeight();

		Log.v(TAG, "Pass 2 - measure for height: " + width + "x" + height);

		// Layout view now that we know its height
		
		view_.layout(0, 0, width, height);

		// Width and height after layout are what the bitmap is sized to; a view that measures to
		// zero would give createBitmap a zero size.
		width = view_.getWidth();
		height = view_.getHeight();

		Log.v(TAG, "Pass 3 - measure for layout: " + width + "x" + height);

		// Draw the view onto a white bitmap

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Without this fill the undrawn areas of the bitmap would stay black.
		canvas.drawColor(Color.WHITE);
		view_.draw(canvas);
		return bitmap;
	}

	/**
	 * Sends one bitmap as its own job and returns true on failure or when the bitmap is null.
	 */
	private boolean printBitmap(Context context, Bitmap bm, boolean kickDrawer) {
		if (bm == null) {
			// Skip printing if no bitmap
			return true;
		}

		// The buzzer setting comes from the ringBuzzer field here, unlike printViewCommand, which
		// takes it as an argument.
		ArrayList<Byte> commandsToSendToPrinter = printBitmapCommand(context, bm, ringBuzzer, kickDrawer);

		return sendCommand(context, commandsToSendToPrinter);
	}

	/**
	 * Assembles one raster page: begin-document data, the image, end-document data, then the
	 * optional drawer byte and buzzer sequence, in that order.
	 */
	private ArrayList<Byte> printBitmapCommand(Context context, Bitmap bm, boolean buzzer, boolean kickDrawer) {

		ArrayList<Byte>	list = new ArrayList<Byte>();

		Byte[] tempList;
		byte[] command;

		// The three trailing zeros are passed as the library's remaining document parameters.
		RasterDocument rasterDoc = new RasterDocument(
				RasterDocument.RasSpeed.Medium, // Prints at medium speed.
				RasterDocument.RasPageEndMode.FeedAndFullCut, // After printing, feeds the roll and fully cuts it.
				RasterDocument.RasPageEndMode.FeedAndFullCut, // After printing, feeds the roll and fully cuts it.
				RasterDocument.RasTopMargin.Standard,
				0,
				0,
				0
				);

		command = rasterDoc.BeginDocumentCommandData();

		tempList = new Byte[command.length];

		CopyArray(command, tempList);

		list.addAll(Arrays.asList(tempList));

		// The image is converted at printableArea width, so every page is fitted to the same print
		// width.
		command = new StarBitmap(
				bm, 		// Bitmap data
				false,
				printableArea 	// Print Width
				).getImageRasterDataForPrinting(true);

		tempList = new Byte[command.length];

		CopyArray(command, tempList);

		list.addAll(Arrays.asList(tempList));

		command = rasterDoc.EndDocumentCommandData();

		tempList = new Byte[command.length];

		CopyArray(command, tempList);

		list.addAll(Arrays.asList(tempList));

		// This is the same single byte that kickDrawer sends, placed after the page end.
		if (kickDrawer) {
			list.addAll(Arrays.asList(new Byte[] { (byte) 7, }));
		}

	    // Uses fixed arguments; ringBuzzerCommand(2, 3, 2) gives two repeats of its six-byte
	    // sequence, 12 bytes.
	    if (buzzer) {
	    	list.addAll(ringBuzzerCommand(2, 3, 2));
	    }

		return list;
	}

	/**
	 * Sends plain text over a fresh socket per call; a null message sends nothing, and connection
	 * or write failures propagate to the caller.
	 */
	private void printLineMode(String ipAddr, String msg) throws UnknownHostException, IOException {

		if (msg == null) {
			return;
		}

		// Raw printing port

		int printerPortNumber = 9100;

		// Create a new socket and connect to the printer

		Socket mySocket = new Socket(ipAddr, printerPortNumber);

		// Timeout in 90 seconds

		mySocket.setSoTimeout(90 * 1000);

		// Print the message

		PrintWriter oStream = new PrintWriter(mySocket.getOutputStream());
		// The message is followed by three extra line feeds.
		oStream.println(msg);
		oStream.print("\n\n\n");
		// Closing the writer flushes the buffered text to the socket before the socket is closed.
		oStream.close();
		mySocket.close();

	}

	/**
	 * Boxes each byte; copies cpyArray.length elements, so srcArray must be at least that long.
	 */
	private static void CopyArray(byte[] srcArray, Byte[] cpyArray) {

		for (int i = 0; i < cpyArray.length ; i++) {
			cpyArray[i] = Byte.valueOf(srcArray[i]);
		}
	}

	/**
	 * Sends only the buzzer sequence as its own job; the result of sendCommand is discarded.
	 */
	public void ringBuzzer(Context context, int delay, int ring, int repeat) {
		sendCommand(context, ringBuzzerCommand(delay, ring, repeat));
	}

	/**
	 * Repeats the six-byte sequence repeat times; ring and delay are cast to byte, so values above
	 * 255 keep only their low eight bits.
	 */
	private ArrayList<Byte> ringBuzzerCommand(int delay, int ring, int repeat) {
		ArrayList<Byte>	list = new ArrayList<Byte>();
		for (int i = 0; i < repeat; i++) {
			list.addAll(Arrays.asList(new Byte[] { 
					(byte) 27, 
					(byte) 29, 
					(byte) 7,
					(byte) 1,
					(byte) ring, 
					(byte) delay,
			}));
		}
		return list;
	}

	/**
	 * Sends the drawer byte alone as its own job; the result of sendCommand is discarded.
	 */
	public void kickDrawer(Context context) {
		sendCommand(context, new ArrayList<Byte>(Arrays.asList(new Byte[] { (byte)0x07, })));
	}

	/**
	 * Opens the port for USB or for TCP on ip, trying up to three times, and throws with the last
	 * error message once all attempts fail.
	 */
	private StarIOPort openPort(Context context) throws StarIOPortException {

		int timeoutMilliseconds = 90 * 1000;
		int maxTries = 3;
		int failedAttempts = 0;
		long waitTime = 200;

		StarIOPort port = null;

		String error = null;
		String portName = "";

		if (isUSB()) {
			portName = "USB:";
		} else if (isTCP()) {
			portName = "TCP:" + this.ip;
		} else {
			Log.e(TAG, "Invalid port type " + portType);
			portName = "TCP:" + this.ip;
		}

		// Waits grow linearly between failures: 200 ms after the first, 400 ms after the second,
		// 600 ms after the third, then the loop ends.
		while (failedAttempts < maxTries) {
			try {
				port = StarIOPort.getPort(portName, "", timeoutMilliseconds, context);
				try {
					// A short pause after a successful open before the port is handed back; an
					// interrupt here is only logged.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}

				Log.v(TAG, "Opening port " + portName + " succeeded.");
				return port;
			} catch (StarIOPortException e2) {
				Log.e(TAG, e2.getMessage());
				e2.printStackTrace();
				error = e2.getMessage();
				Log.e(TAG, "Opening port " + portName + " retry " + failedAttempts + " failed.");
				try {
					Thread.sleep((waitTime * (failedAttempts + 1)));
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}
				failedAttempts += 1;
			}
		} 

		// Thrown only after maxTries failures; error holds the message of the last failure.
		throw new StarIOPortException(error);

	}

	/**
	 * Sends a fixed four-byte control sequence as one job and returns sendCommand's error flag.
	 */
	public boolean reset(Context context) {

		Log.e(TAG, "Resetting printer " + name);

		ArrayList<Byte>	commandsToSendToPrinter = new ArrayList<Byte>();
		commandsToSendToPrinter.addAll(Arrays.asList(new Byte[] { 
				(byte) 24, 
		}));
		commandsToSendToPrinter.addAll(Arrays.asList(new Byte[] { 
				(byte) 27, 
				(byte) 100, 
				(byte) 48,
		}));
		return sendCommand(context, commandsToSendToPrinter);

	}

	/**
	 * Writes one job inside a checked block and returns true on any failure, including a port that
	 * never opened. It is synchronized on this Printer, so two jobs for the same printer never
	 * interleave, and each status problem found sets status before the shared catch logs it.
	 */
	private synchronized boolean sendCommand(Context context, ArrayList<Byte> commandsToSendToPrinter) {

		Log.v(TAG, "Sending commands to printer " + name + " " + this.ip + 
				" (" + commandsToSendToPrinter.size() +" bytes)");

		byte[] commandToSendToPrinter;
		StarIOPort port = null;
		boolean printError = false;
		try {
			port = openPort(context);
			Log.v(TAG, "Begin checked block for printer" + name + " "  + this.ip);
			// The status read at the start of the block is checked for offline before anything is
			// written.
			starStatus = port.beginCheckedBlock();
			// Offline before writing counts as STATUS_ERROR, while offline after writing below
			// counts as STATUS_OFFLINE.
			if (starStatus.offline) {
				changeStatus(context, STATUS_ERROR);
				throw new StarIOPortException("Printer offline");
			}

			// The library write takes a primitive array, so the boxed list is unboxed here.
			commandToSendToPrinter = convertFromListByteArrayTobyteArray(commandsToSendToPrinter);

			Log.v(TAG, "Writting to printer " + name + " "  + this.ip);
			port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);
			Log.v(TAG, "Sent write command to printer " + name + " "  + this.ip);
			Log.v(TAG, "Done writting to printer " + name + " "  + this.ip);

			try {
				// A failure ending the block sets STATUS_UNKNOWN and is rethrown so the outer
				// catch marks the job failed.
				starStatus = port.endCheckedBlock();
			} catch (StarIOPortException e) {
				e.printStackTrace();
				Log.e(TAG, "Sending data error: " + e.getMessage());
				changeStatus(context, STATUS_UNKNOWN);
				throw new StarIOPortException(e.getMessage());
			}

			Log.v(TAG, "End check block for printer" + name + " "  + this.ip);

			// Checks run in order, so cover open wins over empty paper, and empty paper over
			// offline.
			if (starStatus.coverOpen) {
				changeStatus(context, STATUS_ERROR);
				throw new StarIOPortException("Printer cover open");
			} else if (starStatus.receiptPaperEmpty) {
				changeStatus(context, STATUS_ERROR);
				throw new StarIOPortException("Receipt paper empty");
			} else if (starStatus.offline) {
				changeStatus(context, STATUS_OFFLINE);
				throw new StarIOPortException("Printer offline");
			} 

			// Only reached when the write and every status check passed.
			changeStatus(context, STATUS_ONLINE);

		} catch (StarIOPortException e) {
			e.printStackTrace();
			printError = true;
			Log.e(TAG, "Print error printing to " + name + "(" + this.ip +"): " + e.getMessage());
		} finally {
			// The port is released whether or not the job failed.
			if (port != null) {
				try {
					Log.v(TAG, "Releasing port for " + name + "(" + this.ip +")");
					StarIOPort.releasePort(port);
					Log.v(TAG, "Port released for " + name + "(" + this.ip +")");
					try {
						Thread.sleep(500);
						// Releases the port a second time after a 500 ms pause; an interrupt
						// during the pause marks the job failed and the status unknown.
						StarIOPort.releasePort(port);
					} catch (InterruptedException e) {
						Log.e(TAG, "Port release failed for " + name + "(" + this.ip +"):" + e.getMessage());
						printError = true;
						changeStatus(context, STATUS_UNKNOWN);
					}

				} catch (StarIOPortException e) {
					Log.e(TAG, "Port release failed for " + name + "(" + this.ip +"):" + e.getMessage());
					printError = true;
					changeStatus(context, STATUS_UNKNOWN);
				}
			} else {
				Log.v(TAG, "Skiping port release for " + name + "(" + this.ip +")");
				// A null port means openPort threw, so the job is reported as failed.
				printError = true;
			}
		}

		// True means failure, matching the return value of print.
		return printError;
	}

	/**
	 * Unboxes each element into a new array of the same length.
	 */
	private static byte[] convertFromListByteArrayTobyteArray(List<Byte> ByteArray) {
		byte[] byteArray = new byte[ByteArray.size()];

		for (int index = 0; index < byteArray.length; index++) {

			byte b = ByteArray.get(index);

			byteArray[index] = b;

		}

		return byteArray;
	}

	/**
	 * Polls the printer and sets status to online, error (offline) or unknown (I/O failure).
	 * Returns starStatus, which on failure still holds the value from an earlier poll or send, or
	 * null if none was ever read.
	 */
	public StarPrinterStatus updateStatus(Context context) {

		// Only Star printers with an ip are polled; the rest return null and keep their status.
		if (!STAR.equals(type) || ip == null) {
			return null;
		}

		Log.v(TAG, "updateStatus(" + name + ")");

		StarIOPort port = null;
		try {
			port = openPort(context);
			try 
			{
				Thread.sleep(100);
			} 
			catch(InterruptedException e) 
			{
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}   
			// The status is read with a plain query, not a checked block, so nothing is written to
			// the printer.
			starStatus = port.retreiveStatus();

			if (starStatus.offline) {
				changeStatus(context, STATUS_ERROR);
			} else {
				changeStatus(context, STATUS_ONLINE);
			}

		} catch (StarIOPortException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			changeStatus(context, STATUS_UNKNOWN);
		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
					changeStatus(context, STATUS_UNKNOWN);
				}
			} else {
				Log.e(TAG, "Port null exception for printer " + name);
				changeStatus(context, STATUS_UNKNOWN);

			}
		}

		Log.v(TAG, "Printer " + name + " " + this.ip + " status: " + printStatus());

		// The log above shows the status text computed after release, so a release failure is
		// already reflected as unknown.
		return starStatus;
	}

	/**
	 * Copies another printer's last hardware status and status code without any I/O; only Star
	 * printers with an ip take part, others return null. The change goes through changeStatus, so
	 * observers are notified if it differs.
	 */
	public StarPrinterStatus mirrorStatus(Context context, Printer syncPrinter) {

		if (!STAR.equals(type) || ip == null) {
			return null;
		}

		Log.v(TAG, "updateStatus(" + name + ")");

		// starStatus is shared by reference with syncPrinter, not copied.
		starStatus = syncPrinter.starStatus;
		changeStatus(context, syncPrinter.status);

		Log.v(TAG, "Printer " + name + " " + this.ip + " status: " + printStatus());

		return starStatus;
	}

	/**
	 * STATUS_INIT and any unlisted code fall to the default text.
	 */
	public String printStatus() {
		String printerStatusText;

		switch (status) {
		case STATUS_UNKNOWN:
			printerStatusText = "Unknown";
			break;
		case STATUS_ONLINE:
			printerStatusText = "Online";
			break;
		case STATUS_OFFLINE:
			printerStatusText = "Offline";
			break;
		case STATUS_ERROR:
			printerStatusText = "Error";
			break;
		default:
			printerStatusText = "Bug";
			break;
		}
		return printerStatusText;
	}

	/**
	 * Picks a message from status first, then for Star printers overrides it from starStatus, so
	 * the hardware flags take priority. STATUS_ERROR and STATUS_INIT on a non-Star printer leave
	 * "?".
	 */
	public String getErrorMessage() {
		String errorMessage = "?";

		if (status == STATUS_ONLINE) {
			errorMessage = "Printer online";
		}

		if (status == STATUS_OFFLINE) {
			errorMessage = "Printer offline";
		}

		if (status == STATUS_UNKNOWN) {
			errorMessage = "Printer uncreachable";
		}

		if (STAR.equals(type) && starStatus != null) {
			StarPrinterStatus s = starStatus;
			if (s.offline) {

			}

			// Flags are checked in this fixed order and the first one set wins; with none set the
			// message is "Printer unreachable" regardless of status.
			if (s.coverOpen) {
				errorMessage = "Printer cover open";
			} else if (s.receiptPaperEmpty) {
				errorMessage = "Receipt paper empty";
			} else if (s.cutterError) {
				errorMessage = "Printer cutter error";
			} else if (s.presenterPaperJamError) {
				errorMessage = "Printer jam error";
			} else if (s.receiveBufferOverflow) {
				errorMessage = "Buffer overflow";
			} else {
				errorMessage = "Printer unreachable";
			}
		} else if (STAR.equals(type)) {
			errorMessage = "Unknown status";
		}
		return errorMessage;
	}

	/**
	 * Updates ip from the first discovered port whose MAC matches this printer's and whose host
	 * differs; returns true only when ip changed. type must be non-null, and the list is scanned
	 * only for Star printers.
	 */
	public boolean syncIpAddresses(Context context, List<PortInfo> portList) {
		boolean changed = false;
		if (type.equals(STAR)) {
			for (PortInfo i : portList) {
				if (i.getMacAddress().equals(macAddress)) {
					Log.v(TAG, "Found MAC address match: " + macAddress);
					String newIp = i.getPortName().replace("TCP:", "");
					// An empty new host, or one equal to the current ip, leaves ip unchanged and
					// the search continues.
					if ( Utilities.has(newIp) && !newIp.equals(ip) ) {
						Log.d(TAG, "IP address mismatch. Was " + ip + " Is: " + newIp);
						ip = newIp;
						return true;
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Runs a TCP printer search and applies the result through syncIpAddresses, whose changed flag
	 * is discarded; a failed search shows a toast.
	 */
	public void syncIpAddress(Context context) {
		if (type.equals(STAR)) {
			List<PortInfo> startList = null;
			try {
				startList = StarIOPort.searchPrinter("TCP:");
				syncIpAddresses(context, startList);
			} catch (StarIOPortException e) {
				e.printStackTrace();
				Toast.makeText(context, "Search failed", Toast.LENGTH_SHORT).show();
			} 
		} 
	}

	/**
	 * Only STATUS_ONLINE counts; STATUS_INIT, unknown, offline and error all return false, which
	 * blocks Star printing in print.
	 */
	public boolean isOnline() {
		return (status == STATUS_ONLINE);
	}

	/**
	 * Sets status and notifies observers only on an actual change, so repeated polls with the same
	 * result send no update.
	 */
	public void changeStatus(Context context, int newStatus) {

		if (status == newStatus) {
			Log.v(TAG, "Printer status unchanged: " + newStatus);

		} else {
			Log.w(TAG, "Printer status changed from " + status + " to " + newStatus);
			status = newStatus;
			// A null context still changes the status but sends no notification; otherwise the
			// application context must be a TrayApplication for the cast to succeed.
			if (context != null) {
				TrayApplication tapp = (TrayApplication)context.getApplicationContext();
				tapp.notifyObservers("PRINTERS_UPDATED");
			}
		}
	}

}
