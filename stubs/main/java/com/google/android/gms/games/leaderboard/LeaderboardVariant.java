// Stand-in for Google Play Games' LeaderboardVariant constants (sign-in service, not served here).
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
	public static final int TIME_SPAN_ALL_TIME = 2;
	public static final int COLLECTION_SOCIAL = 1;
}
