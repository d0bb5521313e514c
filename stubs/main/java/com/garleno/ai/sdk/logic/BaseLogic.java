// Stand-in for the GarleNo ad SDK's logic base (ad service, not rebuilt here): each part reaches the
// others through the LogicManager.
package com.garleno.ai.sdk.logic;

import android.content.Context;

public abstract class BaseLogic {
	private final LogicManager logicManager;

	protected BaseLogic(LogicManager logicManager) {
		this.logicManager = logicManager;
	}

	protected LogicManager getGarleNoLogicManager() {
		return logicManager;
	}

	protected Context getContext() {
		return logicManager.getContext();
	}

	public void cleanup() {
	}
}
