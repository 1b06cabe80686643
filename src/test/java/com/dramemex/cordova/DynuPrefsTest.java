/*
 * Calls each DynuPrefs action through the bridge and checks the encoded reply alongside the
 * preferences file and Robolectric's shadows. The reply reads as success or failure, keep-callback
 * flag, status number, callback id, then an s-prefixed string or raw JSON.
 */
package com.dramemex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

public class DynuPrefsTest extends BridgeTest {

	@Test
	public void saveStoresSettingsAndLoadNeverReturnsCredentials() throws Exception {
		assertEquals("S01 cb sOK", exec("save", "[{\"username\":\"u\",\"password\":\"p\",\"group\":\"g\",\"activate\":true,\"ipv6\":false,\"interval\":60}]"));
		assertEquals("p", activity.getSharedPreferences(DynuPrefs.PREFS_NAME, Context.MODE_PRIVATE).getString("password", null));
		// Load leaves out username, password and group, reports ipv4 true though the save never
		// named it, and shows empty results before any update.
		assertEquals("{\"activate\":true,\"ipv4\":true,\"ipv6\":false,\"interval\":60,\"lastFire\":0,\"statusCode\":\"\","
			+ "\"ipv4Address\":\"\",\"ipv6Address\":\"\",\"lastUpdate\":0}", load().toString());
	}

	@Test
	public void saveFillsDefaultsAndRejectsAMissingOrNonObjectArgument() throws Exception {
		exec("save", "[{\"activate\":true,\"ipv4\":false,\"ipv6\":false,\"interval\":5}]");
		// An empty object replaces the last save rather than merging: every missing key falls back
		// to its default, as the checks below show.
		exec("save", "[{}]");
		JSONObject data = load();
		assertFalse(data.getBoolean("activate"));
		assertTrue(data.getBoolean("ipv4") && data.getBoolean("ipv6"));
		assertEquals(900, data.getInt("interval"));
		// Status 8 is Cordova's JSON_EXCEPTION with its stock message; a missing first argument
		// and a string where an object is needed both end there.
		assertEquals("F08 cb sJSON error", exec("save", "[]"));
		assertEquals("F08 cb sJSON error", exec("save", "[\"settings\"]"));
	}

	@Test
	public void clearRemovesEveryKey() throws Exception {
		exec("save", "[{\"username\":\"u\",\"activate\":true,\"interval\":60}]");
		exec("setBackgroundPrompted", "[true]");
		assertEquals("S01 cb sOK", exec("clear", "[]"));
		// The prompted flag goes too, not just the settings.
		assertTrue(activity.getSharedPreferences(DynuPrefs.PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
		assertFalse(load().getBoolean("activate"));
		assertEquals(900, load().getInt("interval"));
	}

	@Test
	public void isBackgroundUnrestrictedAsksPowerManager() throws Exception {
		// Robolectric's PowerManager starts with the package not exempt from battery
		// optimizations.
		assertEquals("S01 cb {\"unrestricted\":false,\"prompted\":false}", exec("isBackgroundUnrestricted", "[]"));
		shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
		assertEquals("S01 cb {\"unrestricted\":true,\"prompted\":false}", exec("isBackgroundUnrestricted", "[]"));
	}

	@Test
	public void setBackgroundPromptedIsReported() throws Exception {
		assertEquals("S01 cb sOK", exec("setBackgroundPrompted", "[true]"));
		assertEquals("S01 cb {\"unrestricted\":false,\"prompted\":true}", exec("isBackgroundUnrestricted", "[]"));
	}

	@Test
	public void openAppSettingsStartsAppInfoOrRejects() throws Exception {
		assertEquals("S01 cb sOK", exec("openAppSettings", "[]"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:com.dramemex.cordova", started.getDataString());

		// With activity checks on, Robolectric fails a start that no activity resolves, and the
		// action rejects with status 9, ERROR.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertEquals("F09 cb ssettingsUnavailable", exec("openAppSettings", "[]"));
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		// An action DynuPrefs does not handle gets Cordova's INVALID_ACTION, status 7.
		assertEquals("F07 cb sInvalid action", exec("remove", "[]"));
	}
}
