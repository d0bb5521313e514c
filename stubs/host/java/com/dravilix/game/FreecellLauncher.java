// Stand-in for the Android device that starts the app (not here): under Robolectric it starts
// Freecell as the launcher would, plays the host's part that Robolectric lacks (the GL thread's
// renderer calls, touches, the billing service, the servers), then pauses, stops and destroys it and
// prints each call that reached the engine stand-in. Run: mvn -q test -Dtest=FreecellLauncher
package com.dravilix.game;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dravilix.freecell.solitaire.Freecell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class FreecellLauncher {
	/**
	 * The GL the renderer is handed; its calls do nothing.
	 */
	public static final GL10 GL = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
		public Object invoke(Object proxy, Method method, Object[] arguments) {
			return null;
		}
	});

	/**
	 * Binds the billing service stand-in, then creates, starts and resumes Freecell.
	 */
	public static ActivityController<Freecell> launch(BillingService billing) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
		return Robolectric.buildActivity(Freecell.class).setup();
	}

	/**
	 * Runs the main looper's due work, then one frame of the activity's own renderer, as the GL
	 * thread would.
	 */
	public static void frame(BaseActivity activity) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		activity._View._Renderer.onDrawFrame(GL);
	}

	/**
	 * Waits for the AsyncTasks queued so far, then runs what they left for the main looper.
	 */
	public static void finishAsyncTasks() throws Exception {
		FutureTask<Void> last = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(10, TimeUnit.SECONDS);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		HostServer server = new HostServer();
		System.setProperty("garleno.server", server.address() + "garleno/");
		ActivityController<Freecell> controller = launch(new BillingService(RuntimeEnvironment.getApplication()));
		Freecell activity = controller.get();

		BaseRenderer renderer = activity._View._Renderer;
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 1280, 720);
		for(int i = 0; i < 3; i++) {
			frame(activity);
		}

		finishAsyncTasks();
		activity._Version1Ads.setMediationUrl(server.address() + "mediation", "freecell-2-android");
		finishAsyncTasks();

		long now = SystemClock.uptimeMillis();
		activity._View.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 360, 0));
		activity._View.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 640, 360, 0));
		ShadowGame.await("touchup");

		controller.pause().stop().destroy();
		server.stop();
		System.out.println("Engine calls, in order:");
		for(String call : ShadowGame.calls()) {
			System.out.println("  " + call);
		}
	}
}
