/*
 * Builds one list row per Device, reusing the recycled row when the list passes one and otherwise
 * inflating the layout given to the constructor. Each row shows the device name, followed by its
 * type in parentheses when one is set, the device state, an observer marker that is visible only
 * for observer devices, and the names of its delivery types joined by commas.
 */
package com.ixrobex.tray.pos.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.DeliveryTypes;
import com.ixrobex.tray.pos.model.Device;

import java.util.ArrayList;

/**
 * Adapter for the devices list
 */
public class DeviceListAdapter extends ArrayAdapter<Device> {

    private int resource;

    TrayApplication mApp;

    public DeviceListAdapter(TrayApplication context, int resource,
                             ArrayList<Device> devices) {
        super(context, resource, devices);
        this.resource = resource;
        this.mApp = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        Device device = getItem(position);

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(resource, null);
        }

        String typeName = "";
        // When Utilities.has accepts the type, it is appended in parentheses, so a type X gives
        // "Name (X)". Otherwise typeName stays empty and the name shows alone.
        if (Utilities.has(device.type)) {
            typeName = " ("+device.type+")";
        }
        ((TextView)view.findViewById(R.id.device_name)).setText(device.getDeviceName() + typeName);
        ((TextView)view.findViewById(R.id.device_status)).setText(device.getDeviceState());

        // Visibility is set in both branches because a recycled row may still show the marker from
        // the device it displayed before.
        if (device.observer) {
            view.findViewById(R.id.observer).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.observer).setVisibility(View.GONE);
        }

        ArrayList<DeliveryTypes> deliveryTypes = device.getDeliveryTypes();

        StringBuffer spinnerBuffer = new StringBuffer();
        // The separator is added only between names. For types A, B and C the text is "A, B, C",
        // and an empty list leaves the field blank.
        for(int i=0;i< deliveryTypes.size();i++ ){
            spinnerBuffer.append(deliveryTypes.get(i).getName());
            if ((i+1) < deliveryTypes.size()) {
                spinnerBuffer.append(", ");
            }
        }
        String deliveryTypesValue = spinnerBuffer.toString();

        ((TextView)view.findViewById(R.id.delivery_types_name)).setText(deliveryTypesValue);

        return view;
    }
}
