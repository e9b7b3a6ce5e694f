/*
 * Reads the stored configuration once in onCreate to fill the read-only rows. After that it writes
 * only on user action, and each change is stored the moment it is made, so Done saves nothing. The
 * personality group updates both mApp.mPersonalityType and the stored preference. The observer box
 * goes through Utils, while the auto-restart box writes its preference directly. The server row
 * falls back to mApp.mServerDomain when no domain is stored.
 */
package com.ixrobex.tray.pos;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;

/**
 * The device's settings: shows the app version and what the device is set to (server, venue,
 * device), and edits the personality, the observer flag and auto restart under the preference
 * keys the rest of the app reads. Opened with a "locuId" extra, it also shows that Locu menu id.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "SettingsActivity";

	TrayApplication mApp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");

		mApp = (TrayApplication) getApplication();

		setContentView(R.layout.settings_activity);
		setTitle("Settings");

		((TextView) findViewById(R.id.settings_version)).setText(getString(R.string.app_version_name));
		((TextView) findViewById(R.id.settings_server)).setText(
				Utilities.loadPref(this, R.string.config_server_domain, mApp.mServerDomain));
		((TextView) findViewById(R.id.settings_venue)).setText(
				describe(Utilities.loadPref(this, R.string.config_venue_name, null),
						Utilities.loadPref(this, R.string.config_venue_id, null)));
		((TextView) findViewById(R.id.settings_device)).setText(
				describe(Utilities.loadPref(this, R.string.config_device_name, null),
						Utilities.loadPref(this, R.string.config_device_id, null)));

		// The Locu menu id entered in InitActivity's "Configure new"; the row is hidden otherwise.
		String locuId = getIntent().getStringExtra("locuId");
		// A missing extra gives null, which hides the row.
		if (locuId != null) {
			findViewById(R.id.settings_locu_pane).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.settings_locu_id)).setText(locuId);
		} else {
			findViewById(R.id.settings_locu_pane).setVisibility(View.GONE);
		}

		// Each radio button's text is a personality name (config_personality_*), which is also the
		// stored value. The saved one is checked before the listener is set, so opening the screen
		// writes nothing.
		String personality = Utilities.loadPref(this, R.string.config_personality_type, null);
		RadioGroup personalityGroup = (RadioGroup) findViewById(R.id.settings_personality_group);
		// Buttons are matched by exact text. When the stored value is null or matches no button,
		// no button is checked.
		for (int i = 0; i < personalityGroup.getChildCount(); i++) {
			RadioButton button = (RadioButton) personalityGroup.getChildAt(i);
			if (button.getText().toString().equals(personality)) {
				button.setChecked(true);
			}
		}
		personalityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button = (RadioButton) group.findViewById(checkedId);
				// The group also reports changes when it is cleared (id -1, for which no button is
				// found), so only a button that is actually checked gets saved.
				if (button != null && button.isChecked()) {
					// The in-memory field is updated along with the preference, so the running
					// application sees the new personality without reading it again.
					mApp.mPersonalityType = button.getText().toString();
					Utilities.savePref(SettingsActivity.this, R.string.config_personality_type, mApp.mPersonalityType);
					Log.v(TAG, "Personality set to " + mApp.mPersonalityType);
				}
			}
		});

		// Same defaults as the readers: not an observer (Utils), auto restart on (EventReceiver).
		((CheckBox) findViewById(R.id.settings_observer_checkbox)).setChecked(Utils.isDeviceObserver(this));
		((CheckBox) findViewById(R.id.settings_auto_restart_checkbox)).setChecked(
				Utilities.loadPref(this, R.string.config_auto_restart, true));

		// A click listener fires only on user taps, so the setChecked calls above write nothing
		// back.
		findViewById(R.id.settings_observer_checkbox).setOnClickListener(this);
		findViewById(R.id.settings_auto_restart_checkbox).setOnClickListener(this);
		findViewById(R.id.done_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings_observer_checkbox:
				// By the time onClick runs, isChecked() already reflects the tap.
				Utils.setDeviceObserver(this, ((CheckBox) v).isChecked());
				break;
			case R.id.settings_auto_restart_checkbox:
				Utilities.savePref(this, R.string.config_auto_restart, ((CheckBox) v).isChecked());
				break;
			case R.id.done_button:
				finish();
				break;
		}
	}

	/**
	 * "Name (id)", the name or the id alone, or "Not set" when neither is stored.
	 */
	private String describe(String name, String id) {
		// For example, "Bar" with "42" gives "Bar (42)", and null with "42" gives "42". Empty
		// strings count as absent through Utilities.has.
		if (Utilities.has(name) && Utilities.has(id)) {
			return name + " (" + id + ")";
		} else if (Utilities.has(name)) {
			return name;
		} else if (Utilities.has(id)) {
			return id;
		}
		return "Not set";
	}
}
