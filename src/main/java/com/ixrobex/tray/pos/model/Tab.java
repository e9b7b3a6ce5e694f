/*
 * Holds one tab's fields, read from a server JSON object. The constructor sets a field only when
 * its key is present and, except for tabId, not JSON null. An absent key leaves strings null and
 * amounts at 0.0.
 */
package com.ixrobex.tray.pos.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An open tab as listed by the server (getTabs "openTabs"), printed in the day report.
 */
public class Tab {

	private String tabId;
	private String staffName;
	private String location;
	private double totalAmount = 0.0;
	private double balanceAmount = 0.0;
	private int type = 0;

	/**
	 * Keys: "tabId", "staffName", "location", "totalAmount" and "balanceAmount" (numbers or
	 * numeric text).
	 */
	public Tab(String serverDomain, JSONObject json) throws JSONException {
		if (json.has("tabId"))
			tabId = json.getString("tabId");
		if (json.has("staffName") && !json.isNull("staffName"))
			staffName = json.getString("staffName");
		if (json.has("location") && !json.isNull("location"))
			location = json.getString("location");
		// getDouble also accepts numeric text, so {"totalAmount":"12.50"} gives 12.5.
		if (json.has("totalAmount") && !json.isNull("totalAmount"))
			totalAmount = json.getDouble("totalAmount");
		if (json.has("balanceAmount") && !json.isNull("balanceAmount"))
			balanceAmount = json.getDouble("balanceAmount");
	}

	public String getTabId() {
		return tabId;
	}

	public String getStaffName() {
		return staffName;
	}

	public String getLocation() {
		return location;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public double getBalanceAmount() {
		return balanceAmount;
	}

	/** 0 open tab (the only type the report loads). */
	public void setType(int type) {
		this.type = type;
	}
}
