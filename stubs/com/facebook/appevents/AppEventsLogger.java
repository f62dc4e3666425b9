// Stand-in for Facebook's app events analytics service, which is not rebuilt here: activateApp
// lets the app's code run and sends nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

	public static void activateApp(Application application) {
	}
}
