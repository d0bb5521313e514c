/*
 * GLSurfaceView that owns a BaseRenderer and bridges activity lifecycle and touch input to the
 * native Game. suspendGame and resumeGame use _GameSuspended so native onSuspend and onResume fire
 * once per transition: the renderer is paused before the suspend and unpaused only after the
 * resume. Touch events are copied and forwarded to Game on the GL thread.
 */
package com.dravilix.game;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

class BaseView extends GLSurfaceView {
	public BaseView(Context context) {
		super(context);

		// Asks for 8-bit red, green, blue and alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer; the alpha pairs with the translucent surface format below.
		setEGLConfigChooser(8,8,8, 8, 16, 8);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        // Keeps the EGL context across pause where the API allows it, so the native side's GL
	        // resources may survive a pause.
	        setPreserveEGLContextOnPause(true);
	    }
		
		_GameSuspended = false;
		_Renderer = new BaseRenderer(this, context);
		setRenderer(_Renderer);
	}

	public void queueRunnable(Runnable runnable) {
		_Renderer.queueRunnable(runnable);
	}
	
	public void onDestroy() {
		setPaused(true);
	}

	public void suspendGame() {
		if(!_GameSuspended) {
			_GameSuspended = true;
			setPaused(true);
			Game.onSuspend();
		}
	}
	
	public void resumeGame() {
		if(_GameSuspended) {
			_GameSuspended = false;
			Game.onResume();
			setPaused(false);
		}
	}

	public void setPreferredFrameRate(int frameRate) {
		_Renderer.setPreferredFrameRate(frameRate);
	}
	
	public void setPaused(boolean value) {
		_Renderer.setPaused(value);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent e) {
		final int action = e.getActionMasked();
		final int baseActionIndex = e.getActionIndex();
		// Android pointer ids start at 0; the native side receives them shifted by one, so the
		// first finger is 1.
		final int basePointerId = e.getPointerId(baseActionIndex) + 1;
		// Coordinates are rounded to the nearest whole pixel before leaving Java.
		final int baseTouchX = Math.round(e.getX(baseActionIndex));
		final int baseTouchY = Math.round(e.getY(baseActionIndex));
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// Input is forwarded on the GL thread so native calls never race with update and
				// draw. The system may recycle e after onTouchEvent returns, so a move reads a copy.
				final MotionEvent event = MotionEvent.obtain(e);
				queueEvent(new Runnable() {
					public void run() {
						switch (action) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_POINTER_DOWN:
								Game.touchdown(basePointerId, baseTouchX, baseTouchY);
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_POINTER_UP:
								Game.touchup(basePointerId, baseTouchX, baseTouchY);
								break;
							
							case MotionEvent.ACTION_MOVE:
								for (int i = 0; i < event.getPointerCount(); i++) {
									int pointerId = event.getPointerId(i) + 1;
									int touchX = Math.round(event.getX(i));
									int touchY = Math.round(event.getY(i));
									Game.touchmove(pointerId, touchX, touchY);
				                }
								break;
						}
						event.recycle();
					}
				});
				break;
		}
		
		// Every event is claimed, so the view keeps receiving the rest of each gesture; actions
		// not listed above are consumed without reaching Game.
		return true;
	}

	BaseRenderer _Renderer;
	boolean _GameSuspended;
}
