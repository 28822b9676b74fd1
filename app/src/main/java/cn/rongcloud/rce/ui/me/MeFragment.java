/*
 * Shows the signed-in user's avatar and name, opens the profile, settings, call, pinned-message
 * and about screens, and checks the server for a newer app version. The cached staff record fills
 * the header when the view is built, and later staff changes arrive through onChanged. The version
 * check either marks an optional update with a red dot and keeps its download URL for the about
 * screen, or shows a forced-update dialog that cannot be dismissed. That dialog starts
 * UpdateService, whose download callbacks post codes 1 to 3 to updateHandler, which then drives
 * the progress dialog or the exit prompt.
 */
package cn.rongcloud.rce.ui.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.AppVersionInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.call.CallActivity;
import cn.rongcloud.rce.ui.pin.PinMessageListActivity;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.update.UpdateService;
import cn.rongcloud.rce.update.LoginStateObserver;
import cn.rongcloud.rce.update.DownloadCallback;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.UserInfo;

public class MeFragment extends Fragment implements View.OnClickListener,
        UserTask.StaffChangedObserver {
    private static final String TAG = MeFragment.class.getSimpleName();
    private AsyncImageView avatarImage;
    private TextView nameText;
    private LoadingDialog loadingDialog;
    /**
     * Only when this listener is set does an optional update get reported and the red dot shown,
     * so it must be set before the version request returns.
     */
    private LoginStateObserver updateListener;
    /**
     * Stays null unless an optional update was found; onClick passes it to AboutActivity as
     * "app_download_url".
     */
    private String downloadUrl;
    private ImageView updateRedDot;
    private AppVersionInfo appVersionInfo;

    public void setUpdateListener(LoginStateObserver updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Created without an explicit Looper, so it uses the Looper of the thread that builds the
     * fragment. Download callbacks from UpdateService post here instead of touching views
     * directly. Codes: 0 connected (ignored), 1 progress in arg1, 2 completed, 3 error.
     */
    private Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 页面不存在的时候直接返回避免出现崩溃
            if(getActivity() == null || isDetached()) {
                RceLog.e(TAG, "Activity is Detached");
                return false;
            }
            switch (msg.what) {
                case 1:
                    // loadingDialog is assigned in the same click handler that registers the
                    // download callback. That handler runs before this queue can process any
                    // posted message, so the dialog exists when code 1 or 2 arrives. For arg1 =
                    // 45, 45 is formatted into rce_updating_txt and the rate string is appended.
                    loadingDialog.updateDetailLabel(
                            String.format(getString(R.string.rce_updating_txt), msg.arg1)
                            + getString(R.string.rce_updating_rate));
                    break;
                case 2:
                    loadingDialog.dismiss();
                    break;
                case 3:
                    // Not cancelable, so after a failed forced download the user's only way out is
                    // confirming, which ends the process.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.update_app_error).setMessage(R.string.update_app_exit)
                            .setPositiveButton(R.string.rce_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NotificationManager systemService = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Cancels the notification with id 1, then kills the process
                                    // and exits the JVM. Nothing after these calls runs.
                                    systemService.cancel(1);
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                }
                            }).setCancelable(false).show();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, and only from the profile screen started with
        // request code SET_UPDATE_PERSONAL_INFO.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IntentRequestCode.SET_UPDATE_PERSONAL_INFO:
                    // A null or empty portrait extra leaves the current avatar unchanged.
                    String portraitUrl = data.getStringExtra(Const.PORTRAIT);
                    if (!TextUtils.isEmpty(portraitUrl)) {
                        avatarImage.setAvatar(Uri.parse(portraitUrl));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onChanged(StaffInfo staff) {
        // getPortraitUrl is parsed without a null check, so the observer expects a non-null URL.
        avatarImage.setAvatar(Uri.parse(staff.getPortraitUrl()));

        String name = staff.getName();
        // A non-empty alias wins over the real name. With name "Li Lei" and alias "Lei", the
        // header and the IM cache both get "Lei". With an empty alias they get "Li Lei".
        if (!TextUtils.isEmpty(staff.getAlias())) {
            name = staff.getAlias();
        }
        nameText.setText(name);

        // Pushes the same display name and portrait into the IM kit's user cache, so the chat
        // screens show what this header shows.
        IMTask.IMKitApi.refreshUserInfoCache(new UserInfo(staff.getUserId(), name, Uri.parse(staff.getPortraitUrl())));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_set_user_info) {
            Intent intent = new Intent(getActivity(), SetMyProfileActivity.class);
            // Request code SET_UPDATE_PERSONAL_INFO must match the case in onActivityResult.
            startActivityForResult(intent, IntentRequestCode.SET_UPDATE_PERSONAL_INFO);
        } else if (v.getId() == R.id.liv_me_setting) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.liv_me_call) {
            startActivity(new Intent(getActivity(), CallActivity.class));
        } else if (v.getId() == R.id.liv_me_pin) {
            startActivity(new Intent(getActivity(), PinMessageListActivity.class));
        } else if (v.getId() == R.id.rce_about_item) {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            // Both extras are null until the version request succeeds. downloadUrl is also set
            // only for an optional update with a listener present.
            intent.putExtra("app_download_url", downloadUrl);
            intent.putExtra("app_download_version_info", appVersionInfo);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rce_fragment_me, container, false);

        avatarImage = (AsyncImageView) rootView.findViewById(R.id.img_user_portrait);
        nameText = (TextView) rootView.findViewById(R.id.tv_user_name);

        rootView.findViewById(R.id.ll_set_user_info).setOnClickListener(this);
        rootView.findViewById(R.id.liv_me_setting).setOnClickListener(this);
        rootView.findViewById(R.id.liv_me_call).setOnClickListener(this);
        rootView.findViewById(R.id.liv_me_pin).setOnClickListener(this);
        updateRedDot = (ImageView) rootView.findViewById(R.id.rce_about_red);
        RelativeLayout aboutItem = (RelativeLayout) rootView.findViewById(R.id.rce_about_item);
        aboutItem.setOnClickListener(this);

        // 展示当前用户信息
        StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
        // With no cached staff record, the header keeps its layout defaults until onChanged fires.
        // Here only the real name is shown, not the alias, and the avatar is a generated default
        // rather than the portrait URL.
        if (info != null) {
            Uri defaultUrl = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(info));
            avatarImage.setAvatar(defaultUrl);
            nameText.setText(info.getName());
        }
        // Registered here and removed in onDestroy, so updates can arrive while the fragment
        // exists.
        UserTask.getInstance().addStaffChangedObserverObserver(this);
        // 获取版本信息
        ThemeTask.getInstance().getAppVersion(Utils.getVersionCode(getActivity()), new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object o) {
                AppVersionInfo versionInfo = (AppVersionInfo) o;
                showVersionInfo(versionInfo);
            }

            public void showVersionInfo(final AppVersionInfo versionInfo) {
                appVersionInfo = versionInfo;
                // 0 means the update is optional. Any other value takes the forced-update branch.
                if (versionInfo.getForceUpgrade() == 0) {
                    if (updateListener != null) {
                        updateListener.onUpdateAvailable();
                        updateRedDot.setVisibility(View.VISIBLE);
                        downloadUrl = versionInfo.getDownloadUrl();
                    }
                } else {
                    //强制更新
                    if (getActivity() == null || isDetached()) {
                        RceLog.e(TAG, "Activity is Detached");
                        return;
                    }
                    // The custom layout is put on the dialog window after show(). The dialog is
                    // not cancelable, so the update button is its only action.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.show();
                    alertDialog.setCancelable(false);
                    alertDialog.getWindow().setContentView(R.layout.update_dialog);
                    TextView dialogNote = (TextView) alertDialog.getWindow().findViewById(R.id.dialog_release_note);
                    TextView dialogTitle = (TextView) alertDialog.getWindow().findViewById(R.id.dialog_update_title);
                    String str = String.format(getString(R.string.rce_update_introduction), versionInfo.getVersionName());
                    dialogTitle.setText(str);
                    dialogNote.setText(versionInfo.getReleaseNote());
                    alertDialog.getWindow().findViewById(R.id.dialog_update).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The download is started before the callback is set. The loading
                            // dialog then replaces the update dialog, and its text starts at 0
                            // percent.
                            UpdateService.Builder.create(versionInfo.getDownloadUrl()).start(getActivity());
                            UpdateService.setDownloadCallback(new DownloadCallback() {
                                @Override
                                public void onConnected() {
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    updateHandler.sendMessage(msg);
                                }

                                @Override
                                public void onProgress(int progress) {
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    msg.arg1 = progress;
                                    updateHandler.sendMessage(msg);
                                }

                                @Override
                                public void onCompleted() {
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    updateHandler.sendMessage(msg);
                                }

                                @Override
                                public void onError() {
                                    Message msg = Message.obtain();
                                    msg.what = 3;
                                    updateHandler.sendMessage(msg);
                                }
                            });
                            loadingDialog = LoadingDialog.create(getActivity())
                                    .setCancellable(false)
                                    .setDetailLabel(String.format(getString(R.string.rce_updating_txt), 0) + getString(R.string.rce_updating_rate));
                            loadingDialog.show();
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters the observer so UserTask stops calling back into a destroyed fragment.
        UserTask.getInstance().removeStaffChangedObserver(this);
        super.onDestroy();
    }
}
