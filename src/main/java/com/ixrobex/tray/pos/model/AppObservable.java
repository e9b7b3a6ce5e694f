/*
 * Observers register and unregister here; sending the notifications is left to the implementer.
 */
package com.ixrobex.tray.pos.model;

import com.ixrobex.tray.pos.utils.AppObserver;

/**
 * Publisher side of the app's simple publish/subscribe model (TrayApplication implements it).
 */
public interface AppObservable {

	void addObserver(AppObserver obs);

	void deleteObserver(AppObserver obs);
}
