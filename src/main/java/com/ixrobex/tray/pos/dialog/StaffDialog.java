/*
 * Shows a form for creating or editing a staff member's name and the delivery types they handle,
 * then posts the result to the server. With a Staff passed in, the dialog edits that object; with
 * null, it builds copies of the application's delivery types and creates a new Staff on submit.
 * Each checkbox writes its state straight into its DeliveryTypes object, so the list handed to the
 * Staff on submit already reflects the user's choices. Saving runs on a worker thread and returns
 * through a Handler to processSaveStaffResponse, which calls the empty staffResponseReceived hook
 * that subclasses can override.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.DeliveryTypes;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffDialog extends Dialog
{
	TrayApplication mApp;
	
	/**
	 * Holds the DeliveryTypes objects that the checkboxes edit: in edit mode it is the list taken
	 * from the staff, otherwise fresh copies.
	 */
	private ArrayList<DeliveryTypes> deliveryList = new ArrayList<DeliveryTypes>();
	private Activity activity;
	LinearLayout deliveryListView;
	protected Staff staff;
	protected boolean isEditMode;
	/**
	 * Created on the thread that builds the dialog, so the Runnable posted from the save thread
	 * runs there.
	 */
	private Handler handler = new Handler();
	
	
	
	public StaffDialog(Activity context, Staff staff)
	{
        super(context);
        activity = context;
        setContentView(R.layout.staff_dialog);
        setTitle("Staff");
        
        mApp = (TrayApplication)activity.getApplication();
        deliveryListView = (LinearLayout)findViewById(R.id.delivery_type_list);
        
        this.staff = staff;
        
        if(staff != null)
        {
        	isEditMode = true;
        	deliveryList = staff.getDeliveryTypes();
        	updateView();
        }
        else
        {
        	// A new staff member gets its own copies of the venue's delivery types.
        	setUpDeliveryTypes();
        }
        
        Button submitButton = (Button)findViewById(R.id.submitButton);
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        
        submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				submitButtonPressed();
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
    }

	private void setUpDeliveryTypes()
	{
		// A null application list adds no rows.
		if(mApp.deliveryTypesList == null)
			return;
		
		for(final DeliveryTypes deliveryType : mApp.deliveryTypesList)
		{
			try
			{
				// Rebuilding each type from its JSON gives the row a separate object, so checking
				// a box here leaves mApp.deliveryTypesList unchanged; a type that fails to
				// serialize or parse is skipped.
				DeliveryTypes copy = new DeliveryTypes(deliveryType.toJson());
				deliveryList.add(copy);
				addDeliveryView(copy);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void addDeliveryView(final DeliveryTypes deliveryType)
	{
		View view = getLayoutInflater().inflate(R.layout.delivery_type_option, null);
		CheckBox name = (CheckBox)view.findViewById(R.id.view_delivery_type_name);
		name.setText(deliveryType.getName());
		
		// This finds the same checkbox as name, so one view shows the label and holds the
		// selection.
		CheckBox option = (CheckBox)view.findViewById(R.id.view_delivery_type_name);
		// Outside edit mode every type starts unchecked.
		if(isEditMode && deliveryType.isSelected())
		{
			option.setChecked(true);
			// The model flag is set along with the box, so both agree before any click.
			deliveryType.setSelected(true);
		}
		else
		{
			option.setChecked(false);
			deliveryType.setSelected(false);
		}
		
		option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean value)
			{
				deliveryType.setSelected(value);
			}
		});
		
		deliveryListView.addView(view);
	}

	private void updateView()
	{
		EditText name = (EditText)findViewById(R.id.dialog_staff_name);
        name.setText(staff.getName());
        
        for(int i = 0;i<staff.getDeliveryTypes().size();i++)
        {
        	DeliveryTypes deliveryType = staff.getDeliveryTypes().get(i);
        	addDeliveryView(deliveryType);
        }
	}

	protected void submitButtonPressed()
	{
		String name = ((EditText)findViewById(R.id.dialog_staff_name)).getText().toString();
		
		// A blank or whitespace-only name is rejected first; the duplicate-name check runs only
		// when creating.
		if(name.trim().equals(""))
		{
			((EditText)findViewById(R.id.dialog_staff_name)).setError("Please enter name");
		}
		else if(!isEditMode && isNameExist(name))
		{
			((EditText)findViewById(R.id.dialog_staff_name)).setError("Name already exist");
		}
		else
		{
			if(!isEditMode)
			{
				staff = new Staff();
			}
			
			staff.setName(name);
			staff.setDeliveryTypes(deliveryList);
			
			try
			{
				// Without a network only an alert is shown, though the Staff already has the new
				// name and delivery types in memory.
				if (Utilities.isNetworkAvailable(activity))
	        		onDialogPositiveClick();
	        	else 
	        		WebServices.alertbox(activity.getResources().getString(R.string.nonetconnection), activity);
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
	
	
	private boolean isNameExist(String name)
	{
		if(activity != null)
		{
			ArrayList<Staff> staffList = ((TrayApplication)activity.getApplication()).staffList;
			for(Staff staff : staffList)
			{
				// Skips the entry whose id equals this dialog's staff, when one is set.
				if(this.staff != null && staff.getId().equals(this.staff.getId()))
					continue;
				
				// Both names are trimmed and compared case-sensitively, so " Ann " matches "Ann"
				// but "ann" does not.
				if(name.trim().equals(staff.getName().trim()))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void staffResponseReceived()
	{
		
	}
	
	
	/**
     * Sends the staff to the server in the background and handles the response on the UI thread.
     */
    public void onDialogPositiveClick()
    {
    	final ProgressDialog progressDialog;
	    progressDialog = Utilities.progressDialog(activity,"Please wait..");        
	    progressDialog.show();
	    
	    Thread thread = new Thread()
		{
			public void run() 
			{
				try
				{
					final String response = WebServices.postRequest("tray/venue/setStaff", staff.toJSON(), (TrayApplication) activity.getApplication());
					
					handler.post(new Runnable()
					{
						public void run() 
						{
							progressDialog.dismiss();
							// A null response only closes the progress dialog.
							if(response != null)
							{
								try 
								{
									processSaveStaffResponse(new JSONObject(response));
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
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

	protected void processSaveStaffResponse(JSONObject jsonObject)
	{
		try 
		{
			// Only an errorCode of exactly "0" is handled; any other code, a missing key or a null
			// object does nothing.
			if(jsonObject != null && jsonObject.has("errorCode") && jsonObject.getString("errorCode").equals("0"))
			{
				if(jsonObject.has("errorMessage"))
					Toast.makeText(activity, jsonObject.getString("errorMessage"), Toast.LENGTH_LONG).show();
				
				// The returned id is stored before the hook is called, so overrides can read it;
				// without staffId the hook is not called.
				if(jsonObject.has("staffId"))
				{
					staff.setId(jsonObject.getString("staffId"));
					staffResponseReceived();
				}
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
