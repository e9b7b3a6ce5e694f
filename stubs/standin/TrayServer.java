/*
 * Stand-in for the Tray server (the app's back end), which cannot be had here. It serves, on
 * localhost, every path com.ixrobex.tray.pos.utils.WebServices calls, with the keys the app's
 * classes read, and keeps its state in memory, loaded from a JSON data file (the sample is
 * stubs/standin/tray-data.json). Only the JDK's HTTP server and org.json are used.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request is a POST of a JSON object; every answer has "errorCode" ("0" success, "1"
 * refused) and, when refused, "errorMessage". Data file: {"users": [{userId, username, password, venues:
 * [venueId...]}], "venues": [{venueId, venueName, orderTimeout (minutes), devices, staff,
 * deliveryTypes, printers, orders, pastOrders: {"daysAgo": [...]}, tabs}]}, each as the app reads it.
 * Orders 0, 2, 3 are current and 7 expired; others move to today's past orders. A new order older
 * than its orderTimeout times out when the orders are next read.
 */
public class TrayServer {

	public static final int DEFAULT_PORT = 8089;
	public static final String SAMPLE_DATA = "stubs/standin/tray-data.json";

	private static final int MAX_REQUESTS = 1000;
	private static final Set<String> VENUE_CALLS = Set.of("logoutFromDevice", "heartBeatVenue",
			"heartBeatDevice", "getStaff", "setStaff", "deleteStaff", "getPrinters", "setPrinter", "deletePrinter",
			"getVenueDeliveryTypes", "getOrdersCompact", "getOrders", "getOrderDetails", "updateOrder",
			"orderStatusChanged", "sendPOSCommand", "getTabs", "getTabDetails", "getPastOrders");
	private static final int NEW = 0, ACCEPTED = 2, READY = 3, TIMED_OUT = 7;
	private static final String[] COMPACT_KEYS = { "orderId", "orderStatus", "lastStatus", "printStatus",
			"errorReason", "staffId", "staffName", "createdTime", "updatedTime", "orderTimeout" };

	private final int requestedPort;
	private HttpServer server;
	private ExecutorService executor;

	private final JSONArray users;
	private final Map<String, JSONObject> venues = new LinkedHashMap<String, JSONObject>();
	/** Per venue: epoch day -> orders closed or placed that day (not current). */
	private final Map<String, TreeMap<Long, JSONArray>> pastOrders = new HashMap<String, TreeMap<Long, JSONArray>>();
	/** oAuth code -> {venueId, deviceId}. */
	private final Map<String, String[]> oAuthCodes = new HashMap<String, String[]>();

	private final List<JSONObject> commands = new ArrayList<JSONObject>();
	private final List<JSONObject> heartbeats = new ArrayList<JSONObject>();
	private final List<String> passwordResets = new ArrayList<String>();
	private final List<String> requests = new ArrayList<String>();
	private int nextId = 1000;

	public TrayServer(int port, File data) throws IOException, JSONException {
		this(port, new FileInputStream(data));
	}

	/** Reads the data (and closes the stream); port 0 picks a free port (see {@link #port()}). */
	public TrayServer(int port, InputStream data) throws IOException, JSONException {
		this.requestedPort = port;
		JSONObject json;
		try {
			json = new JSONObject(new String(readAll(data), StandardCharsets.UTF_8));
		} finally {
			data.close();
		}
		users = json.has("users") ? json.getJSONArray("users") : new JSONArray();
		long now = System.currentTimeMillis();
		long today = LocalDate.now().toEpochDay();
		JSONArray venueArray = json.has("venues") ? json.getJSONArray("venues") : new JSONArray();
		for (int i = 0; i < venueArray.length(); i++) {
			JSONObject venue = venueArray.getJSONObject(i);
			String venueId = venue.getString("venueId");
			for (String key : new String[] { "devices", "staff", "deliveryTypes", "printers", "orders", "tabs" }) {
				if (!venue.has(key))
					venue.put(key, new JSONArray());
			}
			JSONArray orders = venue.getJSONArray("orders");
			for (int j = 0; j < orders.length(); j++)
				stamp(orders.getJSONObject(j), now);
			TreeMap<Long, JSONArray> days = new TreeMap<Long, JSONArray>();
			JSONObject past = venue.has("pastOrders") ? (JSONObject) venue.remove("pastOrders") : new JSONObject();
			for (Iterator<String> it = past.keys(); it.hasNext();) {
				String daysAgo = it.next();
				long day = today - Long.parseLong(daysAgo);
				JSONArray list = past.getJSONArray(daysAgo);
				for (int j = 0; j < list.length(); j++)
					stamp(list.getJSONObject(j), LocalDate.ofEpochDay(day).atTime(12, 0)
							.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
				days.put(day, list);
			}
			pastOrders.put(venueId, days);
			venues.put(venueId, venue);
		}
	}

	/** Gives an order loaded without them its creation and update times. */
	private static void stamp(JSONObject order, long time) throws JSONException {
		if (!order.has("createdTime"))
			order.put("createdTime", time);
		if (!order.has("updatedTime"))
			order.put("updatedTime", order.getLong("createdTime"));
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		log("listening on http://localhost:" + port() + "/");
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The port it listens on (the one picked when started with port 0). */
	public int port() {
		return server != null ? server.getAddress().getPort() : requestedPort;
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : SAMPLE_DATA);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		final TrayServer tray = new TrayServer(port, data);
		tray.start();
		Runtime.getRuntime().addShutdownHook(new Thread(tray::stop));
	}

	/* ******************************************************************** HTTP */

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			JSONObject answer = null;
			if ("POST".equals(exchange.getRequestMethod())) {
				String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
				JSONObject body;
				try {
					body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
				} catch (JSONException e) {
					body = null;
				}
				synchronized (this) {
					requests.add(path + " " + text);
					if (requests.size() > MAX_REQUESTS)
						requests.remove(0);
					if (body == null)
						answer = error("Bad request");
					else {
						try {
							answer = answer(path, body);
						} catch (Refused e) {
							answer = error(e.getMessage());
						} catch (JSONException e) {
							answer = error("Bad request: " + e.getMessage());
						}
					}
				}
			} else {
				synchronized (this) {
					// a GET (an image the app fetches): kept with an empty body, answered "Not found"
					requests.add(path + " ");
					if (requests.size() > MAX_REQUESTS)
						requests.remove(0);
				}
			}
			byte[] out = (answer == null ? "{\"errorCode\":\"1\",\"errorMessage\":\"Not found\"}" : answer.toString())
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
			log(exchange.getRequestMethod() + " /" + path + " -> " + (answer == null ? "404" : answer.optString("errorCode")));
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) != -1)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	private static void log(String message) {
		System.out.println("[TrayServer] " + message);
	}

	/** A refused request: its message goes back as errorMessage with errorCode "1". */
	private static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("errorCode", "0");
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("errorCode", "1").put("errorMessage", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The answer for a path, or null for a path it does not serve. */
	private JSONObject answer(String path, JSONObject body) throws JSONException, Refused {
		switch (path) {
		case "tray/user/login":
			return login(body);
		case "tray/user/forgotPassword":
			return forgotPassword(body);
		case "tray/venue/getDeviceOauthToken":
			return deviceLogin(body);
		}
		if (!path.startsWith("tray/venue/"))
			return null;
		String call = path.substring("tray/venue/".length());
		if (!VENUE_CALLS.contains(call))
			return null;
		JSONObject venue = venueOf(body);
		switch (call) {
		case "logoutFromDevice":
			return logout(venue, body);
		case "heartBeatVenue":
		case "heartBeatDevice":
			return heartbeat(venue, body, call.equals("heartBeatVenue") ? "venue" : "device");
		case "getStaff":
			return ok().put("staffUsers", copy(venue.getJSONArray("staff")));
		case "setStaff":
			return setStaff(venue, body);
		case "deleteStaff":
			return delete(venue.getJSONArray("staff"), "staffId", body, "Staff");
		case "getPrinters":
			return ok().put("printers", copy(venue.getJSONArray("printers")));
		case "setPrinter":
			return setPrinter(venue, body);
		case "deletePrinter":
			return delete(venue.getJSONArray("printers"), "id", body, "Printer");
		case "getVenueDeliveryTypes":
			return ok().put("deliveryTypes", copy(venue.getJSONArray("deliveryTypes")));
		case "getOrdersCompact":
			return orders(venue, true);
		case "getOrders":
			return orders(venue, false);
		case "getOrderDetails":
			return orderDetails(venue, body);
		case "updateOrder":
			return updateOrder(venue, body);
		case "orderStatusChanged":
			return orderStatusChanged(venue, body);
		case "sendPOSCommand":
			return sendPOSCommand(venue, body);
		case "getTabs":
			return tabs(venue, body);
		case "getTabDetails":
			return tabDetails(venue, body);
		default:
			return pastOrders(venue, body);
		}
	}

	/* ******************************************************************** users and devices */

	private JSONObject user(String username) throws JSONException {
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.optString("username").equalsIgnoreCase(username))
				return user;
		}
		return null;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (value.equals(array.optString(i)))
				return true;
		}
		return false;
	}

	/** Without venueId: the user's venues. With venueId: the venue's owner id and devices. */
	private JSONObject login(JSONObject body) throws JSONException, Refused {
		JSONObject user = user(body.optString("username"));
		if (user == null || !user.optString("password").equals(body.optString("password")))
			throw new Refused("Invalid username or password");
		JSONArray userVenues = user.optJSONArray("venues");
		if (!body.has("venueId")) {
			JSONArray list = new JSONArray();
			for (int i = 0; userVenues != null && i < userVenues.length(); i++) {
				JSONObject venue = venues.get(userVenues.getString(i));
				if (venue != null)
					list.put(new JSONObject().put("venueId", venue.getString("venueId"))
							.put("venueName", venue.optString("venueName")));
			}
			if (list.length() == 0)
				throw new Refused("No venues for this login");
			return ok().put("venues", list);
		}
		String venueId = body.getString("venueId");
		JSONObject venue = venues.get(venueId);
		if (venue == null || !contains(userVenues, venueId))
			throw new Refused("Venue not found for this login");
		return ok().put("ownerId", user.optString("userId")).put("devices", copy(venue.getJSONArray("devices")));
	}

	private JSONObject forgotPassword(JSONObject body) throws JSONException, Refused {
		String email = body.optString("email");
		if (user(email) == null)
			throw new Refused("No account found for " + email);
		passwordResets.add(email);
		return ok().put("errorMessage", "Password reset instructions sent to " + email);
	}

	private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (int i = 0; value != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			if (value.equals(item.optString(key)))
				return item;
		}
		return null;
	}

	private JSONObject deviceLogin(JSONObject body) throws JSONException, Refused {
		JSONObject venue = venues.get(body.optString("venueId"));
		if (venue == null)
			throw new Refused("Venue not found");
		String deviceId = body.optString("deviceId");
		JSONObject device = find(venue.getJSONArray("devices"), "deviceId", deviceId);
		if (device == null)
			throw new Refused("Device not found");
		device.put("deviceState", "Logged in");
		return ok().put("oAuthCode", issueOAuthCode(venue.getString("venueId"), deviceId));
	}

	/** The venue a request is for: the one its oAuth code was issued for, else its venueId. */
	private JSONObject venueOf(JSONObject body) throws Refused {
		String venueId = body.optString("venueId", null);
		if (body.has("oAuthCode")) {
			String[] owner = oAuthCodes.get(body.optString("oAuthCode"));
			if (owner == null || (venueId != null && !venueId.equals(owner[0])))
				throw new Refused("Invalid oAuth code");
			venueId = owner[0];
		}
		JSONObject venue = venueId == null ? null : venues.get(venueId);
		if (venue == null)
			throw new Refused("Venue not found");
		return venue;
	}

	private JSONObject logout(JSONObject venue, JSONObject body) throws JSONException, Refused {
		String deviceId = body.optString("deviceId");
		JSONObject device = find(venue.getJSONArray("devices"), "deviceId", deviceId);
		if (device == null)
			throw new Refused("Device not found");
		device.put("deviceState", "Logged out");
		String venueId = venue.getString("venueId");
		oAuthCodes.values().removeIf(owner -> owner[0].equals(venueId) && owner[1].equals(deviceId));
		return ok();
	}

	private JSONObject heartbeat(JSONObject venue, JSONObject body, String kind) throws JSONException {
		JSONObject beat = new JSONObject().put("kind", kind).put("venueId", venue.getString("venueId"))
				.put("deviceId", body.optString("deviceId", null)).put("version", body.optString("version", null))
				.put("time", System.currentTimeMillis());
		heartbeats.add(beat);
		return ok();
	}

	/* ******************************************************************** staff and printers */

	private String newId(String prefix) {
		return prefix + (nextId++);
	}

	private JSONObject setStaff(JSONObject venue, JSONObject body) throws JSONException, Refused {
		if (!body.has("name") || body.optString("name").trim().isEmpty())
			throw new Refused("Staff name is missing");
		JSONArray staffList = venue.getJSONArray("staff");
		JSONObject staff = find(staffList, "staffId", body.optString("staffId", null));
		boolean created = staff == null;
		if (created) {
			staff = new JSONObject().put("staffId", newId("s"));
			staffList.put(staff);
		}
		for (String key : new String[] { "name", "deliveryTypes", "pickup", "delivery" }) {
			if (body.has(key))
				staff.put(key, body.get(key));
		}
		staff.put("visible", body.has("visible") ? body.getString("visible") : staff.optString("visible", "0"));
		return ok().put("staffId", staff.getString("staffId"))
				.put("errorMessage", created ? "Staff added" : "Staff saved");
	}

	/** Creates (new id) or updates a printer with the fields Printer.toJson sends. */
	private JSONObject setPrinter(JSONObject venue, JSONObject body) throws JSONException {
		JSONArray printers = venue.getJSONArray("printers");
		JSONObject printer = find(printers, "id", body.optString("id", null));
		boolean created = printer == null;
		if (created) {
			printer = new JSONObject().put("id", newId("p"));
			printers.put(printer);
		}
		for (Iterator<String> it = body.keys(); it.hasNext();) {
			String key = it.next();
			switch (key) {
			case "id":
			case "venueId":
			case "deviceId":
			case "oAuthCode":
				break;
			default:
				printer.put(key, body.get(key));
			}
		}
		return ok().put("id", printer.getString("id")).put("errorMessage", created ? "Printer added" : "Printer saved");
	}

	private static JSONObject delete(JSONArray array, String key, JSONObject body, String what)
			throws JSONException, Refused {
		String id = body.optString(key.equals("id") ? "printerId" : key);
		for (int i = 0; i < array.length(); i++) {
			if (id.equals(array.getJSONObject(i).optString(key))) {
				array.remove(i);
				return ok().put("errorMessage", what + " deleted");
			}
		}
		throw new Refused(what + " not found");
	}

	/* ******************************************************************** orders */

	private static boolean isCurrent(int status) {
		return status == NEW || status == ACCEPTED || status == READY || status == TIMED_OUT;
	}

	private static int status(JSONObject order) {
		return Integer.parseInt(order.optString("orderStatus", "0"));
	}

	private static int timeout(JSONObject venue, JSONObject order) {
		return order.has("orderTimeout") ? order.optInt("orderTimeout") : venue.optInt("orderTimeout", 0);
	}

	/** Times out new orders older than their timeout; moves orders that are no longer current. */
	private void housekeep(JSONObject venue) throws JSONException {
		long now = System.currentTimeMillis();
		JSONArray orders = venue.getJSONArray("orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject order = orders.getJSONObject(i);
			int minutes = timeout(venue, order);
			if (status(order) == NEW && minutes > 0 && order.optLong("createdTime") + minutes * 60000L < now) {
				setStatus(order, TIMED_OUT, NEW, now);
			}
			if (!isCurrent(status(order))) {
				orders.remove(i);
				past(venue.getString("venueId"), LocalDate.now().toEpochDay()).put(order);
			}
		}
	}

	private JSONArray past(String venueId, long day) {
		TreeMap<Long, JSONArray> days = pastOrders.get(venueId);
		JSONArray list = days.get(day);
		if (list == null) {
			list = new JSONArray();
			days.put(day, list);
		}
		return list;
	}

	private static void setStatus(JSONObject order, int status, int lastStatus, long time) throws JSONException {
		order.put("orderStatus", String.valueOf(status));
		order.put("lastStatus", String.valueOf(lastStatus));
		order.put("updatedTime", time);
	}

	private JSONObject orders(JSONObject venue, boolean compact) throws JSONException {
		housekeep(venue);
		JSONArray orders = new JSONArray(), expired = new JSONArray();
		JSONArray all = venue.getJSONArray("orders");
		for (int i = 0; i < all.length(); i++) {
			JSONObject order = all.getJSONObject(i);
			JSONObject out = new JSONObject();
			// Expired orders come in full: the app prints an order's "Timed out" slip from the
			// listed order itself, by its items' categories (TrayApplication.processExistingOrders).
			if (compact && status(order) != TIMED_OUT) {
				for (String key : COMPACT_KEYS) {
					if (order.has(key))
						out.put(key, order.get(key));
				}
			} else {
				out = new JSONObject(order.toString());
			}
			(status(order) == TIMED_OUT ? expired : orders).put(out);
		}
		return ok().put("orders", orders).put("expiredOrders", expired).put("orderTimeout", venue.optInt("orderTimeout", 0));
	}

	/** Any order of the venue: current, past, or on a tab. */
	private JSONObject findOrder(JSONObject venue, String orderId) throws JSONException {
		JSONObject order = find(venue.getJSONArray("orders"), "orderId", orderId);
		for (JSONArray day : pastOrders.get(venue.getString("venueId")).values()) {
			if (order == null)
				order = find(day, "orderId", orderId);
		}
		JSONArray tabs = venue.getJSONArray("tabs");
		for (int i = 0; order == null && i < tabs.length(); i++) {
			JSONArray tabOrders = tabs.getJSONObject(i).optJSONArray("orders");
			if (tabOrders != null)
				order = find(tabOrders, "orderId", orderId);
		}
		return order;
	}

	private JSONObject orderDetails(JSONObject venue, JSONObject body) throws JSONException, Refused {
		housekeep(venue);
		JSONObject order = findOrder(venue, body.optString("orderId"));
		if (order == null)
			throw new Refused("Order not found");
		JSONObject answer = new JSONObject(order.toString()).put("errorCode", "0");
		if (!answer.has("orderTimeout"))
			answer.put("orderTimeout", venue.optInt("orderTimeout", 0));
		return answer;
	}

	/** Staff given by id: staffId and the staff member's name. */
	private static void setStaff(JSONObject venue, JSONObject order, JSONObject change) throws JSONException {
		if (change.has("staffId")) {
			String staffId = change.getString("staffId");
			JSONObject staff = find(venue.getJSONArray("staff"), "staffId", staffId);
			order.put("staffId", staffId);
			order.put("staffName", staff != null ? staff.optString("name", null) : null);
		}
	}

	/** Print status, staff and error reason of one order (its status goes by orderStatusChanged). */
	private JSONObject updateOrder(JSONObject venue, JSONObject body) throws JSONException, Refused {
		JSONObject order = findOrder(venue, body.optString("orderId"));
		if (order == null)
			throw new Refused("Order not found");
		if (body.has("printStatus"))
			order.put("printStatus", body.getInt("printStatus"));
		if (body.has("errorReason"))
			order.put("errorReason", body.getString("errorReason"));
		setStaff(venue, order, body);
		return ok();
	}

	/** New statuses of orders; orders that are no longer current leave the current list. */
	private JSONObject orderStatusChanged(JSONObject venue, JSONObject body) throws JSONException, Refused {
		JSONArray changes = body.optJSONArray("orders");
		if (changes == null)
			throw new Refused("No orders given");
		int unknown = 0;
		long now = System.currentTimeMillis();
		for (int i = 0; i < changes.length(); i++) {
			JSONObject change = changes.getJSONObject(i);
			JSONObject order = findOrder(venue, change.optString("orderId"));
			if (order == null) {
				unknown++;
				continue;
			}
			if (change.has("status")) {
				int old = status(order);
				int status = change.getInt("status");
				if (status != old)
					setStatus(order, status, change.optInt("last_status", old), now);
			}
			if (change.has("printStatus"))
				order.put("printStatus", change.getInt("printStatus"));
			if (change.has("errorReason"))
				order.put("errorReason", change.getString("errorReason"));
			setStaff(venue, order, change);
		}
		housekeep(venue);
		if (unknown > 0 && unknown == changes.length())
			throw new Refused("Order not found");
		return ok();
	}

	/** Records the "command" push the venue's devices would get. */
	private JSONObject sendPOSCommand(JSONObject venue, JSONObject body) throws JSONException, Refused {
		int commandId = body.optInt("commandId", -1);
		if (commandId < 0 || commandId > 3)
			throw new Refused("Unknown command " + body.opt("commandId"));
		String paramsText = body.optString("commandParams", "{}");
		JSONObject params;
		try {
			params = new JSONObject(paramsText);
		} catch (JSONException e) {
			throw new Refused("Bad command parameters");
		}
		if (params.has("orderId") && findOrder(venue, params.getString("orderId")) == null)
			throw new Refused("Order not found");
		JSONArray devices = new JSONArray();
		String venueId = venue.getString("venueId");
		for (String[] owner : oAuthCodes.values()) {
			if (owner[0].equals(venueId) && !contains(devices, owner[1]))
				devices.put(owner[1]);
		}
		commands.add(new JSONObject().put("messageType", "command").put("commandId", commandId)
				.put("commandParams", paramsText).put("venueId", venueId).put("deviceIds", devices));
		return ok();
	}

	/* ******************************************************************** tabs and reports */

	private JSONObject tabs(JSONObject venue, JSONObject body) throws JSONException {
		String status = body.optString("status", "open");
		JSONArray tabs = venue.getJSONArray("tabs"), open = new JSONArray();
		for (int i = 0; i < tabs.length(); i++) {
			JSONObject tab = tabs.getJSONObject(i);
			if (status.equalsIgnoreCase(tab.optString("status", "open"))) {
				JSONObject out = new JSONObject(tab.toString());
				out.remove("orders");
				open.put(out);
			}
		}
		return ok().put("openTabs", open);
	}

	private JSONObject tabDetails(JSONObject venue, JSONObject body) throws JSONException, Refused {
		JSONObject tab = find(venue.getJSONArray("tabs"), "tabId", body.optString("tabId"));
		if (tab == null)
			throw new Refused("Tab not found");
		return ok().put("tabDetails", new JSONObject(tab.toString()).put("venueId", venue.getString("venueId")));
	}

	/** The orders of a day (today's include the current ones), as the day report reads them. */
	private JSONObject pastOrders(JSONObject venue, JSONObject body) throws JSONException {
		housekeep(venue);
		int daysInPast = body.optInt("daysInPast", 0);
		long day = LocalDate.now().toEpochDay() - daysInPast;
		JSONArray list = copy(past(venue.getString("venueId"), day));
		if (daysInPast == 0) {
			JSONArray current = venue.getJSONArray("orders");
			for (int i = 0; i < current.length(); i++)
				list.put(new JSONObject(current.getJSONObject(i).toString()));
		}
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
		return ok().put("pastOrders", list).put("currentTime", now);
	}

	private static JSONArray copy(JSONArray array) throws JSONException {
		return new JSONArray(array.toString());
	}

	/* ******************************************************************** for tests */

	/** Adds a current order to the venue (new id unless it has one; status 0 unless given). */
	public synchronized JSONObject addOrder(String venueId, JSONObject order) throws JSONException {
		if (!order.has("orderId")) {
			// an id no order of the venue has yet (the sample's ids are numbers too)
			do {
				order.put("orderId", newId(""));
			} while (findOrder(venues.get(venueId), order.getString("orderId")) != null);
		}
		if (!order.has("orderStatus"))
			order.put("orderStatus", String.valueOf(NEW));
		if (!order.has("printStatus"))
			order.put("printStatus", 0);
		stamp(order, System.currentTimeMillis());
		venues.get(venueId).getJSONArray("orders").put(order);
		return order;
	}

	/** A copy of any order of the venue, or null. */
	public synchronized JSONObject order(String venueId, String orderId) throws JSONException {
		JSONObject order = findOrder(venues.get(venueId), orderId);
		return order == null ? null : new JSONObject(order.toString());
	}

	/** A copy of the venue's list under key: devices, staff, deliveryTypes, printers or tabs. */
	public synchronized JSONArray list(String venueId, String key) throws JSONException {
		return copy(venues.get(venueId).getJSONArray(key));
	}

	/** The command pushes recorded by sendPOSCommand, oldest first (as GCMIntentService reads them). */
	public synchronized List<JSONObject> commands() {
		return new ArrayList<JSONObject>(commands);
	}

	/** Heartbeats received: {kind ("venue" or "device"), venueId, deviceId, version, time}. */
	public synchronized List<JSONObject> heartbeats() {
		return new ArrayList<JSONObject>(heartbeats);
	}

	/** Logins that asked for a password reset. */
	public synchronized List<String> passwordResets() {
		return new ArrayList<String>(passwordResets);
	}

	/** The last 1000 requests received: path, a space, and the JSON body (empty for a GET). */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** Issues an oAuth code for a device, as device login does. */
	public synchronized String issueOAuthCode(String venueId, String deviceId) {
		String code = "oauth-" + UUID.randomUUID();
		oAuthCodes.put(code, new String[] { venueId, deviceId });
		return code;
	}
}
