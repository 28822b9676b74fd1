/*
 * Shows a draggable floating card over other apps while the phone rings, filled with the caller's
 * staff details (name, avatar, company and department path) looked up by the incoming number. On a
 * ringing state, onCallStateChanged stores the number, builds new window layout parameters and
 * calls createFloatView. That method inflates the card but does not attach it; attaching happens
 * in updateUserInfo once the staff lookup succeeds. When no login is active, a cached login is
 * started instead, and onLoginSuccess reruns the lookup if the phone is still ringing. Answering,
 * ending the call or tapping close removes the card and sets floatView to null, which every other
 * method checks first.
 */
package cn.rongcloud.rce.ui.incomingcall;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.imkit.widget.AsyncImageView;

import java.util.List;

/**
 * 监听电话状态
 */

public class IncomingCallFloatView extends PhoneStateListener implements View.OnClickListener, View.OnTouchListener, AuthTask.LoginStateObserver {

    private final String logTag = "RcePhoneStateListener";
    /**
     * Used to inflate the card, fetch the window service and check the overlay permission.
     */
    private Context context;

    /**
     * Fetched again and given a new parameter object on every ringing state; onTouch changes x and
     * y in place to move the card.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Null whenever no card exists; callbacks from async lookups and touch handling test it before
     * using the view.
     */
    private View floatView;

    private TextView nameView;
    private AsyncImageView portraitView;

    private RelativeLayout companyItemView;

    private RelativeLayout departItemView;

    private TextView companyDetailView;
    private TextView departDetailView;

    /**
     * Number from the most recent ringing state; updateUserInfo does nothing when it is null or
     * empty.
     */
    private String phoneNumber;

    /**
     * Holds the last reported state, stored even when the overlay permission check makes
     * onCallStateChanged return early.
     */
    private int callState;

    /**
     * Registering as a login observer lets a cached login started in createFloatView lead back to
     * updateUserInfo; any exception is only printed, so the object is still built without that
     * hook.
     */
    public IncomingCallFloatView(Context context) {
        this.context = context;

        RceLog.d(logTag, "init");
        try {
            AuthTask.getInstance().addLoginStateObserver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inflated view is left detached here, so nothing appears until a staff record is found
     * for the number.
     */
    private void createFloatView() {
        floatView = LayoutInflater.from(context).inflate(R.layout.rce_float_view_incoming_call, null);
        floatView.setOnTouchListener(this);
        floatView.setVisibility(View.VISIBLE);

        ImageView closeView = (ImageView) floatView.findViewById(R.id.iv_close);
        nameView = (TextView) floatView.findViewById(R.id.name);
        portraitView = (AsyncImageView) floatView.findViewById(R.id.portrait);
        companyItemView = (RelativeLayout) floatView.findViewById(R.id.company_item);
        companyDetailView = (TextView) floatView.findViewById(R.id.company_detail);
        departItemView = (RelativeLayout) floatView.findViewById(R.id.depart_item);
        departDetailView = (TextView) floatView.findViewById(R.id.depart_detail);

        // A non-null status list counts as logged in; otherwise a cached login starts only when
        // the cache is valid, and with an invalid cache no card is shown for this call.
        if (AuthTask.getInstance().getLoginStatuses() != null) {
            RceLog.d(logTag, "connected state.");
            updateUserInfo();
        } else {
            if (CacheTask.getInstance().isCacheValid()) {
                AuthTask.getInstance().loginWithCache();
            }
        }

        closeView.setOnClickListener(this);
    }

    /**
     * Runs an async lookup of the staff record for phoneNumber; the result callback fills the
     * views and then attaches the card.
     */
    private void updateUserInfo() {
        if (!TextUtils.isEmpty(phoneNumber)) {
            UserTask.getInstance().getStaffInfoByPhoneNumber(phoneNumber, new SimpleResultCallback() {
                @Override
                public void onSuccessOnUiThread(Object object) {
                    showStaffInfo((StaffInfo) object);
                }

                private void showStaffInfo(StaffInfo staffinfo) {
                    // With no matching staff record nothing is filled in and the card stays
                    // detached.
                    if (staffinfo != null) {
                        // A non-empty alias wins over the name; for example alias "" and name "Li"
                        // shows "Li".
                        String name = TextUtils.isEmpty(staffinfo.getAlias()) ? staffinfo.getName() : staffinfo.getAlias();

                        nameView.setText(name);

                        String defaultPortraitUri = DefaultPortraitGenerate.generateDefaultAvatar(staffinfo);
                        Uri uri = Uri.parse(defaultPortraitUri);
                        portraitView.setAvatar(uri);

                        // Friends get no company row; for others the company name comes from the
                        // local database, and a missing or empty name also hides the row.
                        boolean isFriend = FriendTask.getInstance().isFriend(staffinfo.getUserId());
                        if (isFriend) {
                            companyItemView.setVisibility(View.GONE);
                        } else {
                            CompanyInfo companyInfo = OrganizationTask.getInstance().getCompanyInfoFromDb();
                            if (companyInfo != null && !TextUtils.isEmpty(companyInfo.getName())) {
                                companyDetailView.setText(companyInfo.getName());
                                companyItemView.setVisibility(View.VISIBLE);
                            } else {
                                companyItemView.setVisibility(View.GONE);
                            }
                        }

                        // The row is shown before the path arrives, so the detail text fills in
                        // when the second async call returns.
                        if(!TextUtils.isEmpty(staffinfo.getDepartmentName())) {
                            OrganizationTask.getInstance().getStaffDepartmentPath(staffinfo.getUserId(), new SimpleResultCallback() {
                                @Override
                                public void onSuccessOnUiThread(Object object) {
                                    showDepartmentPath((List<DepartmentPathInfo>) object);
                                }

                                private void showDepartmentPath(List<DepartmentPathInfo> departmentInfos) {
                                    // Joins the names with '>' by appending one after each name
                                    // and then dropping the last character; ["Sales", "East"]
                                    // builds "Sales>East>" and ends as "Sales>East", while an
                                    // empty list leaves an empty string.
                                    StringBuilder departmentStringBuilder = new StringBuilder("");
                                    for (DepartmentPathInfo departmentInfo : departmentInfos) {
                                        departmentStringBuilder.append(departmentInfo.getDepartmentName()).append(">");
                                    }
                                    if (departmentStringBuilder.length() > 1) {
                                        departmentStringBuilder.delete(departmentStringBuilder.length() - 1, departmentStringBuilder.length());
                                    }
                                    departDetailView.setText(departmentStringBuilder.toString());
                                }
                            });
                            departItemView.setVisibility(View.VISIBLE);
                        }else {
                            departItemView.setVisibility(View.GONE);
                        }

                        // If the call ended before this callback ran, floatView is null and the
                        // card is not attached.
                        if (floatView != null && windowManager != null && layoutParams != null) {
                            try {
                                // On API 19 and later the attachment check stops a second lookup
                                // (started from onLoginSuccess) from adding the same view twice;
                                // below that the add is tried and an IllegalStateException is
                                // printed.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    if (!floatView.isAttachedToWindow()) {
                                        RceLog.i(logTag, "updateUserInfo: add floatView");
                                        windowManager.addView(floatView, layoutParams);
                                    } else {
                                        RceLog.e(logTag, "updateUserInfo: floatView has already been added to the window manager");
                                    }
                                } else {
                                    windowManager.addView(floatView, layoutParams);
                                    RceLog.i(logTag, "updateUserInfo: add floatView 2");
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                        }
                        // Logged even when the view was not added.
                        RceLog.d(logTag, "add view to window.");
                    }
                }
            });
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        callState = state;
        RceLog.d(logTag, "onCallStateChanged: incomingNumber:" + incomingNumber);
        // On API 23 and later, without overlay permission this returns before both showing and
        // removing the card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                RceLog.d(logTag, "23 return");
                return;
            }
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                phoneNumber = incomingNumber;
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                layoutParams = new WindowManager.LayoutParams();
                int type;
                // A toast-type window is used only on API 19 to 23, and an application overlay on
                // API 26 and later; every other level uses TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    type = WindowManager.LayoutParams.TYPE_TOAST;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                layoutParams.type = type;
                RceLog.d(logTag, "type:" + type);
                // The card never takes focus or key input and lets touches outside it pass to
                // windows beneath, so the call screen stays usable; it also shows over the lock
                // screen.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                // With centered gravity, x and y are offsets from the screen center, starting at 0
                // and changed by dragging.
                layoutParams.gravity = Gravity.CENTER;
                createFloatView();
                break;
            // Answering falls through to the idle case, so both answering and hanging up remove
            // the card.
            case TelephonyManager.CALL_STATE_OFFHOOK:

            case TelephonyManager.CALL_STATE_IDLE:
                if (floatView == null) {
                    return;
                }

                if (windowManager == null) {
                    return;
                }
                floatView.setVisibility(View.GONE);
                try {
                    // The card may never have been attached (lookup failed or still pending), so
                    // on API 19 and later removal runs only when attached; on older levels
                    // removeView is tried and an IllegalArgumentException is printed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (floatView.isAttachedToWindow()) {
                            RceLog.d(logTag, "remove float window");
                            windowManager.removeView(floatView);
                        } else {
                            RceLog.d(logTag, "CallStateChanged float is not attached");
                        }
                    } else {
                        RceLog.d(logTag, "remove float window 2");
                        windowManager.removeView(floatView);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Clearing the reference makes a lookup that is still pending skip attaching and
                // turns dragging and onLoginSuccess into no-ops.
                floatView = null;
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // removeView throws IllegalArgumentException when the card was never attached, which is
        // caught so the reference is still cleared.
        if (view.getId() == R.id.iv_close) {
            if (floatView == null) {
                return;
            }
            RceLog.d(logTag, "remove float window");
            floatView.setVisibility(View.GONE);
            try {
                windowManager.removeView(floatView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            floatView = null;
        }
    }

    /**
     * Touch-down position in the card's own coordinates, used as the drag origin.
     */
    float mTouchStartX;
    float mTouchStartY;

    /**
     * Each move shifts the card by a third of the finger's distance from the touch-down point,
     * truncated to int; a 7.9 px offset becomes 7 and then 2. Returning false lets the card's own
     * touch handling run as well.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchStartX = x;
            mTouchStartY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
            layoutParams.x += (int) (x - mTouchStartX) / 3;
            layoutParams.y += (int) (y - mTouchStartY) / 3;
            if (floatView != null) {
                windowManager.updateViewLayout(floatView, layoutParams);
            }
        }
        return false;
    }

    /**
     * Reruns the lookup only while a card exists and the phone is still ringing, which covers the
     * cached login started in createFloatView.
     */
    @Override
    public void onLoginSuccess() {
        RceLog.d(logTag, "onLoginSuccess");
        if (floatView != null && callState == TelephonyManager.CALL_STATE_RINGING) {
            updateUserInfo();
        }
    }

    /**
     * The remaining observer callbacks only log, so a failed login leaves the card detached for
     * this call.
     */
    @Override
    public void onLoginFailure(RceErrorCode rceErrorCode, LoginInfo loginInfo) {
        RceLog.e(logTag, "onLoginFailure:" + rceErrorCode.toString());
    }

    @Override
    public void onReLogin(ITask.ReLoginType reLoginType) {
        RceLog.e(logTag, "onReLogin:");
    }

    @Override
    public void onInactive() {
        RceLog.e(logTag, "onInactive:");
    }

    @Override
    public void onConnectSuccess() {
        RceLog.d(logTag, "onConnectSuccess:");
    }
}
