/*
 * Parses a delivery type from JSON and derives selected from status when loading. toJson writes
 * status back from selected, so after a round trip the status reflects the user's choice rather
 * than the value read. getStatus keeps returning the loaded value.
 */
package com.ixrobex.tray.pos.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A venue service (delivery type) such as "Bar", as listed for the venue and for each staff member.
 * status 0 means active; StaffDialog's check boxes set selected, and toJson writes the status from it.
 */
public class DeliveryTypes {

	private String id;
	private String name;
	/**
	 * A missing "status" stays 0, so the type reads as active and selected.
	 */
	private int status = 0;
	private boolean selected = false;

	/**
	 * Keys: "deliveryTypeId", "name", "status" (int or numeric text, 0 active); an active type
	 * reads as selected.
	 */
	public DeliveryTypes(JSONObject json) throws JSONException {
		if (json.has("deliveryTypeId"))
			id = json.getString("deliveryTypeId");
		if (json.has("name"))
			name = json.getString("name");
		if (json.has("status"))
			status = json.getInt("status");
		// For example, status 0 gives true, while status 2 gives false and is later written back
		// as 1.
		selected = (status == 0);
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Written for Staff.toJSON: a selected type goes out active (status 0), an unselected one
	 * inactive (status 1).
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (id != null)
			json.put("deliveryTypeId", id);
		// With org.json, putting a null value removes the key, so a type with no name is written
		// without "name".
		json.put("name", name);
		json.put("status", selected ? 0 : 1);
		return json;
	}
}
