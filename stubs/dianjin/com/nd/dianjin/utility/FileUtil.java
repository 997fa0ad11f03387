// Stand-in for a helper of the DianJin SDK (not served): the file cache of downloaded images, one file per
// URL in the app's cache folder.
package com.nd.dianjin.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	public static File getFileFromCache(Context context, String url) {
		if (url == null) {
			return null;
		}
		return new File(new File(context.getCacheDir(), "dianjin"), Integer.toHexString(url.hashCode()));
	}

	public static File addFileToCache(Context context, String url) {
		File file = getFileFromCache(context, url);
		if (file == null) {
			return null;
		}
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			Log.e("FileUtil", "createNewFile", e);
		}
		return file;
	}
}
