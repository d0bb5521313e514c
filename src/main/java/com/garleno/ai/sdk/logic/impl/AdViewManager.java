/*
 * Creates ad views and their view models by reflection from the classes each AdType names, and
 * delegates asset caching to an AdAssetCache that receives this manager as its data source.
 * getOrCreateView first asks the cache for a view, then falls back to createAdView, which attaches
 * a model built by createViewModel. createViewModel passes the ad's configuration from the
 * AdQueueManager into the model's constructor.
 */
package com.garleno.ai.sdk.logic.impl;

import android.content.Context;

import com.garleno.ai.sdk.AdType;
import com.garleno.ai.sdk.logic.AdDataSource;
import com.garleno.ai.sdk.logic.BaseLogic;
import com.garleno.ai.sdk.logic.LogicManager;
import com.garleno.ai.sdk.logic.impl.cache.AdAssetCache;
import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.net.model.ConfigurationItem;
import com.garleno.ai.sdk.ui.model.AdViewModel;
import com.garleno.ai.sdk.ui.views.IAdView;

import java.lang.reflect.Constructor;

public class AdViewManager extends BaseLogic implements AdDataSource {

	private static final String TAG = AdViewManager.class.getSimpleName();
	

	private final AdAssetCache cache;
	
	public static interface AdLoadListener {
		void onAdReady(final AdItem item);
		void onAdReadyAt(final AdItem item, int callbackIndex);
	}
	
	public AdViewManager(final LogicManager logicManager) {
		super(logicManager);
		
		cache = new AdAssetCache(getContext(), this);
	}
	
	
	public int getCacheSize(AdType adType) { return cache.countCached(adType); }
	
	
	@SuppressWarnings("unchecked")
	@Override
	public IAdView createAdView(final AdItem adItem) {
		IAdView adView = null;
		
		try {
			// The view class needs a constructor taking only a Context; any reflection failure is
			// printed and the method returns null without setting a model.
			Constructor<IAdView> ctr = (Constructor<IAdView>) adItem.getAdType().getViewClass().getDeclaredConstructor(Context.class);
			adView = ctr.newInstance(getContext().getApplicationContext());
						
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(adView != null) {			
			adView.setAdItem(createViewModel(adItem));
		}
		
		return adView;
	}
	
	
	public <T extends AdItem> void loadAd(final T adItem, AdLoadListener callback) {
		cache.cacheAssets(adItem, callback);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends AdItem> AdViewModel<T> createViewModel(final T adItem) {
		AdViewModel<T> model = null;
		try {
			ConfigurationItem configuration = getGarleNoLogicManager().getAdQueueManager().getConfig(adItem.getAdType());
			
			Constructor<AdViewModel<T>> ctr = 
					(Constructor<AdViewModel<T>>) adItem.getAdType().getAdViewModelClass().getDeclaredConstructor(adItem.getClass(), ConfigurationItem.class);
			
			model = ctr.newInstance(adItem, configuration);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
				
		return model;
	}
	
	
	public IAdView getOrCreateView(final AdItem adItem) {
		final IAdView returnedView;
		
		// A view from the cache is preferred; either view then gets loadAd(null) before it is
		// returned.
		IAdView cachedView = cache.createAdView(adItem);
		if(cachedView != null) {
			returnedView = cachedView;
		} else {
			returnedView = createAdView(adItem);
		}
		
		returnedView.loadAd(null);
		
		return returnedView;
	}
	
	
	public boolean isCached(AdItem item) {
		return cache.isCached(item);
	}
	
	
	@Override
	public void cleanup() {
		// Clears cached assets after the base cleanup.
		super.cleanup();
		cache.clearCached();
	}


	public void removeFromCache(AdItem cardItem) {
		cache.removeCached(cardItem);		
	}
	
	
	
	
}
