/*
 * Holds the permission name for this app's C2D push messages.
 */
package com.ixrobex.tray.pos;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.ixrobex.tray.pos.permission.C2D_MESSAGE";
	}
}
