/*
 * Builds one selectable option from a JSON object and turns it back into a smaller JSON object for
 * sending. Each known key is read only when present, so a missing key leaves the field at its Java
 * default. toJson picks among the has overloads by the static type of each field, so zero, false,
 * null and empty values are left out of its output.
 */
package com.ixrobex.tray.lib;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class Addition {
    public String               id;
    public String               name;
    public String               specials;
    public double               price;

    public String               description;

    public boolean              selected;
    public boolean              status                 = false;
    public boolean              defaultAvailability    = false;                              //0 means "Default" availability; such an option is preselected
    public View                 mView                  = null;

    Addition(JSONObject json, String multi_select) throws JSONException, NumberFormatException {
        if(json.has("id")) {
            this.id = json.getString("id");
        }

        if(json.has("name")) {
            this.name = json.getString("name");
        }

        if(json.has("specials")) {
            this.specials = json.getString("specials");
        }

        /**
         * You can have price set to 0, however, if it is NULL or an Empty String, then it must be skipped.
         */
        if(json.has("price") && (!json.getString("price").equalsIgnoreCase("") && !json.isNull("price"))) {
            // A value such as "abc" makes parseDouble throw NumberFormatException out of this
            // constructor, and AdditionGroup catches it and drops the option.
            this.price = Double.parseDouble(json.getString("price"));
        }

        if(json.has("selected")) {
            this.selected = json.getBoolean("selected");
        }

        // Any value other than 0 leaves both flags as they already were. A value of 0 sets
        // selected to true even when "selected" was false.
        if(json.has("defaultAvailablity")) {
            int defaultAvailablity = json.getInt("defaultAvailablity");

            if(defaultAvailablity == 0) {
                this.defaultAvailability = true;
                this.selected = true;
            }
        }
    }

    /**
     * Writes only price, selected and id, with id under "optionId". For example, id "7", price 2.5
     * and selected true give {"price":"2.5","selected":true,"optionId":"7"}, while a price of 0.0
     * or selected false drops that key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if(has(price)) {
            json.put("price", Double.toString(price));
        }

        if(has(selected)) {
            json.put("selected", (selected));
        }

        if(has(id)) {
            json.put("optionId", id);
        }

        return json;
    }

    public boolean has(String field) {
        return field != null && !field.equals("");

    }

    /**
     * Treats a parsed price of 0 the same as a missing one.
     */
    public boolean has(double field) {
        return field != 0;

    }

    public boolean has(boolean field) {
        return field;

    }

    public boolean has(Object obj) {
        return obj != null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isDefaultAvailability() {
        return defaultAvailability;
    }

    public void setDefaultAvailability(boolean defaultAvailability) {
        this.defaultAvailability = defaultAvailability;
    }

}
