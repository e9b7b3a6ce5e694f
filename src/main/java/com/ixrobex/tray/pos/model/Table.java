/*
 * Groups a table's name with its orders and assigned staff; the constructor stores the given list
 * references as they are.
 */
package com.ixrobex.tray.pos.model;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class Table
{
	public String name;
	public CopyOnWriteArrayList<Order> orders;
    public ArrayList<Staff> staff;

	public Table(String name, CopyOnWriteArrayList<Order> orders, ArrayList<Staff> staff)
	{
		this.name = name;
		this.orders = orders;
        this.staff = staff;
	}
}
