// Stand-in for the GarleNo display ad network (ad service, not rebuilt here); see GarleNoAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.garleno.ai.sdk.AdType;

public class AdvertiserGarleNoDisplay extends GarleNoAdvertiser
{
    public AdvertiserGarleNoDisplay(Activity activity, String appToken)
    {
        super(activity, appToken, AdType.CARD);
    }
}
