// Stand-in for the InMobi ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserInmobi extends StandInAdvertiser
{
    public AdvertiserInmobi(Activity activity, String accountId, long placementId)
    {
        super("InMobi", accountId, String.valueOf(placementId));
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserInmobi(activity, config.get("accountId"), Long.parseLong(config.get("placementId")));
    }
}
