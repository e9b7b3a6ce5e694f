/*
 * Stand-in for Google's GCM client class com.google.android.gcm.GCMBaseIntentService (gcm.jar),
 * which is not served. Written from what com.ixrobex.tray.pos.GCMIntentService needs; there is no
 * push service here, so GCMRegistrar.register, a test or a run starts the service with the
 * extras below.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * An intent with a "registration_id" extra is a registration (onRegistered), one with an "error"
 * extra an error (onError); anything else is a received push (onMessage, which reads the
 * "message" extra).
 */
public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMBaseIntentService";

	static final String EXTRA_REGISTRATION_ID = "registration_id";

	static final String EXTRA_ERROR = "error";

	private final String mSenderId;

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
		mSenderId = senderId;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/** Public so that a run or a test can hand an intent over directly, as the push service would. */
	@Override
	public void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Dispatch goes by extras alone, and onUnregistered and onRecoverableError are never
		// called; gcm.jar also reads the intent's action and handles unregistration and retryable
		// errors.
		String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		if (regId != null) {
			Log.v(TAG, "registration for sender " + mSenderId + ": " + regId);
			onRegistered(context, regId);
		} else if (intent.hasExtra(EXTRA_ERROR)) {
			onError(context, intent.getStringExtra(EXTRA_ERROR));
		} else {
			onMessage(context, intent);
		}
	}
}
