// Stand-in for the Smaato display ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserSmaatoDisplay extends StandInAdvertiser
{
    public AdvertiserSmaatoDisplay(Activity activity, String adUnitId)
    {
        super("Smaato display", adUnitId);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserSmaatoDisplay(activity, config.get("adUnitId"));
    }
}
