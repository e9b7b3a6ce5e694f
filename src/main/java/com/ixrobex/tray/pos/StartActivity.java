/*
 * Routes each launch. A device with no stored venue id is sent to InitActivity; otherwise the
 * activity records whether the toolbar was requested and opens the screen for the device's
 * personality. The personality checks run in a fixed order, and the first one that holds decides
 * the screen. Every branch calls finish, so this activity does not stay on the back stack.
 */
package com.ixrobex.tray.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;

public class StartActivity extends Activity {

	private static final String TAG = "StartActivity";

	TrayApplication mApp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG, "onCreate()");

		mApp = (TrayApplication)getApplication();
		
		// Get venueId from shared preference 
		String venueId = Utilities.loadPref(getApplicationContext(), R.string.config_venue_id, null);

		if(venueId == null)
		{
			// device is not registered yet
			Log.v(TAG, "Unregistered device. Starting Venue Registration...");

			Intent intent = new Intent().setClass(this, InitActivity.class); 
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else	{
			// The preference is written on each registered launch, so a launch without a true
			// extra turns the toolbar off.
			if(getIntent().hasExtra("ENABLE_TRAY_TOOLBAR") && getIntent().getBooleanExtra("ENABLE_TRAY_TOOLBAR", false)){
				Utilities.savePref(this, R.string.config_tray_toolbar, true);
			}else{
				Utilities.savePref(this, R.string.config_tray_toolbar, false);
			}
			// Only the express and POS screens refresh the printers before they start.
			if ( Utils.isPersonalityExpress( mApp )) {
				// device is registered
				mApp.updatePrinters();
				
				// start ExpressActivity
				Intent intent = new Intent(this, ExpressActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();			
			} else if (Utils.isPersonalityPOS(mApp)) {
				mApp.updatePrinters();
				
				Intent intent = new Intent(this, OrdersTerminal.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if (Utils.isPersonalitySign( mApp )) {
				Intent intent = new Intent(this, SignActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if (Utils.isPersonalityMonitor( mApp )) {
				Intent intent = new Intent(this, TablesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();			
			} else if (Utils.isPersonalityConsole( mApp )) {
				Intent intent = new Intent(this, TablesActivity.class);
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity(intent);
				finish();	
			} else {
				// With no matching personality the venue profile is cleared and the activity
				// closes without starting another screen.
				Log.e(TAG, "No specified startup activity - resetting");
				mApp.clearVenueProfile();
				finish();
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus) {
        	// The layout flags keep content laid out as if the bars were absent, so it does not
        	// shift when they hide; the whole set is applied again on each focus gain.
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN );
	    }
	}	
	 
}
