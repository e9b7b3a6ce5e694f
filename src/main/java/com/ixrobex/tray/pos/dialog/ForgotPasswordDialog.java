/*
 * A plain Dialog that sets its layout and both button handlers in the constructor, so it is ready
 * to show as soon as it is created. Accept goes through the overridable onAcceptClick, letting a
 * subclass act before dismissing or instead of it. Cancel always dismisses.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.ixrobex.tray.pos.R;

/**
 * Asks to confirm a password reset for the login entered. Accept calls onAcceptClick, which
 * subclasses override to send the request; Cancel only closes the dialog.
 */
public class ForgotPasswordDialog extends Dialog {

	public ForgotPasswordDialog(Activity activity) {
		super(activity);
		// The layout must be set before the findViewById calls below, or they find nothing.
		setContentView(R.layout.forgot_password_dialog);
		setTitle("Forgot password");

		Button acceptButton = (Button) findViewById(R.id.forgot_accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAcceptClick();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.forgot_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Hook for subclasses. The base version only closes the dialog.
	 */
	public void onAcceptClick() {
		// A subclass that overrides this without calling super must dismiss the dialog itself, or
		// it stays open.
		dismiss();
	}
}
