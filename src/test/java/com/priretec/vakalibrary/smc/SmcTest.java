/*
 * Tests the report service and SmcManager against a local HTTP server on port 80. The server
 * records each request's raw query and answers with the current answer text, or with "APK" for a
 * path ending in .apk. The install report must fetch a device ID once and store it with a
 * next-report time about a week ahead, and it must send nothing while roaming, offline or with
 * another SIM. SmcManager must match SIM prefixes by carrier flag, compare versions level by level
 * as numbers, hand a downloaded APK to the installer and hold off version checks for a week after
 * Later.
 */
package com.priretec.vakalibrary.smc;

import static com.pelterel.cloudmanager_website.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SmcTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> queries = new ArrayList<>();
	private String answer = "";

	private HttpServer server;

	/** The report server's host name is fixed in the code and points here, on port 80. */
	@Before
	public void startServer() throws Exception {
		server = server(80, exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			reply(exchange, 200, exchange.getRequestURI().getPath().endsWith(".apk") ? "APK".getBytes() : answer.getBytes(StandardCharsets.UTF_8));
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Sets up one device: mobile data on or off, the roaming flag, no Wi-Fi, the phone state
	 * permission granted and the given SIM subscriber ID.
	 */
	private void device(boolean mobileOn, boolean roaming, String subscriberId) {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(mobileOn ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobileOn ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		mobile.setRoaming(roaming);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(subscriberId);
	}

	private SmcAppManService reportService() {
		// The name and version set here come back as app= and version= in the report queries.
		SmcAppManService.setParam("CloudStorageManager", "1.0");
		return Robolectric.buildService(SmcAppManService.class).create().get();
	}

	@Test
	public void installReportGetsADeviceIdOnceThenReportsWeekly() throws Exception {
		answer = "DEV42\n";
		device(true, false, "454061234567890");
		SmcAppManService service = reportService();
		// The first run sends two requests: one with an empty imei that gets the ID DEV42 back,
		// then the report that carries it; the answer's trailing newline is dropped.
		service.onHandleIntent(new Intent());
		assertEquals(2, queries.size());
		assertTrue(queries.get(0), queries.get(0).startsWith("imei=&app=CloudStorageManager&os="));
		assertTrue(queries.get(1), queries.get(1).startsWith("imei=DEV42&app=CloudStorageManager&os="));
		assertTrue(queries.get(1).endsWith("&version=1.0"));
		assertEquals("DEV42", service.getIMEI()[0]);
		// getIMEI holds the stored ID and, at index 1, the next report time in milliseconds, which
		// must lie more than six days ahead.
		assertTrue(Long.parseLong(service.getIMEI()[1]) > System.currentTimeMillis() + 6L * 24 * 60 * 60 * 1000);

		service.onHandleIntent(new Intent());
		assertEquals(2, queries.size());
		app.getSharedPreferences("appMan.dat", Context.MODE_PRIVATE).edit().putLong("Time", 0).commit(); // a week on
		service.onHandleIntent(new Intent());
		assertTrue(queries.get(2).startsWith("imei=DEV42&"));
	}

	@Test
	public void installReportSendsNothingRoamingOfflineOrWithAnotherSim() throws Exception {
		answer = "DEV42";
		device(true, true, "454061234567890");
		reportService().onHandleIntent(new Intent());
		device(false, false, "454061234567890");
		reportService().onHandleIntent(new Intent());
		device(true, false, "455001234567890");
		reportService().onHandleIntent(new Intent());
		// Roaming, mobile data off and a subscriber ID with another prefix each stop the run
		// before any request, and no ID is stored.
		assertEquals(0, queries.size());
		assertNull(reportService().getIMEI()[0]);
	}

	@Test
	public void simPrefixesMatchOnlyThePermittedCarriers() {
		SmcManager smc = new SmcManager(app, "CloudStorageManager");
		// Spaces around the ID are ignored before matching.
		assertTrue(smc.isPelterelSim(" 454061234567890 ", SmcManager.SMC_SIM_HK));
		assertFalse(smc.isPelterelSim("455001234567890", SmcManager.SMC_SIM_HK));
		// The carrier flags combine as a bitmask, and this ID matches only once SMC_SIM_MO is
		// added.
		assertTrue(smc.isPelterelSim("455001234567890", SmcManager.SMC_SIM_HK | SmcManager.SMC_SIM_MO));
		// The digits must start the ID; the same digits further in do not match.
		assertFalse(smc.isPelterelSim("123454061234567", SmcManager.SMC_SIM_HK | SmcManager.SMC_SIM_MO));
		assertFalse(smc.isPelterelSim(null, SmcManager.SMC_SIM_HK));
	}

	private AlertDialog showUpgrade(SmcManager smc, String apkLink, List<Boolean> cancelled) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		smc.showVersionAlert("New version", "Current:", "Latest:", "Download", "Later", apkLink, activity, new SmcManager.VersionCheckCallback() {
			@Override public void onUpgradeCancelled(boolean isMajor) { cancelled.add(isMajor); }
			@Override public void onDownloadBegin() {}
			@Override public void onDownloadDone() {}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Neither version is passed to showVersionAlert. 1.0 is the installed version and 1.1 is
		// the answer to the earlier isNewVersionAvailable on the same SmcManager, so that check
		// has to come first.
		assertEquals("Current: 1.0\nLatest: 1.1", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void newerVersionOffersTheApkToTheInstaller() throws Exception {
		answer = "1.1";
		SmcManager smc = new SmcManager(app, "CloudStorageManager");
		assertTrue(smc.isNewVersionAvailable(url(server, "/version")));
		showUpgrade(smc, url(server, "/latest.apk"), new ArrayList<>()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The install Uri must read back as the body the server sent for /latest.apk.
		assertEquals("APK", new String(read(install.getData())));
	}

	@Test
	public void laterStopsVersionChecksForAWeek() throws Exception {
		answer = "1.1";
		SmcManager smc = new SmcManager(app, "CloudStorageManager");
		assertTrue(smc.isNewVersionAvailable(url(server, "/version")));
		List<Boolean> cancelled = new ArrayList<>();
		showUpgrade(smc, url(server, "/latest.apk"), cancelled).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Later reports the cancel with isMajor false for a plain 1.1 answer.
		assertEquals(List.of(false), cancelled);
		// A fresh SmcManager also skips the check, so the pause is kept in SharedPreferences, and
		// queries stays at the one earlier request.
		assertFalse(new SmcManager(app, "CloudStorageManager").isNewVersionAvailable(url(server, "/version")));
		assertEquals(1, queries.size());
		assertTrue(app.getSharedPreferences("SmcManagerSetting.dat", Context.MODE_PRIVATE).getLong("LastVersionCheckKey", 0)
				> System.currentTimeMillis() + 6L * 24 * 60 * 60 * 1000);
	}

	@Test
	public void versionsCompareLevelByLevelAsNumbers() throws Exception {
		SmcManager smc = new SmcManager(app, "CloudStorageManager");
		// Against the installed 1.0, an equal or older version is not new, while 1.1 and 1.0.1
		// are. 2.0 followed by ", major" still counts as newer, trailing zero levels count as
		// equal, and a non-numeric or HTML answer is not new.
		String[][] cases = {{"1.0", "false"}, {"0.9", "false"}, {"1.1", "true"}, {"2.0, major", "true"}, {"1.0.1", "true"},
				{"1.0.0", "false"}, {"1.x", "false"}, {"<html>9</html>", "false"}};
		for (String[] c : cases) {
			answer = c[0];
			assertEquals(c[0], Boolean.parseBoolean(c[1]), smc.isNewVersionAvailable(url(server, "/version")));
		}
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		// Compared as numbers 10 is above 9, so 1.10 is newer than 1.9, though it sorts lower as a
		// string.
		answer = "1.10";
		assertTrue(new SmcManager(app, "CloudStorageManager").isNewVersionAvailable(url(server, "/version")));
	}
}
