/*
 * Shows the Locu menu configuration dialog with an ID field and a Next button; a subclass supplies
 * onNextClick, which runs only when the network check passes, and otherwise a no-connection alert
 * appears instead.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.utils.WebServices;

public abstract class LocuIdDialog extends Dialog {
	/**
	 * Protected so the subclass's onNextClick can read the entered ID.
	 */
	protected EditText locuIdText;

    private Activity activity;
	
	public LocuIdDialog(Activity activity)   {
		super(activity);
        this.activity = activity;
    	setContentView(R.layout.locu_dialog);
    	setTitle("Configure Locu Menu");

    	locuIdText = (EditText) findViewById(R.id.locuId);

    	Button nextButton = (Button) findViewById(R.id.nextButton);
    	nextButton.setOnClickListener( new android.view.View.OnClickListener() 
    		{
    			@Override
				public void onClick(View v)   {
    				try {
                        // Exceptions from the check, the hook or the alert are caught and printed,
                        // so a failure just leaves the dialog open.
                        if(Utilities.isNetworkAvailable(LocuIdDialog.this.activity)) {
                            onNextClick();
                        }
                        else {
                            WebServices.alertbox(activity.getResources().getString(R.string.nonetconnection),activity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
    		});
    	
	}

	public abstract void onNextClick();
}
