/*
 * Runs DynuIPUpdater against UpdateServer, through the plugin's update action or by calling run
 * directly, and checks what load then reports and the requests and records the server kept.
 */
package com.dramemex.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.transistorsoft.tsbackgroundfetch.FetchAlarmReceiver;
import com.transistorsoft.tsbackgroundfetch.LifecycleManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class UpdateTest extends BridgeTest {

	@Test
	public void updateRegistersTheDetectedAddresses() throws Exception {
		// SETTINGS leaves its object open, so each test closes it with } after any extra fields.
		exec("save", "[" + SETTINGS + "}]");
		// A null task id leaves no fetch task to finish.
		assertEquals("S01 cb sOK", exec("update", "[null]"));
		JSONObject data = load();
		assertEquals("200", data.getString("statusCode"));
		assertEquals("127.0.0.1", data.getString("ipv4Address"));
		assertEquals("0:0:0:0:0:0:0:1", data.getString("ipv6Address"));
		assertTrue(data.getLong("lastUpdate") > 0 && data.getLong("lastFire") > 0);
		assertArrayEquals(new String[] {"127.0.0.1", "0:0:0:0:0:0:0:1"}, server.records.get("user"));
	}

	@Test
	public void updateFinishesTheFetchTaskItIsGiven() throws Exception {
		exec("save", "[" + SETTINGS + "}]");
		// The app is in the foreground, as ProcessLifecycleOwner reports it on a device.
		LifecycleManager.getInstance().setHeadless(false);
		assertNull(bridge.exec(secret, "BackgroundFetch", "configure", "fetch", "[{\"forceAlarmManager\":true}]"));
		new FetchAlarmReceiver().onReceive(activity, new Intent("cordova-background-fetch"));
		// S11 is success with the keep-callback flag set, so the fetch callback stays for later
		// fetches; the payload is the task id.
		assertEquals("S11 fetch scordova-background-fetch", next());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Passing that task id makes update finish the task, which releases its wake lock.
		assertEquals("S01 cb sOK", exec("update", "[\"cordova-background-fetch\"]"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("127.0.0.1", server.records.get("user")[0]);
	}

	@Test
	public void nothingIsSentWhenNotActivatedWithoutCredentialsOrNotYetDue() throws Exception {
		exec("save", "[{\"username\":\"user\",\"password\":\"}l~~\"}]");
		DynuIPUpdater.run(activity);
		// Because save replaces rather than merges, this drops the credentials, so the run still
		// has nothing to send.
		exec("save", "[{\"activate\":true}]");
		DynuIPUpdater.run(activity);
		assertTrue(server.requests.isEmpty());

		exec("save", "[" + SETTINGS + "}]");
		DynuIPUpdater.run(activity);
		DynuIPUpdater.run(activity);
		// Three requests: the IPv4 check, the IPv6 check and the update; the second run adds none.
		assertEquals(3, server.requests.size());
	}

	@Test
	public void aSwitchedOffFamilyIsSentAsNoAndTheGroupAsLocation() throws Exception {
		exec("save", "[" + SETTINGS + ",\"ipv6\":false,\"group\":\"home\"}]");
		DynuIPUpdater.run(activity);
		assertEquals(2, server.requests.size());
		// Request 1 is the update, right after the IPv4 check; with ipv6 off, myipv6=no is sent,
		// and UpdateServer keeps the held IPv6 empty.
		assertTrue(server.requests.get(1).endsWith("&myipv4=127.0.0.1&myipv6=no&location=home"));
		assertEquals("", load().getString("ipv6Address"));
		assertArrayEquals(new String[] {"127.0.0.1", ""}, server.records.get("user/home"));
	}

	@Test
	public void aWrongLoginStoresItsStatusCodeAndStillSetsLastFire() throws Exception {
		exec("save", "[{\"username\":\"user\",\"password\":\"wrong\",\"activate\":true}]");
		DynuIPUpdater.run(activity);
		JSONObject data = load();
		assertEquals("401", data.getString("statusCode"));
		assertTrue(data.getLong("lastFire") > 0);
		assertTrue(server.records.isEmpty());
	}
}
