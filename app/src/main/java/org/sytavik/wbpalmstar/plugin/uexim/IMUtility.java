/*
 * Static helpers for the IM plug-in: they read the current widget from a browser view, check
 * connectivity and whether the app is in the foreground, read the device's Android ID as a token,
 * delete or read files, and write downscaled JPEG thumbnails. The methods keep no shared state and
 * need no call order.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Helpers of the IM plug-in: network and app state, files and thumbnails.
 */
public class IMUtility {

	public static WWidgetData getWidgetData(EBrowserView view) {
		return view.getCurrentWidget();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity manager and no active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when none of this app's processes is in the foreground.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only a process named exactly after the package counts, and a null process list yields
		// true.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())
						&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The device's token sent with IM HTTP requests.
	 */
	public static String getSoftToken(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void deleteAllFiles(File file) {
		// listFiles gives null for a plain file, which ends the recursion; each directory is
		// emptied before its own delete, and delete results are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFiles(child);
			}
		}
		file.delete();
	}

	public static byte[] getFileBytes(File file) throws IOException {
		// The length is cast to int; if the stream ends early the loop stops and the unread tail
		// stays zero.
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		return bytes;
	}

	/**
	 * Writes a JPEG copy of the picture at sourcePath whose longer side is at most size pixels.
	 */
	public static void savePictureThumbnail(int size, String sourcePath, String targetPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, options);
		int sample = 1;
		// Doubles the sample while halving again still leaves the longer side at least size, e.g.
		// 4000x3000 with size 500 gives 2, 4, then 8, since 4000/16=250 stops it.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
		if (bitmap == null) {
			return;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Exact scaling after sampling, e.g. 1000x750 with size 500 becomes 500x375; Math.max
		// keeps each side at least 1.
		if (longer > size) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * size / longer),
					Math.max(1, bitmap.getHeight() * size / longer), true);
		}
		FileOutputStream out = null;
		try {
			// A failed write is only printed, so the caller gets no error.
			new File(targetPath).getParentFile().mkdirs();
			out = new FileOutputStream(targetPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
