// Stand-in for the Smaato video ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserSmaatoVideo extends StandInAdvertiser
{
    public AdvertiserSmaatoVideo(Activity activity, String adUnitId)
    {
        super("Smaato video", adUnitId);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserSmaatoVideo(activity, config.get("adUnitId"));
    }
}
