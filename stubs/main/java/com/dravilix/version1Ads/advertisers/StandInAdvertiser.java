// Stand-in base for the ad networks Version1Ads mediates (ad services whose SDKs no registry here
// serves, not rebuilt): a configured network has an ad when none of its values is empty, and shows
// it as a full-screen placeholder with the network's name and a Close button.
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;

/**
 * Adds a purple full-screen view with the network's name over the activity's content on the UI
 * thread, with a Close button at the top right. Close or Back removes the view and reports the ad
 * complete to the listener. A tap on the body reports a click out. The lifecycle and permission
 * callbacks do nothing.
 */
public class StandInAdvertiser implements Advertiser
{
    private final String _Name;
    private final String[] _Values;
    private AdListener _Listener;
    private FrameLayout _AdLayout;

    protected StandInAdvertiser(String name, String... values)
    {
        _Name = name;
        _Values = values;
    }

    @Override
    public boolean isAvailable(AdListener listener)
    {
        for (String value : _Values)
        {
            if (value == null || value.isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The ad's body; a tap on it counts as a click out.
     */
    protected View createAdView(final AdListener listener)
    {
        TextView body = new TextView(listener.getActivty());
        body.setText(_Name);
        body.setTextColor(Color.WHITE);
        body.setTextSize(32);
        body.setGravity(Gravity.CENTER);
        body.setBackgroundColor(0xFF6A1B9A);
        body.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.adClickedOut();
            }
        });
        return body;
    }

    @Override
    public boolean show(final AdListener listener)
    {
        if (_AdLayout != null || !isAvailable(listener))
        {
            return false;
        }

        final Activity activity = listener.getActivty();
        _Listener = listener;
        // The layout is set before the UI runnable runs, so a second show in that gap returns
        // false.
        _AdLayout = new FrameLayout(activity);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _AdLayout.addView(createAdView(listener), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                Button close = new Button(activity);
                close.setText("Close");
                close.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        close();
                    }
                });
                _AdLayout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

                activity.addContentView(_AdLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
        return true;
    }

    protected void close()
    {
        ((ViewGroup) _AdLayout.getParent()).removeView(_AdLayout);
        _AdLayout = null;
        _Listener.adComplete();
    }

    @Override
    public boolean onBackPressed()
    {
        if (_AdLayout == null)
        {
            return false;
        }
        close();
        return true;
    }

    @Override
    public void onStart(Activity activity)
    {
    }

    @Override
    public void onStop(Activity activity)
    {
    }

    @Override
    public void onResume(Activity activity)
    {
    }

    @Override
    public void onPause(Activity activity)
    {
    }

    @Override
    public void onDestroy(Activity activity)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
    }
}
