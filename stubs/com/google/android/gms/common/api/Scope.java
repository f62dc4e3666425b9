// Stand-in for Google Sign-In's Scope (sign-in service, not rebuilt): the constructor the app calls.
package com.google.android.gms.common.api;

public class Scope {

	/**
	 * The URI is dropped, unlike the real Scope.
	 */
	public Scope(String scopeUri) {
	}
}
