// Stand-in for the Tremor ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserTremor extends StandInAdvertiser
{
    public AdvertiserTremor(Activity activity, String appId)
    {
        super("Tremor", appId);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserTremor(activity, config.get("appId"));
    }
}
