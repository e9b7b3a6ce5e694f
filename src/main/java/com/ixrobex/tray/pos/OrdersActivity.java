/*
 * Orders screen that hosts OrdersFragment, refreshes orders and printers when created, and closes
 * itself after 60 seconds without user interaction. It observes TrayApplication and finishes on an
 * "APPLICATION_QUIT_EVENT". That update is posted through mHandler so finish() runs on the main
 * thread. The filter button asks for a customer code and, if any order carries it, switches the
 * fragment to that customer's view. The options menu leads to staff, printers, settings after a
 * login, or back to ExpressActivity.
 */
package com.ixrobex.tray.pos;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixrobex.tray.pos.dialog.CodeDialogFragment;
import com.ixrobex.tray.pos.dialog.LoginDialog;
import com.ixrobex.tray.pos.fragment.OrdersFragment;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Log;

import org.json.JSONObject;

public class OrdersActivity extends FragmentActivity implements AppObserver,
        CodeDialogFragment.CodeDialogListener, View.OnClickListener {

    /**
     * The message "what" that mHandler treats as a request to close the activity.
     */
    private static final int HANDLE_APPLICATION_QUIT_EVENT = 0;
    public static final String TAG = "OrdersActivity";
    private ProgressDialog progressDialog;
    private TrayApplication mApp = null;
    public OrdersFragment mOrdersFragment = null;

    /**
     * Posted on mHandler by scheduleTimeout, and closes the screen when the delay runs out.
     */
    Runnable timeoutScreen = new Runnable() {
        public void run() {
            finish();
        }
    };

    /**
     * The handler is created while the activity is constructed on the main thread, so its messages
     * and posted runnables run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLE_APPLICATION_QUIT_EVENT:
                Log.v(TAG,
                        "OrdersActivity.mhandler.handleMessage(): HANDLE_APPLICATION_QUIT_EVENT");
                finish();
                break;
            }

        }
    };

    public void appendStatus(String status) {
        Log.d(TAG, status);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        mApp = (TrayApplication) getApplication();

        setContentView(R.layout.orders_activity);

        // Requests fresh orders and printers each time the screen is created.
        mApp.updateOrders();
        mApp.updatePrinters();
        
        // The fragment declared in the layout can be found only after setContentView. Otherwise a
        // new instance is kept in mOrdersFragment.
        OrdersFragment f = (OrdersFragment) getSupportFragmentManager()
                .findFragmentById(R.id.orders_fragment);

        if (f == null) {
            Log.v(TAG, "Orders fragment not found. Creating one.");
            mOrdersFragment = new OrdersFragment();
        } else {
            Log.v(TAG, "Orders fragment found.");

            mOrdersFragment = f;
        }

        
        findViewById(R.id.home_button).setOnClickListener(this);
        findViewById(R.id.filter_button).setOnClickListener(this);
        
        scheduleTimeout();
        // Registration is matched by deleteObserver in onDestroy.
        mApp.addObserver(this);

    }

    private void scheduleTimeout() {
        Log.v(TAG, "Schedule screen timeout in 60sec");
        // Removing before posting keeps at most one pending timeout, so each call restarts the
        // full 60000 ms.
        mHandler.removeCallbacks(timeoutScreen);
        mHandler.postDelayed(timeoutScreen, 60 * 1000);
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key press restarts the timer, so the screen closes 60 seconds after the
        // last interaction.
        scheduleTimeout();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_button:
                finish();
                break;
            case R.id.filter_button:
                Log.v(TAG, "Clicked on the order filter button");
                CodeDialogFragment dialogFragment = new CodeDialogFragment();
                dialogFragment.show(getSupportFragmentManager(),
                        "Enter customer code");
                break;
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        appendStatus("onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "MainActivity().onDestroy()");
        // Stops quit events from reaching an activity that has been destroyed.
        mApp.deleteObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Handle presses on the action bar items
      switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(this, ExpressActivity.class);
            // CLEAR_TOP removes activities above an existing ExpressActivity, and this activity
            // also finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return super.onOptionsItemSelected(item);
            
        case R.id.staff:
            startActivity(new Intent(this, StaffActivity.class));
            break;
          
        case R.id.action_profile:
            // The profile entry requires a login before settings open.
            loginSelected();
            break;
        case R.id.printers:
            startActivity(new Intent(this, PrinterActivity.class));
            break;
      }
      return super.onOptionsItemSelected(item);
    }

    private void loginSelected() {
        LoginDialog pendingLoginDialog = new LoginDialog(){
            public void loginResponseReceived(JSONObject result, String mUserID,
                    String mPassword) {
                // Any login response opens settings; the result is not examined here.
                Intent intent = new Intent(OrdersActivity.this, SettingsActivity.class);
                startActivity(intent);
                dismiss();
            }
        };
        pendingLoginDialog.show(getSupportFragmentManager(), "");

    }


    /**
     * Notification id 0 means each call replaces the previous notification. Tapping it opens
     * OrdersActivity with its parent stack, and FLAG_UPDATE_CURRENT reuses the existing pending
     * intent for request code 0.
     */
    void createNotification(String title, String text) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(text);

        Intent resultIntent = new Intent(this, OrdersActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(OrdersActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * The argument is cast to String. Only "APPLICATION_QUIT_EVENT" is acted on, and it is sent to
     * mHandler instead of calling finish() directly.
     */
    public synchronized void update(AppObservable o, Object arg) {
        Log.v(TAG, "update(" + arg + ")");

        String qualifier = (String) arg;
        if (qualifier.equals("APPLICATION_QUIT_EVENT")) {
            Message message = mHandler.obtainMessage(HANDLE_APPLICATION_QUIT_EVENT);
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onCodeComplete(CodeDialogFragment dialogFragment) {
        Log.v(TAG, "onCodeComplete(" + dialogFragment.mCode + ")");

        // Echoes the entered code before searching.
        mApp.makeText(dialogFragment.mCode, Toast.LENGTH_SHORT);
        dialogFragment.dismiss();

        Boolean codeMatches = false;
        // Searches a copy of the orders, so changes to the live list do not affect this loop. One
        // matching userSessionCode is enough.
        for (Order order : mApp.cloneOrders()) {
            if (dialogFragment.mCode.equals(order.userSessionCode)) {
                codeMatches = true;
            }
        }

        // With no match the view mode is left unchanged.
        if (!codeMatches) {
            Toast.makeText(this,
                    "No orders found for code " + dialogFragment.mCode,
                    Toast.LENGTH_SHORT).show();
        } else if (mOrdersFragment != null) {
            Log.v(TAG, "Setting View Mode to customer view");
            // 1 selects the customer view
            mOrdersFragment.setViewMode(OrdersFragment.VIEW_MODE_CUSTOMER,
                    dialogFragment.mCode);

        } else {
            Toast.makeText(this, "Could not filter orders", Toast.LENGTH_SHORT)
                    .show();
            Log.d(TAG, "Could not filter orders");
        }

    }

    @Override
    protected void onPause() {
        Log.v(TAG, "closing progress bar when change occured in the view page");
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.onPause();
    }
}
