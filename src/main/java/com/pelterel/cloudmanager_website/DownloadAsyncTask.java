/*
 * Downloads one URL into a file on a background thread and reports progress, cancellation and the
 * result to an optional callback. connect opens the connection, the buffered input stream and the
 * file output stream. doInBackground then copies 5 KiB reads until end of stream and publishes a
 * percentage now and then. onPostExecute or onCancelled closes the streams, and the callback gets
 * 0 for success and -1 for failure.
 */
package com.pelterel.cloudmanager_website;

import android.os.AsyncTask;

import com.priretec.vakalibrary.LogManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAsyncTask extends AsyncTask<Void, Integer, Boolean> {
	
	private final String sTag = "DownloadAsyncTask";
	/**
	 * Both timeouts are in milliseconds, so 60 seconds each.
	 */
	private final int sTimeoutRead = 60000;
	private final int sTimeoutConnect = 60000;
	private AsyncTaskCallback mCallback = null;
	private String mUrlStr = null;
	private File mOutputFile = null;
	private byte[] mBuff = new byte[5*1024];
	private long mTotalByte = 0;
	private long mCurrentByte = 0;
	
	private URLConnection mConnection;
	private InputStream mIS;
	private BufferedInputStream mBIS;
	private FileOutputStream mFOS;
	
	public DownloadAsyncTask(AsyncTaskCallback callback, String urlStr, File outputFile) {
		mCallback = callback;
		mUrlStr = urlStr;
		mOutputFile = outputFile;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mCallback != null) mCallback.preExecute();
	}
	
	private void connect() throws IOException {
		mConnection = new URL(mUrlStr).openConnection();
		mConnection.setReadTimeout(sTimeoutRead);
		mConnection.setConnectTimeout(sTimeoutConnect);
		mIS = mConnection.getInputStream();
		mBIS = new BufferedInputStream(mIS, 5*1024);
		mFOS = new FileOutputStream(mOutputFile);
		// getContentLength returns -1 when the server gives no length, so the percentage then
		// stays 0.
		mTotalByte = mConnection.getContentLength();
		LogManager.d(sTag, "total bytes:"+mTotalByte);
		mCurrentByte = 0;
	}
	
	// Closes what connect opened; after a failed connect some streams are still null.
	private void close() throws IOException {
		if (mFOS != null) {
			mFOS.flush();
			mFOS.close();
		}
		if (mBIS != null) mBIS.close();
	}
	
	public int getLoadedBytePercent() {
		if (mTotalByte <= 0) return 0;
		// Integer math truncates. For example, 2048 of 8192 bytes gives 2048*100/8192 = 25.
		return (int) (mCurrentByte * 100 / mTotalByte);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		// A task cancelled before it starts returns without opening anything.
		if (isCancelled()) return false;
		
		try {
			connect();
		} catch (IOException e) {
			LogManager.d(sTag, "error on connect:"+e.toString());
			e.printStackTrace();
			// Streams that connect did open before it failed are closed later in onPostExecute,
			// and the callback gets -1.
			return false;
		}
		
		int count = 0;
		
		try {
			int byteCount = 0;
			while (  ( byteCount = mBIS.read(mBuff) ) != -1 ) {
				mFOS.write(mBuff, 0, byteCount);
				mCurrentByte += byteCount;
				
				// Post-increment makes the first read publish, then every fourth one: reads 1, 5,
				// 9 and so on.
				if ( count++ % 4 == 0 ) publishProgress(getLoadedBytePercent());
				// A cancelled loop still returns true, but onPostExecute is not called after
				// cancellation; onCancelled closes the streams then.
				if (isCancelled()) break;
				
			}	
		} catch (IOException e) {
			LogManager.d(sTag, "error on read file:"+e.toString());
			return false;
		}

		return true;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		try {
			close();
		} catch (IOException e) {
			LogManager.d(sTag, "error on cancelled:"+e.toString());
		}
		if (mCallback != null) mCallback.cancel();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mCallback != null) mCallback.progressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Streams are closed whether the download succeeded or failed.
		try {
			close();
		} catch (IOException e) {
			LogManager.d(sTag, "error on postExecute:"+e.toString());
		}
		if (result) {
			// The callback's integer carries the outcome: 0 means success and -1 means connect or
			// read failure.
			if (mCallback != null) mCallback.postExecute(0);
		} else {
			LogManager.d(sTag, "result: load error");
			if (mCallback != null) mCallback.postExecute(-1);
		}
	}
}
