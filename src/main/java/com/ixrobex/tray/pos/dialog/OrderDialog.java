/*
 * Shows one order in a dialog and lets staff act on it: advance its status, reject it, expire it,
 * print a receipt or order ticket, or assign staff. The caller sets mOrder before showing;
 * onAttach captures the activity and application, onCreateDialog inflates the view and routes its
 * buttons to onClick, and updateView redraws the order after actions. Status changes go through
 * positiveStateSelected or the expire branch, which change the application's order state and
 * trigger refreshes or web service calls, while staff assignment may first open a StaffGridDialog
 * picker.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.DeliveryTypes;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dialog showing a single order with actions to advance, reject, expire,
 * print it or assign staff to it.
 */
public class OrderDialog extends DialogFragment implements View.OnClickListener {
	private final static String TAG = "OrderDialog";

	FragmentActivity mContext;
	Activity mActivity;
	/**
	 * Must be set before the dialog is shown; when it is null onCreateDialog logs an error and
	 * returns no dialog.
	 */
	public Order mOrder;
	TrayApplication mApp;
	ArrayAdapter<String> adapter;
	Spinner spinner;
    String orderType;
    protected boolean isEditMode;
    Switch receiptCheckBox;

    /**
     * Null until onCreateDialog inflates the layout, and stays null when there is no order, which
     * is why updateView checks it.
     */
    View mView;

    /**
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     * @param activity Activity on which interface will draw.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The cast requires the host to be a FragmentActivity; its support fragment manager is
        // used to show the reject dialog.
        mContext = (FragmentActivity) activity;
        mApp = (TrayApplication) mActivity.getApplication();

    }

    /**
     * Instantiate builder from AlertDialog class, LayoutInflater for getting view from order_dialog.xml
     * @param savedInstanceState
     * @return  dialog created by builder.create().
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (mOrder == null) {
            Log.e(TAG, "Order not found");
        } else {
            mView = inflater.inflate(R.layout.order_dialog, null);

            mView.findViewById(R.id.view_order_button_positive).setOnClickListener(this);
            mView.findViewById(R.id.view_order_button_negative).setOnClickListener(this);
            mView.findViewById(R.id.view_order_button_expired).setOnClickListener(this);
            mView.findViewById(R.id.home_button).setOnClickListener(this);

            // if personality monitor then don't give an option to print
            if (Utils.isPersonalityMonitor(mApp)) {
                mView.findViewById(R.id.print_pane).setVisibility(View.GONE);
            } else {
                // Staff and print listeners are attached only on this branch, so on a monitor
                // those buttons never reach onClick.
                mView.findViewById(R.id.button_staff).setOnClickListener(this);
                mView.findViewById(R.id.button_print).setOnClickListener(this);
            }

            // Fills in the order before the view is handed to the builder.
            updateView();

            builder.setView(mView);
            dialog = builder.create();

            //Removes title bar
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Keeps the soft keyboard hidden when the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        return dialog;
    }

    /**
     * mView is a View for buttons in an custom alert dialog
     * @param v
     */
    @Override
    public synchronized void onClick(View v) {
        // Synchronized on this fragment; every branch except the Tab alert ends with the
        // updateView call after the switch.
        Log.v(TAG, "onClick()");
        int status = mOrder.status;
        Log.v(TAG, "---- Master order: " + mOrder.orderId + " with status " + status);

        switch (v.getId()) {//Depending on the button click perform an action.
            case R.id.home_button:
                this.dismiss();
                break;

            case R.id.button_print:
                Log.v(TAG, "Clicked on the print order button");
                // Positive "Receipt" prints a receipt and negative "Order" prints the order
                // ticket; each first calls super, which dismisses the choice dialog.
                CustomAlertDialog print = new CustomAlertDialog("Print type", "What do you want to print?", "Receipt", "Order") {

                    @Override
                    public void onPositiveAction() {
                        super.onPositiveAction();
                        mApp.sendPOSCommandPrintReceipt(getActivity(), mOrder);
                    }

                    @Override
                    public void onNegativeAction() {
                        super.onNegativeAction();
                        mApp.sendPOSCommandPrintOrder(getActivity(), mOrder);
                    }
                };

                // CustomAlertDialog.show dismisses a visible dialog already under this tag, which
                // the Tab alert shares, so only one of the two shows at a time.
                print.show(getActivity().getSupportFragmentManager(), "TabOrderAlert");
                break;
            case R.id.button_staff: {
                // Works on a clone of the application's staff list; a staff member is kept when
                // one of their delivery types has the same name as the order's service.
                ArrayList<Staff> staffWithTypes = (ArrayList<Staff>) mApp.staffList.clone();

                ArrayList<Staff> staffList = new ArrayList<Staff>();
                for (Staff staff : staffWithTypes) {
                    for (DeliveryTypes deliveryType : staff.deliveryTypes) {
                        if (deliveryType.getName().equals(mOrder.serviceName)) {
                            staffList.add(staff);
                        }
                    }
                }

                // No match calls assignStaff(null), which leaves the order unchanged but still
                // refreshes the view and requests an order update; one match is assigned without
                // asking; several open a picker.
                if (staffList.size() == 0) {
                        assignStaff(null);
                    } else {
                        if (staffList.size() == 1) {
                            assignStaff(staffList.get(0));
                        } else {
                            CopyOnWriteArrayList<Order> orderList = new CopyOnWriteArrayList<Order>();
                            orderList.add(mOrder);
                            StaffGridDialog dialog = new StaffGridDialog(getActivity(), staffList, orderList, mOrder.serviceName) {

                                @Override
                                protected void staffSelected(Staff staff, CopyOnWriteArrayList<Order> orders) {
                                    assignStaff(staff);
                                }
                            };
                            dialog.setTitle("Tips for " + mOrder.serviceName);
                            dialog.show();
                        }
                    }
            }
                break;
            case R.id.view_order_button_negative:

                Log.v(TAG, "Clicked on order negative button");
                //Display a custom alert dialog with a reason to reject a complete transaction.
                OrderRejectReasonDialog rejectDialog = new OrderRejectReasonDialog(mOrder) {
                    public void positiveButtonClicked() {
                        OrderDialog.this.dismiss();
                    }
                };

                rejectDialog.show(mContext.getSupportFragmentManager(), "");
                break;
            case R.id.view_order_button_positive:
                Log.v(TAG, "Clicked on order positive button");
                //Display an alert if complete transaction from Tab is clicked. Otherwise continue to mView StaffDialog
                if (mOrder.status == Order.ORDER_STATUS_READY && "Tab".equals(mOrder.paymentType())) {
                    CustomAlertDialog tabOrder = new CustomAlertDialog("TAB ORDER", "Close " + mOrder.paymentType + " to charge.", "OK", "Cancel") {
                    };

                    tabOrder.show(getActivity().getSupportFragmentManager(), "TabOrderAlert");
                    return; //Do not make a transaction until tab is being closed
                }

                // A new order without a staff name first asks who served it, limited to staff
                // whose IDs appear in the order's tipEligibility; a null tipEligibility yields an
                // empty list.
                if (!Utilities.has(mOrder.staffName) && mOrder.status == Order.ORDER_STATUS_NEW)    {

                    ArrayList<Staff> staffList = new ArrayList<Staff>();

                    // only staff eligible for tips on this order can be picked
                    ArrayList<Staff> staffWithTypes = (ArrayList<Staff>) mApp.staffList.clone();
                        if (staffWithTypes != null) {
                            for (Staff staff : staffWithTypes) {
                                if (mOrder.tipEligibility != null && mOrder.tipEligibility.contains(staff.getId())) {
                                    staffList.add(staff);
                                }
                            }
                        }


                    if (staffList.size() == 0) {
                        // no eligible staff, so move the order on directly
                        positiveStateSelected();
                        updateView();
                    }
                    else {
                        CopyOnWriteArrayList<Order> orderList = new CopyOnWriteArrayList<Order>();
                        orderList.add(mOrder);

                        StaffGridDialog dialog = new StaffGridDialog(mContext, staffList, orderList, mOrder.serviceName + ", " + mOrder.orderLocation) {

                            @Override
                            protected void staffSelected(Staff staff, CopyOnWriteArrayList<Order> orders) {
                                // The picker may pass a null staff, in which case the order
                                // advances without an assignment; the loop runs once here since
                                // the list holds only mOrder.
                                for (Order order : orders) {
                                    if (staff != null) {
                                        order.staffId = staff.getId();
                                        order.staffName = staff.getName();
                                    }
                                    positiveStateSelected();
                                    updateView();
                                }
                            }

                        };
                        dialog.show();
                    }
                } else {
                    // Orders past the new status, or already carrying a staff name, advance
                    // directly.
                    positiveStateSelected();
                    updateView();
                }
                break;

            case R.id.view_order_button_expired: {
                Log.v(TAG, "Clicked on order expired button");

                // The order is removed locally and marked removed before the status change is sent
                // on a background thread, then the dialog closes.
                CopyOnWriteArrayList<Order> orders = new CopyOnWriteArrayList<Order>();
                orders.add(mOrder);
                mApp.removeOrder(mOrder);
                mOrder.setRemovedState();
                WebServices.orderStatusChangedThread(mApp, orders);
                dismiss();
            }

            break;
            default:
                break;
        }

        updateView();
    }

    /**
     * Writes the staff onto the order and sends the update only when a staff member is given; the
     * view refresh and the order update call with 25000L happen either way.
     */
    private void assignStaff(Staff staff) {
        if (staff != null) {
            mOrder.staffId = staff.getId();
            mOrder.staffName = staff.getName();
            WebServices.updateOrderThread(mApp, mOrder);
        }
        updateView();
        mApp.updateOrders(25000L);
    }

    /**
	 * Fills in the data from the order into the view
	 */
	public void updateView() {
		Log.v(TAG, "updateOrdersView()");

		if (mView != null) {
			TextView orderTitle = (TextView) mView.findViewById(R.id.header_name);
			// For example, location "Patio" and orderId 42 give the title "Patio (#42)".
			orderTitle.setText(mOrder.orderLocation + " (#" + mOrder.orderId + ")");

			mOrder.updateView(mApp,
                    mContext.getLayoutInflater(),
                    mView.findViewById(R.id.order));

			// Details start hidden on every redraw; the info button toggles them.
			mView.findViewById(R.id.view_order_header).setVisibility(View.GONE);
			// The root view is stored as the button's tag so the listener can find the header from
			// the clicked view alone.
			mView.findViewById(R.id.info_button).setTag(mView);
			mView.findViewById(R.id.info_button).setOnClickListener(new android.view.View.OnClickListener()   {
				@Override
				public void onClick(View v)   {
					// invert the visibility of the details
					final View details = ((View) v.getTag()).findViewById(R.id.view_order_header);
					if (details.getVisibility() == View.VISIBLE)    {
						details.setVisibility(View.GONE);
					}
					else {
						details.setVisibility(View.VISIBLE);
					}

				}
			} );

		}
	}

	/**
	 * Advances the order to its next status, closes the dialog, notifies observers with
	 * "ORDERS_UPDATED" and requests an order update with 500L, a smaller argument than the 25000L
	 * used by assignStaff.
	 */
	private void positiveStateSelected() {
		mOrder.nextPositiveState();
		dismiss();
        mApp.notifyObservers("ORDERS_UPDATED");
        mApp.updateOrders(500L);
	}	
}
