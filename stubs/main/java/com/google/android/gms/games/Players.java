// Stand-in for Google Play Games' Players API (sign-in service, not served here): answers the
// signed-in local player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class Players {
	public static class LoadPlayersResult {
		public PlayerBuffer getPlayers() {
			return new PlayerBuffer();
		}
	}

	public String getCurrentPlayerId(GoogleApiClient client) {
		return "local-player";
	}

	/**
	 * Works unconnected, unlike the real API.
	 */
	public Player getCurrentPlayer(GoogleApiClient client) {
		return new Player("Local Player");
	}

	public PendingResult<LoadPlayersResult> loadConnectedPlayers(GoogleApiClient client, boolean forceReload) {
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult());
	}
}
