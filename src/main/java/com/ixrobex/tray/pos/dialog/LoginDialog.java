/*
 * Shows a login form as a retained DialogFragment, prefilled with the last saved username, and
 * authenticates on a background thread. Submit saves the username, checks the network and calls
 * onDialogPositiveClick, which shows a progress dialog, calls the login web service and posts the
 * reply through the shared handler to processVenueResponse. On error code 0 that method hands the
 * JSON to the loginResponseReceived hook, and on any other code it toasts the server's message.
 * The forgot-password button opens a ForgotPasswordDialog whose accept runs forgotPasswordAction
 * on its own thread.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.utils.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends DialogFragment {

	private Activity activity;
    /**
     * Created in onDialogPositiveClick and dismissed either when the reply arrives or in
     * onDestroyView.
     */
    private ProgressDialog progressDialog;
	private LayoutInflater mInflater;


    private boolean hasVenu = false;
	private View mRootView = null;
    /**
     * Built when the fragment is constructed, so background threads post their results back to
     * that thread, where the toasts and the progress dialog are touched.
     */
    private Handler handler = new Handler();

	public LoginDialog() {
		// Required empty public constructor
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this instance, with its handler and progress dialog, across activity
			// recreation such as rotation.
			setRetainInstance(true);
	}
	
	@Override
	public void onDestroyView() {
    // With a retained instance, clearing the dismiss message stops the dialog from being dismissed
    // when its view is torn down during recreation, so it shows again afterwards.
    if (getDialog() != null && getRetainInstance())
        getDialog().setDismissMessage(null);
    // A progress dialog still showing is closed here so it does not outlive the view it was opened
    // over.
    if(progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
    }
	    super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		activity = getActivity();
		mInflater = getActivity().getLayoutInflater();
		mRootView = mInflater.inflate(R.layout.login_dialog, null);

		builder.setTitle("Login to Tray");
		builder.setView(mRootView);

		Button but = (Button) mRootView.findViewById(R.id.submitButton);
		Button cancelbtn = (Button) mRootView.findViewById(R.id.cancelButton);

        // Same preference written on submit and on forgot-password; the null default leaves the
        // field empty on first use.
        String username = Utilities.loadPref(activity, R.string.config_venue_login, null);
        if (Utilities.has(username ))   {
            EditText uname = (EditText) mRootView.findViewById(R.id.dialog_login_username);
            uname.setText(username );

            // now set focus on password since that's the only thing empty
            EditText pword = (EditText) mRootView.findViewById(R.id.dialog_login_password);
            pword.requestFocus();
        }

        but.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
			//send username, password to login server for authentication
                String username = ((EditText) mRootView.findViewById(R.id.dialog_login_username)).getText().toString();
                String password = ((EditText) mRootView.findViewById(R.id.dialog_login_password)).getText().toString();

                // The username is stored before the network check and before any reply, so even a
                // failed or offline attempt is remembered for next time.
                if (Utilities.has(username)) {
                    Utilities.savePref(activity, R.string.config_venue_login, username);
                }

                try {
                    if(Utilities.isNetworkAvailable(activity)) {
                        // Goes through the public method so a subclass can replace the login flow.
                        LoginDialog.this.onDialogPositiveClick(username, password);
                    }
                    else {
                        WebServices.alertbox(activity.getResources().getString(R.string.nonetconnection),LoginDialog.this.activity);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        cancelbtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog.this.dismiss();
            }
        });

        Button forgotPwd = (Button) mRootView.findViewById(R.id.view_forgot_password);
        forgotPwd.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The username field doubles as the recovery email; it is read now, so edits made
                // after the recovery dialog opens are not used.
                String email = ((EditText) mRootView.findViewById(R.id.dialog_login_username)).getText().toString();

                if (Utilities.has(email)) {
                    Utilities.savePref(activity, R.string.config_venue_login, email);
                }

                ForgotPasswordDialog forgorDialog = new ForgotPasswordDialog(activity) {

                    @Override
                    public void onAcceptClick() {
                        try {
                            if(Utilities.isNetworkAvailable(LoginDialog.this.activity)) {
                                LoginDialog.this.forgotPasswordAction(email);
                                // The recovery dialog closes only after the request has started;
                                // when offline it stays open behind the alert.
                                this.dismiss();
                            }
                            else {
                                WebServices.alertbox(activity.getResources().getString(R.string.nonetconnection), LoginDialog.this.activity);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                forgorDialog.show();

            }

        });


		AlertDialog d = builder.create();
		return d;
	}
    private void forgotPasswordAction(final String emailId) {
        // Runs the request off the UI thread; the result is posted back through the handler
        // because toasts need the UI thread.
        new Thread() {
            @Override
            public void run() {
                  if (activity != null) {
                    final String response = WebServices.forgotPassword(((TrayApplication)activity.getApplication()),emailId);
                    LoginDialog.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a JSON reply with an errorMessage key gives feedback; a null
                            // reply, unparsable text or a reply without that key shows nothing.
                            if(response!=null) {
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(response);
                                    if(json.has("errorMessage")) {
                                        Toast.makeText(activity,json.getString("errorMessage"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Empty hook called with the server JSON and the entered credentials after a reply with error
     * code 0; subclasses override it to continue after login.
     */
    public void loginResponseReceived(JSONObject json, String userName, String password){

    }
    public void onDialogPositiveClick(final String username, final String password) {
        // Kept in the field so the posted callback and onDestroyView can both dismiss it.
        progressDialog = Utilities.progressDialog(activity, "Authenticating.. Please wait..");
        progressDialog.show();
        //create new webservice thread call for Authentication
        new Thread() {
            @Override
            public void run() {
                    final String response = WebServices.bartsyLoginSysCall(username, password, activity, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the reply is checked, so a null reply just closes the
                        // spinner with no message.
                        progressDialog.dismiss();
                        if (response != null) {
                          JSONObject json = null;
                            try {
                                json = new JSONObject(response);
                                processVenueResponse(username, password, json);
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }.start();
    }


    private void processVenueResponse(String userName, String password, final JSONObject json)   {
        try { 
            String venueName = null;
            String errorMessage = null;
            // errorCode arrives as a string and is parsed; a missing key or non-numeric value
            // throws and is caught below, leaving the dialog open without feedback.
            int    errCode = Integer.parseInt(json.getString("errorCode"));

            // get our application
            final TrayApplication app = (TrayApplication)LoginDialog.this.activity.getApplication();
            switch (errCode)  {

                // Code 0 is success: venue fields are read from the first entry of venues, or from
                // the top level when there is no venues array; a missing key or an empty array
                // throws and skips the hook.
                case 0:
                    // success
                    if (json.has("venues"))  {
                        final JSONArray venues = json.getJSONArray("venues");
                        JSONObject venue = (JSONObject)venues.get(0);
                        venueName = venue.getString("venueId");
                        venueName = venue.getString("venueName");
                        // With several venues the hook is called and the switch is left early; a
                        // single venue reaches the same call after the if.
                        if(venues.length() > 1) {
                            loginResponseReceived(json, userName, password);
                            break;
                        }
                    }
                    else {
                        // For merchant of record venue
                        venueName = json.getString("venueId");
                        venueName = json.getString("venueName");
                    }
                     loginResponseReceived(json, userName, password);
                    break;
                default:
                    // Any nonzero code, for example 1, shows the server's errorMessage as a long
                    // toast and leaves the form open for another try.
                    errorMessage = json.getString("errorMessage");
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
