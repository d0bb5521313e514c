/*
 * Exercises the GarleNo ad SDK against the loopback HostServer, which answers ads, logs, events
 * and cards and records each request. The tests cover several behaviours: queue refills and the
 * campaign history they send, retry timing after refused requests, the device, app, history and
 * location fields in request bodies, and the debounced handling of activity pauses. View and
 * view-model caching is also checked. pass() stands in for elapsed time: it advances the main
 * looper's clock and gives the SDK's network threads real time to finish.
 */
package com.garleno.ai.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.dravilix.game.HostServer;
import com.garleno.ai.sdk.logic.LogicManager;
import com.garleno.ai.sdk.logic.impl.AdQueueManager;
import com.garleno.ai.sdk.logic.impl.AdViewManager;
import com.garleno.ai.sdk.logic.model.HistoryList;
import com.garleno.ai.sdk.logic.model.LogPayload;
import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.net.model.ProductItem;
import com.garleno.ai.sdk.ui.views.CardAdView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GarleNoTest {
	private final Application _Application = RuntimeEnvironment.getApplication();
	private HostServer _Server;

	@Before
	public void startServer() throws Exception {
		_Server = new HostServer();
		// Set before each test, ahead of any SDK object the test builds.
		System.setProperty("garleno.server", _Server.address() + "garleno/");
	}

	@After
	public void stop() {
		// The activity-state test starts the GarleNo singleton, which is cleaned up so the next
		// test begins without one.
		if(GarleNo.getInstance() != null) {
			GarleNo.getInstance().cleanup();
		}
		_Server.stop();
	}

	/**
	 * Lets the background requests end and the main looper run what they left, clock time passing.
	 */
	private static void pass(Duration time) throws InterruptedException {
		// Real sleeps let requests on other threads finish. Idling then runs the callbacks they
		// posted to the main looper.
		for(int i = 0; i < 5; i++) {
			Thread.sleep(60);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Advancing the looper's clock fires delayed refreshes and retries. The second loop lets
		// the requests they start complete.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		for(int i = 0; i < 5; i++) {
			Thread.sleep(60);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<JsonObject> adRequests() {
		List<JsonObject> requests = new ArrayList<JsonObject>();
		for(String request : _Server.requests()) {
			if(request.startsWith("POST /garleno/ads ")) {
				// 18 is the length of "POST /garleno/ads ", the prefix before the JSON body.
				requests.add(JsonParser.parseString(request.substring(18)).getAsJsonObject());
			}
		}
		return requests;
	}

	private static AdItem ad(AdType adType, long campaignId) {
		String json = "{\"cards\":[{\"campaignId\":" + campaignId + ",\"cardUrl\":\"http://127.0.0.1/card/" + campaignId + "\"}]}";
		// Parses a one-campaign JSON with Gson into the product class the type names, and returns
		// its first item, whose card URL ends in the campaign id.
		return ((ProductItem<?>)new Gson().fromJson(json, adType.getProductClass())).getProductList().get(0);
	}

	@Test
	public void refreshesFillEachQueueAndShownAdsMoveToHistoryUntilTheQueueRefills() throws Exception {
		LogicManager manager = new LogicManager(_Application, "app-token");
		AdQueueManager queues = manager.getAdQueueManager();
		manager.start();
		pass(Duration.ZERO);
		// The server returns cards 1 to 3, videos 4 and 5, and rewarded videos 6 and 7, with a 600
		// s interval.
		assertEquals(3, queues.getQueue(AdType.CARD).size());
		assertEquals(4, queues.peekAd(AdType.VIDEO).getCampaignId());
		assertEquals(6, queues.peekAd(AdType.REWARDED_VIDEO).getCampaignId());
		AdItem first = queues.peekAd(AdType.CARD);
		assertEquals(1, first.getCampaignId());
		assertTrue(manager.getAdViewManager().isCached(first));
		assertEquals(600, queues.getConfig(AdType.CARD).getNextRequestIntervalSec());

		pass(Duration.ofSeconds(590));
		// 590 s into the 600 s interval there is still one request per type. 610 s in, each type
		// has asked again.
		assertEquals(3, adRequests().size());
		pass(Duration.ofSeconds(20));
		assertEquals(6, adRequests().size());

		queues.onAdShown(first);
		assertTrue(manager.getAdViewManager().isCached(queues.peekAd(AdType.CARD)));
		queues.onAdShown(queues.peekAd(AdType.CARD));
		queues.onAdShown(queues.peekAd(AdType.CARD));
		pass(Duration.ZERO);
		// The seventh request is the refill after all three cards were shown. It sends history
		// [1,2,3], so the server returns no card and the queue stays empty.
		JsonObject refill = adRequests().get(6);
		assertEquals("interstitialAd", refill.getAsJsonObject("publisherApp").get("productNameApp").getAsString());
		assertEquals("[1,2,3]", refill.getAsJsonObject("history").get("campaignIds").toString());
		assertNull(queues.peekAd(AdType.CARD));

		manager.onAppPaused();
		pass(Duration.ofSeconds(700));
		// 700 s while paused adds no request.
		assertEquals(7, adRequests().size());
		manager.onAppResumed();
		pass(Duration.ofSeconds(600));
		// 600 s after resuming brings one request per type, three more.
		assertEquals(10, adRequests().size());

		manager.cleanup();
		// Showing an ad after cleanup is only required not to throw.
		queues.onAdShown(first);
	}

	@Test
	public void aRefusedRequestIsRetriedByTheClientThenByTheQueueAndAnInvalidTokenIsWarned() throws Exception {
		// An empty token makes HostServer answer 401.
		LogicManager manager = new LogicManager(_Application, "");
		manager.getNetworkClient().loadAds(manager.getAdQueueManager(), new HistoryList(), AdType.CARD);
		pass(Duration.ZERO);
		assertEquals(1, adRequests().size());
		for(int i = 0; i < 5; i++) {
			pass(Duration.ofSeconds(5));
		}
		// Six requests fall in the first 25 s of clock time.
		assertEquals(7, adRequests().size());
		for(int i = 0; i < 3; i++) {
			pass(Duration.ofSeconds(20));
		}
		// The next 60 s bring four more.
		assertEquals(11, adRequests().size());
		pass(Duration.ofSeconds(60));
		// Then 60 s more bring two.
		assertEquals(13, adRequests().size());
		assertTrue(ShadowLog.getLogsForTag("GarleNo").get(0).msg.contains("Access Token is invalid"));
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("GarleNo").get(0).type);
	}

	@Test
	public void requestsCarryDeviceAppHistoryAndAKnownLocationLogsAndEvents() throws Exception {
		shadowOf(_Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(48.5);
		location.setLongitude(2.25);
		shadowOf((LocationManager)_Application.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
		LogicManager manager = new LogicManager(_Application, "app-token");
		HistoryList history = new HistoryList();
		// Gives history campaign 9, which is sent as campaignIds [9].
		history.add(9, 1);
		manager.getNetworkClient().loadAds(manager.getAdQueueManager(), history, AdType.VIDEO);
		// The client sends on a pool of threads: the first request is let arrive before the second.
		pass(Duration.ZERO);
		manager.getNetworkClient().loadAds(manager.getAdQueueManager(), history, AdType.VIDEO);
		manager.getNetworkClient().sendLogs(new LogPayload.LogEntry(Log.ERROR, "Game", "lost"));
		manager.getNetworkClient().fetchUrl(_Server.address() + "garleno/event/click/4");
		pass(Duration.ZERO);

		List<JsonObject> requests = adRequests();
		JsonObject device = requests.get(0).getAsJsonObject("device");
		assertEquals(Build.MODEL, device.get("model").getAsString());
		assertEquals("interstitialVideo", requests.get(0).getAsJsonObject("publisherApp").get("productNameApp").getAsString());
		assertEquals("[9]", requests.get(0).getAsJsonObject("history").get("campaignIds").toString());
		// The first request carries no location; the second carries the latitude set above.
		assertFalse(requests.get(0).has("geoLocation"));
		assertEquals(48.5, requests.get(1).getAsJsonObject("geoLocation").get("lat").getAsDouble(), 0);
		String log = null;
		for(String request : _Server.requests()) {
			if(request.startsWith("POST /garleno/log ")) {
				log = request;
			}
		}
		// 18 is the length of "POST /garleno/log ".
		JsonObject logs = JsonParser.parseString(log.substring(18)).getAsJsonObject();
		assertEquals(Build.MODEL, logs.get("deviceModel").getAsString());
		assertEquals("phone", logs.get("deviceType").getAsString());
		assertEquals("lost", logs.getAsJsonArray("logs").get(0).getAsJsonObject().get("message").getAsString());
		// fetchUrl is a bodyless GET, so it is recorded as method and path only.
		assertTrue(_Server.requests().contains("GET /garleno/event/click/4"));
	}

	@Test
	public void activityStatesReachTheSdkAfterHalfASecondAndOnlyTheLastOne() throws Exception {
		GarleNo.start(_Application, "app-token");
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		ShadowLog.clear();
		activity.pause();
		// A pause undone within 400 ms produces no queue log.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		activity.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(ShadowLog.getLogsForTag("AdQueueManager").isEmpty());
		activity.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(ShadowLog.getLogsForTag("AdQueueManager").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// A pause held 600 ms, past the half second, cancels the queued ad requests.
		assertEquals("Cancel next Ad requests", ShadowLog.getLogsForTag("AdQueueManager").get(0).msg);

		// A second activity of the same class resumes, and the paused first one finishes right after.
		ShadowLog.clear();
		ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
		activity.stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The activity that resumed is counted after the paused one is destroyed, so the SDK stays
		// alive.
		assertTrue(ShadowLog.getLogsForTag("ActivityStateTracker").stream().anyMatch(log -> log.msg.equals("On state verified 1")));
		assertNotNull(GarleNo.getInstance());

		activity = main.pause();
		activity.stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNotNull(GarleNo.getInstance());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Once the last activity is gone for 600 ms, the singleton is cleared; at 400 ms it is
		// still there.
		assertNull(GarleNo.getInstance());
	}

	@Test
	public void viewsAndViewModelsAreBuiltForEachTypeAndCached() {
		AdViewManager views = new LogicManager(_Application, "app-token").getAdViewManager();
		for(AdType adType : AdType.values()) {
			// Gives each type its own campaign id, 20 plus the type's ordinal.
			AdItem ad = ad(adType, 20 + adType.ordinal());
			assertSame(ad, views.createViewModel(ad).getAdItem());
			final List<AdItem> ready = new ArrayList<AdItem>();
			views.loadAd(ad, new AdViewManager.AdLoadListener() {
				public void onAdReady(AdItem item) {
					ready.add(item);
				}

				public void onAdReadyAt(AdItem item, int callbackIndex) {
				}
			});
			// Read right after loadAd returns with no looper idle, so onAdReady must be called
			// synchronously.
			assertSame(ad, ready.get(0));
			assertEquals(1, views.getCacheSize(adType));
			// Every type gets a CardAdView that loads the campaign's card URL; a second call
			// returns the same cached view.
			CardAdView view = (CardAdView)views.getOrCreateView(ad);
			assertEquals(ad.getCardUrl(), shadowOf(view).getLastLoadedUrl());
			assertSame(view, views.getOrCreateView(ad));
		}
	}
}
