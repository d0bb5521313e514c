// Stand-in for the Chartboost ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserChartboost extends StandInAdvertiser
{
    public AdvertiserChartboost(Activity activity, String appId, String appSignature)
    {
        super("Chartboost", appId, appSignature);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserChartboost(activity, config.get("appId"), config.get("appSignature"));
    }
}
