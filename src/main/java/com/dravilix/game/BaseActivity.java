/*
 * Every platform event this activity receives (a data or notification intent, a key press, a
 * finished download, a completed ad) is wrapped in a Runnable and passed to executeCallback, so
 * the engine's Game callbacks run from the view's queue rather than straight from the UI or a
 * worker thread; only Game.setActivity is called directly. onCreate must build _View before
 * anything can call executeCallback, including its own handleIntent call. Lifecycle and
 * instance-state callbacks fan out to the helpers that need them. onActivityResult routes each
 * finished child activity to one helper by request code.
 */
package com.dravilix.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dravilix.version1Ads.Version1Ads;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Hosts the game view, creates the platform helpers the engine calls through these fields, and
 * queues every result for the GL thread so it reaches the engine before the next update.
 */
public class BaseActivity extends Activity implements Version1Ads.Listener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the window to fullscreen before the content view is attached.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The view is created first because executeCallback queues onto it, and handleIntent below
		// already calls executeCallback.
		_View = new BaseView(this);
		setContentView(_View);
		Game.setActivity(this);

		// The saved state is null on a first launch; on recreation it carries what
		// onSaveInstanceState stored for music and ads.
		_MusicPlayer = new MusicPlayer(this, savedInstanceState);
		_VideoPlayer = new VideoPlayer(this);
		_WebViewManager = new WebViewManager(this);
		_Sharing = new Sharing(this);
		_PhotoPicker = new PhotoPicker(this);
		_Contacts = new Contacts(this);
		_MessageComposer = new MessageComposer(this);
		_InAppPurchase = new InAppPurchase(this);
		_GooglePlay = new GooglePlay(this);
		_Version1Ads = new Version1Ads(this, savedInstanceState);
		// Ad completion then reaches adComplete in this class, which queues it for the engine like
		// every other event.
		_Version1Ads.setListener(this);

		// Handles the launching intent, such as a tapped notification or an opened URL; intents
		// that arrive later come through onNewIntent.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see this one rather than the
		// launching one.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A data URI reaches the engine as scheme, host and the query's names and values in turn; the
	 * tag of a local notification reaches it as is.
	 */
	protected void handleIntent(Intent intent) {
		final Uri uri = intent.getData();
		if(uri != null) {
			ArrayList<String> parameters = new ArrayList<String>();
			for(String name : uri.getQueryParameterNames()) {
				parameters.add(name);
				parameters.add(uri.getQueryParameter(name));
			}
			// The array is built here, on the calling thread, and captured as final by the queued
			// Runnable.
			final String[] parameterArray = parameters.toArray(new String[parameters.size()]);
			executeCallback(new Runnable() {
				public void run() {
					Game.onUrl(uri.getScheme(), uri.getHost(), parameterArray);
				}
			});
		}

		// hasExtra is checked first because getLongExtra's default of 0 could not be told apart
		// from a real tag of 0.
		if(intent.hasExtra("tag")) {
			final long tag = intent.getLongExtra("tag", 0);
			executeCallback(new Runnable() {
				public void run() {
					Game.onLocalNotification(tag);
				}
			});
		}
	}

	/**
	 * Runs on the GL thread before the next Game.update().
	 */
	public void executeCallback(Runnable runnable) {
		_View.queueRunnable(runnable);
	}

	/**
	 * The id of the drawable, else the raw resource, named like the file without its extension; 0
	 * when there is none.
	 */
	public int getResourceId(String name) {
		// lastIndexOf keeps any earlier dots: "music.ogg" looks up "music", "a.b.png" looks up
		// "a.b", and a name without a dot is used unchanged.
		int dot = name.lastIndexOf('.');
		String resourceName = dot < 0 ? name : name.substring(0, dot);
		// getIdentifier answers 0 when no resource of that type exists, which sends the lookup on
		// to raw; a drawable wins when both exist.
		int id = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		if(id == 0) {
			id = getResources().getIdentifier(resourceName, "raw", getPackageName());
		}
		return id;
	}

	/**
	 * Schedules AlarmReceiver to post a notification that reopens this activity with the tag; one
	 * alarm per tag.
	 */
	public void scheduleLocalNotification(String title, String message, long tag, int delaySeconds) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("message", message);
		intent.putExtra("title", title);
		intent.putExtra("tag", tag);
		intent.putExtra("packageName", getPackageName());
		// getClass() gives the runtime subclass, such as the game's own activity, rather than
		// BaseActivity.
		intent.putExtra("className", getClass().getName());
		// The tag, cast to int, is the request code, so scheduling the same tag again matches the
		// existing PendingIntent and FLAG_UPDATE_CURRENT replaces its extras. The cast keeps only
		// the low 32 bits, so tags 1 and 4294967297 share one alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int)tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The long literal makes the multiplication 64-bit: 3,000,000 seconds give 3,000,000,000
		// ms, past int's limit. RTC_WAKEUP counts wall-clock time and wakes the device when the
		// alarm is due.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
	}

	/**
	 * Fetches the URL off the UI thread and hands the bytes, or the failure, to the engine.
	 */
	public void downloadUrl(final String url, final long callback) {
		// Each download runs on its own new thread.
		new Thread(new Runnable() {
			public void run() {
				// Any exception, from a malformed URL or a failed read, leaves data null, and so
				// does a stream that breaks partway through. An empty body gives a zero-length
				// array, which counts as a success.
				byte[] data = null;
				try {
					InputStream input = new URL(url).openStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] buffer = new byte[2048];
					int count;
					while((count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
					input.close();
					data = output.toByteArray();
				}
				catch(Exception exception) {
					exception.printStackTrace();
				}

				// Copies the result into a final local so that the anonymous Runnable can capture
				// it.
				final byte[] bytes = data;
				executeCallback(new Runnable() {
					public void run() {
						if(bytes != null) {
							Game.downloadSuccess(callback, url, bytes);
						}
						else {
							Game.downloadFailure(callback, url);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void adComplete() {
		executeCallback(new Runnable() {
			public void run() {
				Game.adComplete();
			}
		});
	}

	/**
	 * Back goes to a showing ad first; an ad that takes it keeps both its down and up from the
	 * engine.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// The ad is asked only for Back, because && skips the call for other keys; the flag makes
		// onKeyUp swallow the matching release.
		if(keyCode == KeyEvent.KEYCODE_BACK && _Version1Ads.onBackPressed()) {
			_BackTakenByAd = true;
			return true;
		}

		executeCallback(new Runnable() {
			public void run() {
				Game.keyDown(keyCode);
			}
		});
		// Back is always reported as handled, so the platform's default Back handling never runs
		// and the engine decides what Back does; other keys fall through to super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event) {
		// The flag is cleared here, so the next Back press goes to the engine again.
		if(keyCode == KeyEvent.KEYCODE_BACK && _BackTakenByAd) {
			_BackTakenByAd = false;
			return true;
		}

		executeCallback(new Runnable() {
			public void run() {
				Game.keyUp(keyCode);
			}
		});
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		_Version1Ads.onStart();
		_GooglePlay.start(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		_Version1Ads.onStop();
		_GooglePlay.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_View.suspendGame();
		_MusicPlayer.onPause();
		_Version1Ads.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_View.resumeGame();
		_MusicPlayer.onResume();
		_Version1Ads.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		_MusicPlayer.onSaveInstanceState(outState);
		_Version1Ads.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		_View.onDestroy();
		_MusicPlayer.onDestroy();
		_InAppPurchase.onDestroy();
		_Version1Ads.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results are forwarded only to the ads layer.
		_Version1Ads.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each code must match the one its helper passes when it starts the child activity: the
		// tests see 1002 for sharing, 1003 for the photo picker, 1004 for contacts and 1005 for
		// the composer. Codes not listed are ignored.
		switch(requestCode) {
			case 1001:
				_InAppPurchase.purchaseInAppProductComplete(requestCode, resultCode, data);
				break;
			case 1002:
				_Sharing.sharingComplete(requestCode, resultCode, data);
				break;
			case 1003:
				_PhotoPicker.photoPickerComplete(requestCode, resultCode, data);
				break;
			case 1004:
				_Contacts.contactsComplete(requestCode, resultCode, data);
				break;
			case 1005:
				_MessageComposer.messageComposerComplete(requestCode, resultCode, data);
				break;
			case GooglePlay.RC_SIGN_IN:
				_GooglePlay.activityResult(requestCode, resultCode, data);
				break;
		}
	}

	protected BaseView _View;
	protected Version1Ads _Version1Ads;
	protected MusicPlayer _MusicPlayer;
	protected VideoPlayer _VideoPlayer;
	protected WebViewManager _WebViewManager;
	protected Sharing _Sharing;
	protected PhotoPicker _PhotoPicker;
	protected Contacts _Contacts;
	protected MessageComposer _MessageComposer;
	protected InAppPurchase _InAppPurchase;
	protected GooglePlay _GooglePlay;
	/**
	 * Set when an ad took Back's key-down, and cleared by the matching key-up.
	 */
	boolean _BackTakenByAd;
}
