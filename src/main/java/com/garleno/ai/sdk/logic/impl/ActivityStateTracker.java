/*
 * Tracks the pause, resume and destroy state of every live activity and turns it into app-wide
 * events: app paused, app resumed, or SDK cleanup once no activity remains. On API 14+ with an
 * Application context, the constructor registers lifecycle callbacks that feed markResumed,
 * markPaused and markDestroyed. Each of these updates the shared activityStates map under lock,
 * then posts a 500 ms check on the logic manager's handler. The check rereads the map and calls
 * applyState, which forwards a state only when it differs from currentState. The single
 * pendingCheck slot lets a later mark cancel an earlier check, so brief transitions between
 * activities are absorbed.
 */
package com.garleno.ai.sdk.logic.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garleno.ai.sdk.GarleNo;
import com.garleno.ai.sdk.logic.BaseLogic;
import com.garleno.ai.sdk.logic.LogicManager;

import java.util.HashMap;
import java.util.Map;

public class ActivityStateTracker extends BaseLogic {

	private final static String TAG = ActivityStateTracker.class.getSimpleName();
	
	// activity states
	private static final int RESUMED = 1;
	private static final int PAUSED = 2;
	private static final int FINISHING = 3;
	
	/**
	 * Holds the most recently posted check; each mark method replaces it, so only the newest check
	 * can be cancelled.
	 */
	private Runnable pendingCheck;
	/**
	 * Guards activityStates in the mark methods and in the delayed checks.
	 */
	private final Object lock = new Object();
	/**
	 * Starts at -1, which matches no state constant, so the first verified state always gets
	 * applied.
	 */
	private int currentState = -1;
	/**
	 * Keyed by activity, so two live instances of one activity class each have an entry.
	 */
	private Map<Activity, Integer> activityStates = new HashMap<Activity, Integer>();
	/**
	 * Stays null when callbacks are not registered; cleanup then has nothing to unregister.
	 */
	private Object lifecycleCallbacks;
	
	
	@SuppressLint("NewApi")
	public ActivityStateTracker(LogicManager logicManager) {
		super(logicManager);
		
		// see if we can set up with lifecycle callbacks for this application (API 14+)
		Context appContext = logicManager.getContext().getApplicationContext();
		// Registration needs both an Application context and API 14+; otherwise nothing feeds the
		// mark methods unless other code calls them.
		if (Application.class.isAssignableFrom(appContext.getClass()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
				
				@Override
				public void onActivityStopped(Activity activity) {
					getGarleNoLogicManager().getLogger().log(TAG, "onActivityStopped");
				}

				@Override
				public void onActivityStarted(Activity activity) {					
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {				
				}

				@Override
				public void onActivityResumed(Activity activity) {
					getGarleNoLogicManager().getLogger().log(TAG, "onActivityResumed");
					markResumed(activity);
				}

				@Override
				public void onActivityPaused(Activity activity) {
					getGarleNoLogicManager().getLogger().log(TAG, "onActivityPaused");
					markPaused(activity);
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					getGarleNoLogicManager().getLogger().log(TAG, "onActivityDestroyed");
					markDestroyed(activity);
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {					
				}
				
			};
			
			((Application)appContext).registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) lifecycleCallbacks);
		}
		
	}
	
	
	/**
	 * Does nothing on a repeat: pause A then pause B produces one onAppPaused, because the second
	 * check finds currentState already PAUSED.
	 */
	private void applyState(int stateAfterPause) {
		Log.i(TAG, "On state verified " + stateAfterPause);
		if(currentState != stateAfterPause) {
			this.currentState = stateAfterPause;
			switch(stateAfterPause) {
			case PAUSED:
				getGarleNoLogicManager().onAppPaused();
			    break;
			case RESUMED:				
				getGarleNoLogicManager().onAppResumed();
			 	break;
			case FINISHING:
				GarleNo sdk = GarleNo.getInstance();
				if(sdk != null) {
					sdk.cleanup();
				}
				break;
			}
		}
	}
	
	
	/**
	 * Each pause or resume cancels the last pending check, so an activity switch inside 500 ms
	 * (pause A, resume B) applies only the resume.
	 */
	public void markPaused(Activity activity) {
		
		synchronized (lock) {
			activityStates.put(activity, PAUSED);
		}
		
		if(pendingCheck != null) {
			getGarleNoLogicManager().getHandler().removeCallbacks(pendingCheck);
		}
		
		pendingCheck = new Runnable() {
			
			@Override
			public void run() {
				synchronized (lock) {
					boolean allPaused = true;
					for(Integer state : activityStates.values()) {
						// This unboxes the stored Integer. With an empty map the loop never clears
						// allPaused, so PAUSED is applied.
						if(state != PAUSED) {
							allPaused = false;
						}
					}
					
					if(allPaused) {
						applyState(PAUSED);
					}	
				}
			}
		};
		
		getGarleNoLogicManager().getHandler().postDelayed(pendingCheck, 500);
	}

	public void markResumed(Activity activity) {
		synchronized (lock) {
			activityStates.put(activity, RESUMED);
		}
		
		if(pendingCheck != null) {
			getGarleNoLogicManager().getHandler().removeCallbacks(pendingCheck);
		}
		
		pendingCheck = new Runnable() {
			
			@Override
			public void run() {
				synchronized (lock) {
					boolean foundResumed = false;
					
					// A single resumed activity is enough; e.g. {A=PAUSED, B=RESUMED} applies
					// RESUMED.
					for(Integer state : activityStates.values()) {
						if(state == RESUMED) {
							foundResumed = true;
							break;
						}
					}
					
					if(foundResumed) {
						applyState(RESUMED);
					}	
				}
			}
		};
		
		getGarleNoLogicManager().getHandler().postDelayed(pendingCheck, 500);
	}

	/**
	 * When the last tracked activity is removed and stays gone for 500 ms, the state becomes
	 * FINISHING, which triggers SDK cleanup. While other activities remain, the pending check is
	 * kept, so a resume just before another activity's destroy still applies.
	 */
	public void markDestroyed(Activity activity) {
		synchronized (lock) {
			activityStates.remove(activity);
		}
		
		if(pendingCheck != null && activityStates.isEmpty()) {
			getGarleNoLogicManager().getHandler().removeCallbacks(pendingCheck);
		}
		
		pendingCheck = new Runnable() {
			
			@Override
			public void run() {
				synchronized (lock) {
					if(activityStates.isEmpty()) {
						applyState(FINISHING);
					}
				}
			}
		};
		
		getGarleNoLogicManager().getHandler().postDelayed(pendingCheck, 500);
	}
	
	/**
	 * Unregisters under the same API and context checks the constructor used, so the cast only
	 * runs where registration could have happened.
	 */
	@SuppressLint("NewApi")
	@Override
	public void cleanup() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Context appContext = getGarleNoLogicManager().getContext().getApplicationContext();
			if(Application.class.isAssignableFrom(appContext.getClass())) {
				if(lifecycleCallbacks != null) {
					((Application)appContext).unregisterActivityLifecycleCallbacks((ActivityLifecycleCallbacks) lifecycleCallbacks);			
				}
			}
		}
		
		super.cleanup();
	}
}
