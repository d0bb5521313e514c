/*
 * Plays looping music tracks from the app's assets, each wrapped in a Track around its own
 * MediaPlayer and addressed by a long handle chosen by the caller. The handle methods look the
 * track up in _Tracks and do nothing, or return zero or false, for an unknown handle. Preparation
 * is asynchronous, so a Track records the requested play state and position and applies them once
 * the player is prepared. The onPause, onResume and onDestroy methods pass host lifecycle events
 * to every track. onSaveInstanceState and onRestoreInstanceState store each track's path, position
 * and requested play state in a Bundle and rebuild the tracks from it.
 */
package com.dravilix.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MusicPlayer 
{
  /**
   * _Playing and _Time hold what callers asked for, so play and setTime issued before preparation
   * finishes still take effect in onPrepared.
   */
  public class Track
  {
    private String _Path;
    private boolean _Prepared;
    private boolean _Playing;
    /**
     * Position in milliseconds to seek to once prepared; stop resets it to 0.
     */
    private int _Time;
    /**
     * Remembers whether a track was meant to be playing when the host paused, so onResume restarts
     * only those tracks.
     */
    private boolean _PausedOnPause;
    private MediaPlayer _MediaPlayer;
    
    public Track(Context context, String path)
    {
      _Path = path;
      _MediaPlayer = new MediaPlayer();
      _Playing = false;
      _Prepared = false;
      
      try
      {
        // If opening the asset or setting the source throws, the error is logged and preparation
        // never starts, so _Prepared stays false and play only records the request.
        AssetFileDescriptor descriptor = context.getAssets().openFd(path);
        _MediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        _MediaPlayer.setLooping(true);
        descriptor.close();
        
        _MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
          @Override
          public void onPrepared(MediaPlayer player)
          {
            _Prepared = true;
            // Applies a position that setTime stored before preparation finished, or 0 after stop.
            player.seekTo(_Time);
            if (_Playing)
            {
              player.start(); 
            }
          }
        });
        
        _MediaPlayer.prepareAsync();
      }
      catch (Exception e)
      {
        Log.e("game", e.getLocalizedMessage());
      }
    }
    
    public void onDestroy()
    {
      // stop is wrapped so that a throw from the player's current state does not prevent release.
      try
      {
        _MediaPlayer.stop();
      }
      catch (Exception e)
      {
      }
      _MediaPlayer.release();
    }
    
    public void onPause()
    {
      // Taken from the requested state _Playing rather than isPlaying.
      _PausedOnPause = _Playing;
      
      try
      {
        if (_MediaPlayer.isPlaying())
        {
          _MediaPlayer.pause();
        }
      }
      catch (Exception e)
      {
      }
    }
    
    public void onResume()
    {
      if (_PausedOnPause)
      {
        _PausedOnPause = false;
        _MediaPlayer.start();
      }
    }
    
    public void play()
    {
      _Playing = true;
      // Before preparation completes only the flag is set; onPrepared starts playback.
      if (_Prepared)
      {
        try
        {
          _MediaPlayer.start();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    
    public void pause()
    {
      _Playing = false;
      
      try
      {
        _MediaPlayer.pause();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    public int getPosition()
    {
      int position = 0;
      
      try
      {
        position = _MediaPlayer.getCurrentPosition();
      }
      catch (Exception e)
      {
      }
      
      return position;
    }
    
    public int getDuration()
    {
      return _MediaPlayer.getDuration();
    }
    
    /**
     * Stopping leaves the MediaPlayer unprepared, so prepareAsync is called again to make play
     * usable; onPrepared then seeks to 0.
     */
    public void stop()
    {
      _Playing = false;
      _Prepared = false;
      _Time = 0;
      
      try
      {
        _MediaPlayer.stop();
        _MediaPlayer.prepareAsync();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    /**
     * The released player cannot be used again; MusicPlayer.free drops the Track from the map
     * right after this.
     */
    public void free()
    {
      try
      {
        _MediaPlayer.release();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    public void setTime(int time)
    {
      _Time = time;
      if (_Prepared)
      {
        try
        {
          _MediaPlayer.seekTo(time);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    
    public void setVolume(float volume)
    {
      try
      {
        _MediaPlayer.setVolume(volume, volume);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    // Tracks always loop; looping is enabled in the constructor.
    public void setLoopCount(int count)
    {
    }
    
    public boolean isPlaying()
    {
      return _MediaPlayer.isPlaying();
    }
  }
  
  /**
   * Keyed by caller-chosen handles, with an initial capacity of 1.
   */
  Map<Long, Track> _Tracks;
  Context _Context;
  
  public MusicPlayer(Context context)
  {
    _Context = context;
    _Tracks = new HashMap<Long, Track>(1);
  }
  
  public MusicPlayer(Context context, Bundle savedInstanceState)
  {
    _Context = context;
    _Tracks = new HashMap<Long, Track>(1);
    
    onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * A handle already in use keeps its existing track, and the new path is ignored.
   */
  public void load(String path, long handle)
  {
    if (!_Tracks.containsKey(handle))
    {
      Track track = new Track(_Context, path);
      _Tracks.put(handle, track);
    }
  }
  
  public void play(long handle)
  {
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      track.play();
    }
  }
  
  public void pause(long handle)
  {
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      track.pause();
    }
  }
  
  public void stop(long handle)
  {
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      track.stop();
    }
  }
  
  public void free(long handle)
  {
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      track.free();
      _Tracks.remove(handle);
    }
  }
  
  public void setTime(long handle, int time)
  {
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      track.setTime(time);
    }
  }
  
  public void setVolume(long handle, float volume)
  {
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      track.setVolume(volume);
    }
  }
  
  public int getTime(long handle)
  {
    int time = 0;
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      time = track.getPosition();
    }
    
    return time;
  }
  
  public void setLoopCount(long handle, int count)
  {
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      track.setLoopCount(count);
    }
  }
  
  public int getDuration(long handle)
  {
    int duration = 0;
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      duration = track.getDuration();
    }
    
    return duration;
  }
  
  public boolean isPlaying(long handle)
  {
    boolean playing = false;
    if (_Tracks.containsKey(handle))
    {
      Track track = _Tracks.get(handle);
      playing = track.isPlaying();
    }
    
    return playing;
  }
  
  /**
   * Stops and releases every track, then empties the map, so all handles stop working afterwards.
   */
  public void onDestroy()
  {
    for(Track track : _Tracks.values())
    {
      track.onDestroy();
    }
    
    _Tracks.clear();
  }
  
  public void onPause()
  {
    for(Track track : _Tracks.values())
    {
      track.onPause();
    }
  }
  
  public void onResume()
  {
    for(Track track : _Tracks.values())
    {
      track.onResume();
    }
  }
  
  /**
   * For each saved handle this loads the track, stores its position (seeked to once prepared) and
   * requests play if it was playing; a null bundle or a missing "musicPlayer" entry restores
   * nothing.
   */
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    if (savedInstanceState != null)
    {
      Bundle allTrackData = savedInstanceState.getBundle("musicPlayer");
      if (allTrackData != null)
      {
        for (String key : allTrackData.keySet())
        {
          Bundle trackData = allTrackData.getBundle(key);
          // Keys are the decimal strings written by onSaveInstanceState; for example, handle 42 is
          // saved under "42".
          long longKey = Long.parseLong(key);
          
          this.load(trackData.getString("path"), longKey);
          this.setTime(longKey, trackData.getInt("time"));
          
          if (trackData.getBoolean("isPlaying"))
          {
            this.play(longKey);
          }
        }
      }
    }
  }
  
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    Bundle allTrackData = new Bundle();
    
    for (Long key : _Tracks.keySet())
    {
      Track track = _Tracks.get(key);
      
      Bundle trackData = new Bundle();
      trackData.putInt("time", track.getPosition());
      // Saves the requested state, so a track paused only by onPause is still saved as playing.
      trackData.putBoolean("isPlaying", track._Playing);
      trackData.putString("path", track._Path);
      
      allTrackData.putBundle(key.toString(), trackData);
    }
    
    savedInstanceState.putBundle("musicPlayer", allTrackData);
  }
}
