// Stand-in for the GarleNo ad SDK's logger (ad service, not rebuilt here): logs locally, and sends
// the entries at or above the level the server asked for (0: none) to the server.
package com.garleno.ai.sdk.logic;

import android.util.Log;

import com.garleno.ai.sdk.logic.model.LogPayload;

public class Logger {
	private final LogicManager logicManager;
	private int serverLogLevel;

	Logger(LogicManager logicManager) {
		this.logicManager = logicManager;
	}

	public void log(String tag, String message) {
		log(Log.DEBUG, tag, message);
	}

	public void log(int level, String tag, String message) {
		Log.println(level, tag, message);
		if (serverLogLevel > 0 && level >= serverLogLevel) {
			logicManager.getNetworkClient().sendLogs(new LogPayload.LogEntry(level, tag, message));
		}
	}

	public void setServerLogLevel(int level) {
		serverLogLevel = level;
	}
}
