/*
 * Plays videos keyed by path, each in its own full-screen RelativeLayout added over the activity's
 * content. playVideo registers an InternalVideoPlayer for the path at once, then on the UI thread
 * picks a backend: a MediaPlayer drawing into a SurfaceView when the path opens as an asset,
 * otherwise a VideoView playing a raw resource named after the path. Listeners on either backend
 * set initialized and videoDone, which isVideoDone reads to tell a caller when to move on.
 * stopVideo tears down the player, any subtitles and the layout, then drops the entry; pauseVideo
 * and resumeVideo act only on the MediaPlayer backend.
 */
package com.dravilix.game;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.VideoView;

import java.io.FileNotFoundException;
import java.util.HashMap;

// video player
public class VideoPlayer
{
    /**
     * Stretch modes map to MediaPlayer scaling modes in the asset backend only; any other value
     * leaves the player's default scaling.
     */
    public static final int VideoStretchModeDefault = 0;
    public static final int VideoStretchModeAspectFill = 1;

    /**
     * Foreground raises the video surface with setZOrderMediaOverlay; Background leaves the
     * default surface order.
     */
    public static final int VideoLayerForeground = 0;
    public static final int VideoLayerBackground = 1;

    /**
     * The SubtitleView starts its timer as soon as it is built; it is filed under its VideoView so
     * stopVideo can find and stop it, while _SubtitleView keeps only the most recent one.
     */
    protected void setSubtitles(VideoView videoView, String file, RelativeLayout relativeLayout)
    {
        _SubtitleView = new SubtitleView(_Activity, videoView, relativeLayout, _Activity.getResourceId(file));
        _SubtitleViews.put(videoView, _SubtitleView);
    }

    /**
     * Per-path playback state: the asset backend sets surfaceView and player, the raw backend sets
     * videoView, and view always holds whichever of the two is on screen. initialized gates
     * isVideoDone, and videoDone is set on completion.
     */
    public static class InternalVideoPlayer
    {
        SurfaceView surfaceView;
        VideoView videoView;
        MediaPlayer player;
        SurfaceView view;
        boolean videoDone;
        boolean initialized;
        String path;
    }

    /**
     * Path both keys the player and names the asset or raw resource; SubtitlePath and
     * SkipButtonImagePath are resource names resolved through getResourceId.
     */
    public static class Parameters
    {
        String Path;
        boolean Loop;
        int VideoLayer;
        boolean SubtitleDropShadow;
        int SubtitleFontColor;
        String SubtitlePath;
        int VideoStretchMode;
        String SkipButtonImagePath;
    }

    SubtitleView _SubtitleView;

    /**
     * Keyed by Parameters.Path; playing the same path again replaces its entry.
     */
    HashMap<String, InternalVideoPlayer> _VideoViews;
    int _VideoCreateCount;
    BaseActivity _Activity;
    HashMap<VideoView, SubtitleView> _SubtitleViews;

    public VideoPlayer(BaseActivity context)
    {
        _VideoViews = new HashMap<String, InternalVideoPlayer>();
        _VideoCreateCount = 0;
        _Activity = context;
        _SubtitleViews = new HashMap<VideoView, SubtitleView>();
    }

    // play video
    public void playVideo(final Parameters parameters)
    {
        // create video
        _VideoCreateCount++;
        // Registered on the calling thread before the UI work runs, so isVideoDone called right
        // after playVideo returns false (entry present, not initialized) instead of true (no
        // entry).
        final InternalVideoPlayer internalVideoPlayer = new InternalVideoPlayer();
        internalVideoPlayer.initialized = false;
        internalVideoPlayer.path = parameters.Path;
        internalVideoPlayer.videoDone = false;
        _VideoViews.put(parameters.Path, internalVideoPlayer);

        _Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RelativeLayout parentView = new RelativeLayout(_Activity);

                    // A video that is not an asset plays from the raw folder below.
                    AssetFileDescriptor fd = null;
                    try
                    {
                        // openFd throws FileNotFoundException when no such asset exists; it is
                        // swallowed so fd stays null and the raw backend is used.
                        fd = _Activity.getAssets().openFd(parameters.Path);
                    }
                    catch (FileNotFoundException ex)
                    {
                    }
                    // version for playing from raw folder using VideoView
                    if (fd == null)
                    {
                        VideoView videoView = new VideoView(_Activity);
                        internalVideoPlayer.view = videoView;
                        internalVideoPlayer.videoView = videoView;

                        String corePath = parameters.Path.substring(0, parameters.Path.lastIndexOf('.'));
                        String path = "android.resource://" + _Activity.getPackageName() + "/raw/" + corePath;

                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            @Override
                            public void onCompletion(MediaPlayer mp)
                            {
                                // In this backend initialized is set only here, so isVideoDone
                                // stays false until playback completes.
                                internalVideoPlayer.initialized = true;
                                internalVideoPlayer.videoDone = true;

                            }
                        });

                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            // Called when the media file is ready for playback.
                            public void onPrepared(final MediaPlayer mp) {
                                // Playback starts as soon as the VideoView has prepared the
                                // stream; looping is set right after.
                                mp.start();
                                // Let's go for loop
                                if (parameters.Loop)
                                    mp.setLooping(true);

                                // poll until playback has actually started
                                new Handler().post(new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        // Handler() binds to the looper of the thread running
                                        // onPrepared; the runnable re-posts itself every 50 ms
                                        // while the position is still 0.
                                        if (mp.getCurrentPosition() == 0)
                                            new Handler().postDelayed(this, 50);
                                    }

                                });
                            }
                        });

                        // Setting the URI starts preparation; playback begins in onPrepared above.
                        videoView.setVideoURI(Uri.parse(path));
                    }
                    // version for playing from assets using MediaPlayer and SurfaceView
                    else
                    {
                        internalVideoPlayer.surfaceView = new SurfaceView(_Activity);
                        internalVideoPlayer.view = internalVideoPlayer.surfaceView;

                        internalVideoPlayer.player = new MediaPlayer();
                        // Asset videos are read through the fd's offset and length within the
                        // package; fd is closed only after setDataSource has taken it.
                        internalVideoPlayer.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        fd.close();
                        // The same stretch mapping is applied here and again on surface creation,
                        // surface change and video size change, so a change to it must be made in
                        // all four places.
                        if (parameters.VideoStretchMode == VideoStretchModeDefault)
                            internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        else if (parameters.VideoStretchMode == VideoStretchModeAspectFill)
                            internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

                        if (parameters.Loop)
                            internalVideoPlayer.player.setLooping(true);

                        // Binds the player to the surface once it exists and unbinds it on
                        // destruction, so frames go only to a live surface.
                        internalVideoPlayer.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback ()
                        {

                            @Override
                            public void surfaceCreated(SurfaceHolder holder)
                            {
                                internalVideoPlayer.player.setDisplay(holder);
                                if (parameters.VideoStretchMode == VideoStretchModeDefault)
                                    internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                else if (parameters.VideoStretchMode == VideoStretchModeAspectFill)
                                    internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                            {
                                internalVideoPlayer.player.setDisplay(holder);
                                if (parameters.VideoStretchMode == VideoStretchModeDefault)
                                    internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                else if (parameters.VideoStretchMode == VideoStretchModeAspectFill)
                                    internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                internalVideoPlayer.player.setDisplay(null);
                            }

                        });

                        internalVideoPlayer.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                internalVideoPlayer.videoDone = true;
                            }
                        });

                        internalVideoPlayer.player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
                        {
                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                            {
                                if (parameters.VideoStretchMode == VideoStretchModeDefault)
                                    internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                else if (parameters.VideoStretchMode == VideoStretchModeAspectFill)
                                    internalVideoPlayer.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                            }
                        });

                        // initialized is set before start, so from here isVideoDone reports
                        // videoDone, which stays false until completion.
                        internalVideoPlayer.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            public void onPrepared(MediaPlayer mp) {
                                internalVideoPlayer.initialized = true;
                                internalVideoPlayer.player.start();
                            }
                        });

                        internalVideoPlayer.player.setOnErrorListener(new MediaPlayer.OnErrorListener()
                        {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra)
                            {
                                // Returning false makes MediaPlayer call the completion listener,
                                // which marks the video done so a waiting caller is not stuck, even
                                // when the error came before preparation finished.
                                internalVideoPlayer.initialized = true;
                                return false;
                            }
                        });

                        // Returns at once; preparation finishes later and triggers onPrepared or
                        // onError.
                        internalVideoPlayer.player.prepareAsync();
                    }

                    if (parameters.VideoLayer == VideoLayerForeground)
                        internalVideoPlayer.view.setZOrderMediaOverlay(true);

                    // stopVideo finds this layout as the video view's parent, not through the tag.
                    parentView.setTag("outer-layout");
                    parentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    parentView.addView(internalVideoPlayer.view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                    // The skip button sits at the top right, fades in over 500 ms after a 3 s
                    // delay, and stops this path's video when clicked.
                    if (parameters.SkipButtonImagePath != null && !parameters.SkipButtonImagePath.isEmpty())
                    {
                        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        ImageButton button = new ImageButton(_Activity);
                        button.setImageDrawable(_Activity.getResources().getDrawable(_Activity.getResourceId(parameters.SkipButtonImagePath)));
                        button.setLayoutParams(params);
                        button.setBackgroundColor(Color.TRANSPARENT);
                        button.setAlpha(0.0f);
                        button.animate()
                                .alpha(1.0f)
                                .setDuration(500)
                                .setStartDelay(3000)
                                .start();

                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // stop playing
                                 stopVideo(parameters.Path);
                            }
                        });

                        parentView.addView(button, params);
                    }


                    // set subtitle
                    if (parameters.SubtitlePath != null && internalVideoPlayer.videoView != null)
                        setSubtitles(internalVideoPlayer.videoView, parameters.SubtitlePath, parentView);

                    // Added over whatever content the activity already shows, filling the screen.
                    _Activity.addContentView(parentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                catch (Exception ex)
                {
                    // On any failure the entry is removed so isVideoDone returns true and a
                    // waiting caller moves on; the layout built so far is never attached.
                    if (_VideoViews.containsKey(parameters.Path))
                        _VideoViews.remove(parameters.Path);
                    ex.printStackTrace();
                }
            }
        });
    }

    // stop video
    public void stopVideo(final String path)
    {
        _Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // An unknown path, or one already stopped, does nothing.
                InternalVideoPlayer internalVideoPlayer = _VideoViews.get(path);
                if (internalVideoPlayer != null)
                {
                    // Exactly one backend is set: player for assets, videoView for raw resources.
                    if (internalVideoPlayer.player != null)
                        internalVideoPlayer.player.stop();
                    else
                        internalVideoPlayer.videoView.stopPlayback();

                    // stop subtitle
                    SubtitleView subView = _SubtitleViews.get(internalVideoPlayer.view);
                    if (subView != null) {
                        subView.stop();
                        _SubtitleViews.remove(internalVideoPlayer.view);
                    }

                    // The view's parent is the outer layout from playVideo, and that layout's
                    // parent is the activity's content container.
                    ViewGroup outerLayout = (ViewGroup) internalVideoPlayer.view.getParent();
                    ViewGroup parent = (ViewGroup) outerLayout.getParent();
                    parent.removeView(outerLayout);
                    // Released once its surface is gone, so surfaceDestroyed still finds it live.
                    if (internalVideoPlayer.player != null)
                        internalVideoPlayer.player.release();
                    // With the entry gone, isVideoDone returns true for this path.
                    _VideoViews.remove(path);
                }
            }
        });
    }

    // pause video
    public void pauseVideo(String path)
    {
        // Runs on the calling thread and only for the asset backend; raw-resource videos and
        // unknown paths are ignored.
        InternalVideoPlayer internalVideoPlayer = _VideoViews.get(path);
        if(internalVideoPlayer != null && internalVideoPlayer.player != null)
        {
            internalVideoPlayer.player.pause();
        }
    }

    //resume video
    public void resumeVideo(String path)
    {
        // Like pauseVideo, this acts only on an asset video's MediaPlayer; start resumes from the
        // paused position.
        InternalVideoPlayer internalVideoPlayer = _VideoViews.get(path);
        if(internalVideoPlayer != null && internalVideoPlayer.player != null)
        {
            internalVideoPlayer.player.start();
        }
    }

    // is video finished playing?
    public boolean isVideoDone(String path)
    {
        // No entry (never played, stopped or failed) gives true; an entry not yet initialized
        // gives false; otherwise videoDone decides. An asset video that is prepared and playing
        // gives false, and after completion gives true.
        InternalVideoPlayer internalVideoPlayer = _VideoViews.get(path);
        if(internalVideoPlayer != null)
        {
            if(!internalVideoPlayer.initialized)
                return false;

            return internalVideoPlayer.videoDone;
        }
        return true;
    }
}
