// Stand-in for the GarleNo ad SDK's device info (ad service, not rebuilt here), read from the
// platform.
package com.garleno.ai.sdk.logic;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

public class DeviceInfo {
	private final Context context;
	private Location location;

	DeviceInfo(Context context) {
		this.context = context;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceApiId() {
		return getDeviceId();
	}

	public int getOsVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getDeviceType() {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
	}

	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Takes the last location the platform knows, for the next request.
	 */
	public void updateLocation() {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (SecurityException e) {
			location = null;
		}
	}
}
