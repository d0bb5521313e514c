// Stand-in for Google Play Games' Player (sign-in service, not served here).
package com.google.android.gms.games;

public class Player {
	Player(String displayName) {
		_DisplayName = displayName;
	}

	public String getDisplayName() {
		return _DisplayName;
	}

	private final String _DisplayName;
}
