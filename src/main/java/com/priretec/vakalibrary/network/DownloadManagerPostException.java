/*
 * Checked exception that requestPostString throws for a non-200 reply, carrying that reply's HTTP
 * status code.
 */
package com.priretec.vakalibrary.network;

import org.apache.http.HttpStatus;

public class DownloadManagerPostException extends Exception {

	private static final long serialVersionUID = 127160492259375901L;
	private int mHttpStatusCode = HttpStatus.SC_OK;
	
	public DownloadManagerPostException( int statusCode ){
		mHttpStatusCode = statusCode;
	}
	
	public int getHttpStatusCode(){
		return mHttpStatusCode;
	}
}
