// Stand-in for Google Sign-In's options (sign-in service, not rebuilt): the builder calls the app
// makes; no real sign-in reads them.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {

		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		/**
		 * Every requested option is ignored, unlike the real builder.
		 */
		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
