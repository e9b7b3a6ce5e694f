/*
 * Collects the reason an order is rejected and applies it to the order. A radio group picks
 * between a checklist of the order's items and a free-text field, and shows only the chosen input.
 * On submit the chosen input is checked and turned into one reason string. That string is passed
 * to the order's nextNegativeState and to the application's print-error command. The dialog then
 * asks the application to update orders, dismisses itself and calls the positiveButtonClicked
 * hook.
 */
package com.ixrobex.tray.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.adapter.ItemsListAdapter;
import com.ixrobex.tray.pos.model.Item;
import com.ixrobex.tray.pos.model.Order;

import java.util.ArrayList;

/**
 * Lint flags fragments that lack a public no-argument constructor, because the framework
 * re-creates fragments from saved state through that constructor; this class has only the one
 * taking an Order.
 */
@SuppressLint("ValidFragment")
public class OrderRejectReasonDialog extends DialogFragment {
	private Activity activity = null;
	TrayApplication mApp = null;
	private View mRootView = null;
	/**
	 * The order being rejected: its items fill the checklist, and submit moves it to its next
	 * negative state.
	 */
	private Order mOrder;
	private RadioGroup radioGroup;
	private ListView itemsListView;
	private RadioButton itemsRadioButton;
	private RadioButton othersRadioButton;
	private EditText errorReason;
	private LayoutInflater mInflater;
	ItemsListAdapter itemsAdapter = null;

	public OrderRejectReasonDialog(Order mOrder) {
		this.mOrder = mOrder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mOrder across activity re-creation, since the framework
		// could not pass it back in through a constructor.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			// Clears the dismiss message when the view of a retained instance is torn down, so
			// tearing down the window does not also dismiss the fragment, and the dialog can be
			// shown again afterwards.
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		activity = this.getActivity();

		mApp = (TrayApplication) activity.getApplication();

		mInflater = getActivity().getLayoutInflater();

		mRootView = mInflater.inflate(R.layout.reject_order_reason, null);
		// The adapter wraps mOrder.items; on submit, the selection flags are read back through
		// itemsAdapter.itemList.
		itemsAdapter = new ItemsListAdapter(activity, R.layout.reject_items_row, mOrder.items);
		itemsRadioButton = (RadioButton) mRootView.findViewById(R.id.view_items_order_reject);

		othersRadioButton = (RadioButton) mRootView.findViewById(R.id.view_others_order_reject);

		errorReason = (EditText) mRootView.findViewById(R.id.view_error_reason);

		radioGroup = (RadioGroup) mRootView.findViewById(R.id.view_order_reject);

		itemsListView = (ListView) mRootView.findViewById(R.id.reject_item_listview);

		builder.setTitle("Select reason");
		builder.setView(mRootView);
		itemsListView.setAdapter(itemsAdapter);
		
		final Button cancelButton = (Button) mRootView.findViewById(R.id.cancelRejectOrderButton);
		final Button submitButton = (Button) mRootView.findViewById(R.id.submitRejectOrderButton);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Exactly one input is visible for the checked option; if neither button is
				// checked, the visibility is left as it was.
				if(itemsRadioButton.isChecked()) {
					errorReason.setVisibility(View.GONE);
					itemsListView.setVisibility(View.VISIBLE);
				} else if(othersRadioButton.isChecked()) {
					errorReason.setVisibility(View.VISIBLE);
					itemsListView.setVisibility(View.GONE);
				}
			}
		});
		
		// Put a cancel button.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Submit the reject reason
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no option chosen, a toast is shown and the dialog stays open with the order
				// untouched.
				if(!itemsRadioButton.isChecked() && !othersRadioButton.isChecked()) {
					Toast.makeText(activity, "Please select a option.", Toast.LENGTH_SHORT).show();
				} else {
					
					boolean isItemSelected = false;
					if (itemsRadioButton.isChecked()) {
						// Each selected name is added after its own newline; for example,
						// selecting Soup and Tea gives "The following items are not available :
						// \n\nSoup\nTea".
						StringBuffer responseText = new StringBuffer();
						responseText.append("The following items are not available : \n");
						ArrayList<Item> items = itemsAdapter.itemList;
						for(int i=0; i<items.size(); i++) {
							Item item = items.get(i);
							if(item.isSelected()) {
								responseText.append("\n" + item.getName());
								isItemSelected = true;
							}
						}
						// If no row is checked, the method returns before any state change, so the
						// order is left as it was.
						if(!isItemSelected) {
							Toast.makeText(activity, "Please select atleast one item.", Toast.LENGTH_SHORT).show();
							return;
						}
						// The same text is used for the state change and for the printed error.
						mOrder.nextNegativeState(responseText.toString());
						mApp.sendPOSCommandPrintOrderError(getActivity(), mOrder, responseText.toString());
					} else if(othersRadioButton.isChecked()) {
						// Only an empty field blocks submit; a reason made only of spaces is
						// accepted.
						if(errorReason.getText().length() == 0) {
							Toast.makeText(activity, "Please enter error reason.", Toast.LENGTH_SHORT).show();
							return;
						} else {
							mOrder.nextNegativeState(errorReason.getText().toString());
							mApp.sendPOSCommandPrintOrderError(getActivity(), mOrder, errorReason.getText().toString());
						}
					}
					
					// This runs only after one of the two branches has already changed the order.
					mApp.updateOrders(500L);
					dismiss();
					// The hook runs after dismiss and only on a successful submit.
					positiveButtonClicked();
				}

			}
		});
		

		return builder.create();
	}

	/**
	 * An empty hook for an override that needs to react to a successful rejection.
	 */
	public void positiveButtonClicked() {

	}


}
