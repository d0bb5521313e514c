// Stand-in for the MobFox ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserMobfox extends StandInAdvertiser
{
    public AdvertiserMobfox(Activity activity, String inventoryHash)
    {
        super("MobFox", inventoryHash);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserMobfox(activity, config.get("inventoryHash"));
    }
}
