// Stand-in for Google Sign-In's client (sign-in service, not rebuilt): the Intent that opens the
// sign-in screen, and sign-out, which forgets the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	private final Context mContext;

	GoogleSignInClient(Context context) {
		mContext = context;
	}

	public Intent getSignInIntent() {
		return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(mContext.getPackageName());
	}

	/**
	 * Unlike the real client, clears the account at once and returns an already finished task.
	 */
	public Task<Void> signOut() {
		GoogleSignIn.sSignedInAccount = null;
		return new Task<Void>(null, null);
	}
}
