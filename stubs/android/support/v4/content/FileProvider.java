// Replacement for the Android support library v4 FileProvider (no served version has this member):
// getUriForFile gives a content:// Uri for the file under the given authority.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath(Uri.fromFile(file).getEncodedPath()).build();
	}
}
