/*
 * Search-result adapter that, when its mode type is 17 or 18, returns the selection from the
 * static GroupMemberMuteSelectActivity.getSelectedContacts(); otherwise it uses
 * ResultListAdapter's own selection.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Context;

import cn.rongcloud.rce.ui.search.ResultListAdapter;

import java.util.LinkedHashMap;

public class GroupResultListAdapter extends ResultListAdapter {
    public GroupResultListAdapter(Context context) {
        super(context);
    }

    @Override
    public LinkedHashMap<String, SelectedContactInfo> getSelectedList() {
        // 模式 17 和 18 使用 GroupMemberMuteSelectActivity 中的已选列表
        return getModeType() == 17 ||
                getModeType() == 18 ?
                GroupMemberMuteSelectActivity.getSelectedContacts() :
                super.getSelectedList();
    }
}
