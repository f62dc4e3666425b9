/*
 * A Robolectric test that acts as the way to start the app by hand. It resolves either the
 * launcher intent or a browsable VIEW intent for the link given in app.link, builds the activity
 * that the intent resolves to, and accepts any permission request. It then prints the URL, user
 * agent and JavaScript bridge that the WebView ended up with.
 */
package com.pelterel.cloudmanager_website;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (mvn -q test -Dtest=LaunchApp): starts the app as Android does, from the
 * launcher intent or, with -Dapp.link=URL, from a VIEW intent for that link, allows the permission
 * request as a user would, and prints what the WebView was given.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String link = System.getProperty("app.link");
		// A missing or empty app.link means a plain launch. Otherwise the intent carries the
		// BROWSABLE category, which is how a browser hands over a link.
		Intent intent = link == null || link.isEmpty()
				? pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// No match means no intent filter of the app accepts the intent. The test prints why and
		// ends without failing.
		if (pm.resolveActivity(intent, 0) == null) {
			System.out.println("no activity of the app opens " + link + " (not a host in its manifest)");
			return;
		}
		String activityName = pm.resolveActivity(intent, 0).activityInfo.name;
		// The intent is made explicit for the resolved activity, which is then built from its
		// class name.
		intent.setClassName(RuntimeEnvironment.getApplication(), activityName);
		Activity activity = Robolectric.buildActivity(Class.forName(activityName).asSubclass(Activity.class), intent).setup().get();

		// The request is null when the activity asked for nothing.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			System.out.println("permissions asked: " + Arrays.toString(request.requestedPermissions) + " -> allow");
			// The shadow is granted first so that later permission checks pass. The callback then
			// gets one GRANTED result per permission asked.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
		// Runs work that the callback posted, such as the page load, before the WebView is read.
		shadowOf(activity.getMainLooper()).idle();

		WebView webView = activity.findViewById(R.id.webview);
		System.out.println("activity: " + activityName);
		System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("user agent: " + webView.getSettings().getUserAgentString());
		System.out.println("JavaScript bridge: " + (shadowOf(webView).getJavascriptInterface("AndroidApp") != null ? "AndroidApp" : "none"));
	}
}
