package com.pelterel.cloudmanager_website;

import static com.pelterel.cloudmanager_website.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	private static String lastNotificationText() {
		List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
		return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void downloadSavesUnderAFreeNameAndTellsThePage() throws Exception {
		byte[] image = "png bytes".getBytes(StandardCharsets.UTF_8);
		HttpServer server = server(0, exchange -> reply(exchange, exchange.getRequestURI().getPath().equals("/f/pic.png") ? 200 : 404,
				exchange.getRequestURI().getPath().equals("/f/pic.png") ? image : new byte[0]));
		try {
			MainActivity main = start();
			File folder = new File(Environment.getExternalStorageDirectory(), "Download");
			for (String saved : new String[] {"pic.png", "pic(1).png"}) {
				webView(main).loadUrl("about:blank");
				bridge(main).download(url(server, "/f/pic.png"), "pic.png");
				waitFor(() -> "javascript:logic_aa_onDownloadSuccess();".equals(page(main)));
				assertArrayEquals(image, Files.readAllBytes(new File(folder, saved).toPath()));
				assertEquals(saved + " downloaded", lastNotificationText());
			}
			List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());

			bridge(main).download(url(server, "/f/gone.txt"), "gone.txt");
			waitFor(() -> "javascript:logic_aa_onDownloadFail();".equals(page(main)));
			assertEquals("gone.txt could not be downloaded", lastNotificationText());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void uploadThroughTheBridgeTellsThePageWhenTheServerCannotBeReached() throws Exception {
		MainActivity main = start();
		bridge(main).showOtherFilesPicker();
		PhotoPickerItem item = new PhotoPickerItem();
		item.setPath(Files.write(new File(Environment.getExternalStorageDirectory(), "a.txt").toPath(), new byte[3]).toString());
		ArrayList<PhotoPickerItem> picked = new ArrayList<>(List.of(item));
		((MainApplication) main.getApplication()).setPhotoItems(picked);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());

		bridge(main).clearUploadParams();
		bridge(main).addUploadParams("folderId", "42");
		bridge(main).upload();
		waitFor(() -> "javascript:logic_aa_onUploadFail();".equals(page(main)));
	}

	@Test
	public void uploadPostsFieldsAndFilesAsOneMultipartRequest() throws Exception {
		List<String> bodies = new ArrayList<>();
		HttpServer server = server(0, exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(exchange, exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, new byte[0]);
		});
		try {
			UploadData data = new UploadData();
			data.addParam("folderId", "42");
			for (String name : new String[] {"a.txt", "b.txt"}) {
				PhotoPickerItem item = new PhotoPickerItem();
				item.setPath(Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(),
						("content of " + name).getBytes(StandardCharsets.UTF_8)).toString());
				data.addPhotoItem(item);
			}
			List<Integer> results = new ArrayList<>();
			AsyncTaskCallback callback = new AsyncTaskCallback() {
				@Override public void preExecute() {}
				@Override public void cancel() {}
				@Override public void progressUpdate(int i) {}
				@Override public void postExecute(Integer result) { results.add(result); }
			};
			data.api = url(server, "/ok");
			new UploadAsyncTask(callback).execute(data);
			waitFor(() -> results.size() == 1);
			assertEquals(0, (int) results.get(0));
			String body = bodies.get(0);
			assertTrue(body.matches("(?s).*name=\"folderId\".*\r\n\r\n42\r\n.*"));
			assertTrue(body.matches("(?s).*name=\"fileContent\\[0\\]\"; filename=\"a.txt\".*\r\n\r\ncontent of a.txt\r\n.*"));
			assertTrue(body.matches("(?s).*name=\"fileContentName\\[1\\]\".*\r\n\r\nb.txt\r\n.*"));

			data.api = url(server, "/fail");
			new UploadAsyncTask(callback).execute(data);
			waitFor(() -> results.size() == 2);
			assertEquals(-1, (int) results.get(1));
		} finally {
			server.stop(0);
		}
	}
}
