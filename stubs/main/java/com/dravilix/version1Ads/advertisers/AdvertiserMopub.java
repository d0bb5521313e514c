// Stand-in for the MoPub ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserMopub extends StandInAdvertiser
{
    public AdvertiserMopub(Activity activity, String adUnitId)
    {
        super("MoPub", adUnitId);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserMopub(activity, config.get("adUnitId"));
    }
}
