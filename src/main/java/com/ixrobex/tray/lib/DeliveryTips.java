/*
 * Reads tip amounts, order fees, an order minimum and default-tip flags from one JSON object into
 * doubles and booleans, then exposes them through getters and setters. Parsing runs in a fixed
 * order inside one try block, so the first failure leaves that field and every field after it at
 * its default.
 */
package com.ixrobex.tray.lib;

import java.io.Serializable;

import org.json.JSONObject;

public class DeliveryTips implements Serializable {
   
	 /**
	  * Each tip level stays 0.0 unless its key holds a non-empty, non-null numeric string.
	  */
	 private double   tipLow = 0.0, tipMedium = 0.0, tipHigh = 0.0;
	 private boolean  isTipLowDefault, isTipMediumDefault, isTipHighDefault;
	 private double   orderFeeFixed = 0.0, orderFeePercentage = 0.0;
	 private double   orderMinimum = 0.0;
	 
	    
	 public DeliveryTips(JSONObject jsonDeliveryTips) {
	   // Catches every exception, including a NumberFormatException or a null argument, so
	   // construction never fails. For example, "orderFeeFixed":"x" leaves orderFeeFixed,
	   // orderMinimum, orderFeePercentage and all three default flags at 0.0 or false, while the
	   // tips already read are kept.
	   try {
		    
		   // An empty string is skipped because parseDouble would throw on it, and that would
		   // abandon every later field.
		   if (jsonDeliveryTips.has("tip_low") && 
			   (!jsonDeliveryTips.getString("tip_low").equalsIgnoreCase("")) && !jsonDeliveryTips.isNull("tip_low")) {
			   tipLow = Double.parseDouble(jsonDeliveryTips.getString("tip_low"));
	       }
		   if (jsonDeliveryTips.has("tip_medium") && 
		    (!jsonDeliveryTips.getString("tip_medium").equalsIgnoreCase("")) && !jsonDeliveryTips.isNull("tip_medium")) {
	    	   tipMedium = Double.parseDouble(jsonDeliveryTips.getString("tip_medium"));
	       }
		   if (jsonDeliveryTips.has("tip_high") && 
		    (!jsonDeliveryTips.getString("tip_high").equalsIgnoreCase("")) && !jsonDeliveryTips.isNull("tip_high")) {
			   tipHigh = Double.parseDouble(jsonDeliveryTips.getString("tip_high"));
        	    
	       }
		   
		   if (jsonDeliveryTips.has("orderFeeFixed") && 
				    (!jsonDeliveryTips.getString("orderFeeFixed").equalsIgnoreCase("")) && !jsonDeliveryTips.isNull("orderFeeFixed")) {
					   orderFeeFixed = Double.parseDouble(jsonDeliveryTips.getString("orderFeeFixed"));
		        	    
		    }
		   if (jsonDeliveryTips.has("orderMinimum") && 
				    (!jsonDeliveryTips.getString("orderMinimum").equalsIgnoreCase("")) && !jsonDeliveryTips.isNull("orderMinimum")) {
					   orderMinimum = Double.parseDouble(jsonDeliveryTips.getString("orderMinimum"));
		        	    
		    }
		     
		   if (jsonDeliveryTips.has("orderFeePercentage") && 
				    (!jsonDeliveryTips.getString("orderFeePercentage").equalsIgnoreCase("")) && !jsonDeliveryTips.isNull("orderFeePercentage")) {
					   orderFeePercentage = Double.parseDouble(jsonDeliveryTips.getString("orderFeePercentage"));
		        	   
		    }
		   
		   
		   // getBoolean throws when the value cannot be read as a boolean, which jumps to the
		   // catch and leaves the remaining flags false.
		   if (jsonDeliveryTips.has("tip_low_default")) {
			   isTipLowDefault = jsonDeliveryTips.getBoolean("tip_low_default");
	       }
		   
		   if (jsonDeliveryTips.has("tip_medium_default")) {
			   isTipMediumDefault = jsonDeliveryTips.getBoolean("tip_medium_default");
	       }
		   
		   if (jsonDeliveryTips.has("tip_high_default")) {
			   isTipHighDefault = jsonDeliveryTips.getBoolean("tip_high_default");
	       }
		   
	    } catch (Exception e) {
	    	e.printStackTrace();
		}	
     
		
	 }   

	public double getTipLow() {
		return tipLow;
	}

	public void setTipLow(double tipLow) {
		this.tipLow = tipLow;
	}

	public double getTipMedium() {
		return tipMedium;
	}

	public void setTipMedium(double tipMedium) {
		this.tipMedium = tipMedium;
	}

	public double getTipHigh() {
		return tipHigh;
	}

	public void setTipHigh(double tipHigh) {
		this.tipHigh = tipHigh;
	}

	

	public double getOrderFeeFixed() {
		return orderFeeFixed;
	}

	public void setOrderFeeFixed(double orderFeeFixed) {
		this.orderFeeFixed = orderFeeFixed;
	}

	public double getOrderFeePercentage() {
		
		return orderFeePercentage/100; //stored as a whole percent (10 = 10%), returned as a fraction
	}

	/**
	 * Takes a whole percent, matching what the constructor stores: setting 15 makes
	 * getOrderFeePercentage return 0.15.
	 */
	public void setOrderFeePercentage(double orderFeePercentage) {
		this.orderFeePercentage = orderFeePercentage;
	}

	public boolean isTipLowDefault() {
		return isTipLowDefault;
	}

	public void setTipLowDefault(boolean isTipLowDefault) {
		this.isTipLowDefault = isTipLowDefault;
	}

	public boolean isTipMediumDefault() {
		return isTipMediumDefault;
	}

	public void setTipMediumDefault(boolean isTipMediumDefault) {
		this.isTipMediumDefault = isTipMediumDefault;
	}

	public boolean isTipHighDefault() {
		return isTipHighDefault;
	}

	/**
	 * Holds whatever orderMinimum parsed to, or 0.0 when the key was absent, empty or never
	 * reached.
	 */
	public double getOrderMinimum() {
		return orderMinimum;
	}

	public void setOrderMinimum(double orderMinimum) {
		this.orderMinimum = orderMinimum;
	}

	public void setTipHighDefault(boolean isTipHighDefault) {
		this.isTipHighDefault = isTipHighDefault;
	}
     

}
