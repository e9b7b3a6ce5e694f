/*
 * Fullscreen main screen of the tray device: it shows whether there are timed-out orders, new
 * orders, or a WiFi or printer error, and lets staff act on them. Staff can accept new orders,
 * assigning tip staff where needed, clear timed-out orders, print a report or a tab, open the
 * orders, reports and settings screens, or log out. The activity registers as an observer of the
 * application object in onCreate and unregisters in onDestroy. update() turns each string
 * notification into a message on mHandler, so updateView() runs on the thread that built the
 * activity, whatever thread notifies. Order actions change orders taken from mApp.cloneOrders(),
 * then redraw and ask the application to refresh its orders.
 */
package com.ixrobex.tray.pos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.adapter.TablesGridAdapter;
import com.ixrobex.tray.pos.dialog.PrintTabDialog;
import com.ixrobex.tray.pos.dialog.PrinterSelectDialog;
import com.ixrobex.tray.pos.dialog.StaffGridDialog;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.DeliveryTypes;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.model.Staff;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;
import com.ixrobex.tray.pos.utils.WebServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressActivity extends FragmentActivity implements View.OnClickListener, AppObserver {

    /**
     * Tag passed to every Log call in this class.
     */
    private static String TAG = "ExpressActivity";
    private Intent intent;
    /**
     * Set at the start of onCreate; every handler, count and redraw below reads it, so none of
     * them may run before onCreate.
     */
    public TrayApplication mApp = null;

    /**
     * Built on the main thread; the logout worker thread posts its result through it so the dialog
     * and activity calls run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "========================== ExpressActivity created ==========================");

        // Must come first, because updateView() and the observer registration below both read
        // mApp.
        mApp = (TrayApplication) getApplication();

        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16, so older devices use the window flag
        // instead.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setContentView(R.layout.express_activity);

        findViewById(R.id.print_button).setOnClickListener(this);
        findViewById(R.id.accept_layout).setOnClickListener(this);
        findViewById(R.id.timeout_layout).setOnClickListener(this);
        findViewById(R.id.orders_button).setOnClickListener(this);
        findViewById(R.id.reports_button).setOnClickListener(this);
        findViewById(R.id.alert_button).setOnClickListener(this);
        findViewById(R.id.error_layout).setOnClickListener(this);
        findViewById(R.id.version_button).setOnClickListener(this);
        findViewById(R.id.print_tab_button).setOnClickListener(this);
        // After the listeners, so the alert button keeps the one updateView() gives it.
        updateView();

        // The application calls update() on this activity from now on; onDestroy removes it so a
        // finished activity is no longer redrawn.
        mApp.addObserver(this);

        // Called after addObserver, so any notification these calls trigger already reaches this
        // activity.
        mApp.updateOrders();
        mApp.updatePrinters();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the status bar again each time this window regains focus, for example after a
            // dialog or the notification shade closes.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
        // Pairs with addObserver in onCreate.
        mApp.deleteObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.express, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.logout:
                logoutFromDevice();
                // logoutFromDevice only starts the work; the menu still returns the superclass
                // result straight away.
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                // This ID represents the Home or Up button.

                Intent intent = new Intent(this, ExpressActivity.class);
                // With CLEAR_TOP, starting this same class closes any existing ExpressActivity
                // above it in the task, and finish() then closes the current one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Function to log out from tray device
     */
    private void logoutFromDevice() {

        // The device id is read from preferences with null as the default. With no id there is
        // nothing to log out on the server, so the local profile is cleared and the app goes
        // straight back to InitActivity.
        final String deviceId = Utilities.loadPref(this, R.string.config_device_id, null);
        if (!Utilities.has(deviceId)) {
            Log.v(TAG, "Device Id does not exists");
            mApp.clearVenueProfile();
            Intent initIntent = new Intent(this, InitActivity.class);
            startActivity(initIntent);
            finish();
            // Tells every observer the app is quitting; this activity has already called finish()
            // and will also get the event through update().
            mApp.notifyObservers("APPLICATION_QUIT_EVENT");
            return;
        }
        //start loader
        final ProgressDialog progressDialog = Utilities
                .progressDialog(this, "Logging out.. Please wait..");
        progressDialog.show();
        // The web call runs on a worker thread because Android does not allow network access on
        // the main thread.
        new Thread() {
            @Override
            public void run() {
                final String response = WebServices
                        .logoutFromDevice(mApp, deviceId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (response != null) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // Logout counts as done only when errorCode is present and equals
                                // the string "0". A null response, a bad JSON body or any other
                                // code just closes the dialog and keeps the device id.
                                if (json.has("errorCode") && json.getString("errorCode").equals("0")) {
                                    mApp.clearVenueProfile();
                                    Utilities.clearPref(ExpressActivity.this, R.string.config_device_id);
                                    Intent initIntent = new Intent(ExpressActivity.this, InitActivity.class);
                                    startActivity(initIntent);
                                    finish();
                                    mApp.notifyObservers("APPLICATION_QUIT_EVENT");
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

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.orders_button:
                // The shared intent field is overwritten by each navigation case.
                intent = new Intent(this, OrdersActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;
            case R.id.reports_button:

                intent = new Intent(this, ReportsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;
            case R.id.print_button:

                printerDialog();

                break;
            case R.id.accept_layout:
                Log.v(TAG, "Clicked on accept button");
                // With no staff list loaded, every order goes through advanceNewOrders with no
                // staff attached.
                if (mApp.staffList == null) {
                    advanceNewOrders(null, mApp.cloneOrders());
                } else {
                    // ArrayList.clone is shallow, so the Staff objects are shared, but later
                    // changes to mApp.staffList do not affect this loop or the dialogs it opens.
                    ArrayList<Staff> staffList = (ArrayList<Staff>) mApp.staffList.clone();
                    CopyOnWriteArrayList<Order> orders = mApp.cloneOrders();
                    // Reads the count last written to the on-screen label, so that label must hold
                    // a plain integer. A count of 0 makes the button do nothing.
                    if (Integer.parseInt(((TextView) findViewById(R.id.new_orders_count)).getText().toString()) != 0) {
                        HashMap<String, String> orderLocation = new HashMap<String, String>();
                        for (Order order : orders) {
                            // Only new orders with both a service and a location are considered.
                            // An order whose staff member is assigned to this service is advanced
                            // on its own; every other order is grouped under a "service, location"
                            // key.
                            if (order.serviceName != null && order.orderLocation != null && order.status == Order.ORDER_STATUS_NEW) {
                                if (Utilities.has(order.staffId) && staffAssigned(order, staffList)) {
                                    advanceOrder(order);
                                } else {
                                    // For example, serviceName "Bar" and orderLocation "Table 4"
                                    // give the key "Bar, Table 4". Orders with the same key
                                    // collapse into one map entry, so each location is handled
                                    // once.
                                    String location = order.serviceName + ", " + order.orderLocation;
                                    orderLocation.put(location, order.serviceName);
                                }
                            }
                        }
                        for (String location : orderLocation.keySet()) {
                            String serviceName = orderLocation.get(location);
                            CopyOnWriteArrayList<Order> orderList = new CopyOnWriteArrayList<Order>();
                            // Collects every order with the key, whatever its status;
                            // advanceNewOrders later skips any order that is not new or whose
                            // printStatus is not 2.
                            for (Order order : orders) {
                                String loc = order.serviceName + ", " + order.orderLocation;
                                if (location.equals(loc)) {
                                    orderList.add(order);
                                }
                            }
                            // A staff member is added once if any order in the group lists their
                            // id in tipEligibility; the break stops the same person being added
                            // twice.
                            ArrayList<Staff> staffNeedsTip = new ArrayList<Staff>();
                            for (Staff staff : staffList) {
                                for (Order order : orderList) {
                                    if (order.tipEligibility != null && order.tipEligibility.contains(staff.getId())) {
                                        staffNeedsTip.add(staff);
                                        break;
                                    }
                                }
                            }
                            // No eligible staff advances the group with no assignment, and exactly
                            // one assigns that person. Two or more open a chooser, and the group
                            // stays new until a staff member is picked in the dialog callback.
                            if (staffNeedsTip.size() == 0) {
                                advanceNewOrders(null, orderList);
                            } else if (staffNeedsTip.size() == 1) {
                                Staff staff = staffNeedsTip.get(0);
                                advanceNewOrders(staff, orderList);
                            } else {
                                StaffGridDialog dialog = new StaffGridDialog(ExpressActivity.this, staffNeedsTip, orderList, location) {
                                    @Override
                                    protected void staffSelected(Staff staff, CopyOnWriteArrayList<Order> orders) {
                                        advanceNewOrders(staff, orders);
                                    }
                                };
                                dialog.setTitle("Tips for " + location);
                                dialog.show();
                            }
                        }
                    }
                }

                break;
            case R.id.timeout_layout:

                Log.v(TAG, "Clicked on timeout button");
                removeTimedoutOrders(mApp.cloneOrders());

                break;
            case R.id.version_button:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.print_tab_button:
                PrintTabDialog tabDialog = new PrintTabDialog() {
                    @Override
                    public void tabSelected(final String tabId) {
                        super.tabSelected(tabId);
                        if (Utilities.has(tabId)) {
                            final PrinterSelectDialog printerDialog = new PrinterSelectDialog(PrinterSelectDialog.FILTER_RECEIPT_PRINTERS) {
                                @Override
                                public void printerSelected(Printer printer) {
                                    super.printerSelected(printer);
                                    // Sends the tab to the one chosen receipt printer, passed as a
                                    // single-item id list, with null for the third argument.
                                    ExpressActivity.this.mApp.printTab(tabId, new ArrayList<String>(Arrays.asList(printer.id)), null);
                                    Toast.makeText(getActivity(), "Printing tab " + tabId, Toast.LENGTH_SHORT).show();
                                }
                            };
                            printerDialog.show(ExpressActivity.this.getSupportFragmentManager(), "PrinterSelectDialog");
                            // Closes the tab entry dialog once the printer chooser is on screen;
                            // an empty tab id keeps it open and shows a hint instead.
                            dismiss();
                        } else {
                            Toast.makeText(getActivity(), "Enter tab id", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                tabDialog.show(getSupportFragmentManager(), "");

        }
    }

    private void printerDialog() {
        PrinterSelectDialog printerDialog = new PrinterSelectDialog() {
            @Override
            public void printerSelected(Printer printer) {
                super.printerSelected(printer);
                // Prints a report on the chosen printer, passing 0 as the second argument.
                ExpressActivity.this.mApp.printReport(printer, 0);
            }
        };
        printerDialog.show(getSupportFragmentManager(), "PrinterSelectDialog");
    }

    /**
     * Returns true only when the staff member whose id matches order.staffId has a delivery type
     * named after the order's service with status 0. The search stops at the first staff member
     * with a matching id, and returns false if none matches.
     */
    private boolean staffAssigned(Order order, ArrayList<Staff> staffList) {
        for (Staff staff : staffList) {
            if (staff.getId().equals(order.staffId)) {
                for (DeliveryTypes deliveryTypes : staff.deliveryTypes) {
                    if (order.serviceName.equals(deliveryTypes.getName()) && deliveryTypes.getStatus() == 0) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Advances only orders that are new with printStatus 2, then copies the staff id and name onto
     * each of them. A null staff leaves the existing staff fields as they were. One redraw and one
     * order refresh follow the whole batch.
     */
    private void advanceNewOrders(Staff staff, CopyOnWriteArrayList<Order> orders) {

        for (Order o : orders) {
            if (o.status == Order.ORDER_STATUS_NEW && o.printStatus == 2) {
                positiveStateSelected(o);
                if (staff != null) {
                    o.staffId = staff.getId();
                    o.staffName = staff.getName();
                }
            }
        }

        updateView();
        mApp.updateOrders(500);
    }

    /**
     * Single-order version with no staff change. The accept loop calls it once per pre-assigned
     * order, so each call redraws and requests a refresh.
     */
    private void advanceOrder(Order o) {

        if (o.status == Order.ORDER_STATUS_NEW && o.printStatus == 2) {
            positiveStateSelected(o);
        }

        updateView();
        mApp.updateOrders(500);
    }

    /**
     * Each timed-out order is removed from the application and marked removed, then all of them
     * are reported to the server in one call, and only if there is at least one.
     */
    private void removeTimedoutOrders(CopyOnWriteArrayList<Order> orders) {
        CopyOnWriteArrayList<Order> ordersToBeNotified = new CopyOnWriteArrayList<Order>();
        for (Order o : orders) {
            if (o.status == Order.ORDER_STATUS_TIMEOUT) {
                ordersToBeNotified.add(o);
                // Removing from the application is safe inside this loop because the loop walks a
                // cloned copy-on-write list.
                mApp.removeOrder(o);
                o.setRemovedState();
            }
        }
        if (ordersToBeNotified.size() > 0) {

            WebServices.orderStatusChangedThread(mApp, ordersToBeNotified);
        }
        ((TextView) findViewById(R.id.new_orders_count)).setText(Integer.toString(newOrdersCount()));
        mApp.updateOrders(500);
    }

    /**
     * Both accept paths advance an order through this one method.
     */
    private void positiveStateSelected(Order o) {
        o.nextPositiveState();
    }

    /**
     * Message codes used by mHandler; update() maps each notification string to one of them.
     */
    private static final int HANDLE_APPLICATION_QUIT_EVENT = 0;
    private static final int HANDLE_ORDERS_UPDATED_EVENT = 1;
    private static final int HANDLE_VENUE_STATUS_UPDATED_EVENT = 3;
    private static final int HANDLE_PRINTERS_UPDATED_EVENT = 4;
    private static final int HANDLE_ORDERS_REFRESHED_EVENT = 5;

    TablesGridAdapter mAdapter;

    /**
     * Created while the activity is constructed, so messages are handled on the main thread. The
     * quit event finishes the activity and every other code redraws the screen.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case HANDLE_APPLICATION_QUIT_EVENT: {
                    Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_APPLICATION_QUIT_EVENT");
                    finish();
                    break;
                }
                case HANDLE_ORDERS_UPDATED_EVENT: {
                    Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_ORDERS_UPDATED_EVENT");
                    updateView();
                    break;
                }
                case HANDLE_VENUE_STATUS_UPDATED_EVENT: {
                    Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_VENUE_STATUS_UPDATED_EVENT");
                    updateView();
                    break;
                }
                case HANDLE_PRINTERS_UPDATED_EVENT: {
                    Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_PRINTERS_UPDATED_EVENT");
                    updateView();
                    break;
                }
                case HANDLE_ORDERS_REFRESHED_EVENT: {
                    Log.v(TAG, "BartsyActivity.mhandler.handleMessage(): HANDLE_ORDER_TIMERS_UPDATED_EVENT");
                    updateView();
                    break;
                }
            }
        }
    };

    /**
     * arg must be a String: any other type fails the cast, and null fails at equals. Unknown
     * qualifiers are ignored. For example, "ORDER_TIMERS_UPDATED" becomes code 5, which calls
     * updateView().
     */
    public void update(AppObservable o, Object arg) {
        Log.v(TAG, "update(" + arg + ")");


        String qualifier = (String) arg;

        if (qualifier.equals("APPLICATION_QUIT_EVENT")) {

            Message message = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
            mHandler.sendMessage(message);
        } else if (qualifier.equals("ORDERS_UPDATED")) {
            Message message = mHandler.obtainMessage(HANDLE_ORDERS_UPDATED_EVENT);
            mHandler.sendMessage(message);
        } else if (qualifier.equals("ORDER_TIMERS_UPDATED")) {
            Message message = mHandler.obtainMessage(HANDLE_ORDERS_REFRESHED_EVENT);
            mHandler.sendMessage(message);
        } else if (qualifier.equals("VENUE_STATUS_UPDATED")) {
            Message message = mHandler.obtainMessage(HANDLE_VENUE_STATUS_UPDATED_EVENT);
            mHandler.sendMessage(message);
        } else if (qualifier.equals("PRINTERS_UPDATED")) {
            Message message = mHandler.obtainMessage(HANDLE_PRINTERS_UPDATED_EVENT);
            mHandler.sendMessage(message);
        }
    }

    /**
     * State read by runFlash and flash(): flashing keeps the loop running, flashState holds the
     * current phase, and mFlashGreen picks green over red.
     */
    boolean flashing = false;
    boolean flashState = false;
    boolean mFlashGreen = false;

    /**
     * While flashing is true it swaps the background every 200 ms and posts itself again. The
     * first run after flashing becomes false clears the background and stops reposting.
     */
    Runnable runFlash = new Runnable() {
        @Override
        public void run() {
            if (flashing) {
                flashState = !flashState;
                flash(flashState);
                mHandler.postDelayed(runFlash, 200);	// flash 200ms on & off
            } else {
                flashState = false;
                flash(false);
            }
        }
    };

    /**
     * Redraw priority: any WiFi or printer error shows the red error screen. Otherwise timed-out
     * orders show the timeout button, then new orders show the accept button, and with neither the
     * idle logo shows. The alert text prefers the WiFi error over the printer error.
     */
    void updateView() {
        Log.v(TAG, "updateView()");

        boolean wifiError = false;
        boolean printerError = false;
        boolean orderError = false;
        String wifiMessage = null;
        String printerMessage = null;
        String orderMessage = null;


        // Any exception from the network check is treated the same as being offline.
        try {
            if (Utilities.isNetworkAvailable(this)) {
                wifiError = false;
            } else {
                wifiError = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            wifiError = true;
        }


        if (wifiError) {

            wifiMessage = "WiFi offline";
        }
        if (mApp.mPrinters != null) {
            // Every offline printer overwrites the message and name, so the last offline printer
            // in the list is the one shown. With printers A and B both offline, B's details
            // appear.
            for (Printer printer : mApp.mPrinters) {
                if (!printer.isOnline()) {
                    printerError = true;
                    // Observer devices get a generic text instead of the printer's own error
                    // message.
                    if (Utils.isDeviceObserver(mApp)) {
                        printerMessage = "Printer error";
                    } else {
                        printerMessage = printer.getErrorMessage();
                    }
                    Log.e(TAG, "Printer error for printer " + printer.name + ": " + printerMessage);
                    if (Utilities.has(printer.name)) {
                        ((TextView) findViewById(R.id.alert_printer_name)).setText(printer.name);
                    }
                }
            }
        }

        if (!wifiError && !printerError && !orderError) {
            findViewById(R.id.alert_button).setVisibility(View.GONE);
            findViewById(R.id.print_button).setVisibility(View.VISIBLE);
            findViewById(R.id.error_layout).setVisibility(View.GONE);
            // Timed-out orders take precedence: with 2 timed out and 3 new, only the timeout
            // button showing "2" appears.
            if (timedoutOrdersCount() > 0) {
                findViewById(R.id.accept_layout).setVisibility(View.GONE);
                findViewById(R.id.timeout_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.timedout_orders_count)).setText(Integer.toString(timedoutOrdersCount()));
                // Each redraw gives the view a fresh flashing drawable from flashView.
                flashView(findViewById(R.id.timeout_layout), R.drawable.tray_circular_button_orange,
                        R.drawable.tray_circular_button_gray);
            } else if (newOrdersCount() > 0) {
                findViewById(R.id.accept_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.new_orders_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.logo).setVisibility(View.GONE);
                findViewById(R.id.timeout_layout).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.new_orders_count)).setText(Integer.toString(newOrdersCount()));
                flashView(findViewById(R.id.accept_layout), R.drawable.tray_circular_button_green,
                        R.drawable.tray_circular_button_gray);
            } else {
                findViewById(R.id.accept_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.timeout_layout).setVisibility(View.GONE);
                findViewById(R.id.new_orders_layout).setVisibility(View.GONE);
                findViewById(R.id.logo).setVisibility(View.VISIBLE);
                // The plain blue background replaces any flashing drawable left from an earlier
                // redraw.
                findViewById(R.id.accept_layout).setBackgroundDrawable(getResources().getDrawable(R.drawable.tray_circular_button_blue));
            }
        } else {
            findViewById(R.id.alert_button).setVisibility(View.VISIBLE);
            findViewById(R.id.print_button).setVisibility(View.GONE);
            findViewById(R.id.accept_layout).setVisibility(View.GONE);
            findViewById(R.id.timeout_layout).setVisibility(View.GONE);
            // The printer name is hidden here and shown again only in the printer error branch
            // below.
            findViewById(R.id.alert_printer_name).setVisibility(View.GONE);
            findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
            flashView(findViewById(R.id.error_layout), R.drawable.tray_circular_button_red,
                    R.drawable.tray_circular_button_gray);
            // show error page
            if (wifiError) {
                ((Button) findViewById(R.id.alert_button)).setText(wifiMessage);
                // The alert listener is replaced on every error redraw to match the current error.
                // The WiFi one opens the system network picker through the PICK_WIFI_NETWORK
                // action.
                findViewById(R.id.alert_button).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    }
                });
            } else if (printerError) {

                ((Button) findViewById(R.id.alert_button)).setText(printerMessage);

                findViewById(R.id.alert_printer_name).setVisibility(View.VISIBLE);
                findViewById(R.id.alert_button).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(ExpressActivity.this, PrinterActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            } else if (orderError) {

                ((Button) findViewById(R.id.alert_button)).setText(orderMessage);
            }

            // The alert button flashes along with the error layout.
            flashView(findViewById(R.id.alert_button), R.drawable.bartsy_button_red,
                    R.drawable.bartsy_button_gray);

        }

        ((TextView) findViewById(R.id.venue_name)).setText(mApp.venueProfileName);
    }

    /**
     * Builds a looping two-frame animation, 300 ms per frame, so one cycle takes 600 ms. Start is
     * delayed 100 ms because an AnimationDrawable does not run until the view it belongs to is
     * attached and drawn.
     */
    void flashView(final View view, final int flashBackgroundId, final int mainBackgroundId) {
        final AnimationDrawable drawable = new AnimationDrawable();
        final Handler handler = new Handler();
        drawable.addFrame(getResources().getDrawable(flashBackgroundId), 300);
        drawable.addFrame(getResources().getDrawable(mainBackgroundId), 300);
        drawable.setOneShot(false);
        view.setBackgroundDrawable(drawable);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                drawable.start();
            }
        }, 100);
    }

    /**
     * true paints the background view solid green or red, depending on mFlashGreen; false removes
     * the background entirely.
     */
    void flash(boolean flash) {
        if (flash) {
            if (mFlashGreen) {
                findViewById(R.id.background).setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
            } else {
                findViewById(R.id.background).setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
            }
        } else {
            findViewById(R.id.background).setBackgroundDrawable(null);
        }
    }

    /**
     * Counts orders that are new, have printStatus 2, and are neither auto-accepted nor
     * skip-print. advanceNewOrders does not check those last two fields, so accepting can advance
     * orders this count leaves out.
     */
    int newOrdersCount() {

        CopyOnWriteArrayList<Order> orders = mApp.cloneOrders();
        int count = 0;
        for (Order order : orders) {

            if (order.status == Order.ORDER_STATUS_NEW && order.printStatus == 2 && !order.autoAccept && !order.skipPrintOrder) {

                ++count;
            }
        }

        return count;
    }

    /**
     * Works on a fresh clone each call, so the two calls in updateView may see different lists if
     * orders change in between.
     */
    int timedoutOrdersCount() {

        CopyOnWriteArrayList<Order> orders = mApp.cloneOrders();
        int count = 0;
        for (Order order : orders) {

            if (order.status == Order.ORDER_STATUS_TIMEOUT) {

                ++count;
            }
        }

        return count;
    }
}
