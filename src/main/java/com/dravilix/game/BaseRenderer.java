/*
 * Drives the native game loop on the GL thread. Each frame it throttles to the preferred rate,
 * runs runnables queued from other threads, then calls Game.update and Game.draw, in that order.
 * The first size callback after a new surface calls Game.init with the asset manager and a
 * writable files path, and later size changes go to Game.changed. While paused, whole frames are
 * skipped, and resuming resets the frame timer so the first frame after it does not sleep.
 */
package com.dravilix.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class BaseRenderer implements GLSurfaceView.Renderer {
	public BaseRenderer(GLSurfaceView surfaceView, Context context) {
		super();
		
		_Context = context;
		_SurfaceView = surfaceView;
		_Runnables = new ArrayList<Runnable>();
	}
	
	/**
	 * Called from outside the GL thread while onDrawFrame copies and clears the list, so both lock
	 * the list.
	 */
	public void queueRunnable(Runnable runnable) {
		// Only the add happens under the lock, so callers wait just for the copy-and-clear in
		// onDrawFrame.
		synchronized(_Runnables) {
			_Runnables.add(runnable);
		}
	}
	
	public void setPaused(boolean value) {
		_Paused = value;
		
		if(!_Paused) {
			// With the timestamp at 0, the next frame skips the throttle entirely and starts
			// timing afresh.
			_LastUpdateTimeNS = 0;
		}
	}
	
	public void setPreferredFrameRate(int frameRate) {
		_PreferredFrameRate = frameRate;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		_SurfaceCreated = true;
		gl.glDisable(GL10.GL_DITHER);
    }

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glDisable(GL10.GL_DITHER);
		
		if(!_SurfaceCreated) {
			Game.changed(width, height);
		}
		else {
			// Clearing the flag means only the first size callback after a new surface runs
			// Game.init; later rotations or resizes fall to Game.changed.
			_SurfaceCreated = false;

			String storageState = Environment.getExternalStorageState();
	        
			File externalFilesDir = null;
	        // External app storage is preferred when mounted; if it is not mounted, or
	        // getExternalFilesDir returns null, the internal files dir is used, so the path is
	        // never null.
	        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
	        	externalFilesDir = _Context.getExternalFilesDir(null);
	        }
	        
	        if(externalFilesDir == null) {
	        	externalFilesDir = _Context.getFilesDir();
	        }
	        
	        String externalFilesPath = externalFilesDir.getAbsolutePath();
	        
	        _AssetManager = _Context.getAssets();
			Game.init(width, height, _AssetManager, externalFilesPath);
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		if(!_Paused) {
			if(_LastUpdateTimeNS > 0) {
				// Integer division: at 60 fps this is 16 ms, at 30 fps 33 ms.
				// setPreferredFrameRate must get a positive value, since 0 would throw
				// ArithmeticException here.
				long frameTimeMS = 1000/_PreferredFrameRate;
				long time = System.nanoTime();
				// The nanoTime difference is converted to milliseconds here.
				long deltaMS = (time - _LastUpdateTimeNS)/1000000;
				if(deltaMS < frameTimeMS) {
					try {
						// Example at 60 fps: if 10 ms passed since the last frame began, this
						// sleeps 16 − 10 = 6 ms; if 20 ms passed, it does not sleep.
						Thread.sleep(frameTimeMS - deltaMS);
					}
					catch(Exception exception) {
						Log.e("game", exception.getLocalizedMessage());
					}
				}
			}
			
			// Stamped after any sleep, so the next delta measures from the start of this frame's
			// work.
			_LastUpdateTimeNS = System.nanoTime();
	        
			List<Runnable> runnables;
			synchronized(_Runnables) {
				// The copy is run outside the lock, so a runnable may queue another without
				// blocking; anything it queues runs on the next frame.
				runnables = new ArrayList<Runnable>(_Runnables);
				_Runnables.clear();
			}
			for(Runnable runnable : runnables) {
				runnable.run();
			}
			
			Game.update();
			Game.draw();
		}
	}

	private boolean _SurfaceCreated = false;
	
	private AssetManager _AssetManager;
	private Context _Context;
	private boolean _Paused = false;
	private int _PreferredFrameRate = 60;
	private long _LastUpdateTimeNS = 0;
	private GLSurfaceView _SurfaceView;
	private List<Runnable> _Runnables;
}
