/*
 * Shows subtitles over a VideoView. The constructor parses a raw resource into timed cues, adds a
 * bottom-aligned TextView to the given RelativeLayout, and starts a timer that ticks every 100 ms.
 * On each tick, while _Running is set, the view's current position is looked up on the UI thread
 * and the matching cue text is set, or empty text between cues. stop() ends the ticks; the
 * TextView stays in the layout.
 */
package com.dravilix.game;

import android.app.Activity;
import android.graphics.Color;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

// an object for showing subtitle by the time of video
public class SubtitleView {

    /**
     * One cue; Start and End are millisecond offsets into the video, and the cue shows while Start
     * <= position < End.
     */
    private class Subtitle  {
        public long Start;
        public long End;
        public String Text;
    }

    // video view
    VideoView _VideoView;
    // text view
    TextView _TextView;
    // subtitles list
    ArrayList<Subtitle> _Subtitles;
    // timer for showing subtitles
    Timer _Timer;
    // timer work
    Task _Task;
    // is subtitle playing?
    boolean _Running;

    // for using as parent for TextView
    RelativeLayout _RelativeLayout;

    StaticLayout _StaticLayout;

    String _Text;
    Activity _Context;

    // constructor
    public SubtitleView(Activity context, VideoView videoView, RelativeLayout relativeLayout, int subtitleFile)
    {
        _Context = context;
        _VideoView = videoView;
        _RelativeLayout = relativeLayout;
        _Running = true;

        _TextView = new TextView(context);
        _TextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        _TextView.setBackgroundColor(Color.TRANSPARENT);
        _TextView.setShadowLayer(3, 0, 0, 0xFF000000);
        _TextView.setTextColor(0xFFFFFFFF);
        _TextView.setPadding(5, 5, 5, 25);

        // Parsed before the timer is scheduled so the first tick already sees the cue list; the
        // list is created before the resource is opened, so it is never null even when parsing
        // fails.
        setSubtitles(subtitleFile);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        _RelativeLayout.addView(_TextView, params);


        _Timer = new Timer();
        _Task = new Task();
        // First tick after 100 ms, then every 100 ms, on the Timer's own background thread.
        _Timer.schedule(_Task, 100, 100);
    }

    public void stop()
    {
        // The flag covers a tick that begins before the cancel takes effect; cancel ends the
        // schedule.
        _Running = false;
        _Timer.cancel();
    }

    // parse and save subtitles from file
    private void setSubtitles(int file)
    {
        try
        {
            boolean endOfFile = false;
            _Subtitles = new ArrayList<Subtitle>();
            InputStream input = _Context.getResources().openRawResource(file);
            InputStreamReader reader = new InputStreamReader(input);

            @SuppressWarnings("resource")
            BufferedReader buf = new BufferedReader(reader);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss,SSS", Locale.US);
            // A time such as 00:01:02,500 parses as that time of day on the epoch day in the
            // default time zone; subtracting ref, midnight of that same day and zone, leaves the
            // offset, here 62500 ms.
            long ref = (new GregorianCalendar(1970, 0, 1)).getTimeInMillis();

            while (!endOfFile)
            {
                // Cues are read as four-line blocks: index, time range, exactly one text line,
                // then a blank separator; a block cut short by the end of the stream ends parsing
                // and is dropped.
                for (int i = 0; i < 4; i++)
                {
                    String id = buf.readLine();
                    String time = buf.readLine();
                    String text = buf.readLine();
                    String empty = buf.readLine();
                    if (id == null || time == null || text == null || empty == null)
                    {
                        endOfFile = true;
                        break;
                    }
                    // Quoted because split takes a regular expression and the arrow must match
                    // literally.
                    String[] values = time.split(Pattern.quote("-->"));

                    Date startDate = format.parse(values[0]);
                    Date endDate = format.parse(values[1]);

                    Subtitle subtitle = new Subtitle();
                    subtitle.Start = startDate.getTime() - ref;
                    subtitle.End = endDate.getTime() - ref;
                    subtitle.Text = text;
                    _Subtitles.add(subtitle);
                }
            }
            buf.close();
        }
        catch (Exception ex)
        {
            // Errors are only printed; cues added before the error stay in the list and the view
            // still runs.
            ex.printStackTrace();
        }
    }

    // display subtitle
    private void updateLabel()
    {
        // called from the timer thread; views must be updated on the UI thread
        _Context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The position is in milliseconds, the same unit as the cue offsets.
                _TextView.setText(findTextAtTime(_VideoView.getCurrentPosition()));
            }
        });
    }

    // find text of subtitle at moment
    private String findTextAtTime(final long time)
    {

        // Linear scan in file order, so when cues overlap the earliest listed one wins; returning
        // an empty string clears the label.
        for (Subtitle subtitle : _Subtitles)
        {
            if (subtitle.Start <= time && subtitle.End > time)
                return subtitle.Text;
        }
        return "";
    }

    /**
     * Runs on the timer thread and only hands off to updateLabel, which does the view update on
     * the UI thread.
     */
    private class Task extends TimerTask{
        @Override
        public void run()
        {
            if (_Running)
                updateLabel();
        }
    }
}
