package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The time of the last message seen per conversation or room, from which history is fetched
 * again after a login or join.
 */
public class MessageAsyncDao {

	private SharedPreferences sp;
	private String prefix;

	public MessageAsyncDao(Context context) {
		Context app = context.getApplicationContext();
		sp = app.getSharedPreferences("xmpp_message_async", Context.MODE_PRIVATE);
		prefix = app.getSharedPreferences("xmpp_info", Context.MODE_PRIVATE).getString("imid", "") + "_";
	}

	public void saveMessageAsyncTime(String id, long time) {
		sp.edit().putLong(prefix + id, time).commit();
	}

	/**
	 * 0 when nothing was received from id yet.
	 */
	public long getMessageAsyncTime(String id) {
		return sp.getLong(prefix + id, 0);
	}
}
