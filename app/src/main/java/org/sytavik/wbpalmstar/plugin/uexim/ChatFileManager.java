package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * The folder of the chat files (images, voices, files and their thumbnails), by default under the
 * app's files, or where setIMCachePath put it.
 */
public class ChatFileManager {

	private static ChatFileManager instance;
	private String chatPath;

	private ChatFileManager(Context context) {
		chatPath = new File(context.getApplicationContext().getFilesDir(), "uexIM").getAbsolutePath();
		reSet();
	}

	public static synchronized ChatFileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ChatFileManager(context);
		}
		return instance;
	}

	public void setCacheDirPath(String path) {
		chatPath = path;
		reSet();
	}

	/**
	 * Makes the folders again, for instance after the cache was deleted.
	 */
	public void reSet() {
		new File(getChatThumbnailPicPath()).mkdirs();
	}

	public String getChatPath() {
		return chatPath;
	}

	public File getChatFolder() {
		return new File(chatPath);
	}

	public String getChatThumbnailPicPath() {
		return chatPath + File.separator + "ThumbnailPic";
	}

	public String getUUString() {
		return UUID.randomUUID().toString();
	}

	public File createRandomPhotoFile() {
		return new File(chatPath, getUUString() + ".jpg");
	}

	public File createRandomLocationFile(double longitude, double latitude) {
		return new File(chatPath, getUUString() + "_" + longitude + "_" + latitude + ".jpg");
	}

	public File createRandomVoiceFile(int time) {
		return new File(chatPath, getUUString() + "_" + time + ".amr");
	}

	public File createSpecificateFile(String fileName) {
		return new File(chatPath, fileName);
	}

	public File createThumbnailPicFile(String fileName) {
		return new File(getChatThumbnailPicPath(), fileName);
	}
}
