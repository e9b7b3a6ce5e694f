/*
 * Static helpers that keep no state of their own. The presence tests treat null, empty text, false
 * and zero as absent. The preference methods turn a string resource id into its text and use that
 * text as the key in the default shared preferences, so a reader and a writer must pass the same
 * id to reach the same value. Every writer calls commit(), so the value is stored before the call
 * returns. The dialog helpers only configure what they are given and never show anything.
 */
package com.ixrobex.tray.lib;

import java.util.Locale;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Static helpers shared by the app: presence checks, money text, network check, preferences
 * (default shared preferences, keyed by the text of a string resource) and dialog setup.
 */
public class Utilities {

	/* ********************************************************************
	 * Presence checks: null, empty or zero is absent.
	 * ********************************************************************/

	public static boolean has(String field) {
		// Only the exact empty string is absent; text such as " " counts as present.
		return field != null && !field.equals("");
	}

	public static boolean has(boolean field) {
		return field;
	}

	public static boolean has(Boolean field) {
		return field != null && field.booleanValue();
	}

	/**
	 * The comparison is exact, so 0.0 and -0.0 are absent while 0.001 is present.
	 */
	public static boolean has(double field) {
		return field != 0;
	}

	public static boolean has(Double field) {
		return field != null && field.doubleValue() != 0;
	}

	public static boolean has(Integer field) {
		return field != null && field.intValue() != 0;
	}

	/**
	 * Dispatches on the runtime type. Any Number, whether Integer, Long or Double, is compared
	 * through doubleValue, so Long 0 and Double 0.0 both give false. Any other non-null object,
	 * even an empty collection, counts as present.
	 */
	public static boolean has(Object obj) {
		if (obj instanceof String)
			return has((String) obj);
		if (obj instanceof Boolean)
			return has((Boolean) obj);
		if (obj instanceof Number)
			return ((Number) obj).doubleValue() != 0;
		return obj != null;
	}

	/** Money text with two decimals, e.g. 12.5 -> "12.50". */
	public static String format(double amount) {
		// Locale.US keeps the decimal separator a dot on devices whose locale uses a comma, e.g. 3
		// gives "3.00".
		return String.format(Locale.US, "%.2f", amount);
	}

	/** True when a network connection is up. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which is why null is tested
		// before isConnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/* ********************************************************************
	 * Preferences, keyed by context.getString(resId).
	 * ********************************************************************/

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String loadPref(Context context, int resId, String defValue) {
		// A key that was never stored returns defValue.
		return prefs(context).getString(context.getString(resId), defValue);
	}

	public static boolean loadPref(Context context, int resId, boolean defValue) {
		return prefs(context).getBoolean(context.getString(resId), defValue);
	}

	public static void savePref(Context context, int resId, String value) {
		// commit() writes synchronously, so a loadPref right after this call sees the new value.
		prefs(context).edit().putString(context.getString(resId), value).commit();
	}

	public static void savePref(Context context, int resId, boolean value) {
		prefs(context).edit().putBoolean(context.getString(resId), value).commit();
	}

	public static void removePref(Context context, int resId) {
		// Removing a key makes later loadPref calls return their defValue.
		prefs(context).edit().remove(context.getString(resId)).commit();
	}

	/** Clears the preference (same as removePref). */
	public static void clearPref(Context context, int resId) {
		removePref(context, resId);
	}

	/* ********************************************************************
	 * Dialogs and views
	 * ********************************************************************/

	/** A spinner dialog with the message, not yet shown. */
	public static ProgressDialog progressDialog(Context context, String message) {
		// The caller decides when to show and dismiss the dialog.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * Keeps the keyboard from popping up: the view focusHolderId under root takes the focus
	 * instead of the first text field.
	 */
	public static void noFocus(Activity activity, View root, int focusHolderId) {
		// ALWAYS_HIDDEN stops the window from opening the keyboard on its own, and the explicit
		// hide at the end also closes a keyboard that is already up.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		View holder = root.findViewById(focusHolderId);
		// Making the holder focusable, including in touch mode, is what lets requestFocus move
		// focus onto a plain view and away from the first text field.
		holder.setFocusable(true);
		holder.setFocusableInTouchMode(true);
		holder.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
	}

	/** Sizes the dialog's window: 90% of the screen's width, height to fit its content. */
	public static void setDefaultParams(Dialog dialog) {
		Window window = dialog.getWindow();
		DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Copying the window's current attributes keeps everything else it had, so only the width
		// and height change.
		params.copyFrom(window.getAttributes());
		// For example, a screen 1080 pixels wide gives a window 972 pixels wide.
		params.width = (int) (metrics.widthPixels * 0.9f);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}
}
