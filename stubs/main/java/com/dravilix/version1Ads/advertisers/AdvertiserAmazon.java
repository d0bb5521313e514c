// Stand-in for the Amazon ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserAmazon extends StandInAdvertiser
{
    public AdvertiserAmazon(Activity activity, String appKey)
    {
        super("Amazon", appKey);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserAmazon(activity, config.get("appKey"));
    }
}
