/*
 * Declares how the app's language is read, defaulted and set for a Context, and how strings are
 * looked up by resource id, either in the current language or in a given one.
 */
package com.priretec.vakalibrary;

import android.content.Context;

public interface AppLanguageInterface {

	public enum AppLanguage {
		Unknown,
		English,
		Chinese,
		Japanese
	}

	AppLanguage getAppLanguage(Context context);
	AppLanguage getDefaultLanguage(Context context);
	void setAppLanguage(AppLanguage lang, Context context);
	String getString(int id, Context context);
	String getString(int id, Context context, AppLanguage language);

}
