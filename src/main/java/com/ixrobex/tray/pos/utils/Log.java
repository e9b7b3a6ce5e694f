/*
 * Wraps android.util.Log so each level, with or without a Throwable, is written only when
 * Constants.DEBUG is true. It adds toast helpers that show text through TrayApplication and then
 * log it at verbose level.
 */
package com.ixrobex.tray.pos.utils;

import android.content.Context;
import android.widget.Toast;

import com.ixrobex.tray.pos.TrayApplication;

public class Log 
{
	/**
	 * A compile-time constant, so with DEBUG false each wrapper's body is a dead branch and
	 * nothing reaches the system log.
	 */
	static final boolean LOG = Constants.DEBUG;
    
	
	
	public static void i(String tag, String string) {
        if (LOG) android.util.Log.i(tag, string);
    }
	public static void e(String tag, String string) {
        if (LOG) android.util.Log.e(tag, string);
    }
	public static void d(String tag, String string) {
        if (LOG) android.util.Log.d(tag, string);
    }
	public static void v(String tag, String string) {
        if (LOG) android.util.Log.v(tag, string);
    }
	public static void w(String tag, String string) {
        if (LOG) android.util.Log.w(tag, string);
    }  
	
	public static void i(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.i(tag, string, e);
    }
	public static void e(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.e(tag, string, e);
    }
	public static void d(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.d(tag, string, e);
    }
	public static void v(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.v(tag, string, e);
    }
	public static void w(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.w(tag, string, e);
    }  

	
	public static void toast(Context cx, String tag, String text) {
        // The context's application object must be a TrayApplication, or this cast throws
        // ClassCastException.
        TrayApplication mApp = (TrayApplication) cx.getApplicationContext();
        mApp.makeText(text, Toast.LENGTH_SHORT);
        // The toast is shown regardless of LOG; only this verbose log line is gated.
        Log.v(tag, text);
    }
	public static void toastLong(Context cx, String tag, String text) {
        TrayApplication mApp = (TrayApplication) cx.getApplicationContext();
        mApp.makeText(text, Toast.LENGTH_LONG);
        Log.v(tag, text);
    }
	
}
