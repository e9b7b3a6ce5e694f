package com.ixrobex.tray.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.ixrobex.tray.pos.model.Profile;
import com.ixrobex.tray.pos.utils.Log;

import java.util.ArrayList;

/**
 *  Adapter for the profile screen
 */
public class ProfileAdapter extends ArrayAdapter<Profile>{
    private static final String TAG = "ProfileAdapter";

    private int resource;
    private Context mContext;

    //Tray application to fetch the global vars
    private TrayApplication mApp;

    public ProfileAdapter(Context context, int resource, ArrayList<Profile> data, TrayApplication app){
        super(context, resource, data);

        // The constructor logs the list size. This reads data.size(), so data must not be null.
        Log.d(TAG, "Creating adapter for people list of size " + data.size());
        this.resource = resource;
        mContext = context;

        mApp = app;
    }
    /*
     * Get the view that will be displayed in the list that
     * corresponds to the particular position passed in
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View v = convertView;

        Profile p = getItem(index);
        // When the item is null, the view is returned as passed in, without binding.
        if(p != null){
            Log.d(TAG, "Position: " + index + " Profile: " + p.getName());
            if(v == null){
                //The user column has not yet been created so make one
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(resource, null);
            }
            Log.v(TAG, "Adding a user item to the layout");


            //Add the image to the view if one exists

            ImageView profileImageView = (ImageView) v.findViewById(R.id.user_profile_image);

            // The image path is appended directly to mServerDomain. The two must join into a full
            // URL without an added separator.
            if (Utilities.has(p.getImagePath())) {
                // Picasso loads the image asynchronously into the row's ImageView.
                Picasso.with(mContext)
                        .load(mApp.mServerDomain + p.getImagePath())
                        .into(profileImageView);
            } else {
                // A recycled row drops the previous profile's picture and its pending load.
                Picasso.with(mContext).cancelRequest(profileImageView);
                profileImageView.setImageDrawable(null);
            }
        }

        //Return the view to be displayed

        return v;
    }
}
