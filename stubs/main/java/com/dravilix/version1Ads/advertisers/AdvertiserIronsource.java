// Stand-in for the ironSource ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserIronsource
{
    public static class Display extends StandInAdvertiser
    {
        public Display(Activity activity, String accountId)
        {
            super("ironSource", accountId);
        }

        public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
        {
            return new Display(activity, config.get("accountId"));
        }
    }
}
