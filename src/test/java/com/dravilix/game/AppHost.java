package com.dravilix.game;

import com.dravilix.freecell.solitaire.Freecell;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Freecell with the host's billing service and servers, as FreecellLauncher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected HostServer _Server;
	protected BillingService _Billing;
	protected ActivityController<Freecell> _Controller;
	protected Freecell _Activity;

	@Before
	public void startApp() throws Exception {
		// ShadowGame's call log is static and is emptied for each test.
		ShadowGame.reset();
		_Server = new HostServer();
		// Set before launch so the ad SDK talks to the local server.
		System.setProperty("garleno.server", _Server.address() + "garleno/");
		_Billing = new BillingService(RuntimeEnvironment.getApplication());
		_Controller = FreecellLauncher.launch(_Billing);
		_Activity = _Controller.get();
	}

	@After
	public void stopServer() {
		_Server.stop();
	}

	protected void frame() {
		FreecellLauncher.frame(_Activity);
	}

	/**
	 * Runs frames until the engine has received a call that starts with the text, for up to five
	 * seconds, and answers whether it did.
	 */
	protected boolean frameUntil(String start) throws InterruptedException {
		// 250 rounds of 20 ms is about five seconds, plus the frames' own time.
		for(int i = 0; i < 250; i++) {
			frame();
			for(String call : ShadowGame.calls()) {
				if(call.startsWith(start)) {
					return true;
				}
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Points the mediation at the host's mediation file once Freecell's own download is over.
	 */
	protected void mediate() throws Exception {
		// Past any ad another test completed: ads keep a one-second pause after each.
		Thread.sleep(1000);
		// The first call lets Freecell's own download end; the second completes the one requested
		// just before.
		FreecellLauncher.finishAsyncTasks();
		_Activity._Version1Ads.setMediationUrl(_Server.address() + "mediation", "freecell-2-android");
		FreecellLauncher.finishAsyncTasks();
	}
}
