package com.dravilix.version1Ads;

import android.app.Activity;

/**
 * What an ad network reports back to, and reads from, the mediation that shows its ads.
 */
public interface AdListener
{
    /**
     * Ends the ad that the network's show started.
     */
    public void adComplete();

    public void adClickedOut();

    public Activity getActivty();

    public int getRequestCode();
}
