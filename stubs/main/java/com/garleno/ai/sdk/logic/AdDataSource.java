// Stand-in for the GarleNo ad SDK's ad view source (ad service, not rebuilt here).
package com.garleno.ai.sdk.logic;

import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.ui.model.AdViewModel;
import com.garleno.ai.sdk.ui.views.IAdView;

public interface AdDataSource {
	IAdView createAdView(AdItem adItem);

	<T extends AdItem> AdViewModel<T> createViewModel(T adItem);
}
