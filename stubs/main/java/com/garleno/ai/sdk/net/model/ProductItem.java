// Stand-in for the GarleNo ad SDK's served product (ad service, not rebuilt here): a configuration
// and the campaigns of one ad type, under that type's list name.
package com.garleno.ai.sdk.net.model;

import com.garleno.ai.sdk.AdType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProductItem<T extends AdItem> {
	public static class Cards extends ProductItem<AdItem> {
		public Cards() {
			super(AdType.CARD);
		}
	}

	public static class Videos extends ProductItem<AdItem> {
		public Videos() {
			super(AdType.VIDEO);
		}
	}

	public static class RewardedVideos extends ProductItem<AdItem> {
		public RewardedVideos() {
			super(AdType.REWARDED_VIDEO);
		}
	}

	private final transient AdType adType;
	private ConfigurationItem configuration = new ConfigurationItem();
	@SerializedName(value = "cards", alternate = {"videos", "rewardedVideos"})
	private List<T> products = new ArrayList<>();

	protected ProductItem(AdType adType) {
		this.adType = adType;
	}

	public ConfigurationItem getConfiguration() {
		return configuration;
	}

	public List<T> getProductList() {
		for (T product : products) {
			product.setAdType(adType);
		}
		return products;
	}
}
