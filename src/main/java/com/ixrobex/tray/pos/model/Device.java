/*
 * Built once from the venue login's JSON and read through getters; only observer and type are
 * public fields. Missing keys leave the defaults: null ids and names, observer false and an empty
 * delivery-type list. A malformed entry throws JSONException from the constructor, so one bad
 * delivery type fails the whole device.
 */
package com.ixrobex.tray.pos.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A device registered for a venue, as listed by the venue login (VenueListDialog "devices").
 */
public class Device {

	private String deviceId;
	private String deviceName;
	private String deviceState;
	private ArrayList<DeliveryTypes> deliveryTypes = new ArrayList<DeliveryTypes>();

	/** Observer devices show orders but do not print them. */
	public Boolean observer = false;

	/** The device's personality (Express, POS, Sign, Monitor, Console), or null. */
	public String type;

	/**
	 * Keys: "deviceId", "deviceName", "deviceState" (text shown in the list), "observer"
	 * (boolean), "type" (personality name) and "deliveryTypes" (array, see DeliveryTypes).
	 */
	public Device(JSONObject json) throws JSONException {
		if (json.has("deviceId"))
			deviceId = json.getString("deviceId");
		if (json.has("deviceName"))
			deviceName = json.getString("deviceName");
		if (json.has("deviceState"))
			deviceState = json.getString("deviceState");
		// getBoolean also accepts the strings "true" and "false"; any other value throws.
		if (json.has("observer"))
			observer = json.getBoolean("observer");
		// An explicit JSON null leaves type null; without the isNull test, getString would return
		// the text "null".
		if (json.has("type") && !json.isNull("type"))
			type = json.getString("type");
		if (json.has("deliveryTypes")) {
			JSONArray types = json.getJSONArray("deliveryTypes");
			for (int i = 0; i < types.length(); i++) {
				// Each entry starts selected when its status is 0, as DeliveryTypes decides.
				deliveryTypes.add(new DeliveryTypes(types.getJSONObject(i)));
			}
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceState() {
		return deviceState;
	}

	public ArrayList<DeliveryTypes> getDeliveryTypes() {
		return deliveryTypes;
	}
}
