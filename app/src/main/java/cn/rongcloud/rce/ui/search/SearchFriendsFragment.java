/*
 * Looks up a single user by mobile number and shows either one result row or a no-result tip. A
 * query that reaches onQuery only stores the number and shows a tappable prompt row with the
 * number highlighted. The network lookup runs only when that prompt row is tapped. The lookup
 * result goes to showFriend, which sets the avatar and then asks asynchronously whether the user
 * is already a friend before it chooses a full or a masked name. Tapping the result row opens the
 * detail screen for the last user found.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.FriendInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.LoadingDialog;

import io.rong.imkit.widget.AsyncImageView;

public class SearchFriendsFragment extends SearchFragment {
    private View searchResultView;
    private AsyncImageView headerImage;
    private TextView nameView;
    private TextView noResultView;
    /**
     * Last user returned by the lookup, read by the result row's click handler; it stays null
     * until a lookup succeeds.
     */
    private FriendInfo searchedFriend;
    /**
     * Created on the first lookup and reused for later ones.
     */
    private LoadingDialog loadingDialog;
    private RelativeLayout searchLayout;
    private TextView searchKeywordView;
    /**
     * Number to look up, set by onQuery; searchFriends does nothing while it is null or empty.
     */
    private String mobile;
    private String searchPrefix;
    /**
     * Reused across queries; onQuery clears and rebuilds it each time.
     */
    SpannableStringBuilder highlightBuilder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_search_friends, null);
        searchResultView = view.findViewById(R.id.rce_search_result);
        headerImage = (AsyncImageView) view.findViewById(R.id.rce_search_header);
        nameView = (TextView) view.findViewById(R.id.rce_search_name);
        noResultView = (TextView) view.findViewById(R.id.rce_tip_search_no_result);
        searchResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserDetailActivity.class);
                // If no user has been found yet, the user id extra is null.
                intent.putExtra(Const.USER_ID, searchedFriend != null ? searchedFriend.getId() : null);
                intent.putExtra(Const.FROM_FRIEND, false);
                intent.putExtra(Const.HIDE_FULL_NAME, true);
                startActivity(intent);
            }
        });
        searchLayout = (RelativeLayout) view.findViewById(R.id.rl_search);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFriends();
            }
        });
        searchKeywordView = (TextView) view.findViewById(R.id.tv_search);
        // Text that onQuery puts before the number; its length sets where the highlighted part
        // starts.
        searchPrefix = getString(R.string.rce_tips_search_friend);
        return view;
    }

    /**
     * Runs the lookup for the stored number. It returns early on a rapid second tap or an empty
     * number, then hides the keyboard. With no network it only shows a toast and leaves the prompt
     * row visible. Otherwise it hides the prompt, shows the loading dialog and starts the lookup.
     * Success and failure both go through showFriend and then dismiss the dialog.
     */
    private void searchFriends() {
        if (Utils.isFastDoubleClick()) {
            return;
        }

        if (TextUtils.isEmpty(mobile)) {
            return;
        }

        Utils.closeKeyBoard(getActivity(), null);
        // Keeps the soft keyboard hidden whenever the window regains focus, not just closed once.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (!Utils.isNetWorkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
        } else {
            searchLayout.setVisibility(View.GONE);
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(getContext());
            }
            loadingDialog.show();
            FriendTask.getInstance().searchFriendsWithMobile(mobile, new SimpleResultCallback() {
                // Not an override; it is called from onSuccessOnUiThread, so it runs on the UI
                // thread.
                public void onFriendFound(FriendInfo friend) {
                    searchedFriend = friend;
                    showFriend(searchedFriend);
                    // The dialog is dismissed only while the activity exists and is not finishing,
                    // because the callback can arrive after the user has left the screen.
                    if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFailOnUiThread(RceErrorCode error) {
                    RceLog.d("SearchFriendsFragment", "search friend failed " + error);
                    showFriend(null);
                    if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onSuccessOnUiThread(Object result) {
                    // The result is cast to FriendInfo before it is shown.
                    onFriendFound((FriendInfo) result);
                }
            });
        }

    }

    /**
     * A null friend shows the no-result tip. Otherwise it shows the row, generating a default
     * avatar from name and id when the portrait URL is empty, and then works out the name to
     * display.
     */
    private void showFriend(FriendInfo friend) {
        if (friend == null) {
            noResultView.setVisibility(View.VISIBLE);
            searchResultView.setVisibility(View.GONE);
        } else {
            searchResultView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            String url = TextUtils.isEmpty(friend.getPortraitUrl()) ?
                    DefaultPortraitGenerate.generateDefaultAvatar(friend.getName(), friend.getId()) : friend.getPortraitUrl();
            headerImage.setAvatar(url, R.drawable.rce_default_portrait);
            updateFriendName(friend);
        }
    }

    private void updateFriendName(final FriendInfo friend) {
        // The name view changes only in the success callback, so it keeps its earlier text until
        // the friendship check returns.
        FriendTask.getInstance().isFriend(friend.getId(), new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object set) {
                onFriendChecked((Boolean) set);
            }

            private void onFriendChecked(Boolean isFriend) {
                UserType myType = CacheTask.getInstance().getMyStaffInfo().getUserType();
                String oldName = friend.getName();
                // Masks the last character: "abcd" becomes "abc*" and a one-character name becomes
                // "*". An empty or null name is kept as it is.
                String newName = TextUtils.isEmpty(oldName) ? oldName
                        : oldName.substring(0, oldName.length() - 1) + "*";
                if (!isFriend && UserType.VISITOR.equals(myType)
                        && UserType.STAFF.equals(friend.getUserType())) {
                    //搜索工作人员未开通会话显示姓名列表，姓名只显示最后一个字不可见
                    nameView.setText(newName);
                } else {
                    //其他情况显示完整姓名
                    nameView.setText(friend.getName());
                }
            }
        });
    }

    /**
     * Stores the query as the number to look up and shows the prompt row with the query
     * highlighted, hiding any earlier result or no-result tip. An empty query or an empty prefix
     * leaves every field and view unchanged.
     */
    @Override
    void onQuery(String query) {
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(searchPrefix)) {
            return;
        }

        mobile = query;
        if (highlightBuilder == null) {
            highlightBuilder = new SpannableStringBuilder();
        }
        highlightBuilder.clear();
        highlightBuilder.append(searchPrefix);
        highlightBuilder.append(query);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(47, 122, 240));
        // Colours only the query part: with a 4-character prefix and the query "12345", the span
        // covers indices 4 to 9 of the 9-character text.
        highlightBuilder.setSpan(colorSpan, searchPrefix.length(),
                searchPrefix.length() + query.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        searchKeywordView.setText(highlightBuilder);

        // 展示searchLayout
        searchResultView.setVisibility(View.GONE);
        noResultView.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the result row, the no-result tip and the prompt row together.
     */
    @Override
    void hideResults() {
        searchResultView.setVisibility(View.GONE);
        noResultView.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
    }
}
