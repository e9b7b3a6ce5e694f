/*
 * A retained dialog fragment with a text field for the tab id and its own Print and Cancel buttons
 * inside the custom layout. Print reads the field when tapped and passes the text to the
 * overridable tabSelected, with nothing checked or stored here. Because the buttons are not the
 * builder's, a tap never closes the dialog on its own, which is why closing is left to the
 * subclass.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.utils.Log;

/**
 * Asks for a tab id. Print hands the text entered, empty or not, to tabSelected, which subclasses
 * override to print the tab; the dialog stays open until they dismiss it. Cancel only dismisses.
 */
public class PrintTabDialog extends DialogFragment {

	private static final String TAG = "PrintTabDialog";

	private View mRootView = null;

	public PrintTabDialog() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps this same instance, with its overridden tabSelected, across
		// configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Keeps the retained dialog from being dismissed when its view is torn down on recreation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		mRootView = inflater.inflate(R.layout.print_tab_dialog, null);

		builder.setTitle("Print tab");
		builder.setView(mRootView);

		Button printButton = (Button) mRootView.findViewById(R.id.print_tab_submit_button);
		Button cancelButton = (Button) mRootView.findViewById(R.id.print_tab_cancel_button);

		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read when Print is tapped, so whatever was typed by then is used,
				// passed on exactly as typed.
				String tabId = ((EditText) mRootView.findViewById(R.id.tab_id)).getText().toString();
				tabSelected(tabId);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Hook for subclasses, called with the tab id entered (possibly empty). The base version only
	 * logs it.
	 */
	public void tabSelected(String tabId) {
		Log.v(TAG, "tabSelected(" + tabId + ")");
	}
}
