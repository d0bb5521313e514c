// Stand-in base for the two GarleNo ad networks (ad service, not rebuilt here): they start the
// GarleNo SDK stand-in for the app token and show its queued ad of their type over the game.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;
import android.view.View;

import com.dravilix.version1Ads.AdListener;
import com.garleno.ai.sdk.AdType;
import com.garleno.ai.sdk.GarleNo;
import com.garleno.ai.sdk.net.model.AdItem;

public class GarleNoAdvertiser extends StandInAdvertiser
{
    private final AdType _AdType;
    private AdItem _Ad;

    protected GarleNoAdvertiser(Activity activity, String appToken, AdType adType)
    {
        super("GarleNo");
        _AdType = adType;
        GarleNo.start(activity, appToken);
    }

    @Override
    public boolean isAvailable(AdListener listener)
    {
        GarleNo sdk = GarleNo.getInstance();
        return sdk != null && sdk.peekAd(_AdType) != null;
    }

    @Override
    protected View createAdView(AdListener listener)
    {
        _Ad = GarleNo.getInstance().peekAd(_AdType);
        return GarleNo.getInstance().showAd(_Ad);
    }

    @Override
    protected void close()
    {
        GarleNo.getInstance().onAdClosed(_Ad);
        super.close();
    }
}
