package com.dravilix.version1Ads;

import android.app.Activity;

/**
 * One ad network as Version1Ads mediates it.
 */
public interface Advertiser
{
    /**
     * Shows an ad when one is ready and answers whether it did; the network calls the listener's
     * adComplete when it ends.
     */
    public boolean show(AdListener listener);

    /**
     * Answers whether show could display an ad now, without showing one.
     */
    public boolean isAvailable(AdListener listener);

    /**
     * The lifecycle calls mirror the hosting activity's own.
     */
    public void onStart(Activity activity);

    public void onStop(Activity activity);

    public void onResume(Activity activity);

    public void onPause(Activity activity);

    public void onDestroy(Activity activity);

    /**
     * Permission results the activity receives are passed on here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results);

    /**
     * Answers true when the network took the Back press, as a showing ad closing does.
     */
    public boolean onBackPressed();
}
