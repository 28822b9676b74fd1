/*
 * Acts as one shared device-management helper that both reads device facts (identifiers, hardware
 * support, network state, installed packages, root status) and applies device policy such as
 * password rules, screen lock, wipe and feature restrictions. Most restriction setters act only
 * when the KNOX manager reports isKNOXactive; the password, lock, wipe and admin calls use the
 * platform DevicePolicyManager through the AdminReceiver component and first check isAdminActive.
 * Installing, uninstalling, admin activation and password setup are handed to MDMServiceActivity
 * with an integer "action" extra and a commandUUID, while KNOX install and uninstall results go to
 * MDMService as a "mdmAckcommand" intent. getInstance must be called first; it also registers a
 * static battery receiver that clear() unregisters. The generated identifiers are cached in the
 * "app" shared preferences so they are computed once.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMPasswordConfigInfo;
import org.sytavik.wbpalmstar.plugin.uexMDM.samsung.knox.KNOXDeviceManager;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * Lint's API-level checks are switched off for the whole class, so the runtime SDK_INT checks
 * inside lockNow, getBlueToothSupport and getMacAddress are what keep newer calls off older
 * devices.
 */
@SuppressLint("NewApi")
public class MDMDeviceManager {
	/**
	 * Set once by the constructor from the first context passed to getInstance; contexts passed on
	 * later getInstance calls are used only to register the battery receiver.
	 */
	private Context mContext;
	private static MDMDeviceManager mInstance;
	private DevicePolicyManager mDPManager;
	/**
	 * Every KNOX-backed method checks isKNOXactive on this manager before calling it, so without
	 * KNOX those methods do nothing or return null.
	 */
	private KNOXDeviceManager mKNOXDPManager;
	/**
	 * Static, so a null value means no receiver is registered: getInstance registers one when it
	 * is null, and clear unregisters it and sets it back to null so the next getInstance registers
	 * again.
	 */
	private static BatteryReceiver receiverBattery;
	/**
	 * Names AdminReceiver as the device admin; each DevicePolicyManager policy call passes it, and
	 * isAdminActive(componentName) is the gate checked before those calls.
	 */
	private ComponentName componentName;
	/**
	 * Built once here and refreshed in place by getDeviceInfo, so every caller holds the same
	 * object.
	 */
	private DeviceInfo deviceInfo;
	private static String TAG = "MDMDeviceManager";
	public static final int F_DEVICE_INFO_ID_ORIENTATION_PORTRAIT = 1;
	public static final int F_DEVICE_INFO_ID_ORIENTATION_LANDSCAPE = 2;
	/**
	 * The four connection codes are what getNetworkStatus returns; -1 covers no active network, an
	 * unavailable one, or a connection type other than mobile or Wi-Fi.
	 */
	public final static int F_JV_CONNECT_UNREACHABLE = -1;
	public final static int F_JV_CONNECT_WIFI = 0;
	public final static int F_JV_CONNECT_3G = 1;
	public final static int F_JV_CONNECT_GPRS = 2;
	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	private MDMDeviceManager(Context context) {
		LogUtils.i(TAG, "MDMDeviceManager constructor");
		mContext = context;
		// EUExUtil is initialised before anything reads resources through it, such as the appkey
		// in getSoftToken and the permission toast text.
		EUExUtil.init(context);
		mDPManager = (DevicePolicyManager) mContext
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		componentName = new ComponentName(mContext, AdminReceiver.class);
		// DeviceInfo is given this manager as well as the context.
		deviceInfo = new DeviceInfo(context, this);
		mKNOXDPManager = KNOXDeviceManager.getmInstance(context);
	}

	/**
	 * 注册电池电量广播接收器
	 * 
	 * @param context
	 * @return void
	 */
	private static void RegisterBatteryReceiver(Context context) {
		receiverBattery = new BatteryReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Registering on the application context matches clear(), which unregisters through
		// mContext.getApplicationContext(); both calls then use the same context object.
		context.getApplicationContext()
				.registerReceiver(receiverBattery, filter);
	}

	/**
	 * 判断是否可执行指定命令
	 * 
	 * @param command
	 * @return boolean
	 */
	private static boolean canExecuteCommand(String command) {
		// True means the command printed at least one line. Its exit status is never read.
		boolean executedSuccesfully;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			LineNumberReader input = new LineNumberReader(new InputStreamReader(
					process.getInputStream()));
			executedSuccesfully = input.readLine() != null;
			input.close();
		} catch (Exception e) {
			executedSuccesfully = false;
		} finally {
			if (process != null) {
				// Destroying the child in finally ends it even when readLine threw or the command
				// is still running.
				process.destroy();
			}
		}

		return executedSuccesfully;
	}

	/**
	 * 解析app
	 * 
	 * @param inString
	 * @return String
	 */
	public static String decodeStr(String inString) {
		// 97 is the code of 'a', 48 the code of '0', and the 102 used below is 'f', so the tables
		// are indexed by offset from these bases.
		char letterBase = 97;
		char digitBase = 48;
		char separator = '-';
		char letterMap[] = { 'd', 'b', 'e', 'a', 'f', 'c' };
		char digitMap[] = { '2', '4', '0', '9', '7', '1', '5', '8', '3', '6' };
		String stripped = "";
		for (int i = 0; i < inString.length(); i++) {
			if (inString.charAt(i) != separator)
				stripped += inString.charAt(i);
		}

		String reversed = "";
		for (int j = 0; j < stripped.length(); j++) {
			// The dash is appended before the character at position j, so the first group holds
			// the last 8 characters of the stripped input.
			if (j == 8 || j == 12 || j == 16 || j == 20)
				reversed += separator;
			// Reads from the end: j = 0 takes the last character, j = 1 the one before it.
			reversed += stripped.charAt(-1 + stripped.length() - j);
		}

		String result = "";
		int k = 0;
		// The loop has no exit condition of its own; it leaves only through the return once k
		// reaches the length.
		do {
			if (k >= reversed.length())
				return result;
			char ch = reversed.charAt(k);
			// ch - letterBase gives 0 to 5 for 'a' to 'f', which are exactly the six letterMap
			// slots; digits give 0 to 9 for the ten digitMap slots.
			if (ch >= letterBase && ch <= 102)
				ch = letterMap[ch - letterBase];
			else if (ch >= digitBase && ch <= '9')
				ch = digitMap[ch - digitBase];
			result += ch;
			k++;
		} while (true);
	}

	/**
	 *  获取CPU序列号
	 * 
	 * @return String
	 */
	private static String getCPUSerial() {
		String str = "";
		String cpuAddress = "0000000000000000";

		Process pp = null;
		try {
			pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			while (str != null) {
				str = input.readLine();
				if (str == null)
					break;
				// A line without a colon gives indexOf -1, so substring starts at 0 and the whole
				// line is returned.
				if (str.indexOf("Serial") > -1) {
					cpuAddress = str.substring(str.indexOf(":") + 1,
							str.length());
					cpuAddress = cpuAddress.trim();
					break;
				}
			}
			input.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (pp != null) {
				pp.destroy();
			}
		}
		return cpuAddress;
	}

	/**
	 * 实现单例模式
	 * 
	 * @param context
	 * @return MDMDeviceManager
	 */
	public synchronized static MDMDeviceManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new MDMDeviceManager(context);
		if (receiverBattery == null)
			RegisterBatteryReceiver(context);
		return mInstance;
	}

	/**
	 * appkey和手机信息进行md5加密获取token
	 * 
	 * @param parts
	 * @return md5 Code
	 */
	public static String getMD5Code(String parts[]) {
		String result = null;
		if (parts == null || parts.length == 0)
			return null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			for (String s : parts) {
				if (s == null)
					s = "";
				messageDigest.update(s.getBytes());
			}
			byte[] digest = messageDigest.digest();
			StringBuffer stringbuffer = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xff turns the signed byte into 0 to 255: the byte -1 becomes 255
				// and prints as "ff", while 10 prints as "a" and gets the leading zero below to
				// make "0a".
				int j = digest[i] & 0xff;
				if (j < 16)
					stringbuffer.append("0");
				stringbuffer.append(Integer.toHexString(j));
			}
			return stringbuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 *  获取Mac地址
	 * 
	 * @return String
	 */
	private String getMac() {
		String macAddress = "";
		String str = "";
		Process pp = null;
		try {
			pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			while (str != null) {
				str = input.readLine();
				if (str != null) {
					macAddress = str.trim();
					break;
				}
			}
			input.close();
		} catch (IOException ex) {
			// 赋予默认值
			ex.printStackTrace();
		} finally {
			if (pp != null) {
				pp.destroy();
			}
		}
		return macAddress;
	}

	/**
	 *  获取移动数据网络状态
	 * 
	 * @param context
	 * @return boolean
	 */
	private boolean getMobileDataStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class<?> conMgrCls = null;
		try {
			conMgrCls = Class.forName(cm.getClass().getName());
			Field iConMgrField = conMgrCls.getDeclaredField("mService");
			iConMgrField.setAccessible(true);
			Object iConMgr = iConMgrField.get(cm);
			Class<?> iConMgrCls = Class.forName(iConMgr.getClass().getName());
			Method getCellularDataEnabledMethod = iConMgrCls
					.getDeclaredMethod("getMobileDataEnabled");
			getCellularDataEnabledMethod.setAccessible(true);
			return ((Boolean) getCellularDataEnabledMethod.invoke(iConMgr))
					.booleanValue();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 *  获取当前设备是否root
	 * 
	 * @return boolean
	 */
	public static boolean isRooted() {
		String buildTags = android.os.Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys"))
			return true;
		try {
			if ((new File("/system/app/Superuser.apk")).exists())
				return true;
		} catch (Exception e) {
		}
		if (canExecuteCommand("/system/xbin/which su")
				|| canExecuteCommand("/system/bin/which su")
				|| canExecuteCommand("which su"))
			return true;
		return false;
	}

	/**
	 *  锁屏
	 */
	private void lockNow() {
		KeyguardManager keyguardManager = (KeyguardManager) mContext
				.getSystemService(mContext.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock = keyguardManager
				.newKeyguardLock(mContext.getPackageName());
		if (Build.VERSION.SDK_INT >= 14) {
			if (keyguardLock != null) {
				keyguardLock.disableKeyguard();
			}
			mDPManager.lockNow();
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
		} else {
			mDPManager.lockNow();
		}
	}

	/**
	 *  读取指定路径文件内容
	 * 
	 * @param filePath
	 * @return String
	 */
	private static String readFileContent(String filePath) {
		String result = "";
		try {
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream fileInputStream = new FileInputStream(filePath);
				byte[] buffer = new byte[1024 * 8];
				int count = fileInputStream.read(buffer);
				if (count > 0) {
					result = new String(buffer, 0, count, "utf-8");
				}
				fileInputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 *  从文件读uuid
	 * 
	 * @return String
	 */
	private String readUUIDFromFile() {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File file = new File(Environment.getExternalStorageDirectory(),
						".system.mdm");
				if (file.exists()) {
					RandomAccessFile accessFile = new RandomAccessFile(file,
							"r");
					byte[] bts = new byte[(int) accessFile.length()];
					accessFile.readFully(bts);
					accessFile.close();
					return new String(bts);
				}

			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 *  将UUID保存到文件
	 * 
	 * @param uuid
	 * @return void
	 */
	private void saveUUIDToFile(String uuid) {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File file = new File(Environment.getExternalStorageDirectory(),
						".system.mdm");
				FileOutputStream fileWRiter = new FileOutputStream(file);
				fileWRiter.write(uuid.getBytes());
				fileWRiter.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 *  开关移动数据网络
	 * 
	 * @param context
	 * @param enabled
	 * @return void
	 */
	private void toggleMobileData(Context context, boolean enabled) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class<?> conMgrCls = null;
		try {
			conMgrCls = Class.forName(cm.getClass().getName());
			Field iConMgrField = conMgrCls.getDeclaredField("mService");
			iConMgrField.setAccessible(true);
			Object iConMgr = iConMgrField.get(cm);
			Class<?> iConMgrCls = Class.forName(iConMgr.getClass().getName());
			Method setCellularDataEnabledMethod = iConMgrCls
					.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			setCellularDataEnabledMethod.setAccessible(true);
			setCellularDataEnabledMethod.invoke(iConMgr, enabled);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 *  判断是否能以root身份执行命令
	 * 
	 * @return boolean
	 */
	public boolean canRunRootCommands() {
		boolean granted = false;
		Process suProcess = null;
		try {
			suProcess = Runtime.getRuntime().exec("su");
			DataOutputStream suOutput = new DataOutputStream(
					suProcess.getOutputStream());
			DataInputStream suInput = new DataInputStream(
					suProcess.getInputStream());
			if (suOutput != null && suInput != null) {
				suOutput.writeBytes("id\n");
				suOutput.flush();
				String uidLine = suInput.readLine();
				boolean needExit;
				if (uidLine == null) {
					Log.d("ROOT", "Can't get root access or denied by user");
					needExit = false;
					granted = false;
				} else if (uidLine.contains("uid=0")) {
					Log.d("ROOT", "Root access granted");
					needExit = true;
					granted = true;
				} else {
					Log.d("ROOT", "Root access rejected: " + uidLine);
					needExit = true;
					granted = false;
				}
				if (needExit) {
					suOutput.writeBytes("exit\n");
					suOutput.flush();
				}
				return granted;
			}
		} catch (Exception e) {
			Log.d("ROOT", "Root access rejected [" + e.getClass().getName()
					+ "] : " + e.getMessage());
		} finally {
			if (suProcess != null) {
				suProcess.destroy();
			}
		}
		return false;
	}

	/**
	 *  修改应用图标
	 * 
	 * @return void
	 */
	public void changeApplicationIcon(String packageName, byte[] iconData) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.changeApplicationIcon(packageName, iconData);
		}
	}

	/**
	 *  检查root状态
	 * 
	 * @return boolean
	 */
	public synchronized boolean checkRootStatus() {
		boolean rootStatus = getRootStatus();
		LogUtils.o("isRoot?==" + rootStatus);
		return rootStatus;
	}

	/**
	 *  注销电池电量广播接收器
	 * 
	 * @return void
	 */
	public void clear() {
		Log.d("receiverBattery", "receiverbattery be clear");
		if (receiverBattery != null) {
			mContext.getApplicationContext().unregisterReceiver(receiverBattery);
			receiverBattery = null;
		}
	}

	/**
	 *  清除密码
	 * 
	 * @return boolean
	 */
	public boolean clearPassCode() {
		boolean ret = false;
		if (mDPManager.isAdminActive(componentName)) {
			mDPManager.setPasswordQuality(componentName,
					DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			mDPManager.setPasswordMinimumLength(componentName, 0);
			mDPManager.setPasswordMinimumSymbols(componentName, 0);
			ret = resetPassword("");
		}
		return ret;
	}

	/**
	 *  关闭设备管理器
	 * 
	 * @return void
	 */
	public void closeDeviceManager() {
		Log.d("device", "----closeDeviceManager----");
		if (mDPManager.isAdminActive(componentName)) {
			mDPManager.removeActiveAdmin(componentName);
		}
	}

	/**
	 *  获取全部安装应用
	 * 
	 * @return List<PackageInfoData>
	 */
	public List<PackageInfoData> getAllInstallApplication() {
		List<PackageInfo> packages = mContext.getPackageManager()
				.getInstalledPackages(0);
		List<PackageInfoData> listData = new ArrayList<MDMDeviceManager.PackageInfoData>();
		for (PackageInfo packageInfo : packages) {
			listData.add(new PackageInfoData(packageInfo));
		}
		return listData; // 返回的应该为一个列表
	}

	/**
	 *  获取所有位置信息
	 * 
	 * @return List<String>
	 */
	public List<String> getAllLocationProviders() {
		if (mKNOXDPManager.isKNOXactive()) {
			return mKNOXDPManager.getAllLocationProviders();
		}
		return null;
	}

	/**
	 * 获取设备ID
	 * 
	 * @return String
	 */
	public String getAndroidID() {
		String androidID = "undefined";
		try {
			androidID = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			LogUtils.oe("getAndroidID", e);
			e.printStackTrace();
		}
		return androidID;
	}

	/**
	 *  获取当前设备蓝牙存不存在、能用
	 * 
	 * @return String
	 */
	public String getBlueToothSupport() {
		String result = "0";
		try {
			if (android.os.Build.VERSION.SDK_INT >= 5) {
				Class<?> c = Class.forName("android.bluetooth.BluetoothAdapter");
				Method m = c.getMethod("getDefaultAdapter");
				Object o = m.invoke(c);
				if (o != null) {
					result = "1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 *  获取CPU频率
	 * 
	 * @return String
	 */
	public String getCPUFrequency() {
		String str = "";
		LineNumberReader input = null;
		try {
			Process pp = Runtime.getRuntime().exec(
					"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			input = new LineNumberReader(new InputStreamReader(pp
					.getInputStream()));

			str = input.readLine();
			if (str != null && (str.length() > 0)) {
				try {
					int maxFrequency = Integer.parseInt(str.trim()) / 1000;
					return maxFrequency + "MHZ";
				} catch (Exception e) {
					LogUtils.oe("getCPUFrequency", e);
				}
				return "";
			} else {
				return "0";
			}
		} catch (IOException ex) {
			LogUtils.oe("getCPUFrequency", ex);
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return str;
	}

	/**
	 *  获取是否有相机权限
	 * 
	 * @return String
	 */
	public String getCameraSupport() {
		String result = "0";
		Camera mCamera = null;
		try {
			mCamera = Camera.open();
			if (mCamera != null) {
				result = "1";
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {
			Toast.makeText(mContext,
					EUExUtil.getString("no_permisson_declare"), Toast.LENGTH_SHORT)
					.show();
		}
		return result;
	}

	/**
	 *  获取设备信息
	 * 
	 * @return DeviceInfo
	 */
	public DeviceInfo getDeviceInfo() {
		deviceInfo.updateData();
		return deviceInfo;
	}

	/**
	 *  获取token
	 * 
	 * @return String
	 */
	public String getDeviceToken() {
		SharedPreferences preferences = mContext.getSharedPreferences("app",
				mContext.MODE_PRIVATE);
		String deviceToken = preferences.getString("deviceToken", null);
		if (deviceToken == null) {
			String data[] = new String[3];
			try {
				data[0] = getMacAddress();
				TelephonyManager tm = (TelephonyManager) mContext
						.getSystemService(mContext.TELEPHONY_SERVICE);
				data[1] = tm.getDeviceId();
				data[2] = getCPUSerial();
			} catch (Exception e) {
			}

			deviceToken = getMD5Code(data);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("deviceToken", deviceToken);
			editor.commit();
		}
		return deviceToken;
	}

	/**
	 *  生成device UUID
	 * 
	 * @return String
	 */
	public String getDeviceUUID() {
		SharedPreferences preferences = mContext.getSharedPreferences("app",
				mContext.MODE_PRIVATE);
		String deviceUuid = preferences.getString("deviceUUID", null);
		if (deviceUuid == null) {
			deviceUuid = readUUIDFromFile();
			if (deviceUuid == null) {
				UUID uuid;
				try {
					final String androidId = Settings.Secure.getString(mContext
							.getContentResolver(), Settings.Secure.ANDROID_ID);
					// Both a null ANDROID_ID and this one listed value fall through to the device
					// id, and then to a random UUID when the device id is null as well.
					if (androidId == null
							|| "9774d56d682e549c".equals(androidId)) {
						final TelephonyManager tm = (TelephonyManager) mContext
								.getSystemService(mContext.TELEPHONY_SERVICE);
						final String deviceId = tm.getDeviceId();
						if (deviceId != null) {
							uuid = UUID.nameUUIDFromBytes(deviceId
									.getBytes("utf8"));
						} else {
							uuid = UUID.randomUUID();
						}
					} else {
						// nameUUIDFromBytes gives a name-based (MD5) UUID, so the same ANDROID_ID
						// always gives the same UUID.
						uuid = UUID.nameUUIDFromBytes(androidId
								.getBytes("utf8"));
					}
					deviceUuid = uuid.toString();
				} catch (Exception e) {
					// Any failure, such as a missing phone permission or an unavailable telephony
					// service, falls back to a random UUID, which is then saved like a derived
					// one.
					deviceUuid = UUID.randomUUID().toString();
				}
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("deviceUUID", deviceUuid);
				editor.commit();
				saveUUIDToFile(deviceUuid);
			}
		}
		return deviceUuid;
	}

	/**
	 * 获取GPS设备信息
	 * 
	 * @return String
	 */
	public String getGPSSupport() {
		LocationManager myLocationManager;
		String serviceName = Context.LOCATION_SERVICE;
		try {
			myLocationManager = (LocationManager) mContext
					.getSystemService(serviceName);
			if (myLocationManager == null)
				return "0";
			return "1";
		} catch (SecurityException e) {
			Toast.makeText(mContext,
					EUExUtil.getString("no_permisson_declare"), Toast.LENGTH_SHORT)
					.show();
			return "0";
		}
	}

	/**
	 *  获取ICCID
	 * 
	 * @return String
	 */
	public String getICCID() {
		String iccid;
		TelephonyManager c = (TelephonyManager) mContext
				.getSystemService(mContext.TELEPHONY_SERVICE);
		iccid = c.getSimSerialNumber();
		if (iccid == null) {
			iccid = "unknown";
		}
		return iccid;
	}
	
	/**
	 *  获取IMEI
	 * 
	 * @return String
	 */
	public String getIMEI() {
		TelephonyManager c = (TelephonyManager) mContext
				.getSystemService(mContext.TELEPHONY_SERVICE);
		return c.getDeviceId();
	}
	
	/**
	 *  获取IMSI
	 * 
	 * @return String
	 */
	public String getIMSI() {
		String imsi;
		TelephonyManager c = (TelephonyManager) mContext
				.getSystemService(mContext.TELEPHONY_SERVICE);
		imsi = c.getSubscriberId();
		if (imsi == null) {
			imsi = "unknown";
		}
		return imsi;
	}
	
	/**
	 *  获取管理知Knox
	 * 
	 * @return KNOXDeviceManager
	 */
	public synchronized KNOXDeviceManager getKNOXManager() {
		return mKNOXDPManager;
	}

	/**
	 *  获取键盘类型
	 * 
	 * @return String
	 */
	public String getKeyBoardType() {
		String type = null;
		int keyboard = mContext.getResources().getConfiguration().keyboard;
		switch (keyboard) {
		case Configuration.KEYBOARD_UNDEFINED:
			type = "0";
			break;
		case Configuration.KEYBOARD_NOKEYS:
			type = "0";
			break;
		case Configuration.KEYBOARD_QWERTY:
			type = "1";
			break;
		case Configuration.KEYBOARD_12KEY:
			type = "1";
		}
		return type;
	}

	/**
	 *  获取MAC地址
	 * 
	 * @return String
	 */
	public String getMacAddress() {
		String mac = null;
		if (android.os.Build.VERSION.SDK_INT > 22) {
			mac = readFileContent("/sys/class/net/wlan0/address").trim();
		}
		if (TextUtils.isEmpty(mac)) {
			try {
				WifiManager wifi = (WifiManager) mContext.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				mac = wifi.getConnectionInfo().getMacAddress();
			} catch (Exception e) {
			}
			if (mac == null) {
				mac = getMac();
			}
		}
		return mac;
	}

	/**
	 * 获取移动网络支持情况
	 * 
	 * @return String
	 */
	public String getMobileDataNetworkSupport() {
		ConnectivityManager ConnManager;
		String serviceString = Context.CONNECTIVITY_SERVICE;
		try {
			ConnManager = (ConnectivityManager) mContext
					.getApplicationContext().getSystemService(serviceString);
			if (ConnManager != null) {
				NetworkInfo networkInfo = ConnManager.getActiveNetworkInfo();
				if (networkInfo != null
						&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					return "1";
				}
			}
			return "0";
		} catch (SecurityException e) {
			Toast.makeText(mContext,
					EUExUtil.getString("no_permisson_declare"),
					Toast.LENGTH_SHORT).show();
			return "0";
		}
	}

	/**
	 *  获取当前Sim卡网络运营商
	 * 
	 * @return String
	 */
	public String getMobileOperatorName() {
		String operatorName = "unKnown";
		TelephonyManager telManager = (TelephonyManager) mContext
				.getSystemService(mContext.TELEPHONY_SERVICE);
		if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String imsiNum = telManager.getNetworkOperator();
			LogUtils.i(TAG, "imsiNum: " + imsiNum);
			if (imsiNum.equals("46000") || imsiNum.equals("46002")) {
				operatorName = "中国移动";
			} else if (imsiNum.equals("46001")) {
				operatorName = "中国联通";
			} else if (imsiNum.equals("46003")) {
				operatorName = "中国电信";
			} else {
				operatorName = telManager.getSimOperatorName();
			}
		}
		return operatorName;
	}

	/**
	 *  获取当前设备状态
	 * 
	 * @return int
	 */
	public int getNetworkStatus() {
		// Starts as unreachable, so a null service, no active network or an unavailable network
		// all return -1.
		int momodifStatus = F_JV_CONNECT_UNREACHABLE;
		ConnectivityManager ConnManager;
		String serviceString = Context.CONNECTIVITY_SERVICE;
		try {
			ConnManager = (ConnectivityManager) mContext
					.getApplicationContext().getSystemService(serviceString);
			if (ConnManager != null) {
				NetworkInfo networkInfo = ConnManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable()) {
					int currentNetType = networkInfo.getType();
					// Mobile network types other than the 2G ones listed (3G and later, such as LTE)
					// report F_JV_CONNECT_3G; connection types other than mobile and Wi-Fi report
					// F_JV_CONNECT_UNREACHABLE.
					switch (currentNetType) {
					case ConnectivityManager.TYPE_MOBILE:
						TelephonyManager tm = (TelephonyManager) mContext
								.getSystemService(mContext.TELEPHONY_SERVICE);
						int networkType = tm.getNetworkType();
						switch (networkType) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
						case TelephonyManager.NETWORK_TYPE_GSM:
							momodifStatus = F_JV_CONNECT_GPRS;
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
							momodifStatus = F_JV_CONNECT_3G;
							break;
						default:
							momodifStatus = F_JV_CONNECT_3G;
							break;
						}
						break;
					case ConnectivityManager.TYPE_WIFI:
						momodifStatus = F_JV_CONNECT_WIFI;
						break;
					default:
						break;
					}
				}
			}
		} catch (SecurityException e) {
			Toast.makeText(mContext,
					EUExUtil.getString("no_permisson_declare"),
					Toast.LENGTH_SHORT).show();
		}
		return momodifStatus;
	}

	/**
	 *  获取手机号
	 * 
	 * @return String
	 */
	public String getPhoneNumber() {
		String phoneNumber = "";
		TelephonyManager telManager = (TelephonyManager) mContext
				.getSystemService(mContext.TELEPHONY_SERVICE);
		phoneNumber = telManager.getLine1Number();
		if (phoneNumber == null)
			phoneNumber = "unKnown";
		return phoneNumber;
	}

	/**
	 *  获取当前设备是否root
	 * 
	 * @return boolean
	 */
	public synchronized boolean getRootStatus() {
		boolean isUseSu = true;
		Log.i("mdmLogin", "getRootStatus");
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			Log.w("*** DEBUG ***", "Unexpected error - Here is what I know: "
					+ e.getMessage());
			isUseSu = false;
			LogUtils.o("cannot run su command " + e.getMessage());
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isUseSu;
	}

	/**
	 * 获取mac地址，设备信息进行medd加密
	 * 
	 * @return String
	 */
	public String getSoftToken() {
		String data[] = new String[4];
		String deviceToken = null;
		String appkey = EUExUtil.getString("appkey");
		SharedPreferences preferences = mContext.getSharedPreferences("app",
				mContext.MODE_PRIVATE);
		deviceToken = preferences.getString("softToken", null);
		if (deviceToken == null) {
			boolean getContent = true;
			try {
				data[0] = getMacAddress();
				TelephonyManager tm = (TelephonyManager) mContext
						.getSystemService(mContext.TELEPHONY_SERVICE);
				data[1] = tm.getDeviceId();
				data[2] = getCPUSerial();
				data[3] = decodeStr(appkey);

			} catch (Exception e) {
				e.printStackTrace();
			}

			LogUtils.o("mac : " + data[0] + " deviceId : " + data[1]
					+ " cpu : " + data[2]);
			deviceToken = getMD5Code(data);
			if (deviceToken == null)
				getContent = false;
			if (appkey == null) {
				getContent = false;
			}
			if (getContent) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("softToken", deviceToken);
				editor.commit();
			} else {
				deviceToken = null;
			}
		}
		return deviceToken;
	}

	/**
	 *  获取系统安装应用
	 * 
	 * @return List<PackageInfoData>
	 */
	public List<PackageInfoData> getSystemInstallApplication() {
		// Keeps the packages whose FLAG_SYSTEM bit is set; this builds every PackageInfoData
		// first, starting a size query for each package.
		List<PackageInfoData> allInstalledPackages = getAllInstallApplication();
		List<PackageInfoData> systemPackages = new ArrayList<PackageInfoData>();
		int length = allInstalledPackages.size();
		for (int i = 0; i < length; i++) {
			int curFlag = allInstalledPackages.get(i).packageInfo.applicationInfo.flags
					& ApplicationInfo.FLAG_SYSTEM;
			if (curFlag > 0) {
				systemPackages.add(allInstalledPackages.get(i));
			}
		}
		return systemPackages;
	}

	/**
	 *  获取touch 配置
	 * 
	 * @return String
	 */
	public String getTouchScreenType() {
		// NOTOUCH and any unlisted value such as UNDEFINED give "0"; stylus and finger screens
		// give "1".
		int touchConfig = mContext.getResources().getConfiguration().touchscreen;
		String ret = "0";
		switch (touchConfig) {
		case Configuration.TOUCHSCREEN_NOTOUCH:
			ret = "0";
			break;
		case Configuration.TOUCHSCREEN_STYLUS:
			ret = "1";
			break;
		case Configuration.TOUCHSCREEN_FINGER:
			ret = "1";
			break;
		}
		return ret;
	}

	/**
	 *  获取用户安装应用
	 * 
	 * @return List<PackageInfoData>
	 */
	public List<PackageInfoData> getUserInstallApplication() {
		// Despite its name, systemPackages here collects the packages whose FLAG_SYSTEM bit is
		// clear.
		List<PackageInfoData> allInstalledPackages = getAllInstallApplication();
		List<PackageInfoData> systemPackages = new ArrayList<PackageInfoData>();
		int length = allInstalledPackages.size();
		for (int i = 0; i < length; i++) {
			int curFlag = allInstalledPackages.get(i).packageInfo.applicationInfo.flags
					& ApplicationInfo.FLAG_SYSTEM;
			if (curFlag <= 0) {
				systemPackages.add(allInstalledPackages.get(i));
			}
		}
		return systemPackages;
	}

	/**
	 *  获取wifi状态
	 * 
	 * @return String
	 */
	public String getWIFISupport() {
		// Returns "1" whenever the Wi-Fi service object exists, whatever the radio state.
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return "0";
		return "1";
	}

	/**
	 *  安装应用
	 * 
	 * @return void
	 */
	public void install(File apkFile, String commandUUID) {
		LogUtils.o("install app start: "
				+ (apkFile == null ? "null" : apkFile.getAbsolutePath()));
		if (mKNOXDPManager.isKNOXactive()) {
			if (mKNOXDPManager.installApplication(apkFile.getAbsolutePath(),
					false)) {
				MDMService.mapOfCommandAck.get(commandUUID)
						.setInstallApplication(true);
				Intent intent = new Intent("mdmAckcommand");
				intent.putExtra("commandUUID", commandUUID);
				intent.setClass(mContext, MDMService.class);
				mContext.startService(intent);
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(mContext, MDMServiceActivity.class);
			// 1: 安装应用
			intent.putExtra("action", 1);
			intent.putExtra("commandUUID", commandUUID);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			mContext.startActivity(intent);
		}
	}

	/**
	 *  判断管理器是否激活
	 * 
	 * @return boolean
	 */
	public boolean isDeviceManagerActive() {
		return mDPManager.isAdminActive(componentName);
	}

	/**
	 *  锁屏
	 * 
	 * @return boolean
	 */
	public boolean lockScreen() {
		Log.d("device", "----lockScreen----");

		boolean ret = false;
		if (mDPManager.isAdminActive(componentName)) {
			// 锁屏
			try {
				lockNow();
			} catch (Exception e) {
				LogUtils.oe("lockScreen", e);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 *  操作手机管理器
	 * 
	 * @return void
	 */
	public void openDeviceManager() {

		Log.d("device", "----openDeviceManager----");

		Intent intent = new Intent();
		intent.setClass(mContext, MDMServiceActivity.class);
		// 0: 激活设备管理器
		intent.putExtra("action", 0);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);

	}

	/**
	 *  输出Logcat日志信息
	 * 
	 * @return File
	 */
	public File outputLogcatInfo(Context context) {
		File logFile = null;
		try {
			String filePath = context.getDir("files", Context.MODE_PRIVATE)
					.getAbsolutePath() + "/AppCanDebug.log";
			List<String> arrCmd = new ArrayList<String>();
			arrCmd.add("logcat");
			arrCmd.add("-d");
			arrCmd.add("-f");
			arrCmd.add(filePath);
			Process process = Runtime.getRuntime().exec(
					arrCmd.toArray(new String[arrCmd.size()]));
			int status = process.waitFor();
			LogUtils.o("outputLogcatInfo: status==" + status);
			logFile = new File(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logFile;
	}
	
	/**
	 *  移除密码配置
	 * 
	 * @return boolean
	 */
	public boolean removePasswordConfig() {
		boolean ret = false;
		if (mDPManager.isAdminActive(componentName)) {
			mDPManager
					.setPasswordQuality(
							componentName,
							DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			mDPManager.setPasswordMinimumLength(componentName, 0);
			mDPManager.setPasswordMinimumSymbols(componentName, 0);
			mDPManager.setMaximumTimeToLock(componentName, 0);
			mDPManager.setPasswordExpirationTimeout(componentName, 0);
			mDPManager.setPasswordMinimumSymbols(componentName, 0);
			mDPManager.setPasswordHistoryLength(componentName, 0);
			mDPManager.setMaximumFailedPasswordsForWipe(componentName,
					Integer.MAX_VALUE);
			ret = true;
		}
		return ret;
	}

	public void requirePasscode() {
	}

	/**
	 *  重置密码
	 * 
	 * @return boolean
	 */
	public boolean resetPassword(String passCode) {
		boolean ret = false;
		if (mDPManager.isAdminActive(componentName)) {
			ret = mDPManager.resetPassword(passCode, 0);
		}
		return ret;
	}

	/**
	 *  设置所有消息是否允许
	 * 
	 * @return void
	 */
	public void setAllMessageEnable(boolean enabled) {
		setIncomingSMSEnable(enabled);
		setOutgoingSMSEnable(enabled);
		setIncomingMMSEnable(enabled);
		setOutgoingMMSEnable(enabled);
	}

	/**
	 *  NFC,AndroidBeam
	 * 
	 * @return void
	 */
	public void setAndroidBeamEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setAndroidBeamEnable(enabled);
		}
	}

	public void setAppInsAndUninsEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setAppInstallEnable(enabled);
			mKNOXDPManager.setAppUninstallEnable(enabled);
		}
	}

	public void setApplicationInstallationDisabled(String packageName) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setApplicationInstallationDisabled(packageName);
		}
	}

	public void setApplicationInstallationEnabled(String packageName) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setApplicationInstallationEnabled(packageName);
		}
	}

	public void setApplicationUninstallationDisabled(String packageName) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setApplicationUninstallationDisabled(packageName);
		}
	}

	public void setApplicationUninstallationEnabled(String packageName) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setApplicationUninstallationEnabled(packageName);
		}
	}

	/**
	 * 录音
	 * 
	 * @return void
	 */
	public void setAudioRecordEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setAudioRecordEnable(enabled);
		}
	}

	/**
	 * The KNOX setting is applied only when active, but the MDMBlueToothManager restriction is
	 * always set, and disabling also closes Bluetooth.
	 */
	public void setBluetoothEnable(boolean enabled) {
		// 开关蓝牙
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setBluetoothEnable(enabled);

		}
		MDMBlueToothManager.getInstance(mContext).setBluetoothAllRestricted(
				enabled);
		if (!enabled) {
			MDMBlueToothManager.getInstance(mContext).closeBlueTooth();
		}
	}

	/**
	 *  禁止callPhone
	 * 
	 * @return void
	 */
	public void setCallPhoneEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			// 紧急电话 = 禁止打电话
			mKNOXDPManager.setEmergencyCallOnly(!enabled);
		}
	}
	
	/**
	 *  设置是否操作相机
	 * 
	 * @return boolean
	 */
	public boolean setCameraEnable(boolean enabled) {
		try {
			if (mKNOXDPManager.isKNOXactive()) {
				mKNOXDPManager.setCameraEnable(enabled);
			} else {
				mDPManager.setCameraDisabled(componentName, !enabled);
			}
		} catch (Exception e) {
			LogUtils.oe("setCameraEnable", e);
			e.printStackTrace();
		}
		return enabled;
	}

	public void setClipboardEnabled(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setClipboardEnabled(enabled);
		}
	}

	public void setDateRoaming(boolean enabled) {
	}

	public void setDeveloperModeEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setDeveloperModeEnable(enabled);
		}
	}

	public void setGPSStateChangeEnabled(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setGPSStateChangeEnabled(enabled);
		}
	}

	/**
	 *  耳机
	 * 
	 * @return void
	 */
	public void setHeadphoneEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setHeadphoneEnable(enabled);
		}
	}

	public void setHomeKeyEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setHomeKeyEnable(enabled);
		}
	}

	/**
	 *  彩信操作
	 * 
	 * @return void
	 */
	public void setIncomingMMSEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setIncomingMMSEnable(enabled);
		}
	}

	/**
	 *  收短信不允许
	 * 
	 * @return void
	 */
	public void setIncomingSMSEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setIncomingSMSEnable(enabled);
		}
	}

	public void setLocationProviderState(String provider, boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setLocationProviderState(provider, enabled);
		}
	}

	public void setMicrophoneEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setMicrophoneEnable(enabled);
		}
	}

	/**
	 * Looks up a public setMobileDataEnabled on the ConnectivityManager class itself, unlike
	 * toggleMobileData, which goes through mService. getMethod throws instead of returning null,
	 * so a missing method lands in the generic catch.
	 */
	public void setMobileDataEnabled(boolean state) {
		try {
			ConnectivityManager ConnManager;
			String serviceString = Context.CONNECTIVITY_SERVICE;
			ConnManager = (ConnectivityManager) mContext
					.getApplicationContext().getSystemService(serviceString);
			if (ConnManager != null) {
				Method mtd = ConnManager.getClass().getMethod(
						"setMobileDataEnabled", Boolean.TYPE);
				if (mtd != null) {
					mtd.invoke(ConnManager, state);
					LogUtils.o("setMobileDataEnabled: " + state);
				}
			} else {
				LogUtils.o("setMobileDataEnabled: ConnectivityManager is null");
			}
		} catch (SecurityException e) {
			Toast.makeText(mContext,
					EUExUtil.getString("no_permisson_declare"),
					Toast.LENGTH_SHORT).show();
			LogUtils.oe("setMobileDataEnabled", e);
		} catch (Exception e) {
			LogUtils.oe("setMobileDataEnabled", e);
		}
	}

	/**
	 *   允许模拟定位
	 * 
	 * @return void
	 */
	public void setMockLocationEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setMockLocationEnable(enabled);
		}
	}

	/**
	 *  允许NFC
	 * 
	 * @return void
	 */
	public void setNFCEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setNFCEnable(enabled);
		}
	}

	/**
	 *  允许发彩信
	 * 
	 * @return void
	 */
	public void setOutgoingMMSEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setOutgoingMMSEnable(enabled);
		}
	}
	
	/**
	 *  允许发短信
	 * 
	 * @return void
	 */
	public void setOutgoingSMSEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setOutgoingSMSEnable(enabled);
		}
	}

	/**
	 * Quality is picked by precedence: minComplexChars > 0 gives COMPLEX, otherwise
	 * isRequiredAlphanumeric == 1 gives ALPHANUMERIC, otherwise UNSPECIFIED. Each numeric field is
	 * applied only when it is 0 or more, so a negative value leaves that policy unchanged. Nothing
	 * happens, and no activity starts, when the admin is inactive.
	 */
	public void setPasswordConfig(MDMPasswordConfigInfo passwordConfigInfo,
			String commandUUID) {
		if (mDPManager.isAdminActive(componentName)) {
			if (passwordConfigInfo.minComplexChars > 0)
				mDPManager
						.setPasswordQuality(
								componentName,
								DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
			else if (passwordConfigInfo.isRequiredAlphanumeric == 1)
				mDPManager
						.setPasswordQuality(
								componentName,
								DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
			else
				mDPManager
						.setPasswordQuality(
								componentName,
								DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

			if (passwordConfigInfo.maxInactivity >= 0) {
				// Minutes to milliseconds in int arithmetic: 5 gives 300000, and values above
				// 35791 minutes overflow the int before it is widened.
				mDPManager.setMaximumTimeToLock(componentName,
						passwordConfigInfo.maxInactivity * 60 * 1000);
			}
			if (passwordConfigInfo.minlength >= 0) {
				mDPManager.setPasswordMinimumLength(componentName,
						passwordConfigInfo.minlength);
			}
			if (passwordConfigInfo.minComplexChars >= 0) {
				mDPManager.setPasswordMinimumSymbols(componentName,
						passwordConfigInfo.minComplexChars);
			}
			if (passwordConfigInfo.maxPinAgeIndays >= 0) {
				// Days to milliseconds, e.g. 7 gives 7 * 86400 * 1000 = 604800000. The product is
				// computed in long.
				mDPManager.setPasswordExpirationTimeout(componentName,
						passwordConfigInfo.maxPinAgeIndays * 86400L * 1000);
			}
			if (passwordConfigInfo.pinHistory >= 0) {
				mDPManager.setPasswordHistoryLength(componentName,
						passwordConfigInfo.pinHistory);
			}
			// A limit below 1 is replaced by Integer.MAX_VALUE instead of being passed through.
			if (passwordConfigInfo.maxFailedAttempts >= 1) {
				mDPManager.setMaximumFailedPasswordsForWipe(componentName,
						passwordConfigInfo.maxFailedAttempts);
			} else {
				mDPManager.setMaximumFailedPasswordsForWipe(componentName,
						Integer.MAX_VALUE);// 去掉系统默认值
			}
			// After the policies are applied, MDMServiceActivity is started with action 3 and the
			// commandUUID.
			Intent intent = new Intent();
			intent.setClass(mContext, MDMServiceActivity.class);
			// 3: 设置密码配置
			intent.putExtra("action", 3);
			intent.putExtra("commandUUID", commandUUID);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 *  控制位置信息服务
	 * 
	 * @return void
	 */
	public void setPositionEnable(boolean enabled) {
		setGPSStateChangeEnabled(true);
		List<String> allLocationProviders = getAllLocationProviders();
		if (allLocationProviders != null) {
			for (int i = 0; i < allLocationProviders.size(); i++) {
				setLocationProviderState(allLocationProviders.get(i), enabled);
			}
		}
		setGPSStateChangeEnabled(enabled);
	}

	public void setSDCardWriteEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setSDCardWriteEnable(enabled);
		}
	}

	public void setScreenCaptureEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setScreenCaptureEnable(enabled);
		}
	}

	public void setSdCardEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setSdCardEnable(enabled);
		}
	}

	public void setUsbDebuggingEnabled(boolean usbDebuggingEnabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setUsbDebuggingEnabled(usbDebuggingEnabled);
		}
	}

	public void setUsbHostStorageEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setUsbHostStorageEnable(enabled);
		}
	}

	public void setUsbMediaPlayerAvailabilityEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setUsbMediaPlayerAvailabilityEnable(enabled);
		}
	}

	public void setUsbTethering(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setUsbTethering(enabled);
		}
	}

	/**
	 *  录像
	 * 
	 * @return void
	 */
	public void setVideoRecordEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setVideoRecordEnable(enabled);
		}
	}

	public void setVoiceRoaming(boolean enabled) {
	}

	/**
	 * Uses KNOX when active and otherwise falls back to the MDMWifiManager restriction.
	 */
	public void setWifiEnable(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.setWiFiEnable(enabled);
		} else {
			MDMWifiManager.getInstance(mContext)
					.setWifiAllRestricted(enabled);
		}
	}

	/**
	 *  开启GPS
	 * 
	 * @return void
	 */
	public void startGPS(boolean enabled) {
		if (mKNOXDPManager.isKNOXactive()) {
			mKNOXDPManager.startGPS(enabled);
		}
	}

	/**
	 *  卸载应用
	 * 
	 * @return void
	 */
	public void uninstall(String packageName, String commandUUID) {
		if (mKNOXDPManager.isKNOXactive()) {
			boolean ret = mKNOXDPManager.uninstallApplication(packageName,
					false);
			MDMService.mapOfCommandAck.get(commandUUID)
					.setUnInstallApplication(ret);
			Intent intent = new Intent("mdmAckcommand");
			intent.putExtra("commandUUID", commandUUID);
			intent.setClass(mContext, MDMService.class);
			mContext.startService(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(mContext, MDMServiceActivity.class);
			// 2: 卸载应用
			intent.putExtra("action", 2);
			intent.putExtra("commandUUID", commandUUID);
			intent.setData(Uri.parse("package:" + packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 *  清除所有数据恢复出厂设置
	 * 
	 * @return boolean
	 */
	public boolean wipeData() {
		// 恢复出厂设置
		boolean ret = false;
		// Returns true as soon as the wipe is requested with an active admin.
		if (mDPManager.isAdminActive(componentName)) {
			mDPManager.wipeData(4);
			ret = true;
		}
		return ret;
	}

	/**
	 * 
	 * @Description: 已安装应用的包信息
	 *
	 */
	public class PackageInfoData {
		public PackageInfo packageInfo;
		public PkgSizeObserver sizeObserver;
		public long totalsize = 0;
		public long staticsize = 0;
		public boolean isSizeInvoke = false;
		public String packName = "unidentified";
		public String applicationName = "unidentified";
		public String shortVersion = "unidentified";
		public String version = "unidentified";
		public boolean isSystem = true;

		public PackageInfoData(PackageInfo packageInfo) {
			this.packageInfo = packageInfo;
			packName = packageInfo.packageName;
			applicationName = packageInfo.applicationInfo.loadLabel(
					mContext.getPackageManager()).toString();
			// shortVersion holds the numeric versionCode as text, while version takes versionName,
			// which can be null.
			shortVersion = String.valueOf(packageInfo.versionCode);
			version = packageInfo.versionName;
			sizeObserver = new PkgSizeObserver(this);// 获取单个程序大小的对象
			// isSystem starts true and is overwritten here from the FLAG_SYSTEM bit, the same test
			// getSystemInstallApplication uses.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				isSystem = true;
			} else {
				isSystem = false;
			}
			updateSize();
		}

		/**
		 * Calls the hidden getPackageSizeInfo(String, IPackageStatsObserver) by reflection with
		 * sizeObserver as the callback. Any failure is only printed, so the size fields stay at
		 * their previous values.
		 */
		public void updateSize() {
			isSizeInvoke = false;
			PackageManager pManager = mContext.getPackageManager();
			try {
				Method getPackageSizeInfo = pManager.getClass().getMethod(
						"getPackageSizeInfo", String.class,
						IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(pManager, packName, sizeObserver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
