/*
 * Receives push messages for the point-of-sale app, stores the device registration id, and routes
 * each JSON message by its "messageType". onMessage parses the "message" extra into a JSONObject
 * and hands it to processPushNotification. New orders, order timeouts and order updates are
 * serialized back to a string and passed to the WorkIntent service together with a command
 * constant. Printer refreshes, image prefetches, receipt and tab printing, and numbered commands
 * go directly to the TrayApplication instance. Several message types are accepted and ignored.
 */
package com.ixrobex.tray.pos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ixrobex.tray.pos.service.WorkIntent;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.v(TAG, "senderid :::YOUR_GCM_SENDER_ID");
		Log.v(TAG, "in on registered method");
		Log.v(TAG, "Device registered: regId = " + regId);

		final String REG_ID = "RegId";
		// The preferences file and the key are both named "RegId", the same value as the public
		// REG_ID constant below, so other code can read the stored id through that constant.
		SharedPreferences mSharedPreferences = getSharedPreferences(REG_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(REG_ID, regId);
		// commit() writes synchronously, so the id is on disk before this callback returns.
		editor.commit();
	}

	/**
	 * File name and key under which onRegistered stores the registration id.
	 */
	public static final String REG_ID = "RegId";

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.v(TAG, "Device unregistered");
		if (!GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
			Log.v(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * Edits the given JSON in place before forwarding it, so the worker service receives the
	 * reshaped object, not the raw payload. onMessage logs the returned string only when it is not
	 * null.
	 */
	private String processPushNotification(JSONObject json) {
		TrayApplication app = (TrayApplication) getApplication();
		String notifyMsg = null;
		try {

			// A message without "messageType", or with a type no branch matches, passes through
			// with no action.
			if (json.has("messageType")) {
				if (json.getString("messageType").equals("placeOrder")) {
					if (json.has("itemsList")) {
						// The item list is removed before serializing, so PROCESS_NEW_ORDER_PN
						// receives the order without its items.
						json.remove("itemsList");
					}
					Intent msgIntent = new Intent(app, WorkIntent.class);
					msgIntent.putExtra(WorkIntent.COMMAND, WorkIntent.PROCESS_NEW_ORDER_PN);
					msgIntent.putExtra(WorkIntent.PARAMS,
							json.toString());
					startService(msgIntent);
				} else if (json.getString("messageType").equals("userCheckIn")) {
					// Check-in messages need no handling here
				} else if (json.getString("messageType").equals("orderTimeout")) {
					Intent msgIntent = new Intent(app, WorkIntent.class);
					// Timeouts use the same worker command as orderUpdated, so both are handled as
					// an order status change.
					msgIntent.putExtra(WorkIntent.COMMAND, WorkIntent.PROCESS_ORDER_STATUS_UPDATED_PN);
					msgIntent.putExtra(WorkIntent.PARAMS,
							json.toString());
					startService(msgIntent);
				} else if (json.getString("messageType").equals("userCheckOut")) {
					// Check-out messages need no handling here
				} else if (json.getString("messageType").equals("userTimeout")) {
					// User timeout messages need no handling here
				} else if (json.getString("messageType").equals("message")) {
					try {
						// A missing "senderImage" makes getString throw, and the empty catch below
						// skips the fetch. The path is appended to mServerDomain with no separator
						// added.
						String attachmentPath = json.getString("senderImage");
						String attachmentURL = app.mServerDomain
								+ attachmentPath;
						WebServices.fetchImage(attachmentURL, true);
					} catch (JSONException e) {
					}
				} else if (json.getString("messageType")
						.equals("printersUpdated")) {
					app.updatePrinters();
				} else if (json.getString("messageType").equals("orderUpdated")) {
					if (json.has("staffName")) {
						try {
							JSONArray staffNameArr = json
									.getJSONArray("staffName");
							// "staffName" arrives as an array and is replaced under the same key
							// by its first element, e.g. ["Ann","Bob"] becomes "Ann". An empty
							// array throws at get(0), and the field is left as the array.
							String staffName = (String) staffNameArr.get(0);
							json.put("staffName", staffName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (json.has("status")) {
						try {
							// Renames the key: {"status":"ready"} becomes {"orderStatus":"ready"}
							// before the worker sees it.
							String orderStatus = json.getString("status");
							json.put("orderStatus", orderStatus);
							json.remove("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Intent msgIntent = new Intent(app, WorkIntent.class);
					msgIntent.putExtra(WorkIntent.COMMAND, WorkIntent.PROCESS_ORDER_STATUS_UPDATED_PN);
					msgIntent.putExtra(WorkIntent.PARAMS,
							json.toString());
					startService(msgIntent);
				} else if (json.getString("messageType").equals("printReceipt")) {
					try {
						// A message carrying both "tabId" and "orderId" prints both, and both use
						// the same printers and drawers.
						if (json.has("tabId")) {
							ArrayList<String> tabIDPrinters = null, tabIDDrawers = null;
							if (json.has("printers")) {
								// Tab printing takes string lists converted by getStringArray,
								// while order printing below takes the raw JSONArrays.
								tabIDPrinters = app.getStringArray(json
										.getJSONArray("printers"));
							}
							if (json.has("drawers")) {
								tabIDDrawers = app.getStringArray(json
										.getJSONArray("drawers"));
							}
							String tabIDDrawerKickId = null;
							if (tabIDDrawers != null && tabIDDrawers.size() > 0) {
								// Only the first drawer id is passed for a tab. With no drawers,
								// or an empty list, null is passed.
								tabIDDrawerKickId = tabIDDrawers.get(0);
							}
							app.printTab(json.getString("tabId"),
									tabIDPrinters, tabIDDrawerKickId);
						}
						if (json.has("orderId")) {
							JSONArray printers = null, drawers = null;
							if (json.has("printers")) {
								printers = json.getJSONArray("printers");
							}
							if (json.has("drawers")) {
								drawers = json.getJSONArray("drawers");
							}
							app.printReceipt(json.getString("orderId"),
									printers, drawers);
						}
					} catch (JSONException e) {
					}
				} else if (json.getString("messageType").equals("command")) {
					try {
						if (json.has("commandId")) {
							int commandId = json.getInt("commandId");
							// Without commandParams every command lacks its keys and is dropped.
							JSONObject prms = new JSONObject();
							if (json.has("commandParams")) {
								// "commandParams" holds a JSON string, not a nested object, so it
								// is parsed a second time.
								prms = new JSONObject(
										json.getString("commandParams"));
							}
							// If a key a case needs is missing from the parsed params, getString
							// throws and the catch below drops the command.
							switch (commandId) {
							case 0: // print order
								// "printerId" is optional, and null is passed when it is absent.
								app.printOrder(prms.getString("orderId"),
										prms.has("printerId") ? prms
												.getString("printerId")
												: null);
								break;
							case 1: // print order error
								app.printOrderError(prms.getString("orderId"),
										prms.getString("errorReason"));
								break;
							case 2: // print receipt
								app.printReceipt(
										prms.getString("orderId"),
										prms.has("printers") ? prms
												.getJSONArray("printers")
												: null,
										prms.has("drawers") ? prms
												.getJSONArray("drawers") : null);
								break;
							case 3: // kick drawer
								app.kickDrawer(prms.getString("drawerId"));
								break;
							// Unknown command ids are ignored.
							default:
								break;
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		} catch (JSONException e) {
			// Errors from the messageType lookups and from branches without their own catch end up
			// here, and are only printed.
			e.printStackTrace();
		}
		return notifyMsg;
	}

	/**
	 * Method called on receiving a new message
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the "message" extra is read, and it must hold a JSON object string.
		String message = (String) intent.getExtras().get("message");
		Log.i(TAG, "<=== pushNotification(" + message + ")");
		if (message != null) {
			try {
				// Text that is not valid JSON throws here. The catch below prints it and drops the
				// message.
				JSONObject json = new JSONObject(message);
				String notifyMSG = processPushNotification(json);
				if (notifyMSG != null) {
					Log.v(TAG, "<=== pushNotification result: " + notifyMSG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.v(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.v(TAG, "Received recoverable error: " + errorId);
		// The base class result is returned unchanged, so retry handling follows the library
		// default.
		return super.onRecoverableError(context, errorId);
	}

}
