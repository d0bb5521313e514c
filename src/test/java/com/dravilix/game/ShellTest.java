/*
 * Checks the activity shell that sits between Android and the engine: surface setup and resizing,
 * the frame loop with its queued callbacks and frame-rate limit, touch and key input, pause and
 * resume, URLs, local notifications and downloads. Every check reads the ordered call strings that
 * ShadowGame records, after frame() or ShadowGame.await has let the renderer run them.
 */
package com.dravilix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class ShellTest extends AppHost {
	@Test
	public void startInitialisesTheEngineOnceThenResizes() {
		// Recorded while the activity was set up, before any GL surface exists.
		assertEquals("setActivity Freecell", ShadowGame.calls().get(0));
		BaseRenderer renderer = _Activity._View._Renderer;
		renderer.onSurfaceCreated(FreecellLauncher.GL, null);
		// The first size initialises the engine with the files directory as its asset path; the
		// later change only reports "changed".
		renderer.onSurfaceChanged(FreecellLauncher.GL, 1280, 720);
		renderer.onSurfaceChanged(FreecellLauncher.GL, 720, 1280);
		assertEquals(Arrays.asList("setActivity Freecell", "init 1280 720 assets " + _Activity.getFilesDir().getAbsolutePath(), "changed 720 1280"), ShadowGame.calls());
	}

	@Test
	public void framesRunQueuedCallbacksFirstAtThePreferredRateAndNothingWhilePaused() {
		ShadowGame.reset();
		// A callback queued between frames runs before that frame's update and draw.
		_Activity.adComplete();
		frame();
		assertEquals(Arrays.asList("adComplete", "update", "draw"), ShadowGame.calls());

		// At 10 frames per second there are 100 ms between frames. The 90 ms bound allows 10 ms of
		// timer slack between the two frames.
		_Activity._View.setPreferredFrameRate(10);
		Instant start = Instant.now();
		frame();
		frame();
		assertTrue(Duration.between(start, Instant.now()).toMillis() >= 90);

		_Controller.pause();
		ShadowGame.reset();
		// While paused, the queued adComplete is kept rather than run. After resume it runs right
		// after onResume.
		_Activity.adComplete();
		frame();
		assertTrue(ShadowGame.calls().isEmpty());
		_Controller.resume();
		frame();
		assertEquals(Arrays.asList("onResume", "adComplete", "update", "draw"), ShadowGame.calls());

		AtomicInteger ran = new AtomicInteger();
		BaseRenderer renderer = _Activity._View._Renderer;
		// At 2000 frames per second the draw loop barely waits, so frames drain the queue while
		// another thread is still filling it.
		renderer.setPreferredFrameRate(2000);
		Thread queuing = new Thread(() -> {
			for(int i = 0; i < 1000000; i++) {
				renderer.queueRunnable(ran::incrementAndGet);
			}
		});
		queuing.start();
		while(queuing.isAlive()) {
			renderer.onDrawFrame(FreecellLauncher.GL);
		}
		// One last frame runs whatever was queued after the final loop pass. The total must be
		// exactly one million, so no callback is lost or run twice.
		renderer.onDrawFrame(FreecellLauncher.GL);
		assertEquals(1000000, ran.get());
	}

	@Test
	public void twoFingersReachTheEngineAsPointersOneAndTwo() throws Exception {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		properties[0].id = 0;
		properties[1].id = 1;
		coords[0].x = 10;
		coords[0].y = 20;
		coords[1].x = 30;
		coords[1].y = 40;
		long now = SystemClock.uptimeMillis();
		_Activity._View.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Pointer index 1 is packed into the action. Pointer ids 0 and 1 reach the engine as 1 and
		// 2.
		_Activity._View.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		assertNotNull(ShadowGame.await("touchdown 2 30 40"));
		assertTrue(ShadowGame.calls().contains("touchdown 1 10 20"));

		// The GL thread is held while the system reuses the move event.
		CountDownLatch held = new CountDownLatch(1);
		_Activity._View.queueEvent(() -> {
			try {
				held.await();
			}
			catch(InterruptedException exception) {
			}
		});
		coords[1].x = 50;
		// Only pointer id 1 moves, from x 30 to 50.
		MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		_Activity._View.dispatchTouchEvent(move);
		// The event is shifted by 100 while the GL thread is still blocked. The expected 50 40
		// requires the touch values to be taken at dispatch.
		move.offsetLocation(100, 100);
		held.countDown();
		assertNotNull(ShadowGame.await("touchmove 2 50 40"));
	}

	@Test
	public void keysReachTheEngineAndBackClosesAShowingAdFirst() throws Exception {
		mediate();
		ShadowGame.reset();
		_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
		frame();
		// 62 is KEYCODE_SPACE. Both key events are delivered ahead of the frame's update and draw.
		assertEquals(Arrays.asList("keyDown 62", "keyUp 62", "update", "draw"), ShadowGame.calls());

		assertTrue(_Activity._Version1Ads.showAd("level_end"));
		ShadowGame.reset();
		// With an ad showing, back only closes the ad: the engine gets adComplete and no key
		// calls, and the activity keeps running.
		_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
		assertEquals(Arrays.asList("adComplete", "update", "draw"), ShadowGame.calls());
		assertFalse(_Activity.isFinishing());
	}

	@Test
	public void pauseSuspendsTheEngineOnceAndDestroyReleasesTheHelpers() {
		_Controller.pause();
		// A second onPause while already paused must not send another onSuspend.
		_Activity.onPause();
		_Controller.resume();
		assertEquals(Arrays.asList("setActivity Freecell", "onSuspend", "onResume"), ShadowGame.calls());

		_Controller.pause().stop().destroy();
		// Destroying the activity must unbind the billing service connection.
		assertTrue(shadowOf(_Activity.getApplication()).getUnboundServiceConnections().contains(_Activity._InAppPurchase._ServiceConn));
	}

	@Test
	public void aUrlReachesTheEngineWithItsParameters() {
		_Controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("freecell://deal?number=7&mode=hard")));
		frame();
		// Query parameters arrive as a flat list of name and value pairs in URL order.
		assertTrue(ShadowGame.calls().contains("onUrl freecell deal [number, 7, mode, hard]"));
	}

	@Test
	public void aLocalNotificationReopensTheActivityWithItsTag() {
		// The last argument is a delay in seconds: 60 gives a trigger 60000 ms from now, checked
		// to within 1 s.
		_Activity.scheduleLocalNotification("Freecell", "A new deal awaits", 42, 60);
		ShadowAlarmManager alarms = shadowOf((AlarmManager)_Activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 1000);
		alarms.fireAlarm(alarm);
		frame();
		NotificationManager notifications = (NotificationManager)_Activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the intents saved in the notification's content PendingIntent. The last of them is
		// the one delivered, which reopens the activity with tag 42.
		Intent[] reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents();
		_Controller.newIntent(reopen[reopen.length - 1]);
		frame();
		assertTrue(ShadowGame.calls().contains("onLocalNotification 42"));
	}

	@Test
	public void aDownloadEndsInItsBytesOrAFailure() throws Exception {
		int deadPort;
		// The port is freed when the socket closes, so nothing listens on it and the second
		// download fails.
		try(ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		String url = _Server.address() + "download/data.bin";
		_Activity.downloadUrl(url, 5);
		_Activity.downloadUrl("http://127.0.0.1:" + deadPort + "/data.bin", 6);
		// 16 is the length of "downloaded bytes", the body the server gives download/data.bin.
		assertTrue(frameUntil("downloadSuccess 5 " + url + " 16 bytes"));
		assertTrue(frameUntil("downloadFailure 6 http://127.0.0.1:" + deadPort + "/data.bin"));
		assertEquals("downloaded bytes", new String(ShadowGame.lastBytes(), "UTF-8"));
	}
}
