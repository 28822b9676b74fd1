/*
 * Shows incoming friend requests, each row with a name, a portrait and a state button. init must
 * run first, since it creates the backing list and stores the context and inflater; addDatas then
 * replaces the contents. Binding picks the button's look from the request state. INVITED rows get
 * a clickable accept button that checks the network, calls FriendTask through doAccept, and
 * restyles itself on success or timeout. TIME_OUT rows show a disabled timeout label, and any
 * other state shows a disabled accepted label. Row taps go to the registered
 * OnUserItemClickLListener.
 */
package cn.rongcloud.rce.ui.contact;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.FriendRequestInfo;
import cn.rongcloud.rce.lib.model.FriendStatus;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.utils.Utils;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加新朋友列表adapter
 */
public class NewFriendsListAdapter extends RecyclerView.Adapter {


    private static final String TAG = "NewFriendsListAdapter";
    /**
     * Null until init runs, which is why init must come before any other use of the adapter.
     */
    private List<FriendRequestInfo> datas;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Public and also set through setOnItemClickListener. It may stay null, which bind checks
     * before each call.
     */
    public OnUserItemClickLListener listener;

    /**
     * 初始化
     */
    public void init(Context context) {
        this.context = context;
        datas = new ArrayList<FriendRequestInfo>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * 用传入的好友请求替换列表数据
     */
    public void addDatas(List<FriendRequestInfo> userlist) {
        // Clears and copies the elements instead of keeping the caller's list, so later changes to
        // userlist do not reach the adapter.
        datas.clear();
        datas.addAll(userlist);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.bind(datas.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.rce_item_new_friends_list, null);
        return new ItemViewHolder(v);
    }

    /**
     * Marks only the first request whose uid matches as ACCEPT and redraws. With no match nothing
     * changes and no refresh happens. uid must be non-null because equals is called on it.
     */
    public void onFriendRequestAccepted(String uid) {
        for (FriendRequestInfo friendRequestInfo : datas) {
            if (uid.equals(friendRequestInfo.getUid())) {
                friendRequestInfo.setState(FriendStatus.ACCEPT);
                // accepted
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Receives the request of the row that was tapped.
     */
    public interface OnUserItemClickLListener {
        void setUserItemClick(FriendRequestInfo user);
    }

    public void setOnItemClickListener(OnUserItemClickLListener listener) {
        this.listener = listener;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        protected View mainView;
        private TextView tvName;
        private AsyncImageView imgHead;
        private TextView tvDetail;
        private TextView tvShipState;

        public ItemViewHolder(View v) {
            super(v);
            mainView = v;
            tvName = (TextView) v.findViewById(R.id.rce_title);
            imgHead = (AsyncImageView) v.findViewById(R.id.rce_portrait);
            tvDetail = (TextView) v.findViewById(R.id.rce_detail);
            // The detail line is not used for requests, so it is hidden once per holder.
            tvDetail.setVisibility(View.GONE);
            tvShipState = (TextView) v.findViewById(R.id.ship_state);
        }

        public void bind(final FriendRequestInfo friendRequestInfo) {
            tvName.setText(friendRequestInfo.getName());
            String portrait = friendRequestInfo.getPortraitUrl();
            // Falls back to a generated default avatar built from the name and uid when the
            // request has no portrait URL.
            if (TextUtils.isEmpty(portrait)) {
                portrait = DefaultPortraitGenerate.generateDefaultAvatar(friendRequestInfo.getName(), friendRequestInfo.getUid());
            }
            imgHead.setAvatar(Uri.parse(portrait));
            // Re-set on each bind so that a click reports the request shown now, not one from an
            // earlier bind of this recycled view.
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.setUserItemClick(friendRequestInfo);
                    }
                }
            });
            // Clickable state, background and colour are all set here because a recycled view may
            // have been disabled by one of the other branches.
            if (friendRequestInfo.getState() == FriendStatus.INVITED) {
                tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accept));
                tvShipState.setClickable(true);
                tvShipState.setBackgroundResource(R.drawable.rce_shape_bg_accept);
                tvShipState.setTextColor(itemView.getResources().getColor(R.color.color_white));
                tvShipState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network connection the request is not sent and only a toast is
                        // shown.
                        if (!Utils.isNetWorkAvailable(context)) {
                            Toast.makeText(context, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
                        } else {
                            doAccept(friendRequestInfo.getRequestId(), new SimpleResultCallback<Boolean>() {
                                @Override
                                public void onFailOnUiThread(RceErrorCode errorCode) {
                                    super.onFailOnUiThread(errorCode);
                                    // Only a timeout changes the row. Other errors leave the
                                    // button active so it can be pressed again; doAccept has
                                    // already shown a toast.
                                    if (errorCode.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) {
                                        tvShipState.setText(context.getResources().getString(R.string.rce_friend_request_time_out));
                                        updateFriendRequestButtonEnabled(tvShipState, itemView);
                                    }
                                }

                                @Override
                                public void onSuccessOnUiThread(Boolean success) {
                                    if (success) {
                                        tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accepted));
                                        updateFriendRequestButtonEnabled(tvShipState, itemView);
                                    }

                                }
                            });
                        }
                    }
                });
            } else if (friendRequestInfo.getState().equals(FriendStatus.TIME_OUT)) {
                tvShipState.setText(context.getResources().getString(R.string.rce_friend_request_time_out));
                updateFriendRequestButtonEnabled(tvShipState, itemView);
            } else {
                // Any state other than INVITED and TIME_OUT is shown as accepted and disabled. A
                // background of 0 removes the accept shape.
                tvShipState.setText(context.getResources().getString(R.string.rce_request_friend_accepted));
                tvShipState.setClickable(false);
                tvShipState.setTextColor(itemView.getResources().getColor(R.color.color_read_receipt_grid_grey));
                tvShipState.setBackgroundResource(0);
            }
        }
    }

    /**
     * 调用接受好友请求接口，提示结果并通过回调返回
     */
    private void doAccept(String uid, final SimpleResultCallback<Boolean> rceAsyncTaskCallback) {
        // The uid parameter receives the request id from bind. On true the accepted toast is shown
        // and onSuccessOnUiThread(true) is forwarded. On false a timeout gets its own toast, any
        // other error gets a generic one, and the error code goes to onFailOnUiThread. The
        // callback may be null.
        FriendTask.getInstance().acceptRequest(uid, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Toast.makeText(context, context.getString(R.string.rce_request_friend_accepted), Toast.LENGTH_SHORT).show();
                if (rceAsyncTaskCallback != null) {
                    rceAsyncTaskCallback.onSuccessOnUiThread(true);
                }
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                RceLog.d(TAG, "Accept request failed " + errorCode);
                if (errorCode.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) {
                    Toast.makeText(context, context.getString(R.string.rce_friends_request_timeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.rce_operation_failed), Toast.LENGTH_SHORT).show();
                }
                if (rceAsyncTaskCallback != null) {
                    rceAsyncTaskCallback.onFailOnUiThread(errorCode);
                }
            }
        });
    }

    /**
     * Shared disabled look for accepted or timed-out buttons: not clickable, no background, and
     * grey text taken from the given view's resources.
     */
    private void updateFriendRequestButtonEnabled(TextView button, View view) {
        button.setClickable(false);
        button.setBackgroundResource(0);
        button.setTextColor(view.getResources().getColor(R.color.color_read_receipt_grid_grey));
    }

}
