// Stand-in for the AerServ ad network (ad service, not rebuilt here); see StandInAdvertiser.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

public class AdvertiserAerserv extends StandInAdvertiser
{
    public AdvertiserAerserv(Activity activity, String placement)
    {
        super("AerServ", placement);
    }
}
