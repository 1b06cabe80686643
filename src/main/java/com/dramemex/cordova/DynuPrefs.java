/*
 * Bridges JavaScript calls to native storage and system services. execute dispatches each action
 * name to a handler that reads or writes the shared DynuIPUpdate preferences, or queries power and
 * settings state, and every handler answers through its CallbackContext. The settings written by
 * save are the inputs DynuIPUpdater.run reads. The lastFire, statusCode, address and lastUpdate
 * values that load returns are written by the updater, not by save. The update action runs the
 * updater on the Cordova thread pool, so execute returns at once and the callback fires later from
 * a worker thread.
 */
package com.dramemex.cordova;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Dynu preference store on the native side. Data persists in the
 * DynuIPUpdate SharedPreferences, which DynuIPUpdater also reads and writes, so
 * a background update works with the WebView closed.
 */
public class DynuPrefs extends CordovaPlugin {

	/**
	 * Must equal DynuIPUpdater.PREFS_NAME, or the plugin and the updater would read and write
	 * separate stores.
	 */
	public static final String PREFS_NAME = "DynuIPUpdate";

	// Preference keys
	public static final String KEY_ACTIVATE             = "activate";
	public static final String KEY_USERNAME             = "username";
	public static final String KEY_PASSWORD             = "password";
	public static final String KEY_GROUP                = "group";
	public static final String KEY_IPV4                 = "ipv4";
	public static final String KEY_IPV6                 = "ipv6";
	public static final String KEY_INTERVAL             = "interval";            // seconds
	public static final String KEY_LAST_FIRE            = "lastFire";            // gate timestamp written by DynuIPUpdater
	/**
	 * Written only through setBackgroundPrompted and read back by isBackgroundUnrestricted; the
	 * updater never reads it.
	 */
	public static final String KEY_BACKGROUND_PROMPTED = "backgroundPrompted";
	public static final String KEY_STATUS_CODE             = "statusCode";
	public static final String KEY_IPV4_ADDRESS            = "ipv4Address";
	public static final String KEY_IPV6_ADDRESS            = "ipv6Address";
	public static final String KEY_LAST_UPDATE             = "lastUpdate";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("save".equals(action)) {
			// getJSONObject throws JSONException when the first argument is missing or not an
			// object, and that exception leaves execute.
			save(args.getJSONObject(0), callbackContext);
			return true;
		} else if ("load".equals(action)) {
			load(callbackContext);
			return true;
		} else if ("clear".equals(action)) {
			clear(callbackContext);
			return true;
		} else if ("update".equals(action)) {
			// Run the updater off the main thread, then finish the background-fetch
			// task (if one was given) and report back.
			final String taskId = (args.isNull(0) ? null : args.getString(0));
			final Context context = cordova.getContext().getApplicationContext();
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Returns quietly when the updater is inactive, has no credentials, is not
						// yet due or finds no address, so a success callback does not mean a
						// request was sent.
						DynuIPUpdater.run(context);
					} catch (Throwable t) {
						Log.e("DynuHeadless", "update failed: " + t);
					} finally {
						if (taskId != null) {
							try {
								// Runs whether the update succeeded or threw, so the fetch task is
								// always marked done.
								BackgroundFetch.getInstance(context).finish(taskId);
							} catch (Throwable t) {
								Log.e("DynuHeadless", "finish failed: " + t);
							}
						}
						// Always report back, even when the update failed.
						callbackContext.success();
					}
				}
			});
			return true;
		} else if ("isBackgroundUnrestricted".equals(action)) {
			isBackgroundUnrestricted(callbackContext);
			return true;
		} else if ("openAppSettings".equals(action)) {
			openAppSettings(callbackContext);
			return true;
		} else if ("setBackgroundPrompted".equals(action)) {
			// getBoolean throws JSONException when the argument is missing or cannot be read as a
			// boolean.
			prefs().edit().putBoolean(KEY_BACKGROUND_PROMPTED, args.getBoolean(0)).apply();
			callbackContext.success();
			return true;
		}
		return false;
	}

	/** The DynuIPUpdate SharedPreferences -- shared with DynuIPUpdater (headless). */
	private SharedPreferences prefs() {
		return cordova.getContext().getApplicationContext()
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void save(JSONObject data, CallbackContext callbackContext) {
		SharedPreferences.Editor editor = prefs().edit();
		// Every save overwrites all seven settings, and a key absent from data falls back to its
		// default (inactive, both families on, 900 s) instead of keeping the stored value.
		editor.putString(KEY_USERNAME, data.optString(KEY_USERNAME, ""));
		editor.putString(KEY_PASSWORD, data.optString(KEY_PASSWORD, ""));
		editor.putString(KEY_GROUP, data.optString(KEY_GROUP, ""));
		editor.putBoolean(KEY_ACTIVATE, data.optBoolean(KEY_ACTIVATE, false));
		editor.putBoolean(KEY_IPV4, data.optBoolean(KEY_IPV4, true));
		editor.putBoolean(KEY_IPV6, data.optBoolean(KEY_IPV6, true));
		// 900 s equals the updater's 15 * 60 default, so an unset interval gates the same way on
		// both sides.
		editor.putInt(KEY_INTERVAL, data.optInt(KEY_INTERVAL, 900));
		editor.apply();
		callbackContext.success();
	}

	private void load(CallbackContext callbackContext) throws JSONException {
		SharedPreferences prefs = prefs();
		JSONObject data = new JSONObject();
		data.put(KEY_ACTIVATE, prefs.getBoolean(KEY_ACTIVATE, false));
		data.put(KEY_IPV4, prefs.getBoolean(KEY_IPV4, true));
		data.put(KEY_IPV6, prefs.getBoolean(KEY_IPV6, true));
		data.put(KEY_INTERVAL, prefs.getInt(KEY_INTERVAL, 900));
		// Stays 0 until the updater records a fire, and returns to 0 after clear.
		data.put(KEY_LAST_FIRE, prefs.getLong(KEY_LAST_FIRE, 0));
		data.put(KEY_STATUS_CODE, prefs.getString(KEY_STATUS_CODE, ""));
		data.put(KEY_IPV4_ADDRESS, prefs.getString(KEY_IPV4_ADDRESS, ""));
		data.put(KEY_IPV6_ADDRESS, prefs.getString(KEY_IPV6_ADDRESS, ""));
		data.put(KEY_LAST_UPDATE, prefs.getLong(KEY_LAST_UPDATE, 0));
		callbackContext.success(data);
	}

	private void clear(CallbackContext callbackContext) {
		// Removes every key, including lastFire, so after reactivation the next updater run is due
		// at once: elapsed is then counted from 0 ms.
		prefs().edit().clear().apply();
		callbackContext.success();
	}

	/** Report whether this app ignores battery optimisations, together with the
	 *  "prompted" flag so JS can decide whether to ask the user. */
	private void isBackgroundUnrestricted(CallbackContext callbackContext) throws JSONException {
		Context context = cordova.getContext();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A missing PowerManager counts as restricted.
		boolean unrestricted = (pm != null) && pm.isIgnoringBatteryOptimizations(context.getPackageName());

		JSONObject result = new JSONObject();
		result.put("unrestricted", unrestricted);
		result.put("prompted", prefs().getBoolean(KEY_BACKGROUND_PROMPTED, false));
		callbackContext.success(result);
	}

	/** Open this app's own App-info settings screen. Rejects with
	 *  "settingsUnavailable" if no Activity can serve the action.
	 */
	private void openAppSettings(CallbackContext callbackContext) {
		Context context = cordova.getContext();
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			cordova.getActivity().startActivity(intent);
			callbackContext.success();
		} catch (ActivityNotFoundException e) {
			Log.e("DynuPrefs", "App info settings unavailable: " + e);
			callbackContext.error("settingsUnavailable");
		}
	}
}
