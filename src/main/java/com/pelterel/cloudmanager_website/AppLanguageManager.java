/*
 * Turns string-array resources into localized strings, where index 0 of each array is English and
 * index 1 is Chinese. A language can be set on the instance; until then it is Unknown, and the
 * one-language getString uses the device-locale default instead.
 */
package com.pelterel.cloudmanager_website;

import android.content.Context;

import com.priretec.vakalibrary.AppLanguageInterface;

import java.util.Locale;

public class AppLanguageManager implements AppLanguageInterface {
	private AppLanguage mAppLanguage = AppLanguage.Unknown;

	@Override
	public AppLanguage getDefaultLanguage(Context context) {
		// Locale.equals compares language, country and variant, so only plain zh, zh_TW and zh_CN
		// match; a locale such as zh_HK gives English.
		if (Locale.getDefault().equals(Locale.CHINESE) || Locale.getDefault().equals(Locale.TAIWAN)
				|| Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE) || Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
			return AppLanguage.Chinese;
		}
		return AppLanguage.English;
	}

	@Override
	public AppLanguage getAppLanguage(Context context) {
		return mAppLanguage;
	}

	@Override
	public void setAppLanguage(AppLanguage language, Context context) {
		mAppLanguage = language;
	}

	@Override
	public String getString(int resourceId, Context context) {
		AppLanguage language = mAppLanguage;
		if (language == AppLanguage.Unknown) language = getDefaultLanguage(context);
		return getString(resourceId, context, language);
	}

	@Override
	public String getString(int resourceId, Context context, AppLanguage language) {
		String[] strs = context.getResources().getStringArray(resourceId);
		int index = 0;
		// Any language other than Chinese reads index 0, including Unknown passed in directly.
		if (language == AppLanguage.English) index = 0;
		else if (language == AppLanguage.Chinese) index = 1;
		return strs[index];
	}
}
