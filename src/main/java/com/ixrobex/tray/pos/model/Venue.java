/*
 * Holds the venue's id, name and address; they can only be set here, as nothing in the class reads
 * them back.
 */
package com.ixrobex.tray.pos.model;

/**
 * The venue this device is logged into, as loaded from the preferences by TrayApplication.
 */
public class Venue {

	private String id;
	private String name;
	private String address;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
