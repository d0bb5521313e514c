// Stand-in for Google Play services' GoogleApiClient (sign-in service, not served here): connect
// signs in the local player and reports onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public static final int SIGN_IN_MODE_REQUIRED = 1;
	public static final int SIGN_IN_MODE_OPTIONAL = 2;

	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		public Builder(Context context) {
			_Client = new GoogleApiClient();
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			_Client._ConnectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return _Client;
		}

		private final GoogleApiClient _Client;
	}

	public void connect() {
		connect(SIGN_IN_MODE_OPTIONAL);
	}

	/**
	 * Unlike Play services, connect here ignores the sign-in mode and always succeeds on the main
	 * looper; failure listeners are never stored, so onConnectionFailed never fires.
	 */
	public void connect(int signInMode) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				_Connected = true;
				for(ConnectionCallbacks callbacks : _ConnectionCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		_Connected = false;
	}

	public boolean isConnected() {
		return _Connected;
	}

	private boolean _Connected;
	private final List<ConnectionCallbacks> _ConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
}
