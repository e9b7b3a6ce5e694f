/*
 * Stand-in for Google's GCM client class com.google.android.gcm.GCMRegistrar (gcm.jar), which is
 * not served. Only the members the app calls (TrayApplication, GCMIntentService). No push service
 * exists here: register() makes a local id and hands it to the app's GCMIntentService as a
 * registration, as the service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stores the id alone; gcm.jar's registrar also stores the app version with it and treats the
 * stored id as missing after an app update.
 */
public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFS = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Nothing to check here: the stand-in needs no Google services. */
	public static void checkDevice(Context context) {
		Log.v(TAG, "checkDevice: stand-in, nothing to check");
	}

	/** Nothing to check here: the stand-in needs no manifest entries beyond the service. */
	public static void checkManifest(Context context) {
		Log.v(TAG, "checkManifest: stand-in, nothing to check");
	}

	/** The registration id kept in preferences, or "" when none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Makes a local registration id, keeps it, and starts <package>.GCMIntentService with it as
	 * a registration ("registration_id" extra).
	 */
	public static void register(Context context, String senderIds) {
		String regId = "local-" + UUID.randomUUID().toString();
		Log.v(TAG, "register(" + senderIds + "): local id " + regId);
		setRegistrationId(context, regId);
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	/** Whether the app told the push server about this id; never set here, so false by default. */
	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	private static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
