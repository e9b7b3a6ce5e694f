/*
 * Shows the application's printers in a grid and reports the choice through printerSelected.
 * mFilter narrows the grid to all printers, only order (non-receipt) printers or only receipt
 * printers. The default button passes null as the choice, and cancel just closes.
 */
package com.ixrobex.tray.pos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.adapter.PrinterGridAdapter;
import com.ixrobex.tray.pos.model.Printer;
import com.ixrobex.tray.pos.utils.Log;

import java.util.ArrayList;

public class PrinterSelectDialog extends DialogFragment implements View.OnClickListener {
    private TrayApplication mApp;
    private View mRootView = null;
    /**
     * Holds one of the FILTER_ constants; any other value leaves the grid empty.
     */
    private int mFilter = 0;
    public static final int FILTER_NONE = 0;
    public static final int FILTER_ORDER_PRINTERS = 1;
    public static final int FILTER_RECEIPT_PRINTERS = 2;
    private ProgressDialog progressDialog;
    private static final String TAG = "PrinterSelectDialog";

    public PrinterSelectDialog() {
        super();
    }

    public PrinterSelectDialog(int filter) {
        super();
        mFilter = filter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mFilter, which only the one-argument constructor sets,
        // across activity recreation.
        setRetainInstance(true);
        mApp = (TrayApplication) getActivity().getApplication();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops a retained fragment's dialog from being dismissed
        // when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        // Closes a progress dialog that is still showing so it does not outlive the view.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.printer_select_dialog, null);
        builder.setView(mRootView);
        mRootView.findViewById(R.id.default_button).setOnClickListener(this);
        mRootView.findViewById(R.id.cancel_button).setOnClickListener(this);

        GridView printersGrid = (GridView) mRootView.findViewById(R.id.printer_grid);
        ArrayList<Printer> printers = new ArrayList<Printer>();
        // Builds a filtered copy of mApp.mPrinters; the filter stays fixed for the dialog's life.
        for(Printer p : mApp.mPrinters) {
            switch(mFilter) {
                case FILTER_NONE:
                    printers.add(p);
                    break;
                case FILTER_ORDER_PRINTERS:
                    if(!p.isReceipt()) {
                        printers.add(p);
                    }
                    break;
                case FILTER_RECEIPT_PRINTERS:
                    if(p.isReceipt()) {
                        printers.add(p);
                    }
                    break;
            }
        }
        PrinterGridAdapter adapter = new PrinterGridAdapter(getActivity(), R.layout.staff_grid_item, printers);
        printersGrid.setAdapter(adapter);
        printersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.d(TAG, "Clicked on a button at position " + pos);
                // The printer comes from the clicked cell's tag rather than from pos, so this
                // relies on PrinterGridAdapter tagging each view with its Printer.
                Printer printer = (Printer)view.getTag();
                printerSelected(printer);
            }
        });

        Dialog dialog = builder.create();
        // Removes the title bar from the dialog window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                getDialog().dismiss();
                break;
            case R.id.default_button:
                // null stands for the default choice.
                printerSelected(null);
                break;
        }
    }
    
    /**
     * The base behaviour only dismisses; grid clicks and the default button (with null) both end
     * here.
     */
    public void printerSelected(Printer printer) {
        dismiss();   
    }
}
