// Stand-in for the GarleNo ad SDK's remote log payload (ad service, not rebuilt here).
package com.garleno.ai.sdk.logic.model;

import java.util.List;

public class LogPayload {
	public static class LogEntry {
		private final int level;
		private final String tag;
		private final String message;

		public LogEntry(int level, String tag, String message) {
			this.level = level;
			this.tag = tag;
			this.message = message;
		}
	}

	private String accessToken;
	private String deviceOs;
	private String deviceId;
	private String deviceModel;
	private String deviceOsVersion;
	private String deviceType;
	private String sdkVersion;
	private List<LogEntry> logs;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceOsVersion(String deviceOsVersion) {
		this.deviceOsVersion = deviceOsVersion;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setLogs(List<LogEntry> logs) {
		this.logs = logs;
	}
}
