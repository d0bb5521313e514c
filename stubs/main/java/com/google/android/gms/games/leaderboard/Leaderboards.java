// Stand-in for Google Play Games' Leaderboards API (sign-in service, not served here): keeps the
// submitted scores and answers the top ones from them.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
	public static class LoadScoresResult {
		LoadScoresResult(List<Long> scores) {
			_Scores = scores;
		}

		public List<Long> getScores() {
			return _Scores;
		}

		private final List<Long> _Scores;
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		if(!_Scores.containsKey(leaderboardId)) {
			_Scores.put(leaderboardId, new ArrayList<Long>());
		}
		_Scores.get(leaderboardId).add(score);
	}

	/**
	 * Unlike Play Games, which keeps each player's best score per time span and collection, this
	 * stub ignores span, collection and reload and ranks every submitted score, highest first.
	 */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
		List<Long> scores = new ArrayList<Long>();
		if(_Scores.containsKey(leaderboardId)) {
			scores.addAll(_Scores.get(leaderboardId));
		}
		Collections.sort(scores, Collections.reverseOrder());
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(scores.subList(0, Math.min(maxResults, scores.size()))));
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	private final Map<String, List<Long>> _Scores = new HashMap<String, List<Long>>();
}
