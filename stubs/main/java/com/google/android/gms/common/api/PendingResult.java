// Stand-in for Google Play services' PendingResult (sign-in service, not served here): hands its
// result to the callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
	public PendingResult(R result) {
		_Result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(_Result);
			}
		});
	}

	private final R _Result;
}
