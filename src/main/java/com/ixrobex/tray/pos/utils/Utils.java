/*
 * Reads device settings stored through Utilities: which personality the device is configured as
 * and whether it is an observer. It also opens WebViewActivity for a given file and parses doubles
 * with a locale fallback. Each personality check loads the stored type string and compares it with
 * a string resource.
 */
package com.ixrobex.tray.pos.utils;

import android.content.Context;
import android.content.Intent;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.WebViewActivity;

import java.text.NumberFormat;
import java.util.Locale;

public class Utils {
	private static final String TAG = "Utils";
    
	public static boolean isPersonalityExpress(Context c) {
	    // With no saved personality the type is null, and equals(null) is false, so every
	    // isPersonality check returns false.
	    String type = Utilities.loadPref(c, 
	    		R.string.config_personality_type, null);
	    
	        String r_express = c.getResources().getString(
	                R.string.config_personality_express); 
	        return r_express.equals(type); 
	}
	
	public static boolean isPersonalityPOS(Context c) {
		String type = Utilities.loadPref(c, 
				R.string.config_personality_type, null);
		String r_pos = c.getResources().getString(
				R.string.config_personality_pos); 
		return r_pos.equals(type);
	}
	
	public static boolean isPersonalitySign(Context c) {
        String type = Utilities.loadPref(c, 
                R.string.config_personality_type, null);
        String r_sign = c.getResources().getString(
                R.string.config_personality_sign); 
        return r_sign.equals(type);
    }
	
	public static boolean isPersonalityMonitor(Context c) {
        String type = Utilities.loadPref(c, 
                R.string.config_personality_type, null);
        String r_monitor = c.getResources().getString(
                R.string.config_personality_monitor); 
        return r_monitor.equals(type);
    }
	
	public static boolean isPersonalityConsole(Context c) {
        String type = Utilities.loadPref(c, 
                R.string.config_personality_type, null);
        String r_console = c.getResources().getString(
                R.string.config_personality_console); 
        return r_console.equals(type);
    }
	
	public static void setDeviceObserver(Context c, boolean observer)
	{
		Log.w(TAG,"Setting device observer flag to: " + observer);
		// Stored under config_device_observer; isDeviceObserver reads it back with false as the
		// default when nothing was saved.
		Utilities.savePref(c, R.string.config_device_observer, observer);
	}
	
	public static boolean isDeviceObserver(Context c)
	{
		return Utilities.loadPref(c,  R.string.config_device_observer, false);
	}
	
    public static void loadHTMLFile(Context c, String fileName) {
        Intent intent = new Intent(c, WebViewActivity.class);
        // WebViewActivity receives the file name under the "link" extra key.
        intent.putExtra("link", fileName);
        c.startActivity(intent);
    }
    
    /**
     * Tries Double.parseDouble first, which accepts only a dot as the decimal separator. On
     * failure it parses with the default locale's NumberFormat. For example, "3,5" fails the first
     * parse and, in a locale with comma decimals, yields 3.5.
     */
    public static Double parseDouble(String d)throws NumberFormatException {
		Double r = 0.0;
    	try {
    		r = Double.parseDouble(d);
    		// Returning inside the try means the return below is reached only through the locale
    		// fallback.
    		return r;
    	} catch (Exception e) {
    		// Fall back to the default locale's number format
    		try {
    			r = NumberFormat.getNumberInstance(Locale.getDefault()).parse(d).doubleValue();
    		} catch (Exception e2) {
    			Log.e(TAG, "Format exception parsing double " + d);
    			// Callers see only a NumberFormatException naming the input; both underlying
    			// exceptions are not attached.
    			throw new NumberFormatException("Exception parsing double " + d);
    		}
    	}
		return r;
    }
}
