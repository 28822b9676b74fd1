/*
 * Keeps the search history as a JSON string array in a private SharedPreferences file, mirrored in
 * a LinkedList that is held oldest first and capped at 50 entries. The singleton needs init before
 * use. addContent and deleteContent edit the list and write it back with apply, and
 * getSearchHistory reloads from storage and returns a newest-first copy. After clearCache the list
 * is null, so add and delete do nothing and getSearchHistory returns null until init runs again.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchCachUtils {

    public final String SEARCH_HISTORY = "search_history";
    private Context context;
    private final int MAX_SIZE = 50;
    private SharedPreferences preferences;
    private SharedPreferences.Editor edit;
    private LinkedList<String> lists;

    public static SearchCachUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A repeated query moves to the end instead of being stored twice. Example: [a, b, c] plus a
     * becomes [b, c, a]. Adding a 51st distinct entry drops the oldest one at index 0.
     */
    public void addContent(String newText) {
        if (TextUtils.isEmpty(newText) || lists == null) {
            return;
        }
        // 搜索历史需要按照最新的排列
        if (lists.contains(newText)) {
            int index = lists.indexOf(newText);
            lists.remove(index);
            lists.add(newText);
        } else {
            lists.add(newText);
        }
        // 设置最大值
        if (lists.size() > MAX_SIZE) {
            lists.remove(0);
        }
        String value = new JSONArray(lists).toString();
        edit.putString(SEARCH_HISTORY, value);
        edit.apply();
    }

    /**
     * Also removes the is_alerted_depart_group key from the same preferences file.
     */
    public void clearCache() {
        edit.remove(SEARCH_HISTORY).remove("is_alerted_depart_group").apply();
        if (lists != null) {
            lists.clear();
            lists = null;
        }
    }

    public void deleteContent(String searchText){
        if (TextUtils.isEmpty(searchText) || lists == null) {
            return;
        }
        if (lists.contains(searchText)) {
            int index = lists.indexOf(searchText);
            lists.remove(index);
        }
        String value = new JSONArray(lists).toString();
        edit.putString(SEARCH_HISTORY, value);
        edit.apply();
    }

    /**
     * Returns null when nothing is stored or the list is null. Otherwise it resets the in-memory
     * list to the stored oldest-first order and returns a reversed copy, newest first. A
     * JSONException is printed and does not propagate.
     */
    public List<String> getSearchHistory() {
        List<String> lists = null;
        String value = preferences.getString(SEARCH_HISTORY, "");
        if (!TextUtils.isEmpty(value) && this.lists != null) {
            lists = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(value);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        lists.add((String) array.get(i));
                    }
                }
                this.lists.clear();
                this.lists.addAll(lists);
                Collections.reverse(lists);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lists;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class.
     */
    private static class InstanceHolder {
        private static SearchCachUtils INSTANCE = new SearchCachUtils();
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Uses the application context, so the singleton keeps no reference to an activity.
        preferences = context.getApplicationContext().getSharedPreferences("Rce_SearchHistory", Context.MODE_PRIVATE);
        edit = preferences.edit();
        if (lists == null) {
            lists = new LinkedList<>();
        }
        // Loads the stored history into the in-memory list straight away.
        getSearchHistory();
    }

}
