/*
 * Parses a group of options from JSON, holding its limits and a list of Addition objects, and
 * serializes the group back through each option's own toJson. The constructor hands off to
 * constructOptionGroup, which checks the "multi_Select" value against the two type strings before
 * it builds any option. An option whose number fails to parse is dropped, while any other JSON
 * error aborts the whole group.
 */
package com.ixrobex.tray.lib;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdditionGroup {
    private static final String  TAG               = AdditionGroup.class.getSimpleName();

    /**
     * Compared with equals against the "multi_Select" value; these are the only two types accepted
     * when options are present.
     */
    public static String         MULTI_SELECT_TRUE = "0";
    public static String         MULTI_SELECT_FALSE = "1";

    private String               name              = null;
    private String               type;
    public int                   maxAdditions;
    public int                   minAdditions;
    public ArrayList<Addition> additions = null;
    private String               id                = null;
    private String               selection         = null;
    public AdditionGroup(JSONObject json) throws JSONException {
        constructOptionGroup(json);

    }

    private void constructOptionGroup(JSONObject json) throws JSONException {
        JSONArray optionsJSON;
        // getString throws JSONException when "multi_Select" is missing, so a group without it
        // cannot be built.
        this.type = json.getString("multi_Select");

        if(json.has("name")) {
            this.setName(json.getString("name"));
        }

        if(json.has("id")) {
            this.id = json.getString("id");
        }

        if(json.has("maxAdditions")) {
            String maxOptions = json.getString("maxAdditions");
            // Integer.parseInt is not guarded here, so a non-numeric value throws
            // NumberFormatException out of the constructor.
            if(Utilities.has(maxOptions))
                this.maxAdditions = Integer.parseInt(maxOptions);
        }
        
        // isNull is true for both a missing key and a JSON null, so in either case minAdditions
        // stays 0.
        if (!json.isNull("requiredMinimum")) { 
            this.minAdditions = json.getInt("requiredMinimum");
        }

        if(json.has("options")) {
            optionsJSON = json.getJSONArray("options");

            // The type is checked only when an "options" array exists; without one, any type is
            // kept and additions stays null.
            if(type.equals(MULTI_SELECT_TRUE) || type.equals(MULTI_SELECT_FALSE)) {
                additions = new ArrayList<Addition>();

                for(int i = 0; i < optionsJSON.length(); i++) {
                    try {
                        additions.add(new Addition(optionsJSON.getJSONObject(i), type));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                throw new JSONException("Invalid options group type");
            }
        }

    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if(has(id)) {
            json.put("optionGroupId", id);
        }

        // additions is an ArrayList, so the Object overload applies and an empty list still writes
        // "options": [].
        if(has(additions)) {

            JSONArray optionsJson = new JSONArray();
            for(Addition option : additions) {
                optionsJson.put(option.toJson());
            }

            json.put("options", optionsJson);
        }

        if(has(selection)) {
            json.put("selection", selection);
        }

        return json;
    }

    public boolean has(String field) {
        return field != null && !field.equals("");

    }

    public boolean has(Object obj) {
        return obj != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the live list, or null when the JSON had no "options" key.
     */
    public ArrayList<Addition> getAdditions() {
        return additions;
    }

    public int getMaxAdditions() {
        return maxAdditions;
    }

    public void setMaxAdditions(int maxAdditions) {
        this.maxAdditions = maxAdditions;
    }

}
