/*
 * Shows a fixed screen with no state and no input, filling in the installed version from the
 * app_version_name string resource. Tapping OK finishes the activity.
 */
package com.ixrobex.tray.pos;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixrobex.tray.pos.utils.Log;

/**
 * Opened by TrayApplication.updateVersion(): tells that this version of the app must be updated,
 * showing the installed version. OK closes it.
 */
public class APIVersionUpdateActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "APIVersionUpdateActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");

		setContentView(R.layout.api_version_update);
		setTitle("Update required");

		((TextView) findViewById(R.id.installed_version)).setText(getString(R.string.app_version_name));

		findViewById(R.id.ok_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the OK button has this listener, so any other id does nothing.
		switch (v.getId()) {
			case R.id.ok_button:
				finish();
				break;
		}
	}
}
