// Stand-in for Google Play services' OAuth Scope (sign-in service, not served here).
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String uri) {
		_Uri = uri;
	}

	@Override
	public String toString() {
		return _Uri;
	}

	private final String _Uri;
}
