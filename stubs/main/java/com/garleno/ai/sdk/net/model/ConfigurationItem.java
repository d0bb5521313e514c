// Stand-in for the GarleNo ad SDK's served configuration (ad service, not rebuilt here).
package com.garleno.ai.sdk.net.model;

public class ConfigurationItem {
	private int numDaysStoreServedCampaigns = 1;
	private long nextRequestIntervalSec;
	private int logLevel;

	public int getNumDaysStoreServedCampaigns() {
		return numDaysStoreServedCampaigns;
	}

	public long getNextRequestIntervalSec() {
		return nextRequestIntervalSec;
	}

	public int getLogLevel() {
		return logLevel;
	}
}
