/*
 * Turns one plist Wi-Fi profile dictionary into an MDMWifiConfigInfo that wraps a new
 * WifiConfiguration, filling in the MDM flags (auto-join, list type), the SSID, the hidden flag,
 * the WEP or WPA key settings and the HTTP proxy. The proxy step goes through reflection: the
 * helpers read the configuration's linkProperties field, call LinkProperties.setHttpProxy with an
 * android.net.ProxyProperties object looked up by class name, then set the proxySettings enum
 * field by constant name. Any exception in the main parse makes the factory return null instead of
 * a partial object, while reflection failures inside the proxy helpers are only printed and the
 * rest of the configuration is kept.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.net.wifi.WifiConfiguration;

import com.dd.plist.NSDictionary;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.sytavik.wbpalmstar.plugin.uexMDM.data.MDMWifiConfigInfo;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

/**
 * 管理其他WIFI SSID收藏信息
 */
public class MDMWifiConfigInfoFactory {
	
	/**
	 * SSID_STR, EncryptionType and ProxyType are read without a containsKey check, so a profile
	 * lacking one of them fails on toString and the catch below turns that into a null result; the
	 * other keys are optional.
	 */
	public static MDMWifiConfigInfo createMDMWifiConfigInfo(
			final NSDictionary wifiProfile) {
		MDMWifiConfigInfo result = null;
		result                   = new MDMWifiConfigInfo();
		WifiConfiguration wifiConfig = new WifiConfiguration();
		result.setWifiConfig(wifiConfig);
		try {
			if(wifiProfile.containsKey("AutoJoin")){
				// The match is exact and case-sensitive, so "true" gives 1 while "TRUE" or "yes"
				// give 0, unlike HIDDEN_NETWORK below, which ignores case.
				result.setAutoJoin(wifiProfile.get("AutoJoin").toString().equals("true")?1:0);
			}
			
			if(wifiProfile.containsKey("Type")){
				String type = wifiProfile.get("Type").toString();
				// Type maps to the whitelist field as whitelist 1, blacklist 0, normal -1,
				// restrictAll 2; any other value leaves the field at whatever MDMWifiConfigInfo
				// starts with.
				if("whitelist".equals(type)){
					result.setWhitelist(1);
					LogUtils.i("mdm","white ");
				}else if("blacklist".equals(type)){
					result.setWhitelist(0);
					LogUtils.i("mdm","black ");
				}else if("normal".equals(type)){
					result.setWhitelist(-1);
					LogUtils.i("mdm","normal ");
				}else if("restrictAll".equals(type)){
					result.setWhitelist(2);
					LogUtils.i("mdm","restrictAll ");
				}
			}

			// wifi基本信息配置
			// 加双引号是为了与getConfiguredNetworks返回的SSID匹配
			
			wifiConfig.SSID = "\"" + wifiProfile.get("SSID_STR").toString()
					+ "\"";
			boolean hiddenNetwork = false;
			// wifi AP是否隐藏
			if (wifiProfile.containsKey("HIDDEN_NETWORK"))
			{
				hiddenNetwork = wifiProfile.get("HIDDEN_NETWORK")
						.toString().equalsIgnoreCase("true");
				
			}
			wifiConfig.hiddenSSID = hiddenNetwork;
			// 加密参数
			String encryptionType = wifiProfile.get("EncryptionType")
					.toString();
			// Any type other than None gets a quoted password, for example secret becomes
			// "secret", but only WEP and WPA go on to use it; any other type leaves the key and
			// cipher sets unchanged.
			if (!encryptionType.equalsIgnoreCase("None")) {
				String password = "\"" + wifiProfile.get("Password").toString()
						+ "\"";

				if (encryptionType.equalsIgnoreCase("WEP")) {
					// The key goes in WEP slot 0 and that slot is chosen for transmit; both 40-
					// and 104-bit group ciphers are allowed so either key length is accepted.
					wifiConfig.wepKeys[0] = password;
					wifiConfig.wepTxKeyIndex = 0;
					wifiConfig.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.NONE);
					wifiConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP40);
					wifiConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP104);
				} else if (encryptionType.equalsIgnoreCase("WPA")) {
					// WPA pre-shared key with both TKIP and CCMP allowed for group and pairwise
					// ciphers, so the entry can match either cipher suite.
					wifiConfig.preSharedKey = password;
					wifiConfig.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wifiConfig.allowedAuthAlgorithms
							.set(WifiConfiguration.AuthAlgorithm.OPEN);
					wifiConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);
					wifiConfig.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					wifiConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);
					wifiConfig.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					wifiConfig.status = WifiConfiguration.Status.ENABLED;
				}
			} else {
				// An open network is stored as key management NONE with an empty quoted WEP key in
				// slot 0.
				wifiConfig.wepKeys[0] = "\"\"";
				wifiConfig.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.wepTxKeyIndex = 0;
			}
			// wifi LinkProperties配置
			String proxyType = wifiProfile.get("ProxyType").toString();
			if (!proxyType.equalsIgnoreCase("None")) {
				// Only Manual builds a proxy; Auto throws, which the catch turns into a null
				// result, and any other value leaves the proxy settings untouched.
				if (proxyType.equalsIgnoreCase("Manual")) {
					String proxyServer       = wifiProfile.get("ProxyServer").toString();
					// A non-numeric ProxyServerPort throws NumberFormatException here, so the
					// whole profile yields null.
					int proxyServerPort      = Integer.parseInt(wifiProfile
							.get("ProxyServerPort").toString());
					String proxyUserName     = wifiProfile.containsKey("ProxyUsername")
							? wifiProfile.get("ProxyUsername").toString() : null;
					String proxyPassword     = wifiProfile.containsKey("ProxyPassword")
							? wifiProfile.get("ProxyPassword").toString() : null;
					WifiProxyProperties proxyProperties = new WifiProxyProperties(
							proxyServer, proxyServerPort, proxyUserName,
							proxyPassword);
					setWifiProxySettings(wifiConfig, proxyProperties);
				} else if (proxyType.equalsIgnoreCase("Auto")) {
					// TODO 未实现
					throw new Exception(
							"The ProxyType \"Auto\" is Not being Supported");
				}
			} else {
				removeWifiProxySettings(wifiConfig);
			}
			return result;
		} catch (Exception e) {
			// Callers must check for null, since every exception in the steps above ends here.
			LogUtils.o("parseWifiConfig Exception: "
					+ e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Holds the parsed manual proxy values; setWifiProxySettings passes only the server and port
	 * on to ProxyProperties.
	 */
	static class WifiProxyProperties {
		public String proxyServer;
		public int proxyServerPort;
		public String proxyUserName;
		public String proxyPassword;

		public WifiProxyProperties(String proxyServer, int proxyServerPort,
				String proxyUserName, String proxyPassword) {
			super();
			this.proxyServer = proxyServer;
			this.proxyServerPort = proxyServerPort;
			this.proxyUserName = proxyUserName;
			this.proxyPassword = proxyPassword;
		}

	}

	/**
	 * Looks only at fields declared by the object's own runtime class, private ones included, and
	 * not at inherited fields.
	 */
	public static Object getDeclaredField(Object obj, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		Object out = field.get(obj);
		return out;
	}

	/**
	 * Finds public fields only, including inherited ones, and reads them without changing their
	 * accessibility.
	 */
	public static Object getField(Object obj, String name) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {
		Field field = obj.getClass().getField(name);
		Object out = field.get(obj);
		return out;
	}

	/**
	 * If WifiConfiguration has no public linkProperties field or the platform lacks these classes,
	 * the exception is printed and nothing changes; a null linkProperties returns before
	 * proxySettings is touched.
	 */
	private static void removeWifiProxySettings(WifiConfiguration config) {
		if (config != null) {
			try {
				Object linkProperties = getField(config, "linkProperties");
				if (linkProperties == null)
					return;

				Class proxyPropertiesClass = Class
						.forName("android.net.ProxyProperties");

				Class[] setHttpProxyParams = new Class[1];
				setHttpProxyParams[0] = proxyPropertiesClass;
				Class lpClass = Class.forName("android.net.LinkProperties");
				Method setHttpProxy = lpClass.getDeclaredMethod("setHttpProxy",
						setHttpProxyParams);
				setHttpProxy.setAccessible(true);
				// Wrapping null in an array passes one null argument to setHttpProxy; a bare null
				// would be taken as an empty argument list.
				setHttpProxy.invoke(linkProperties, new Object[] { null });

				setProxySettings("NONE", config);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void setEnumField(Object obj, String value, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field f = obj.getClass().getField(name);
		// Resolves the constant by name within the field's own enum type; a name that is not a
		// constant of that enum throws IllegalArgumentException.
		f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
	}

	private static void setProxySettings(String ProxySettings,
			WifiConfiguration config) throws SecurityException,
			IllegalArgumentException, NoSuchFieldException,
			IllegalAccessException {
		// The code here passes "NONE" when clearing the proxy and "STATIC" when setting a manual
		// one.
		setEnumField(config, ProxySettings, "proxySettings");
	}

	private static void setWifiProxySettings(WifiConfiguration config,
			WifiProxyProperties pProperties) {
		if (config != null) {
			try {
				Object linkProperties = getField(config, "linkProperties");
				if (linkProperties == null)
					return;

				Class proxyPropertiesClass = Class
						.forName("android.net.ProxyProperties");
				Class[] setHttpProxyParams = new Class[1];
				setHttpProxyParams[0] = proxyPropertiesClass;
				Class lpClass = Class.forName("android.net.LinkProperties");
				Method setHttpProxy = lpClass.getDeclaredMethod("setHttpProxy",
						setHttpProxyParams);
				setHttpProxy.setAccessible(true);

				// Only host and port are passed on; the third String argument is null.
				Constructor proxyPropertiesCtro = proxyPropertiesClass
						.getConstructor(String.class, int.class, String.class);

				Object proxyProperties = proxyPropertiesCtro.newInstance(
						pProperties.proxyServer, pProperties.proxyServerPort,
						null);
				setHttpProxy.invoke(linkProperties, proxyProperties);
				// STATIC is set only after setHttpProxy succeeded, so a failure earlier leaves
				// proxySettings as it was.
				setProxySettings("STATIC", config);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
