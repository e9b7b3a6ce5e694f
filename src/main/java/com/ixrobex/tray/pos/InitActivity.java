/*
 * Start screen that chooses the server domain, shows or hides a developer pane, and offers either
 * a new configuration or a login. The chosen domain is saved as a preference and also set on
 * TrayApplication.mServerDomain, which other code uses to build server URLs. "Configure new" asks
 * for a locu id and then opens SettingsActivity. "Login" shows a login dialog and, if venues come
 * back, a venue list. Choosing a venue closes this activity. Both paths first check for a network
 * connection.
 */
package com.ixrobex.tray.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.dialog.LocuIdDialog;
import com.ixrobex.tray.pos.dialog.LoginDialog;
import com.ixrobex.tray.pos.dialog.VenueListDialog;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.WebServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This activity handles the server selection, the developer mode
 * and the new configuration and login options.
 *
 */
public class InitActivity extends FragmentActivity implements
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String TAG = "InitActivity";
    /**
     * Assigned in onCreate, and read by every handler afterwards.
     */
    TrayApplication mApp = null;
    Handler handler = new Handler();

    /**
     * Counts taps on the developer_mode view. devMode() resets it after the fifth tap. It is not
     * saved, so recreating the activity starts again from zero.
     */
    private int mDevCount = 0;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        
        setContentView(R.layout.init_main);
        setTitle(R.string.app_name);

        mApp = (TrayApplication) getApplication();
        Spinner serversSpinner = (Spinner) findViewById(R.id.servers_spinner);
        serversSpinner.setOnItemSelectedListener(this);

        // Uses the saved domain, or the first entry of server_domains on first run. It is written
        // back so the preference exists from then on.
        String serverDomain = Utilities.loadPref(this, R.string.config_server_domain,
                getResources().getStringArray(R.array.server_domains)[0]);
        mApp.mServerDomain = serverDomain;
        Utilities.savePref(this, R.string.config_server_domain, serverDomain);

        int serverDomainIndex = 0;
        // Looks for the spinner position whose text equals the domain. If none matches, the index
        // stays 0 and the first item is selected.
        for (int i=0;i<serversSpinner.getCount();i++) {
        	if (serverDomain.equals((String) serversSpinner.getItemAtPosition(i))) {
        		serverDomainIndex = i;
        		break;
        	}
        }
        serversSpinner.setSelection(serverDomainIndex);

        findViewById(R.id.configureNewButton).setOnClickListener(this);
        findViewById(R.id.loginButton).setOnClickListener(this);

        findViewById(R.id.developer_mode).setOnClickListener(this);
        findViewById(R.id.auto_restart_checkbox).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        
        // mDevCount is 0 here, so this call only applies the saved developer-mode flag to the
        // pane's visibility.
        devMode();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "Clicked on a button");
        switch (view.getId()) {
            case R.id.cancel_button:
                finish();
                break;
            case R.id.developer_mode:
                mDevCount++;
                devMode();
                break;
            case R.id.auto_restart_checkbox:
                // By the time onClick runs, isChecked() already reflects the new state, so the
                // stored flag matches what the user sees.
                Utilities.savePref(this, R.string.config_auto_restart, ((CheckBox) view).isChecked());
                break;
            case R.id.configureNewButton:
                // Exceptions from the dialogs or the network check are only printed, and the
                // activity stays as it is.
                try {
                    if (Utilities.isNetworkAvailable(this)) {
                        newConfigureSelected();
                    } else {
                        WebServices.alertbox(getResources().getString(R.string.nonetconnection), this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.loginButton:
                try {
                    if (Utilities.isNetworkAvailable(this)) {
                        loginSelected();
                    } else {
                        WebServices.alertbox(getResources().getString(R.string.nonetconnection), this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    
    /**
     * Taps one to four only refresh the pane. On the fifth tap the counter returns to 0, the saved
     * flag is inverted, and a toast confirms the change, so the pane follows the new value.
     */
    private void devMode() {
        Boolean devMode = Utilities.loadPref(this, R.string.config_developer_mode, false);
        if (mDevCount >= 5) {
        	mDevCount = 0;
        	if (devMode) {
	            Utilities.savePref(this, R.string.config_developer_mode, false);
	            Log.v(TAG, "Developer mode off");
	            Toast.makeText(this, "Developer mode off", Toast.LENGTH_SHORT).show();
	            devMode = false;
        	} else {
	            Utilities.savePref(this, R.string.config_developer_mode, true);
	            Log.v(TAG, "Developer mode on");
	            Toast.makeText(this, "Developer mode on", Toast.LENGTH_SHORT).show();
	            devMode = true;
        	}
        }
        // GONE also removes the pane from layout, so it takes no space when developer mode is off.
        if (devMode)
	        findViewById(R.id.developer_pane).setVisibility(View.VISIBLE);
	    else
	        findViewById(R.id.developer_pane).setVisibility(View.GONE);
    }
    
    
    private void newConfigureSelected() {
        // Declared final so the anonymous dialog subclass can fill and launch it.
        final Intent intent = new Intent(this, SettingsActivity.class);

        LocuIdDialog locuIdDialog = new LocuIdDialog(this){
            public void onNextClick() {
                // The id typed into the dialog travels as the "locuId" extra. This activity then
                // finishes, so Back does not return to it.
                intent.putExtra("locuId", locuIdText.getText().toString());
                InitActivity.this.startActivity(intent);
                InitActivity.this.finish();
            }
        };
        locuIdDialog.show();

    }
    
    private void loginSelected() {
        // The anonymous subclass receives the server response together with the credentials that
        // were entered.
        LoginDialog pendingLoginDialog = new LoginDialog(){
            public void loginResponseReceived(JSONObject result, String mUserID,
                    String mPassword) {
                try {
                    if (result.has("venues")) {
                        JSONArray venues = result.getJSONArray("venues");

                        /* Only pop up dialog when there is at least one venue */
                        if (venues.length() > 0) {
                            // The login dialog is closed only when a venue list will replace it.
                            dismiss();
                            // The credentials are passed on so the venue list can log in to the
                            // venue the user picks.
                            VenueListDialog dialogFragment = new VenueListDialog(result, mUserID,mPassword) {
                                @Override
                                public void loginVenuResponseReceived(int position) {
                                    // Closes the list and this activity first, then lets the base
                                    // implementation handle the chosen position.
                                    dismiss();
                                    InitActivity.this.finish();
                                    super.loginVenuResponseReceived(position);
                                }
                            };

                            dialogFragment.show(InitActivity.this.getSupportFragmentManager(),"");
                        } else {
                            // An empty venue array leaves the login dialog open and shows a toast.
                            InitActivity.this.mApp.makeText("No venues available", Toast.LENGTH_SHORT);
                        }
                    } else {
                        // A response without "venues" is treated as a failed login.
                        InitActivity.this.mApp.makeText("Could not log in", Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    InitActivity.this.mApp.makeText("Could not log in", Toast.LENGTH_SHORT);
                }
            }
        };
        pendingLoginDialog.show(getSupportFragmentManager(), "");

    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {
        switch (parent.getId()) {
        case R.id.servers_spinner:
            // Changing the spinner switches the domain at once, both in memory and in preferences.
            mApp.mServerDomain = (String) parent.getItemAtPosition(pos);
            Utilities.savePref(this, R.string.config_server_domain, mApp.mServerDomain);
            break;
        case R.id.auto_restart_checkbox:
            boolean checked = ((CheckBox) view).isChecked();
          if (checked) {
            Utilities.savePref(this, R.string.config_auto_restart, true);
          }
          else {
            Utilities.savePref(this, R.string.config_auto_restart, false);
          }
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected, the first server in the list becomes the active domain.
        mApp.mServerDomain = (String) parent.getItemAtPosition(0);
        Utilities.savePref(this, R.string.config_server_domain, mApp.mServerDomain);
    }
}
