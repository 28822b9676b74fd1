/*
 * Keeps a set of user ids in a private shared-preferences file. It is written as one comma-joined
 * string below API 11 and as a string set from API 11 up, so reads must take the same branch as
 * the write did on that device.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class BlackPersonDao {

	private SharedPreferences sp = null;
	private static final String KEY_INFO = "blackPerson_list";
	private static final String TAG_INFO = "blackPerson_info";

	public BlackPersonDao(Context mContext) {
		sp = mContext.getApplicationContext().getSharedPreferences(
				TAG_INFO, Context.MODE_PRIVATE);
	}

	/**
	 * 保存黑名单
	 * 
	 * @param list
	 */
	public void saveBlackPersonInfo(Set<String> list) {
		// A null or empty set is not written, so the previously saved list stays in place.
		if (null != list && list.size() > 0) {
			int version = Build.VERSION.SDK_INT;
			String arrays = TextUtils.join(",", list.toArray());
			SharedPreferences.Editor edit = null;
			if (version < 11) {
				edit = sp.edit().putString(KEY_INFO, arrays);
				edit.commit();
			} else {
				edit = sp.edit().putStringSet(KEY_INFO, list);
				edit.commit();
			}		}

	}

	/**
	 * 获取黑名单
	 */
	public Set<String> getBlackPersonInfo() {
		// Returns null when nothing has been saved. Below API 11 the stored string "a,b" becomes
		// the set {a, b}.
		Set<String> list = null;
		if (Build.VERSION.SDK_INT < 11) {
			String str = sp.getString(KEY_INFO, null);
			if (!TextUtils.isEmpty(str)) {
				String[] arrays = str.split(",");
				list = new HashSet<String>();
				for (int i = 0; i < arrays.length; i++) {
					list.add(arrays[i]);
				}
			}
		} else {
			list = sp.getStringSet(KEY_INFO, null);
		}
		return list;
	}
}
