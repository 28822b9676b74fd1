/*
 * Shows a draggable floating card with the caller's staff details while the phone rings.
 * onCallStateChanged records each state and, for state 1 with overlay permission, builds the
 * WindowManager layout params and inflates the card through initView. The card is added to the
 * window only inside updateUserInfo's success callback, after a staff record is found for the
 * number. If no login status exists yet, initView starts a cached login, and onLoginSuccess
 * repeats the lookup while the call still rings. States 0 and 2, or the close button, remove the
 * card and null floatView, which stops late callbacks from adding it.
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
import android.view.ViewGroup;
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

public class RcePhoneStateListener extends PhoneStateListener implements View.OnClickListener, View.OnTouchListener,
        AuthTask.LoginStateObserver {
    private final String TAG = "RcePhoneStateListener";

    private Context context;
    private View floatView;
    private WindowManager wm;
    private WindowManager.LayoutParams params;
    private AsyncImageView portrait;
    private TextView nameView;

    private TextView companyView;
    private TextView departmentView;

    private RelativeLayout companyItem;
    private RelativeLayout departItem;

    private String incomingPhoneNumber;

    private int callState;

    public RcePhoneStateListener(Context context){
        // Failures to register as a login observer are only printed; the listener still runs, but
        // it will not get onLoginSuccess refreshes.
        this.context = context;
        RceLog.d(TAG, "init");
        try {
            AuthTask.getInstance().addLoginStateObserver(this);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView(){
        // Inflated with no parent because it is later added straight to the WindowManager, not to
        // a view hierarchy.
        floatView = LayoutInflater.from(context).inflate(R.layout.rce_float_view_incoming_call, null);
        floatView.setOnTouchListener(this);
        floatView.setVisibility(View.VISIBLE);
        ImageView closeView = (ImageView) floatView.findViewById(R.id.iv_close);
        nameView = (TextView)floatView.findViewById(R.id.name);
        portrait = (AsyncImageView)floatView.findViewById(R.id.portrait);
        companyItem = (RelativeLayout)floatView.findViewById(R.id.company_item);
        companyView = (TextView)floatView.findViewById(R.id.company_detail);
        departItem = (RelativeLayout)floatView.findViewById(R.id.depart_item);
        departmentView = (TextView)floatView.findViewById(R.id.depart_detail);

        // If already logged in, look up the caller now. Otherwise, with a valid cache, start a
        // login whose success calls onLoginSuccess; with neither, the card is never filled or
        // shown.
        if (AuthTask.getInstance().getLoginStatuses() != null) {
            RceLog.d(TAG,"connected state.");
            updateUserInfo();
        } else if (CacheTask.getInstance().isCacheValid()){
            AuthTask.getInstance().loginWithCache();
        }

        closeView.setOnClickListener(this);
    }

    /**
     * Touch position at the last ACTION_DOWN, used by onTouch as the drag origin.
     */
    float lastX, lastY;

    private void updateUserInfo(){
        // An empty or null number skips the lookup, so the card is never added to the window.
        if (!TextUtils.isEmpty(incomingPhoneNumber)){
            UserTask.getInstance().getStaffInfoByPhoneNumber(incomingPhoneNumber, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    // A null staff record means the number did not match, and nothing is shown.
                    if (staffInfo != null){
                        // The alias is used instead of the name when it is present.
                        String name = TextUtils.isEmpty(staffInfo.getAlias()) ? staffInfo.getName() : staffInfo.getAlias();
                        nameView.setText(name);
                        // The portrait is always the generated default avatar for the staff
                        // record, never a fetched photo.
                        Uri uri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                        portrait.setAvatar(uri);

                        //显示公司信息
                        if (FriendTask.getInstance().isFriend(staffInfo.getUserId())){
                            companyItem.setVisibility(View.GONE);
                        }else{
                            // Non-friends see the company name from the locally stored company
                            // info; a missing or empty name hides the row.
                            CompanyInfo companyInfo = OrganizationTask.getInstance().getCompanyInfoFromDb();
                            if (companyInfo != null && !TextUtils.isEmpty(companyInfo.getName())){
                                companyView.setText(companyInfo.getName());
                                companyItem.setVisibility(View.VISIBLE);
                            }else{
                                companyItem.setVisibility(View.GONE);
                            }
                        }

                        //显示部门信息
                        if (!TextUtils.isEmpty(staffInfo.getDepartmentName())){
                            // The path arrives asynchronously, so the row is made visible now and
                            // its text is filled in when the callback runs.
                            OrganizationTask.getInstance().getStaffDepartmentPath(staffInfo.getUserId(),
                                    new SimpleResultCallback<List<DepartmentPathInfo>>() {
                                        @Override
                                        public void onSuccessOnUiThread(List<DepartmentPathInfo> result) {
                                            StringBuilder departName = new StringBuilder("");
                                            for (DepartmentPathInfo info : result) {
                                                departName.append(info.getDepartmentName()).append(">");
                                            }
                                            // Drops the trailing '>': departments A and B build
                                            // "A>B>", which becomes "A>B"; an empty result leaves
                                            // an empty string.
                                            StringBuilder b = departName.length() > 1 ? departName.delete(departName.length() - 1, departName.length()) : departName;

                                            departmentView.setText(b.toString());
                                        }
                                    });
                            departItem.setVisibility(View.VISIBLE);
                        }else {
                            departItem.setVisibility(View.GONE);
                        }

                        // floatView is null if the call ended or the card was closed before the
                        // lookup returned, so nothing is added in that case.
                        if (floatView != null && wm != null && params != null){
                            try {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    // updateUserInfo may run more than once for one call, from
                                    // initView and again from onLoginSuccess. On KITKAT and later
                                    // an attached view is therefore not added again; older
                                    // versions rely on catching the IllegalStateException from a
                                    // second add.
                                    if(!floatView.isAttachedToWindow()){
                                        RceLog.i(TAG, "updateUserInfo: add floatView");
                                        wm.addView(floatView,params);
                                    }else{
                                        RceLog.e(TAG,"updateUserInfo: floatView has already been added to the window manager");
                                    }
                                }else{
                                    wm.addView(floatView,params);
                                    RceLog.i(TAG, "updateUserInfo: add floatView 2");
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                        RceLog.d(TAG, "add view to window.");
                    }
                }
            });
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // The state is stored before the permission check so that onLoginSuccess sees the current
        // state even when no overlay can be shown.
        super.onCallStateChanged(state, incomingNumber);
        this.callState = state;
        RceLog.d(TAG, "onCallStateChanged: incomingNumber:" + incomingNumber);

        // Without overlay permission on API 23 and later, nothing is shown or removed for any
        // state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            RceLog.d(TAG, "23 return");
        } else {
            if(state==1){
                this.incomingPhoneNumber = incomingNumber;

                // A fresh WindowManager and params are created for each state-1 event; onTouch and
                // updateUserInfo read these fields.
                wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                params = new WindowManager.LayoutParams();
                int type;
                // Window type by API level: 19 to 23 use TYPE_TOAST, 26 and above use
                // TYPE_APPLICATION_OVERLAY, and every other level, including 24 and 25, uses
                // TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                    type = WindowManager.LayoutParams.TYPE_TOAST;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                params.type = type;
                RceLog.d(TAG, "type:" + type);
                // Not focusable and not touch-modal, so the window underneath keeps key focus and
                // touches outside the card reach it; FLAG_SHOW_WHEN_LOCKED lets the card appear
                // over the lock screen.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                // 设置悬浮窗口长宽数据
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // With CENTER gravity, x and y are offsets from the screen centre; they start at 0
                // and onTouch moves them.
                params.x=0;
                params.y=0;
                params.format = PixelFormat.TRANSLUCENT;
                params.gravity= Gravity.CENTER;

                // initView only inflates and fills the card; adding it to the window happens in
                // updateUserInfo.
                initView();
            } else if(state==0 || state==2 ){
                // Nothing is removed if the card was never inflated or has already been closed.
                if(floatView != null && wm != null){
                    floatView.setVisibility(View.GONE);
                    try {
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                            // On KITKAT and later, removal is tried only when the card is
                            // attached, because a card whose lookup never succeeded was never
                            // added; older versions catch IllegalArgumentException instead.
                            if(floatView.isAttachedToWindow()){
                                RceLog.d(TAG,"remove float window");
                                wm.removeView(floatView);
                            }else{
                                RceLog.d(TAG,"CallStateChanged float is not attached");
                            }
                        }else{
                            RceLog.d(TAG, "remove float window 2");
                            wm.removeView(floatView);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Clearing the reference makes pending lookup callbacks skip the add and stops
                    // onLoginSuccess from refreshing.
                    floatView = null;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:
                if(floatView != null){
                    RceLog.d(TAG, "remove float window");
                    floatView.setVisibility(View.GONE);
                    try {
                        // There is no attached check here; removing a card that was never added
                        // throws IllegalArgumentException, which is caught.
                        wm.removeView(floatView);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    floatView = null;
                }
                break;
        }
    }

    @Override
    public void onConnectSuccess() {
        RceLog.d(TAG, "onConnectSuccess:");
    }

    @Override
    public void onInactive() {
        RceLog.e(TAG, "onInactive:");
    }

    @Override
    public void onLoginFailure(RceErrorCode errorCode, LoginInfo result) {
        RceLog.e(TAG, "onLoginFailure:" + errorCode.toString());
    }

    @Override
    public void onLoginSuccess() {
        RceLog.d(TAG, "onLoginSuccess");
        // Refreshes only when a card is inflated and the call is still ringing, which completes
        // the cached-login path started in initView.
        if (floatView != null && callState == TelephonyManager.CALL_STATE_RINGING) {
            updateUserInfo();
        }
    }

    @Override
    public void onReLogin(ITask.ReLoginType reloginType) {
        RceLog.e(TAG, "onReLogin:");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // 更新浮动窗口位置参数
                params.x += (int) (x - lastX)/3; // 水平距离
                params.y += (int) (y - lastY)/3; // 垂直距离
                if(floatView != null){
                    // wm is set before initView attaches this listener, so only floatView needs
                    // the null check.
                    wm.updateViewLayout(floatView, params);  //刷新显示
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

}
