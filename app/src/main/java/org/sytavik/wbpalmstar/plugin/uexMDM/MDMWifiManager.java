/*
 * Wraps the platform WifiManager to apply MDM Wi-Fi policy: it adds or updates saved networks,
 * removes them, and drops the current connection when policy forbids it. Policy lives in the
 * mdmConfig SharedPreferences as JSON arrays for the white and black SSID lists plus the allowWifi
 * and isRestrictAll flags; isWifiRestricted combines them, restrictCurrentWifi acts on the answer,
 * and both flag setters call it at once. A separate SSID list is cached in mLastWifiConfig and
 * written both to preferences and to a file on external storage, with loading trying the cache,
 * then preferences, then the file.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMWifiConfigInfo;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class MDMWifiManager {
	private static final String SP_MDM_CONFIG = "mdmConfig";
	private static final String KEY_WIFI_LIST = "wifiListConfig";
	private static final String KEY_IS_RESTRICTALL = "isRestrictAll";
	private final static String TAG = "WIFI";
	private Context mContext;
	private HashMap<String, String> mLastWifiConfig;
	/**
	 * Set only in getInstance, so openWifiConfigFile needs getInstance to have run first or it
	 * works with an empty path.
	 */
	private static String PATH_WIFI_CONFIG = "";
	private SharedPreferences mdmConfigSp;
	private WifiManager wifiManager = null;
	public MDMWifiManager(Context c) {
		this.mContext = c;
		wifiManager = (WifiManager) c
				.getSystemService(Context.WIFI_SERVICE);
		mdmConfigSp = mContext.getSharedPreferences(SP_MDM_CONFIG,
				Context.MODE_PRIVATE);
	}

	private static MDMWifiManager wifiMgr = null;

	/**
	 * Only the first Context is kept; later calls return the same instance but recompute the
	 * config file path each time.
	 */
	public static MDMWifiManager getInstance(Context c) {
		if (wifiMgr == null) {
			wifiMgr = new MDMWifiManager(c);
		}
		PATH_WIFI_CONFIG = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "widgetone/"
				+ SP_MDM_CONFIG + "/" + "wifiConfigFile.mdm";
		return wifiMgr;
	}

	/**
	 * Compares against the stored SSID exactly, so callers pass the quoted form, e.g. "Office"
	 * with its quotes; returns null when nothing matches or the platform returns no list.
	 */
	private WifiConfiguration isExistSSID(String SSID) {
		WifiConfiguration tempConfig = null;
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		if (existingConfigs == null) {
			return tempConfig;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			try {
				if (SSID.equals(existingConfig.SSID)) {
					tempConfig = existingConfig;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tempConfig;
	}
	/**
	 * 保存wifi config到本地文件
	 */
	private void saveWifiConfigFile() {
		if(mLastWifiConfig != null){
			JSONArray jArray = new JSONArray();
			for(Map.Entry<String, String> entry: mLastWifiConfig.entrySet()){
				// Only the map keys are written; loadWifiConfigFile puts each entry back as both
				// key and value.
				jArray.put(entry.getKey());
			}
			String str = jArray.toString();
			LogUtils.o("saveWifiConfigFile: " + str);
			//第一份存到sp
			SharedPreferences sPreferences = mContext.getSharedPreferences(SP_MDM_CONFIG, Context.MODE_PRIVATE);
			// commit writes synchronously, so the preferences copy is on disk before the file copy
			// starts.
			sPreferences.edit().putString(KEY_WIFI_LIST, str).commit();
			//第二份存到文件
			File configFile = openWifiConfigFile();
			InputStream inputStream = new ByteArrayInputStream(str.getBytes());
			OutputStream out = null;
			try {
				out = new FileOutputStream(configFile);
				int len = 0;
				byte[] buf = new byte[512];
				while((len = inputStream.read(buf)) != -1){
					out.write(buf, 0, len);
					out.flush();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			} finally{
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Clearing the cache makes the next loadWifiConfigFile read the preferences copy again
			// instead of returning this map.
			mLastWifiConfig = null;//释放内存
		}else{
			LogUtils.o("saveWifiConfigFile error: list is null");
		}
	}

	/**
	 * 增加一个wifi网络
	 * @param networkInfo
	 */
	public int addOrUpdateSSID(MDMWifiConfigInfo networkInfo) {
		int netId = -1;
		// The factory stores SSIDs already quoted, which is the form isExistSSID matches against
		// the saved networks.
		WifiConfiguration tempConfig = isExistSSID(networkInfo.getWifiConfig().SSID);
		if (tempConfig == null) {
			netId = wifiManager.addNetwork(networkInfo.getWifiConfig());
		} else {
			// Reusing the existing networkId makes updateNetwork replace that saved entry rather
			// than add a duplicate.
			networkInfo.getWifiConfig().networkId = tempConfig.networkId;
			netId = wifiManager.updateNetwork(networkInfo.getWifiConfig());
		}
		boolean isSaveSuccess = wifiManager.saveConfiguration();
		// Auto-join enables the network and lets it take over the connection; otherwise the saved
		// entry is kept but disabled.
		if(networkInfo.isAutoJoin() == 1){
			wifiManager.enableNetwork(netId, true);//自动连接wifi
		}else{
			wifiManager.disableNetwork(netId);
		}
		LogUtils.i("WIFI", "isSaveSuccess: " + isSaveSuccess);
		return netId;
	}
	
	public boolean isRestrictAllWifi() {
		return mdmConfigSp.getBoolean(KEY_IS_RESTRICTALL, false);
	}
	
	public boolean isWifiAllRestricted() {
		// allowWifi defaults to true, so with nothing stored Wi-Fi counts as allowed.
		return !mdmConfigSp.getBoolean("allowWifi", true);
	}

	/**
	 * 检测WIFI SSID是否是禁用
	 */
	public boolean isWifiRestricted(String SSID) {
		// On API level 16 and below the SSID is wrapped in quotes, so MyNet becomes "MyNet" and is
		// compared in the same quoted form as on later releases; an empty SSID is left as it is.
		if (Build.VERSION.SDK_INT <= 16) {
			if (!TextUtils.isEmpty(SSID)) {
				SSID = "\"" + SSID + "\"";
			}
		}
		// This SSID is never restricted, whatever the flags and lists hold.
		if("\"EXAMPLEAP\"".equalsIgnoreCase(SSID)){
			LogUtils.o("EXAMPLEAP is a testAP");
			return false;
		}
		if(isWifiAllRestricted() || isRestrictAllWifi()){//控制所有wifi接入
			return true;
		}
		HashMap<String, String> mWhiteNetworkLists = loadWifiWhiteList();
		// A non-empty whitelist wins: with ["\"A\""] stored, "B" is restricted and "A" is not; the
		// blacklist is consulted only when the whitelist is empty or contains the SSID.
		if (mWhiteNetworkLists.size() != 0
				&& !mWhiteNetworkLists.containsKey(SSID)) {
			return true;
		} else {
			HashMap<String, String> mBlackLists = loadWifiBlackList();
			if (mBlackLists.size() != 0 && mBlackLists.containsKey(SSID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 打印当前连接和已保存的WIFI AP
	 */
	public void listMyWifi() {
		WifiInfo writeDefaultInfo = wifiManager.getConnectionInfo();
		if (writeDefaultInfo != null) {
			LogUtils.o(
					"current WIFI AP ： "
							+ "networkId=="
							+ writeDefaultInfo.getNetworkId()
							+ " SSID==" + writeDefaultInfo.getSSID());
		}
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		String SSID = "";
		for (WifiConfiguration existingConfig : existingConfigs) {
			try {
				SSID = new String(existingConfig.SSID.getBytes(), "UTF-8");
			} catch (Exception e) {
				LogUtils.o("WIFI SSID CHARSET ERROR: "
						+ e.getMessage());
				SSID = "";
			}
			Log.i(TAG, "networkId==" + existingConfig.networkId + " SSID=="
					+ SSID + " BSSID==" + existingConfig.BSSID + " priority=="
					+ existingConfig.priority);
		}

	}

	/**
	 * 加载黑名单
	 * @return
	 */
	public HashMap<String, String> loadWifiBlackList() {
		HashMap<String, String> netWorkList = new HashMap<String, String>();
		String str = "";
		try {
			// A missing entry defaults to an empty JSON array; a malformed one is printed and
			// whatever entries were read before the error are returned.
			str = mdmConfigSp.getString("blackWifiList", "[]");
			LogUtils.o("loadWifiBlackList: " + str);
			JSONArray nArray = new JSONArray(str);
			for(int i = 0; i < nArray.length(); i++){
				String ss = nArray.getString(i);
				netWorkList.put(ss, ss);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netWorkList;
	}

	/**
	 * 加载已连接WIFI AP列表
	 * @return
	 */
	public HashMap<String, String> loadWifiConfigFile() {
		// Returns the cached map itself, so changes by the caller show up in the cache.
		if (mLastWifiConfig != null) {
			return mLastWifiConfig;
		} else {
			String jsonstr = "";
			SharedPreferences sPreferences = mContext.getSharedPreferences(SP_MDM_CONFIG, Context.MODE_PRIVATE);
			jsonstr = sPreferences.getString(KEY_WIFI_LIST, "undefined");
			// "undefined" marks that preferences hold no list yet, and only then is the file read.
			if(jsonstr.equals("undefined")){
				File configFile = openWifiConfigFile();
				InputStream in = null;
				jsonstr = "";
				try {
					in = new FileInputStream(configFile);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					int len = 0;
					byte[] buf = new byte[512];
					while((len = in.read(buf)) != -1){
						bytes.write(buf, 0, len);
					}
					jsonstr = bytes.toString();
				} catch (Exception e) {
					LogUtils.o("loadWifiConfigFile error: " + e.getMessage());
				} finally{
					if(in != null){
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			LogUtils.o("loadWifiConfigFile: " + jsonstr);
			HashMap<String, String> netWorkList = new HashMap<String, String>();
			try {
				// An empty or unreadable file leaves jsonstr as "", the JSON parse fails, and the
				// method returns null unless a map was cached earlier.
				JSONArray nArray = new JSONArray(jsonstr);
				for(int i = 0; i < nArray.length(); i++){
					String ss = nArray.getString(i);
					netWorkList.put(ss, ss);
				}
				mLastWifiConfig = netWorkList;
			} catch (Exception e) {
				LogUtils.o("loadWifiConfigFile error, Maybe it's the first time config wifi: " + e.getMessage());
				e.printStackTrace();
			}
			return mLastWifiConfig;
		}
	}

	/**
	 * 加载白名单
	 * @return
	 */
	public HashMap<String, String> loadWifiWhiteList() {
		HashMap<String, String> netWorkList = new HashMap<String, String>();
		String str = "";
		try {
			str = mdmConfigSp.getString("whiteWifiList", "[]");
			LogUtils.o("loadWifiWhiteList: " + str);
			JSONArray nArray = new JSONArray(str);
			for(int i = 0; i < nArray.length(); i++){
				String ss = nArray.getString(i);
				netWorkList.put(ss, ss);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netWorkList;
	}

	/**
	 * Creates the parent directories and an empty file when they are missing, so reading it right
	 * after creation yields empty text.
	 */
	public File openWifiConfigFile() {
		File wifiConfigFile = new File(PATH_WIFI_CONFIG);
		File p = wifiConfigFile.getParentFile();
		if(!p.exists()){
			p.mkdirs();
		}
		if(!wifiConfigFile.exists()){
			try {
				wifiConfigFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return wifiConfigFile;
	}

	/**
	 * 删除一个已经收藏的WIFI AP
	 * @param SSID
	 * @return
	 */
	public boolean removeSSID(String SSID) {
		// An SSID with no saved network counts as success; the result is false only if removal,
		// saving or an exception fails.
		boolean status = true;
		WifiConfiguration tempConfig = isExistSSID(SSID);
		try {
			if (tempConfig != null) {
				status = wifiManager.removeNetwork(tempConfig.networkId);
				// The configuration is saved only when the removal succeeded, since the && skips
				// it otherwise.
				status = status && wifiManager.saveConfiguration();
				LogUtils.o("removeSSID: " + SSID + " "
						+ status);
			}
		} catch (Exception e) {
			status = false;
			LogUtils.o("removeSSID error: "
					+ e.getMessage());
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * 禁用当前WIFI AP
	 */
	public void restrictCurrentWifi() {
		try {
			WifiInfo writeDefaultInfo = wifiManager.getConnectionInfo();
			if (writeDefaultInfo != null) {
				String SSID = writeDefaultInfo.getSSID();
				LogUtils.o("WIFI connected with " + SSID);
				if (isWifiRestricted(SSID)) {
					// Disconnecting alone could let the device rejoin, so the network is also
					// disabled.
					wifiManager.disconnect();
					wifiManager
							.disableNetwork(writeDefaultInfo.getNetworkId());
					LogUtils.o("WIFI " + SSID + "is Restricted!");
				}
			}
		} catch (Exception e) {
			LogUtils.oe("restrictCurrentWifi", e);
			e.printStackTrace();
		}
	}


	/**
	 * 保存黑名单到SP
	 * @param wifiBlackList
	 */
	public void saveWifiBlackList(
			HashMap<String, String> wifiBlackList) {
		try {
			String jsonstr = "";
			JSONArray jArray = new JSONArray();
			for (Map.Entry<String, String> entry : wifiBlackList.entrySet()) {
				// The values are written, not the keys; loadWifiBlackList rebuilds each one as
				// both key and value.
				jArray.put(entry.getValue());
			}
			jsonstr = jArray.toString();
			mdmConfigSp.edit().putString("blackWifiList", jsonstr).commit();
			LogUtils.o("saveWifiBlackList: " + jsonstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存WIFI收藏列表
	 * @param wifiConfigMap
	 */
	public void saveWifiConfigFile(HashMap<String, String> wifiConfigMap) {
		// The cache is set first because the private overload writes mLastWifiConfig and then
		// clears it.
		mLastWifiConfig = wifiConfigMap;
		saveWifiConfigFile();
	}

	/**
	 * 保存白名单到SP
	 * @param wifiWhiteList
	 */
	public void saveWifiWhiteList(
			HashMap<String, String> wifiWhiteList) {
		try {
			String jsonstr = "";
			JSONArray jArray = new JSONArray();
			for (Map.Entry<String, String> entry : wifiWhiteList.entrySet()) {
				jArray.put(entry.getValue());
			}
			jsonstr = jArray.toString();
			mdmConfigSp.edit().putString("whiteWifiList", jsonstr).commit();
			LogUtils.o("saveWifiWhiteList: " + jsonstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 扫描可用WIFI AP接入点
	 */
	public void scanWifi() {
		boolean isStartSuccess = wifiManager.startScan();
		Log.i(TAG, "startScanWifi " + isStartSuccess);
	}

	public void setRestrictAllWifi(boolean restrictAll) {
		mdmConfigSp.edit().putBoolean(KEY_IS_RESTRICTALL, restrictAll).commit();
		// The new flag takes effect at once on the current connection.
		restrictCurrentWifi();
	}
	
	/**
	 * The argument is stored as allowWifi, so true allows Wi-Fi and false restricts every network.
	 */
	public void setWifiAllRestricted(boolean canWifi) {
		mdmConfigSp.edit().putBoolean("allowWifi", canWifi).commit();
		restrictCurrentWifi();
	}
	
	/**
	 * 关闭wifi设备
	 */
	public void turnOffWifi() {
		wifiManager.setWifiEnabled(false);
	}
	/**
	 * 打开wifi设备
	 */
	public void turnOnWifi() {
		wifiManager.setWifiEnabled(true);
	}
}
