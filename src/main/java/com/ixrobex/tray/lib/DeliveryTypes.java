/*
 * Describes one delivery option parsed from a JSON object: identity fields, fees and tax, location
 * choices, past addresses and a list of DeliveryTips. Percent values are stored as whole numbers
 * and returned as fractions by their getters. The JSON constructor reads keys in a fixed order
 * inside one try block that catches only JSONException, so a JSON error stops parsing with earlier
 * fields set and later ones at their defaults, while a NumberFormatException escapes to the
 * caller. A four-argument constructor sets only index, status, name and id and leaves everything
 * else at its initial value.
 */
package com.ixrobex.tray.lib;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryTypes {
   
	public static final String TYPE_LIST = "Fixed List";
	public static final String TYPE_ROOM_NUMBER = "Room No.";
	public static final String TYPE_SEAT_NUMBER = "Seat Number";
	public static final String TYPE_BROWSE = "Browse";
	public static final String TYPE_TICKET_NUMBER = "Ticket Number";
	public static final String TYPE_ADDRESS = "Address";
	
	 private int      index;
     private String   status;
     private String   name;
     private String   id;
     
     private String   imagePath = null;
     /**
      * These hold whole percents and fixed amounts as parsed, and all of them default to 0.0.
      */
     private double userFeePercentage = 0.0, userFeeFixed = 0.0, venueFeePercentage = 0.0, venueFeeFixed = 0.0, venueTaxPercent = 0.0;
    
     private boolean  isCheckInRequired;
     private boolean  isGiftService;
    
     /**
      * Starts empty, so getLocations returns an empty list rather than null when "locationDetails"
      * is missing.
      */
     private ArrayList<String> locations = new ArrayList<String>();
     public ArrayList<String> pastAddresses;
     public String	      defaultLocation = null, defaultLocationType = null; 
     
     private JSONArray locationArray;
     private JSONArray tipsArray;
     /**
      * Filled in the order of the "tips" array, one DeliveryTips for each element.
      */
     private ArrayList<DeliveryTips> tipsList = new ArrayList<DeliveryTips>();
     private String locationType;
     
     private String address;
     private String locationDescription;
     private String email;
     
	 /**
	  * Leaves imagePath null, the fees at 0.0, the flags false and tipsList empty.
	  */
	 public DeliveryTypes(int index, String status, String name,String id) {
	      super();
	      this.index = index;
	      this.status = status;
	      this.name = name;
	      this.id = id;
	      
		}
  
	 /**
	  * Each key is read only when present; a missing key keeps the field's initial value.
	  */
	 public DeliveryTypes(String serverDomainUrl, JSONObject jsonDeliveryType) {
		 
	   try {
		   
		   if (jsonDeliveryType.has("index")) {
			   index = jsonDeliveryType.getInt("index");
	       }
		   
		   if (jsonDeliveryType.has("deliveryTypeMasterStatus")) {
			   status = jsonDeliveryType.getString("deliveryTypeMasterStatus");
	       }
		   
		   if (jsonDeliveryType.has("deliveryTypeMasterName")) {
			   name = jsonDeliveryType.getString("deliveryTypeMasterName");
	       }
		   
		   if (jsonDeliveryType.has("typeId")) {
			   id = jsonDeliveryType.getString("typeId");
	       }
		   
		   if (jsonDeliveryType.has("imagePath")) {
			   // Uses plain concatenation with no separator added: serverDomainUrl "S/" and
			   // imagePath "img/a.png" give "S/img/a.png", and hasImagePath becomes true.
			   this.setImagePath(serverDomainUrl + jsonDeliveryType.getString("imagePath"));
	       }
		   
		   if (jsonDeliveryType.has("locationDescription")) {
			   locationDescription = jsonDeliveryType.getString("locationDescription");
	       }
		   
		   if (jsonDeliveryType.has("email")) {
			   email = jsonDeliveryType.getString("email");
	       }
		   
		   if (jsonDeliveryType.has("isCheckInRequired")) {
			   isCheckInRequired = jsonDeliveryType.getBoolean("isCheckInRequired");
	       }
		   
		   // Any value other than "false" in any letter case, such as "0" or "no", counts as a
		   // gift service.
		   if (jsonDeliveryType.has("giftService")) {
		      if(jsonDeliveryType.getString("giftService").equalsIgnoreCase("false")){
		    	   isGiftService = false;
		       }
		      else{
		    	   isGiftService = true;
		       }
		   }
		   
		   // parseDouble can throw NumberFormatException, which the catch below does not handle,
		   // so a value like "abc" throws out of this constructor instead of being skipped.
		   if (jsonDeliveryType.has("userFeePercentage") && 
				    (!jsonDeliveryType.getString("userFeePercentage").equalsIgnoreCase("")) && !jsonDeliveryType.isNull("userFeePercentage")) {
					 userFeePercentage = Double.parseDouble(jsonDeliveryType.getString("userFeePercentage"));
		        	    
		    }
		   
		   if (jsonDeliveryType.has("userFeeFixed") && 
				    (!jsonDeliveryType.getString("userFeeFixed").equalsIgnoreCase("")) && !jsonDeliveryType.isNull("userFeeFixed")) {
					 userFeeFixed = Double.parseDouble(jsonDeliveryType.getString("userFeeFixed"));
		       
		    }
		   
		   if (jsonDeliveryType.has("venueFeePercentage") && 
				    (!jsonDeliveryType.getString("venueFeePercentage").equalsIgnoreCase("")) && !jsonDeliveryType.isNull("venueFeePercentage")) {
					 venueFeePercentage = Double.parseDouble(jsonDeliveryType.getString("venueFeePercentage"));
		        	    
		    }
		   
		   if (jsonDeliveryType.has("venueFeeFixed") && 
				    (!jsonDeliveryType.getString("venueFeeFixed").equalsIgnoreCase("")) && !jsonDeliveryType.isNull("venueFeeFixed")) {
					 venueFeeFixed = Double.parseDouble(jsonDeliveryType.getString("venueFeeFixed"));
		    }
		   
		   if (jsonDeliveryType.has("venueTaxPercent") && 
				    (!jsonDeliveryType.getString("venueTaxPercent").equalsIgnoreCase("")) && !jsonDeliveryType.isNull("venueTaxPercent")) {
					 venueTaxPercent = Double.parseDouble(jsonDeliveryType.getString("venueTaxPercent"));
		        	   
		    }
		   
		   if (jsonDeliveryType.has("locationName")&& jsonDeliveryType.getString("locationName")!=null) {
			   this.locationType = jsonDeliveryType.getString("locationName");
	       }
		   // Entries are appended to the existing list, each one read with getString.
		   if (jsonDeliveryType.has("locationDetails")) {
			 locationArray = jsonDeliveryType.getJSONArray("locationDetails");
			 
			 for(int i=0; i< locationArray.length() ; i++ ){
				 String location = locationArray.getString(i);
				 locations.add(location);
			  }
			 
			
			 } 
		   if(jsonDeliveryType.has("address")){
			   address = jsonDeliveryType.getString("address");
		   }
		   
		   // pastAddresses is created only here and stays null when the key is absent; each entry
		   // is read as a string.
		   if(jsonDeliveryType.has("pastLocations")) {
			 JSONArray jsonpastLocationArray = jsonDeliveryType.getJSONArray("pastLocations");
			 pastAddresses = new ArrayList<String>();
			 for(int i=0; i< jsonpastLocationArray.length() ; i++ ){
				 String pastLocation = jsonpastLocationArray.getString(i);
				 pastAddresses.add(pastLocation);
			  } 
		   }
		         // DeliveryTips handles its own errors, so a bad field inside a tip still adds an
		         // entry with default values. An element that is not a JSON object makes
		         // getJSONObject throw, which ends parsing at that point.
		         if (jsonDeliveryType.has("tips")) {
				 tipsArray = jsonDeliveryType.getJSONArray("tips");
				 
				 for(int j = 0; j < tipsArray.length(); j++){
					 JSONObject jsonDeliveryTips = tipsArray.getJSONObject(j);
					 
					 DeliveryTips deliveryTip = new DeliveryTips(jsonDeliveryTips);
					 
					 tipsList.add(deliveryTip);
				 }
				 } 
		   
		   
	    } catch (JSONException e) {
	    	e.printStackTrace();
		}	
		
	 }
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	/**
	 * True only after an "imagePath" key was parsed or setImagePath was given a non-null value.
	 */
	public boolean hasImagePath(){
		
	   return (imagePath != null);
	
	}
	public boolean isCheckInRequired() {
		return isCheckInRequired;
	}
	public void setCheckInRequired(boolean isCheckInRequired) {
		this.isCheckInRequired = isCheckInRequired;
	}
	/**
	 * Stored as a whole percent and returned as a fraction, so a parsed "12.5" gives 0.125; the
	 * venue fee and tax getters divide the same way.
	 */
	public double getUserFeePercentage() {
		return userFeePercentage/100;
	}
	public void setUserFeePercentage(double userFeePercentage) {
		this.userFeePercentage = userFeePercentage;
	}
	public double getUserFeeFixed() {
		return userFeeFixed;
	}
	public void setUserFeeFixed(double userFeeFixed) {
		this.userFeeFixed = userFeeFixed;
	}
	public double getVenueFeePercentage() {
		return venueFeePercentage/100;
	}
	public void setVenueFeePercentage(double venueFeePercentage) {
		this.venueFeePercentage = venueFeePercentage;
	}
	public double getVenueFeeFixed() {
		return venueFeeFixed;
	}
	public void setVenueFeeFixed(double venueFeeFixed) {
		this.venueFeeFixed = venueFeeFixed;
	}
	public double getVenueTaxPercent() {
		return venueTaxPercent/100;
	}
	public void setVenueTaxPercent(double venueTaxPercent) {
		this.venueTaxPercent = venueTaxPercent;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public ArrayList<String> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<String> locations) {
		this.locations = locations;
	}
	
	/**
	 * Backed by locationType, which the constructor fills from the "locationName" key.
	 */
	public String getLocationName() {
		return locationType;
	}

	public void setLocationName(String locationName) {
		this.locationType = locationName;
	}

	/**
	 * Returns the live list, which is empty, not null, when "tips" was absent.
	 */
	public ArrayList<DeliveryTips> getTipsList() {
		return tipsList;
	}

	public void setTipsList(ArrayList<DeliveryTips> tipsList) {
		this.tipsList = tipsList;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocationDescription() {
		return locationDescription;
	}

	public void setLocationDescription(String locationDescription) {
		this.locationDescription = locationDescription;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
    

	public boolean isGiftService() {
		return isGiftService;
	}
	public void setGiftService(boolean isGiftService) {
		this.isGiftService = isGiftService;
	}

	
}
