/*
 * Uploads one UploadData as a multipart POST to data.api on a background thread and reports to an
 * optional AsyncTaskCallback. Text params go in first, then each photo item adds a binary file
 * part and a name part that share an index. The entity's total length is read before sending, so
 * progress callbacks can turn bytes written into a percentage. The result is 0 for an HTTP 200
 * response and -1 for any other status or a caught protocol or I/O error, and the callback's
 * preExecute, progressUpdate, postExecute and cancel hooks run from the matching AsyncTask
 * lifecycle methods.
 */
package com.pelterel.cloudmanager_website;

import android.os.AsyncTask;

import com.priretec.vakalibrary.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadAsyncTask extends AsyncTask<UploadData,  Integer, Integer> {
	
	public UploadAsyncTask(AsyncTaskCallback callback){
		mCallback = callback;
	}
	
	private AsyncTaskCallback mCallback = null;
	private final static String sContentTypeBinary = "application/octet-stream";
	/**
	 * Set in doInBackground from the finished entity; the progress listener divides by it.
	 */
	private long mTotalSize = 0;
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(mCallback!=null){
			mCallback.preExecute();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if(mCallback!=null){
			mCallback.progressUpdate(values[0]);
		}
	}
	
	@Override
	protected Integer doInBackground(UploadData... params) {
		try {
			// Only the first UploadData argument is used; any further ones are ignored.
			UploadData data = params[0];
			CustomMultiPartEntity entity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                	// Bytes written so far as a percent of the total, so 512 of 2048 bytes gives
                	// 25.
                	publishProgress((int) ((num / (float) mTotalSize)  * 100));
                }
            });
			// Params stay null until addParam is first called, and photo items until they are set;
			// a missing list adds no parts.
			if (data.getParams() != null) for (String[] s : data.getParams()) {
				LogManager.w("uploadTask", "param:"+s[0]+":"+s[1]);
				entity.addPart(s[0], new StringBody(s[1], Charset.defaultCharset()));
			}
			int index = 0;
			if (data.getPhotoItems() != null) for (PhotoPickerItem photoItem : data.getPhotoItems()) {
				LogManager.w("uploadTask", "files:"+photoItem.getNameWithExtension());
				File file = new File(photoItem.getPath());
				FileBody fileBody = new FileBody(file, sContentTypeBinary);
				// Both parts of one file share the index, e.g. fileContent[0] and
				// fileContentName[0] for the first item.
				entity.addPart("fileContent["+index+"]", fileBody);
				entity.addPart("fileContentName["+index+"]", new StringBody(photoItem.getNameWithExtension(), Charset.defaultCharset()));
				index ++;
			}
			mTotalSize = entity.getContentLength();
			
			LogManager.w("uploadTask", "total size:"+mTotalSize);
			
			HttpPost httppost = new HttpPost(data.api); //server
            httppost.setEntity(entity);
            HttpClient client = new DefaultHttpClient();
            StatusLine statusLine = getResponseStatusLine(client, httppost);
            LogManager.w("uploadTask", "result:"+statusLine.getStatusCode());
            // Any status other than 200, including other 2xx codes, counts as failure.
            if(statusLine.getStatusCode()!=HttpStatus.SC_OK){
            	return -1;
            }
		} 
		catch (ClientProtocolException e) {
			LogManager.e("uploadTask", "ERR", e);
			return -1;
		} 
		catch (FileNotFoundException e) {
			LogManager.e("uploadTask", "ERR:"+e.getMessage(), e);
			return -1;
		}  
		catch (IOException e) {
			LogManager.e("uploadTask", "ERR", e);
			return -1;
		}
		return 0;
	}
	
	private StatusLine getResponseStatusLine(HttpClient client, HttpRequestBase request) throws ClientProtocolException, IOException {
        StatusLine res = null;
        try {
            HttpResponse response = client.execute(request);
            res = response.getStatusLine();
        } finally {
            // Shutting down in finally releases this call's client connections whether execute
            // returns or throws, and exceptions still reach the catches in doInBackground.
            client.getConnectionManager().shutdown();
        }
        return res;
    }
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(mCallback!=null){
			mCallback.cancel();
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if(mCallback!=null){
			mCallback.postExecute(result);
		}
	}

}
