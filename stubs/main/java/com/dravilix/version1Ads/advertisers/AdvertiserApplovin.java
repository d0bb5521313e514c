// Stand-in for the AppLovin ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserApplovin extends StandInAdvertiser
{
    public AdvertiserApplovin(Activity activity)
    {
        super("AppLovin");
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserApplovin(activity);
    }
}
