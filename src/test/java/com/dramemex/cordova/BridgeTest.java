package com.dramemex.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity and talks to DynuPrefs the way cordova.js does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

	MainActivity activity;
	ExposedJsApi bridge;
	int secret;

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView view = activity.findViewById(100);
		JsPromptResult prompt = new JsPromptResult(result -> {});
		shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
		secret = Integer.parseInt(prompt.getStringResult());
		bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
	}

	/** The encoded result of one exec, without its length: status, callback id and payload. */
	String exec(String action, String arguments) throws Exception {
		String reply = bridge.exec(secret, "DynuPrefs", action, "cb", arguments);
		return reply != null ? reply.substring(reply.indexOf(' ') + 1) : next();
	}

	/** The next message that the bridge holds for JavaScript, waiting up to ten seconds. */
	String next() throws Exception {
		String reply = null;
		for (int i = 0; reply == null && i < 200; i++) {
			Thread.sleep(50);
			reply = bridge.retrieveJsMessages(secret, false);
		}
		return reply.substring(reply.indexOf(' ') + 1);
	}

	JSONObject load() throws Exception {
		return new JSONObject(exec("load", "[]").substring("S01 cb ".length()));
	}
}
