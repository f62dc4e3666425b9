/*
 * Tests the network package against Robolectric's connectivity shadows and local servers.
 * NetworkManager must tell its listeners only of settled, real changes of the mobile connection,
 * and must cope with a listener that leaves while it is being called. DownloadManager must return
 * a GET body as text, as bytes or written to a file, sending its user agent every time. It must
 * retry POSTs whose connection drops, throw DownloadManagerPostException with the status on an
 * error reply, and let go of the connection after that reply.
 */
package com.priretec.vakalibrary.network;

import static com.pelterel.cloudmanager_website.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Replaces the mobile network's info with the given detailed and simple state, then broadcasts
	 * the connectivity change so that the manager reads it.
	 */
	private void mobile(NetworkInfo.DetailedState state, NetworkInfo.State simple) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, simple));
		app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void listenersHearOnlySettledChanges() {
		// With no Wi-Fi info at all, only the mobile state set below decides each status, so Wi-Fi
		// is reported off.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		NetworkManager manager = new NetworkManager(app);
		List<NetworkStatus> heard = new ArrayList<>();
		NetworkStatusChangeListener listener = heard::add;
		manager.addNetworkStatusChangeListener(listener);

		// A connection still being set up is not reported.
		mobile(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING);
		assertEquals(0, heard.size());
		mobile(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		assertEquals(1, heard.size());
		assertTrue(heard.get(0).isMobileOn() && heard.get(0).isNetworkOn() && !heard.get(0).isWifiOn());
		// The same CONNECTED state a second time is no change, so nothing new is heard.
		mobile(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		assertEquals(1, heard.size());
		mobile(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		assertEquals(2, heard.size());
		assertFalse(heard.get(1).isNetworkOn());

		manager.removeNetworkStatusChangeListener(listener);
		mobile(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		assertEquals(2, heard.size());

		manager.addNetworkStatusChangeListener(listener);
		manager.addNetworkStatusChangeListener(new NetworkStatusChangeListener() {
			@Override
			public void onNetworkStatusChanged(NetworkStatus status) {
				manager.removeNetworkStatusChangeListener(this); // leaves from within its callback
			}
		});
		// The state set while no listener was added does not count as the last one seen. Both
		// changes here reach the first listener, raising heard from 2 to 4, and the second
		// listener removing itself mid-callback stops neither of them.
		mobile(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		mobile(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		assertEquals(4, heard.size());
	}

	@Test
	public void getReturnsTheBodyAsTextBytesOrFile() throws Exception {
		List<String> agents = new ArrayList<>();
		HttpServer server = server(0, exchange -> {
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			reply(exchange, 200, "line one\r\nline two".getBytes(StandardCharsets.UTF_8));
		});
		try {
			DownloadManager manager = new DownloadManager("App/Android/1.0", 0);
			// In text form CRLF becomes LF and a final newline is added, as FormatConverter does;
			// the byte and file forms keep the body as it was sent.
			assertEquals("line one\nline two\n", manager.requestGetString(url(server, "/text")));
			assertEquals("line one\r\nline two", new String(manager.requestGetData(url(server, "/data")), StandardCharsets.UTF_8));
			File file = new File(app.getCacheDir(), "got.txt");
			assertTrue(manager.requestGetFile(url(server, "/file"), new FileOutputStream(file)));
			assertEquals("line one\r\nline two", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			assertEquals(List.of("App/Android/1.0", "App/Android/1.0", "App/Android/1.0"), agents);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void postRetriesDroppedRequestsAndThrowsOnAnErrorStatus() throws Exception {
		// The HTTP client itself sends a request up to 4 times while the server drops the
		// connection with no answer; each of DownloadManager's retries is one more such round.
		List<String> bodies = new ArrayList<>();
		// Counts the drops still to come on /drop; the && below decrements it only for that path.
		int[] drops = {5};
		HttpServer server = server(0, exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (exchange.getRequestURI().getPath().equals("/drop") && drops[0]-- > 0) {
				exchange.close(); // no answer: the connection is dropped
			} else {
				reply(exchange, exchange.getRequestURI().getPath().equals("/error") ? 500 : 200, "done".getBytes());
			}
		});
		try {
			String[][] form = {{"app", "Cloud Storage"}, {"os", "android"}, {"name", "雲端"}};
			// With 1 retry and 5 drops, the first round's 4 sends are all dropped. The retry
			// round's first send takes the fifth drop and its second send is answered, which gives
			// 6 bodies and "done".
			assertEquals("done", new DownloadManager("App", 1).requestPostString(url(server, "/drop"), form));
			assertEquals(6, bodies.size());
			// The form is URL-encoded in array order: a space becomes + and non-ASCII text is sent
			// as percent-encoded UTF-8 bytes.
			assertEquals("app=Cloud+Storage&os=android&name=%E9%9B%B2%E7%AB%AF", bodies.get(5));
			drops[0] = 5;
			try {
				new DownloadManager("App", 0).requestPostString(url(server, "/drop"), form);
				fail("a dropped request with no retries left must throw");
			} catch (IOException expected) {
			}
			// With no retries, one round of 4 dropped sends ends in IOException, so 6 + 4 = 10
			// bodies.
			assertEquals(10, bodies.size());
			try {
				new DownloadManager("App", 2).requestPostString(url(server, "/error"), form);
				fail("status 500 must throw");
			} catch (DownloadManagerPostException e) {
				assertEquals(500, e.getHttpStatusCode());
			}
			// An error status is not retried, even with 2 retries left: one more body, making 11.
			assertEquals(11, bodies.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void postLetsGoOfTheConnectionAfterAnErrorStatus() throws Exception {
		// A bare socket server, answered by hand, lets the test see when the client closes its end
		// of the connection.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Future<Boolean> closedByClient = Executors.newSingleThreadExecutor().submit(() -> {
				try (Socket client = socket.accept()) {
					client.setSoTimeout(5000);
					client.getInputStream().read(new byte[8192]);
					client.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
					// This loop ends only when the client closes its socket. If the socket stays
					// open, the 5 second timeout ends the wait and the result is false.
					while (client.getInputStream().read() != -1) {
					}
					return true;
				} catch (SocketTimeoutException stillOpen) {
					return false;
				}
			});
			try {
				new DownloadManager("App", 0).requestPostString("http://127.0.0.1:" + socket.getLocalPort() + "/report", new String[][] {{"os", "android"}});
				fail("status 404 must throw");
			} catch (DownloadManagerPostException e) {
				assertEquals(404, e.getHttpStatusCode());
			}
			// Waits for the socket thread; true means DownloadManager let go of the connection
			// after the 404.
			assertTrue(closedByClient.get());
		}
	}
}
