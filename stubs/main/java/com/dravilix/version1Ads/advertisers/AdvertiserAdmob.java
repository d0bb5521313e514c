// Stand-in for the AdMob ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserAdmob extends StandInAdvertiser
{
    public AdvertiserAdmob(Activity activity, String adUnitId)
    {
        super("AdMob", adUnitId);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserAdmob(activity, config.get("adUnitId"));
    }
}
