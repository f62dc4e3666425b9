/*
 * Static helpers convert a Bitmap to compressed bytes and back, and drain an InputStream into a
 * String or a byte array; file2Bytes reads a whole File but needs an instance. The stream helpers
 * read to the end, close the stream they were given, and only then rethrow a read failure. A
 * failure to close is printed and dropped.
 */
package com.priretec.vakalibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FormatConverter {


	/**
	 * Compresses in memory, and quality is passed through as given; lossless formats such as PNG
	 * ignore it.
	 */
	public static byte[] bitmap2data(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(format, quality, baos);
		return baos.toByteArray();
	}

	/**
	 * BitmapFactory returns null, not an exception, when the bytes are not a decodable image.
	 */
	public static Bitmap data2Bitmap(byte[] imageData, BitmapFactory.Options options) {
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
	}

	/**
	 * Decodes with the platform default charset and puts \n after every line, so "a\r\nb" comes
	 * back as "a\nb\n", and empty input as an empty string.
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader( is );
		BufferedReader reader = new BufferedReader( isr );
		StringBuilder sb = new StringBuilder();
		String line;
		IOException iOException = null;
		try {
			while((line = reader.readLine()) != null ){
				sb.append( line + "\n" );
			}
		} catch ( IOException e1 ) {
			e1.printStackTrace();
			iOException = e1;
		}
		try {
			is.close();
		} catch ( IOException e2 ) {
			e2.printStackTrace();
		}
		if ( iOException != null ) {
			throw iOException;
		}
		return sb.toString();
	}

	/**
	 * Copies one byte at a time; the finally block flushes and closes the buffered stream before
	 * the array is taken, so no bytes are left in its buffer.
	 */
	public static byte[] inputStream2Bytes(InputStream is) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(byteArrayOutputStream);
		int current;
		IOException iOException = null;
		try {
			while ((current = is.read()) != -1) {
				bos.write(current);
			}
		} catch ( IOException e1 ) {
			e1.printStackTrace();
			iOException = e1;
		} finally{
			if ( bos != null ) {
				try {
					bos.flush();
					bos.close();
				} catch ( IOException e2 ) {
					e2.printStackTrace();
				}
			}
		}
		try {
			is.close();
		} catch ( IOException e2 ) {
			e2.printStackTrace();
		}
		if ( iOException != null ) {
			throw iOException;
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Sizes the array from file.length() and loops because one read may return fewer bytes than
	 * asked: for a 10-byte file, reads of 4 and then 6 bring offset to 10 and end the loop. If the
	 * file ends early, offset stays short and an IOException is thrown.
	 */
	public byte[] file2Bytes( File file ) throws IOException {
		InputStream is = new FileInputStream(file);
		long length = file.length();
		if (length > Integer.MAX_VALUE) {
			is.close();
			throw new IOException("File length exceed Integer.MAX_VALUE");
		}
		byte[] bytes = new byte[(int)length];

		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		if (offset < bytes.length) {
			is.close();
			throw new IOException("Could not completely read file "+file.getName());
		}

		is.close();
		return bytes;
	}
}
