/*
 * Robolectric unit tests of rules that stand on their own: the fallback of AppLanguageManager
 * strings, how PhotoPickerItem derives names, its folder and its size from a path, and the running
 * byte counts that CustomMultiPartEntity reports while writing.
 */
package com.pelterel.cloudmanager_website;

import static org.junit.Assert.*;

import android.app.Application;

import com.priretec.vakalibrary.AppLanguageInterface.AppLanguage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void languageFallsBackToEnglish() {
		Application app = RuntimeEnvironment.getApplication();
		Locale device = Locale.getDefault();
		try {
			AppLanguageManager manager = new AppLanguageManager();
			// zh-HK gets English while zh-TW gets Traditional Chinese. A language passed
			// explicitly (Japanese here) also comes back as English.
			Locale.setDefault(new Locale("zh", "HK"));
			assertEquals("OK", manager.getString(R.array.word_button_ok, app));
			Locale.setDefault(Locale.TAIWAN);
			assertEquals("確定", manager.getString(R.array.word_button_ok, app));
			assertEquals("OK", manager.getString(R.array.word_button_ok, app, AppLanguage.Japanese));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void pickerItemDerivesNamesFolderAndSizeFromItsPath() throws Exception {
		PhotoPickerItem photo = new PhotoPickerItem();
		// Only the last extension is dropped: trip.2024.jpg gives the name trip.2024 and the
		// parent folder Camera.
		photo.setPath("/sdcard/DCIM/Camera/trip.2024.jpg");
		assertEquals("trip.2024", photo.getName());
		assertEquals("trip.2024.jpg", photo.getNameWithExtension());
		assertEquals("/sdcard/DCIM/Camera", photo.getParentPath());
		assertEquals("Camera", photo.getParentName());

		PhotoPickerItem folder = new PhotoPickerItem();
		folder.setDirectory(true);
		// A directory keeps its dots in its name, and a file with no dot keeps its whole name.
		folder.setPath("/sdcard/My.Folder");
		assertEquals("My.Folder", folder.getName());
		PhotoPickerItem plain = new PhotoPickerItem();
		plain.setPath("/sdcard/My.Folder/README");
		assertEquals("README", plain.getName());

		PhotoPickerItem file = new PhotoPickerItem();
		// An item with no path reports size 0; after setPath, the size is the file's length (42).
		assertEquals(0, file.getFileSize());
		File data = File.createTempFile("item", ".bin");
		Files.write(data.toPath(), new byte[42]);
		file.setPath(data.getPath());
		assertEquals(42, file.getFileSize());
	}

	@Test
	public void multipartEntityCountsTheBytesOfEachWrite() throws Exception {
		List<Long> counts = new ArrayList<>();
		// The listener receives the running byte total after each write.
		CustomMultiPartEntity entity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, counts::add);
		entity.addPart("field", new StringBody("value"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		int first = counts.size();
		// The last total equals the bytes written, which also equals getContentLength.
		assertEquals(out.size(), (long) counts.get(first - 1));
		assertEquals(entity.getContentLength(), out.size());
		// Within one write the totals strictly increase.
		for (int i = 1; i < first; i++) assertTrue(counts.get(i) > counts.get(i - 1));

		// A second write counts from zero again: its first total is below the previous final
		// total, and it ends at the same size.
		entity.writeTo(new ByteArrayOutputStream());
		assertTrue(counts.get(first) < counts.get(first - 1));
		assertEquals(out.size(), (long) counts.get(counts.size() - 1));
	}
}
