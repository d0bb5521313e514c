// Stand-in for the GarleNo ad SDK's ad view model (ad service, not rebuilt here).
package com.garleno.ai.sdk.ui.model;

import com.garleno.ai.sdk.net.model.AdItem;
import com.garleno.ai.sdk.net.model.ConfigurationItem;

public class AdViewModel<T extends AdItem> {
	private final T adItem;

	public AdViewModel(T adItem, ConfigurationItem configuration) {
		this.adItem = adItem;
	}

	public T getAdItem() {
		return adItem;
	}
}
