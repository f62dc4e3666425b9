package com.pelterel.cloudmanager_website;

import static com.pelterel.cloudmanager_website.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	/** The app's notification that shows this text. */
	private static Notification notification(String text) {
		for (Notification shown : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
			// Matches on EXTRA_TEXT, the text a notification was given as its content text, so a
			// text such as "pic.png downloaded" picks out one notification among all the app has
			// posted.
			if (text.equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) return shown;
		}
		// Failing here fails the test, so a bare call such as the one for gone.txt serves as an
		// assertion that the notification exists.
		throw new AssertionError("no notification shows " + text);
	}

	/** Whether this process still holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		// The links under /proc/self/fd point at resolved absolute paths, so the file is made
		// canonical first; a relative or linked path would otherwise never compare equal. This
		// works only where /proc exists, as on Linux.
		Path path = file.getCanonicalFile().toPath();
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException closedMeanwhile) {
					return false;
				}
			});
		}
	}

	@Test
	public void downloadSavesUnderAFreeNameAndTellsThePage() throws Exception {
		byte[] image = "png bytes".getBytes(StandardCharsets.UTF_8);
		HttpServer server = server(0, exchange -> {
			if (exchange.getRequestURI().getPath().equals("/f/cut.bin")) {
				// A length of 0 makes HttpServer send a chunked body of open length, so throwing
				// before the final chunk leaves the client with a stream that breaks after the
				// image bytes.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(image);
				exchange.getResponseBody().flush();
				throw new IOException("the connection breaks off"); // the body's end never comes
			}
			// Only /f/pic.png gets the image with 200; any other path, such as /f/gone.txt, gets
			// 404 with an empty body.
			reply(exchange, exchange.getRequestURI().getPath().equals("/f/pic.png") ? 200 : 404,
					exchange.getRequestURI().getPath().equals("/f/pic.png") ? image : new byte[0]);
		});
		try {
			MainActivity main = start();
			File folder = new File(Environment.getExternalStorageDirectory(), "Download");
			// Two downloads under the same name: the first lands as pic.png, and the second finds
			// that name taken and must land as pic(1).png, each with its own notification.
			for (String saved : new String[] {"pic.png", "pic(1).png"}) {
				// Resetting the page before each round keeps the wait from matching the success
				// callback left by the round before.
				webView(main).loadUrl("about:blank");
				bridge(main).download(url(server, "/f/pic.png"), "pic.png");
				waitFor(() -> "javascript:logic_aa_onDownloadSuccess();".equals(page(main)));
				assertArrayEquals(image, Files.readAllBytes(new File(folder, saved).toPath()));
				// The notification's content intent must point at data that reads back as the
				// saved image.
				assertArrayEquals(image, read(shadowOf(notification(saved + " downloaded").contentIntent).getSavedIntent().getData()));
			}
			List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			// The newest broadcast must be a media scanner scan request.
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());

			// No reset is needed here, since the page last got the success callback, which differs
			// from the fail callback awaited next.
			bridge(main).download(url(server, "/f/cut.bin"), "cut.bin");
			waitFor(() -> "javascript:logic_aa_onDownloadFail();".equals(page(main)));
			// After a broken transfer, the partly written file must no longer be held open by this
			// process.
			assertFalse(isOpen(new File(folder, "cut.bin")));

			// This reset matters: without it, the fail callback left by cut.bin would satisfy the
			// next wait at once.
			webView(main).loadUrl("about:blank");
			bridge(main).download(url(server, "/f/gone.txt"), "gone.txt");
			waitFor(() -> "javascript:logic_aa_onDownloadFail();".equals(page(main)));
			notification("gone.txt could not be downloaded");
		} finally {
			server.stop(0);
		}
	}

	/** The upload API's server: https on 127.0.0.1:443, with the certificate the app trusts in the tests. */
	private static HttpsServer uploadServer(HttpHandler handler) throws Exception {
		// The test trust store doubles as the server's key store, so the PKCS12 file it names must
		// also hold the private key; the server then shows the very certificate the app's client
		// trusts.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
		keyManagers.init(keys, password);
		// Asks for the Conscrypt provider by name, so this throws NoSuchProviderException unless
		// Conscrypt is installed.
		SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
		// Null trust managers and a null random source take the defaults, and the server asks no
		// certificate of the client.
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", handler);
		server.start();
		return server;
	}

	@Test
	public void uploadPostsTheFieldsAndPickedFilesToTheUploadApi() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "a.txt").toPath(), "content of a.txt".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "b.csv").toPath(), "x,y".getBytes(StandardCharsets.UTF_8));
		List<String> bodies = new ArrayList<>();
		// A one-element array lets the test change the reply status after the handler lambda has
		// captured it.
		int[] status = {200};
		HttpsServer server = uploadServer(exchange -> {
			// Each request adds one entry of its path, a newline and the raw body, so the list's
			// size counts the posts.
			bodies.add(exchange.getRequestURI().getPath() + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(exchange, status[0], new byte[0]);
		});
		try {
			MainActivity main = start();
			bridge(main).showOtherFilesPicker();
			FilePickerActivity picker = openPicker(main, FilePickerActivity.class);
			// The pick order fixes the indices used in the part names checked below: a.txt is 0
			// and b.csv is 1.
			tap(picker.findViewById(R.id.folderListView), "a.txt");
			tap(picker.findViewById(R.id.folderListView), "b.csv");
			picker.findViewById(R.id.okButton).performClick();
			closePicker(main, picker);

			bridge(main).upload(); // a page with no form fields
			waitFor(() -> "javascript:logic_aa_onUploadComplete();".equals(page(main)));
			assertTrue(bodies.get(0).contains("content of a.txt") && !bodies.get(0).contains("folderId"));

			webView(main).loadUrl("about:blank");
			bridge(main).clearUploadParams();
			// The fields appear in the body in the order they were added, folderId before token,
			// which the first regex below relies on.
			bridge(main).addUploadParams("folderId", "77");
			bridge(main).addUploadParams("token", "tok-abc");
			bridge(main).upload();
			waitFor(() -> "javascript:logic_aa_onUploadComplete();".equals(page(main)));
			assertEquals(2, bodies.size());
			String body = bodies.get(1);
			assertTrue(body.startsWith("/api/upload.do\n"));
			// (?s) lets . cross line breaks. Each part is its headers, a blank CRLF line, the
			// value and a CRLF, so this checks the value 77 and then the value tok-abc.
			assertTrue(body.matches("(?s).*name=\"folderId\".*\r\n\r\n77\r\n.*name=\"token\".*\r\n\r\ntok-abc\r\n.*"));
			// Each picked file gives two parts that share an index: fileContent[i] carries the
			// file name and the bytes, and fileContentName[i] carries the name as plain text.
			assertTrue(body.matches("(?s).*name=\"fileContent\\[0\\]\"; filename=\"a.txt\".*\r\n\r\ncontent of a.txt\r\n.*"));
			assertTrue(body.matches("(?s).*name=\"fileContentName\\[0\\]\".*\r\n\r\na.txt\r\n.*"));
			assertTrue(body.matches("(?s).*name=\"fileContent\\[1\\]\"; filename=\"b.csv\".*\r\n\r\nx,y\r\n.*"));
			assertTrue(body.matches("(?s).*name=\"fileContentName\\[1\\]\".*\r\n\r\nb.csv\r\n.*"));

			// A 500 reply must reach the page as the fail callback after a single request, with no
			// retry. No reset is needed, because the page last got the complete callback.
			status[0] = 500;
			bridge(main).upload();
			waitFor(() -> "javascript:logic_aa_onUploadFail();".equals(page(main)));
			assertEquals(3, bodies.size());

			bridge(main).showOtherFilesPicker(); // closed without a pick, then only the fields go
			picker = openPicker(main, FilePickerActivity.class);
			// Cancel picks nothing, and the next post must then leave out the two files picked
			// earlier.
			picker.findViewById(R.id.cancelButton).performClick();
			closePicker(main, picker);
			bridge(main).addUploadParams("folderId", "78");
			status[0] = 200;
			bridge(main).upload();
			waitFor(() -> "javascript:logic_aa_onUploadComplete();".equals(page(main)));
			// The fourth body carries the new folderId value but no file part at all.
			assertTrue(bodies.get(3).contains("78") && !bodies.get(3).contains("fileContent"));
		} finally {
			server.stop(0);
		}
	}
}
