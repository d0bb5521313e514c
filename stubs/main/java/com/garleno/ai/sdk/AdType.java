// Stand-in for the GarleNo ad SDK's ad types (ad service, not rebuilt here): the product, view and
// view-model classes AdRequester and AdViewManager build by reflection.
package com.garleno.ai.sdk;

import com.garleno.ai.sdk.net.model.ProductItem;
import com.garleno.ai.sdk.ui.model.AdViewModel;
import com.garleno.ai.sdk.ui.views.CardAdView;

public enum AdType {
	CARD(ProductItem.Cards.class),
	VIDEO(ProductItem.Videos.class),
	REWARDED_VIDEO(ProductItem.RewardedVideos.class);

	private final Class<? extends ProductItem> productClass;

	AdType(Class<? extends ProductItem> productClass) {
		this.productClass = productClass;
	}

	public Class<? extends ProductItem> getProductClass() {
		return productClass;
	}

	public Class<?> getViewClass() {
		return CardAdView.class;
	}

	public Class<?> getAdViewModelClass() {
		return AdViewModel.class;
	}
}
