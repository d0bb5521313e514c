/*
 * Declares the JNI entry points of the native game library, which is loaded when the class is
 * first initialized. The calls fall into lifecycle and rendering (init, changed, update, draw,
 * suspend and resume), input (touch and keys), and completion callbacks. Each completion callback
 * returns a long handle the native side supplied earlier, such as the tag given to
 * Contacts.showContactPicker.
 */
package com.dravilix.game;

import android.content.res.AssetManager;

public class Game {
	// Called from JAVA
	public native static void init(int width, int height, AssetManager assetManager, String externalFilesPath);
	/**
	 * BaseRenderer calls init once per new GL surface and changed for later size changes; update
	 * and draw then run each unpaused frame on the GL thread.
	 */
	public native static void changed(int width, int height);
	public native static void update();
	public native static void draw();
	/**
	 * Pointer ids arrive from BaseView shifted so that the first finger is 1, with coordinates
	 * rounded to whole pixels.
	 */
	public native static void touchdown(int pointerId, int x, int y);
	public native static void touchmove(int pointerId, int x, int y);
	public native static void touchup(int pointerId, int x, int y);
	public native static void keyDown(int keyCode);
	public native static void keyUp(int keyCode);
	public native static void onSuspend();
	public native static void onResume();
	public native static void setActivity(BaseActivity activity);
	public native static void onUrl(String scheme, String host, String[] parameters);
	public native static void sharingComplete(long callback, boolean result, String activityType);
	public native static int webViewListenerNavigate(long callback, String url);
	public native static void webViewListenerLoaded(long callback, String url);
	public native static void webViewListenerLoadFailed(long callback, String url);
	public native static void webViewListenerHidden(long callback);
	public native static void webViewListenerBack(long callback, String url);
	public native static void webViewListenerJavascriptResult(long callback, String url, String result);
	public native static void downloadSuccess(long callback, String url, byte[] data);
	public native static void downloadFailure(long callback, String url);
	public native static void photoPickerComplete(long callback, boolean success, byte[] bytes);
	public native static void purchaseInAppProductSuccess(long callback, String product);
	public native static void purchaseInAppProductFailed(long callback, int errorCode);
	public native static void restoreInAppPurchasesSuccess(long callback, String[] products);
	public native static void restoreInAppPurchasesFailed(long callback);
	public native static void listInAppPurchasesSuccess(long callback, String[] products);
	public native static void listInAppPurchasesFailed(long callback);
	public native static void adComplete();
	public native static void contactPickerComplete(long callback, String email);
	public native static void messageComposerComplete(long callback, int status);
	public native static void onLocalNotification(long tag);

	static {
	    // Any first use of Game triggers this load; if the library is absent, that first use fails
	    // with UnsatisfiedLinkError.
	    System.loadLibrary("game-jni");
	}
}
