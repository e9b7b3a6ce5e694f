/*
 * Lists the venues from a login response and, when one is picked, logs in to that venue on a
 * worker thread and opens the device screen. The venue JSON and the credentials come through the
 * constructor, and the fragment is retained so those fields outlive a configuration change.
 * onCreateDialog fills the list from the "venues" array; a click passes its position to
 * onListViewItemClicked, which reads the same index from venuArray, stores the venue in the
 * application and calls the login service. The reply is parsed by getDevicesResponse and stored in
 * the application, and then the empty loginVenuResponseReceived hook is called.
 */
package com.ixrobex.tray.pos.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.DeviceActivity;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Device;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppressed because the fragment takes its data through a constructor with arguments instead of a
 * Bundle.
 */
@SuppressLint("ValidFragment")
public class VenueListDialog extends DialogFragment
{
	private JSONArray venuArray;
	private JSONObject jsonObject;
	private List<JSONObject> venuList;
	private Activity activity;
	private String loginUserName;
	private String loginUserPassword;
	private LayoutInflater mInflater;
	private ListView venuListView = null;
	private Handler handler = new Handler();
	private View mRootView = null;
	TrayApplication mApp;

	public VenueListDialog(JSONObject venuListJson, String loginName, String loginPassword)
	{
		loginUserName = loginName;
		loginUserPassword = loginPassword;
		jsonObject = venuListJson;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes.
		setRetainInstance(true);
	}

	// Keep the retained dialog from being dismissed when its view is destroyed.
	@Override
	public void onDestroyView()
	{
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		activity = getActivity();
		// Get the layout inflater
		mInflater = getActivity().getLayoutInflater();
		mRootView = mInflater.inflate(R.layout.venu_list_dialog, null);

		builder.setTitle("Select venue");
		builder.setView(mRootView);
		ArrayList<String> venuNames = new ArrayList<String>();
		
		try
		{
			// Names are appended in array order, so a list position equals the index into
			// venuArray; a parse error ends the loop and later venues are left out.
			venuArray = jsonObject.getJSONArray("venues");
			venuList = new ArrayList<JSONObject>();
			for (int i = 0; i < venuArray.length(); i++)
			{
				venuList.add((JSONObject) venuArray.get(i));
				String venuName=venuArray.getJSONObject(i).getString("venueName");

				venuNames.add(venuName);
				
			}
        }
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		venuListView = (ListView) mRootView.findViewById(R.id.venuListView);
		ArrayAdapter<String> venuNameArrayAdapter = new ArrayAdapter<String>(
				activity, android.R.layout.simple_list_item_1, venuNames);
		venuListView.setAdapter(venuNameArrayAdapter);

		venuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				onListViewItemClicked(arg2);
			}
		});

		return builder.create();
	}

	public void loginVenuResponseReceived(int position) {
		
	}

	public void onListViewItemClicked(final int position)
	{
		final ProgressDialog progressDialog;
		progressDialog = Utilities.progressDialog(activity,"Authenticating.. Please wait..");
		// mApp is set here, before the thread starts, because getDevicesResponse uses it later on
		// the UI thread.
		mApp = (TrayApplication) activity.getApplication();
		progressDialog.show();
		Thread thread = new Thread() 
		{
			public void run() 
			{
				try
				{
					String venuProfileId = venuArray.getJSONObject(position).getString("venueId");
					String venueName = venuArray.getJSONObject(position).getString("venueName");
					// The login name is saved and the venue stored as temporary application values
					// before the login call, so they stay set even if that call fails.
					Utilities.savePref(activity, R.string.config_venue_login, loginUserName);
					mApp.venueProfileIDTemp = venuProfileId;
					mApp.venueProfileNameTemp = venueName;
					
					final String response = WebServices.bartsyLoginSysCall(loginUserName, loginUserPassword, activity, venuProfileId);
					
					handler.post(new Runnable()
					{
						public void run() 
						{
							progressDialog.dismiss();
							// The venue dialog closes whatever the reply; a null response does
							// nothing more.
							dismiss();
							if(response != null)
							{
								ArrayList<Device> devicesList = getDevicesResponse(response);
								// A missing devices array still yields an empty list, so
								// navigation happens; only malformed JSON leads to the No devices
								// message.
								if(devicesList != null)
								{
									mApp.devicesList = devicesList;
									navigateToDevices();
									loginVenuResponseReceived(position);
								}
								else
								{
									mApp.makeText("No devices", Toast.LENGTH_SHORT);
								}
							}
						}
					});	
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}	
		};	
		
		thread.start();	
	}
	
	private void navigateToDevices()
	{
		Intent i = new Intent(activity, DeviceActivity.class);
		// CLEAR_TOP removes any activities above an existing DeviceActivity in the task.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
		dismiss();
	}

	private ArrayList<Device> getDevicesResponse(String response) 
	{
		ArrayList<Device> devicesList = new ArrayList<Device>();
		
		try 
		{
			JSONObject responseJSON = new JSONObject(response);
			JSONArray devices = null;
			// ownerId is stored as a side effect, even when no devices follow.
			if(responseJSON.has("ownerId"))
				mApp.mOwnerId = responseJSON.getString("ownerId");
			
			if(responseJSON.has("devices"))
				devices = responseJSON.getJSONArray("devices");
			
			if(devices == null)
				return devicesList;
			
			for(int i = 0;i<devices.length();i++)
			{
				try
				{
					// A device entry that fails to parse is skipped, and the rest are kept.
					JSONObject deviceJSON = devices.getJSONObject(i);
					Device device = new Device(deviceJSON);
					devicesList.add(device);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e) 
		{
			return null;
		}
		return devicesList;
	}
}
