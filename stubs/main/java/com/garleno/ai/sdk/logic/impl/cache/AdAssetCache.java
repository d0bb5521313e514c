// Stand-in for the GarleNo ad SDK's asset cache (ad service, not rebuilt here): keeps a view built
// ahead for each available ad.
package com.garleno.ai.sdk.logic.impl.cache;

import android.content.Context;

import com.garleno.ai.sdk.AdType;
import com.garleno.ai.sdk.logic.AdDataSource;
import com.garleno.ai.sdk.logic.impl.AdViewManager;
import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.ui.views.IAdView;

import java.util.HashMap;
import java.util.Map;

public class AdAssetCache {
	private final AdDataSource dataSource;
	private final Map<AdItem, IAdView> views = new HashMap<>();

	public AdAssetCache(Context context, AdDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public <T extends AdItem> void cacheAssets(T adItem, AdViewManager.AdLoadListener callback) {
		IAdView view = dataSource.createAdView(adItem);
		if (view != null) {
			views.put(adItem, view);
			if (callback != null) {
				callback.onAdReady(adItem);
			}
		}
	}

	public IAdView createAdView(AdItem adItem) {
		return views.get(adItem);
	}

	public boolean isCached(AdItem adItem) {
		return views.containsKey(adItem);
	}

	public int countCached(AdType adType) {
		int count = 0;
		for (AdItem adItem : views.keySet()) {
			if (adItem.getAdType() == adType) {
				count++;
			}
		}
		return count;
	}

	public void removeCached(AdItem adItem) {
		views.remove(adItem);
	}

	public void clearCached() {
		views.clear();
	}
}
