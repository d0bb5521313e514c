package com.dravilix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Resolves Google Play Games connection failures for GooglePlay.
 */
public class BaseGameUtils {
	/**
	 * Starts the failure's resolution for result and answers true; without one, shows the message
	 * and answers false. A resolution that cannot start reconnects the client instead.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String errorMessage) {
		if(result.hasResolution()) {
			try {
				// True means the outcome arrives later through onActivityResult with requestCode.
				result.startResolutionForResult(activity, requestCode);
				return true;
			}
			catch(IntentSender.SendIntentException exception) {
				// The caller still gets false, even though a reconnect has been started.
				client.connect();
				return false;
			}
		}

		// A null listener on OK just dismisses the dialog.
		new AlertDialog.Builder(activity).setMessage(errorMessage).setNeutralButton(android.R.string.ok, null).show();
		return false;
	}
}
