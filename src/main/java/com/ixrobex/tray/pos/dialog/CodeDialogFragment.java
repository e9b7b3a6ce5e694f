/*
 * A retained dialog fragment whose OK button checks the typed code, stores it in mCode and passes
 * the fragment itself to the host through CodeDialogListener. The host reads mCode from the
 * fragment it receives. The listener is bound from the host activity in onAttach, so the host must
 * implement the interface. Cancel dismisses without calling the host, leaving mCode as it was.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.utils.Log;

/**
 * Asks for a customer code. OK stores the code in mCode and hands the dialog to the host
 * activity's CodeDialogListener, which dismisses it. An empty code is not sent.
 */
public class CodeDialogFragment extends DialogFragment {

	private static final String TAG = "CodeDialogFragment";

	/**
	 * Implemented by the activities that show this dialog (OrdersActivity, OrdersTerminal).
	 */
	public interface CodeDialogListener {
		public void onCodeComplete(CodeDialogFragment dialogFragment);
	}

	/** The code entered, set when OK is tapped. */
	public String mCode = null;

	private CodeDialogListener mListener;
	private View mRootView = null;

	public CodeDialogFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement CodeDialogListener. A
		// retained fragment that is reattached after recreation gets the new activity here.
		mListener = (CodeDialogListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps this same instance, and so mCode, across configuration changes instead
		// of recreating it.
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
		mRootView = inflater.inflate(R.layout.code_dialog, null);

		builder.setTitle("Enter customer code");
		builder.setView(mRootView);

		// The buttons belong to the custom layout, not to the builder, so a tap never dismisses
		// the dialog by itself; only the code below decides.
		Button okButton = (Button) mRootView.findViewById(R.id.code_ok_button);
		Button cancelButton = (Button) mRootView.findViewById(R.id.code_cancel_button);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = ((EditText) mRootView.findViewById(R.id.code_text)).getText().toString();
				Log.v(TAG, "Code entered: " + code);

				// An empty code keeps the dialog open.
				if (!Utilities.has(code)) {
					Toast.makeText(getActivity(), "Enter a code", Toast.LENGTH_SHORT).show();
					return;
				}

				// Set before the callback so the host can read it from the fragment it is handed.
				mCode = code;
				mListener.onCodeComplete(CodeDialogFragment.this);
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
}
