// Stand-in for Google Play services' ApiException (sign-in service, not rebuilt): a failure with
// its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int mStatusCode;

	public ApiException(int statusCode) {
		super("status " + statusCode);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
