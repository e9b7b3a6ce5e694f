/*
 * Every Tray server call is a JSON POST over HttpURLConnection. A public method builds the body.
 * postRequest copies it and adds the stored identity, post sends it and returns the raw text, and
 * postJson parses it, with isSuccess checking errorCode. Any failure comes back as null instead of
 * an exception: a JSON build error, a network error, a non-200 status or unparsable text. Callers
 * must therefore test for null. The login and forgotPassword calls go straight to post and send
 * only their own fields. The *Thread variants drop their answer, and fetchImage reuses readAll and
 * the same timeouts for a plain GET.
 */
package com.ixrobex.tray.pos.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Order;

/**
 * The app's client of the Tray server: each call POSTs a JSON body to app.mServerDomain + path and
 * gives the JSON answer ("errorCode" "0" on success, else "errorMessage"), or null when the request
 * fails. Calls other than the two logins also carry venueId, deviceId and oAuthCode when known.
 */
public class WebServices {

	private static final String TAG = "WebServices";

	/**
	 * In ms: 15 s to open the connection before it fails.
	 */
	private static final int CONNECT_TIMEOUT = 15000;

	/**
	 * In ms: 30 s without data on any single read; a long answer that keeps arriving is not cut
	 * off.
	 */
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Posts a copy of json, with the venue/device identity added, to app.mServerDomain + path.
	 * @return the answer's text, or null when the request fails
	 */
	public static String postRequest(String path, JSONObject json, TrayApplication app) {
		JSONObject body;
		try {
			// Round-tripping through text copies the caller's object, so the identity keys added
			// below never land in json itself and the caller can reuse it.
			body = new JSONObject(json.toString());
			addIdentity(body, app);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return post(path, body, app);
	}

	/** Puts venueId, deviceId and oAuthCode into json where it lacks them and the app has them. */
	private static void addIdentity(JSONObject json, TrayApplication app) throws JSONException {
		// Keys the caller already set win, and nothing is added when Utilities.has rejects the
		// app's value. For example, getDeviceOauthToken's own venueId and deviceId are kept, and
		// only a stored oAuthCode can be added.
		if (!json.has("venueId") && Utilities.has(app.venueProfileID))
			json.put("venueId", app.venueProfileID);
		// Read from the preferences on every call, so a code saved after login is used by the very
		// next request.
		String deviceId = Utilities.loadPref(app, R.string.config_device_id, null);
		if (!json.has("deviceId") && Utilities.has(deviceId))
			json.put("deviceId", deviceId);
		String oAuthCode = Utilities.loadPref(app, R.string.config_oauth_code, null);
		if (!json.has("oAuthCode") && Utilities.has(oAuthCode))
			json.put("oAuthCode", oAuthCode);
	}

	/** The POST itself: the answer's text, or null. */
	private static String post(String path, JSONObject json, TrayApplication app) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(app.mServerDomain + path);
			Log.v(TAG, "POST " + url + " " + json);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// setDoOutput must come before getOutputStream. The fixed length lets the body stream
			// unbuffered with a matching Content-Length.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			// The length counts UTF-8 bytes, not chars. A name holding "é" is one char longer than
			// its ASCII letters but two bytes, so using the string's length would truncate the
			// body.
			byte[] body = json.toString().getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any status other than 200 counts as failure, including other 2xx codes.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "POST " + path + " failed with HTTP " + code);
				return null;
			}
			// Decoded as UTF-8 whatever charset the server's Content-Type names.
			String response = new String(readAll(conn.getInputStream()), "UTF-8");
			Log.v(TAG, "Response " + path + ": " + response);
			return response;
		} catch (Exception e) {
			Log.e(TAG, "POST " + path + " failed: " + e);
			return null;
		} finally {
			// In finally, so the connection is released on the early return for a bad status too.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Reads to the end in 8 KB chunks; the finally closes the stream even when a read throws.
	 */
	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			// A read may fill fewer than 8192 bytes, so only the first n are copied; -1 marks the
			// end.
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			return buf.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Posts and parses the answer: the JSONObject, or null. */
	private static JSONObject postJson(String path, JSONObject json, TrayApplication app) {
		// Goes through postRequest, so every call that parses JSON also carries the identity.
		String response = postRequest(path, json, app);
		if (response == null)
			return null;
		try {
			// A body that is valid JSON but not an object, such as an array, also ends up as null.
			return new JSONObject(response);
		} catch (JSONException e) {
			Log.e(TAG, "Bad JSON from " + path + ": " + response);
			return null;
		}
	}

	private static boolean isSuccess(JSONObject json) {
		// optString turns a numeric 0 into "0" as well, so both forms pass. A missing key gives ""
		// and fails.
		return json != null && "0".equals(json.optString("errorCode"));
	}

	/** A plain alert with the message and OK. */
	public static void alertbox(String message, Activity activity) {
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(true)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Logs in: without a venue the answer lists the user's venues, with a venue it gives
	 * ownerId and the venue's devices.
	 */
	public static String bartsyLoginSysCall(String user, String password, Activity activity, String venueId) {
		// Sent through post, not postRequest, so no stored venueId, deviceId or oAuthCode is added
		// to a login.
		JSONObject json = new JSONObject();
		try {
			json.put("username", user);
			json.put("password", password);
			// venueId is sent only when given; that choice selects between the two answers
			// described above.
			if (venueId != null)
				json.put("venueId", venueId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// The cast assumes the Activity's Application is a TrayApplication.
		return post("tray/user/login", json, (TrayApplication) activity.getApplication());
	}

	public static String forgotPassword(TrayApplication app, String email) {
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// Like the login, this sends only the email, with no identity.
		return post("tray/user/forgotPassword", json, app);
	}

	public static String getDeviceOauthToken(TrayApplication app, String venueId, String deviceId) {
		JSONObject json = new JSONObject();
		try {
			json.put("venueId", venueId);
			json.put("deviceId", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// Both identity keys are set here, so addIdentity can add only a stored oAuthCode.
		return postRequest("tray/venue/getDeviceOauthToken", json, app);
	}

	public static String logoutFromDevice(TrayApplication app, String deviceId) {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return postRequest("tray/venue/logoutFromDevice", json, app);
	}

	/**
	 * A null venueId leaves the body without the key (org.json's put removes a null mapping).
	 * addIdentity then fills venueId from app.venueProfileID.
	 */
	private static JSONObject venueBody(String venueId) {
		JSONObject json = new JSONObject();
		try {
			json.put("venueId", venueId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/** The venue's open orders in compact form; null unless errorCode is "0". */
	public static JSONObject getOrdersCompact(String venueId, TrayApplication app) {
		JSONObject json = postJson("tray/venue/getOrdersCompact", venueBody(venueId), app);
		// A failed request and an error answer both become null, so callers cannot tell them
		// apart.
		return isSuccess(json) ? json : null;
	}

	/** The venue's open orders in full; null unless errorCode is "0". */
	public static JSONObject getOrders(String venueId, TrayApplication app) {
		JSONObject json = postJson("tray/venue/getOrders", venueBody(venueId), app);
		return isSuccess(json) ? json : null;
	}

	/** One order's JSON (with errorCode), or null. */
	public static JSONObject getOrderDetails(TrayApplication app, String orderId) {
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// Unlike the two list calls, errorCode is not checked here, so the caller also gets error
		// answers.
		return postJson("tray/venue/getOrderDetails", json, app);
	}

	/**
	 * Builds the per-order body shared by updateOrder and orderStatusChanged. A field holding null
	 * is left out of the object rather than sent as null.
	 */
	private static JSONObject orderStatusJson(Order order) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("orderId", order.orderId);
		json.put("status", order.status);
		json.put("last_status", order.last_status);
		json.put("printStatus", order.printStatus);
		json.put("staffId", order.staffId);
		json.put("errorReason", order.errorReason);
		return json;
	}

	/** Sends the order's status, print status, staff and error reason to the server. */
	public static String updateOrder(TrayApplication app, Order order) {
		try {
			return postRequest("tray/venue/updateOrder", orderStatusJson(order), app);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** updateOrder on a new thread. */
	public static void updateOrderThread(final TrayApplication app, final Order order) {
		// A bare thread with no handle: the answer, null or not, is dropped and nothing retries.
		new Thread() {
			@Override
			public void run() {
				updateOrder(app, order);
			}
		}.start();
	}

	/** Tells the server of one order's new status. */
	public static String orderStatusChanged(TrayApplication app, Order order) {
		// Wraps the single order so both forms send the same {"orders":[...]} body.
		CopyOnWriteArrayList<Order> orders = new CopyOnWriteArrayList<Order>();
		orders.add(order);
		return orderStatusChanged(app, orders);
	}

	/** Tells the server of the orders' new statuses in one request. */
	public static String orderStatusChanged(TrayApplication app, CopyOnWriteArrayList<Order> orders) {
		try {
			JSONArray array = new JSONArray();
			// Iterating a CopyOnWriteArrayList walks a snapshot, so orders added meanwhile by
			// another thread are skipped this time and cause no ConcurrentModificationException.
			for (Order order : orders)
				array.put(orderStatusJson(order));
			JSONObject json = new JSONObject();
			// An empty list still posts, with "orders":[].
			json.put("orders", array);
			return postRequest("tray/venue/orderStatusChanged", json, app);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** orderStatusChanged on a new thread. */
	public static void orderStatusChangedThread(final TrayApplication app, final CopyOnWriteArrayList<Order> orders) {
		new Thread() {
			@Override
			public void run() {
				// The list is read when the thread runs, not when this method is called, so
				// changes made before the run are included.
				orderStatusChanged(app, orders);
			}
		}.start();
	}

	/** Asks the server to pass a command to the venue's devices; null unless errorCode is "0". */
	public static JSONObject sendPOSCommand(TrayApplication app, String venueId, int commandId, JSONObject params) {
		JSONObject json = venueBody(venueId);
		try {
			json.put("commandId", commandId);
			// commandParams travels as a string inside the body, not a nested object: {"a":1} is
			// sent as the text "{\"a\":1}". params must not be null.
			json.put("commandParams", params.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		JSONObject response = postJson("tray/venue/sendPOSCommand", json, app);
		return isSuccess(response) ? response : null;
	}

	public static JSONObject getPrinters(TrayApplication app) {
		// The empty body carries only what addIdentity adds.
		return postJson("tray/venue/getPrinters", new JSONObject(), app);
	}

	public static String deletePrinter(String printerId, TrayApplication app) {
		JSONObject json = new JSONObject();
		try {
			json.put("printerId", printerId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return postRequest("tray/venue/deletePrinter", json, app);
	}

	public static String deleteStaff(String staffId, TrayApplication app) {
		JSONObject json = new JSONObject();
		try {
			json.put("staffId", staffId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return postRequest("tray/venue/deleteStaff", json, app);
	}

	public static String getVenueDeliveryTypes(TrayApplication app) {
		return postRequest("tray/venue/getVenueDeliveryTypes", new JSONObject(), app);
	}

	public static String getTabDetails(TrayApplication app, String tabId) {
		JSONObject json = new JSONObject();
		try {
			json.put("tabId", tabId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return postRequest("tray/venue/getTabDetails", json, app);
	}

	/** The venue's tabs; status null asks for every open tab. */
	public static String getTabs(TrayApplication app, String venueId, String status) {
		JSONObject json = venueBody(venueId);
		try {
			if (status != null)
				json.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return postRequest("tray/venue/getTabs", json, app);
	}

	public static String getPastOrders(TrayApplication app, String venueId, int daysInPast, int reportType) {
		JSONObject json = venueBody(venueId);
		try {
			json.put("daysInPast", daysInPast);
			json.put("reportType", reportType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return postRequest("tray/venue/getPastOrders", json, app);
	}

	/**
	 * Downloads an image (HTTP GET).
	 * @param useCaches whether the connection may use the HTTP cache
	 * @return the Bitmap, or null when the download or decoding fails
	 */
	public static Bitmap fetchImage(String url, boolean useCaches) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(useCaches);
			// getResponseCode sends the GET; any answer other than 200 gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			byte[] data = readAll(conn.getInputStream());
			// decodeByteArray returns null for bytes it cannot decode, and that null is passed
			// straight through.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.e(TAG, "Could not fetch image " + url + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
