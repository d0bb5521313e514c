// Stand-in for the GarleNo ad SDK's logic manager (ad service, not rebuilt here): creates and joins
// the SDK's parts. The ad server's address is the system property garleno.server.
package com.garleno.ai.sdk.logic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garleno.ai.sdk.AdType;
import com.garleno.ai.sdk.logic.impl.ActivityStateTracker;
import com.garleno.ai.sdk.logic.impl.AdQueueManager;
import com.garleno.ai.sdk.logic.impl.AdViewManager;
import com.garleno.ai.sdk.net.AdRequester;
import com.garleno.ai.sdk.net.model.AdItem;

public class LogicManager {
	private final Context context;
	private final String accessToken;
	private final Handler handler;
	private final Logger logger;
	private final DeviceInfo deviceInfo;
	private final HistoryManager historyManager;
	private final AdRequester networkClient;
	private final AdQueueManager adQueueManager;
	private final AdViewManager adViewManager;
	private final ActivityStateTracker activityStateTracker;

	public LogicManager(Context context, String accessToken) {
		this.context = context.getApplicationContext();
		this.accessToken = accessToken;
		handler = new Handler(Looper.getMainLooper());
		logger = new Logger(this);
		deviceInfo = new DeviceInfo(this.context);
		historyManager = new HistoryManager();
		networkClient = new AdRequester(this);
		adQueueManager = new AdQueueManager(this);
		adViewManager = new AdViewManager(this);
		activityStateTracker = new ActivityStateTracker(this);
	}

	/**
	 * The refreshes have never run, so the first requests go out at once.
	 */
	public void start() {
		adQueueManager.rescheduleRefreshes();
	}

	public Context getContext() {
		return context;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getApiKey() {
		return context.getPackageName();
	}

	public String getBaseUrl() {
		return System.getProperty("garleno.server", "http://sdk.stub.example/");
	}

	public Handler getHandler() {
		return handler;
	}

	public Logger getLogger() {
		return logger;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public HistoryManager getHistoryManager() {
		return historyManager;
	}

	public AdRequester getNetworkClient() {
		return networkClient;
	}

	public AdQueueManager getAdQueueManager() {
		return adQueueManager;
	}

	public AdViewManager getAdViewManager() {
		return adViewManager;
	}

	public void onAdAvailable(AdItem ad) {
		logger.log("LogicManager", "Ad available: " + ad.getCampaignId());
		adViewManager.loadAd(ad, null);
	}

	public void onQueueEmpty(AdType adType) {
		logger.log("LogicManager", adType.name() + " queue empty");
	}

	public void onAppPaused() {
		adQueueManager.cancelRefreshes();
	}

	public void onAppResumed() {
		adQueueManager.rescheduleRefreshes();
	}

	public void cleanup() {
		activityStateTracker.cleanup();
		adViewManager.cleanup();
		adQueueManager.cleanup();
		networkClient.cleanup();
	}
}
