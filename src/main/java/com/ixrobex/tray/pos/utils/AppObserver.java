package com.ixrobex.tray.pos.utils;

import com.ixrobex.tray.pos.model.AppObservable;

public interface AppObserver {
	/**
	 * The first parameter is the observable that notified.
	 */
	void update(AppObservable observable, Object data);
}
