/*
 * Shows the current user's group join applications in a list, where a pending one can be approved,
 * a long-pressed one removed, or all of them cleared. onCreate attaches an empty ApprovalAdapter
 * and starts loadApprovalList, while onCreateActionBar sets up the title bar and keeps its clear
 * button hidden. The load callback hands the fetched list to the adapter and shows either the list
 * or the empty view. After that it clears any unread approval count and posts an EventBus event.
 * Approve, remove and clear each call GroupTask first and change the adapter's list only in the
 * success callback on the UI thread.
 */
package cn.rongcloud.rce.ui.group;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupJoinApprovalInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.eventbus.EventBus;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupJoinApprovalListActivity extends BaseActivity {
    private ImageView backButton;
    private TextView titleView;
    private TextView clearButton;

    private ListView listView;
    private LinearLayout emptyView;
    private ApprovalAdapter adapter;

    /**
     * Caches the five child views of one row so a recycled row is rebound without more
     * findViewById calls; getView stores it as the row view's tag.
     */
    private static class ApprovalViewHolder {
        AsyncImageView portraitView;
        TextView nameView;
        TextView descriptionView;
        TextView requesterNameView;
        TextView statusView;
    }

    private class ApprovalAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount returns 0 before loading. setApprovals then swaps in the loaded
         * list by reference, so removeItem and clear change that same list object.
         */
        private List<GroupJoinApprovalInfo> approvals = new ArrayList<>();

        private void bindView(int position, ApprovalViewHolder holder) {
            final GroupJoinApprovalInfo approval = approvals.get(position);

            // With no receiver portrait, a default avatar is generated from the receiver's name
            // and id and passed as a Uri; otherwise the portrait string is used with the default
            // portrait drawable as fallback.
            if (!TextUtils.isEmpty(approval.getReceiverPortrait())) {
                holder.portraitView.setAvatar(approval.getReceiverPortrait(), R.drawable.rce_default_portrait);
            } else {
                holder.portraitView.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(approval.getReceiverName(), approval.getReceiverId())));
            }

            holder.nameView.setText(approval.getReceiverName());
            String description = getResources().getString(R.string.rce_group_join_application_description, approval.getGroupName());
            holder.descriptionView.setText(description);
            // The requester's name is resolved through GroupTask for this group, with the raw
            // requester name also passed in.
            holder.requesterNameView.setText(GroupTask.getInstance().getDisplayName(
                    approval.getGroupId(), approval.getRequesterId(), approval.getRequesterName()));

            // Rows are recycled, so each branch sets text, colour, background and enabled state
            // itself. If the non-pending branch skipped these, a row that last showed a pending
            // item would keep its button look and stay clickable.
            if (approval.getJoinApprovalStatus() == GroupJoinApprovalInfo.GroupJoinApprovalStatus.PENDING_APPROVAL) {
                holder.statusView.setText(getResources().getString(R.string.rce_group_pending_approval));
                holder.statusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rce_group_approval_button_bg));
                holder.statusView.setTextColor(getResources().getColor(R.color.white));
                holder.statusView.setEnabled(true);
                holder.statusView.setClickable(true);
            } else {
                holder.statusView.setTextColor(getResources().getColor(R.color.color_gray_text));
                holder.statusView.setBackgroundDrawable(null);
                if (approval.getJoinApprovalStatus() == GroupJoinApprovalInfo.GroupJoinApprovalStatus.APPROVED) {
                    holder.statusView.setText(getString(R.string.rce_group_approved));
                } else if (approval.getJoinApprovalStatus() == GroupJoinApprovalInfo.GroupJoinApprovalStatus.EXPIRED_APPROVAL) {
                    holder.statusView.setText(getString(R.string.rce_group_expired_approval));
                } else {
                    holder.statusView.setText(getString(R.string.rce_group_invalid_approval));
                }

                holder.statusView.setEnabled(false);
                holder.statusView.setClickable(false);
            }

            // The listener is attached on every bind, but the status view is disabled for
            // non-pending rows, and Android does not run click listeners on disabled views. The
            // captured approval is the item bound in this call, so a recycled row acts on its
            // current item.
            holder.statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GroupTask.getInstance().groupJoinApproveOperation(approval.getGroupId(),
                            approval.getReceiverId(),
                            GroupTask.GroupApproveOperation.PASS, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    // The model item is changed in place and the adapter is
                                    // notified, so bindView runs again and the row shows the
                                    // APPROVED style.
                                    approval.setJoinApprovalStatus(GroupJoinApprovalInfo.GroupJoinApprovalStatus.APPROVED);
                                    ApprovalAdapter.this.notifyDataSetChanged();
                                }

                                @Override
                                public void onFalseOnUiThread(RceErrorCode errorCode) {
                                    // A failed approval is left to the base callback and the row
                                    // stays pending.
                                    super.onFalseOnUiThread(errorCode);
                                }
                            });
                }
            });
        }

        public void clear() {
            // Empties the list in place instead of replacing it, so the adapter keeps the same
            // list reference.
            if (approvals != null) {
                approvals.clear();
            }
        }

        public void removeItem(int position) {
            approvals.remove(position);
        }

        public void setApprovals(List<GroupJoinApprovalInfo> approvals) {
            this.approvals = approvals;
        }

        @Override
        public int getCount() {
            return approvals.size();
        }

        @Override
        public Object getItem(int i) {
            return approvals.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids shift when an item above is removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ApprovalViewHolder holder;
            // A null view means no row is available for reuse. The layout is inflated against the
            // list for its layout params but not attached, because ListView adds the row itself.
            if (view == null) {
                holder = new ApprovalViewHolder();
                view = LayoutInflater.from(GroupJoinApprovalListActivity.this).
                        inflate(R.layout.rce_group_join_approval_list_item, viewGroup, false);
                holder.portraitView = view.findViewById(R.id.approvalReceiverPortrait);
                holder.nameView = view.findViewById(R.id.approvalReceiverName);
                holder.descriptionView = view.findViewById(R.id.approvalDescription);
                holder.requesterNameView = view.findViewById(R.id.approvalRequesterName);
                holder.statusView = view.findViewById(R.id.statusView);
                view.setTag(holder);
            } else {
                holder = (ApprovalViewHolder) view.getTag();
            }
            bindView(i, holder);
            return view;
        }
    }

    private void showItemOptions(final int position) {
        // Returns without a dialog for a negative position or an empty adapter.
        if (position < 0 || adapter == null || adapter.getCount() <= 0) {
            return;
        }

        final GroupJoinApprovalInfo approval = (GroupJoinApprovalInfo) adapter.getItem(position);
        // The dialog has one option, so the clicked index is not checked.
        OptionsPopupDialog dialog = new OptionsPopupDialog(this, new String[]{getResources().getString(R.string.rce_pin_delete_action)});
        dialog.setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                // After the server removes the item, it is looked up again with indexOf instead of
                // reusing position, because the list may have changed while the request ran. For
                // example, if the list [A,B,C] lost A in the meantime, C is now at index 1, not 2.
                // If the item is no longer found, indexOf returns -1 and nothing is removed.
                GroupTask.getInstance().groupJoinApproveOperation(approval.getGroupId(), approval.getReceiverId(), GroupTask.GroupApproveOperation.REMOVE, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        int index = adapter.approvals.indexOf(approval);
                        if (index >= 0) {
                            adapter.removeItem(index);
                        }
                        adapter.notifyDataSetChanged();
                        // Removing the last row shows the same empty state as an empty load, with
                        // the clear button hidden.
                        if (adapter.getCount() == 0) {
                            clearButton.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private void loadApprovalList() {
        // The loading dialog is created and shown before the request starts and is dismissed on
        // both success and failure.
        final LoadingDialog loadingDialog = LoadingDialog.create(this)
                .setDetailLabel(getResources().getString(R.string.rce_loading));
        loadingDialog.show();

        GroupTask.getInstance().getGroupJoinApprovalList(new SimpleResultCallback() {
            public void onApprovalsLoaded(List<GroupJoinApprovalInfo> approvals) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Only a non-null empty list shows the empty view. Every other result shows the
                // list and makes the clear button visible.
                if (approvals != null && approvals.size() == 0) {
                    clearButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    clearButton.setVisibility(View.VISIBLE);
                    clearButton.setClickable(true);
                    adapter.setApprovals(approvals);
                    adapter.notifyDataSetChanged();
                }

                // The unread count is checked only after the list has loaded. The server count is
                // cleared and Event.ClearApprovalUnreadCount is posted only when that count is
                // above zero.
                GroupTask.getInstance().getJoinReceiverUnreadCount(new SimpleResultCallback() {
                    public void onUnreadCountLoaded(Integer previousCount) {
                        // The count is unboxed from the Integer cast in onSuccessOnUiThread.
                        if (previousCount > 0) {
                            GroupTask.getInstance().clearApprovalUnreadCount(new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    EventBus.getDefault().post(new Event.ClearApprovalUnreadCount());
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccessOnUiThread(Object o) {
                        onUnreadCountLoaded((Integer) o);
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A failed load shows the empty state with the clear button hidden, as if no
                // applications exist.
                clearButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccessOnUiThread(Object o) {
                // The generic success result is cast to the approval list and routed to
                // onApprovalsLoaded.
                onApprovalsLoaded((List<GroupJoinApprovalInfo>) o);
            }
        });
    }

    public void goBack() {
        finish();
    }

    /**
     * Asks for confirmation. Only after clearAllApprovalList succeeds on the server is the local
     * list emptied and the empty state shown.
     */
    public void showClearDialog() {
        final PromptDialog promptDialog = PromptDialog.newInstance(this, "",
                getResources().getString(R.string.rce_group_remove_approval_list_prompt), getResources().getString(R.string.rce_confirm));
        promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                GroupTask.getInstance().clearAllApprovalList(new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                        clearButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onNegativeButtonClicked() {
                promptDialog.dismiss();
            }
        });
        promptDialog.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_receiver_list);

        // The adapter is attached before loadApprovalList runs, so the async callback only has to
        // replace its data and notify.
        listView = findViewById(R.id.rce_group_receiver_list);
        emptyView = findViewById(R.id.layoutApprovalListEmpty);
        adapter = new ApprovalAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                showItemOptions(i);
                // Returning true consumes the long press, so no item click is sent after it.
                return true;
            }
        });

        loadApprovalList();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View titleBar = actionBar.setActionBar(R.layout.rce_actionbar_group);
        backButton = titleBar.findViewById(R.id.imgbtn_nav_group_back);
        titleView = titleBar.findViewById(R.id.tv_nav_group_title);
        titleView.setText(getResources().getString(R.string.rce_group_join_application));
        clearButton = titleBar.findViewById(R.id.tv_right_text);
        clearButton.setText(getResources().getString(R.string.rce_group_receiver_clear));
        // The clear button stays hidden until a load returns a non-empty list.
        clearButton.setVisibility(View.GONE);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

    }
}
