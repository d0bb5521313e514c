// Stand-in for the Facebook Audience Network ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserFacebook extends StandInAdvertiser
{
    public AdvertiserFacebook(Activity activity, String placementId)
    {
        super("Facebook Audience Network", placementId);
    }

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
    {
        return new AdvertiserFacebook(activity, config.get("placementId"));
    }
}
