package com.pelterel.cloudmanager_website;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as a user does and plays the web page's part through the AndroidApp bridge. */
public final class TestApp {

	public static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Starts MainActivity and answers its permission request with allow or deny. */
	public static MainActivity start(Intent intent, boolean allow) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// An activity may start without asking, for example when the permissions were granted at
		// an earlier start.
		if (request == null) return main; // allowed at an earlier start
		shadowOf(main).getNextStartedActivity(); // the permission screen
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// Permissions are granted before the callback, so checks inside it see them as granted.
		if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		// Runs the work posted by the callback, such as loading the page.
		idle();
		return main;
	}

	public static MainActivity start() {
		return start(launcher(), true);
	}

	public static WebView webView(Activity main) {
		return main.findViewById(R.id.webview);
	}

	public static MainActivity.JsInterface bridge(Activity main) {
		return (MainActivity.JsInterface) shadowOf(webView(main)).getJavascriptInterface("AndroidApp");
	}

	/** The last URL the app loaded into the WebView: the page, or a javascript: call to it. */
	public static String page(Activity main) {
		return shadowOf(webView(main)).getLastLoadedUrl();
	}

	/** Builds the picker that the page's request started, as Android would. */
	public static <A extends PickerActivity> A openPicker(MainActivity main, Class<A> type) {
		// The request is peeked, not taken, so closePicker can still take it later.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		// Fails if the page started a different kind of picker.
		assertTrue(intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The names a picker's list or grid shows, in order. */
	public static List<String> shown(AdapterView<?> view) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// The folder list and the grid both hold PhotoPickerItem, and their names are shown
			// with extension.
			names.add(((PhotoPickerItem) view.getAdapter().getItem(i)).getNameWithExtension());
		}
		return names;
	}

	public static void tap(AdapterView<?> view, String name) {
		int position = shown(view).indexOf(name);
		// A fresh row is built for that position, and clicking it runs the item's own listener.
		view.getAdapter().getView(position, null, view).performClick();
	}

	/** Hands the closed picker's result back to MainActivity. */
	public static void closePicker(MainActivity main, PickerActivity picker) {
		assertTrue(picker.isFinishing());
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The picker's own result code and intent go back, as onActivityResult would receive them
		// on Android.
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Reads a content:// Uri as the app that it is handed to does. */
	public static byte[] read(Uri uri) throws IOException {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 500 × 20 ms, about 10 seconds.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A loopback HTTP server; port 0 takes a free one. */
	public static HttpServer server(int port, HttpHandler handler) throws IOException {
		// A backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		// The request body is read fully before replying, so the client's upload is drained.
		exchange.getRequestBody().readAllBytes();
		// For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
