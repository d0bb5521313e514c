// Stand-in for the GarleNo ad SDK's ad event listener (ad service, not rebuilt here).
package com.garleno.ai.sdk.logic;

public interface IAdEventListener {
	void onGotEvent(String url, String eventName);
}
