// Stand-in for the GarleNo ad SDK's ad views (ad service, not rebuilt here): one plain view for
// every type, showing the ad's card URL.
package com.garleno.ai.sdk.ui.views;

import android.content.Context;
import android.webkit.WebView;

import com.garleno.ai.sdk.logic.impl.AdViewManager;
import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.ui.model.AdViewModel;

public class CardAdView extends WebView implements IAdView {
	private AdViewModel<? extends AdItem> model;

	public CardAdView(Context context) {
		super(context);
	}

	@Override
	public void setAdItem(AdViewModel<? extends AdItem> model) {
		this.model = model;
	}

	@Override
	public void loadAd(AdViewManager.AdLoadListener listener) {
		loadUrl(model.getAdItem().getCardUrl());
		if (listener != null) {
			listener.onAdReady(model.getAdItem());
		}
	}
}
