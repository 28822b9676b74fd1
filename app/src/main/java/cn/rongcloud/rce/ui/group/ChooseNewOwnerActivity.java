/*
 * Lists a group's members other than the current user and, after a confirm dialog, transfers group
 * ownership to the member tapped. Members load asynchronously from GroupTask.getGroupMemberList
 * into GroupMemberAdapter, whose rows use groupId for display names. The search option opens
 * SearchActivity in transfer mode and passes its OK result straight back. A successful transfer,
 * here or through search, ends this screen with RESULT_OK.
 */
package cn.rongcloud.rce.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.search.SearchActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.GeneralDialog;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class ChooseNewOwnerActivity extends BaseActivity {
  private ListView listView;
  private GroupMemberAdapter adapter;
  private String groupId;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rce_activity_choose_new_owner);

    initListView();

    groupId = getIntent().getStringExtra(Const.GROUP_ID);
    adapter = new GroupMemberAdapter();
    listView.setAdapter(adapter);

    // The result is cast to a member list and handed to onMembersLoaded on the UI thread.
    GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback() {
      public void onMembersLoaded(List<GroupMemberInfo> members) {
        // Only the first entry with the current user's id is removed. The break is required,
        // because continuing a for-each after remove would throw ConcurrentModificationException.
        for (GroupMemberInfo member : members) {
          String userId = CacheTask.getInstance().getUserId();
          if (userId.equals(member.getMemberId())) {
            members.remove(member);
            break;
          }
        }

        // The adapter keeps this very list, so the removal above is what it shows.
        adapter.setMembers(members);
      }

      @Override
      public void onSuccessOnUiThread(Object result) {
        onMembersLoaded((List<GroupMemberInfo>) result);
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final GroupMemberInfo member = (GroupMemberInfo) adapter.getItem(position);
        // A tap on the current user's own entry does nothing, with no dialog.
        if (!CacheTask.getInstance().getUserId().equals(member.getMemberId())) {
          // The confirm text is filled with the member's display name as GroupTask resolves it for
          // this group.
          GeneralDialog dialog = new GeneralDialog(ChooseNewOwnerActivity.this,
                  String.format(
                          getString(R.string.rce_group_owner_transfer_confirm),
                          GroupTask.getInstance().getDisplayName(groupId, member.getMemberId(), member.getName())));
          dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
            @Override
            public void onPositiveClick() {
              // Runs only when the user confirms; cancelling leaves the list as it was.
              transferGroupOwner(member.getMemberId());
            }
          });
          dialog.show();
        }
      }
    });
  }

  @Override
  public void onCreateActionBar(ActionBar actionBar) {
    super.onCreateActionBar(actionBar);
    actionBar.setTitle(getString(R.string.rce_group_choose_new_owner));
    actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_search_focused));
  }

  @Override
  public void onOptionClick() {
    // The search screen is told the mode through "type" and the group through "groupId".
    Intent intent = new Intent(this, SearchActivity.class);
    intent.putExtra("type", SearchActivity.TYPE_GROUP_TRANSFER_OWNER);
    intent.putExtra("groupId", groupId);
    // Request code TRANSFER_GROUP_OWNER_SEARCH must match the case handled in onActivityResult.
    startActivityForResult(intent, IntentRequestCode.TRANSFER_GROUP_OWNER_SEARCH);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Non-OK results from search are ignored and this screen stays open. An OK result forwards the
    // search's data unchanged as this activity's result.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case IntentRequestCode.TRANSFER_GROUP_OWNER_SEARCH:
          setResult(Activity.RESULT_OK, data);
          finish();
          break;
      }
    }
  }

  private void initListView() {
    listView = (ListView) findViewById(R.id.list_group_choose_new_owner);
  }

  private void transferGroupOwner(String newOwner) {
    // When offline, only a toast is shown and no transfer request is sent.
    if (!Utils.isNetWorkAvailable(this)) {
      Toast.makeText(this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
    } else {
      GroupTask.getInstance().transferGroupManager(groupId, newOwner, new BooleanResultCallback() {
        @Override
        public void onFalseOnUiThread(RceErrorCode errorCode) {
          super.onFalseOnUiThread(errorCode);
          Toast.makeText(ChooseNewOwnerActivity.this,
                  getString(R.string.rce_group_owner_transfer_fail),
                  Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTrueOnUiThread() {
          Toast.makeText(ChooseNewOwnerActivity.this,
                  getString(R.string.rce_group_owner_transfer_success),
                  Toast.LENGTH_SHORT).show();

          Intent intent = new Intent();
          // The "group_owner_transfer_success" flag tells the caller that ownership changed.
          intent.putExtra("group_owner_transfer_success", true);
          setResult(Activity.RESULT_OK, intent);
          finish();
        }
      });
    }
  }

  /**
   * Starts with an empty list, so the ListView shows no rows until setMembers is called.
   */
  private class GroupMemberAdapter extends BaseAdapter {
    private List<GroupMemberInfo> members = new ArrayList<>();

    public void setMembers(List<GroupMemberInfo> members) {
      this.members = members;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return members.size();
    }

    @Override
    public Object getItem(int position) {
      return members.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row ids are just positions, since members have no numeric id here.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      GroupMemberInfo member = members.get(position);
      ViewHolder holder;

      // New rows are inflated once and their views cached in a ViewHolder tag; recycled rows reuse
      // the holder.
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = LayoutInflater.from(ChooseNewOwnerActivity.this).inflate(R.layout.rce_image_list_item, parent, false);
        holder.portraitView = (AsyncImageView) convertView.findViewById(R.id.rce_portrait);

        holder.checkBox = (CheckBox) convertView.findViewById(R.id.rce_checkbox);
        // The shared row layout has a checkbox, detail and delete view that this plain list hides.
        // The checkbox is also made non-focusable, because focusable children in a ListView row
        // stop onItemClick from firing.
        holder.checkBox.setVisibility(View.GONE);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setFocusableInTouchMode(false);

        holder.titleView = (TextView) convertView.findViewById(R.id.rce_title);
        holder.detailView = (TextView) convertView.findViewById(R.id.rce_detail);
        holder.deleteView = (ImageView) convertView.findViewById(R.id.rce_delete);
        holder.detailView.setVisibility(View.GONE);
        holder.deleteView.setVisibility(View.GONE);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.titleView.setText(
              GroupTask.getInstance().getDisplayName(
                      groupId,
                      member.getMemberId(),
                      member.getName()));

      String portraitUri = member.getPortraitUrl();
      if (TextUtils.isEmpty(portraitUri)) {
        portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(member.getName(), member.getMemberId());
      }
      if (!portraitUri.startsWith("file://")
              && !portraitUri.startsWith("http")) {
        portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(member.getName(), member.getMemberId());
      }
      holder.portraitView.setCornerRadius((int) getResources().getDimension(R.dimen.rce_dimen_size_4));
      holder.portraitView.setAvatar(portraitUri, R.drawable.rce_default_portrait);

      return convertView;
    }

    /**
     * Caches the row's child views so getView does not call findViewById again on recycled rows.
     */
    class ViewHolder {
      AsyncImageView portraitView;
      CheckBox checkBox;
      TextView titleView;
      TextView detailView;
      ImageView deleteView;
    }
  }
}
