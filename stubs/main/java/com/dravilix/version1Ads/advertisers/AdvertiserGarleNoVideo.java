// Stand-in for the GarleNo video ad network (ad service, not rebuilt here); see GarleNoAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.garleno.ai.sdk.AdType;

public class AdvertiserGarleNoVideo extends GarleNoAdvertiser
{
    public AdvertiserGarleNoVideo(Activity activity, String appToken)
    {
        super(activity, appToken, AdType.VIDEO);
    }
}
