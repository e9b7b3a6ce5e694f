/*
 * Edits one Printer record in a form and sends it to the server. The constructor fills the form
 * from the given printer, or leaves it blank for a new one, and wires the buttons. Each action
 * first calls enterValues, which copies the form back into the shared printer object and creates
 * it when absent, so tests, buzzer, reset, discovery and save all act on what is on screen. Saving
 * checks the name and the network, then posts the printer's JSON from a worker thread and hands
 * the reply back to the UI thread through handler. A successful reply stores the returned id and
 * calls printerResponseReceived, while discovery runs as an AsyncTask and writes the chosen port
 * into the same printer.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterDialog extends Dialog implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * True when an existing printer is being edited: updateView then keeps its stored receipt
	 * flag, and submit skips the duplicate-name check.
	 */
	protected boolean isEditMode;
	/**
	 * Shared model that every button reads and writes; it stays null for a new printer until the
	 * first enterValues call.
	 */
	protected Printer printer;
	Spinner spinner;
	Switch receiptCheckBox;
	/**
	 * Spinner text that enterValues copies into printer.type.
	 */
	String printerType;
	private Activity mActivity;

	ArrayAdapter<String> adapter;
	/**
	 * Created on the thread that builds the dialog, so runnables posted from the save thread run
	 * there.
	 */
	private Handler handler = new Handler();
	TrayApplication mApp;
	private static final String TAG = "PrinterDialog";

	public PrinterDialog(Activity activity, Printer p, boolean editMode) {
		super(activity);
		this.mActivity = activity;
		// The layout has to be set before any findViewById call below.
		setContentView(R.layout.printer_dialog);
		setTitle("Printer");
		mApp = (TrayApplication) mActivity.getApplication();
		printer = p;
		receiptCheckBox = (Switch) findViewById(R.id.printer_type_switch);
		receiptCheckBox.setOnCheckedChangeListener(this);

		String[] printerTypes = activity.getResources().getStringArray(
				R.array.printer_types);
		spinner = (Spinner) findViewById(R.id.dialog_printer_type);
		adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_dropdown_item, printerTypes);
		spinner.setAdapter(adapter);

        isEditMode = editMode;
        // Runs here and again at the end of updateView, because the port switch listener is only
        // attached at the end of the constructor, so setting the switch below does not refresh the
        // panes by itself.
        displayPortType();
		if (printer != null) {
		    // Checked means TCP and unchecked means USB, matching how enterValues sets
		    // printer.portType.
		    if(printer.isUSB()) {
		        ((Switch)findViewById(R.id.port_switch)).setChecked(false);
		    } else {
		        ((Switch)findViewById(R.id.port_switch)).setChecked(true);
		    }
			updateView();
		}

		// Create listeners for the dialog buttons
		Button submitButton = (Button) findViewById(R.id.submitButton);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		Button testButton = (Button) findViewById(R.id.printer_test_button);
		Button usbTestButton = (Button) findViewById(R.id.test_usb);
		Button resetButton = (Button) findViewById(R.id.printer_reset_button);
		Button buzzerButton = (Button) findViewById(R.id.buzzer_test);
		Button updateButton = (Button) findViewById(R.id.update_button);

		buzzerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the form first so that buzzer settings just typed are used; the call then
                // runs on its own thread, off the UI thread.
                PrinterDialog.this.enterValues();
                new Thread() {
                    public void run() {
                        Log.d(TAG, "Buzzer test");
                        printer.ringBuzzer(mActivity, 1, 3, 1);
                    }
                }.start();
            }
        });
		// Add a listener to the Submit button
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitButtonPressed();
			}
		});

		// Add a listener to the Cancel button
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After enterValues the printer exists even in a new dialog, so the checks below
				// read the current form values.
				PrinterDialog.this.enterValues();
				
				if(PrinterDialog.this.printer.ip != null && !PrinterDialog.this.printer.ip.isEmpty()) {
					// The network sample needs both a non-empty IP and the type "Star", which must
					// equal the spinner entry text exactly.
					if(PrinterDialog.this.printer.type.equals("Star")) {
						PrinterDialog.this.printer.printRasterSample(mActivity);
					} else {
						mApp.makeText("Need Star printer", Toast.LENGTH_SHORT);
					}
				} else {
					mApp.makeText("No IP address", Toast.LENGTH_SHORT);
				}
				
			}
		});
						
		usbTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The USB test checks only the type; no IP is needed.
				PrinterDialog.this.enterValues();

				if (PrinterDialog.this.printer.type.equals("Star")) {
					PrinterDialog.this.printer.printRasterSample(mActivity);
				} else {
					mApp.makeText("Need Star printer", Toast.LENGTH_SHORT);
				}
			}
		});

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discovery works on the printer just built from the form, replaces its port data
                // and then redraws the form from it.
                PrinterDialog.this.enterValues();
                getPortDiscovery(printer);

            }
        });

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reset is given the application object rather than the activity and runs on a
				// background thread.
				PrinterDialog.this.enterValues();
	            new Thread() {
	                public void run() {
	                    printer.reset(mApp);
	                }
	            }.start();
			}
		});

		Utilities.noFocus(activity, findViewById(R.id.root_view), R.id.focus_holder);
        ((Switch)findViewById(R.id.port_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Attached only after the form is filled above, so the switch changes made while
               // filling do not reach it; from here on each toggle swaps the TCP and USB panes.
               displayPortType();
            }
        });
	}

    private void displayPortType() {
        // Checked (TCP) shows the IP pane and the network test button; unchecked (USB) shows only
        // the USB test button.
        if(((Switch)findViewById(R.id.port_switch)).isChecked()) {
            findViewById(R.id.tcp_pane).setVisibility(View.VISIBLE);
            findViewById(R.id.printer_test_button).setVisibility(View.VISIBLE);
            findViewById(R.id.test_usb).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tcp_pane).setVisibility(View.GONE);
            findViewById(R.id.printer_test_button).setVisibility(View.GONE);
            findViewById(R.id.test_usb).setVisibility(View.VISIBLE);
        }
    }

    /* Port Discovery Method */
    private void getPortDiscovery(final Printer printer) {
        // Filled on the background thread and read later by the list click handler; its order
        // matches arrayPortName, so a clicked row index picks the same PortInfo.
        final ArrayList<PortInfo> arrayDiscovery = new ArrayList<PortInfo>();
        AsyncTask<Void, Void, ArrayList<String>> discoveryThread = new AsyncTask<Void, Void, ArrayList<String>>() {
            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = Utilities.progressDialog(mActivity, "Searching..");
                progressDialog.show();
            }

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> arrayPortName = new ArrayList<String>();

                try {
                    // Only TCP ports are searched. If the search throws, the empty list created
                    // above is returned and the chooser shows no rows.
                    List<PortInfo> TCPPortList = StarIOPort.searchPrinter("TCP:");
                    for (PortInfo portInfo : TCPPortList) {
                        arrayDiscovery.add(portInfo);
                    }
                    arrayPortName = new ArrayList<String>();
                    for (PortInfo discovery : arrayDiscovery) {
                        String portName = discovery.getPortName();
                        // Extra lines are added only when a MAC is reported, and the model name
                        // only inside that case. A port with MAC and model becomes three lines
                        // (port name, " - MAC", " - model"), while one with no MAC shows just the
                        // port name even if a model is known.
                        if (!discovery.getMacAddress().equals("")) {
                            portName += "\n - " + discovery.getMacAddress();

                            if (!discovery.getModelName().equals("")) {
                                portName += "\n - " + discovery.getModelName();
                            }
                        }
                        arrayPortName.add(portName);
                    }
                } catch (StarIOPortException e) {
                    e.printStackTrace();
                }

                return arrayPortName;
            }

            @Override
            protected void onPostExecute(final ArrayList<String> arrayPortName) {
                // Guarded so a progress dialog that was never created or is already closed is left
                // alone.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final EditText editPortName = new EditText(mActivity);
                new AlertDialog.Builder(mActivity)
                        .setIcon(android.R.drawable.checkbox_on_background)
                        .setTitle("Select Printer From List or Add New")
                        .setView(editPortName)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int button) {

                            }
                        })
                        .setItems(arrayPortName.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int select) {

                                // The row index maps straight into arrayDiscovery; updatePort and
                                // then updateView redraw the form with the chosen port.
                                PortInfo selectedPrinter = arrayDiscovery.get(select);
                                printer.updatePort(selectedPrinter);
                                updateView();
                            }
                        })
                        .show();
            }
        };
        discoveryThread.execute();
    }

	/**
	 * Pushes the printer's fields into the views, so printer must be non-null when this is called.
	 */
	private void updateView() {
	    // A new printer defaults to receipt, while an edited one shows its stored flag. Changing
	    // the switch here can fire onCheckedChanged below while that listener is still attached.
	    if(isEditMode) {
	        receiptCheckBox.setChecked(printer.receiptPrinter);
	    } else {
	        receiptCheckBox.setChecked(true);
	    }
	    // The categories pane appears only for an order printer (receipt flag false) that has
	    // categories.
	    if(!printer.receiptPrinter && printer.categories != null) {
            findViewById(R.id.categories_pane).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.printer_categories)).setText(printer.categories.toString());
        } else {
            findViewById(R.id.categories_pane).setVisibility(View.GONE);   
        }
		// getPosition gives -1 when printer.type is not one of the printer_types entries.
		int sp_position = adapter.getPosition(printer.type);
		spinner.setSelection(sp_position);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		((EditText) findViewById(R.id.dialog_printer_name))
				.setText(printer.name);
		((EditText) findViewById(R.id.dialog_printer_ip)).setText(printer.ip);
		((EditText) findViewById(R.id.dialog_printer_description))
				.setText(printer.description);
		((EditText) findViewById(R.id.dialog_printer_mac))
				.setText(printer.macAddress);
		if (printer.ringBuzzer) {
			((Switch) findViewById(R.id.ring_buzzer)).setChecked(true);
		} else {
			((Switch) findViewById(R.id.ring_buzzer)).setChecked(false);
		}
		// When Utilities.has reports no value, the buzzer delay and copies fields are cleared
		// rather than left with old text.
		if (Utilities.has(printer.buzzerDelay)) {
			((EditText) findViewById(R.id.buzzer_delay)).setText(printer.buzzerDelay.toString());
		} else {
			((EditText) findViewById(R.id.buzzer_delay)).setText(null);
		}
        if (Utilities.has(printer.copies)) {
            ((EditText) findViewById(R.id.print_copies)).setText(printer.copies.toString());
        } else {
            ((EditText) findViewById(R.id.print_copies)).setText(null);
        }
        displayPortType();
	}
	
	/**
	 * Reads every form field into printer, creating a fresh Printer for a new dialog. A blank
	 * delay or copies field is stored as null, and the port type becomes "TCP" or "USB" from the
	 * port switch.
	 */
	protected void enterValues() {
		if (printer == null) {
			printer = new Printer();
		}
		String name = ((EditText) findViewById(R.id.dialog_printer_name))
				.getText().toString();
		String ip = ((EditText) findViewById(R.id.dialog_printer_ip)).getText()
				.toString();
        String mac = ((EditText) findViewById(R.id.dialog_printer_mac)).getText()
                .toString();
		String description = ((EditText) findViewById(R.id.dialog_printer_description))
				.getText().toString();
		String buzzerDelay = ((EditText) findViewById(R.id.buzzer_delay)).getText().toString();
		String copies = ((EditText) findViewById(R.id.print_copies)).getText().toString();

        // printerType is taken from the current spinner selection on every call.
        printerType = spinner.getSelectedItem().toString();
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int i, long id) {
				printerType = spinner.getItemAtPosition(i).toString();
			}

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		
		// From the first enterValues call on, this listener replaces the dialog's own
		// onCheckedChanged, so receipt toggles write straight to printer.receiptPrinter and no
		// longer redraw the categories pane.
		receiptCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
                        printer.receiptPrinter = isChecked;
					}
				});

		printer.name = name;
		printer.ip = ip;
        printer.macAddress = mac;
		printer.description = description;
		printer.type = printerType;
		printer.receiptPrinter = receiptCheckBox.isChecked();
		if (Utilities.has(buzzerDelay)) {
			printer.buzzerDelay = Utils.parseDouble(buzzerDelay);
		} else {
			printer.buzzerDelay = null;
		}
        if (Utilities.has(copies)) {
            printer.copies = Integer.parseInt(copies);
        } else {
            printer.copies = null;
        }

        if(((Switch)findViewById(R.id.port_switch)).isChecked()) {
            printer.portType = "TCP";
        } else {
            printer.portType = "USB";
        }

		if (((Switch) findViewById(R.id.ring_buzzer)).isChecked()) {
			printer.ringBuzzer = true;
		} else {
			printer.ringBuzzer = false;
		}
	}

	/**
	 * Validates the name before anything is copied. A blank or whitespace-only name, or a name
	 * already used by another stored printer when adding a new one, sets an error on the field and
	 * stops. Only then are the values copied and sent, provided a network is available.
	 */
	protected void submitButtonPressed() {
		String name = ((EditText) findViewById(R.id.dialog_printer_name))
				.getText().toString();
		if (name.trim().equals("")) {
			((EditText) findViewById(R.id.dialog_printer_name))
					.setError("Please enter printer name");
		} else if (!isEditMode && isNameExist(name)) {
			((EditText) findViewById(R.id.dialog_printer_name))
					.setError("Name already exist");
		} else {
			enterValues();
			try {
				if (Utilities.isNetworkAvailable(mActivity)) {
					onDialogPositiveClick();
				} else {
                	WebServices.alertbox(mActivity.getResources()
                    	.getString(R.string.nonetconnection), mActivity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}

	/**
	 * Shows a progress dialog, posts printer.toJson() to tray/venue/setPrinter on a worker thread,
	 * then closes the dialog on the UI thread. A null response only closes the progress dialog.
	 */
	public void onDialogPositiveClick() {

        final ProgressDialog progressDialog = Utilities.progressDialog(mActivity, "Please wait..");
        progressDialog.show();

		new Thread() {
			public void run() {
                try {
                    final String response = WebServices.postRequest("tray/venue/setPrinter", printer.toJson(), (TrayApplication) mActivity.getApplication());
                    // Posting through handler keeps the dialog, toast and response handling on the
                    // UI thread.
                    handler.post(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            if (response != null) {
                                try {
                                    processSavePrinterResponse(
                                            new JSONObject(response));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch( JSONException e) {
                    e.printStackTrace();
                }
            }
		}.start();
	}

	/**
	 * Only errorCode "0" and "1" are handled. "0" shows any errorMessage and, when an id is
	 * returned, stores it on printer before calling printerResponseReceived; "1" shows the message
	 * only. Any other or missing code does nothing, and this class does not dismiss the dialog in
	 * either case.
	 */
	protected void processSavePrinterResponse(JSONObject jsonObject) {
		try {
			if (jsonObject != null && jsonObject.has("errorCode")
					&& jsonObject.getString("errorCode").equals("0")) {

				if (jsonObject.has("errorMessage")) {
					Toast.makeText(mActivity,
							jsonObject.getString("errorMessage"),
							Toast.LENGTH_LONG).show();
				}
				if (jsonObject.has("id")) {
					printer.id = jsonObject.getString("id");
					printerResponseReceived();
				}
			} else if (jsonObject != null && jsonObject.has("errorCode")
					&& jsonObject.getString("errorCode").equals("1")) {
				if (jsonObject.has("errorMessage")) {
					Toast.makeText(mActivity,
							jsonObject.getString("errorMessage"),
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Empty here; it runs on the UI thread after a successful save that returned an id, so an
	 * override can act on the saved printer.id.
	 */
	public void printerResponseReceived() {
	}

	/**
	 * Compares the name as typed with each stored printer's trimmed name, skipping the printer
	 * being edited by matching id. With a stored " Bar", entering "Bar" counts as taken.
	 */
	private boolean isNameExist(String name) {
		boolean result = false;
        if (mActivity != null && mApp.mPrinters != null) {
            for (Printer printer : mApp.mPrinters) {
                if ((this.printer == null || !printer.id.equals(this.printer.id)) && name.equals(printer.name.trim())) {
                    return true;
                }
            }
        }
		return result;
	}

	/**
	 * Handles the receipt switch only until enterValues replaces this listener. For an order
	 * printer with categories, updateView redraws the form, which puts the switch back to the
	 * stored value in edit mode and to on otherwise. In any other case the new state is stored and
	 * the categories pane is updated, and setChecked with the same value does not fire again.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if(printer != null) {
            if(!printer.receiptPrinter && printer.categories != null) {
                updateView();   
            } else {
                printer.receiptPrinter = isChecked;
                receiptCheckBox.setChecked(printer.receiptPrinter);
                
                if (!printer.receiptPrinter && printer.categories != null) {
                    findViewById(R.id.categories_pane).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.printer_categories)).setText(printer.categories.toString());
                } else {
                    findViewById(R.id.categories_pane).setVisibility(View.GONE);
                }  
            }
        }
	}
}
