/*
 * Robolectric tests that open the file and photo pickers from MainActivity, pick items by tapping
 * rows, ticking checkboxes and using select-all, and check the list the page reads afterwards.
 * Files are written under the emulated external storage, and media rows come from an in-test
 * provider registered for the media authority. Helpers imitate a user's gestures: a back tap that
 * confirms the dialog, a checkbox tick, and a down-then-up touch.
 */
package com.pelterel.cloudmanager_website;

import static com.pelterel.cloudmanager_website.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	private static File file(File dir, String name, int size, long modifiedSeconds) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		// Times are given in seconds and stored in milliseconds; 3000 becomes 3,000,000 ms.
		file.setLastModified(modifiedSeconds * 1000);
		return file;
	}

	private static void confirmBack(PickerActivity picker) {
		picker.findViewById(R.id.backButton).performClick();
		// The back tap with a selection shows a confirmation dialog; its positive button confirms.
		// idle then runs the work it posted.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Ticks or unticks the checkbox on a file's row. */
	private static void tick(AdapterView<?> list, String name) {
		// The row is built fresh with a null convertView, then its checkbox is clicked.
		list.getAdapter().getView(shown(list).indexOf(name), null, list).findViewById(R.id.itemCheckBox).performClick();
	}

	/** One tap on an area: its touch events down and up. */
	private static void touch(View area) {
		// Both events are sent because the back and select-all areas act on the up event.
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void filePickerListsFoldersThenNewestFilesAndHandsOverThePick() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		file(root, "old.txt", 3, 1000);
		file(root, "new.pdf", 5, 3000);
		file(root, "photo.jpg", 7, 4000);
		file(root, "clip.mp4", 7, 5000);
		File docs = new File(root, "Docs");
		file(docs, "a.doc", 11, 2000);
		file(docs, "b.xls", 13, 2500);
		// Docs is older than every file (500,000 ms against at least 1,000,000 ms) yet is listed
		// first, so folders come before files whatever their date.
		docs.setLastModified(500_000);

		MainActivity main = start();
		bridge(main).showOtherFilesPicker();
		FilePickerActivity picker = openPicker(main, FilePickerActivity.class);
		AdapterView<?> list = picker.findViewById(R.id.folderListView);
		assertEquals("Docs", shown(list).get(0));
		assertEquals(List.of("new.pdf", "old.txt"), shown(list).subList(shown(list).size() - 2, shown(list).size()));
		// The file picker leaves out images and videos.
		assertFalse(shown(list).contains("photo.jpg") || shown(list).contains("clip.mp4"));

		tap(list, "Docs");
		// With nothing picked in Docs, the back area returns to the list without a dialog.
		touch(picker.findViewById(R.id.fullBackArea));
		assertTrue(shown(list).contains("Docs"));

		// new.pdf is picked at the top level and must survive the change of folder.
		tick(list, "new.pdf");
		tap(list, "Docs");
		// b.xls (2500 s) comes before a.doc (2000 s): newest first.
		assertEquals(List.of("b.xls", "a.doc"), shown(list));
		CheckBox selectAll = picker.findViewById(R.id.selectAllCheckBox);
		tick(list, "b.xls");
		tick(list, "a.doc");
		assertTrue(selectAll.isChecked());
		tick(list, "a.doc");
		assertFalse(selectAll.isChecked());
		// Checking select-all by hand selects a.doc again, which appends it after b.xls in the
		// pick.
		selectAll.setChecked(true);
		// Picks in Docs exist, so going back needs the dialog.
		confirmBack(picker);
		assertTrue(shown(list).contains("new.pdf"));

		picker.findViewById(R.id.okButton).performClick();
		closePicker(main, picker);
		assertEquals("javascript:logic_aa_onFilePicked();", page(main));
		// The list follows pick order (new.pdf, b.xls, then the re-picked a.doc), and each size is
		// the file's byte count.
		assertEquals("[{\"size\":5,\"name\":\"new.pdf\"},{\"size\":13,\"name\":\"b.xls\"},{\"size\":11,\"name\":\"a.doc\"}]",
				bridge(main).getFileList());
	}

	@Test
	public void aPickerClosedWithoutOkTellsThePageNothing() {
		MainActivity main = start();
		bridge(main).showOtherFilesPicker();
		FilePickerActivity picker = openPicker(main, FilePickerActivity.class);
		// OK with nothing picked keeps the picker open. Cancel closes it with no callback, so the
		// page stays at the start URL.
		picker.findViewById(R.id.okButton).performClick();
		assertFalse(picker.isFinishing());
		picker.findViewById(R.id.cancelButton).performClick();
		closePicker(main, picker);
		assertEquals("https://csm.telco.example/html5/main.do", page(main));
	}

	/** The device's media store, which Android's media provider serves. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * These rows are static and shared across tests, so the test clears them first. Each row
		 * must follow the caller's projection order: id, path, date.
		 */
		static final List<Object[]> images = new ArrayList<>();
		static final List<Object[]> videos = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// A Uri path containing /video/ is served from videos; every other path is served from
			// images.
			for (Object[] row : uri.getPath().contains("/video/") ? videos : images) cursor.addRow(row);
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void photoPickerShowsFoldersOfMediaAndHandsOverThePick() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		MediaStoreProvider.images.clear();
		MediaStoreProvider.videos.clear();
		MediaStoreProvider.images.add(new Object[] {1, file(root, "DCIM/Camera/first.jpg", 10, 100).getPath(), 100});
		MediaStoreProvider.images.add(new Object[] {2, file(root, "DCIM/Camera/second.jpg", 20, 200).getPath(), 200});
		MediaStoreProvider.videos.add(new Object[] {3, file(root, "Movies/clip.mp4", 30, 300).getPath(), 300});
		// The provider is registered under the media authority that MediaStore Uris use, so the
		// picker's two queries reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

		MainActivity main = start();
		bridge(main).showPhotoPicker();
		PhotoPickerActivity picker = openPicker(main, PhotoPickerActivity.class);
		AdapterView<?> folders = picker.findViewById(R.id.folderListView);
		AdapterView<?> grid = picker.findViewById(R.id.imageGrid);
		// Camera comes first because image folders are added before video-only folders.
		assertEquals(List.of("Camera", "Movies"), shown(folders));

		tap(folders, "Camera");
		assertEquals("Camera", ((TextView) picker.findViewById(R.id.pickerTitle)).getText().toString());
		assertEquals(List.of("second.jpg", "first.jpg"), shown(grid));
		// The select-all area picks every file in Camera; tapping first.jpg then drops it, which
		// clears the box and leaves second.jpg picked.
		touch(picker.findViewById(R.id.fullSelectAllArea));
		tap(grid, "first.jpg");
		assertFalse(((CheckBox) picker.findViewById(R.id.selectAllCheckBox)).isChecked());
		confirmBack(picker);
		tap(folders, "Movies");
		tap(grid, "clip.mp4");

		picker.findViewById(R.id.okButton).performClick();
		closePicker(main, picker);
		assertEquals("javascript:logic_aa_onFilePicked();", page(main));
		// Only second.jpg (20 bytes) and clip.mp4 (30 bytes) remain, in pick order.
		assertEquals("[{\"size\":20,\"name\":\"second.jpg\"},{\"size\":30,\"name\":\"clip.mp4\"}]", bridge(main).getFileList());
	}
}
