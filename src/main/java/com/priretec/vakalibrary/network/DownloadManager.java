/*
 * Fetches HTTP resources with Apache HttpClient and retries a failed request up to mMaxRetryTrial
 * more times. Each GET goes through requestGetInputStream, which keeps its client in mClient and
 * returns the live response body. The public GET methods read that body to the end and only then
 * call closeGetInputStream, since shutting the client down ends the stream. Because the client
 * sits in that field, one GET must be consumed and closed before the next starts on the same
 * instance. POST uses its own client on each call and shuts it down whether it returns or throws.
 */
package com.priretec.vakalibrary.network;

import com.priretec.vakalibrary.FormatConverter;
import com.priretec.vakalibrary.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class DownloadManager {

	/**
	 * Used for both the connect timeout and the socket timeout of GET only; POST keeps the client
	 * defaults.
	 */
	private final static int sGetStringTimeoutMillisec = 30000;
	/**
	 * With these on, every GET URL and every string response body is logged at warning level.
	 */
	private static final boolean sDebugPrintUrl2Log = true;
	private static final boolean sDebugPrintResponse2Log = true;
	private static final String sLogMethodName = "DownloadManager";

	private AbstractHttpClient mClient = null;
	private String mUserAgent = null;
	/**
	 * Extra attempts after the first one: 0 makes one attempt, and 2 makes up to three.
	 */
	private int mMaxRetryTrial = 0;
	/**
	 * Shared by GET and POST, and set to 0 both before and after each request's retry loop.
	 */
	private int mCurrentRetryTrial = 0;

	/**
	 * userAgent must not be null here or in setUserAgent, because new String(null) throws
	 * NullPointerException; the null checks further down matter only when an overload is given a
	 * null agent.
	 */
	public DownloadManager( String userAgent, int maxRetryTrial ){
		mUserAgent = new String( userAgent );
		mMaxRetryTrial =  maxRetryTrial;
	}

	public void setUserAgent( String userAgent ){
		mUserAgent = new String( userAgent );
	}

	public void setRetryCount( int retryCount ){
		mMaxRetryTrial = retryCount;
	}

	private DefaultHttpRequestRetryHandler createHttpRequestRetryHandler(final int maxRetryCount ){
		DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(maxRetryCount, false){
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				LogManager.w( sLogMethodName, "retryHandler called. [" + executionCount + "]" );
				boolean isRetry = super.retryRequest(exception, executionCount, context);
				if ( !isRetry ){
					return false;
				}

				try {
					Thread.sleep( 2000 );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			}
		};

		return retryHandler;
	}

	public String requestGetString( String remoteUrl ) throws ClientProtocolException, URISyntaxException, IOException{
		return requestGetString( remoteUrl, mUserAgent );
	}

	public String requestGetString( String remoteUrl, String userAgent ) throws URISyntaxException, ClientProtocolException, IOException{
		// Lines are joined with \n in the platform charset, and the client is shut down only after
		// the whole body has been read.
		String text = FormatConverter.inputStream2String( requestGetInputStream( remoteUrl, userAgent ) );
		if ( sDebugPrintResponse2Log ){
			LogManager.w( sLogMethodName, String.format("returned :-->%s<--", text) );
		}

		closeGetInputStream();
		return text;
	}

	/**
	 * Shuts down every connection of the GET client, which also ends any stream still open on it.
	 * It needs a prior GET: with mClient null it throws NullPointerException.
	 */
	private void closeGetInputStream(){
		mClient.getConnectionManager().shutdown();
		mClient = null;
	}

	public byte[] requestGetData( String remoteUrl ) throws URISyntaxException, ClientProtocolException, IOException{
		return requestGetData( remoteUrl, mUserAgent );
	}	

	public byte[] requestGetData( String remoteUrl, String userAgent ) throws URISyntaxException, ClientProtocolException, IOException{

		byte[] result = FormatConverter.inputStream2Bytes( requestGetInputStream( remoteUrl, userAgent ) );
		closeGetInputStream();
		return result;
	}

	/**
	 * Copies the body in 128-byte chunks and reports a read or write failure as false, while
	 * failures in making the request itself still throw. fo is closed on every path, so the caller
	 * must not write to it afterwards.
	 */
	public boolean requestGetFile( String remoteUrl, FileOutputStream fo ) throws ClientProtocolException, URISyntaxException, IOException{
		InputStream is = requestGetInputStream( remoteUrl, mUserAgent );
		boolean returnValue = true;
		try {
			int size = 128;
			byte[] buf = new byte[ size ];
			int numRead = 0;
			while( ( ( numRead = is.read( buf ) ) > 0 ) ){
				fo.write( buf, 0, numRead );
			}
			fo.flush();
		} catch ( FileNotFoundException e1 ) {
			e1.printStackTrace();
			returnValue = false;
		} catch ( IOException e2 ) {
			e2.printStackTrace();
			returnValue = false;
		} finally{
			try {
				is.close();
			} catch (IOException e3) {}
			try {
				fo.close();
			} catch (IOException e4) {}

			closeGetInputStream();
		}

		return returnValue;
	}

	/**
	 * Builds a new client on every call, with 30-second timeouts, and returns the live body
	 * stream, which can be read only until closeGetInputStream runs.
	 */
	private InputStream requestGetInputStream( String remoteUrl, String userAgent ) throws URISyntaxException, ClientProtocolException, IOException{
		if ( sDebugPrintUrl2Log ){
			LogManager.w( sLogMethodName, String.format( "GET: %s", remoteUrl) );
		}
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout( httpParams, sGetStringTimeoutMillisec);
		HttpConnectionParams.setSoTimeout(httpParams, sGetStringTimeoutMillisec);
		URI remoteUri = new URI( remoteUrl );

		// A new client is made on each GET, once the URL is known to be valid, and replaces any
		// earlier one, which must be closed first.
		mClient = new DefaultHttpClient(httpParams);

		HttpGet hg = new HttpGet( remoteUri );
		
		hg.getParams().setParameter( CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		// The agent is set both as a request parameter and as a header.
		if ( userAgent != null ){
			hg.getParams().setParameter( "user-agent", userAgent );
			hg.addHeader( "user-agent", userAgent );
		}

		HttpResponse response = null;
		mCurrentRetryTrial = 0;
		boolean isGetFinish = false;
		// With mMaxRetryTrial at 2, three failures in a row shut the client down and throw the
		// third exception; a success on any attempt leaves the loop.
		while( !isGetFinish ){
			try {
				response = mClient.execute( hg );
				isGetFinish = true;
			} catch ( ClientProtocolException e ) {
				if ( mCurrentRetryTrial < mMaxRetryTrial ) {
					mCurrentRetryTrial++;
					LogManager.w(sLogMethodName, String.format("Retry trial(CP) %d", mCurrentRetryTrial));
					continue;
				}
				else{
					mClient.getConnectionManager().shutdown();
					throw e;
				}
			} catch ( IOException e ) {
				if ( mCurrentRetryTrial < mMaxRetryTrial ) {
					mCurrentRetryTrial++;
					LogManager.w(sLogMethodName, String.format("Retry trial(IO) %d", mCurrentRetryTrial));
					continue;
				}
				else{
					mClient.getConnectionManager().shutdown();
					throw e;
				}
			}
		}
		mCurrentRetryTrial = 0;

		// The status is not checked, so the body of any response, such as an error page, comes
		// back as content.
		return response.getEntity().getContent();
	}

	public String requestPostString( String remoteUrl, String[][] queries ) throws DownloadManagerPostException, ClientProtocolException, IOException {
		return requestPostString( remoteUrl, queries, mUserAgent );
	}

	/**
	 * Each row of queries holds a name and a value, sent as a UTF-8 form. A null array sends an
	 * empty form, and a row shorter than two throws ArrayIndexOutOfBoundsException.
	 */
	public String requestPostString( String remoteUrl, String[][] queries, String userAgent ) throws DownloadManagerPostException, ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(remoteUrl);
		if ( userAgent != null ){
			post.getParams().setParameter( "user-agent", userAgent );
			post.addHeader( "user-agent", userAgent );
		}
		// This URL is logged whatever sDebugPrintUrl2Log holds.
		LogManager.w( sLogMethodName, remoteUrl );

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if ( queries != null ){
			for ( int i = 0; i < queries.length; i++ ){
				params.add( new BasicNameValuePair(queries[i][0], queries[i][1]));
			}
		}
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		HttpResponse response = null;
		boolean isPostFinish = false;
		mCurrentRetryTrial = 0;

		INITIAL_POST:
		while( !isPostFinish ){
			try {
				response = httpClient.execute( post );
				isPostFinish = true;
			} catch ( ClientProtocolException e ) {
				if ( mCurrentRetryTrial < mMaxRetryTrial ) {
					mCurrentRetryTrial++;
					LogManager.w(sLogMethodName, String.format("Retry trial(CP) %d", mCurrentRetryTrial));
					continue INITIAL_POST;
				}
				else{
					httpClient.getConnectionManager().shutdown();
					throw e;
				}
			} catch ( IOException e ) {
				if ( mCurrentRetryTrial < mMaxRetryTrial ) {
					mCurrentRetryTrial++;
					LogManager.w(sLogMethodName, String.format("Retry trial(IO) %d", mCurrentRetryTrial));
					continue INITIAL_POST;
				}
				else{
					httpClient.getConnectionManager().shutdown();
					throw e;
				}
			}
		}
		mCurrentRetryTrial = 0;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpEntity httpEntity = response.getEntity();
		// The body is read even for a non-200 reply; such a reply then throws
		// DownloadManagerPostException with its code, and the body is dropped.
		try {
			httpEntity.writeTo(baos);
		} catch ( IOException e ) {
			httpClient.getConnectionManager().shutdown();
			throw e;
		}

		if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK ){
			LogManager.e( sLogMethodName, String.format( "status error: %s", response.getStatusLine().toString() ) );
			httpClient.getConnectionManager().shutdown();
			throw new DownloadManagerPostException( response.getStatusLine().getStatusCode() );
		}
		// Decodes with the platform default charset.
		String result = baos.toString();

		if ( sDebugPrintResponse2Log ){
			LogManager.w( sLogMethodName, String.format("returned :-->%s<--", result) );
		}

		httpClient.getConnectionManager().shutdown();
		return result;
	}

}
