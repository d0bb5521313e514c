/*
 * Writes PNG bytes to a file named share.png in external storage, then opens a chooser with a
 * send-multiple intent that carries that file's URI and the given text, and stores the callback
 * handle in _Callback. When the activity result arrives, the public sharingComplete takes that
 * stored handle and reports success or failure through the private overload. The private overload
 * passes the report to Game.sharingComplete through the activity's executeCallback. A second share
 * started before the first result arrives overwrites the stored handle.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class Sharing {

    /**
     * Handle of the share whose chooser is open; reset to 0 once its result is handled, so 0 means
     * nothing is pending.
     */
    long _Callback;

    BaseActivity _Activity;
    public Sharing(BaseActivity context)
    {
        _Activity = context;
    }

    /**
     * A handle of 0 means the caller asked for no report, so nothing is sent; otherwise the report
     * goes through executeCallback rather than being called directly.
     */
    private void sharingComplete(final long callback, final boolean result, final String message)
    {
        if(callback != 0)
        {
            _Activity.executeCallback(new Runnable() {
                @Override
                public void run()
                {
                    Game.sharingComplete(callback, result, message);
                }
            });
        }
    }

    /**
     * Returns true once the chooser is launched, not when sharing finishes, because the outcome
     * arrives later as an activity result; if anything throws (writing the file, building or
     * starting the intent), failure is reported at once and false is returned.
     */
    public boolean shareTextAndPNG(String text, byte[] data, long callback)
    {
        try
        {
            // save image
            File file = new File(Environment.getExternalStorageDirectory(), "share.png");
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file)))
            {
                bos.write(data);
                bos.flush();
            }

            ArrayList<Uri> imageList = new ArrayList<Uri>(1);
            imageList.add(Uri.fromFile(file));

            ArrayList<CharSequence> textList = new ArrayList<CharSequence>();
            textList.add(text);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_STREAM, imageList);
            intent.putExtra(Intent.EXTRA_TEXT, textList);
            intent.setType("image/*");
            intent.putExtra("callback", callback);

            // Kept so the result handler can find the handle; 1002 is the request code that result
            // will carry.
            _Callback = callback;
            _Activity.startActivityForResult(Intent.createChooser(intent, "Share to..."), 1002);
        }
        catch (Exception ex)
        {
            sharingComplete(callback, false, null);
            return false;
        }
        return true;
    }

    public void sharingComplete(int requestCode, int resultCode, Intent data)
    {
        // The handle is read and cleared before reporting, so one result reports at most once;
        // result codes other than OK and CANCELED clear it without any report.
        long callback = _Callback;
        _Callback = 0;
        if(resultCode == Activity.RESULT_OK)
        {
            sharingComplete(callback, true, null);
        }
        else if(resultCode == Activity.RESULT_CANCELED)
        {
            sharingComplete(callback, false, null);
        }
    }
}
