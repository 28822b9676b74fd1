/*
 * Lists incoming friend requests; each row shows a name, a portrait and a state label that acts as
 * an Accept button while the request is INVITED. init must run before any other call, since it
 * creates the request list, context and inflater the other methods use. setRequests copies the
 * given requests into the adapter's own list, and markAccepted changes one of them in place.
 * Accepting goes through acceptFriendRequest, which shows a toast for the outcome and then hands
 * it to the row's callback. The row relabels itself only if it still shows the same request. Row
 * taps go to the optional OnRequestClickListener.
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

public class NewFriendsAdapter extends RecyclerView.Adapter {

    private List<FriendRequestInfo> requests;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Receives the request a row stands for when the row itself, not its state label, is tapped.
     */
    public interface OnRequestClickListener {
        void onRequestClick(FriendRequestInfo requestInfo);
    }

    /**
     * Optional; while it is null, row taps are ignored.
     */
    public OnRequestClickListener listener;

    /**
     * Turns the state label into passive grey text with no background that is not clickable. Both
     * the accepted look and the timed-out look use it.
     */
    private void setRequestAcceptedStyle(TextView stateView, View itemView) {
        stateView.setClickable(false);
        stateView.setBackgroundResource(0);
        stateView.setTextColor(itemView.getResources().getColor(R.color.color_read_receipt_grid_grey));
    }

    /**
     * Wraps FriendTask.acceptRequest, and every outcome shows a toast first. Then, if callback is
     * non-null, a failure is passed on as onFailOnUiThread with the same error code, and success
     * as onSuccessOnUiThread(true).
     */
    private void acceptFriendRequest(String requestId, final SimpleResultCallback<Boolean> callback) {
        FriendTask.getInstance().acceptRequest(requestId, new BooleanResultCallback() {
            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                RceLog.d("NewFriendsListAdapter", "Accept request failed " + errorCode);
                // A timeout gets its own message; every other error shows the generic failure
                // text.
                if (errorCode.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) {
                    Toast.makeText(context, context.getString(R.string.rce_friends_request_timeout), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.rce_operation_failed), Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    callback.onFailOnUiThread(errorCode);
                }
            }

            @Override
            public void onTrueOnUiThread() {
                Toast.makeText(context, context.getString(R.string.rce_request_friend_accepted), Toast.LENGTH_SHORT)
                        .show();
                if (callback != null) {
                    callback.onSuccessOnUiThread(true);
                }
            }
        });
    }

    /**
     * Must be called before the adapter is attached or filled, since requests, context and
     * inflater stay null until then.
     */
    public void init(Context context) {
        this.context = context;
        this.requests = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(OnRequestClickListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the first request whose uid equals userId as ACCEPT, then redraws and stops. userId
     * must be non-null; an id that matches no request changes nothing.
     */
    public void markAccepted(String userId) {
        for (FriendRequestInfo info : requests) {
            if (userId.equals(info.getUid())) {
                info.setState(FriendStatus.ACCEPT);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Copies into the adapter's own list, so later changes to the argument do not reach the rows.
     */
    public void setRequests(List<FriendRequestInfo> requests) {
        this.requests.clear();
        this.requests.addAll(requests);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FriendRequestViewHolder) holder).bind(requests.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the root's XML layout params are applied.
        View view = inflater.inflate(R.layout.rce_item_new_friends_list, parent, false);
        return new FriendRequestViewHolder(view);
    }

    class FriendRequestViewHolder extends RecyclerView.ViewHolder {
        protected View rootView;
        private TextView titleView;
        private AsyncImageView portraitView;
        private TextView detailView;
        private TextView stateView;
        /**
         * Request currently shown. The accept callbacks compare it by identity, so a recycled
         * holder is not relabelled with another request's result.
         */
        private FriendRequestInfo boundInfo;

        public FriendRequestViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.rce_title);
            portraitView = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
            detailView = (TextView) itemView.findViewById(R.id.rce_detail);
            // This row never uses the detail line.
            detailView.setVisibility(View.GONE);
            stateView = (TextView) itemView.findViewById(R.id.ship_state);
        }

        public void bind(final FriendRequestInfo info) {
            boundInfo = info;
            titleView.setText(info.getName());
            String portrait = info.getPortraitUrl();
            // Without a portrait URL, an avatar is generated from the name and the uid.
            if (TextUtils.isEmpty(portrait)) {
                portrait = DefaultPortraitGenerate.generateDefaultAvatar(info.getName(), info.getUid());
            }
            portraitView.setAvatar(Uri.parse(portrait));
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRequestClick(info);
                    }
                }
            });
            // INVITED shows a white, clickable Accept label on the accept background. TIME_OUT and
            // every other state show passive grey text reading timed out or accepted.
            if (info.getState() == FriendStatus.INVITED) {
                stateView.setText(context.getResources().getString(R.string.rce_request_friend_accept));
                stateView.setClickable(true);
                stateView.setBackgroundResource(R.drawable.rce_shape_bg_accept);
                stateView.setTextColor(itemView.getResources().getColor(R.color.color_white));
                stateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network connection, no request is sent and only a toast is
                        // shown.
                        if (!Utils.isNetWorkAvailable(context)) {
                            Toast.makeText(context, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        acceptFriendRequest(info.getRequestId(), new SimpleResultCallback<Boolean>() {
                            @Override
                            public void onSuccessOnUiThread(Boolean result) {
                                onAccepted(result);
                            }

                            public void onAccepted(Boolean result) {

                                // result is true only on success, and the label changes only if
                                // the holder still shows this request.
                                if (result && boundInfo == info) {
                                    stateView.setText(context.getResources()
                                            .getString(R.string.rce_request_friend_accepted));
                                    setRequestAcceptedStyle(stateView, itemView);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                // The superclass handling runs first; acceptFriendRequest has
                                // already shown the error toast.
                                super.onFailOnUiThread(errorCode);

                                // Only a timeout relabels the row, as timed out and greyed. Other
                                // failures leave the Accept label clickable for another try.
                                if (boundInfo == info && errorCode.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) {
                                    stateView.setText(context.getResources().getString(R.string.rce_friend_request_time_out));
                                    setRequestAcceptedStyle(stateView, itemView);
                                }
                            }
                        });
                    }
                });
            } else if (info.getState().equals(FriendStatus.TIME_OUT)) {
                stateView.setText(context.getResources().getString(R.string.rce_friend_request_time_out));
                setRequestAcceptedStyle(stateView, itemView);
            } else {
                // Any other state, such as ACCEPT, shows the accepted text with the same passive
                // grey look that setRequestAcceptedStyle gives.
                stateView.setText(context.getResources().getString(R.string.rce_request_friend_accepted));
                stateView.setClickable(false);
                stateView.setTextColor(itemView.getResources().getColor(R.color.color_read_receipt_grid_grey));
                stateView.setBackgroundResource(0);
            }
        }
    }


}
