// Stand-in for the Leadbolt ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserLeadbolt extends StandInAdvertiser
{
    public AdvertiserLeadbolt(Activity activity, String apiKey)
    {
        super("Leadbolt", apiKey);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserLeadbolt(activity, config.get("apiKey"));
    }
}
