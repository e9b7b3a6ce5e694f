/*
 * Runs order work on the IntentService worker thread, picking an action from the integer COMMAND
 * extra and delegating to the TrayApplication instance. The update command calls runOrdersUpdate
 * directly. The two push-notification commands parse the PARAMS extra as JSON, build an Order from
 * it and pass it to the application. They call updateOrders instead when the payload is not an
 * object with an orderId or the Order constructor throws.
 */
package com.ixrobex.tray.pos.service;

import android.app.IntentService;
import android.content.Intent;

import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Order;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkIntent extends IntentService {

	private static final String TAG = "WorkQueueIntentService";

	public static final String PARAM_OUT_MSG = "omsg";
	public static final String COMMAND = "WorkQueueIntentService.Command";
	public static final String PARAMS = "WorkQueueIntentService.Params";
	public static final int UPDATE_ORDERS = 0;
	public static final int PROCESS_NEW_ORDER_PN = 1;
	public static final int	PROCESS_ORDER_STATUS_UPDATED_PN = 2;

	public WorkIntent() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		TrayApplication mApp = (TrayApplication) getApplication();
		// The default of -1 matches no case, so an intent without a COMMAND extra reaches the
		// default branch and does nothing.
		int command = workIntent.getIntExtra(COMMAND, -1);
		
		switch (command) {
		case UPDATE_ORDERS:
			mApp.runOrdersUpdate();
			break;

		case PROCESS_NEW_ORDER_PN:{
			JSONObject j = null;
			try {
				j = new JSONObject(workIntent.getStringExtra(PARAMS));
			} catch (JSONException jE) {
				jE.printStackTrace();
				// A payload that is not valid JSON falls back to a full orders update.
				mApp.updateOrders();
				break;
			}
			
			if(j.has("orderId")){
				// The itemsList key is removed before the Order is built, so the Order constructor
				// never sees an items list from the notification payload.
				if(j.has("itemsList")) j.remove("itemsList");
				Order remoteOrder;
				try {
					remoteOrder = new Order(j);
					mApp.processNewOrderPN(remoteOrder);
					// This break is reached only when the Order is built and handed over; either
					// caught exception falls through to the full update below.
					break;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	
			// Fall back to a full orders update
			mApp.updateOrders();
			break;
		}
		case PROCESS_ORDER_STATUS_UPDATED_PN:{
			JSONObject j = null;
			try {
				j = new JSONObject(workIntent.getStringExtra(PARAMS));
			} catch (JSONException jE) {
				jE.printStackTrace();
				mApp.updateOrders();
				break;
			}
			
			if(j.has("orderId")){
				if(j.has("itemsList")) j.remove("itemsList");
				Order remoteOrder;
				try {
					remoteOrder = new Order(j);
					mApp.processOrderStatusUpdatedPN(remoteOrder);
					// As with new orders, success breaks out here and a parse failure drops
					// through to updateOrders.
					break;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		
			// Fall back to a full orders update
			mApp.updateOrders();
			break;
		}
		default:
			break;
		}
	}
}
