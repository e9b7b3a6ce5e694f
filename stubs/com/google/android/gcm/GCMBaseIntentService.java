/*
 * Stand-in for Google's GCM client class com.google.android.gcm.GCMBaseIntentService (gcm.jar),
 * which is not served. Written from what com.ixrobex.tray.pos.GCMIntentService needs; there is no
 * push service here, so whoever plays it (GCMRegistrar.register, a test, a run) starts the
 * service with the extras below.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * An IntentService that sorts what the push service hands over: an intent with a
 * "registration_id" extra is a registration (the id is kept by GCMRegistrar, then
 * onRegistered), "unregistered" an unregistration, "error" an error (onRecoverableError for
 * SERVICE_NOT_AVAILABLE, onError otherwise); anything else is a received push (onMessage, which
 * reads the "message" extra).
 */
public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMBaseIntentService";

	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private final String mSenderId;

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
		mSenderId = senderId;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/** Returns whether the failed operation should be retried; here nothing retries, so true is only advice. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/** Public so that a run or a test can hand an intent over directly, as the push service would. */
	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (regId != null) {
			Log.v(TAG, "registration for sender " + mSenderId + ": " + regId);
			GCMRegistrar.setRegistrationId(context, regId);
			onRegistered(context, regId);
		} else if (unregistered != null) {
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, unregistered);
		} else if (error != null) {
			if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				onRecoverableError(context, error);
			} else {
				onError(context, error);
			}
		} else {
			onMessage(context, intent);
		}
	}
}
