// Stand-in for the native game engine (the game-jni library, not rebuilt here): a Robolectric
// shadow of Game that skips loading the library and records each native call with its arguments,
// in order, e.g. "touchdown 1 10 20". webViewListenerNavigate answers 0 (continue).
package com.dravilix.game;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric runs these static methods in place of Game's native ones, so no argument reaches an
 * engine. Instead, each native method adds one text line to a shared, synchronized list. Tests
 * read that list through calls, lastBytes and await, and clear it with reset.
 */
@Implements(Game.class)
public class ShadowGame {
	private static final List<String> _Calls = new ArrayList<String>();
	private static byte[] _LastBytes;

	/**
	 * The calls so far, in order.
	 */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(_Calls);
	}

	public static synchronized void reset() {
		_Calls.clear();
		_LastBytes = null;
	}

	/**
	 * The bytes of the last call that carried any.
	 */
	public static synchronized byte[] lastBytes() {
		return _LastBytes;
	}

	/**
	 * Waits up to five seconds for a call that starts with the text, as the engine would receive it
	 * from the GL thread, and answers it, or null.
	 */
	public static String await(String start) throws InterruptedException {
		for(int i = 0; i < 100; i++) {
			for(String call : calls()) {
				if(call.startsWith(start)) {
					return call;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static synchronized void record(String name, Object... arguments) {
		StringBuilder call = new StringBuilder(name);
		for(Object argument : arguments) {
			call.append(' ');
			if(argument instanceof byte[]) {
				_LastBytes = (byte[])argument;
				call.append(_LastBytes.length).append(" bytes");
			}
			else if(argument instanceof String[]) {
				call.append(Arrays.toString((String[])argument));
			}
			else if(argument instanceof AssetManager) {
				call.append("assets");
			}
			else if(argument instanceof BaseActivity) {
				call.append(argument.getClass().getSimpleName());
			}
			else {
				call.append(argument);
			}
		}
		_Calls.add(call.toString());
	}

	/**
	 * Robolectric runs this empty body instead of Game's static initializer, so nothing in that
	 * initializer runs.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void init(int width, int height, AssetManager assetManager, String externalFilesPath) {
		record("init", width, height, assetManager, externalFilesPath);
	}

	@Implementation
	protected static void changed(int width, int height) {
		record("changed", width, height);
	}

	@Implementation
	protected static void update() {
		record("update");
	}

	@Implementation
	protected static void draw() {
		record("draw");
	}

	@Implementation
	protected static void touchdown(int pointerId, int x, int y) {
		record("touchdown", pointerId, x, y);
	}

	@Implementation
	protected static void touchmove(int pointerId, int x, int y) {
		record("touchmove", pointerId, x, y);
	}

	@Implementation
	protected static void touchup(int pointerId, int x, int y) {
		record("touchup", pointerId, x, y);
	}

	@Implementation
	protected static void keyDown(int keyCode) {
		record("keyDown", keyCode);
	}

	@Implementation
	protected static void keyUp(int keyCode) {
		record("keyUp", keyCode);
	}

	@Implementation
	protected static void onSuspend() {
		record("onSuspend");
	}

	@Implementation
	protected static void onResume() {
		record("onResume");
	}

	@Implementation
	protected static void setActivity(BaseActivity activity) {
		record("setActivity", activity);
	}

	@Implementation
	protected static void onUrl(String scheme, String host, String[] parameters) {
		record("onUrl", scheme, host, parameters);
	}

	@Implementation
	protected static void sharingComplete(long callback, boolean result, String activityType) {
		record("sharingComplete", callback, result, activityType);
	}

	@Implementation
	protected static int webViewListenerNavigate(long callback, String url) {
		record("webViewListenerNavigate", callback, url);
		return 0;
	}

	@Implementation
	protected static void webViewListenerLoaded(long callback, String url) {
		record("webViewListenerLoaded", callback, url);
	}

	@Implementation
	protected static void webViewListenerLoadFailed(long callback, String url) {
		record("webViewListenerLoadFailed", callback, url);
	}

	@Implementation
	protected static void webViewListenerHidden(long callback) {
		record("webViewListenerHidden", callback);
	}

	@Implementation
	protected static void webViewListenerBack(long callback, String url) {
		record("webViewListenerBack", callback, url);
	}

	@Implementation
	protected static void webViewListenerJavascriptResult(long callback, String url, String result) {
		record("webViewListenerJavascriptResult", callback, url, result);
	}

	@Implementation
	protected static void downloadSuccess(long callback, String url, byte[] data) {
		record("downloadSuccess", callback, url, data);
	}

	@Implementation
	protected static void downloadFailure(long callback, String url) {
		record("downloadFailure", callback, url);
	}

	@Implementation
	protected static void photoPickerComplete(long callback, boolean success, byte[] bytes) {
		record("photoPickerComplete", callback, success, bytes);
	}

	@Implementation
	protected static void purchaseInAppProductSuccess(long callback, String product) {
		record("purchaseInAppProductSuccess", callback, product);
	}

	@Implementation
	protected static void purchaseInAppProductFailed(long callback, int errorCode) {
		record("purchaseInAppProductFailed", callback, errorCode);
	}

	@Implementation
	protected static void restoreInAppPurchasesSuccess(long callback, String[] products) {
		record("restoreInAppPurchasesSuccess", callback, products);
	}

	@Implementation
	protected static void restoreInAppPurchasesFailed(long callback) {
		record("restoreInAppPurchasesFailed", callback);
	}

	@Implementation
	protected static void listInAppPurchasesSuccess(long callback, String[] products) {
		record("listInAppPurchasesSuccess", callback, products);
	}

	@Implementation
	protected static void listInAppPurchasesFailed(long callback) {
		record("listInAppPurchasesFailed", callback);
	}

	@Implementation
	protected static void adComplete() {
		record("adComplete");
	}

	@Implementation
	protected static void contactPickerComplete(long callback, String email) {
		record("contactPickerComplete", callback, email);
	}

	@Implementation
	protected static void messageComposerComplete(long callback, int status) {
		record("messageComposerComplete", callback, status);
	}

	@Implementation
	protected static void onLocalNotification(long tag) {
		record("onLocalNotification", tag);
	}
}
