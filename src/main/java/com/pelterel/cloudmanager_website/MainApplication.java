package com.pelterel.cloudmanager_website;

import android.app.Application;

import java.util.ArrayList;

/**
 * Holds what the activities share: the one language manager of the app, and the items a picker
 * hands over to MainActivity.
 */
public class MainApplication extends Application {
	/**
	 * Created with the application, so every activity that asks for the manager gets this same
	 * instance.
	 */
	private AppLanguageManager mLanguageManager = new AppLanguageManager();
	private ArrayList<PhotoPickerItem> mPhotoItems = null;
	
	public AppLanguageManager getLanguageManager() {
		return mLanguageManager;
	}
	
	public void setPhotoItems(ArrayList<PhotoPickerItem> items) {
		mPhotoItems = items;
	}
	
	/**
	 * Hands the picked items over once; a picker closed without OK leaves null.
	 */
	public ArrayList<PhotoPickerItem> popPhotoItems() {
		ArrayList<PhotoPickerItem> items = mPhotoItems;
		// Cleared on reading, so a later picker closed without OK can't hand these items over a
		// second time.
		mPhotoItems = null;
		return items;
	}
}
