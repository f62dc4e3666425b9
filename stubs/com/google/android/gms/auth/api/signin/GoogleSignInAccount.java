// Stand-in for Google Sign-In's account (sign-in service, not rebuilt): the email and server auth
// code that the sign-in screen's result carries.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String mEmail;
	private final String mServerAuthCode;

	public GoogleSignInAccount(String email, String serverAuthCode) {
		mEmail = email;
		mServerAuthCode = serverAuthCode;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getServerAuthCode() {
		return mServerAuthCode;
	}
}
