/*
 * Lets the user compose a pin message from text, a list of receivers, an optional image
 * attachment, an extra-notification flag and an optional scheduled send time, all written into one
 * PinMessageInfo kept for the screen's lifetime. Picking receivers and images goes through
 * startActivityForResult, and onActivityResult routes each result by request code to
 * setReceiverLayoutView, setAttachment or the photo helper. An attachment is uploaded as soon as
 * it is chosen, while a background thread copies it into the local attachment directory and
 * reports progress on the event bus. The send option in the action bar is re-enabled or disabled
 * after text edits, receiver selection and a new schedule time. Pressing it calls
 * PinTask.createPin, saves the result to the outbox and the all box, and closes the screen.
 */
package cn.rongcloud.rce.ui.pin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DateUtils;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.lib.utils.Utils;
import cn.rongcloud.rce.ui.utils.FileUtils;
import cn.rongcloud.rce.ui.utils.PhotoUtils;
import cn.rongcloud.rce.ui.widget.BottomMenuDialog;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;

import io.rong.eventbus.EventBus;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.AsyncImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinCreateActivity extends BaseActivity {
    /**
     * Request code shared by the receiver picker and the receiver list screen; onActivityResult
     * passes either result to setReceiverLayoutView.
     */
    private static final int REQUEST_SELECT_RECEIPT = 101;
    /**
     * Request code for gallery picking; setAttachment also takes it as the mode that resolves a
     * content URI to a file path through FileUtils.
     */
    private static final int PIN_SELECT_IMAGE = 1;
    /**
     * When the edited text reaches exactly this length, afterTextChanged removes the last
     * character, so typing the 5001st character leaves 5000 in the field.
     */
    private static final int PIN_CONTENT_MAX_CHARACTER_COUNT = 5001;//附言最大字数限制

    /**
     * Avatars are added to layoutReceiptList only while it holds fewer children than this, and the
     * add button is appended after them, so at most seven views appear, matching the seven columns
     * used for the margin.
     */
    private final int MAX_RECEIVER_SHOW = 6;//最大默认显示的收信人头像数
    private ImageView setAttachImageView;
    /**
     * Single message object that the switches, text watcher, schedule dialog, receiver selection
     * and upload callbacks all write into before createPin sends it.
     */
    private PinMessageInfo pinMessageInfo;
    private ListItemSwitchButton extraNotification, scheduleSendButton;
    private ListItemTextView scheduleSendTime;
    private EditText contentEditText;
    private AsyncImageView iv_attach;
    private TextView receiptTextView, oneReceiptView, optionTextView, attachUploadStateTextView;
    /**
     * Selected receivers with the current user removed; replaced by each new selection result.
     */
    private ArrayList<StaffInfo> receiverArrayList;
    /**
     * Receiver ids, cleared and refilled in place on each selection; the same list object is
     * passed to setReceiptIdList before being refilled.
     */
    private ArrayList<String> receiverIds;
    private LinearLayout layoutReceiptList;
    private RelativeLayout receiptView;
    /**
     * Mirrors the schedule switch and decides whether tapping the time row opens the time dialog.
     */
    private boolean isSchedule;
    /**
     * Latest text from the editor; null until the first edit.
     */
    private String content;
    private Context context;
    /**
     * File currently being uploaded; its absolute path is the key used to cancel the upload when
     * the attachment is removed.
     */
    private File uploadFile;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setListener attaches listeners to the views that initView looks up, so it must run after
        // initView.
        initData();
        initView();
        setListener();
        // After recreation, a saved camera photo path is parsed back into a URI and setAttachment
        // runs again in camera mode, which restarts the upload.
        if (savedInstanceState != null) {
            String uriString = savedInstanceState.getString("imageUri");
            if (uriString != null) {
                mTakePictureUri = Uri.parse(uriString);
                setAttachment(mTakePictureUri, REQUEST_CAMERA);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTakePictureUri != null) {
            // Saves the plain file path instead of the full URI; the camera branch of
            // setAttachment only reads getPath, so the parsed value still resolves to the same
            // file.
            outState.putString("imageUri", mTakePictureUri.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in setListener so the event bus stops delivering
        // BackToConversationListEvent to a destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initData() {
        receiverArrayList = new ArrayList<>();
        receiverIds = new ArrayList<>();
        pinMessageInfo = new PinMessageInfo();
        // Kept for the loading dialog and the package manager and permission grants in
        // requestCamera.
        context = this;
    }

    private void initView() {
        setContentView(R.layout.rce_activity_create_pin);
        iv_attach = (AsyncImageView) findViewById(R.id.rce_pin_iv_attach);
        attachUploadStateTextView = (TextView) findViewById(R.id.rce_pin_tv_attach_state);
        receiptView = (RelativeLayout) findViewById(R.id.rce_rl_pin_receipt);
        receiptTextView = (TextView) findViewById(R.id.rce_pin_tv_receipt);
        layoutReceiptList = (LinearLayout) findViewById(R.id.rce_ll_create_pin_receipt);
        extraNotification = (ListItemSwitchButton) findViewById(R.id.rc_pin_tv_need_msg_send);
        scheduleSendButton = (ListItemSwitchButton) findViewById(R.id.rc_pin_tv_schedule_send);
        contentEditText = (EditText) findViewById(R.id.rce_et_pin_create);
        scheduleSendTime = (ListItemTextView) findViewById(R.id.rc_pin_tv_schedule_send_time);
        oneReceiptView = (TextView) findViewById(R.id.rce_pin_tv_receipt_number_one);
        // The row starts by showing the default time from DateUtils until the user picks one in
        // the schedule dialog.
        scheduleSendTime.setDetail(DateUtils.getDefaultScheduleTime());
        setAttachImageView = (ImageView)findViewById(R.id.iv_set_pin_attach);
        receiptTextView.setText(getString(R.string.rce_pin_receipt));
        // Gallery picks come back through this callback; clearing mTakePictureUri stops a later
        // state save from restoring an older camera photo over the gallery image.
        photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {
            @Override
            public void onPhotoResult(Uri uri, Uri thumbUri) {
                mTakePictureUri = null;
                setAttachment(uri, PIN_SELECT_IMAGE);
            }

            @Override
            public void onPhotoCancel() {
                // On cancel only the status text is hidden; any existing preview stays.
                attachUploadStateTextView.setVisibility(View.GONE);
            }
        });
        photoUtils.setPinSelect(true);
    }

    private void setAttachment(Uri uri, int requestCode) {
        iv_attach.setVisibility(View.VISIBLE);
        // The bitmap is rotated by PhotoUtils; when it decodes to null the default portrait
        // drawable is shown instead.
        Bitmap bitmap = PhotoUtils.getRotateBitmap(uri, this);
        if (bitmap!=null){
            iv_attach.setImageBitmap(bitmap);
        }else{
            iv_attach.setImageResource(R.drawable.rc_default_portrait);
        }
        attachUploadStateTextView.setVisibility(View.VISIBLE);
        attachUploadStateTextView.setText(getString(R.string.rce_pin_uploading));
        setAttachImageView.setImageResource(R.drawable.rce_pin_delete_attach);
        // Delete mode is switched on before the path check, so the attach button turns into a
        // delete button even if no upload starts.
        canBeDeleted = true;
        // With an empty path the method stops here, leaving the uploading label visible and
        // nothing uploaded.
        if (TextUtils.isEmpty(uri.getPath())) {
            return;
        }

        // Reset so a request code other than gallery or camera leaves no file and skips the copy
        // and upload.
        uploadFile = null;
        switch (requestCode) {
            case PIN_SELECT_IMAGE:
                uploadFile = new File(
                        FileUtils.getFilePathFromContentUri(uri, getContentResolver()));
                break;
            case REQUEST_CAMERA:
                uploadFile = new File(uri.getPath());
                break;
            default:
                break;
        }
        // Name, size and MIME type are filled in only for a file that exists; otherwise
        // pinMessageInfo keeps its earlier attachment fields.
        if (uploadFile!=null && uploadFile.exists()) {
            pinMessageInfo.setAttachmentName(uploadFile.getName());
            pinMessageInfo.setAttachmentSize(uploadFile.length());
            final String contentType = FileUtils.getMimeTypeByFileType(uploadFile.getName());
            pinMessageInfo.setAttachmentType(contentType);
            // Event value 11 is posted once before copying starts; copyImageFile posts the same
            // value after each chunk and 12 when it finishes.
            EventBus.getDefault().post(new PinEvent.PinFileCopyEvent(11));
            // The copy runs off the main thread so large images do not block the UI; a file with
            // the same name already in the download directory is not copied again, so picking the
            // same photo twice copies it once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String attachmentName = pinMessageInfo.getAttachmentName();
                    try {
                        File downloadAttachFile = new File(Utils.getAttachDownloadDir(PinCreateActivity.this), attachmentName);
                        if (!downloadAttachFile.exists()){
                            copyImageFile(attachmentName, uploadFile);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
            //上传附件
            ThemeTask.getInstance().uploadFile(uploadFile, contentType, new SimpleResultCallback<String>() {

                // On failure the attachment count drops to 0 so createPin sends no attachment, and
                // delete mode stays on so the user can remove the image and pick another.
                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    canBeDeleted = true;
                    pinMessageInfo.setAttachmentCount(0);
                    attachUploadStateTextView.setText(getString(R.string.rce_pin_attach_upload_fail));
                }

                @Override
                public void onSuccessOnUiThread(String fileUrl) {
                    attachUploadStateTextView.setText(getString(R.string.rce_pin_attach_uploaded));
                    pinMessageInfo.setAttachmentUrl(fileUrl);
                    pinMessageInfo.setAttachmentCount(1);
                }
            });
        }
    }

    private void setListener() {
        // Registration lets onEventMainThread receive BackToConversationListEvent; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        receiptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no receivers yet, a multi-select picker opens preloaded with the current
                // ids and capped at PIN_MAX_SELECT_NUMBER; otherwise the receiver list screen
                // opens, and both return under REQUEST_SELECT_RECEIPT.
                if (receiverArrayList.size()<=0){
                    Intent intent = new Intent(PinCreateActivity.this, PinAddMemberSelectActivity.class);
                    SelectConfig config = new SelectConfig();
                    config.getUserIds().addAll(receiverIds);
                    config.setMaxCount(PinConstant.PIN_MAX_SELECT_NUMBER);
                    config.setMultiSelect(true);
                    intent.putExtra("selectConfig", config);
                    startActivityForResult(intent, REQUEST_SELECT_RECEIPT);
                }else{
                    Intent intent = new Intent(PinCreateActivity.this, PinReceiverListActivity.class);
                    intent.putStringArrayListExtra("receiver_id_list", receiverIds);
                    intent.putExtra("pinIsFromDetail", false);
                    startActivityForResult(intent, REQUEST_SELECT_RECEIPT);
                }

            }
        });

        extraNotification.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pinMessageInfo.setNeedSendSms(isChecked);
            }
        });

        scheduleSendButton.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both the local flag, which gates the time dialog, and the delayed flag sent with
                // the pin follow the switch.
                isSchedule = isChecked;
                pinMessageInfo.setDelayed(isChecked);
            }
        });

        scheduleSendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time dialog opens only while scheduling is on; otherwise a toast asks the
                // user to turn the switch on first.
                if (isSchedule) {
                    showScheduleDialog();
                } else {
                    Toast.makeText(PinCreateActivity.this, getString(R.string.rce_pin_open_schedule_button), Toast.LENGTH_SHORT).show();
                }
            }
        });

        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trace: typing the 5001st character makes the length 5001, which equals the
                // limit, so the character at index 5000 is deleted and a limit toast is shown.
                if (editable.length()==PIN_CONTENT_MAX_CHARACTER_COUNT){
                    editable.delete(PIN_CONTENT_MAX_CHARACTER_COUNT - 1, PIN_CONTENT_MAX_CHARACTER_COUNT);
                    Toast.makeText(PinCreateActivity.this,getString(R.string.rce_pin_content_more_than_character_limit), Toast.LENGTH_SHORT).show();
                }
                // Storing the text and recomputing the send state on every edit keeps the send
                // option in step with the editor.
                content = editable.toString();
                setIsAllowedSendPinState();
            }
        });

        optionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The schedule check is repeated at send time because a time that was in the
                // future when the button was enabled may have passed since.
                if (pinMessageInfo.getDelayed() && pinMessageInfo.getDelaySendTime() < System.currentTimeMillis()){
                    Toast.makeText(PinCreateActivity.this, getString(R.string.rce_pin_delayed_time_prompt), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Over-long content or an empty receiver list ends the click silently, with no
                // toast.
                if (content.length() > PIN_CONTENT_MAX_CHARACTER_COUNT
                        || pinMessageInfo.getReceiptIdList() == null || pinMessageInfo.getReceiptIdList().size()<=0) {
                    return;
                }
                // The loading dialog stays up until one of the createPin callbacks dismisses it.
                loadingDialog = LoadingDialog.create(context).setDetailLabel(getString(R.string.rce_pin_sending));
                loadingDialog.show();
                PinTask.getInstance().createPin(pinMessageInfo, new SimpleResultCallback<PinMessageInfo>() {

                    @Override
                    public void onSuccessOnUiThread(final PinMessageInfo pinMessageInfo) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        Toast.makeText(PinCreateActivity.this, getString(R.string.rce_pin_send_success), Toast.LENGTH_SHORT).show();

                        EventBus.getDefault().post(new PinEvent.PinSentEvent(pinMessageInfo));//消息发出后，更新界面
                        PinTask.getInstance().savePinMessageToDb(PinTask.PinBoxType.OUTBOX.getValue(), pinMessageInfo);
                        PinTask.getInstance().savePinMessageToDb(PinTask.PinBoxType.ALL.getValue(), pinMessageInfo);

                        PinCreateActivity.this.finish();
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        if (loadingDialog != null){
                            loadingDialog.dismiss();
                        }
                        optionTextView.setClickable(true);
                        Toast.makeText(PinCreateActivity.this, R.string.rce_pin_send_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Send is enabled only when the content is non-empty, within the limit, has at least one
     * receiver id and is not a delayed send whose time has passed; for example, a delayed pin set
     * one minute in the past stays disabled. The content is stored in pinMessageInfo in every
     * case, even when send is disabled.
     */
    private void setIsAllowedSendPinState() {
        if (TextUtils.isEmpty(content)) {
            optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_disable));
            optionTextView.setEnabled(false);
        } else if (content.length() <= PIN_CONTENT_MAX_CHARACTER_COUNT) {
            if (pinMessageInfo.getReceiptIdList() != null && pinMessageInfo.getReceiptIdList().size()>0) {
                if (pinMessageInfo.getDelayed() && pinMessageInfo.getDelaySendTime() < System.currentTimeMillis()){
                    optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_disable));
                    optionTextView.setEnabled(false);
                }else{
                    optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_enable));
                    optionTextView.setEnabled(true);
                }
            } else {
                optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_disable));
                optionTextView.setEnabled(false);
            }
        } else {
            optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_disable));
            optionTextView.setEnabled(false);
        }
        pinMessageInfo.setContent(content);
    }

    private void showScheduleDialog() {
        final PinScheduleTimeDialog pinScheduleTimeDialog = new PinScheduleTimeDialog(this);
        pinScheduleTimeDialog.setDialogButtonClickListener(new PinScheduleTimeDialog.DialogButtonClickListener() {
            @Override
            public void onOKClick() {
                // A past time keeps the dialog open with a toast; a valid time updates the row
                // label and the delay time sent with the pin.
                if (pinScheduleTimeDialog.getScheduleDelayedTime() < System.currentTimeMillis()) {
                    Toast.makeText(PinCreateActivity.this,getString(R.string.rce_pin_delayed_time_prompt), Toast.LENGTH_SHORT).show();
                } else {
                    scheduleSendTime.setDetail(pinScheduleTimeDialog.getScheduleTime());
                    pinMessageInfo.setDelaySendTime(pinScheduleTimeDialog.getScheduleDelayedTime());
                    // The button colour and enabled state are recomputed with the new time.
                    setIsAllowedSendPinState();
                    pinScheduleTimeDialog.dismiss();
                }
            }

            @Override
            public void onCancelClick() {

            }
        });
        pinScheduleTimeDialog.show();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // optionTextView is created here, not in initView, and starts disabled until the state
        // checks enable it.
        View customActionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        TextView titleNav = (TextView) customActionBarView.findViewById(R.id.tv_custom_nav_title);
        customActionBarView.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        customActionBarView.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is hidden only when the input method is active and a focused
                // view with a window token exists, then the screen closes.
                if (imm.isActive() && getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                PinCreateActivity.this.finish();
            }
        });
        optionTextView = (TextView) customActionBarView.findViewById(R.id.tv_custom_nav_option);
        optionTextView.setText(getString(R.string.rce_send));
        optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_disable));
        optionTextView.setEnabled(false);
        // The title is built by formatting one string resource with another.
        titleNav.setText(String.format(getResources().getString(R.string.rce_pin_create), getResources().getString(R.string.rce_pin_title)));
    }

    /**
     * Delivered on the main thread by the event bus; closes this screen whenever a return to the
     * conversation list is requested.
     */
    public void onEventMainThread(Event.BackToConversationListEvent backEvent) {
        this.finish();
    }

    //在拿到收信人列表后操作
    private void setReceiverLayoutView(Intent data) {
        // Reads the picked contacts, reverses their order unless the intent flags equal exactly 1,
        // drops the current user, recomputes the send state, rebuilds receiverIds and redraws the
        // avatar row.
        receiverArrayList = data.getParcelableArrayListExtra("selectedContacts");
        if (data.getFlags() != 1){
            Collections.reverse(receiverArrayList);
        }
        // The loop stops at the first match, so only one entry for the current user is removed.
        String currentId = IMTask.IMKitApi.getCurrentUserId();
        StaffInfo selectedStaffInfo = null;
        for (StaffInfo staffInfo : receiverArrayList) {
            if (staffInfo.getUserId().equals(currentId)) {
                selectedStaffInfo = staffInfo;
                break;
            }
        }
        if (selectedStaffInfo != null) {
            receiverArrayList.remove(selectedStaffInfo);
        }
        // Same rule as setIsAllowedSendPinState, but it reads the new receiver list size because
        // receiverIds is not yet rebuilt at this point.
        if (TextUtils.isEmpty(content) || !(content.length() <= PIN_CONTENT_MAX_CHARACTER_COUNT) ||
                receiverArrayList.size()<=0) {
            optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_disable));
            optionTextView.setEnabled(false);
        } else {
            if (pinMessageInfo.getDelayed() && pinMessageInfo.getDelaySendTime() < System.currentTimeMillis()){
                optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_disable));
                optionTextView.setEnabled(false);
            } else {
                optionTextView.setTextColor(getResources().getColor(R.color.rce_pin_create_text_send_enable));
                optionTextView.setEnabled(true);
                pinMessageInfo.setContent(content);
            }
        }
        // The id list is cleared before any early return, so an empty selection leaves
        // pinMessageInfo with no receivers.
        receiverIds.clear();
        pinMessageInfo.setReceiptIdList(receiverIds);
        // With no receivers the avatar row is hidden, the label resets, and no add button is
        // created.
        if (receiverArrayList.size() == 0) {
            oneReceiptView.setVisibility(View.GONE);
            layoutReceiptList.setVisibility(View.GONE);
            receiptTextView.setText(getString(R.string.rce_pin_receipt));
            return;
        } else {
            oneReceiptView.setVisibility(View.GONE);
            layoutReceiptList.setVisibility(View.VISIBLE);
        }
        int itemSize = (int)getResources().getDimension(R.dimen.rce_dimen_size_36);
        int boundary = (int) getResources().getDimension(R.dimen.rce_dimen_size_14);
        // Width minus both side boundaries is split into seven columns and the avatar size is
        // taken off each; for example 1080 px wide, a 42 px boundary and a 108 px item give (1080
        // - 84) / 7 - 108 = 142 - 108 = 34 px.
        int itemLeftMargin = (RongUtils.getScreenWidth() - boundary*2)/7 - itemSize;//7分游标卡尺，获得左外边距
        // The count in the label covers every receiver, including any beyond the avatars shown.
        receiptTextView.setText(getString(R.string.rce_pin_receipt_count, receiverArrayList.size()));
        layoutReceiptList.removeAllViews();
        for (StaffInfo staffInfo : receiverArrayList) {
            receiverIds.add(staffInfo.getUserId());
        }

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemSize, itemSize);
        itemParams.setMargins(itemLeftMargin, 0, 0, 0);
        for (final StaffInfo staffInfo : receiverArrayList) {
            AsyncImageView childImageView = new AsyncImageView(this);
            childImageView.setCornerRadius(4);
            childImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            childImageView.setLayoutParams(itemParams);
            String portraitUrl = staffInfo.getPortraitUrl();
            if (TextUtils.isEmpty(portraitUrl)) {
                portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
            }
            childImageView.setAvatar(portraitUrl, R.drawable.rc_default_portrait);
            childImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PinCreateActivity.this, UserDetailActivity.class);
                    intent.putExtra(Const.USER_ID, staffInfo.getUserId());
                    PinCreateActivity.this.startActivity(intent);
                }
            });

            // The check comes before addView, so at most MAX_RECEIVER_SHOW avatars are added; any
            // later receivers get an image view that is never shown.
            if (layoutReceiptList.getChildCount() >= MAX_RECEIVER_SHOW) {
                break;
            }else{
                layoutReceiptList.addView(childImageView);
            }
        }
        // The trailing add button opens the same picker as the empty case, preloaded with the
        // current ids.
        AsyncImageView childImageView = new AsyncImageView(this);
        childImageView.setLayoutParams(itemParams);
        childImageView.setImageResource(R.drawable.rce_ic_add_group_member);
        layoutReceiptList.addView(childImageView);
        childImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PinCreateActivity.this, PinAddMemberSelectActivity.class);
                SelectConfig config = new SelectConfig();
                config.getUserIds().addAll(receiverIds);
                config.setMaxCount(PinConstant.PIN_MAX_SELECT_NUMBER);
                config.setMultiSelect(true);
                intent.putExtra("selectConfig", config);
                startActivityForResult(intent, REQUEST_SELECT_RECEIPT);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Routes each finished child screen by its request code; PhotoUtils.INTENT_SELECT results
        // are handed back to the photo helper.
        switch (requestCode) {
            case PIN_SELECT_IMAGE:
                // This branch only shows the first returned image URI in the preview; it starts no
                // upload.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    intent.getBooleanExtra("sendOrigin", false);
                    ArrayList<Uri> imageList = intent.getParcelableArrayListExtra(Intent.EXTRA_RETURN_RESULT);
                    iv_attach.setAvatar(imageList.get(0).toString(), R.drawable.rc_default_portrait);
                }
                break;
            case REQUEST_CAMERA:
                // Any result other than cancel, with a pending camera URI, attaches the captured
                // file.
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (mTakePictureUri != null) {
                        setAttachment(mTakePictureUri, REQUEST_CAMERA);
                    }
                }
                break;
            case REQUEST_SELECT_RECEIPT:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    setReceiverLayoutView(intent);
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Nothing happens when read storage permission is granted on Android M or later;
                // otherwise, including every device below M, a toast is shown and the screen
                // closes.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.rc_permission_grant_needed), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            // result of the picture selection started by PhotoUtils
            case PhotoUtils.INTENT_SELECT:
                // The photo helper handles the picked image and reports it through onPhotoResult,
                // which calls setAttachment.
                photoUtils.onActivityResult(this, requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Created in initView; its result listener feeds gallery picks into setAttachment.
     */
    private PhotoUtils photoUtils;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 100;
    private BottomMenuDialog dialog;
    /**
     * Static, so the pending camera URI is shared by every instance of this screen within the
     * process; set by requestCamera and cleared on a gallery pick or delete.
     */
    private static Uri mTakePictureUri;
    /**
     * Toggles the attach button between removing the current attachment and opening the photo
     * menu.
     */
    private boolean canBeDeleted = false;

    public void onAttachClick(View view) {
        // Removal drops the attachment count to 0, hides the preview and cancels the upload keyed
        // by the file's absolute path; a copy already written to the download directory is left in
        // place.
        if (canBeDeleted) {
            pinMessageInfo.setAttachmentCount(0);
            iv_attach.setVisibility(View.GONE);
            attachUploadStateTextView.setVisibility(View.GONE);
            setAttachImageView.setImageResource(R.drawable.rce_pin_add_attach);
            canBeDeleted = false;
            mTakePictureUri = null;
            ThemeTask.getInstance().cancelRequest(uploadFile.getAbsolutePath());
        } else {
            showPhotoDialog();
        }
    }

    /**
     * Creates a timestamp-named jpg in the public Pictures directory and starts the camera with it
     * as the output target; if the directory can neither be found nor created, nothing happens.
     */
    protected void requestCamera() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dir.exists() || dir.mkdirs()) {
            String fileName = System.currentTimeMillis() + ".jpg";
            File file = new File(dir, fileName);
            // mTakePictureUri keeps the file URI, whose path setAttachment reads later, while the
            // camera app receives a FileProvider content URI.
            mTakePictureUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            Uri uri = null;
            try {
                uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".FileProvider",
                        file);
            } catch (Exception e) {
                e.printStackTrace();
                // A missing or misconfigured FileProvider authority throws here, and the camera is
                // never started.
                throw new RuntimeException("Please check IMKit Manifest FileProvider config.");
            }
            // Every app that can handle the capture intent is granted read and write access to the
            // content URI so whichever camera app runs can write the photo.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    public void showPhotoDialog() {
        // Any dialog still showing is dismissed before a new one replaces the field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new BottomMenuDialog(this);

        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                String[] permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The camera option needs camera and write storage permissions; if any is missing
                // they are requested and the camera is not started in that branch.
                if (!PermissionCheckUtil.checkPermissions(PinCreateActivity.this, permissions)) {
                    PermissionCheckUtil.requestPermissions(PinCreateActivity.this, permissions);
                } else {
                    requestCamera();
                }
            }
        });
        dialog.setMiddleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The gallery option needs only write storage permission; with it granted, the
                // photo helper starts the picker, whose result returns under
                // PhotoUtils.INTENT_SELECT.
                if (!PermissionCheckUtil.checkPermissions(PinCreateActivity.this, permissions)) {
                    PermissionCheckUtil.requestPermissions(PinCreateActivity.this, permissions);
                } else {
                    photoUtils.selectPicture(PinCreateActivity.this);
                }
            }
        });

        dialog.show();
    }

    /**
     * Copies the file into the attachment download directory under the given name in 1 KB chunks,
     * posting value 11 on the event bus after each chunk and 12 once done; a 3000-byte file read
     * in full chunks gives three 11 events. Any exception is printed, and 12 is then not posted.
     */
    private void copyImageFile(String attachmentName, File file) {
        String targetAttachDir = Utils.getAttachDownloadDir(this);
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(file);
            File targetAttachFile = new File(targetAttachDir, attachmentName);
            outputStream = new FileOutputStream(targetAttachFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
                EventBus.getDefault().post(new PinEvent.PinFileCopyEvent(11));
            }
            // The streams are closed here on success and again in finally; closing an already
            // closed file stream has no effect.
            inputStream.close();
            outputStream.close();
            EventBus.getDefault().post(new PinEvent.PinFileCopyEvent(12));
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Null-safe close that prints any IOException instead of throwing, so one failing close does
     * not skip the other in copyImageFile's finally block.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
