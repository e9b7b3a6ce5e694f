/*
 * Holds one payment parsed from server JSON: the base-and-tax amount, its tip, a type code, and
 * the payer and card details. Order sums these through getBaseAndTaxAmount and getTip and tells
 * cash from card by the type field.
 */
package com.ixrobex.tray.pos.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment of an order or tab: amount is the base-and-tax part, tip the tip on top of it.
 */
public class Payment {

	/**
	 * Order.paymentSum compares type against these two codes; any other code, such as the default
	 * 0, is counted only in Order's all-type sums.
	 */
	public static final int TYPE_CASH = 1;
	public static final int TYPE_CARD = 2;

	public double amount = 0.0;
	public double tip = 0.0;
	/** 1 cash, 2 credit card, anything else other. */
	public int type = 0;
	public boolean printReceipt = false;

	private String firstName;
	private String lastName;
	private String redactedCardNumber;
	private String signaturePath;

	/**
	 * Keys: "amount" and "tip" (numbers or numeric text), "type" (1 cash, 2 card),
	 * "firstName", "lastName", "redactedCardNumber", "signaturePath" (server path of the signature
	 * image) and "printReceipt" (boolean). Missing keys leave 0, false or null.
	 */
	public Payment(JSONObject json) throws JSONException {
		if (json.has("amount") && !json.isNull("amount"))
			amount = json.getDouble("amount");
		if (json.has("tip") && !json.isNull("tip"))
			tip = json.getDouble("tip");
		if (json.has("type") && !json.isNull("type"))
			type = json.getInt("type");
		if (json.has("firstName") && !json.isNull("firstName"))
			firstName = json.getString("firstName");
		if (json.has("lastName") && !json.isNull("lastName"))
			lastName = json.getString("lastName");
		if (json.has("redactedCardNumber") && !json.isNull("redactedCardNumber"))
			redactedCardNumber = json.getString("redactedCardNumber");
		if (json.has("signaturePath") && !json.isNull("signaturePath"))
			signaturePath = json.getString("signaturePath");
		if (json.has("printReceipt"))
			printReceipt = json.getBoolean("printReceipt");
	}

	public double getBaseAndTaxAmount() {
		return amount;
	}

	public double getTip() {
		return tip;
	}

	/**
	 * Example: amount 20.00 and tip 3.00 give 23.00; Order's getTotalPaymentAmount reaches the
	 * same sum over all payments by adding amounts and tips separately.
	 */
	public double getTotalAmount() {
		return amount + tip;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getRedactedCardNumber() {
		return redactedCardNumber;
	}

	public String getSignaturePath() {
		return signaturePath;
	}
}
