/*
 * Drives in-app purchases and Google Play sign-in, achievements and leaderboards through the
 * activity that AppHost sets up. Each test pushes results into the app through Robolectric
 * shadows, either by delivering an activity result or by idling the main looper. It then asserts
 * the ordered call strings that ShadowGame recorded, or the state left in the billing and games
 * objects.
 */
package com.dravilix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayServicesTest extends AppHost {
	/**
	 * Reads ownership from the product ids in getPurchases' INAPP_PURCHASE_ITEM_LIST. The consume
	 * check polls this because a consumption may finish after consumePurchase returns.
	 */
	private boolean owned(String productId) {
		return _Billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(productId);
	}

	@Test
	public void purchasesAreListedBoughtRestoredAndConsumedThroughTheBillingService() throws Exception {
		_Billing.addProduct("deck.gold", "Gold deck", "$0.99");
		_Billing.addProduct("no.ads", "No ads", "$1.99");
		InAppPurchase purchases = _Activity._InAppPurchase;
		// The result follows the requested order (no.ads before deck.gold), not the order the
		// products were added. deck.unknown was never added, so it is left out.
		purchases.listInAppPurchases(new String[] { "no.ads", "deck.gold", "deck.unknown" }, 51);
		assertTrue(frameUntil("listInAppPurchasesSuccess 51 [no.ads, No ads, $1.99, deck.gold, Gold deck, $0.99]"));

		// Clears the recorded calls so that subList(0, 4) below starts at the purchase results.
		ShadowGame.reset();
		purchases.purchaseInAppProduct("deck.gold", 52);
		assertEquals(1001, shadowOf(_Activity).getLastIntentSenderRequest().requestCode);
		// Starts while purchase 52 is still waiting for its screen; the expected list shows it
		// fails at once with code 1, ahead of 52's success.
		purchases.purchaseInAppProduct("no.ads", 53);
		shadowOf(_Activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"deck.gold\"}"));
		purchases.purchaseInAppProduct("no.ads", 54);
		// The cancelled screen is expected to come back as a failure with 0, even though the
		// intent carries RESPONSE_CODE 1.
		shadowOf(_Activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		_Billing.addPurchase("deck.gold");
		_Billing.addPurchase("no.ads");
		// no.ads is already owned here, yet the expected result is a success for 55 without any
		// purchase screen.
		purchases.purchaseInAppProduct("no.ads", 55);
		frame();
		assertEquals(Arrays.asList("purchaseInAppProductFailed 53 1", "purchaseInAppProductSuccess 52 deck.gold", "purchaseInAppProductFailed 54 0", "purchaseInAppProductSuccess 55 no.ads"), ShadowGame.calls().subList(0, 4));

		purchases.restorePurchases(56);
		// Lists the owned ids in the order they were added by addPurchase.
		assertTrue(frameUntil("restoreInAppPurchasesSuccess 56 [deck.gold, no.ads]"));
		purchases.consumePurchase("deck.gold");
		// Waits up to 250 × 20 ms, that is 5 s, for the consumption to remove deck.gold.
		for(int i = 0; i < 250 && owned("deck.gold"); i++) {
			Thread.sleep(20);
		}
		assertFalse(owned("deck.gold"));
		assertTrue(owned("no.ads"));

		// After the service connection is dropped, a new purchase is expected to fail with code 1.
		purchases._ServiceConn.onServiceDisconnected(null);
		purchases.purchaseInAppProduct("deck.gold", 57);
		frame();
		assertTrue(ShadowGame.calls().contains("purchaseInAppProductFailed 57 1"));
	}

	@Test
	public void silentSignInIsTriedThreeTimesUntilAFirstSuccessAndExplicitSignInAlwaysConnects() {
		// Clears the activity's preferences so that state saved by earlier runs can't change the
		// sign-in counts below.
		_Activity.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
		GooglePlay googlePlay = new GooglePlay(_Activity);
		final List<GooglePlay> signIns = new ArrayList<GooglePlay>();
		googlePlay.setSignInListener(new GooglePlay.SignInListener() {
			public void googlePlaySignInComplete(GooglePlay signedIn) {
				signIns.add(signedIn);
			}
		});
		// Four silent starts before the looper runs give three sign-in callbacks.
		for(int i = 0; i < 4; i++) {
			googlePlay.start(true);
		}
		// Posted before any sign-in completes; the loads below find nothing on board.early, so
		// this score is not kept.
		googlePlay.postToLeaderboard(900, "board.early");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, signIns.size());
		assertTrue(googlePlay.isAuthenticated());
		assertEquals("Local Player", googlePlay.getPlayerName());

		googlePlay.start(true);
		// After the first success, one silent start and one explicit start each add a callback,
		// five in all.
		googlePlay.start(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, signIns.size());

		// Progress 0.5 leaves the achievement locked, while 1 unlocks it.
		googlePlay.unlockAchievement("achievement.half", 0.5);
		googlePlay.unlockAchievement("achievement.won", 1);
		assertFalse(Games.Achievements.getUnlocked().contains("achievement.half"));
		assertTrue(Games.Achievements.getUnlocked().contains("achievement.won"));
		googlePlay.postToLeaderboard(1200, "board.wins");
		final List<Long> scores = new ArrayList<Long>();
		Games.Leaderboards.loadTopScores(null, "board.early", 0, 0, 25, false).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
			public void onResult(Leaderboards.LoadScoresResult result) {
				scores.addAll(result.getScores());
			}
		});
		Games.Leaderboards.loadTopScores(null, "board.wins", 0, 0, 25, false).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
			public void onResult(Leaderboards.LoadScoresResult result) {
				scores.addAll(result.getScores());
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(1200L), scores);
	}

	@Test
	public void aConnectionFailureIsResolvedWithRequest9001OrShownWhenItCannotBe() {
		GooglePlay googlePlay = _Activity._GooglePlay;
		// Code 4 with no resolution intent gives the generic error dialog and leaves the player
		// signed out.
		googlePlay.onConnectionFailed(new ConnectionResult(4, null));
		assertEquals("An error occurred. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(googlePlay.isAuthenticated());

		PendingIntent signIn = PendingIntent.getActivity(_Activity, 0, new Intent("com.google.android.gms.SIGN_IN"), PendingIntent.FLAG_IMMUTABLE);
		// With a resolution intent, the intent is started for result under request code 9001, and
		// an OK result for that code connects.
		googlePlay.onConnectionFailed(new ConnectionResult(4, signIn));
		assertEquals(9001, shadowOf(_Activity).getLastIntentSenderRequest().requestCode);
		shadowOf(_Activity).callOnActivityResult(9001, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(googlePlay.isAuthenticated());
	}
}
