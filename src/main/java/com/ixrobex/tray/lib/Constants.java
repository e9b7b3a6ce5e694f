package com.ixrobex.tray.lib;

/**
 * FB_PICTURE ends with a slash, so callers append a path directly.
 */
public class Constants {

	//facebook images URL
    public static final String FB_PICTURE = "https://graph.facebook.com/";
}
