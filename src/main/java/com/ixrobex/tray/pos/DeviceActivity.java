/*
 * Lets the user pick which registered device this terminal acts as, or choose a behaviour type
 * when the application holds no devices. With a non-empty device list, tapping a row starts a
 * background request for that device's OAuth token, and the response is handed back to the UI
 * thread through the shared handler. Only a response with errorCode "0" saves the token, venue and
 * device preferences and moves on to StartActivity. With an empty or null list, the spinner writes
 * its selection straight to mApp and to preferences, and the button continues without choosing a
 * device.
 */
package com.ixrobex.tray.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.adapter.DeviceListAdapter;
import com.ixrobex.tray.pos.model.Device;
import com.ixrobex.tray.pos.utils.Utils;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private ArrayList<Device> deviceList;

	private TrayApplication mApp;

	private ListView deviceListView;

	private DeviceListAdapter deviceAdapter;

	/**
	 * Created while the activity is built on the main thread, so runnables posted from the worker
	 * thread in sendDeviceInfo run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (TrayApplication) this.getApplication();

		deviceList = mApp.devicesList;

		if (deviceList == null || deviceList.size() == 0) {
			setContentView(R.layout.no_devices_main);

			Spinner personalitySpinner = (Spinner) findViewById(R.id.personality_spinner);

			personalitySpinner.setOnItemSelectedListener(this);

			// A saved type is matched against the spinner items by equals; if nothing is saved or
			// nothing matches, spinner_pos stays 0 and the first item is selected.
			String personality = Utilities.loadPref(this, R.string.config_personality_type, null);
			int spinner_pos = 0;

			if (personality != null) {
				for (int i = 0; i < personalitySpinner.getCount(); i++) {
					if (personality.equals(personalitySpinner.getItemAtPosition(i))) {
						spinner_pos = i;
						break;
					}
				}
			}

			personalitySpinner.setSelection(spinner_pos);

			View normal = findViewById(R.id.normal_behaviour_button);
			normal.setOnClickListener(this);
		} else {
			setContentView(R.layout.devices_main);

			deviceListView = (ListView) findViewById(R.id.devicesListView);

			// The adapter wraps the same deviceList, so a clicked row position indexes deviceList
			// directly in sendDeviceInfo.
			deviceAdapter = new DeviceListAdapter(mApp, R.layout.device_item_row, deviceList);

			deviceListView.setAdapter(deviceAdapter);

			deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long idx) {

					sendDeviceInfo(position);

				}
			});
		}
	}

	/**
	 * Send device data to server if clicked on one of the list items
	 * 
	 * @param position
	 */
	private void sendDeviceInfo(int position) {
		// These values are captured as finals so the worker thread and the posted runnable can
		// read them after this method returns.
		final Device currDevice = deviceList.get(position);
		final String deviceId = currDevice.getDeviceId();
		final Boolean observer = currDevice.observer;

		mApp.setCrittercismUsername();

		// The device's type overrides the stored behaviour type only when Utilities.has accepts
		// it; otherwise the earlier setting is kept.
		if (Utilities.has(currDevice.type)) {
			mApp.mPersonalityType = currDevice.type;
			Utilities.savePref(this, R.string.config_personality_type, mApp.mPersonalityType);
		}

		new Thread() {
			@Override
			public void run() {
				// The network call runs on its own thread because it would otherwise block the UI
				// thread.
				final String response = WebServices.getDeviceOauthToken(mApp, mApp.venueProfileIDTemp, deviceId);
				// You must perform UI updates on the UI thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null response, a missing or non-"0" errorCode, or a JSON parse failure
						// leaves all preferences unchanged and keeps this screen open.
						if (response != null) {
							try {
								JSONObject json = new JSONObject(response);
								if (json.has("errorCode") && json.getString("errorCode").equals("0")) {
									String oauthToken = json.getString("oAuthCode");

									Utilities.savePref(getApplicationContext(), R.string.config_oauth_code, oauthToken);
									// The temporary venue values become the committed ones only
									// after a token has been obtained, so a failed request does
									// not replace the saved venue.
									mApp.venueProfileID = mApp.venueProfileIDTemp;
									mApp.venueProfileName = mApp.venueProfileNameTemp;
									Utilities.savePref(mApp, R.string.config_venue_id, mApp.venueProfileID);
									Utilities.savePref(mApp, R.string.config_venue_name, mApp.venueProfileName);
									Utilities.savePref(mApp, R.string.config_device_id, deviceId);
									Utilities.savePref(mApp, R.string.config_device_name, currDevice.getDeviceName());
									Utils.setDeviceObserver(mApp, observer);
									navigateToMain();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}.start();

	}

	private void navigateToMain() {
		Intent i = new Intent(DeviceActivity.this, StartActivity.class);
		// CLEAR_TOP together with finish() keeps this activity from being left on the back stack.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.normal_behaviour_button:
			navigateToMain();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

		switch (parent.getId()) {
		case R.id.personality_spinner:
			mApp.mPersonalityType = (String) parent.getItemAtPosition(position);
			Utilities.savePref(this, R.string.config_personality_type, mApp.mPersonalityType);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With no selection, the first spinner item is stored, just as the spinner defaults to
		// position 0 in onCreate.
		mApp.mPersonalityType = (String) parent.getItemAtPosition(0);
		Utilities.savePref(this, R.string.config_personality_type, mApp.mPersonalityType);
	}

}
