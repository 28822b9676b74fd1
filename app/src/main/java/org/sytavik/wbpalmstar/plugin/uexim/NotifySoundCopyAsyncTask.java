/*
 * Copies a notification sound into a NotifySound folder in app storage and records the copy's path
 * in the "xmpp_info" SharedPreferences under "notify_customSound". The source in params[0] is read
 * from the file system when it starts with "/", and from the app's assets otherwise. The work runs
 * in doInBackground, whose Boolean result reports success; the pre- and post-execute hooks do
 * nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class NotifySoundCopyAsyncTask extends AsyncTask<Object,Integer,Boolean> {

	private static final String NOTIFY_SOUND_FOLDER = "NotifySound";
	private Context mContext;
	
	public NotifySoundCopyAsyncTask(Context context){
		this.mContext=context;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(final Object... params) {
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		File destFile = null;
		// params[0] must be present and non-null. The file name keeps its leading slash, so
		// "/sdcard/a/ding.mp3" gives "/ding.mp3", which File(storePath, ...) still resolves inside
		// storePath; "ding.mp3", with no slash, gives lastIndexOf -1, clamped to 0, and stays
		// whole.
		String fromPath=params[0].toString();
		int lastSlash=fromPath.lastIndexOf("/");
		String mFileName=fromPath.substring(Math.max(lastSlash, 0));
		File storePath = null;
		// getExternalFilesDir returns null when external storage is unavailable, which sends the
		// copy to internal storage instead.
		File externalFilesDir = mContext.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
        if (externalFilesDir != null) {
            //SD卡可用，使用外部存储
            try {
                storePath = new File(externalFilesDir, NOTIFY_SOUND_FOLDER);
                if (!storePath.exists()) {
                    storePath.mkdirs();
                }
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

        } else {
            storePath = new File(mContext.getFilesDir(), NOTIFY_SOUND_FOLDER);
            if (!storePath.exists()) {
                storePath.mkdirs();
            }
        }
		destFile = new File(storePath, mFileName);
		// An existing file with the same name is reused without copying, even if the source has
		// changed; only the preference is rewritten.
		if(destFile.exists()){
			SharedPreferences sp = mContext.getApplicationContext().getSharedPreferences("xmpp_info",0);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("notify_customSound", destFile.getPath());
			edit.commit();
			return  true;
		}
		try {
			if (fromPath.startsWith("/")) {
				inputStream = new FileInputStream(fromPath);
			} else {
				inputStream = mContext.getAssets().open(fromPath);
			}
			outputStream = new FileOutputStream(destFile);
			int nLen;
			// 5 KB buffer; each read's actual length is written, so the final partial chunk is not
			// padded.
			byte[] b = new byte[1024 * 5];
			while ((nLen = inputStream.read(b)) != -1) {
				outputStream.write(b, 0, nLen);
			}
			outputStream.flush();

			// The preference is written only after the full copy has been flushed, so it never
			// points at a half-written file.
			SharedPreferences sp = mContext.getApplicationContext().getSharedPreferences("xmpp_info",0);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("notify_customSound", destFile.getPath());
			edit.commit();
		} catch (IOException e) {
			e.printStackTrace();
			// Deleting the partial copy stops the next run from taking the early exists-branch
			// with a truncated file.
			destFile.delete();
			return false;
        } finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}
}
