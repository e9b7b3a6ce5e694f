/*
 * Parses an item from menu or order JSON, optionally overlays a saved selection keyed by itemId,
 * and can write itself back in the selection form that this overlay reads. Prices arrive as text
 * and go through Utils.parseDouble, and an orderPrice given by the server overrides the computed
 * line total. Option choices live in the Addition objects inside optionGroups, so getOptionsText,
 * getOrderPrice and toJson all read the same selected flags that applySelection writes. The
 * separate selected field is only for list selection, as in ItemsListAdapter, and toJson never
 * writes it.
 */
package com.ixrobex.tray.pos.model;

import com.ixrobex.tray.lib.Addition;
import com.ixrobex.tray.lib.AdditionGroup;
import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.utils.Log;
import com.ixrobex.tray.pos.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A menu item (Subsection "contents") or an item of an order ("itemsList"), with its option groups.
 * savedSelections maps an itemId to a selection saved from toJson(), which is applied to the item.
 */
public class Item {

	private static final String TAG = "Item";

	public String itemId = null;
	public String name = null;
	public double price = 0.0;
	/**
	 * Boxed so that null can mean the server gave no total, in which case getOrderPrice computes
	 * one.
	 */
	public Double orderPrice = null;
	/**
	 * Stays 1 when the JSON has no "quantity".
	 */
	public int quantity = 1;
	public String category = null;
	public String categoryId = null;
	public String specialInstructions = null;
	public ArrayList<AdditionGroup> optionGroups = new ArrayList<AdditionGroup>();
	private boolean selected = false;

	public Item(JSONObject json, HashMap<String, JSONObject> savedSelections) throws JSONException, NumberFormatException {
		if (json.has("itemId"))
			itemId = json.getString("itemId");
		if (json.has("name"))
			name = json.getString("name");
		// getString also returns numbers as text, so both 4.5 and "4.5" reach parseDouble. A JSON
		// null or empty text leaves price at 0.0.
		if (json.has("price") && !json.isNull("price") && Utilities.has(json.getString("price")))
			price = Utils.parseDouble(json.getString("price"));
		if (json.has("orderPrice") && !json.isNull("orderPrice") && Utilities.has(json.getString("orderPrice")))
			orderPrice = Utils.parseDouble(json.getString("orderPrice"));
		if (json.has("quantity"))
			quantity = json.getInt("quantity");
		if (json.has("category") && !json.isNull("category"))
			category = json.getString("category");
		if (json.has("categoryId") && !json.isNull("categoryId"))
			categoryId = json.getString("categoryId");
		if (json.has("specialInstructions") && !json.isNull("specialInstructions"))
			specialInstructions = json.getString("specialInstructions");

		if (json.has("option_groups")) {
			JSONArray groups = json.getJSONArray("option_groups");
			for (int i = 0; i < groups.length(); i++) {
				optionGroups.add(new AdditionGroup(groups.getJSONObject(i)));
			}
		}

		// This runs after optionGroups are built because it sets flags on their options. An item
		// without an itemId is never overlaid.
		if (savedSelections != null && itemId != null && savedSelections.containsKey(itemId)) {
			applySelection(savedSelections.get(itemId));
		}
	}

	/**
	 * Restores quantity, special instructions and option choices saved from toJson().
	 */
	private void applySelection(JSONObject saved) throws JSONException {
		Log.v(TAG, "Applying saved selection to " + name);
		if (saved.has("quantity"))
			quantity = saved.getInt("quantity");
		if (saved.has("specialInstructions"))
			specialInstructions = saved.getString("specialInstructions");
		if (!saved.has("options"))
			return;
		JSONArray groups = saved.getJSONArray("options");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject savedGroup = groups.getJSONObject(i);
			for (AdditionGroup group : optionGroups) {
				// Groups are matched by the optionGroupId in each group's own toJson output.
				// optString gives "" for a missing id on either side.
				if (group.getAdditions() == null
						|| !savedGroup.optString("optionGroupId").equals(group.toJson().optString("optionGroupId"))) {
					continue;
				}
				JSONArray savedOptions = savedGroup.optJSONArray("options");
				for (Addition option : group.getAdditions()) {
					// Every option of a matched group is cleared first, so an option missing from
					// the saved list ends up unselected. Groups absent from the saved data keep
					// their loaded state.
					option.selected = false;
					for (int k = 0; savedOptions != null && k < savedOptions.length(); k++) {
						JSONObject savedOption = savedOptions.getJSONObject(k);
						// An option without an id is cleared and never set again.
						if (Utilities.has(option.id) && option.id.equals(savedOption.optString("optionId"))) {
							option.selected = savedOption.optBoolean("selected", false);
						}
					}
				}
			}
		}
	}

	/**
	 * The selection form of this item. Its option choices go under "options", so reading the
	 * output back as an item gives an item without option groups; as a saved selection it
	 * restores them.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (Utilities.has(itemId))
			json.put("itemId", itemId);
		if (Utilities.has(name))
			json.put("name", name);
		// Prices are written as text, the same form the constructor parses.
		json.put("price", Double.toString(price));
		json.put("quantity", quantity);
		// Always written, and computed when the server gave none.
		json.put("orderPrice", Double.toString(getOrderPrice()));
		if (Utilities.has(category))
			json.put("category", category);
		if (Utilities.has(categoryId))
			json.put("categoryId", categoryId);
		if (Utilities.has(specialInstructions))
			json.put("specialInstructions", specialInstructions);
		if (optionGroups.size() > 0) {
			JSONArray groups = new JSONArray();
			for (AdditionGroup group : optionGroups)
				groups.put(group.toJson());
			json.put("options", groups);
		}
		return json;
	}

	/**
	 * The selected options as text, e.g. "Large, Extra cheese", or "" when none.
	 */
	public String getOptionsText() {
		StringBuilder sb = new StringBuilder();
		for (AdditionGroup group : optionGroups) {
			if (group.getAdditions() == null)
				continue;
			for (Addition option : group.getAdditions()) {
				if (option.selected && Utilities.has(option.name)) {
					// The separator goes only between names, so a single choice gives just its
					// name.
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(option.name);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The line's total: the server's orderPrice when given, else (price + selected option
	 * prices) times quantity.
	 */
	public double getOrderPrice() {
		if (orderPrice != null)
			return orderPrice;
		// For example, price 4.00 with selected options at 0.50 and 1.00 gives 5.50 a unit, and
		// 11.00 for quantity 2.
		double unit = price;
		for (AdditionGroup group : optionGroups) {
			if (group.getAdditions() == null)
				continue;
			for (Addition option : group.getAdditions()) {
				if (option.selected)
					unit += option.price;
			}
		}
		return unit * quantity;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The same test as Utilities.has(String), available on an instance.
	 */
	public boolean has(String field) {
		return field != null && !field.equals("");
	}
}
