/*
 * Shows, for one pin, which receivers have confirmed it and which have not, in two swipeable pages
 * (unconfirmed first, confirmed second) with a sliding cursor under the page titles. onCreate
 * reads the pin id from the intent; initViews then builds both pages from one layout, places the
 * cursor, asks PinTask for the pin's receivers and, for each receiver, looks up its staff record
 * and appends it to the list behind the matching page. The page listener slides the cursor and
 * swaps the title colours. Cursor offset and cursor step both derive from screenWidth divided by
 * the page count, so initCursorPosition must run before the listener is built.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.PinReceiverInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DateUtils;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class PinConfirmDetailActivity extends BaseActivity {

    private static final String TAG = PinConfirmDetailActivity.class.getSimpleName();
    private ViewPager pager = null;
    /**
     * X position in pixels at which the cursor sits centred under the first title; set once by
     * initCursorPosition.
     */
    private int offset;
    /**
     * Page the cursor currently marks; it starts at the default 0, which matches the page first
     * shown.
     */
    private int currentCursorIndex;
    private TextView tv_title_confirm, tv_title_unConfirm;
    private ImageView titleCursor;
    private int screenWidth;
    private View confirmView, unConfirmView;
    /**
     * Pages in pager order, index 0 unconfirmed and index 1 confirmed; its size is the page count
     * used by the pager adapter and by the cursor arithmetic.
     */
    private List<View> viewContainer = new ArrayList<View>();
    private List<String> titleContainer = new ArrayList<String>();
    private TextView promptConfirmText, promptUnConfirmText;
    private String pinUid;
    private ListView confirmListView, unConfirmListView;
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_pin_confirm_detail);
        // The pin id is taken from the "uid" extra and later sent with the receiver-list request
        // in initViews.
        pinUid = getIntent().getExtras().getString("uid");
        // Kept so that the anonymous callbacks and the list adapters can reach the activity.
        context = this;
        initViews();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        TextView titleText = (TextView) view.findViewById(R.id.tv_custom_nav_title);
        ImageView option = (ImageView) view.findViewById(R.id.imgbtn_custom_nav_option);
        // Only the back button and the title of this action bar are used, so the option icon is
        // hidden.
        option.setVisibility(View.GONE);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.imgbtn_custom_nav_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText.setText(R.string.rce_pin_view_confirm_detail);
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.view_pager_pin_confirm);
        // 将要分页显示的View装入数组中
        unConfirmView = LayoutInflater.from(this).inflate(R.layout.rce_activity_pin_confirm_tab, null);
        confirmView = LayoutInflater.from(this).inflate(R.layout.rce_activity_pin_confirm_tab, null);
        // The order of these adds fixes the page indices that the title click handlers and
        // onPageSelected rely on: 0 is unconfirmed and 1 is confirmed.
        viewContainer.add(unConfirmView);
        viewContainer.add(confirmView);
        tv_title_confirm = (TextView) findViewById(R.id.tv_title_confirmed);
        tv_title_unConfirm = (TextView) findViewById(R.id.tv_title_unconfirmed);
        tv_title_unConfirm.setTextColor(getResources().getColor(R.color.color_button_blue));  //若不设置此处，刚进入时无变化
        tv_title_confirm.setTextColor(getResources().getColor(R.color.color_normal_text));
        String titleUnConfirmStr = getResources().getString(R.string.rce_pin_unconfirm);
        tv_title_unConfirm.setText(titleUnConfirmStr);
        tv_title_unConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps without smooth scrolling; the page listener still receives the selection
                // and moves the cursor.
                pager.setCurrentItem(0, false);
            }
        });
        String titleConfirmStr = getResources().getString(R.string.rce_pin_confirmed);
        tv_title_confirm.setText(titleConfirmStr);
        tv_title_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, false);
            }
        });

        promptConfirmText = (TextView) confirmView.findViewById(R.id.pin_tv_no_data);
        promptUnConfirmText = (TextView) unConfirmView.findViewById(R.id.pin_tv_no_data);
        // The confirmed page's empty text says nobody has confirmed, and the unconfirmed page's
        // empty text says everyone has.
        promptConfirmText.setText(context.getResources().getString(R.string.rce_pin_all_unconfirmed));
        promptUnConfirmText.setText(context.getResources().getString(R.string.rce_pin_all_confirmed));

        // Sets screenWidth, which the PageChangeListener built at the end of this method reads
        // when it is constructed.
        initCursorPosition();

        confirmListView = (ListView) confirmView.findViewById(R.id.list_confirm);
        unConfirmListView = (ListView) unConfirmView.findViewById(R.id.list_confirm);

        // On failure only the base callback runs, and neither list gets an adapter.
        PinTask.getInstance().getPinReceiverListFromServer(pinUid, new SimpleResultCallback<PinReceiverInfo[]>() {

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                super.onFailOnUiThread(e);
            }

            @Override
            public void onSuccessOnUiThread(PinReceiverInfo[] result) {
                // A null or empty result leaves both lists without adapters.
                if (result != null && result.length > 0) {
                    final List<StaffInfo> staffInfosUnconfirmed = new ArrayList<StaffInfo>();
                    final List<StaffInfo> staffInfosConfirmed = new ArrayList<StaffInfo>();
                    final List<PinReceiverInfo> pinReceiversUnconfirmed = new ArrayList<>();
                    final List<PinReceiverInfo> pinReceiversConfirmed = new ArrayList<>();
                    // Each adapter is bound to its still-empty lists up front and keeps those same
                    // list objects, so rows added later appear after notifyDataSetChanged.
                    final ListConfirmAdapter confirmAdapter = new ListConfirmAdapter(context, staffInfosConfirmed, pinReceiversConfirmed, true);
                    confirmListView.setAdapter(confirmAdapter);
                    final ListConfirmAdapter unConfirmAdapter = new ListConfirmAdapter(context, staffInfosUnconfirmed, pinReceiversUnconfirmed, false);
                    unConfirmListView.setAdapter(unConfirmAdapter);
                    for (final PinReceiverInfo pinReceiverInfo : result) {
                        // One staff lookup runs per receiver, and rows are appended in the order
                        // these callbacks run rather than in the order of the server result.
                        UserTask.getInstance().getStaffInfo(pinReceiverInfo.getReceiverUid(), new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo result) {
                                // A receiver whose staff lookup returns null is left out of both
                                // pages.
                                if (result != null) {
                                    if (!pinReceiverInfo.getConfirmed()) {
                                        // The staff record and the receiver are appended together
                                        // so that both lists hold them at the same index, which
                                        // getView relies on.
                                        staffInfosUnconfirmed.add(result);
                                        pinReceiversUnconfirmed.add(pinReceiverInfo);
                                        unConfirmAdapter.notifyDataSetChanged();
                                    } else {
                                        staffInfosConfirmed.add(result);
                                        pinReceiversConfirmed.add(pinReceiverInfo);
                                        confirmAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        // 填充ViewPager的数据适配器
        pager.setAdapter(mPagerAdapter);
        // The listener is constructed here, after initCursorPosition has set screenWidth.
        pager.addOnPageChangeListener(new PageChangeListener());
        pager.setCurrentItem(0, false);
    }

    /**
     * 初始化动画
     */
    private void initCursorPosition() {
        titleCursor = (ImageView) findViewById(R.id.img_pin_title_cursor);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.rce_ic_read_message_member_cursor);
        // The cursor length is the pixel width of the decoded cursor bitmap.
        int cursorLength = bmp.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // The cursor is centred within one page's share of the screen width. For example, with a
        // 1080 px screen, 2 pages and a 60 px cursor, the offset is (540 - 60) / 2 = 240.
        offset = (screenWidth / viewContainer.size() - cursorLength) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        // 将动画图片平移到初始位置
        titleCursor.setImageMatrix(matrix);
    }

    /**
     * ViewPager适配器
     */
    PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return viewContainer.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewContainer.get(position));
            return viewContainer.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewContainer.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleContainer.get(position);
        }
    };

    /**
     * 页面切换监听器
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int step;

        {
            // The distance the cursor moves between pages is one page's share of the screen, for
            // example 1080 / 2 = 540. The instance initializer runs at construction, so
            // screenWidth must already be set by then.
            step = screenWidth / viewContainer.size();
        }

        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            // An animation is created only when the selection moves away from the other page;
            // selecting the page already marked leaves the animation null and changes nothing.
            switch (position) {
                case 0:
                    if (currentCursorIndex == 1) {
                        // Moves the cursor from one step right of its start back to its start, the
                        // reverse of the move to page 1.
                        animation = new TranslateAnimation(step, 0, 0, 0);
                        tv_title_unConfirm.setTextColor(getResources().getColor(R.color.color_button_blue));
                        tv_title_confirm.setTextColor(getResources().getColor(R.color.color_normal_text));
                    }
                    break;
                case 1:
                    if (currentCursorIndex == 0) {
                        animation = new TranslateAnimation(0, step, 0, 0);
                        tv_title_unConfirm.setTextColor(getResources().getColor(R.color.color_normal_text));
                        tv_title_confirm.setTextColor(getResources().getColor(R.color.color_button_blue));
                    }
                    break;
                default:
                    break;
            }
            // The index is recorded even when no animation ran, so the next selection compares
            // against the actual page.
            currentCursorIndex = position;
            if (animation != null) {
                animation.setFillAfter(true);// True:图片停在动画结束位置
                // The slide lasts 300 ms.
                animation.setDuration(300);
                titleCursor.startAnimation(animation);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Rows of one page. staffList and pinReceiverList are parallel lists indexed by row, and
     * isConfirmed decides whether the confirm time is shown.
     */
    private class ListConfirmAdapter extends BaseAdapter {
        Context context;
        private List<StaffInfo> staffList;
        private List<PinReceiverInfo> pinReceiverList;
        boolean isConfirmed = false;

        ListConfirmAdapter(Context context, List<StaffInfo> staffList, List<PinReceiverInfo> pinReceiverList, boolean isConfirmed) {
            this.staffList = staffList;
            this.pinReceiverList = pinReceiverList;
            this.context = context;
            this.isConfirmed = isConfirmed;
        }

        @Override
        public int getCount() {
            // The row count comes from staffList alone, so pinReceiverList must be at least as
            // long.
            return staffList != null ? staffList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return staffList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and a new one is inflated only when none is
            // offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.rce_item_pin_confirm, null);
            }
            AsyncImageView iv_confirm_avater = (AsyncImageView) convertView.findViewById(R.id.iv_confirm_avater);
            TextView tv_confirm_name = (TextView) convertView.findViewById(R.id.tv_confirm_name);
            TextView tv_confirm_time = (TextView) convertView.findViewById(R.id.tv_confirm_time);
            // The confirm time is shown only on the confirmed page.
            if (isConfirmed) {
                tv_confirm_time.setVisibility(View.VISIBLE);
            } else {
                tv_confirm_time.setVisibility(View.GONE);
            }

            // The display name falls back from alias to name to user id, using the first that is
            // not empty.
            if (!TextUtils.isEmpty(staffList.get(position).getAlias())) {
                tv_confirm_name.setText(staffList.get(position).getAlias());
            } else if (!TextUtils.isEmpty(staffList.get(position).getName())) {
                tv_confirm_name.setText(staffList.get(position).getName());
            } else {
                tv_confirm_name.setText(staffList.get(position).getUserId());
            }
            final String str = staffList.get(position).getPortraitUrl();
            // An empty portrait URL is replaced with a default avatar generated from the staff
            // record.
            iv_confirm_avater.setAvatar(TextUtils.isEmpty(str) ? DefaultPortraitGenerate.generateDefaultAvatar(staffList.get(position)) : str, R.drawable.rc_default_portrait);
            // The time text is filled in even when the view is hidden, and it is read from
            // pinReceiverList at the same index as the staff record.
            tv_confirm_time.setText(DateUtils.getScheduleTime(pinReceiverList.get(position).getConfirmTime()));
            iv_confirm_avater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return convertView;
        }
    }
}
