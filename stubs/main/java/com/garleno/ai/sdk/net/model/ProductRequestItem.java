// Stand-in for the GarleNo ad SDK's ad request (ad service, not rebuilt here): the app, the device,
// the served history and, when known, the location.
package com.garleno.ai.sdk.net.model;

import com.garleno.ai.sdk.logic.model.HistoryList;

public class ProductRequestItem {
	public static class Device {
		private final String deviceId;
		private final String os;
		private final String osVersion;
		private final String model;
		private final String type;
		private final String countryCode;
		private final String language;

		public Device(String deviceId, String os, String osVersion, String model, String type, String countryCode, String language) {
			this.deviceId = deviceId;
			this.os = os;
			this.osVersion = osVersion;
			this.model = model;
			this.type = type;
			this.countryCode = countryCode;
			this.language = language;
		}
	}

	public static class PublisherApp {
		private final String accessToken;
		private final String apiKey;
		private final String productNameSdk;
		private final String productNameApp;
		private final String sdkVersion;

		public PublisherApp(String accessToken, String apiKey, String productNameSdk, String productNameApp, String sdkVersion) {
			this.accessToken = accessToken;
			this.apiKey = apiKey;
			this.productNameSdk = productNameSdk;
			this.productNameApp = productNameApp;
			this.sdkVersion = sdkVersion;
		}
	}

	public static class GeoLocation {
		private final double lat;
		private final double lon;

		public GeoLocation(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}
	}

	private final PublisherApp publisherApp;
	private final Device device;
	private final HistoryList history;
	private GeoLocation geoLocation;

	public ProductRequestItem(PublisherApp publisherApp, Device device, HistoryList history) {
		this.publisherApp = publisherApp;
		this.device = device;
		this.history = history;
	}

	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}
}
