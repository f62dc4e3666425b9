/*
 * A multipart HTTP request body that reports upload progress. writeTo wraps the destination stream
 * in a counting filter. Each write the parent entity makes passes through that filter, which adds
 * the written length to a running total and hands the listener that cumulative byte count, not the
 * size of the last chunk.
 */
package com.pelterel.cloudmanager_website;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public CustomMultiPartEntity(final HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter is made on each call, so every write of the entity counts from zero.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}
		
		/**
		 * Overriding the array form sends whole chunks straight to the wrapped stream, instead of
		 * FilterOutputStream's default of one write(int) per byte. The listener is called once per
		 * chunk. A null listener throws NullPointerException on the first write.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
	}
	
	public interface ProgressListener {
		void transferred(long num);
	}

}
