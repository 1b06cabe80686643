/*
 * Handles a background fetch that arrives while the app is closed: on tsbackgroundfetch's thread
 * pool it runs one DynuIPUpdater check, unless the task has already timed out, and then always
 * finishes the task.
 */
package com.transistorsoft.cordova.backgroundfetch;

import android.content.Context;
import android.util.Log;

import com.dramemex.cordova.DynuIPUpdater;
import com.transistorsoft.tsbackgroundfetch.BGTask;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;

/**
 * The job service that CDVBackgroundFetch names with enableHeadless: tsbackgroundfetch loads it by
 * name and hands it each fetch that arrives while the app is closed. It runs one DynuIPUpdater check.
 */
public class BackgroundFetchHeadlessTask implements HeadlessTask {

	@Override
	public void onFetch(Context context, BGTask task) {
		final String taskId = task.getTaskId();
		final boolean timedOut = task.getTimedOut();
		final Context appContext = context.getApplicationContext();
		// Off the main thread, where the fetch may arrive, as DynuPrefs' update runs on Cordova's pool.
		BackgroundFetch.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!timedOut) {
						DynuIPUpdater.run(appContext);
					}
				} catch (Throwable t) {
					Log.e("DynuHeadless", "update failed: " + t);
				} finally {
					// In finally, so a timed-out, failed or thrown run still ends the task and the
					// wake lock taken for it is released.
					BackgroundFetch.getInstance(appContext).finish(taskId);
				}
			}
		});
	}
}
