/*
 * Shows the venue's orders in three lists (new, accepted and ready) and keeps them current as the
 * application's order data changes. In onCreateView the fragment builds the lists, then registers
 * as an observer of TrayApplication. The "ORDERS_UPDATED" and "ORDER_TIMERS_UPDATED" notifications
 * are routed through mHandler to updateOrdersView, which regroups the orders, or to
 * refreshOrdersView, which only redraws them. mViewMode and mViewModeOptions are shared by every
 * method and can narrow the lists to one customer's orders. Clicks open an order dialog, settings,
 * a customer-code dialog or another tab, and then rebuild the view.
 */
package com.ixrobex.tray.pos.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.SettingsActivity;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.adapter.OrdersListAdapter;
import com.ixrobex.tray.pos.dialog.CodeDialogFragment;
import com.ixrobex.tray.pos.dialog.OrderDialog;
import com.ixrobex.tray.pos.model.AppObservable;
import com.ixrobex.tray.pos.model.Order;
import com.ixrobex.tray.pos.model.Profile;
import com.ixrobex.tray.pos.utils.AppObserver;
import com.ixrobex.tray.pos.utils.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrdersFragment extends Fragment
  implements View.OnClickListener, AdapterView.OnItemClickListener, AppObserver
{
	static final String TAG = "OrdersFragment";
  public static final int VIEW_MODE_ALL = 0;
  public static final int VIEW_MODE_CUSTOMER = 1;
  /**
   * The two message codes sent to mHandler tell a full regroup of the orders from a plain redraw
   * of the current adapters.
   */
  private static final int HANDLE_ORDERS_UPDATED_EVENT = 2;
  private static final int HANDLE_ORDERS_REFRESHED_EVENT = 4;
  private View mRootView = null;
  LinearLayout mNewOrdersView = null;
  LinearLayout mAcceptedOrdersView = null;
  LinearLayout mCompletedOrdersView = null;
  LayoutInflater mInflater = null;
  ViewGroup mContainer = null;
  public TrayApplication mApp = null;
  private String mSelectedLocation;
  /**
   * When non-null, this list is grouped in place of a fresh copy from mApp.cloneOrders(), both
   * here and in updateUI.
   */
  public CopyOnWriteArrayList<Order> mOrders = null;
  private int mViewMode = VIEW_MODE_ALL;
  /**
   * In customer mode this holds the customer code compared with each order's userSessionCode; in
   * all-orders mode it is null.
   */
  private String mViewModeOptions = null;
  private OrderDialog mOrderDialog;
  OrdersListAdapter newOrdersAdapter;
	OrdersListAdapter acceptedOrdersAdapter;
	OrdersListAdapter readyOrdersAdapter;

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.v("Bartsy", "OrdersSectionFragment.onCreateView()");
    this.mInflater = inflater;
    this.mContainer = container;
    // mRootView and the three list containers must be set before updateOrdersView runs, because
    // that method returns early while any of them is null.
    this.mRootView = this.mInflater.inflate(R.layout.orders_main, container, false);
    this.mNewOrdersView = ((LinearLayout)this.mRootView.findViewById(R.id.view_new_order_list));
    this.mAcceptedOrdersView = ((LinearLayout)this.mRootView.findViewById(R.id.view_accepted_order_list));
    this.mCompletedOrdersView = ((LinearLayout)this.mRootView.findViewById(R.id.view_completed_order_list));
    this.mApp = (TrayApplication)getActivity().getApplication();
    updateOrdersView();
    this.mRootView.findViewById(R.id.view_customer_mode_button).setOnClickListener(this);
    this.mRootView.findViewById(R.id.version_button).setOnClickListener(this);

    // Tab buttons only exist in the tabbed layout variant
    if (mRootView.findViewById(R.id.new_tab) != null) {
	    this.mRootView.findViewById(R.id.new_tab).setOnClickListener(this);
	    this.mRootView.findViewById(R.id.accepted_tab).setOnClickListener(this);
	    this.mRootView.findViewById(R.id.ready_tab).setOnClickListener(this);
	    
	    selectNew();
    }

    // Registering only after the first updateOrdersView means an observer notification cannot
    // rebuild a half-built view; onDestroy removes the registration.
    this.mApp.addObserver(this);
    return this.mRootView;
  }

  @Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		mApp.deleteObserver(this);
	}

	/**
	 * The three tab selectors differ only in which indicator and pane they make VISIBLE. The other
	 * two are set to GONE, and nothing happens in layouts without the new_selected view.
	 */
	private void selectNew() {
	    if (mRootView.findViewById(R.id.new_selected) != null) {
			mRootView.findViewById(R.id.new_selected).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.new_pane).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.accepted_selected).setVisibility(View.GONE);
			mRootView.findViewById(R.id.accepted_pane).setVisibility(View.GONE);
			mRootView.findViewById(R.id.ready_selected).setVisibility(View.GONE);
			mRootView.findViewById(R.id.ready_pane).setVisibility(View.GONE);
	    }
	}
	
	private void selectAccepted() {
	    if (mRootView.findViewById(R.id.new_selected) != null) {
			mRootView.findViewById(R.id.new_selected).setVisibility(View.GONE);
			mRootView.findViewById(R.id.new_pane).setVisibility(View.GONE);
			mRootView.findViewById(R.id.accepted_selected).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.accepted_pane).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.ready_selected).setVisibility(View.GONE);
			mRootView.findViewById(R.id.ready_pane).setVisibility(View.GONE);
	    }
	}
	
	private void selectReady() {
	    if (mRootView.findViewById(R.id.new_selected) != null) {
			mRootView.findViewById(R.id.new_selected).setVisibility(View.GONE);
			mRootView.findViewById(R.id.new_pane).setVisibility(View.GONE);
			mRootView.findViewById(R.id.accepted_selected).setVisibility(View.GONE);
			mRootView.findViewById(R.id.accepted_pane).setVisibility(View.GONE);
			mRootView.findViewById(R.id.ready_selected).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.ready_pane).setVisibility(View.VISIBLE);
	    }
	}

  /**
   * Mode values other than VIEW_MODE_ALL and VIEW_MODE_CUSTOMER leave the current mode and options
   * unchanged, but observers are still notified.
   */
  public void setViewMode(int viewMode, String viewModeOptions)
  {
    switch (viewMode) {
    case VIEW_MODE_ALL:
      Log.d("OrdersFragment", "Setting all orders mode with options: " + viewModeOptions);
      this.mViewMode = viewMode;
      this.mViewModeOptions = viewModeOptions;
      break;
    case VIEW_MODE_CUSTOMER:
      Log.d("OrdersFragment", "Setting customer mode for customer code: " + viewModeOptions);
      this.mViewMode = viewMode;
      this.mViewModeOptions = viewModeOptions;
    }

    // Redrawing is not done directly. The notification comes back through update() and mHandler,
    // so the view is rebuilt on the handler's thread.
    this.mApp.notifyObservers("ORDERS_UPDATED");
  }

  /**
   * Rebuilds all three lists from scratch. It sorts each order into one list and counts it,
   * creates new adapters, and shows or hides the count badges.
   */
  public synchronized void updateOrdersView()
  {
    if (this.mRootView == null) {
      return;
    }
    if ((this.mNewOrdersView == null) || (this.mAcceptedOrdersView == null) || (this.mCompletedOrdersView == null)) {
      Log.e("OrdersFragment", "updateOrdersView() called with null views");
      return;
    }

    Log.v("OrdersFragment", "updateOrdersView()");

    switch (this.mViewMode) {
    case VIEW_MODE_ALL:
      Log.d("OrdersFragment", "View mode: ALL");
      this.mRootView.findViewById(R.id.view_customer_mode).setVisibility(View.GONE);
      break;
    case VIEW_MODE_CUSTOMER:
      Log.d("OrdersFragment", "View mode: CUSTOMER (" + this.mViewModeOptions + ")");
      ((TextView) this.mRootView.findViewById(R.id.view_customer_pickup_code)).setText("Customer code: " + this.mViewModeOptions);
      this.mRootView.findViewById(R.id.view_customer_mode).setVisibility(View.VISIBLE);
    }

    Log.v("OrdersFragment", "mApp.mOrders list size = " + this.mApp.getOrderCount());
    int newOrdersCount = 0;
    int acceptedOrdersCount = 0;
    int completedOrdersCount = 0;
    Profile customer = null;

    ArrayList<Order> newOrders = new ArrayList<Order>();
    ArrayList<Order> acceptedOrders = new ArrayList<Order>();
    ArrayList<Order> readyOrders = new ArrayList<Order>();
    // The for-each loop walks a CopyOnWriteArrayList snapshot, so changes to the order list during
    // the loop do not affect this pass.
    CopyOnWriteArrayList<Order> orders = (mOrders != null) ? mOrders : mApp.cloneOrders();
    for (Order order : orders) {
      // In customer mode, orders from other session codes are skipped. mViewModeOptions must be
      // non-null here, or the equals call throws.
      if ((this.mViewMode == VIEW_MODE_CUSTOMER) && (!this.mViewModeOptions.equals(order.userSessionCode))) {
        Log.v("OrdersFragment", "Customer mode - Skipping order " + order.orderId + " with status " + order.status + " and last status " + order.last_status + " to the layout");
      } else {
        Log.v("OrdersFragment", "Adding order " + order.orderId + " with status " + order.status + " and last status " + order.last_status + " to the layout");
        if (this.mViewMode == VIEW_MODE_CUSTOMER) {
          // When several orders match, the recipient of the last one in the list is the one whose
          // profile is drawn below.
          customer = order.recipient;
        }
        switch (order.status) {
        case Order.ORDER_STATUS_NEW:
          newOrdersCount++;
          newOrders.add(order);
          break;
        case Order.ORDER_STATUS_ACCEPTED:
          // Without an accepted column, accepted orders move straight on to ready
          if (mRootView.findViewById(R.id.accepted_orders).getVisibility() == View.GONE) {
            order.nextPositiveState();
            completedOrdersCount++;
            readyOrders.add(order);
          }
          else {
            acceptedOrdersCount++;
            acceptedOrders.add(order);
          }
          break;
        case Order.ORDER_STATUS_READY:
          completedOrdersCount++;
          readyOrders.add(order);
          break;
        // A timed-out order stays in the list of the status it had before it timed out. An
        // unexpected last_status gets an errorReason and is placed with the ready orders.
        case Order.ORDER_STATUS_TIMEOUT:
          switch (order.last_status) {
          case Order.ORDER_STATUS_NEW:
            newOrdersCount++;
            newOrders.add(order);
            break;
          case Order.ORDER_STATUS_ACCEPTED:
            acceptedOrdersCount++;
            acceptedOrders.add(order);
            break;
          case Order.ORDER_STATUS_READY:
            completedOrdersCount++;
            readyOrders.add(order);
            break;
          default:
            order.errorReason = "This order is cancelled, but in the wrong state. Please let the Tray team know.";
            completedOrdersCount++;
            readyOrders.add(order);
          }
        // Cancelled, rejected, done and removed orders are counted nowhere and added to no list,
        // so they do not appear.
        case Order.ORDER_STATUS_CANCELLED:
        case Order.ORDER_STATUS_REJECTED:
        case Order.ORDER_STATUS_DONE:
        case Order.ORDER_STATUS_REMOVED:
        }
      }
    }

    // New adapters are built on every regroup. mSelectedLocation is passed to each, so a location
    // chosen in onItemSelected carries over into the rebuilt lists.
    newOrdersAdapter = new OrdersListAdapter(this.mApp, this.mInflater, R.layout.order_main, newOrders, this, mSelectedLocation);
		acceptedOrdersAdapter = new OrdersListAdapter(this.mApp, this.mInflater, R.layout.order_main, acceptedOrders, this, mSelectedLocation);
		readyOrdersAdapter = new OrdersListAdapter(this.mApp, this.mInflater, R.layout.order_main, readyOrders, this, mSelectedLocation);

		ListView newOrdersList = (ListView) mRootView.findViewById(R.id.new_orders_list);
		ListView acceptedOrdersList = (ListView) mRootView.findViewById(R.id.accepted_orders_list);
		ListView readyOrdersList = (ListView) mRootView.findViewById(R.id.ready_orders_list);
		
		newOrdersList.setAdapter(newOrdersAdapter);
		acceptedOrdersList.setAdapter(acceptedOrdersAdapter);
		readyOrdersList.setAdapter(readyOrdersAdapter);
	    
		newOrdersList.setOnItemClickListener(this);
		acceptedOrdersList.setOnItemClickListener(this);
		readyOrdersList.setOnItemClickListener(this);

    // The customer profile panel is updated only when at least one order matched the customer
    // code.
    if ((this.mViewMode == VIEW_MODE_CUSTOMER) && (customer != null)) {
      Log.v("OrdersFragment", "Updating customer view for: " + customer);
      customer.updateView(this.mApp, this.mRootView);
    }

    // Each badge shows its count only when above zero. For example, 2 new orders show "2", while 0
    // hides the badge entirely.
    if (newOrdersCount > 0) {
      ((TextView)this.mRootView.findViewById(R.id.new_orders_count)).setText(Integer.toString(newOrdersCount));
      this.mRootView.findViewById(R.id.new_orders_count).setVisibility(View.VISIBLE);
    }
    else {
      this.mRootView.findViewById(R.id.new_orders_count).setVisibility(View.GONE);
    }

    if (acceptedOrdersCount > 0) {
      ((TextView)this.mRootView.findViewById(R.id.accepted_orders_count)).setText(Integer.toString(acceptedOrdersCount));
      this.mRootView.findViewById(R.id.accepted_orders_count).setVisibility(View.VISIBLE);
    }
    else {
      this.mRootView.findViewById(R.id.accepted_orders_count).setVisibility(View.GONE);
    }

    if (completedOrdersCount > 0) {
      ((TextView)this.mRootView.findViewById(R.id.ready_orders_count)).setText(Integer.toString(completedOrdersCount));
      this.mRootView.findViewById(R.id.ready_orders_count).setVisibility(View.VISIBLE);
    }
    else {
      this.mRootView.findViewById(R.id.ready_orders_count).setVisibility(View.GONE);
    }
  }

  /**
   * Redraws without regrouping, for timer updates. This relies on the adapters that
   * updateOrdersView created, and those do not exist until it has built the lists once.
   */
  public void refreshOrdersView() {
  	newOrdersAdapter.notifyDataSetChanged();
  	acceptedOrdersAdapter.notifyDataSetChanged();
  	readyOrdersAdapter.notifyDataSetChanged();
  }
  
  /**
   * Every button in the fragment and in the order rows reports here. An Order set as the view's
   * tag identifies which order the click belongs to.
   */
  public synchronized void onClick(View v)
  {
    Log.v("OrdersFragment", "onClick()");
    Order order = (Order)v.getTag();
    if (order != null) {
      int status = order.status;
      // This line assumes every tagged order has a recipient; a null recipient would throw before
      // the switch runs.
      String customerId = order.recipient.userID;
      Log.v("OrdersFragment", "---- Master order: " + order.orderId + " from " + customerId + " with status " + status);
    }
    switch (v.getId())
    {
    case R.id.view_customer_mode_button:
      Log.v("OrdersFragment", "Clicked on the close customer details button");
      setViewMode(VIEW_MODE_ALL, null);
      break;
    case R.id.version_button:
      Intent settings = new Intent(getActivity(), SettingsActivity.class);
      // FLAG_ACTIVITY_CLEAR_TOP brings back an existing SettingsActivity already on the back
      // stack, finishing the activities above it, instead of stacking a second copy.
      settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(settings);
      break;
    case R.id.view_order_button:
      Log.v("OrdersFragment", "Clicked on order " + order.orderId);
      // The button stays disabled until the dialog is dismissed, which blocks opening the same
      // order twice. Any dialog still visible is dismissed first, so only one order dialog is
      // shown at a time.
      v.setEnabled(false);
      if ((this.mOrderDialog != null) && (this.mOrderDialog.isVisible())) {
        this.mOrderDialog.dismiss();
      }
      this.mOrderDialog = new OrderDialog() {
        public void onDismiss(DialogInterface dialog) {
          super.onDismiss(dialog);
          v.setEnabled(true);
        }
      };
      this.mOrderDialog.mOrder = order;
      this.mOrderDialog.show(getActivity().getSupportFragmentManager(), "OrderDialog " + order.orderId);
      break;
    case R.id.new_tab:
		selectNew();
		break;
  	case R.id.accepted_tab:
		selectAccepted();
		break;
  	case R.id.ready_tab:
		selectReady();
		break;
    case R.id.filter_button:
      Log.v("OrdersFragment", "Clicked on the order filter button");
      CodeDialogFragment dialog = new CodeDialogFragment();
      dialog.show(getActivity().getSupportFragmentManager(), "Enter customer code");
    }
    // updateUI runs after every click, including the tab and settings clicks, so each click also
    // regroups the lists.
    updateUI(order);
  }

  private void updateUI(Order order) {
	    // Leave customer mode once the customer has no ready order left
	    if ((order != null) && (this.mViewMode == VIEW_MODE_CUSTOMER))
	    {
	      boolean customerOrderFound = false;
	      CopyOnWriteArrayList<Order> orders = (mOrders != null) ? mOrders : mApp.cloneOrders();
	      for (Order customerOrder : orders) {
	        if ((customerOrder.status == Order.ORDER_STATUS_READY) && (this.mViewModeOptions.equals(customerOrder.userSessionCode))) {
	          customerOrderFound = true;
	          break;
	        }
	      }
	      if (!customerOrderFound) {
	        // setViewMode also queues a regroup through the observer path, so the lists are
	        // rebuilt here and again when mHandler handles that message.
	        setViewMode(VIEW_MODE_ALL, null);
	      }
	    }
	    updateOrdersView();
  }
  
  /**
   * Remembers the selected order's location for future adapters and marks the order in all three
   * current adapters. The view's tag must hold an Order, because a null tag throws when
   * orderLocation is read.
   */
  public void onItemSelected(View view) {
	  Order order= (Order)view.getTag();
	  mSelectedLocation = order.orderLocation;
	  newOrdersAdapter.selectOrder(order.orderId);
		newOrdersAdapter.notifyDataSetChanged();
		acceptedOrdersAdapter.selectOrder(order.orderId);
		acceptedOrdersAdapter.notifyDataSetChanged();
		readyOrdersAdapter.selectOrder(order.orderId);
		readyOrdersAdapter.notifyDataSetChanged();
  }
  
  /**
   * Clears the remembered location and any selection in all three adapters, and then redraws them.
   */
  public void onNothingSelected() {
	  mSelectedLocation = null;
	  newOrdersAdapter.clearOrder();
		newOrdersAdapter.notifyDataSetChanged();
		acceptedOrdersAdapter.clearOrder();
		acceptedOrdersAdapter.notifyDataSetChanged();
		readyOrdersAdapter.clearOrder();
		readyOrdersAdapter.notifyDataSetChanged();
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
    Order order = (Order)view.getTag();
    Log.v("OrdersFragment", "Clicked on order " + order.orderId);
    view.setEnabled(false);
    if ((this.mOrderDialog != null) && (this.mOrderDialog.isVisible())) {
      this.mOrderDialog.dismiss();
    }
    this.mOrderDialog = new OrderDialog() {
      public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        view.setEnabled(true);
      }
    };
    this.mOrderDialog.mOrder = order;
    this.mOrderDialog.show(getActivity().getSupportFragmentManager(), "OrderDialog " + order.orderId);
  }

  /**
   * The notification argument must be a String, because the cast fails on anything else.
   * Qualifiers other than the two handled here are ignored.
   */
  public synchronized void update(AppObservable o, Object arg) {
    Log.v("OrdersFragment", "update(" + arg + ")");
    String qualifier = (String)arg;

    if (qualifier.equals("ORDERS_UPDATED")) {
    	Message message = this.mHandler.obtainMessage(HANDLE_ORDERS_UPDATED_EVENT);
    	this.mHandler.sendMessage(message);
    } else if (qualifier.equals("ORDER_TIMERS_UPDATED")) {
    	Message message = this.mHandler.obtainMessage(HANDLE_ORDERS_REFRESHED_EVENT);
    	this.mHandler.sendMessage(message);
    }
  }

  /**
   * This Handler is created with no looper, so it takes the looper of the thread that built the
   * fragment. Work posted from observer callbacks therefore runs on that thread.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case HANDLE_ORDERS_UPDATED_EVENT:
        Log.v("OrdersFragment", "OrdersActivity.mhandler.handleMessage(): HANDLE_ORDERS_UPDATED_EVENT");
        OrdersFragment.this.updateOrdersView();
        break;
      case HANDLE_ORDERS_REFRESHED_EVENT:
        Log.v("OrdersFragment", "OrdersActivity.mhandler.handleMessage(): HANDLE_ORDERS_REFRESHED_EVENT");
        OrdersFragment.this.refreshOrdersView();
        break;
      }
    }
  };
}
