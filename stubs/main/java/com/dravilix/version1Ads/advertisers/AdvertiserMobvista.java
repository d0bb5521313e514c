// Stand-in for the Mobvista ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

/**
 * The Display and Video placeholders read the same three configuration keys and differ only in the
 * name they pass to StandInAdvertiser.
 */
public class AdvertiserMobvista
{
    public static class Display extends StandInAdvertiser
    {
        public Display(Activity activity, String apiKey, String appId, String adUnitId)
        {
            super("Mobvista display", apiKey, appId, adUnitId);
        }

        public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
        {
            return new Display(activity, config.get("apiKey"), config.get("appId"), config.get("adUnitId"));
        }
    }

    public static class Video extends StandInAdvertiser
    {
        public Video(Activity activity, String apiKey, String appId, String adUnitId)
        {
            super("Mobvista video", apiKey, appId, adUnitId);
        }

        public static Advertiser createWithConfiguration(Activity activity, Map<String, String> config)
        {
            return new Video(activity, config.get("apiKey"), config.get("appId"), config.get("adUnitId"));
        }
    }
}
