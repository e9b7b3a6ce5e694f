/*
 * Restarts the app's StartActivity after the package is replaced or the device finishes booting,
 * but only while the auto-restart preference is on. The preference defaults to true when it has
 * never been saved. Other broadcast actions are ignored.
 */
package com.ixrobex.tray.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.utils.Log;

public class EventReceiver extends BroadcastReceiver {

	private final String TAG = "TrayEventReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean autoRestart = Utilities.loadPref(context.getApplicationContext(), R.string.config_auto_restart, true);

		if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			Log.d(TAG, "New version installed");
			if (autoRestart) {
				//Restarting app as it was updated.
				Intent restart = new Intent().setClass(context, StartActivity.class);
				// The context here is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(restart);
			}
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d(TAG, "Reboot completed");
			if (autoRestart) {
				//Starting app as it was reboot so app wasn't started yet.
				Intent restart = new Intent().setClass(context, StartActivity.class);
				restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(restart);
			}
		}

	}
}
