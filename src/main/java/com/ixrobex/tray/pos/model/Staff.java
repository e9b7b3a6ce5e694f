/*
 * Turns a staff member's JSON record into fields and writes it back with toJSON. The wire field
 * "visible" is the reverse of the visible flag: 0 means visible and any other number means hidden,
 * so status holds the wire code and visible holds the flag. Delivery types are parsed as a list of
 * DeliveryTypes and written back in the same order. As a Comparator, any Staff instance can sort
 * others by name.
 */
package com.ixrobex.tray.pos.model;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Staff implements Comparator<Staff> {

    private String id;
    private String name;
    private boolean visible;
    /**
     * Wire code for visibility: 0 when visible, otherwise hidden. toJSON recomputes it from
     * visible, so a setVisible call is reflected on the next serialization.
     */
    private int status;

    private boolean isPickupAvailable;
    private boolean isDeliveredAvailable;
    public ArrayList<DeliveryTypes> deliveryTypes = new ArrayList<>();

    public Staff() {
    }

    /**
     * Only keys present in the object are read. Absent keys keep the defaults: false flags, null
     * id and name, visible false and an empty delivery list.
     */
    public Staff(JSONObject json) throws JSONException {
        if (json.has("delivery")) {
            // Only the exact string "true" sets the flag; "TRUE", "yes" or "1" leave it false.
            isDeliveredAvailable = json.getString("delivery").equals("true");
        }
        if (json.has("pickup")) {
            isPickupAvailable = json.getString("pickup").equals("true");
        }
        if (json.has("staffId")) {
            id = json.getString("staffId");
        }
        if (json.has("name")) {
            name = json.getString("name");
        }
        if (json.has("visible")) {
            // A non-numeric value throws NumberFormatException, which is not a JSONException, out
            // of the constructor. For example "0" gives visible true and "1" or "2" give false.
            status = Integer.parseInt(json.getString("visible"));
            if (status == 0) {
                visible = true;
            } else {
                visible = false;
            }
        }

        if (json.has("deliveryTypes")) {
            //noinspection ConstantConditions
            final JSONArray deliveryJSON = json.getJSONArray("deliveryTypes");

            // A fresh list replaces the field initializer's list, so the entries come only from
            // this array and keep its order.
            deliveryTypes = new ArrayList<>();

            for (int i = 0; i < deliveryJSON.length(); i++) {
                final JSONObject deliveryTypeJSON = deliveryJSON.getJSONObject(i);
                final DeliveryTypes deliveryType = new DeliveryTypes(deliveryTypeJSON);
                deliveryTypes.add(deliveryType);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPickupAvailable() {
        return isPickupAvailable;
    }

    public void setPickupAvailable(boolean isPickupAvailable) {
        this.isPickupAvailable = isPickupAvailable;
    }

    public boolean isDeliveredAvailable() {
        return isDeliveredAvailable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDeliveredAvailable(boolean isDeliveredAvailable) {
        this.isDeliveredAvailable = isDeliveredAvailable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<DeliveryTypes> getDeliveryTypes() {
        return deliveryTypes;
    }

    public void setDeliveryTypes(ArrayList<DeliveryTypes> deliveryTypes) {
        this.deliveryTypes = deliveryTypes;
    }

    /**
     * staffId is written only when set. The pickup and delivery flags are not written. For
     * example, visible true rewrites status to 0 and emits "visible": 0 as a number, whereas the
     * constructor reads it as a string.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        if (id != null) {
            json.put("staffId", id);
        }
        json.put("name", name);
        if (visible) {
            status = 0;
        } else {
            status = 1;
        }
        json.put("visible", status);

        JSONArray deliveryTypesJson = new JSONArray();
        for (DeliveryTypes deliveryType : deliveryTypes) {
            deliveryTypesJson.put(deliveryType.toJson());
        }
        json.put("deliveryTypes", deliveryTypesJson);

        return json;
    }

    @Override
    public int compare(Staff lhs, Staff rhs) {
        // Plain lexicographic, case-sensitive order of names; a Staff with a null name makes this
        // throw NullPointerException.
        return lhs.getName().compareTo(rhs.getName());
    }
}
