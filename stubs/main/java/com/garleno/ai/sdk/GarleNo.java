// Stand-in for the GarleNo ad SDK's entry point (ad service, not rebuilt here): started once for an
// app token, it runs the SDK's logic and hands the GarleNo ad networks the head ad of a type.
package com.garleno.ai.sdk;

import android.content.Context;
import android.view.View;

import com.garleno.ai.sdk.logic.LogicManager;
import com.garleno.ai.sdk.net.model.AdItem;

public class GarleNo {
	private static GarleNo instance;

	private final LogicManager logicManager;

	private GarleNo(LogicManager logicManager) {
		this.logicManager = logicManager;
	}

	/**
	 * The first start wins; later ones answer the running SDK.
	 */
	public static synchronized GarleNo start(Context context, String appToken) {
		if (instance == null) {
			instance = new GarleNo(new LogicManager(context, appToken));
			instance.logicManager.start();
		}
		return instance;
	}

	public static GarleNo getInstance() {
		return instance;
	}

	public static String getVersionStr() {
		return "1.0";
	}

	public AdItem peekAd(AdType adType) {
		return logicManager.getAdQueueManager().peekAd(adType);
	}

	/**
	 * The ad's view, its impression reported.
	 */
	public View showAd(AdItem ad) {
		View view = (View) logicManager.getAdViewManager().getOrCreateView(ad);
		logicManager.getAdQueueManager().onGotEvent(ad.getImpressionUrl(), "impression");
		return view;
	}

	public void onAdClosed(AdItem ad) {
		logicManager.getAdViewManager().removeFromCache(ad);
		logicManager.getAdQueueManager().onAdShown(ad);
	}

	public synchronized void cleanup() {
		logicManager.cleanup();
		instance = null;
	}
}
