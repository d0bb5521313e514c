// Stand-in for the Unity Ads ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserUnity extends StandInAdvertiser
{
    public AdvertiserUnity(Activity activity, String gameId)
    {
        super("Unity Ads", gameId);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserUnity(activity, config.get("gameId"));
    }
}
