package com.dramemex.cordova;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Runs one unattended IP update check without touching the WebView.
 *
 * It detects the current public IPv4/IPv6 from Dynu's ipcheck endpoints, then
 * calls Dynu's /nic/clientupdate with the detected addresses. Nothing happens
 * until the configured interval has elapsed since the last fire.
 *
 * Shared preference file and keys match DynuPrefs so both read the same data.
 */
public class DynuIPUpdater {

	/**
	 * Must equal DynuPrefs.PREFS_NAME. With any other name the headless run reads an empty file
	 * and stops at the activate check.
	 */
	public static final String PREFS_NAME = "DynuIPUpdate";

	private static final String TAG = "DynuHeadless";

	// Preference keys -- identical to DynuPrefs
	private static final String KEY_ACTIVATE        = "activate";
	private static final String KEY_USERNAME        = "username";
	private static final String KEY_PASSWORD        = "password";
	private static final String KEY_GROUP           = "group";
	private static final String KEY_IPV4            = "ipv4";
	private static final String KEY_IPV6            = "ipv6";
	private static final String KEY_INTERVAL        = "interval";   // seconds
	private static final String KEY_LAST_FIRE       = "lastFire";   // gate timestamp
	private static final String KEY_STATUS_CODE     = "statusCode";
	private static final String KEY_IPV4_ADDRESS    = "ipv4Address";
	private static final String KEY_IPV6_ADDRESS    = "ipv6Address";
	private static final String KEY_LAST_UPDATE     = "lastUpdate";

	private static final String URL_UPDATE    = System.getProperty("dynu.url.update", "https://mobileapi.dramemex.com/nic/clientupdate");
	private static final String URL_IPV4      = System.getProperty("dynu.url.ipv4", "https://ipcheck.dramemex.com/myip.asp");
	private static final String URL_IPV6      = System.getProperty("dynu.url.ipv6", "https://ipcheckv6.dramemex.com/myip.asp");
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS    = 15000;

	private DynuIPUpdater() {}

	/**
	 * Detect the current public IPs, apply the gate, and run the update if due.
	 * Network errors propagate; a tick that is not activated, has no credentials,
	 * is not yet due or has no address returns quietly.
	 */
	public static void run(Context context) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (!prefs.getBoolean(KEY_ACTIVATE, false)) {
			Log.d(TAG, "not activated, nothing to do");
			return;
		}

		String username = prefs.getString(KEY_USERNAME, "");
		// The stored password is reversed with symmetric() here. DynuPrefs.save stores it exactly
		// as received, so the caller must hand over the already-transformed form.
		String password = symmetric(prefs.getString(KEY_PASSWORD, "")); // obfuscated at rest
		if (username.isEmpty() || password.isEmpty()) {
			Log.d(TAG, "no stored credentials, nothing to do");
			return;
		}

		// Gate: fire only when the configured interval (seconds) has elapsed since
		// the last fire.
		long interval = prefs.getInt(KEY_INTERVAL, 15 * 60);
		// A missing lastFire reads as 0, so elapsed is huge and the first run after save or clear
		// always passes the gate.
		long lastFire = prefs.getLong(KEY_LAST_FIRE, 0);
		// Example: interval 900, last fire 600 000 ms ago gives elapsed 600, so the run returns as
		// not due.
		long elapsed = (System.currentTimeMillis() - lastFire) / 1000;
		if (elapsed < interval) {
			Log.d(TAG, "not due: " + elapsed + "s of " + interval + "s elapsed");
			return;
		}

		// A family is the literal "no" when its switch is off or no address was
		// detected.
		String myIPv4 = prefs.getBoolean(KEY_IPV4, true) ? detectAddress(URL_IPV4) : "no";
		String myIPv6 = prefs.getBoolean(KEY_IPV6, true) ? detectAddress(URL_IPV6) : "no";
		if ("no".equals(myIPv4) && "no".equals(myIPv6)) {
			// Both families excluded or undetectable -- nothing to register.
			Log.d(TAG, "no address detected, skipping update");
			return;
		}

		StringBuilder urlBuilder = new StringBuilder();
		// An undetected family is sent as the literal "no" alongside the other family's address.
		urlBuilder.append(URL_UPDATE)
			.append("?username=").append(URLEncoder.encode(username, "UTF-8"))
			.append("&password=").append(URLEncoder.encode(password, "UTF-8"))
			.append("&myipv4=").append(URLEncoder.encode(myIPv4, "UTF-8"))
			.append("&myipv6=").append(URLEncoder.encode(myIPv6, "UTF-8"));

		String group = prefs.getString(KEY_GROUP, "");
		if (!group.isEmpty()) {
			urlBuilder.append("&location=").append(URLEncoder.encode(group, "UTF-8"));
		}

		// Null on a non-2xx response; network errors propagate to the caller.
		String json = httpGet(urlBuilder.toString());
		Log.d(TAG, "update response: " + json);

		// Record the fire, then the latest statusCode and addresses for display.
		SharedPreferences.Editor editor = prefs.edit();
		// Written before the body is parsed. A rejected update still waits a full interval.
		editor.putLong(KEY_LAST_FIRE, System.currentTimeMillis());

		if (json != null && !json.trim().isEmpty()) {
			// A body that is not JSON throws here, and apply() is never reached, so lastFire stays
			// unchanged as well.
			JSONObject obj = new JSONObject(json);
			editor.putString(KEY_STATUS_CODE, obj.optString("statusCode", ""));
			editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
			// Store the address the API reports, falling back to the one sent.
			if (!"no".equals(myIPv4)) {
				editor.putString(KEY_IPV4_ADDRESS, obj.optString("updatedIPv4Address", myIPv4));
			}
			if (!"no".equals(myIPv6)) {
				editor.putString(KEY_IPV6_ADDRESS, obj.optString("updatedIPv6Address", myIPv6));
			}
		}
		editor.apply();
	}

	/**
	 * Fetch the public address from an ipcheck endpoint. Any failure, empty
	 * response or missing {@code ipAddress} yields the "no" sentinel.
	 */
	private static String detectAddress(String endpoint) {
		try {
			String json = httpGet(endpoint);
			if (json == null || json.trim().isEmpty()) {
				return "no";
			}
			JSONObject result = new JSONObject(json);
			// ipAddress is the IP on success, empty/absent on failure.
			String ipAddress = result.optString("ipAddress", "");
			if (ipAddress.isEmpty()) {
				return "no";
			}
			return ipAddress;
		} catch (Throwable t) {
			Log.d(TAG, "no address from " + endpoint + ": " + t);
			return "no";
		}
	}

	/**
	 * Returns the body decoded as UTF-8, or null on a status outside 200..299. Connect and read
	 * failures or timeouts throw. The connection is always disconnected.
	 */
	private static String httpGet(String urlString) throws Exception {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestProperty("Accept", "application/json");

			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				// Log without the query string, which carries the credentials.
				int query = urlString.indexOf('?');
				Log.w(TAG, "HTTP " + code + " from " + (query < 0 ? urlString : urlString.substring(0, query)));
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			in.close();
			return buffer.toString("UTF-8");

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// Symmetric XOR obfuscation (0x0D) of the stored password.
	private static String symmetric(String input) {
		if (input == null) return "";
		char[] ch = input.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			ch[i] = (char) (ch[i] ^ 13);
		}
		return new String(ch);
	}
}
