/*
 * Keeps one priority queue, configuration, refresh task and refresh interval per ad type, and
 * feeds ads from the network client to the logic manager. Requests go out through requestAds or a
 * RefreshTask with this object as the callback. onResponse maps the request type to an ad type,
 * stores the configuration, replaces that type's queue, announces its head through onAdAvailable
 * and schedules the next refresh. onAdShown records the ad in history, drops the queue head, then
 * either announces the next ad or reports an empty queue and requests more right away. cleanup
 * cancels pending refreshes and nulls every map, after which getConfig and getQueue return null.
 */
package com.garleno.ai.sdk.logic.impl;

import android.util.Log;

import com.ai.client.network.HttpRequest;
import com.ai.client.network.RequestCallback;
import com.ai.client.network.RequestError;
import com.ai.client.network.Response;
import com.garleno.ai.sdk.AdType;
import com.garleno.ai.sdk.GarleNo;
import com.garleno.ai.sdk.logic.BaseLogic;
import com.garleno.ai.sdk.logic.IAdEventListener;
import com.garleno.ai.sdk.logic.LogicManager;
import com.garleno.ai.sdk.logic.model.HistoryList;
import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.net.model.ConfigurationItem;
import com.garleno.ai.sdk.net.model.ProductItem;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class AdQueueManager extends BaseLogic implements RequestCallback<ProductItem<? extends AdItem>>, IAdEventListener{

    private static final String TAG = AdQueueManager.class.getSimpleName();

    /**
     * Each queue is ordered by the natural ordering of AdItem.FIFOEntry, because no comparator is
     * supplied.
     */
    private Map<AdType, PriorityQueue<AdItem.FIFOEntry<? extends AdItem>>> queues;
    private Map<AdType, ConfigurationItem> configs;
    /**
     * Each value is the same RefreshTask instance on every post, which lets removeCallbacks find
     * and cancel it.
     */
    private Map<AdType, RefreshTask> refreshTasks;
    /**
     * Seconds between refreshes per type; the constructor sets 1 until a response supplies
     * nextRequestIntervalSec.
     */
    private Map<AdType, Long> intervals;

    private RefreshTask videoRefresh = new RefreshTask(AdType.VIDEO);
    private RefreshTask cardRefresh = new RefreshTask(AdType.CARD);
    private RefreshTask rewardedRefresh = new RefreshTask(AdType.REWARDED_VIDEO);

    private String cardConfigJson =
            "{\"configuration\":{\"numDaysStoreServedCampaigns\":5,\"numHoursAdsAvailable\":2,\"nextRequestIntervalSec\":600,\"isRemoteLogging\":false,\"numAdsPreload\":5},\"cards\":[{\"campaignId\":1,\"cardUrl\":\"http://sdk.stub.example/build/card/1?userId={user_id}&device={device_name}\",\"impressionUrl\":\"http://sdk.stub.example/event/card_imp/1?userId={user_id}&device={device name}\"},{\"campaignId\":2,\"cardUrl\":\"http://sdk.stub.example/build/card/2?userId={user_id}&device={device_name}\",\"impressionUrl\":\"http://sdk.stub.example/event/card_imp/2?userId={user_id}&device={device name}\"},{\"campaignId\":3,\"cardUrl\":\"http://sdk.stub.example/build/card/3?userId={user_id}&device={device_name}\",\"impressionUrl\":\"http://sdk.stub.example/event/card_imp/3?userId={user_id}&device={device name}\"}]}\n";

    private String rewardedConfigJson =
    		"{\"configuration\":{\"numDaysStoreServedCampaigns\":5,\"numHoursAdsAvailable\":2,\"nextRequestIntervalSec\":600,\"isRemoteLogging\":false,\"numAdsPreload\":5},\"rewardedVideos\":[{\"campaignId\":4,\"vastUrl\":\"http://sdk.stub.example/build/vast/4?userId={user_id}&device={device_name}\",\"cardUrl\":\"http://sdk.stub.example/build/card/4?userId={user_id}&device={device_name}\",\"impressionUrl\":\"http://sdk.stub.example/event/card_imp/4?userId={user_id}&device={device name}\"},{\"campaignId\":5,\"vastUrl\":\"http://sdk.stub.example/build/vast/5?userId={user_id}&device={device_name}\",\"cardUrl\":\"http://sdk.stub.example/build/card/5?userId={user_id}&device={device_name}\",\"impressionUrl\":\"http://sdk.stub.example/event/card_imp/5?userId={user_id}&device={device name}\"},{\"campaignId\":6,\"vastUrl\":\"http://sdk.stub.example/build/vast/6?userId={user_id}&device={device_name}\",\"cardUrl\":\"http://sdk.stub.example/build/card/6?userId={user_id}&device={device_name}\",\"impressionUrl\":\"http://sdk.stub.example/event/card_imp/6?userId={user_id}&device={device name}\"}]}\n";

    public AdQueueManager(LogicManager logicManager) {
        super(logicManager);

        queues = new HashMap<>();

        queues.put(AdType.VIDEO, new PriorityQueue<AdItem.FIFOEntry<? extends AdItem>>());

        queues.put(AdType.CARD, new PriorityQueue<AdItem.FIFOEntry<? extends AdItem>>());

        queues.put(AdType.REWARDED_VIDEO, new PriorityQueue<AdItem.FIFOEntry<? extends AdItem>>());

        configs = new HashMap<>();
        configs.put(AdType.CARD, new ConfigurationItem());
        configs.put(AdType.REWARDED_VIDEO, new ConfigurationItem());
        configs.put(AdType.VIDEO, new ConfigurationItem());

        intervals = new HashMap<>();
        intervals.put(AdType.CARD, 1l);
        intervals.put(AdType.VIDEO, 1l);
        intervals.put(AdType.REWARDED_VIDEO,1l);

        refreshTasks = new HashMap<>();
        refreshTasks.put(AdType.REWARDED_VIDEO, rewardedRefresh);
        refreshTasks.put(AdType.CARD, cardRefresh);
        refreshTasks.put(AdType.VIDEO, videoRefresh);
    }

    /**
     * Removes any pending task for the type before posting, so at most one refresh per type waits
     * on the handler; nextRequestIntervalSec 600 gives a 600000 ms delay.
     */
    private void scheduleRefresh(final ProductItem<? extends AdItem> productItem, final AdType adType) {
        final long nextRequestInterval = productItem.getConfiguration().getNextRequestIntervalSec();

        getGarleNoLogicManager().getHandler().removeCallbacks(refreshTasks.get(adType));
        getGarleNoLogicManager().getHandler().postDelayed(refreshTasks.get(adType), 1000 * nextRequestInterval);
        // rescheduleRefreshes reads this value to compute how much of the interval is left.
        intervals.put(adType, nextRequestInterval);
    }

    /**
     * Builds a new queue and swaps it in, so any unshown ads from the previous response are
     * dropped. An empty list leaves an empty queue and announces nothing.
     */
    private void enqueueItems(List<? extends AdItem> products, AdType adType) {
        PriorityQueue<AdItem.FIFOEntry<? extends AdItem>> queue = new PriorityQueue<>();
        for (final AdItem product : products) {
        	AdItem.FIFOEntry<? extends AdItem> fifoEntry = new AdItem.FIFOEntry<>(product);
			queue.add(fifoEntry);
        }
        queues.put(adType, queue);

        AdItem.FIFOEntry<? extends AdItem> entry = queue.peek();
        if(entry != null) {
            final AdItem ad = entry.getEntry();
            getGarleNoLogicManager().onAdAvailable(ad);
        }
    }

    private void storeConfig(ProductItem<? extends AdItem> productItem, AdType adType) {

        configs.put(adType, productItem.getConfiguration());
        // The server configuration also sets the logger's server log level.
        getGarleNoLogicManager().getLogger().setServerLogLevel(productItem.getConfiguration().getLogLevel());
    }

    /**
     * Unlike RefreshTask.run, this leaves lastRunTime unchanged.
     */
    private void requestAds(AdType adType) {
        // generate request
        getGarleNoLogicManager().getNetworkClient().loadAds(
                this,
                getGarleNoLogicManager().getHistoryManager().getHistory(adType),
                adType
        );
    }

    /**
     * Returns the head without removing it, or null if that type's queue is empty.
     */
    public AdItem peekAd(AdType adType) {
        PriorityQueue<AdItem.FIFOEntry<? extends AdItem>> queue = queues.get(adType);
        AdItem.FIFOEntry<? extends AdItem> entry = queue.peek();
        return entry == null ? null : entry.getEntry();
    }

    /**
     * Only removes posted tasks; intervals and lastRunTime stay, so rescheduleRefreshes can post
     * them again.
     */
    public void cancelRefreshes() {
        getGarleNoLogicManager().getLogger().log(TAG, "Cancel next Ad requests");
        if (refreshTasks != null) {
            for (RefreshTask task : refreshTasks.values()) {
                getGarleNoLogicManager().getHandler().removeCallbacks(task);
            }
        }
    }

    public <T extends AdItem> void onAdShown(T adItem) {

        getGarleNoLogicManager().getLogger().log(TAG, "Save shown ad to history");
        ConfigurationItem item = getConfig(adItem.getAdType());
        // Falls back to one day when no configuration is available, as after cleanup.
        int days = 1;

        if (item != null) { days = item.getNumDaysStoreServedCampaigns();}

        getGarleNoLogicManager().getHistoryManager().addToHistory(adItem, days);

        if (queues != null) {

            // Removes whatever is at the head of the queue for this ad's type, then decides from
            // the remaining size.
            queues.get(adItem.getAdType()).poll();
            Log.w(TAG, "onAdItemShown : _queueMap.get(adItem.getAdType()).size() = " + queues.get(adItem.getAdType()).size());

            if(queues.get(adItem.getAdType()).size() > 0) {
                AdItem.FIFOEntry<? extends AdItem> currentItem = queues.get(adItem.getAdType()).peek();
                getGarleNoLogicManager().onAdAvailable(currentItem.getEntry());
            } else {
                getGarleNoLogicManager().onQueueEmpty(adItem.getAdType());
                // After reporting the empty queue, refillQueue cancels the scheduled refresh and
                // requests ads at once.
                refillQueue(adItem);
            }
        }

    }

    @Override
    public boolean onRequestError(RequestError error) {
    	if(error.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			getGarleNoLogicManager().getLogger().log(Log.WARN, GarleNo.class.getSimpleName()
					, " WARN: Access Token is invalid");
    	}
        getGarleNoLogicManager().getLogger().log(TAG, "onNetError status code: " + error.getStatusCode() + " " + error.getError());

        /* Retry logic */

        HttpRequest req = error.getRequest();
		// Only requests with no retries left are resent. They are resent with this manager re-added
		// as a callback, with a new retry count and delay: 3 retries 20 s apart after the first
		// 5 s round, else 1 retry after 60 s. Every other error just stops here.
		if(req.getRetryCount() == 0) {
			// A 5000 ms delay marks the first round of retries; any other delay gets the single 60
			// s retry.
			if(req.getRetryDelay() == 5000) {
				req.setRetryCount(3);
				req.setRetryDelay(20000);
			} else {
				req.setRetryCount(1);
				req.setRetryDelay(60000);
			}
			req.addCallback(this);
			getGarleNoLogicManager().getNetworkClient().send(req);
			return false;
		}

        return false;
    }

    /**
     * Request types 101, 102 and 103 map to CARD, VIDEO and REWARDED_VIDEO; any other type leaves
     * adType null and the response is ignored.
     */
    @Override
    public boolean onResponse(Response<ProductItem<? extends AdItem>> response) {
        AdType adType = null;
        switch (response.getRequest().getRequestType()) {
            case 101:
                getGarleNoLogicManager().getLogger().log(TAG, "onNetFinished - handle card response");
                adType = AdType.CARD;
                break;

            case 102:
                getGarleNoLogicManager().getLogger().log(TAG, "onNetFinished - handle card response");
                adType = AdType.VIDEO;
                break;

            case 103:
                getGarleNoLogicManager().getLogger().log(TAG, "onNetFinished - handle rewarded video response");
                adType = AdType.REWARDED_VIDEO;
                break;
        }

        if (adType != null) {
            ProductItem<? extends AdItem> productItem = response.getBody();

            // The configuration is stored before ads are announced, so a getConfig call made
            // during onAdAvailable already returns the new configuration.
            storeConfig(productItem, adType);

            for(AdItem ads : productItem.getProductList()){
                getGarleNoLogicManager().getLogger().log(TAG, "Received " + adType.name() + " Item Id = " + ads.getCampaignId() );
            }

            enqueueItems(productItem.getProductList(), adType);
            // Each handled response posts the next refresh, so refreshes keep repeating as long as
            // responses arrive.
            scheduleRefresh(productItem, adType);
        }


        return false;
    }

    public ConfigurationItem getConfig(AdType adType) {
        return configs != null ? configs.get(adType) : null;
    }

    /**
     * Posts each task with whatever is left of its interval: with 600 s and a last run 100 s ago
     * the delay is 500000 ms; after 700 s it is 0. A task that never ran has lastRunTime 0, so it
     * is posted at once.
     */
    public void rescheduleRefreshes() {
        if (refreshTasks != null) {
            for (RefreshTask task : refreshTasks.values()) {
                long millisSinceLastRun = System.currentTimeMillis() - task.getLastRunTime();
                long interval = intervals.get(task.getAdType()).longValue();
                // Clamps a negative elapsed time, which appears if the clock moved back, so the
                // delay never exceeds one full interval.
                millisSinceLastRun = Math.max(millisSinceLastRun, 0);
                long delay = Math.max(0, interval * 1000 - millisSinceLastRun);
                getGarleNoLogicManager().getHandler().removeCallbacks(task);
                getGarleNoLogicManager().getHandler().postDelayed(task, delay);
            }
        }
    }

    /**
     * The next timed refresh is posted again by scheduleRefresh when this request's response
     * arrives.
     */
    public <T extends AdItem> void refillQueue(T adItem) {
        getGarleNoLogicManager().getHandler().removeCallbacks(refreshTasks.get(adItem.getAdType()));
        requestAds(adItem.getAdType());
    }

    /**
     * Loads ads for one type and records when it last ran, which rescheduleRefreshes uses.
     */
    private class RefreshTask implements Runnable {

        private long lastRunTime;
        private final AdType adType;

        public RefreshTask(AdType adType) {
            super();
            this.adType = adType;
        }

        public long getLastRunTime() {
            return lastRunTime;
        }

        public AdType getAdType() {
            return adType;
        }

        @Override
        public void run() {
            lastRunTime = System.currentTimeMillis();
            HistoryList history = getGarleNoLogicManager().getHistoryManager().getHistory(adType);
            getGarleNoLogicManager().getNetworkClient().loadAds(AdQueueManager.this, history, adType);
        }
    }

	public PriorityQueue<AdItem.FIFOEntry<? extends AdItem>> getQueue(AdType adType) {
		return queues != null ? queues.get(adType) : null;
	}

	/**
	 * cancelRefreshes must run before refreshTasks is nulled; after that, it finds no tasks to
	 * cancel.
	 */
	@Override
	public void cleanup() {
		getGarleNoLogicManager().getLogger().log(TAG, "cleanup");
		super.cleanup();
		cancelRefreshes();
		queues.clear();
		queues = null;
		configs.clear();
		configs = null;
		intervals.clear();
		intervals = null;
		refreshTasks.clear();
		refreshTasks = null;
	}
	
	/**
	 * Logs the event name and requests its URL through the network client.
	 */
	@Override
	public void onGotEvent(String url, String eventName) {
		Log.i(TAG, "onGotEvent : eventUrl = " + url + " eventName = " + eventName);
		getGarleNoLogicManager().getLogger().log(TAG, eventName);
		getGarleNoLogicManager().getNetworkClient().fetchUrl(url);
	}
}
