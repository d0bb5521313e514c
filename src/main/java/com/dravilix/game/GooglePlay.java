/*
 * Wraps a GoogleApiClient for Play Games sign-in, achievements and leaderboards, tracking
 * connection state in _Connected, which the submit and show methods check before acting.
 * start(silent) decides whether to connect: silent attempts are allowed for the first three tries,
 * or at any time once a sign-in has succeeded, both remembered in the activity's private
 * preferences. A connection failure starts one resolution at a time through BaseGameUtils, guarded
 * by _ResolvingConnectionFailure, and activityResult reconnects on RESULT_OK. onConnected notifies
 * the SignInListener and records the success.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class GooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public interface SignInListener {
		public void googlePlaySignInComplete(GooglePlay googlePlay);
	}
	
	// Note: Return values for requestCode
	final static int RC_SIGN_IN = 9001;
	/**
	 * RC_SIGN_IN is the request code handed to BaseGameUtils for resolution; the leaderboard and
	 * achievement screens share RC_LEADERBOARD_UI.
	 */
	private final static int RC_LEADERBOARD_UI = 9002;
	
	public GooglePlay(Activity activity) {
		super();

		_Activity = activity;
		_Connected = false;
		_ResolvingConnectionFailure = false;
		
		// Create the Google API Client with access to Games
		_GoogleApiClient = new GoogleApiClient.Builder(_Activity)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
            .build();
	}

	public void setSignInListener(SignInListener listener) {
		_SignInListener = listener;
	}
	
	public boolean isAuthenticated() {
		return _Connected;
	}
	
	/**
	 * A missing key or a preferences error both count as never signed in.
	 */
	private boolean hasSignedIn() {
		boolean signedIn = false;
		try {
			SharedPreferences preferences = _Activity.getPreferences(Activity.MODE_PRIVATE);
			signedIn = preferences.getBoolean("google-play-signed-in", false);
		} catch(Exception exception) {
			Log.e("game", exception.getLocalizedMessage());
		}
		return signedIn;
	}	
	
	public String getPlayerId() {
		return _GoogleApiClient.isConnected() ? Games.Players.getCurrentPlayerId(_GoogleApiClient) : null;
	}
	
	public String getPlayerName() {
		return _GoogleApiClient.isConnected() ? Games.Players.getCurrentPlayer(_GoogleApiClient).getDisplayName() : null;
	}

	/**
	 * Counts 0, 1 and 2 pass, so a fresh install gets three silent attempts; once the count
	 * reaches 3 this returns false, and a read error also returns false.
	 */
	private boolean canSignInSilent() {
		boolean canSignIn = false;
		try {
			SharedPreferences preferences = _Activity.getPreferences(Activity.MODE_PRIVATE);
			int count = preferences.getInt("google-play-sign-in-count", 0);
			canSignIn = (count < 3);
		} catch(Exception exception) {
			Log.e("game", exception.getLocalizedMessage());
		}
		return canSignIn;
	}
	
	private void incrementSilentSignInCount() {
		try {
			SharedPreferences preferences = _Activity.getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Read-modify-write of the stored count; commit writes synchronously before returning.
			editor.putInt("google-play-sign-in-count", preferences.getInt("google-play-sign-in-count", 0) + 1);
			editor.commit();
		} catch(Exception exception) {
			Log.e("game", exception.getLocalizedMessage());
		}
	}

	private void recordSuccessfulSignIn() {
		try {
			SharedPreferences preferences = _Activity.getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("google-play-signed-in", true);
			editor.commit();
		} catch(Exception exception) {
			Log.e("game", exception.getLocalizedMessage());
		}
	}
	
	public void start(boolean silent) {		
		if(silent) {
			// Once any sign-in has succeeded, silent starts always proceed and still bump the
			// count; without one, the fourth silent start returns here without connecting.
			if(canSignInSilent() || hasSignedIn()) {
				incrementSilentSignInCount();
			}
			else {
				return;
			}
		}
		
		if(!silent) {
			// An explicit start passes SIGN_IN_MODE_REQUIRED, while a silent one uses the client's
			// default connect.
			_GoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_REQUIRED);
		}
		else {
			_GoogleApiClient.connect();
		}
	}
	
	public void stop() {
		_GoogleApiClient.disconnect();
	}
	
	public void activityResult(int requestCode, int responseCode, Intent intent) {
		// Cleared whatever the outcome, so a later failure can start a new resolution; the request
		// code is not checked, so any forwarded RESULT_OK triggers a reconnect.
		_ResolvingConnectionFailure = false;
		
		if (responseCode == Activity.RESULT_OK) {
			_GoogleApiClient.connect();
		}
	}
	
	public void unlockAchievement(String id, double percentComplete) {
		// Only an exact 1 unlocks; fractional progress such as 0.5 is dropped, and so is any call
		// while disconnected.
		if(_Connected && percentComplete == 1) {
			Games.Achievements.unlock(_GoogleApiClient, id);
		}
	}

	public void postToLeaderboard(long score, String leaderboardId) {
		if (_Connected) {
			Games.Leaderboards.submitScore(_GoogleApiClient, leaderboardId, score);
		}
	}
	
	public void showLeaderboard(String leaderboardId) {
		if (_Connected) {
			Intent intent = Games.Leaderboards.getLeaderboardIntent(_GoogleApiClient, leaderboardId);
			_Activity.startActivityForResult(intent, RC_LEADERBOARD_UI);	
		}
	}

	public void showAchievements() {
		if (_Connected) {
			Intent intent = Games.Achievements.getAchievementsIntent(_GoogleApiClient);
			_Activity.startActivityForResult(intent, RC_LEADERBOARD_UI);	
		}
	}

	public void showLeaderboard() {
		if (_Connected) {
			Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(_GoogleApiClient);
			_Activity.startActivityForResult(intent, RC_LEADERBOARD_UI);	
		}
	}

	public void loadLeaderboardScores(String leaderboardId, long scoreCallback) {
		// Requests the top 25 all-time scores from the player's social collection, without forcing
		// a reload.
		PendingResult<Leaderboards.LoadScoresResult> loadScoresResult = Games.Leaderboards.loadTopScores(_GoogleApiClient,
				leaderboardId, 
		        LeaderboardVariant.TIME_SPAN_ALL_TIME, 
		        LeaderboardVariant.COLLECTION_SOCIAL, 
		        25,
		        false);
		
		loadScoresResult.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
			@Override
			public void onResult(Leaderboards.LoadScoresResult result) {
			}
		});
	}

	public void loadFriends() {
		PendingResult<Players.LoadPlayersResult> friendsResult = Games.Players.loadConnectedPlayers(_GoogleApiClient, false);
		friendsResult.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
			@Override
		    public void onResult(Players.LoadPlayersResult result) {
				PlayerBuffer buf = result.getPlayers();
				// The buffer is released once received so its data is freed.
				buf.release();
		    }
		});
	}
	
    /**
     * _Connected is set before the listener runs, so the listener already sees isAuthenticated as
     * true.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    	_Connected = true;
    	if (_SignInListener != null) {
    		_SignInListener.googlePlaySignInComplete(this);
    	}
    	recordSuccessfulSignIn();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    	// Reconnects at once with the default mode; _Connected stays false until onConnected runs
    	// again.
    	_Connected = false;
    	_GoogleApiClient.connect();
    }

    // Called when connecting to Google Play Games Services fails.
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	// The guard lets only one resolution run at a time; later failures during it just mark the
    	// client disconnected.
    	_Connected = false;
		if (!_ResolvingConnectionFailure) {
			_ResolvingConnectionFailure = true;
			
			// Attempt to resolve the connection failure using BaseGameUtils.
			String message = "An error occurred. Please try again later.";
			if (!BaseGameUtils.resolveConnectionFailure(_Activity, _GoogleApiClient, connectionResult, RC_SIGN_IN, message)) {
			  // When BaseGameUtils starts no resolution, the flag is reset so the next failure can
			  // try again.
			  _ResolvingConnectionFailure = false;
			}
	    }
    }
    
	Activity _Activity;
	boolean _Connected;
	boolean _ResolvingConnectionFailure;
	GoogleApiClient _GoogleApiClient;
	SignInListener _SignInListener;
}
