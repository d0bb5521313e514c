// Stand-in for Google Play Games' Achievements API (sign-in service, not served here): keeps the
// unlocked achievement ids.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class Achievements {
	public void unlock(GoogleApiClient client, String id) {
		_Unlocked.add(id);
	}

	/**
	 * Not in the real API.
	 */
	public List<String> getUnlocked() {
		return _Unlocked;
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	private final List<String> _Unlocked = new ArrayList<String>();
}
