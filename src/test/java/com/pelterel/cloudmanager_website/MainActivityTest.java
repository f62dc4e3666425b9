/*
 * Robolectric tests that drive MainActivity through the TestApp helpers and play the web page's
 * side through the AndroidApp bridge. They check what the WebView loads, which intents are
 * started, and what the picker and alarm receive. Static state is changed by some tests (sUrl, the
 * default Locale) and is restored in finally blocks so that later tests see the defaults.
 */
package com.pelterel.cloudmanager_website;

import static com.pelterel.cloudmanager_website.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.priretec.vakalibrary.smc.SmcAppManService;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The expected start page; the deep-link test writes it back into the static sUrl.
	 */
	private static final String START_URL = "https://csm.telco.example/html5/main.do";

	@Test
	public void startOpensTheFrontEndOnceThePermissionsAreAllowed() {
		// When the permissions are denied, the activity finishes without ever loading a page, so
		// page() is null.
		MainActivity refused = start(launcher(), false);
		assertTrue(refused.isFinishing());
		assertNull(page(refused));

		MainActivity main = start();
		assertFalse(main.isFinishing());
		assertEquals(START_URL, page(main));
		String userAgent = webView(main).getSettings().getUserAgentString();
		// The user agent must end with /CSMAndroidClient with no version after it.
		assertTrue(userAgent, userAgent.endsWith("/CSMAndroidClient") && !userAgent.contains("CSMAndroidClient/"));
		assertNotNull(bridge(main));
	}

	@Test
	public void deepLinkToAWhitelistedHostReplacesTheStartUrl() {
		try {
			// A link to a host outside the allowed set keeps the start page. A link to an allowed
			// host becomes the page and is left in the static sUrl, which the finally block resets
			// for later tests.
			assertEquals(START_URL, page(start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/html5/main.do?x=1")), true)));
			String link = "https://testcloudstorage.telco.example/html5/main.do?access_token=t";
			assertEquals(link, page(start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), true)));
		} finally {
			ReflectionHelpers.setStaticField(MainActivity.class, "sUrl", START_URL);
		}
	}

	@Test
	public void textsFollowTheLanguageThePageSets() {
		Locale device = Locale.getDefault();
		try {
			// The device locale sets the first language; each setLanguage call from the page then
			// overrides it until the next call.
			Locale.setDefault(Locale.TRADITIONAL_CHINESE);
			MainActivity main = start();
			assertEquals("確定", okButtonText(main));
			bridge(main).setLanguage("en");
			assertEquals("OK", okButtonText(main));
			bridge(main).setLanguage("zh");
			assertEquals("確定", okButtonText(main));
		} finally {
			Locale.setDefault(device);
		}
	}

	private static String okButtonText(MainActivity main) {
		// Opens the file picker as the page would. Taking the started-activity record afterwards
		// clears it, so the next call's openPicker peeks at the new request.
		bridge(main).showOtherFilesPicker();
		FilePickerActivity picker = openPicker(main, FilePickerActivity.class);
		shadowOf(main).getNextStartedActivityForResult();
		return ((TextView) picker.findViewById(R.id.okButton)).getText().toString();
	}

	@Test
	public void googleSignInAnswersThePage() {
		MainActivity main = start();
		bridge(main).googleSignIn();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.getAction());

		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(GoogleSignIn.EXTRA_EMAIL, "user@example.com").putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "code-7"));
		// RESULT_OK passes the server auth code as a quoted string with true. A cancel with no
		// data gives false and an empty string.
		assertEquals("javascript:logic_aa_onGoogleSigninCallback(true, 'code-7');", page(main));

		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:logic_aa_onGoogleSigninCallback(false, '');", page(main));
	}

	@Test
	public void emailBrowserRedirectAndOtherSitesLeaveTheApp() {
		MainActivity main = start();
		bridge(main).shareByEmail("Shared file", "https://csm.telco.example/s/1");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share by email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:", email.getDataString());
		assertEquals("Shared file", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://csm.telco.example/s/1", email.getStringExtra(Intent.EXTRA_TEXT));

		bridge(main).openBrowser("https://www.example.com/help");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("https://www.example.com/help", browser.getDataString());

		WebView webView = webView(main);
		// A URL on the start page's site returns false, so the WebView loads it itself and no
		// activity starts. The redirect path on that same host, and any other site, return true
		// and leave the app through a VIEW intent.
		assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, START_URL + "?page=2"));
		assertNull(shadowOf(main).getNextStartedActivity());
		String redirect = "https://csm.telco.example/adr/redirect/app";
		assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		assertEquals(redirect, shadowOf(main).getNextStartedActivity().getDataString());
		String otherSite = "https://www.example.com/page";
		assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, otherSite));
		assertEquals(otherSite, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void backKeyGoesBackInHistoryElseReloadsTheStartUrl() {
		MainActivity main = start();
		WebView webView = webView(main);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(webView).setCanGoBack(true);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		// With no history to go back to, back reloads the start page instead of finishing the
		// activity.
		shadowOf(webView).setCanGoBack(false);
		webView.loadUrl("https://csm.telco.example/html5/folder.do");
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(START_URL, page(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void pageGetsTheAppVersionAndLogsThroughTheApp() {
		MainActivity main = start();
		assertEquals("1.0", bridge(main).getAppVersion());
		bridge(main).log("page ready");
		// Messages from the page are logged under MainActivity.TAG with the prefix "[log] ".
		assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.equals("[log] page ready")));
	}

	@Test
	public void startSchedulesTheDailyInstallReport() throws Exception {
		start();
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		// The alarm may be set off the main thread, so the test polls. The repeat interval is one
		// day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
		waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(24L * 60 * 60 * 1000, alarm.interval);
		assertEquals(SmcAppManService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
