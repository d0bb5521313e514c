/*
 * Drives Version1Ads inside a running Freecell, with the host server from AppHost serving
 * mediation files and ad content. The tests cover how a mediation file is taken from the cache,
 * then from the server, and kept over a bad file; the order in which showAd tries networks and
 * when it holds back; networks registering after their timer; the banner's animations and bounds;
 * the disabled flag and instance state; Flurry events; and a GarleNo campaign's full round trip.
 * The engine's side is read from ShadowGame after frame() has run the queued callbacks.
 */
package com.dravilix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.dravilix.version1Ads.Version1Ads;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.garleno.ai.sdk.AdType;
import com.garleno.ai.sdk.GarleNo;
import com.garleno.ai.sdk.logic.LogicManager;
import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.ui.views.CardAdView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class AdsTest extends AppHost {
	@After
	public void stopGarleNo() {
		// GarleNo's instance is static and would outlive the test, so it is cleaned up whenever
		// one exists.
		if(GarleNo.getInstance() != null) {
			GarleNo.getInstance().cleanup();
		}
	}

	private View shown(String text) {
		ArrayList<View> views = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case,
		// so the first match is the answer.
		_Activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views.isEmpty() ? null : views.get(0);
	}

	private SharedPreferences preferences() {
		// These are the preferences under which Version1Ads stores the mediation file, as the
		// assertions on key "mediation" show.
		return _Activity.getSharedPreferences("version1Ads", Context.MODE_PRIVATE);
	}

	@Test
	public void mediationAppliesTheCacheThenTheServedFileWithItsGeoOrderAndKeepsItOverABadOne() throws Exception {
		// Lets Freecell's own mediation download finish first, so that it cannot overwrite the
		// cache seeded next.
		FreecellLauncher.finishAsyncTasks();
		// In the seeded cache the slot "cached" is served only by unityads.
		preferences().edit().putString("mediation", "{\"order\":[\"unityads\"],\"adslots\":{\"cached\":[\"unityads\"]},\"config\":{\"unityads\":{\"gameId\":\"cached-game\"}}}").commit();
		// Sets the SIM country that the served file's geo order is chosen by.
		shadowOf((TelephonyManager)_Activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		_Activity._Version1Ads.setMediationUrl(_Server.address() + "mediation", "freecell-2-android");
		// Before the download has run, the cached file is already in effect: its slot is available
		// and "level_end", which the cache lacks, is not.
		assertTrue(_Activity._Version1Ads.isAdAvailable("cached"));
		assertFalse(_Activity._Version1Ads.isAdAvailable("level_end"));

		FreecellLauncher.finishAsyncTasks();
		String served = new String(Files.readAllBytes(Paths.get("stubs/host/mediation.txt")), "UTF-8");
		// The served file is stored as sent and replaces the cache, so the cache's "cached" slot
		// no longer exists.
		assertEquals(served, preferences().getString("mediation", null));
		assertFalse(_Activity._Version1Ads.isAdAvailable("cached"));
		_Server.serve("/mediation/broken.txt", "{\"adslots\":{}}".getBytes("UTF-8"));
		_Activity._Version1Ads.setMediationUrl(_Server.address() + "mediation", "broken");
		FreecellLauncher.finishAsyncTasks();
		// A file with empty slots and no order is not stored; the previously served file stays.
		assertEquals(served, preferences().getString("mediation", null));

		Thread.sleep(1000);
		// Under the US order from the served file, "level_end" shows Unity Ads.
		assertTrue(_Activity._Version1Ads.showAd("level_end"));
		assertNotNull(shown("Unity Ads"));
	}

	@Test
	public void showAdTriesTheNetworksInOrderAndHoldsBackWhileOneRunsRightAfterOneOrAfterAClickOut() throws Exception {
		mediate();
		Version1Ads ads = _Activity._Version1Ads;
		// showAd is called off the main thread and answers true there; the ad's view appears only
		// once the main looper has run.
		assertTrue(CompletableFuture.supplyAsync(() -> ads.showAd("level_end")).get());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shown("Chartboost"));
		// Only the first network in the order is shown.
		assertNull(shown("AdMob"));
		// A second showAd fails while an ad is on screen.
		assertFalse(ads.showAd("level_end"));
		shown("Close").performClick();
		assertNull(shown("Chartboost"));
		// It also fails right after the ad closes, during the one-second pause.
		assertFalse(ads.showAd("level_end"));
		// adComplete reaches the engine only after a frame, because BaseActivity queues it through
		// executeCallback.
		frame();
		assertTrue(ShadowGame.calls().contains("adComplete"));

		Thread.sleep(1000);
		assertTrue(ads.showAd("level_end"));
		// Clicking the ad counts as a click-out; closing it afterwards still holds showAd back
		// after a full second.
		shown("Chartboost").performClick();
		shown("Close").performClick();
		Thread.sleep(1000);
		assertFalse(ads.showAd("level_end"));
		// After the activity pauses and resumes, showAd works again; the disabled flag blocks it
		// while set and frees it once cleared.
		_Controller.pause().resume();
		ads.setAdsPermanentlyDisabled(true);
		assertFalse(ads.showAd("level_end"));
		ads.setAdsPermanentlyDisabled(false);
		assertTrue(ads.showAd("level_end"));
	}

	@Test
	public void initializedNetworksRegisterAfterTheirTimerUnlessTheMediationDisablesThem() throws Exception {
		mediate();
		_Activity._Version1Ads.initializeTremor("tremor-app");
		_Activity._Version1Ads.initializeLeadbolt("leadbolt-key");
		// 200 ms is enough for the networks' timers to run; the main looper is then idled so that
		// the registrations land.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(_Activity._Version1Ads.isAdAvailable("bonus"));
		// One slot becomes available while the other stays off, because the served mediation
		// disables its network.
		assertFalse(_Activity._Version1Ads.isAdAvailable("extra"));
	}

	@Test
	public void theBannerSlidesInAtTheBottomReportsItsBoundsAndSlidesOut() {
		Version1Ads ads = _Activity._Version1Ads;
		ads.initializeAdMobBanners("banner-unit");
		ads.showBannerAd(1, true);
		View banner = shown("Ad");
		// The slide-in is a 500 ms animation on the banner's parent.
		assertEquals(500, ((View)banner.getParent()).getAnimation().getDuration());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ads.isBannerAdShowing());
		View screen = _Activity.getWindow().getDecorView();
		// The banner is 50 dp high, rounded to pixels: at density 2 that is 100 px, so on an
		// 800-pixel-high screen the bounds are {0, 700, width, 100}.
		int height = Math.round(50 * _Activity.getResources().getDisplayMetrics().density);
		assertArrayEquals(new int[] { 0, screen.getHeight() - height, screen.getWidth(), height }, ads.getBannerAdBounds(0));

		ads.hideBannerAd(true);
		// isBannerAdShowing turns false at once, while fillAfter holds the slid-out position until
		// the view is made invisible.
		assertFalse(ads.isBannerAdShowing());
		assertTrue(((View)banner.getParent()).getAnimation().getFillAfter());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// Without animation, and after recreation, the banner must be initialized again before it
		// shows.
		ads.showBannerAd(1, false);
		_Activity = _Controller.recreate().get();
		_Activity._Version1Ads.initializeAdMobBanners("banner-unit");
		_Activity._Version1Ads.showBannerAd(1, false);
		assertNotNull(shown("Ad"));
	}

	@Test
	public void theDisabledFlagOutlivesTheInstanceAndInstanceStateIsRestored() {
		_Activity._Version1Ads.setAdsPermanentlyDisabled(true);
		// A new instance built with no saved state reads the disabled flag stored by another
		// instance.
		assertTrue(new Version1Ads(_Activity, null).getAdsPermanentlyDisabled());

		Bundle state = new Bundle();
		Version1Ads ads = new Version1Ads(_Activity, null);
		ads.setAdsPermanentlyDisabled(false);
		ads.onSaveInstanceState(state);
		_Activity._Version1Ads.setAdsPermanentlyDisabled(true);
		// Saved instance state wins over the stored flag: the bundle says false although the flag
		// was set to true since.
		assertFalse(new Version1Ads(_Activity, state).getAdsPermanentlyDisabled());
	}

	/**
	 * Keeps the events Flurry is sent; the rest of Flurry runs as it is.
	 */
	@Implements(FlurryAgent.class)
	public static class ShadowFlurryAgent {
		/**
		 * The list is static and outlives a test, so the test clears it before use.
		 */
		static final List<String> events = new ArrayList<String>();

		@Implementation
		protected static FlurryEventRecordStatus logEvent(String name) {
			events.add(name);
			return FlurryEventRecordStatus.kFlurryEventRecorded;
		}

		@Implementation
		protected static FlurryEventRecordStatus logEvent(String name, Map<String, String> parameters) {
			// The parameters are recorded through the map's toString, e.g. "deal_won {deal=7}".
			events.add(name + " " + parameters);
			return FlurryEventRecordStatus.kFlurryEventRecorded;
		}
	}

	@Test
	@Config(shadows = ShadowFlurryAgent.class)
	public void analyticsEventsReachFlurryWithTheirParametersOrBare() {
		ShadowFlurryAgent.events.clear();
		_Activity._Version1Ads.logAnalyticsEvent("deal_won", new String[] { "deal" }, new String[] { "7" });
		// Two names against one value leave the event bare, as does an event logged with no
		// parameters.
		_Activity._Version1Ads.logAnalyticsEvent("deal_lost", new String[] { "deal", "moves" }, new String[] { "8" });
		_Activity._Version1Ads.logAnalyticsEvent("deal_started");
		assertEquals(Arrays.asList("deal_won {deal=7}", "deal_lost", "deal_started"), ShadowFlurryAgent.events);
	}

	@Test
	public void aGarleNoNetworkShowsACampaignTheServerServed() throws Exception {
		mediate();
		_Activity._Version1Ads.initializeGarleNoDisplay("app-token");
		// Polls for up to 250 × 20 ms = 5 s for the campaign to load, idling the main looper each
		// time so that its results land.
		for(int i = 0; i < 250 && !_Activity._Version1Ads.isAdAvailable("garleno"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The campaign is taken before showing, so that its eviction from the cache can be checked
		// after the close.
		AdItem campaign = GarleNo.getInstance().peekAd(AdType.CARD);
		assertTrue(_Activity._Version1Ads.showAd("garleno"));
		ViewGroup ad = (ViewGroup)shown("Close").getParent();
		// The card loads from the address that AppHost sets as the garleno.server property.
		assertEquals(_Server.address() + "garleno/card/1", shadowOf((CardAdView)ad.getChildAt(0)).getLastLoadedUrl());
		shown("Close").performClick();
		LogicManager logic = ReflectionHelpers.getField(GarleNo.getInstance(), "logicManager");
		assertFalse(logic.getAdViewManager().isCached(campaign));
		frame();
		assertTrue(ShadowGame.calls().contains("adComplete"));
		Thread.sleep(200);
		// The impression request reaches the server asynchronously, hence the 200 ms wait.
		assertTrue(_Server.requests().contains("GET /garleno/event/impression/1"));
	}
}
