/*
 * Checks two helpers. FormatConverter's stream and file readers must close a failing stream and
 * pass its IOException on, and LogManager's two tag modes are checked as Robolectric's log shadow
 * records them.
 */
package com.priretec.vakalibrary;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void converterReadsStreamsAndFilesAndClosesOnFailure() throws Exception {
		// Text reading turns CRLF into LF and ends every line, the last one too, with a newline:
		// "one\r\ntwo" gives "one\ntwo\n".
		assertEquals("one\ntwo\n", FormatConverter.inputStream2String(new ByteArrayInputStream("one\r\ntwo".getBytes(StandardCharsets.UTF_8))));
		// The bytes come back unchanged, -1 included, so that value must not be taken for the end
		// of the stream.
		assertArrayEquals(new byte[] {0, 1, 2, -1}, FormatConverter.inputStream2Bytes(new ByteArrayInputStream(new byte[] {0, 1, 2, -1})));
		File file = File.createTempFile("convert", ".bin");
		Files.write(file.toPath(), new byte[9000]);
		assertEquals(9000, new FormatConverter().file2Bytes(file).length);

		boolean[] closed = {false};
		InputStream failing = new InputStream() {
			@Override public int read() throws IOException { throw new IOException("broken"); }
			@Override public void close() { closed[0] = true; }
		};
		try {
			FormatConverter.inputStream2Bytes(failing);
			fail("a read failure must reach the caller");
		} catch (IOException e) {
			assertEquals("broken", e.getMessage());
			assertTrue(closed[0]);
		}
	}

	@Test
	public void logTagModes() {
		LogManager.setLogTag("Cloud");
		LogManager.setLogTagType(LogManager.LogTagType.TAG);
		LogManager.i("Net", "up");
		assertEquals("up", ShadowLog.getLogsForTag("Net").get(0).msg);
		// In TEXT mode the message goes under the global tag with "[Net] " in front of it, so no
		// second entry appears under Net.
		LogManager.setLogTagType(LogManager.LogTagType.TEXT);
		LogManager.w("Net", "down");
		assertEquals("[Net] down", ShadowLog.getLogsForTag("Cloud").get(0).msg);
		assertEquals(1, ShadowLog.getLogsForTag("Net").size());
	}
}
