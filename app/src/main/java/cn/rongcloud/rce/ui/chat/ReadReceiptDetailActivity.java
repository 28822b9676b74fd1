/*
 * Lists which members of a group have and have not read a message passed under Const.MESSAGE, on a
 * two-page ViewPager with count titles and a sliding cursor. onCreate builds the views with zero
 * counts, then reads the message. Only for GROUP conversations does it fetch the member list
 * through GroupTask; the success callback splits members with classifyMembers and fills titles and
 * grids with updateReceiptViews. Going by the code's wiring, page 0 (readTabView) lists unread
 * members and is reached from the unread title. Page 1 (unreadTabView) lists read members and is
 * reached from the read title.
 */
package cn.rongcloud.rce.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.RongIM;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadReceiptDetailActivity extends BaseActivity {
    private TextView readTitleView;
    private TextView unreadTitleView;
    private ImageView cursorImage;
    ViewPager viewPager = null;
    /**
     * Page views in ViewPager order: readTabView at 0 and unreadTabView at 1. initCursor and
     * tabWidth divide by its size.
     */
    List<View> pageViews = new ArrayList<View>();
    List<String> pageTitles = new ArrayList<String>();
    private View readTabView;
    private View unreadTabView;
    /**
     * Index of the page last selected; onPageSelected compares against it to pick the cursor's
     * direction.
     */
    private int currentPage;
    /**
     * Left offset in pixels that centres the cursor under the first tab.
     */
    private int cursorOffset;

    private int screenWidth;
    private Message readReceiptMessage;
    private List<GroupMemberInfo> readMembers = new ArrayList<GroupMemberInfo>();
    private List<GroupMemberInfo> unreadMembers = new ArrayList<GroupMemberInfo>();
    private TextView readPromptView;
    private TextView unreadPromptView;
    private GridView readMemberGrid;
    private GridView unreadMemberGrid;

    /**
     * Only the success path is overridden here. Until it runs, the titles show the zero counts set
     * in initViews.
     */
    private void loadGroupMembers() {
        GroupTask.getInstance().getGroupMemberList(readReceiptMessage.getTargetId(), new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                onMembersLoaded(result);
            }

            void onMembersLoaded(List<GroupMemberInfo> members) {
                classifyMembers(members);
                updateReceiptViews();
            }
        });
    }

    /**
     * Rebuilds both lists from scratch, so repeated loads do not duplicate entries. The current
     * user is skipped; other members go to readMembers when their id is a key of the respond map.
     * Keys found in neither members nor readMembers are then added to readMembers as synthetic
     * entries. Example: members [me, A, B] with map {A, C} give read [A, C] and unread [B]; a "me"
     * key would be skipped because it is in members. With an empty member list, the map is never
     * consulted.
     */
    private void classifyMembers(List<GroupMemberInfo> members) {
        if (unreadMembers == null && readMembers == null) {
            return;
        }
        if (unreadMembers != null) {
            unreadMembers.clear();
        }
        if (readMembers != null) {
            readMembers.clear();
        }
        if (members != null && members.size() > 0) {
            for (GroupMemberInfo member : members) {
                if (!member.getMemberId().equals(RongIM.getInstance().getCurrentUserId())) {
                    if (hasReadReceipt(member)) {
                        readMembers.add(member);
                    } else {
                        unreadMembers.add(member);
                    }
                }
            }

            Map<String, Long> map = readReceiptMessage.getReadReceiptInfo() != null ? readReceiptMessage.getReadReceiptInfo().getRespondUserIdList() : null;
            if (map != null) {
                for (Map.Entry<String, Long> entry : map.entrySet()) {
                    Object key = entry.getKey();
                    if (!containsMember(key.toString(), members) && !containsMember(key.toString(), readMembers)) {
                        GroupMemberInfo member = new GroupMemberInfo();

                        // Known users get their cached name and portrait. Unknown ids use the id
                        // as the name and an empty portrait, which the adapter replaces with a
                        // generated avatar.
                        UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(key.toString());
                        if (userInfo != null) {
                            member.setId(key.toString());
                            member.setName(userInfo.getName());
                            Uri portraitUri = userInfo.getPortraitUri();
                            member.setPortraitUrl(portraitUri != null ? portraitUri.toString() : "");
                            member.setName(userInfo.getName());
                        } else {
                            member.setId(key.toString());
                            member.setName(key.toString());
                            member.setPortraitUrl("");
                            member.setName(key.toString());
                        }
                        if (readMembers != null) {
                            readMembers.add(member);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false whenever the message, its receipt info or the respond map is missing or empty;
     * otherwise it looks up the member id as a key.
     */
    private boolean hasReadReceipt(GroupMemberInfo member) {
        if (readReceiptMessage == null || readReceiptMessage.getReadReceiptInfo() == null || readReceiptMessage.getReadReceiptInfo().getRespondUserIdList() == null || readReceiptMessage.getReadReceiptInfo().getRespondUserIdList().size() <= 0) {
            return false;
        }
        return readReceiptMessage.getReadReceiptInfo().getRespondUserIdList().containsKey(member.getMemberId());
    }

    /**
     * Linear scan by member id. Null or empty lists never match.
     */
    private boolean containsMember(String value, List<GroupMemberInfo> members) {
        if (members != null && members.size() > 0) {
            for (GroupMemberInfo member : members) {
                if (value.equals(member.getMemberId())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Both pages inflate the same tab layout, so each holds its own tv_prompt and gv_group_member.
     * Pages are added before initCursor, which divides by their count.
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager_read_receipt);

        unreadTabView = LayoutInflater.from(this).inflate(R.layout.rce_activity_read_receipt_tab, null);
        readTabView = LayoutInflater.from(this).inflate(R.layout.rce_activity_read_receipt_tab, null);
        pageViews.add(readTabView);
        pageViews.add(unreadTabView);

        readTitleView = (TextView) findViewById(R.id.tv_title_read);
        unreadTitleView = (TextView) findViewById(R.id.tv_title_unread);

        // The unread title starts highlighted because page 0 is shown first.
        unreadTitleView.setTextColor(getResources().getColor(R.color.color_button_blue));
        readTitleView.setTextColor(getResources().getColor(R.color.color_normal_text));

        String unreadTitle = String.format(getResources().getString(R.string.rce_read_receipt_unread_number), 0);
        unreadTitleView.setText(unreadTitle);
        unreadTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, false);
            }
        });

        String readTitle = String.format(getResources().getString(R.string.rce_read_receipt_read_number), 0);
        readTitleView.setText(readTitle);
        readTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
            }
        });

        unreadPromptView = (TextView) unreadTabView.findViewById(R.id.tv_prompt);
        readPromptView = (TextView) readTabView.findViewById(R.id.tv_prompt);

        initCursor();

        viewPager.setAdapter(pagerAdapter);
        // Constructed after initCursor so that its tabWidth field sees the measured screenWidth
        // rather than 0.
        viewPager.addOnPageChangeListener(new TabPageChangeListener());
        viewPager.setCurrentItem(0, false);
    }

    /**
     * The read count is the size of the respond map, which can include keys that classifyMembers
     * leaves out, such as the current user. The unread count is the list size. readMembers fills
     * the grid on page 1 and unreadMembers the grid on page 0. An empty list shows that page's
     * prompt instead, and page 0's prompt gets the all-read text.
     */
    private void updateReceiptViews() {
        int readCount = (readReceiptMessage != null && readReceiptMessage.getReadReceiptInfo() != null && readReceiptMessage.getReadReceiptInfo().getRespondUserIdList() != null) ? readReceiptMessage.getReadReceiptInfo().getRespondUserIdList().size() : 0;
        String readTitle = String.format(getResources().getString(R.string.rce_read_receipt_read_number), readCount);
        readTitleView.setText(readTitle);


        int unreadCount = (unreadMembers != null) ? unreadMembers.size() : 0;
        String unreadTitle = String.format(getResources().getString(R.string.rce_read_receipt_unread_number), unreadCount);
        unreadTitleView.setText(unreadTitle);

        if (unreadTabView == null || readTabView == null) {
            return;
        }

        unreadMemberGrid = (GridView) unreadTabView.findViewById(R.id.gv_group_member);
        readMemberGrid = (GridView) readTabView.findViewById(R.id.gv_group_member);

        if (readMembers != null && readMembers.size() > 0) {
            ReceiptMemberAdapter adapter = new ReceiptMemberAdapter(ReadReceiptDetailActivity.this, readMembers);
            unreadMemberGrid.setAdapter(adapter);
        } else {
            unreadPromptView.setVisibility(View.VISIBLE);
        }

        if (unreadMembers != null && unreadMembers.size() > 0) {
            ReceiptMemberAdapter adapter = new ReceiptMemberAdapter(ReadReceiptDetailActivity.this, unreadMembers);
            readMemberGrid.setAdapter(adapter);
        } else {
            readPromptView.setVisibility(View.VISIBLE);
            String prompt = getResources().getString(R.string.rce_read_receipt_all_read);
            readPromptView.setText(prompt);
        }
    }

    /**
     * Example: a 1080-pixel screen, two pages and a 60-pixel cursor bitmap give (540 - 60) / 2 =
     * 240, which centres the cursor under the first tab. The offset is applied as a matrix
     * translation on the image.
     */
    private void initCursor() {
        cursorImage = (ImageView) findViewById(R.id.img_title_cursor);
        Bitmap bmpCursor = BitmapFactory.decodeResource(getResources(), R.drawable.rce_ic_read_message_member_cursor);
        int cursorWidth = bmpCursor.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        cursorOffset = (screenWidth / pageViews.size() - cursorWidth) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorImage.setImageMatrix(matrix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_activity_read_receipt_detail);
        initViews();

        // The views are built before the message is read. A missing or non-group message therefore
        // leaves the screen with zero counts and empty grids.
        readReceiptMessage = getIntent().getParcelableExtra(Const.MESSAGE);

        if (readReceiptMessage != null && readReceiptMessage.getConversationType() == Conversation.ConversationType.GROUP) {
            loadGroupMembers();
        }
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        actionBar.setOptionVisible(View.INVISIBLE);
        actionBar.setMiddleTitle(getString(R.string.rce_read_receipt_detail_title));
    }

    /**
     * Serves the two views in pageViews directly. isViewFromObject matches by identity because
     * instantiateItem returns the view itself.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    };

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * With two pages this is half the screen width, e.g. 540 on a 1080-pixel screen. It is
         * fixed when the listener is constructed.
         */
        int tabWidth = screenWidth / pageViews.size();

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Slides the cursor by one tab width and swaps the title colours, but only on a change
         * between pages 0 and 1; e.g. going from 0 to 1 moves it from 0 to tabWidth. fillAfter
         * keeps the cursor where the 300 ms animation ends. Reselecting the current page only
         * records it.
         */
        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            switch (position) {
                case 0:
                    if (currentPage == 1) {
                        animation = new TranslateAnimation(tabWidth, 0, 0, 0);
                        unreadTitleView.setTextColor(getResources().getColor(R.color.color_button_blue));
                        readTitleView.setTextColor(getResources().getColor(R.color.color_normal_text));
                    }
                    break;
                case 1:
                    if (currentPage == 0) {
                        animation = new TranslateAnimation(0, tabWidth, 0, 0);
                        unreadTitleView.setTextColor(getResources().getColor(R.color.color_normal_text));
                        readTitleView.setTextColor(getResources().getColor(R.color.color_button_blue));
                    }
                    break;
                default:
                    break;
            }
            currentPage = position;
            if (animation != null) {
                animation.setFillAfter(true);
                animation.setDuration(300);
                cursorImage.startAnimation(animation);
            }
        }
    }

    /**
     * Grid adapter over a member list. Names come from GroupTask.getDisplayName for the message's
     * group, and tapping an avatar opens UserDetailActivity for that member.
     */
    private class ReceiptMemberAdapter extends BaseAdapter {
        Context context;
        private List<GroupMemberInfo> memberList;

        ReceiptMemberAdapter(Context context, List<GroupMemberInfo> list) {
            this.memberList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return (memberList != null) ? memberList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return memberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old content, so the text, avatar, listener and padding
            // below are all set again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.rce_activity_read_receipt_grid_item, null);
            }

            AsyncImageView imageView = (AsyncImageView) convertView.findViewById(R.id.iv_avatar);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_username);
            final GroupMemberInfo member = memberList.get(position);

            textView.setText(GroupTask.getInstance().getDisplayName(ReadReceiptDetailActivity.this.readReceiptMessage.getTargetId(), member.getMemberId(), member.getName()));
            String portraitUri = member.getPortraitUrl();
            // An empty portrait URL falls back to a default avatar generated from the member's
            // name and id.
            imageView.setAvatar(Uri.parse(TextUtils.isEmpty(portraitUri) ? DefaultPortraitGenerate.generateDefaultAvatar(member.getName(), member.getMemberId()) : portraitUri));

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ReadReceiptDetailActivity.this, UserDetailActivity.class);
                    intent.putExtra(Const.USER_ID, member.getMemberId());
                    startActivity(intent);
                }
            });
            // The last item gets 8 dp of bottom padding. Other items are reset to 0 because a
            // recycled row may still carry it.
            if (position == memberList.size() - 1) {
                textView.setPadding(0, 0, 0, RongUtils.dip2px(8));
            } else {
                textView.setPadding(0, 0, 0, 0);
            }

            return convertView;
        }
    }
}
