/*
 * Lets the user name a new group and pick a portrait, or keep an auto-built one, before creating
 * the group on the server. onCreate loads staff records for the ids in the groupMembers extra and
 * puts the current user first if missing. It then shows a restored remote portrait or assembles a
 * default one from the members' avatars. A chosen photo goes through UploadPortraitUtil's dialog,
 * onActivityResult and upload listener, which stores the remote URL. finishCreateGroup validates
 * or generates the name, calls GroupTask.createGroup and returns the new group id and name as the
 * activity result.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.RceApp;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.PortraitUtils;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.PhotoUtils;
import cn.rongcloud.rce.ui.utils.UploadPortraitUtil;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.SmoothScrollLinearLayout;

import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetGroupInfoActivity extends BaseActivity {
    private ClearWriteEditText groupNameInput;
    private AsyncImageView groupPortraitView;
    private AsyncImageView addPortraitView;
    private UploadPortraitUtil uploadPortraitUtil;
    private Bitmap groupPortraitBitmap;

    /**
     * staffList stays null until getStaffInfoList answers; finishCreateGroup treats null or empty
     * as not loaded yet.
     */
    private List<StaffInfo> staffList;
    private LoadingDialog loadingDialog;
    /**
     * memberIds follows staffList order, with the current user at index 0 when added. Its shortMD5
     * hash names both the photo file and the assembled portrait.
     */
    private List<String> memberIds = new ArrayList<>();

    private String groupName; // 群名称
    /**
     * Empty means no uploaded portrait. createGroup receives it as it is, and the local assembled
     * file is recorded instead.
     */
    private String groupPortraitUri = ""; // 远程Url
    /**
     * Local file of the assembled default portrait, set from the PortraitUtils callback.
     */
    private String groupPortraitFileUri;

    private void initPortraitUpload() {
        uploadPortraitUtil = new UploadPortraitUtil(this);
        addPortraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo file is named by the member-id hash at click time, after staff loading
                // has filled memberIds.
                uploadPortraitUtil.getPhotoUtils().setName(Utils.shortMD5(memberIds));
                uploadPortraitUtil.showPhotoDialog();
            }
        });

        uploadPortraitUtil.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
            @Override
            public void onUploadFailed(RceErrorCode error) {
                RceLog.e(TAG, "upload fail : " + error);
                // loadingDialog only exists once a crop has returned RESULT_OK, hence the null
                // check.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                Toast.makeText(SetGroupInfoActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUploadSuccess(String uploadFileUrl, String mPortrait) {
                // This remote URL is what createGroup sends and what onSaveInstanceState keeps.
                groupPortraitUri = uploadFileUrl;
                applyGroupPortrait();
            }
        });
    }

    /**
     * Runs on every layout pass of the container. A gap of more than 100 px between the root
     * view's height and the visible frame's bottom is taken as an open keyboard. The container
     * then scrolls smoothly by how far the given view's bottom lies below the visible area.
     * Example: root 1920, visible bottom 1100, button at y 1200 with height 120 gives a 220 px
     * scroll over 1000 ms. Otherwise it jumps back to 0.
     */
    private void keepInputVisible(final SmoothScrollLinearLayout relativeLayout, final View viewNeedVisible) {
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                relativeLayout.getWindowVisibleDisplayFrame(rect);
                int softHeight = relativeLayout.getRootView().getHeight() - rect.bottom;
                if (softHeight > 100) {
                    int[] normalLocalInt = new int[2];
                    viewNeedVisible.getLocationInWindow(normalLocalInt);
                    int position = normalLocalInt[1] + viewNeedVisible.getHeight() - rect.bottom;
                    Scroller scroller = new Scroller(SetGroupInfoActivity.this);
                    scroller.startScroll(0, relativeLayout.getScrollY(), 0, position, 1000);
                    relativeLayout.setScroller(scroller);
                    relativeLayout.invalidate();
                } else {
                    relativeLayout.scrollTo(0, 0);
                }
            }
        });
    }

    /**
     * Enlarges the add-portrait view to a centered square of rce_dimen_size_75, shows the remote
     * portrait in it and closes any upload dialog. It runs after an upload, or when a restored URL
     * exists.
     */
    private void applyGroupPortrait() {
        float dimension = getResources().getDimension(R.dimen.rce_dimen_size_75);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) dimension, (int) dimension);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addPortraitView.setLayoutParams(params);
        addPortraitView.setAvatar(Uri.parse(groupPortraitUri));
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void createDefaultPortrait() {
        // create portrait
        float dimension = getResources().getDimension(R.dimen.rce_dimen_size_75);
        // Caps the tiles at nine: with 3 staff maxSize is 4 and all 3 are used; with 12 it is 9
        // and only indices 0 to 8 are used.
        int maxSize = staffList.size() > 8 ? 9 : staffList.size() + 1;
        List<UserInfo> members = new ArrayList<>();
        for (int i = 0; i < staffList.size(); i++) {
            StaffInfo staffInfo = staffList.get(i);
            if (i < maxSize) {
                // An empty portrait URL is passed as a null Uri.
                Uri pUrl = TextUtils.isEmpty(staffInfo.getPortraitUrl()) ? null : Uri.parse(staffInfo.getPortraitUrl());
                members.add(new UserInfo(staffInfo.getUserId(), staffInfo.getName(), pUrl));
            }
        }
        String groupId = Utils.shortMD5(memberIds);
        PortraitUtils.getInstance().assembleAvatar(groupId, (int) dimension, new PortraitUtils.CreatePortraitCallback() {

            @Override
            public void onCreated(final Bitmap bitmap, File f) {
                // The bitmap is applied on the main thread through RceApp.mainHandler, while the
                // file URI is assigned directly on the callback's thread.
                RceApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        groupPortraitBitmap = bitmap;
                        groupPortraitView.setImageBitmap(bitmap);
                    }
                });
                groupPortraitFileUri = Uri.fromFile(f).toString();
            }

            @Override
            public void onError() {
                RceLog.e(TAG, "createPortrait error");
            }
        }, members);
    }

    /**
     * Joins member names with 、, skipping empty names and names over 16 characters. It stops
     * before the total would pass 16, or once it reaches 16. groupName must already hold the text
     * to append to; finishCreateGroup sets it to the empty input first. Example: Alice gives
     * Alice、 (6), then Bob gives Alice、Bob、 (10), trimmed to Alice、Bob.
     */
    private void generateGroupName() {
        if (staffList == null) return;
        if (staffList.size() == 0) {
            // An empty list means staff are still loading; finishCreateGroup then abandons
            // creation too.
            Toast.makeText(getApplicationContext(), R.string.waiting, Toast.LENGTH_SHORT).show();
            return;
        }
        for (StaffInfo staffInfo : staffList) {
            if (!TextUtils.isEmpty(staffInfo.getName()) && staffInfo.getName().length() <= 16) {
                if (groupName.length() + staffInfo.getName().length() > 16) {
                    break;
                } else {
                    groupName += staffInfo.getName() + "、";
                }
                if (groupName.length() >= 16) {
                    break;
                }
            }
        }
        // 最后一个字符是、, 则删除
        if (groupName.endsWith("、")) {
            groupName = groupName.substring(0, groupName.length() - 1);
        }
    }

    public void finishCreateGroup(View view) {
        // The name is trimmed first, so a name of only spaces counts as empty and gets a generated
        // one. A non-empty name shorter than 2 characters is refused.
        groupName = groupNameInput.getText().trim();
        groupName = AndroidEmoji.ensure(groupName).toString();
        if (!TextUtils.isEmpty(groupName) && groupName.length() < 2) {
            Toast.makeText(this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // This local dialog shadows the loadingDialog field, so the upload callbacks never touch
        // it; only the create callbacks dismiss it.
        final LoadingDialog loadingDialog = LoadingDialog.create(this);
        loadingDialog.show();
        if (TextUtils.isEmpty(groupName)) {
            generateGroupName();
            // With no staff no name could be generated, so creation is abandoned and the dialog
            // closed.
            if (staffList == null || staffList.size() == 0) {
                loadingDialog.dismiss();
                return;
            }
        }
        GroupTask.getInstance().createGroup(groupName, groupPortraitUri, memberIds, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object t) {
                handleCreateSuccess((String) t);
            }

            public void handleCreateSuccess(String groupId) {
                RceLog.d(TAG, "createGroup : " + groupId);
                // hide
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(groupNameInput.getWindowToken(), 0);

                Intent startConInten = new Intent();
                startConInten.putExtra(Const.TARGET_ID, groupId);
                startConInten.putExtra(Const.NAME, groupName);
                setResult(RESULT_OK, startConInten);
                // Without an uploaded portrait, the locally assembled file is recorded for the new
                // group.
                if (TextUtils.isEmpty(groupPortraitUri)) {
                    GroupTask.getInstance().updateLocalGroupPortrait(groupId, groupPortraitFileUri);
                }
                loadingDialog.dismiss();
                finish();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                RceLog.e(TAG, "createGroup : " + errorCode);
                Toast.makeText(SetGroupInfoActivity.this, getString(R.string.rce_network_error), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes INTENT_TAKE and INTENT_SELECT go straight to the photo utils. INTENT_CROP first shows the upload
        // dialog on RESULT_OK.
        switch (requestCode) {
            case PhotoUtils.INTENT_TAKE:
            case PhotoUtils.INTENT_SELECT: {
                uploadPortraitUtil.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                break;
            }
            case PhotoUtils.INTENT_CROP: {
                // show the upload loading dialog before handing the result on
                if (resultCode == RESULT_OK) {
                    loadingDialog = LoadingDialog.create(SetGroupInfoActivity.this).setDetailLabel(getString(R.string.rce_upload_avatar_loading)).show();
                }
                uploadPortraitUtil.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_set_group_name);
        groupNameInput = (ClearWriteEditText) findViewById(R.id.editGroupName);
        groupPortraitView = (AsyncImageView) findViewById(R.id.groupPortrait);
        addPortraitView = (AsyncImageView) findViewById(R.id.addGroupPortrait);
        initPortraitUpload();
        // Restored before the staff callback arrives, so handleStaffList sees the remote portrait
        // and skips assembling a default one. The upload util already exists because
        // initPortraitUpload ran first.
        if (savedInstanceState != null) {
            String uploadUri = savedInstanceState.getString("UPLOAD_URI");
            if (!TextUtils.isEmpty(uploadUri)) {
                uploadPortraitUtil.setUploadFileUri(Uri.parse(uploadUri));
            }
            groupPortraitUri = savedInstanceState.getString("GROUP_PORTRAIT_URI");
        }
        ArrayList<String> members = getIntent().getStringArrayListExtra("groupMembers");
        UserTask.getInstance().getStaffInfoList(members, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object t) {
                handleStaffList((List<StaffInfo>) t);
            }

            private void handleStaffList(List<StaffInfo> staffs) {
                staffList = staffs;
                for (int i = 0; i < staffList.size(); i++) {
                    StaffInfo staffInfo = staffList.get(i);
                    memberIds.add(staffInfo.getUserId());
                }
                // The creator joins even when not picked: the id goes to the front of memberIds
                // and the cached own staff record to the front of staffList, keeping both lists
                // aligned.
                if (!memberIds.contains(IMTask.IMKitApi.getCurrentUserId())) {
                    memberIds.add(0, IMTask.IMKitApi.getCurrentUserId());
                    StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                    staffList.add(0, myStaffInfo);
                }
                if (!TextUtils.isEmpty(groupPortraitUri)) {
                    applyGroupPortrait();
                } else {
                    createDefaultPortrait();
                }
            }
        });

        SmoothScrollLinearLayout linearLayout = (SmoothScrollLinearLayout) findViewById(R.id.ll_content_container);
        Button createButton = (Button) findViewById(R.id.bt_create_group);

        keepInputVisible(linearLayout, createButton);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View v = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backBtn = (ImageButton) v.findViewById(R.id.imgbtn_custom_nav_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard only when input is active and a focused view has a window
                // token, then finishes either way.
                if (im.isActive() && getCurrentFocus() != null
                        && getCurrentFocus().getWindowToken() != null) {
                    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                finish();
            }
        });
        TextView title = (TextView) v.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_group_name_1);
    }

    @Override
    protected void onDestroy() {
        // Frees the assembled portrait bitmap, skipping it if it was never made or is already
        // recycled.
        if (groupPortraitBitmap != null && !groupPortraitBitmap.isRecycled()) {
            groupPortraitBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Uri uploadUri = uploadPortraitUtil.getUploadFileUri();
        if (uploadUri != null && !TextUtils.isEmpty(uploadUri.toString())) {
            outState.putString("UPLOAD_URI", uploadUri.toString());
        }
        if (!TextUtils.isEmpty(groupPortraitUri)) {
            outState.putString("GROUP_PORTRAIT_URI", groupPortraitUri);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a focused view, a touch that no view consumed only hides the keyboard and returns
        // the hide call's result, without passing the event to super.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            return inputMethodManager
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

}
