/*
 * Holds the customer fields read from an order's recipient object and shows the customer's
 * picture. Order keeps an empty Profile when the JSON has no recipient, so any field here may be
 * null.
 */
package com.ixrobex.tray.pos.model;

import android.view.View;
import android.widget.ImageView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer of an order (Order.recipient).
 */
public class Profile {

	public String userID;
	public String nickname;
	public String phone;
	private String name;
	private String imagePath;

	public Profile() {
	}

	/**
	 * Keys: "userId", "name", "nickname", "phone" and "imagePath" (path on the server domain).
	 */
	public Profile(JSONObject json) throws JSONException {
		if (json.has("userId"))
			userID = json.getString("userId");
		if (json.has("name") && !json.isNull("name"))
			name = json.getString("name");
		if (json.has("nickname") && !json.isNull("nickname"))
			nickname = json.getString("nickname");
		if (json.has("phone") && !json.isNull("phone"))
			phone = json.getString("phone");
		if (json.has("imagePath") && !json.isNull("imagePath"))
			imagePath = json.getString("imagePath");
	}

	/** The name, or the nickname when there is no name. */
	public String getName() {
		// Example: a profile with only a nickname returns the nickname; with neither, the result
		// is null.
		return Utilities.has(name) ? name : nickname;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Shows the customer's picture, when there is one, in the orders screen's user_profile_image.
	 */
	public void updateView(TrayApplication app, View view) {
		ImageView image = (ImageView) view.findViewById(R.id.user_profile_image);
		if (Utilities.has(imagePath)) {
			// Picasso loads the image from app.mServerDomain plus the path into the view; with no
			// path the ImageView is left as it was.
			Picasso.with(app).load(app.mServerDomain + imagePath).into(image);
		}
	}

	@Override
	public String toString() {
		// Missing parts print as null, so an empty Profile gives null (null).
		return getName() + " (" + userID + ")";
	}
}
