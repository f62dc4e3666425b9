// Stand-in for Google Sign-In (sign-in service, not rebuilt; no real sign-in and no network). The
// sign-in screen answers with an Intent that carries the account as EXTRA_EMAIL and
// EXTRA_SERVER_AUTH_CODE; a result without them (the user cancelled) fails with status 12501.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
	public static final int SIGN_IN_CANCELLED = 12501;

	static GoogleSignInAccount sSignedInAccount = null;

	/**
	 * options is ignored here; the real client signs in as they specify.
	 */
	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data == null || data.getStringExtra(EXTRA_SERVER_AUTH_CODE) == null) {
			return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
		}
		sSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
		return new Task<GoogleSignInAccount>(sSignedInAccount, null);
	}
}
