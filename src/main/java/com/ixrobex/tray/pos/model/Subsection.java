/*
 * Builds a named menu subsection and its items from JSON, passing saved selections through to each
 * Item, and serializes it back with toJson. Items that fail to parse are skipped, so one bad entry
 * does not lose the rest.
 */
package com.ixrobex.tray.pos.model;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subsection {
	
	private static final String TAG = "Subsection";
	
	public String name = null;
	public Boolean show = null;
	
	public ArrayList<Item> items = new ArrayList<Item>();

	public Subsection() {		
	}
	
	public Subsection(JSONObject subsectionJson, HashMap<String, JSONObject> savedSelections) throws JSONException {
		
		// show is false only when "show" is exactly "No"; a missing key or any other value, such
		// as "no", gives true.
		show = (subsectionJson.has("show") && subsectionJson.getString("show").equals("No")) ? false : true;
		
		if (subsectionJson.has("subsection_name"))
			name = subsectionJson.getString("subsection_name");

		if (subsectionJson.has("contents")) {
			
			JSONArray contents = subsectionJson.getJSONArray("contents");			
			
			Log.v(TAG, "Parsing " + name + " with " + contents.length() + " items");
			
			for (int k = 0; k < contents.length(); k++) {	
				
				JSONObject itemJson;
				Item item;
				// A JSON or number-format error in one item is printed and that entry skipped, so
				// the loop goes on with the next index.
				try {
					itemJson = contents.getJSONObject(k);
				    item = new Item(itemJson, savedSelections);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}

				// An item is kept only when item.has(item.getName()) returns true; otherwise it is
				// parsed but dropped.
				if (item.has(item.getName())) {
				    items.add(item);
				}
			}
		}
	}

	/**
	 * Keys whose values Utilities.has rejects are left out, and "contents" is written only when at
	 * least one item exists. Both branches return the same object.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (Utilities.has(name))
			json.put("subsection_name", name);
		if (Utilities.has(show))
			json.put("show", show);		
		if (items.size() > 0) {
			JSONArray itemsJson = new JSONArray();
			for (Item item : items)
				itemsJson.put(item.toJson());
			json.put("contents", itemsJson);
			return json;
		} else
			return json;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
