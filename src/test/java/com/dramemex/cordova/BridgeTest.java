/*
 * Each test gets a fresh app: tsbackgroundfetch's singleton cleared, UpdateServer started with the
 * account user:pass, MainActivity built and the cordova.js handshake done, whose secret every
 * later bridge call must pass.
 */
package com.dramemex.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;

import java.lang.reflect.Field;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.UpdateServer;

/**
 * Starts MainActivity and talks to DynuPrefs the way cordova.js does, with the stand-in of the
 * outside endpoints running and knowing the account user:pass.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

	/** Settings for that account, the password in the XOR form that the JavaScript sends. */
	static final String SETTINGS = "{\"username\":\"user\",\"password\":\"}l~~\",\"activate\":true";

	UpdateServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	ExposedJsApi bridge;
	int secret;

	@Before
	public void startApp() throws Exception {
		// A new process on a device: drop tsbackgroundfetch's singleton, which holds the last test's context.
		Field fetchInstance = BackgroundFetch.class.getDeclaredField("mInstance");
		fetchInstance.setAccessible(true);
		fetchInstance.set(null, null);
		// Integer.getInteger gives null when stub.port is unset, and unboxing it then throws
		// before the test runs.
		server = new UpdateServer(Integer.getInteger("stub.port"), "user:pass");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// CordovaActivity gives its web view the id 100.
		WebView view = activity.findViewById(100);
		JsPromptResult prompt = new JsPromptResult(result -> {});
		// gap_init:0 from a file: page selects Cordova's polling mode, so replies wait for
		// retrieveJsMessages, and it answers the prompt with the bridge secret.
		shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
		secret = Integer.parseInt(prompt.getStringResult());
		bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
	}

	@After
	public void stopStub() {
		server.stop();
	}

	/** The encoded result of one exec, without its length: status, callback id and payload. */
	String exec(String action, String arguments) throws Exception {
		String reply = bridge.exec(secret, "DynuPrefs", action, "cb", arguments);
		// Null means the plugin replies later, so next polls for it; the substring drops the
		// length prefix, as "10 S01 cb sOK" gives "S01 cb sOK".
		return reply != null ? reply.substring(reply.indexOf(' ') + 1) : next();
	}

	/** The next message that the bridge holds for JavaScript, waiting up to ten seconds. */
	String next() throws Exception {
		String reply = null;
		for (int i = 0; reply == null && i < 200; i++) {
			Thread.sleep(50);
			reply = bridge.retrieveJsMessages(secret, false);
		}
		// If 200 waits of 50 ms pass with nothing queued, reply is still null here and the test
		// fails with a NullPointerException.
		return reply.substring(reply.indexOf(' ') + 1);
	}

	JSONObject load() throws Exception {
		return new JSONObject(exec("load", "[]").substring("S01 cb ".length()));
	}
}
