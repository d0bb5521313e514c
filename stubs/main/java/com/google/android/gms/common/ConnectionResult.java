// Stand-in for Google Play services' ConnectionResult (sign-in service, not served here): an error
// code and, where it has one, the PendingIntent that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	public ConnectionResult(int errorCode, PendingIntent resolution) {
		_ErrorCode = errorCode;
		_Resolution = resolution;
	}

	public int getErrorCode() {
		return _ErrorCode;
	}

	public boolean hasResolution() {
		return _Resolution != null;
	}

	/**
	 * Throws without resolution; the real class just returns.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startIntentSenderForResult(_Resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}

	private final int _ErrorCode;
	private final PendingIntent _Resolution;
}
