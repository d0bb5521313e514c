// Stand-in for the GarleNo ad SDK's history list (ad service, not rebuilt here): the ids of served
// campaigns, each kept for the days the server configured; only the ids go to the server.
package com.garleno.ai.sdk.logic.model;

import java.util.ArrayList;
import java.util.List;

public class HistoryList {
	private final List<Long> campaignIds = new ArrayList<>();
	private final transient List<Long> expiryTimes = new ArrayList<>();

	public synchronized void add(long campaignId, int days) {
		campaignIds.add(campaignId);
		expiryTimes.add(System.currentTimeMillis() + days * 24L * 60 * 60 * 1000);
	}

	public synchronized void removeExpired() {
		long now = System.currentTimeMillis();
		for (int i = campaignIds.size() - 1; i >= 0; i--) {
			if (expiryTimes.get(i) <= now) {
				campaignIds.remove(i);
				expiryTimes.remove(i);
			}
		}
	}

	@Override
	public synchronized String toString() {
		return campaignIds.toString();
	}
}
