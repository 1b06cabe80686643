/*
 * Checks the closed-app path: the BackgroundFetch plugin is configured for headless runs, the
 * activity is destroyed, and a fetch is delivered straight to the alarm receiver, so
 * BackgroundFetchHeadlessTask handles it.
 */
package com.dramemex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.transistorsoft.tsbackgroundfetch.FetchAlarmReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class HeadlessTaskTest extends BridgeTest {

	/** Configures headless fetches as the app's JavaScript does, closes the app, then delivers a fetch. */
	private void fetchWithTheAppClosed() throws Exception {
		bridge.exec(secret, "BackgroundFetch", "configure", "fetch",
			"[{\"enableHeadless\":true,\"stopOnTerminate\":false,\"forceAlarmManager\":true}]");
		controller.pause().stop().destroy();
		new FetchAlarmReceiver().onReceive(activity.getApplicationContext(), new Intent("cordova-background-fetch"));
		// tsbackgroundfetch holds a wake lock until the task is finished, so its release, within
		// 200 waits of 50 ms, marks the end of the run.
		for (int i = 0; ShadowPowerManager.getLatestWakeLock().isHeld() && i < 200; i++) {
			Thread.sleep(50);
		}
		assertFalse("task finished", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aFetchWithTheAppClosedRunsTheUpdate() throws Exception {
		exec("save", "[" + SETTINGS + "}]");
		fetchWithTheAppClosed();
		JSONObject data = load();
		assertTrue(data.getLong("lastFire") > 0);
		assertEquals("0:0:0:0:0:0:0:1", data.getString("ipv6Address"));
		assertEquals("127.0.0.1", server.records.get("user")[0]);
	}

	@Test
	public void aFetchThatDoesNothingStillFinishesTheTask() throws Exception {
		// No settings were saved, so no request goes out, yet the task must still finish.
		fetchWithTheAppClosed();
		assertTrue(server.requests.isEmpty());
	}
}
