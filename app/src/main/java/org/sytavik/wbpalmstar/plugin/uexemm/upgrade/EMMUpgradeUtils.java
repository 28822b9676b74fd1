/*
 * Saves and reads resumable download state in shared preferences, keeping one preference file per
 * package type. updateUpdateVO writes the URL, file path, total size and downloaded count.
 * getUpdateVO reads them back and marks a download resumable only when every check passes.
 * getUpgradeTempFileName gives a fresh timestamp-named path in the external cache directory for a
 * download that starts from zero.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade;

import android.content.Context;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class EMMUpgradeUtils {

    //读取已保存的下载信息，判断是否可以断点续传。
    public static UpdateVO getUpdateVO(Context mContext, String pkgType, String appUrl) {

        // Patch packages use "updateInfo" and every other package type uses "updateInfoFull", so
        // the two kinds of download never overwrite each other's state.
        String prefName = "updateInfoFull";
        if ("patch".equals(pkgType)) {
            prefName = "updateInfo";
        }

        UpdateVO updateVO = new UpdateVO();
        String updatedUrl = SharedPrefUtils.getString(mContext, prefName, "url", "");
        // The requested URL is put into the result before any check, so even an early return
        // carries it.
        updateVO.url = appUrl;
        // A download saved for a different URL cannot be resumed, so the caller starts over.
        if (!updatedUrl.equals(appUrl)) {
            updateVO.isContinue = false;
            return updateVO;
        }

        String fileResult = SharedPrefUtils.getString(mContext, prefName, "filePath", "");
        updateVO.filePath = fileResult;
        // If the partial file has been deleted (for example when the cache was cleared), resuming
        // is refused, although the stored path is still returned.
        if (!new File(fileResult).exists()) {
            updateVO.isContinue = false;
            return updateVO;
        }

        int totalSize = SharedPrefUtils.getInt(mContext, prefName, "totalSize", 0);
        int downloadedSize = SharedPrefUtils.getInt(mContext, prefName, "downloaded", 0);
        // Both counters must be non-zero. For example, totalSize 5000 and downloaded 2000 returns
        // isContinue true with those numbers, while downloaded 0 returns false.
        if (totalSize == 0 || downloadedSize == 0) {
            updateVO.isContinue = false;
            return updateVO;
        }

        updateVO.isContinue = true;
        updateVO.downloaded = downloadedSize;
        updateVO.totalSize = totalSize;

        return updateVO;
    }

    /**
     * 得到下载临时文件名称
     */
    public static String getUpgradeTempFileName(Context context) {
        // If mkdirs fails, the error is only logged and the path is still returned, so the caller
        // will find out when it opens the file.
        File cacheDir = FileUtils.getExternalCacheDir(context);
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("mkdirs:" + e.getMessage());
        }
        // The name is the current time in milliseconds with no extension, and callers add one
        // themselves.
        return cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis();
    }

    /**
     * Result of getUpdateVO. The counters are only filled in when isContinue is true.
     */
    public static class UpdateVO {
        public boolean isContinue = false;
        public int downloaded = 0;
        public int totalSize = 0;
        public String url = "";
        public String filePath = "";
    }

    public static void updateUpdateVO(Context mContext, String filePath, String pkgType, String url, int mTotalSize, int mDownloaded) {

        String prefName = "updateInfoFull";
        if ("patch".equals(pkgType)) {
            prefName = "updateInfo";
        }

        LogUtils.logDebugO("saveUpdateInfo " + "url: " + url + " totalSize: " + mTotalSize + " downloaded: " + mDownloaded);

        // Strings and ints go to the same preference file in two separate writes.
        String keys1[] = {"url", "filePath",};
        String values1[] = {url, filePath};

        String keys2[] = {"totalSize", "downloaded",};
        int values2[] = {mTotalSize, mDownloaded};

        SharedPrefUtils.putStringArray(mContext, prefName, keys1, values1);
        SharedPrefUtils.putIntArray(mContext, prefName, keys2, values2);
    }

}
