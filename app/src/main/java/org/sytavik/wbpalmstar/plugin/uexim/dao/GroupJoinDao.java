/*
 * Stores the joined room ids as a string set in preferences, under a key built from the account's
 * imid.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rooms the logged-in account has joined, rejoined by ChatService after each login.
 */
public class GroupJoinDao {

	private SharedPreferences sp;
	private String key;

	public GroupJoinDao(Context context) {
		Context app = context.getApplicationContext();
		sp = app.getSharedPreferences("xmpp_group_join", Context.MODE_PRIVATE);
		// The account id is read only once, here, so a dao made before another account logs in
		// keeps the old key.
		key = "joined_" + app.getSharedPreferences("xmpp_info", Context.MODE_PRIVATE).getString("imid", "");
	}

	public void addJoinInfo(String roomId) {
		// Copies the stored set before changing it, because a set returned by getStringSet must
		// not be modified. Adding a room twice keeps one entry.
		Set<String> rooms = new HashSet<String>(sp.getStringSet(key, new HashSet<String>()));
		rooms.add(roomId);
		sp.edit().putStringSet(key, rooms).commit();
	}

	public void deleteJoinInfo(String roomId) {
		Set<String> rooms = new HashSet<String>(sp.getStringSet(key, new HashSet<String>()));
		rooms.remove(roomId);
		sp.edit().putStringSet(key, rooms).commit();
	}

	public List<String> getAllJoinedGroup() {
		return new ArrayList<String>(sp.getStringSet(key, new HashSet<String>()));
	}
}
