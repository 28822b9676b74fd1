/*
 * Keeps one floating overlay for an ongoing conference call, with all state held in static fields
 * shared across calls. showFloatBox adds the view through WindowManager, starts a one-second timer
 * that counts elapsed seconds, and registers a conference listener; isShown stops a second overlay
 * from being added. A drag moves the window, while a release near the starting position reopens
 * ConferenceCallActivity with the saved bundle and the elapsed time. A call termination, the
 * current user quitting, or a failed create shows a toast and goes through removeView, which
 * resets the shared state; hideFloatBox does the same and returns the elapsed seconds.
 */
package cn.rongcloud.rce.ui.call.conference;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.conference.ConferenceCallErrorCode;
import cn.rongcloud.rce.lib.conference.ConferenceCallOperation;
import cn.rongcloud.rce.lib.conference.IConferenceCallListener;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallEndReason;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatus;
import cn.rongcloud.rce.lib.conference.model.ConferenceCallParticipantStatusInfo;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.common.RLog;
import io.rong.imkit.utils.NotificationUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 会议中悬浮框
 */

public class ConferenceCallFloatBoxView {

    private static final String TAG = "ConferenceCallFloatBoxView";

    private static WindowManager wm;

    private static View mView;
    private static Context mContext;
    /**
     * Elapsed call time in seconds, seeded by showFloatBox, increased once a second on the main
     * thread and reset to 0 by removeView.
     */
    private static int mTime;
    /**
     * Set true only in showFloatBox and false only in removeView, so a box must be removed before
     * another can be shown.
     */
    private static Boolean isShown = false;
    /**
     * Extras of the conference screen that are replayed when the box is tapped; cleared after a
     * resume.
     */
    private static Bundle mBundle;
    private static Timer timer;

    public static int getTime() {
        return mTime;
    }

    /**
     * 隐藏会议悬浮框
     *
     * @return 当前通话时长
     */
    public static int hideFloatBox() {
        // Read before removeView because removeView resets mTime to 0, which would make the return
        // value always 0.
        int time = mTime;
        removeView();
        return time;
    }

    /**
     * 点击跳转到会议页面
     */
    public static void onClickToResume() {
        // After one resume the bundle is cleared, so a second tap only logs and returns while the
        // box stays on screen.
        if (mBundle == null) {
            RLog.d(TAG, "onClickToResume mBundle is null");
            return;
        }
        Intent intent = new Intent(mContext, ConferenceCallActivity.class);
        intent.putExtras(mBundle);
        intent.putExtra(Const.CONFERENCE_ACTION, ConferenceAction.ACTION_CONFERENCE_RESUME.getValue());
        intent.putExtra(Const.TIME, mTime);
        // The stored context may not be an Activity, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(mContext.getPackageName());
        mContext.startActivity(intent);
        mBundle = null;
    }

    private static void conferenceEnd() {
        Toast.makeText(mContext, mContext.getString(R.string.rce_conference_finished), Toast.LENGTH_SHORT).show();
        NotificationUtil.clearNotification(mContext, 5000);
        removeView();
    }

    private static void removeView() {
        // The listener is cleared even when no view is attached, so no later call event reaches
        // this class.
        ConferenceCallClient.getInstance().setConferenceCallListener(null);
        // Guarded by wm and mView so that a second end event, such as a terminate after a quit,
        // finds mView null and does nothing.
        if (wm != null && mView != null) {
            wm.removeView(mView);
            timer.cancel();
            timer = null;
            isShown = false;
            mView = null;
            mTime = 0;
            mBundle = null;
        }
    }

    private static void setupTime() {
        // The Timer thread only posts to this main-looper handler, so mTime is written only on the
        // main thread.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // run on ui thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTime++;
                    }
                });
            }
        };
        timer = new Timer();
        // With a zero delay the first tick posts at once, so a box shown with time 10 reads 11
        // shortly after.
        timer.schedule(task, 0, 1000);
    }

    /**
     * 显示会议中悬浮框
     *
     * @param bundle 会议中页面传递Bundle
     * @param time 已通话时长
     */
    public static void showFloatBox(Context context, Bundle bundle, int time) {
        if (!isShown) {
            mContext = context;
            isShown = true;
            mTime = time;
            mBundle = bundle;
            wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // 设置window type
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.TYPE_TOAST
                    : WindowManager.LayoutParams.TYPE_PHONE;

            // FLAG_NOT_FOCUSABLE keeps key and input-method focus in the window underneath, so the
            // box does not steal typing.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // 不设置这个flag的话，home页的划屏会有问题
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            params.format = PixelFormat.TRANSLUCENT;

            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            // With CENTER gravity x is an offset from the centre, so starting at the display width
            // pushes the box toward the right edge.
            params.x = context.getResources().getDisplayMetrics().widthPixels;
            params.y = 0;

            LayoutInflater inflater = LayoutInflater.from(context);
            mView = inflater.inflate(R.layout.rce_conference_call_float_box, null);

            mView.setOnTouchListener(new View.OnTouchListener() {

                // While tag is 0 every event re-reads the window offsets; the first MOVE sets it
                // to 1, freezing oldOffsetX/Y at the position where the gesture began.
                int tag = 0;// 防误判参数
                int oldOffsetX, oldOffsetY;

                float lastX, lastY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getAction();
                    float x = event.getX();
                    float y = event.getY();

                    if (tag == 0) {
                        oldOffsetX = params.x; // 偏移量
                        oldOffsetY = params.y;
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = x;// 获取按下时的X坐标
                        lastY = y;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // The window moves by a third of the finger delta, so a 60 px finger move
                        // shifts the box by 20 px.
                        params.x += (int) (x - lastX) / 3;// 获取移动时的X偏移量
                        params.y += (int) (y - lastY) / 3;
                        tag = 1;
                        if (mView != null) {
                            wm.updateViewLayout(mView, params); // 刷新
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        int newOffsetX = params.x;
                        int newOffsetY = params.y;
                        // 如果手指离开屏幕时，初始位置与移动后位置相差不超过20，则为点击事件；
                        if (Math.abs(oldOffsetX - newOffsetX) <= 20 && Math.abs(oldOffsetY - newOffsetY) <= 20) {
                            onClickToResume();
                        } else {
                            tag = 0;
                        }

                    }
                    // Returning true consumes every event, so the view gets the whole gesture,
                    // including MOVE and UP.
                    return true;
                }
            });

            // The view is attached before the timer and listener start, so removeView always has a
            // view to detach once they can trigger it.
            wm.addView(mView, params);
            setupTime();
            ConferenceCallClient.getInstance().setConferenceCallListener(new IConferenceCallListener() {
                @Override
                public void onConferenceCallStarting() {

                }

                @Override
                public void onConferenceCallConnected(ConferenceCallInfo callInfo) {

                }

                @Override
                public void onConferenceCallTerminate(ConferenceCallEndReason reason) {
                    // Only the end reason picks the toast text; every reason then clears the
                    // notification and removes the box.
                    if (reason.equals(ConferenceCallEndReason.ALL_HANG_UP)) {
                        Toast.makeText(mContext, mContext.getString(R.string.rce_conference_end_all_hang_up), Toast.LENGTH_SHORT)
                                .show();
                    } else if (reason.equals(ConferenceCallEndReason.TIME_OUT)) {
                        Toast.makeText(mContext, mContext.getString(R.string.rce_conference_end_time_out), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.rce_conference_finished), Toast.LENGTH_SHORT).show();
                    }
                    NotificationUtil.clearNotification(mContext, 5000);
                    removeView();
                }

                @Override
                public void onParticipantStatusUpdate(ConferenceCallParticipantStatusInfo updateStatusInfo) {
                    // 如果退出或挂断的是当前用户
                    if (updateStatusInfo.getUserId() != null
                            && updateStatusInfo.getUserId().equals(CacheTask.getInstance().getUserId())) {
                        // 如果当前用户状态变更为退出
                        if (updateStatusInfo.getStatus().equals(ConferenceCallParticipantStatus.QUIT)) {
                            conferenceEnd();
                        }
                    }
                }

                @Override
                public void onError(ConferenceCallOperation operation, ConferenceCallErrorCode errorCode) {
                    // Only a failed CREATE operation closes the box; errors from other operations
                    // leave it showing.
                    if (operation.equals(ConferenceCallOperation.CREATE)) {
                        conferenceEnd();
                    }
                }
            });
        }
    }
}
