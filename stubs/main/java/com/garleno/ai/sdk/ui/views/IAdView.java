// Stand-in for the GarleNo ad SDK's ad view type (ad service, not rebuilt here).
package com.garleno.ai.sdk.ui.views;

import com.garleno.ai.sdk.logic.impl.AdViewManager;
import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.ui.model.AdViewModel;

public interface IAdView {
	void setAdItem(AdViewModel<? extends AdItem> model);

	void loadAd(AdViewManager.AdLoadListener listener);
}
