package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.content.SharedPreferences;

import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;

/**
 * The logged-in account and its logout times, kept in the "xmpp_info" preferences, whose "imid"
 * also names the account's message database (BaseMsgDbHelper).
 */
public class ChaterInfoDao {

	private static final String KEY_IMID = "imid";
	private static final String KEY_PWD = "pwd";
	private static final String KEY_NICKNAME = "nickName";
	private static final String KEY_HEADER_URL = "headerUrl";
	private static final String KEY_LOGOUT_TIME = "logoutTime_";
	private SharedPreferences sp;

	public ChaterInfoDao(Context context) {
		sp = context.getApplicationContext().getSharedPreferences("xmpp_info", Context.MODE_PRIVATE);
	}

	public void saveChaterInfo(ChaterInfo chaterInfo) {
		sp.edit().putString(KEY_IMID, chaterInfo.getImid()).putString(KEY_PWD, chaterInfo.getPwd())
				.putString(KEY_NICKNAME, chaterInfo.getNickName()).commit();
	}

	/**
	 * Returns null before the first login.
	 */
	public ChaterInfo getChaterInfo() {
		String imid = sp.getString(KEY_IMID, null);
		if (imid == null) {
			return null;
		}
		return new ChaterInfo(imid, sp.getString(KEY_PWD, ""), sp.getString(KEY_NICKNAME, ""),
				sp.getString(KEY_HEADER_URL, ""));
	}

	public void saveLogoutTime(String imid) {
		sp.edit().putLong(KEY_LOGOUT_TIME + imid, System.currentTimeMillis()).commit();
	}

	/**
	 * 0 when the account never logged out on this device.
	 */
	public long getLogoutTime(String imid) {
		return sp.getLong(KEY_LOGOUT_TIME + imid, 0);
	}
}
