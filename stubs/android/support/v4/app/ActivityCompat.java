// Replacement for the Android support library v4 ActivityCompat (no served version has these
// members): the two calls the app makes, handed on to the framework's own permission API.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	/**
	 * Unlike the support library, no API-level check: the framework call exists from API 23.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
