/*
 * Pairs one order with one target printer; a new item starts with no failed attempts and a
 * last-attempt time of 0, so it is eligible at once.
 */
package com.ixrobex.tray.pos.model;

/**
 * One pending print of an order on one printer, kept in Order.printerQueue until the spooler
 * (MonitorService) prints it. retries counts failed attempts and printTime is the time of the last
 * attempt in ms, so a failed job is retried no sooner than 30 s later.
 */
public class QueueItem {

	public Order order;
	public Printer printer;
	public int retries = 0;
	public long printTime = 0;

	public QueueItem(Order order, Printer printer) {
		this.order = order;
		this.printer = printer;
	}
}
