/*
 * Holds app-wide constants (intervals, timeouts, retry counts, a notification id, and the
 * broadcast action and extra key for UI messages) plus one helper that sends that broadcast.
 */
package com.ixrobex.tray.pos.utils;

import android.content.Context;
import android.content.Intent;

public class Constants {
    
    public static final int DEVICE_Type = 0;
    /**
     * Log.LOG copies this flag, so while it is false every wrapper in Log writes nothing.
     */
    public static final boolean DEBUG = false;
    /**
     * Interval and delay values here are in milliseconds, e.g. 43 * 1000 = 43,000 ms.
     */
    public static final long heartbeatFrequency = 43 * 1000;
    public static final long monitorFrequency = 2 * 1000;
    public static final long spoolerPrinterIpAddressUpdateFrequency = 123 * 1000;
    public static final long spoolerPrinterCheckFrequency = 81 * 1000;
    public static final long updateStaffFrequency = 360 * 1000;
    public static final long wifiCheckFrequency = 480 * 1000;
   
    
    public static final int openPortRetries = 3;
    
    public static final long defaultUpdateDelay = 25 * 1000;
    public static final long failureSpeedup = 20;
    public static final long shortUpdateDelay = 500;
    public static final long orderTimersUpdateFrequency = 60000;

    
    public static final String FB_PICTURE = "https://graph.facebook.com/";
    public static final int signFipperInterval = 6000;
    public static final int screenTimeout = 60000;
    
    
    /**
     * Derived from defaultUpdateDelay: 25,000 * 13 = 325,000 ms, so changing that delay also
     * changes this frequency.
     */
    public static final long orderUpdateFrequency = defaultUpdateDelay * 13;
    /**
     * 1,208,000 ms, about 20 minutes.
     */
    public static final long updatePrintersFrequency = 1208000L;

    public static final int printRetries = 3;
    /**
     * An int, unlike the long intervals above: 90 * 1000 = 90,000 ms.
     */
    public static final int printerSocketTimeout = 90*1000;
    public static final int retryDelay = 30 * 1000;
    public static final int statusRetries = 3;
    
    public static final int monitorServiceNotificationId = 4254;
    
    public static final String DISPLAY_MESSAGE_ACTION = "com.ixrobex.tray.pos.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";
    

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read the text under
        // EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
    
}
