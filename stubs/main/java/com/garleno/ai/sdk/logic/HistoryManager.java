// Stand-in for the GarleNo ad SDK's history of served campaigns (ad service, not rebuilt here): one
// list per ad type.
package com.garleno.ai.sdk.logic;

import com.garleno.ai.sdk.AdType;
import com.garleno.ai.sdk.logic.model.HistoryList;
import com.garleno.ai.sdk.net.model.AdItem;

import java.util.EnumMap;
import java.util.Map;

public class HistoryManager {
	private final Map<AdType, HistoryList> histories = new EnumMap<>(AdType.class);

	public synchronized HistoryList getHistory(AdType adType) {
		if (!histories.containsKey(adType)) {
			histories.put(adType, new HistoryList());
		}
		HistoryList history = histories.get(adType);
		history.removeExpired();
		return history;
	}

	public void addToHistory(AdItem adItem, int days) {
		getHistory(adItem.getAdType()).add(adItem.getCampaignId(), days);
	}
}
