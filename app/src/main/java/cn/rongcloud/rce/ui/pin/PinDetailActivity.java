/*
 * Shows one pin in full and lets the user act on it. The pin is read from the launching intent,
 * then the header, attachment, receiver and comment sections are filled from asynchronous PinTask
 * and UserTask calls whose callbacks run on the UI thread. The bottom panel switches between a
 * confirm button and a RongExtension comment input, depending on whether the pin is pending,
 * unconfirmed or already sent. State shared across callbacks lives in fields: receiverIds,
 * pinReceiverList and sendNewReceiverList drive the receiver strip and receiver additions, while
 * attachmentInfo and isDownloaded decide what a tap on the attachment does. EventBus carries pin
 * events out of the activity, and brings comment-change and file-copy events back into it.
 */
package cn.rongcloud.rce.ui.pin;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinCommentInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.PinReceiverInfo;
import cn.rongcloud.rce.lib.model.PinResultCallBack;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.lib.utils.Utils;
import cn.rongcloud.rce.ui.utils.FileUtils;
import cn.rongcloud.rce.ui.utils.PhotoUtils;
import cn.rongcloud.rce.ui.utils.RceDateUtils;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.OptionMenu;
import cn.rongcloud.rce.ui.widget.PinScrollView;

import io.rong.eventbus.EventBus;
import io.rong.imkit.IExtensionClickListener;
import io.rong.imkit.RongExtension;
import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.emoticon.EmojiTab;
import io.rong.imkit.emoticon.IEmojiItemClickListener;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PinDetailActivity extends BaseActivity {
    /**
     * Upper bound on receiver avatars drawn by addReceiverViews; updateReceiverView caps its strip
     * with a literal 6. With 10 receivers only the first 6 get avatars, and the add button of an
     * outgoing pin takes a seventh slot.
     */
    private final int MAX_RECEIVER_SHOW_COUNT = 6;
    /**
     * Request code shared by the receiver-list screen and the member picker; any RESULT_OK result
     * that carries data for this code goes to updateReceiverView.
     */
    private static final int REQUEST_SELECT_RECEIPT = 101;
    private PinMessageInfo pinMessageInfo;
    private RongExtension pinExtension;
    private EditText pinEditText;
    private AsyncImageView addImageView;

    /**
     * User ids picked in the member picker whose addition the server has not yet answered.
     * sendNewReceiver sends the whole list, and the list is cleared when that call reports back;
     * updateReceiverView checks it to skip ids already pending.
     */
    final List<String> sendNewReceiverList = new ArrayList<>();
    public static final String RECEIVER_ID_LIST = "receiver_id_list";
    /**
     * Receiver user ids of this pin. The list is filled from the server list and extended with
     * each newly added receiver. It is handed to the receiver-list screen and the member picker as
     * preselected ids.
     */
    private ArrayList<String> receiverIds;
    private Context context;
    private View actionBarView;
    private TextView tvContent;
    private TextView tvName;
    private TextView tvTime;
    private TextView tvConfirm;
    private TextView tvCommentTitle;
    private TextView attachFileName;
    private TextView attachFileSize;
    private TextView attachFileCountView;
    private TextView receiptTextView;
    private TextView oneReceiptView;
    private AsyncImageView ivSenderImage;
    private AsyncImageView ivAttach;
    private RelativeLayout layoutDelayed;
    private LoadingDialog loadingDialog;
    private RelativeLayout layoutAttach;
    private RelativeLayout attachMoreContainer;
    private RelativeLayout layoutReceiptsTitle;
    private RelativeLayout contentContainer;
    private LinearLayout detailContainer;
    private PinScrollView pinScrollView;
    private LinearLayout commentLayout;
    private LinearLayout layoutReceiptList;
    private RelativeLayout confirmContainer;
    private LinearLayout receiptContainer;
    private FrameLayout bottomContainer;
    private ImageView imageOption;
    private Button btnConfirm;
    private View commentTitleDivider;

    /**
     * True once the attachment image was decoded from the download directory. It decides whether a
     * tap on the attachment zooms in place or opens the preview screen.
     */
    private boolean isDownloaded = false;

    /**
     * StaffInfo of the receivers, filled asynchronously after the server receiver list arrives and
     * appended to by updateReceiverView; the rebuilt avatar strip iterates it in order.
     */
    private ArrayList<StaffInfo> pinReceiverList;
    /**
     * Set asynchronously in initData. If it is still null when the attachment list is opened, no
     * creator name is passed.
     */
    private StaffInfo creatorInfo;
    private PinAttachmentInfo attachmentInfo;
    private BaseActivity.ActionBar parentActionBar;
    private TextView optionsTextView;
    /**
     * The zoom animation in flight, or null once it ends or is cancelled, so that a new zoom can
     * cancel the old one first.
     */
    private Animator currentAnimator;
    private ImageView expandedImageView;
    /**
     * Set when the server returns no receivers, so that the layout listener keeps the receipt
     * block hidden instead of showing it again.
     */
    private boolean receiverBlockHidden = false;

    /**
     * Requires the "messageInfo" serializable extra, which is read before super.onCreate; every
     * later step dereferences pinMessageInfo.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        pinMessageInfo = (PinMessageInfo) getIntent().getSerializableExtra("messageInfo");
        super.onCreate(savedInstanceState);

        // Order matters: initData sets up collections and the EventBus registration, initViews
        // inflates the layout and binds views, and only then can initPinDetail fill them.
        // initPinDetail also touches optionsTextView and imageOption, which only onCreateActionBar
        // assigns, so that callback must have run by now.
        initData();
        initViews();
        initPinDetail();
    }

    /**
     * The EventBus registration here pairs with the unregister in onDestroy. The creator lookup
     * only feeds the creator name that is passed to the attachment list screen.
     */
    private void initData() {
        context = this;
        pinReceiverList = new ArrayList<>();
        receiverIds = new ArrayList<>();
        EventBus.getDefault().register(this);
        UserTask.getInstance().getStaffInfo(pinMessageInfo.getCreatorId(), new SimpleResultCallback<StaffInfo>() {

            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                creatorInfo = staffInfo;
            }
        });

    }

    /**
     * Inflates a custom action bar with a back button, a title and a "more" menu. The menu offers
     * deletion, which on success removes the pin locally and closes the screen.
     */
    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        this.parentActionBar = actionBar;
        actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);

        TextView tvTitle = (TextView) actionBarView.findViewById(R.id.tv_custom_nav_title);
        imageOption = (ImageView) actionBarView.findViewById(R.id.imgbtn_custom_nav_option);
        imageOption.setVisibility(View.VISIBLE);
        imageOption.setImageResource(R.drawable.rce_ic_nav_option_more);
        imageOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideSoftInputIfNeeded();

                final OptionMenu menu = new OptionMenu(PinDetailActivity.this);
                menu.configPinDeleteMenu();
                menu.setOnItemClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the item with id menuItemCreateGroup acts; any click, matched or
                        // not, then dismisses the menu.
                        if (v.getId() == R.id.menuItemCreateGroup) {

                            PinTask.getInstance().deletePin(
                                    pinMessageInfo.getUid(), new BooleanResultCallback() {

                                        @Override
                                        public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                                            Toast.makeText(PinDetailActivity.this,
                                                    R.string.rce_pin_delete_failed,
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onTrueOnUiThread() {
                                            // Same pending-delayed test used elsewhere: the pin is
                                            // outgoing, its delayed flag is set and delaySendTime
                                            // is still in the future. For example, a pin scheduled
                                            // an hour ahead also has its scheduled send cancelled.
                                            if ((pinMessageInfo.getDelaySendTime() > System
                                                    .currentTimeMillis())
                                                    && (PinTask.PinMessageType.OUTGOING
                                                            .getValue() == pinMessageInfo
                                                                    .getType())
                                                    && pinMessageInfo.getDelayed()) {
                                                cancelDelayedPin();
                                            }
                                            // After the server delete succeeds, the local row is
                                            // removed too. The screen then finishes, and a
                                            // PinDeleteEvent carries the uid to subscribers.
                                            PinTask.getInstance().deletePinDataByUidFromDb(
                                                    pinMessageInfo.getUid());
                                            hideSoftInputIfNeeded();
                                            Toast.makeText(
                                                    PinDetailActivity.this,
                                                    String.format(getResources().getString(
                                                            R.string.rce_pin_delete_prompt),
                                                            getResources().getString(
                                                                    R.string.rce_pin_title)),
                                                    Toast.LENGTH_SHORT).show();
                                            finish();
                                            EventBus.getDefault().post(
                                                    new PinEvent.PinDeleteEvent(pinMessageInfo
                                                            .getUid()));
                                        }
                                    });
                        }
                        menu.dismiss();
                    }
                });

                // The horizontal offset is taken from the option icon's own X position.
                menu.showAsDropDown(imageOption, (int) imageOption.getX(), 0);
            }

        });

        ImageButton imageButton = (ImageButton) actionBarView
                .findViewById(R.id.imgbtn_custom_nav_back);
        // Back button: hides the keyboard with the same checks as hideSoftInputIfNeeded, then
        // finishes.
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager glue = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (glue.isActive()) {
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        glue.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                finish();
            }
        });

        optionsTextView = (TextView) actionBarView.findViewById(R.id.tv_custom_nav_option);
        // The text option stays hidden; only the "more" icon is offered in the bar.
        optionsTextView.setVisibility(View.GONE);
        tvTitle.setText(String.format(getResources().getString(R.string.rce_pin_detail),
                getResources().getString(R.string.rce_pin_title)));
    }

    /**
     * Hides the keyboard only when the input method is active and a focused view with a window
     * token exists; otherwise it does nothing.
     */
    private void hideSoftInputIfNeeded() {
        InputMethodManager glue = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (glue.isActive()) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                glue.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Asks the server to cancel the scheduled send. Success posts PinCancelEvent with the pin uid,
     * and failure shows rce_pin_cancel_failed. It is reached only from the delete flow.
     */
    private void cancelDelayedPin() {
        PinTask.getInstance().cancelDelayedPin(
                pinMessageInfo.getUid(), new BooleanResultCallback() {

                    @Override
                    public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                        super.onFalseOnUiThread(rceErrorCode);
                        Toast.makeText(PinDetailActivity.this,
                                getString(R.string.rce_pin_cancel_failed),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onTrueOnUiThread() {
                        EventBus.getDefault().post(
                                new PinEvent.PinCancelEvent(pinMessageInfo.getUid()));
                    }
                });
    }

    /**
     * Drops the EventBus subscription made in initData, so events posted after the screen is gone
     * no longer reach it.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Views must be bound before initPinExtension and setListener, which both use them. Scrolling
     * the detail collapses the extension board.
     */
    private void initViews() {
        setContentView(R.layout.rce_activity_pin_detail);

        tvContent = (TextView) findViewById(R.id.tv_pin_detail_msg);
        ivSenderImage = (AsyncImageView) findViewById(R.id.iv_pin_detail);
        tvName = (TextView) findViewById(R.id.tv_pin_detail_name);
        tvTime = (TextView) findViewById(R.id.tv_pin_detail_time);
        layoutAttach = (RelativeLayout) findViewById(R.id.ll_pin_attach);
        ivAttach = (AsyncImageView) findViewById(R.id.iv_pin_attach);
        layoutReceiptList = (LinearLayout) findViewById(R.id.rce_ll_pin_receivers);
        tvCommentTitle = (TextView) findViewById(R.id.pin_tv_comment_title);
        btnConfirm = (Button) findViewById(R.id.confirm_bar);
        layoutReceiptsTitle = (RelativeLayout) findViewById(R.id.ll_pin_receipts_tile);
        receiptTextView = (TextView) findViewById(R.id.rce_pin_tv_receipt);
        oneReceiptView = (TextView) findViewById(R.id.rce_pin_tv_receipt_number_one);
        commentTitleDivider = findViewById(R.id.pin_comment_title_divider);
        attachFileName = (TextView) findViewById(R.id.tv_attach_detail_file_name);
        attachFileSize = (TextView) findViewById(R.id.tv_attach_detail_file_size);
        commentLayout = (LinearLayout) findViewById(R.id.ll_comment);
        tvConfirm = (TextView) findViewById(R.id.tv_pin_view_confirm_detail);
        confirmContainer = (RelativeLayout) findViewById(R.id.rl_pin_view_confirm_detail);
        layoutDelayed = (RelativeLayout) findViewById(R.id.ll_pin_delay);
        receiptContainer = (LinearLayout) findViewById(R.id.ll_pin_receipts);
        contentContainer = (RelativeLayout) findViewById(R.id.rc_rl_pin_detail_content_container);
        detailContainer = (LinearLayout) findViewById(R.id.pin_ll_content);
        pinScrollView = (PinScrollView) findViewById(R.id.pin_scroll_detail);
        attachMoreContainer = (RelativeLayout) findViewById(R.id.rl_pin_attach_more);
        attachFileCountView = (TextView) findViewById(R.id.tv_attach_detail_file_count);
        bottomContainer = (FrameLayout) findViewById(R.id.pin_ll_bottom);
        expandedImageView = (ImageView) findViewById(R.id.iv_expanded_image);

        // Every scroll callback collapses the extension, whatever the offset.
        pinScrollView.setOnScrollListener(new PinScrollView.OnScrollListener() {

            @Override
            public void onScroll(int scrollY) {
                if (pinExtension != null) {
                    pinExtension.collapseExtension();
                }

            }
        });

        initPinExtension();
        setListener();
    }

    /**
     * Fills the screen from pinMessageInfo. The attachment, comment and receiver steps start
     * asynchronous calls, and their UI-thread callbacks may complete in any order.
     */
    private void initPinDetail() {
        cancelDelayedPinIfNeeded();
        initBottomPanelView();
        initPinContent();
        getAttachmentListIfNeeded();
        getCommentListIfNeeded(pinMessageInfo.getUid());
        getReceiverList();
    }

    /**
     * Despite the name, nothing is cancelled here. For a pending delayed outgoing pin it only
     * hides the option text and shows the "more" icon.
     */
    private void cancelDelayedPinIfNeeded() {
        if ((pinMessageInfo.getDelaySendTime() > System.currentTimeMillis())
                && (PinTask.PinMessageType.OUTGOING.getValue() == pinMessageInfo.getType())
                && pinMessageInfo.getDelayed()) {
            optionsTextView.setVisibility(View.GONE);
            imageOption.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the receivers. On success it wires the title tap, records the ids, draws the
     * avatars, then loads staff details into pinReceiverList. Failure is not handled here.
     */
    private void getReceiverList() {
        PinTask.getInstance().getPinReceiverListFromServer(pinMessageInfo.getUid(),
                new SimpleResultCallback<PinReceiverInfo[]>() {

                    @Override
                    public void onSuccessOnUiThread(PinReceiverInfo[] pinReceiverInfos) {
                        // The title tap listener is set only after the receiver list arrives;
                        // until then, tapping the title does nothing.
                        layoutReceiptsTitle.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, PinReceiverListActivity.class);
                                intent.putStringArrayListExtra(RECEIVER_ID_LIST, receiverIds);
                                intent.putExtra("pinIsFromDetail", true);
                                intent.putExtra("pinType", pinMessageInfo.getType());
                                startActivityForResult(intent, REQUEST_SELECT_RECEIPT);
                            }
                        });
                        // receiverIds must be filled before getStaffInfoList and before any tap on
                        // the title, because both read it.
                        for (PinReceiverInfo info : pinReceiverInfos) {
                            receiverIds.add(info.getReceiverUid());
                        }
                        addReceiverViews(receiptContainer, pinReceiverInfos);
                        UserTask.getInstance().getStaffInfoList(receiverIds,
                                new SimpleResultCallback<List<StaffInfo>>() {

                                    @Override
                                    public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                                        pinReceiverList.addAll(staffInfos);
                                    }
                                });
                    }
                });
    }

    /**
     * A count of 1 fetches the list and shows the single-attachment row. A count above 1 shows
     * only the "more" row with the count. Zero or less changes neither row.
     */
    private void getAttachmentListIfNeeded() {
        if (pinMessageInfo.getAttachmentCount() == 1) {
            layoutAttach.setVisibility(View.VISIBLE);
            attachMoreContainer.setVisibility(View.GONE);
            PinTask.getInstance().getPinAttachList(pinMessageInfo.getUid(),
                    new SimpleResultCallback<List<PinAttachmentInfo>>() {

                        @Override
                        public void onSuccessOnUiThread(List<PinAttachmentInfo> pinAttachmentInfos) {
                            // The row is filled only when exactly one attachment comes back; a
                            // null list or a list of another size leaves it as set above.
                            if (null != pinAttachmentInfos
                                    && pinAttachmentInfos.size() == 1) {
                                layoutAttach.setVisibility(View.VISIBLE);
                                attachMoreContainer.setVisibility(View.GONE);
                                attachmentInfo = pinAttachmentInfos.get(0);
                                attachFileName.setText(attachmentInfo.getName());
                                attachFileSize.setText(android.text.format.Formatter.formatFileSize(PinDetailActivity.this, attachmentInfo
                                        .getSize()));
                                // Image attachments hide the name and size and show the picture
                                // itself; other files show an icon chosen from the file name.
                                if (FileUtils.isImageFile(attachmentInfo.getName())) {
                                    attachFileName.setVisibility(View.GONE);
                                    attachFileSize.setVisibility(View.GONE);
                                    loadAttachImage(attachmentInfo);

                                } else {
                                    ivAttach.setImageResource(io.rong.imkit.utils.FileTypeUtils
                                            .fileTypeImageId(attachmentInfo
                                                    .getName()));
                                }
                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            super.onFailOnUiThread(errorCode);
                            if ((context != null)) {
                                Toast.makeText(
                                        context, R.string.rce_pin_get_attachment_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    });
        } else if (pinMessageInfo.getAttachmentCount() > 1) {
            // For 3 attachments, the count text formats rce_pin_attach_count with 3, and tapping
            // the row opens the attachment list.
            layoutAttach.setVisibility(View.GONE);
            attachMoreContainer.setVisibility(View.VISIBLE);
            attachFileCountView.setText(getString(
                    R.string.rce_pin_attach_count, pinMessageInfo.getAttachmentCount()));
        }
    }

    /**
     * Replaces the whole comment section with the server list; it runs at startup and on each
     * comment change for this pin.
     */
    private void getCommentListIfNeeded(String uid) {
        PinTask.getInstance().getPinCommentList(uid,
                new SimpleResultCallback<List<PinCommentInfo>>() {

                    @Override
                    public void onSuccessOnUiThread(List<PinCommentInfo> pinCommentInfos) {
                        // A non-empty list also posts PinMessageInfoEvent for this pin. The scroll
                        // to the top is posted so that it runs after the new comment views are
                        // laid out.
                        if (pinCommentInfos.size() > 0) {
                            commentLayout.setVisibility(View.VISIBLE);
                            EventBus.getDefault().post(
                                    new PinEvent.PinMessageInfoEvent(pinMessageInfo.getUid()));
                            addCommentViewToLayout(pinCommentInfos);
                            pinScrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    pinScrollView.fullScroll(View.FOCUS_UP);
                                }
                            });
                        } else {
                            // For an empty list the title stays visible, while the list and the
                            // divider hide.
                            tvCommentTitle.setVisibility(View.VISIBLE);
                            commentLayout.setVisibility(View.GONE);
                            commentTitleDivider.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Fills the header from the pin: content with emoji processing, sender name and avatar loaded
     * asynchronously, and time. Outgoing pins also get either the delayed-send time or the confirm
     * summary.
     */
    private void initPinContent() {
        if (pinMessageInfo.getContent() != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(pinMessageInfo.getContent());
            // The builder is passed through AndroidEmoji.ensure before display.
            AndroidEmoji.ensure(builder);
            tvContent.setText(builder);
        }

        // The avatar tap opens the creator's user detail; it works before the staff lookup below
        // completes.
        ivSenderImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PinDetailActivity.this, UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, pinMessageInfo.getCreatorId());
                startActivity(intent);
            }
        });

        // The alias wins over the name, and if both are empty the name text is left unchanged; the
        // avatar is still set from the staff info.
        UserTask.getInstance().getStaffInfo(pinMessageInfo.getCreatorId(),
                new SimpleResultCallback<StaffInfo>() {

                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        if (staffInfo != null) {
                            if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                                tvName.setText(staffInfo.getAlias());
                            } else if (!TextUtils.isEmpty(staffInfo.getName())) {
                                tvName.setText(staffInfo.getName());
                            }

                            Uri uri = Uri.parse(DefaultPortraitGenerate
                                    .generateDefaultAvatar(staffInfo));
                            ivSenderImage.setAvatar(uri);
                        }
                    }
                });
        String formatDate;
        // Outgoing pins show their create time; all others show their send time.
        if (pinMessageInfo.getType() == PinTask.PinMessageType.OUTGOING.getValue()) {
            formatDate = RceDateUtils.getConversationFormatDate(pinMessageInfo.getCreateTime(), this);
        } else {
            formatDate = RceDateUtils.getConversationFormatDate(pinMessageInfo.getSendTime(), this);
        }
        tvTime.setText(formatDate);
        TextView delayedTimeView =
                    (TextView) findViewById(R.id.tv_pin_delayed_time);
        // An outgoing pin still waiting for its scheduled send shows the delayed-send time instead
        // of the confirm summary. Incoming pins hide the receipt block entirely.
        if (pinMessageInfo.getType() == PinTask.PinMessageType.OUTGOING.getValue()) {
            if (pinMessageInfo.getDelayed()
                        && pinMessageInfo.getDelaySendTime() > System.currentTimeMillis()) {
                layoutDelayed.setVisibility(View.VISIBLE);
                confirmContainer.setVisibility(View.GONE);
                delayedTimeView.setText(RceDateUtils.getConversationFormatDate(
                        pinMessageInfo.getDelaySendTime(), this));
            } else {
                confirmContainer.setVisibility(View.VISIBLE);
                // An unconfirmed count of 0 shows the all-confirmed text; a count of 3 formats
                // rce_pin_unconfirmed_person with 3.
                tvConfirm.setText(pinMessageInfo.getUnconfirmCount() == 0 ? context.getResources()
                        .getString(R.string.rce_pin_all_confirmed)
                        : String.format(context.getResources().getString(
                                R.string.rce_pin_unconfirmed_person),
                                pinMessageInfo.getUnconfirmCount()));
                tvConfirm.setTextColor(context.getResources().getColor(R.color.color_primary));
            }
        } else {
            receiptContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the receipt count and up to MAX_RECEIVER_SHOW_COUNT avatars in server order. For
     * outgoing pins it also adds an add button that opens the member picker.
     */
    private void addReceiverViews(LinearLayout layout, final PinReceiverInfo[] pinReceiverInfos) {
        // A null or empty array hides the block and sets receiverBlockHidden, so the layout
        // listener will not show it again.
        if (pinReceiverInfos == null || pinReceiverInfos.length <= 0) {
            receiverBlockHidden = true;
            layout.setVisibility(View.GONE);
        } else {
            int showNumber = 0;
            receiptTextView.setText(getString(R.string.rce_pin_receipt_count,
                        pinReceiverInfos.length));
            layoutReceiptList.removeAllViews();
            // showNumber is the smaller of the array length and the cap: 4 receivers give 4
            // avatars, and 9 give 6 while the count text still says 9.
            if (pinReceiverInfos.length > MAX_RECEIVER_SHOW_COUNT) {
                showNumber = MAX_RECEIVER_SHOW_COUNT;
            } else {
                showNumber = pinReceiverInfos.length;
            }
            if (showNumber <= 0) {
                layoutReceiptList.setVisibility(View.GONE);
            } else {
                layoutReceiptList.setVisibility(View.VISIBLE);
                int imageSize = (int) getResources().getDimension(R.dimen.rce_dimen_size_36);
                int paddingLeftRight = (int) getResources().getDimension(R.dimen.rce_dimen_size_14);
                // The row width minus side padding is split into seven equal slots, for up to six
                // avatars plus the add button, and the margin is the slot width minus the avatar
                // size. For example, a width of 1080 px, padding of 42 px and avatar of 108 px
                // give (1080 − 84) / 7 = 142, minus 108 = 34 px between icons.
                int marginLeftDp = (RongUtils.getScreenWidth() - paddingLeftRight * 2) / 7 - imageSize;
                for (int i = 0; i < showNumber; i++) {
                    PinReceiverInfo pinReceiverInfo = pinReceiverInfos[i];
                    final AsyncImageView imageView = new AsyncImageView(this);
                    LinearLayout.LayoutParams layoutParams
                            = new LinearLayout.LayoutParams(imageSize, imageSize);
                    // The first avatar gets no left margin, so the row starts flush.
                    if (i != 0) {
                        layoutParams.setMargins(marginLeftDp, 0, 0, 0);
                    } else {
                        layoutParams.setMargins(0, 0, 0, 0);
                    }

                    imageView.setCornerRadius(4);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(layoutParams);

                    String portrait = pinReceiverInfo.getPortraitUrl();
                    // Without a portrait URL, the receiver's staff record from the local database
                    // is used to generate a default avatar; rc_default_portrait is the fallback
                    // given to setAvatar.
                    if (TextUtils.isEmpty(portrait)) {
                        StaffInfo info = UserTask.getInstance().getStaffInfoFromDB(
                                pinReceiverInfo.getReceiverUid());
                        portrait = DefaultPortraitGenerate.generateDefaultAvatar(info);
                    }
                    imageView.setAvatar(portrait, R.drawable.rc_default_portrait);
                    layoutReceiptList.addView(imageView);
                }
                // The add button exists only for outgoing pins and sits after the last avatar with
                // the same spacing.
                if (pinMessageInfo.getType() == PinTask.PinMessageType.OUTGOING.getValue()) {
                    AsyncImageView addImgView = new AsyncImageView(context);
                    LinearLayout.LayoutParams layoutParams
                            = new LinearLayout.LayoutParams(imageSize, imageSize);
                    layoutParams.setMargins(marginLeftDp, 0, 0, 0);
                    addImgView.setLayoutParams(layoutParams);
                    addImgView.setImageResource(R.drawable.rce_ic_add_group_member);
                    layoutReceiptList.addView(addImgView);
                    addImgView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, PinAddMemberSelectActivity.class);
                            // Every receiver, not only the ones shown, is passed to the picker as
                            // a selected id, together with the PIN_MAX_SELECT_NUMBER limit and
                            // multi-select.
                            ArrayList<String> unCheckableList = new ArrayList<>();
                            for (int i = 0; i < pinReceiverInfos.length; i++) {
                                unCheckableList.add(pinReceiverInfos[i].getReceiverUid());
                            }
                            SelectConfig config = new SelectConfig();
                            config.addSelectedIds(unCheckableList);
                            config.setMaxCount(PinConstant.PIN_MAX_SELECT_NUMBER);
                            config.setMultiSelect(true);
                            intent.putExtra("selectConfig", config);
                            startActivityForResult(intent, REQUEST_SELECT_RECEIPT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each resume retries loading the known attachment from disk, so a file that reached the
     * download directory while the screen was paused gets shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (attachmentInfo != null) {
            loadAttachFromFile(attachmentInfo);
        }
    }

    /**
     * Looks for a file named after the attachment in the attachment download directory, decodes it
     * with rotation, shows it and sets isDownloaded. Any exception while building the path or
     * decoding is printed and false is returned. A missing file also returns false, and in both
     * cases isDownloaded is left unchanged.
     */
    private boolean loadAttachFromFile(PinAttachmentInfo info) {
        File file = null;
        try {
            file = new File(Utils.getAttachDownloadDir(this), info.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (file != null && file.exists()) {
            try {
                Bitmap bmp = PhotoUtils.getRotateBitmap(Uri.parse(file.getPath()), this);
                ivAttach.setImageBitmap(bmp);
                isDownloaded = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Tries the disk first; otherwise it needs WRITE_EXTERNAL_STORAGE. When that permission is
     * missing it only requests it, and no download starts in this call.
     */
    private void loadAttachImage(final PinAttachmentInfo info) {
        if (!loadAttachFromFile(info)) {
            final String[] target = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (!PermissionCheckUtil.checkPermissions(this, target)) {
                PermissionCheckUtil.requestPermissions(this, target);
            } else {
                // state 1: downloading, state 2: downloaded
                final PinEvent.PinAttachEvent pinAttachEvent = new PinEvent.PinAttachEvent();
                pinAttachEvent.setState(1);
                pinAttachEvent.setProgress(0);
                EventBus.getDefault().post(pinAttachEvent);
                // One PinAttachEvent object is reused for every post: progress updates change it
                // in place, and success reloads the file and moves it to state 2. No failure
                // callback is overridden here.
                ThemeTask.getInstance().downloadFile(info.getAttachUrl(), info.getName(),
                    new PinResultCallBack() {
                        @Override
                        public void onSuccessOnUiThread() {
                            isDownloaded = loadAttachFromFile(info);
                            pinAttachEvent.setState(2);
                            EventBus.getDefault().post(pinAttachEvent);
                        }
                        @Override
                        public void onProgressOnUiThread(int progress) {
                            pinAttachEvent.setProgress(progress);
                            EventBus.getDefault().post(pinAttachEvent);
                        }
                    });
            }
        }
    }

    /**
     * Zooms from the thumbnail to the full content area. The bitmap is decoded on the background
     * handler, then the expanded view is animated from the thumbnail bounds to the container
     * bounds on the UI handler.
     */
    private void zoomImageFromThumb(final ImageView thumbView, final ImageView expandedImageView) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        // attachmentInfo must be set here. isDownloaded only becomes true through
        // loadAttachFromFile, and every caller passes it attachmentInfo. The bitmap is bounded by
        // the screen width and height handed to getRotateBitmap.
        TaskManager.getInstance().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                 File file = new File(Utils.getAttachDownloadDir(PinDetailActivity.this),
                 attachmentInfo.getName());
                 int screenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getWidth();
                 int screenHeight = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getHeight();
                 final Bitmap bitmap = PhotoUtils.getRotateBitmap(
                 Uri.parse(file.getAbsolutePath()), PinDetailActivity.this, screenWidth,
                 screenHeight);

                 TaskManager.getInstance().getUiHandler().post(new Runnable() {
                     @Override
                     public void run() {
                         expandedImageView.setImageBitmap(bitmap);
                         final Rect startBounds = new Rect();
                         final Rect finalBounds = new Rect();
                         final Point globalOffset = new Point();

                         // Both rectangles are shifted by the container's global offset, so the X
                         // and Y animation values are in the container's own coordinates.
                         thumbView.getGlobalVisibleRect(startBounds);
                         contentContainer.getGlobalVisibleRect(finalBounds, globalOffset);
                         startBounds.offset(-globalOffset.x, -globalOffset.y);
                         finalBounds.offset(-globalOffset.x, -globalOffset.y);

                         float startScale;
                         // Widens the start bounds along one axis to match the final aspect ratio,
                         // so the scaling stays uniform. Example: final bounds 1000×2000 (ratio
                         // 0.5) and thumbnail 200×200 (ratio 1) fail the test, so startScale =
                         // 200/1000 = 0.2, startHeight = 0.2 × 2000 = 400 and deltaHeight = 100.
                         // The start bounds grow to 200×400.
                         if ((float) finalBounds.width() / finalBounds.height()
                                        > (float) startBounds.width() / startBounds.height()) {
                             startScale = (float) startBounds.height() / finalBounds.height();
                             float startWidth = startScale * finalBounds.width();
                             float deltaWidth = (startWidth - startBounds.width()) / 2;
                             startBounds.left -= deltaWidth;
                             startBounds.right += deltaWidth;
                         } else {
                             startScale = (float) startBounds.width() / finalBounds.width();
                             float startHeight = startScale * finalBounds.height();
                             float deltaHeight = (startHeight - startBounds.height()) / 2;
                             startBounds.top -= deltaHeight;
                             startBounds.bottom += deltaHeight;
                         }

                         // Hides the rest of the screen: the scroll content and the bottom panel
                         // go transparent and both action bars are hidden, while the expanded view
                         // overlays them.
                         pinScrollView.setAlpha(0f);
                         bottomContainer.setAlpha(0f);
                         actionBarView.setVisibility(View.INVISIBLE);
                         parentActionBar.setActionBarVisibility(View.GONE);
                         expandedImageView.setVisibility(View.VISIBLE);

                         // With the pivot at the top-left corner, scaling from startScale to 1
                         // grows from the same corner that the X and Y animators move. This keeps
                         // the expanded view on the start bounds, then on the final bounds.
                         expandedImageView.setPivotX(0f);
                         expandedImageView.setPivotY(0f);

                         AnimatorSet set = new AnimatorSet();
                         set.play(ObjectAnimator.ofFloat(expandedImageView, View.X,
                                                         startBounds.left, finalBounds.left))
                                 .with(ObjectAnimator.ofFloat(expandedImageView, View.Y,
                                                        startBounds.top, finalBounds.top))
                                 .with(ObjectAnimator.ofFloat(expandedImageView,
                                                        View.SCALE_X, startScale, 1f))
                                 .with(ObjectAnimator.ofFloat(expandedImageView,
                                                        View.SCALE_Y, startScale, 1f));
                         // The four animators run together for 200 ms and slow down toward the
                         // end.
                         set.setDuration(200);
                         set.setInterpolator(new DecelerateInterpolator());
                         // Both end and cancel clear currentAnimator, so the next zoom sees no
                         // running animation.
                         set.addListener(new AnimatorListenerAdapter() {
                             @Override
                             public void onAnimationEnd(Animator animation) {
                                 currentAnimator = null;
                             }

                             @Override
                             public void onAnimationCancel(Animator animation) {
                                 currentAnimator = null;
                             }
                         });
                         set.start();
                         currentAnimator = set;
                         // A tap on the expanded image undoes the visibility changes at once, with
                         // no reverse animation; onBackPressed does the same.
                         expandedImageView.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 pinScrollView.setAlpha(1f);
                                 bottomContainer.setAlpha(1f);
                                 actionBarView.setVisibility(View.VISIBLE);
                                 parentActionBar.setActionBarVisibility(View.VISIBLE);
                                 expandedImageView.setVisibility(View.GONE);
                             }
                         });

                     }
                 });
            }
        });
    }

    /**
     * Registers a global layout listener on the content container. After each layout pass, it
     * shows or hides the pin detail and the receipt block based on the keyboard and the extension
     * height.
     */
    private void addLayoutListener() {
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int extensionHeight = pinExtension.getHeight();
                        Rect r = new Rect();
                        contentContainer.getWindowVisibleDisplayFrame(r);
                        int screenHeight = contentContainer.getRootView().getHeight();
                        // heightDifference is the root view height minus the bottom of the visible
                        // frame. For example, a root height of 1920 and a visible bottom of 1100
                        // give 820, which is above 100, so the detail and receipts hide. An
                        // extension taller than 900 hides them as well.
                        int heightDifference = screenHeight - r.bottom;

                        // hide the detail while the soft keyboard or a tall extension board is shown
                        if (heightDifference <= 100 && extensionHeight <= 900) {
                            // When the detail shows again, the receipts stay hidden for incoming
                            // pins or when the server returned no receivers.
                            if (pinMessageInfo.getType() == PinTask.PinMessageType.INCOMING
                                    .getValue() || receiverBlockHidden) {
                                receiptContainer.setVisibility(View.GONE);
                            } else {
                                receiptContainer.setVisibility(View.VISIBLE);
                            }
                            detailContainer.setVisibility(View.VISIBLE);
                        } else {
                            detailContainer.setVisibility(View.GONE);
                            receiptContainer.setVisibility(View.GONE);
                        }

                    }
                });
    }

    /**
     * Binds the RongExtension as the comment input. The default emoticon tab bar is switched off,
     * one custom emoji tab is added, and the send button routes text to sendPinComment; most
     * callbacks are left empty.
     */
    private void initPinExtension() {
        pinExtension = (RongExtension) findViewById(R.id.rce_pin_extension);
        pinExtension.setEmoticonTabBarEnable(false);
        pinExtension.setBackgroundColor(getResources().getColor(R.color.rce_pin_extension_color));

        IExtensionClickListener listener = new IExtensionClickListener() {

            @Override
            public void onEmoticonToggleClick(View v, ViewGroup extensionBoard) {
                addLayoutListener();
            }

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Returning false leaves key events to the default handling.
                return false;
            }

            @Override
            public void onLocationResult(double lat, double lon, String title, Uri thumb) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void onPluginClicked(IPluginModule plugin, int position) {

            }

            @Override
            public void onPluginToggleClick(View v, ViewGroup extensionBoard) {

            }

            @Override
            public void onEditTextClick(EditText editText) {

            }

            @Override
            public void onImageResult(List<Uri> imageUria, boolean isFull) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onVoiceInputToggleTouch(View v, MotionEvent event) {

            }

            @Override
            public void onSendToggleClick(View v, String text) {
                // The text goes to sendPinComment as it is; no check on its content happens here.
                sendPinComment(text);

            }

            @Override
            public void onSwitchToggleClick(View v, ViewGroup extensionBoard) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onMenuClick(int containerId, int position) {

            }

            @Override
            public void onExtensionExpanded(int h) {

            }

            @Override
            public void onExtensionCollapsed() {

            }
        };
        pinExtension.setExtensionClickListener(listener);
        pinEditText = pinExtension.getInputEditText();
        pinEditText.setHint(R.string.rce_pin_input_hint);
        pinEditText.setHintTextColor(getResources()
                .getColor(R.color.color_text_operation_disable));
        EmojiTab emoticonTab = new EmojiTab();
        emoticonTab.setOnItemClickListener(new IEmojiItemClickListener() {

            @Override
            public void onEmojiClick(String emoji) {
                // The emoji is inserted at the selection start, so it lands at the cursor.
                int index = pinEditText.getSelectionStart();
                pinEditText.getText().insert(index, emoji);

            }

            @Override
            public void onDeleteClick() {
                // Delete is simulated by dispatching a key-down DEL event to the input, which
                // removes the character before the cursor just as a backspace key would.
                pinEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL));

            }
        });
        // The tab is placed at position 0 under the tag "pinEmoji".
        pinExtension.addEmoticonTab(0, emoticonTab, "pinEmoji");

    }

    /**
     * Three states: a pending delayed outgoing pin hides both controls, and an unconfirmed pin
     * that is not outgoing shows only the confirm button. Every other pin shows only the comment
     * input.
     */
    private void initBottomPanelView() {
        if (pinMessageInfo.getDelayed()
                && pinMessageInfo.getDelaySendTime() > System.currentTimeMillis()
                && pinMessageInfo.getType() == PinTask.PinMessageType.OUTGOING.getValue()) {
            pinExtension.setVisibility(View.GONE);
            btnConfirm.setVisibility(View.GONE);
        } else if (!pinMessageInfo.getConfirmed()
                && pinMessageInfo.getType() != PinTask.PinMessageType.OUTGOING.getValue()) {
            pinExtension.setVisibility(View.GONE);
            btnConfirm.setVisibility(View.VISIBLE);
        } else {
            pinExtension.setVisibility(View.VISIBLE);
            btnConfirm.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms the pin on the server. On success it posts PinMessageInfoEvent and swaps the
     * confirm button for the comment input, matching the third state of initBottomPanelView.
     * Failure leaves the button in place with no message.
     */
    public void onConfirmClick(View view) {
        String pinUid = pinMessageInfo.getUid();
        PinTask.getInstance().pinConfirm(pinUid, new BooleanResultCallback() {

            @Override
            public void onTrueOnUiThread() {
                EventBus.getDefault().post(
                        new PinEvent.PinMessageInfoEvent(pinMessageInfo.getUid()));
                pinExtension.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts the comment text for this pin. On failure, a rce_pin_comment_failed toast appears when
     * context is set.
     */
    private void sendPinComment(String pinComment) {
        PinTask.getInstance().pinComment(pinMessageInfo.getUid(), pinComment,
                new SimpleResultCallback<PinCommentInfo>() {

                    // The shown list changes when a PinCommentChangeEvent for this pin arrives.
                    @Override
                    public void onSuccessOnUiThread(PinCommentInfo pinCommentInfo) {
                        EventBus.getDefault().post(new PinEvent.PinCommentChangeEvent(pinMessageInfo.getUid()));
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        if ((context != null)) {
                            Toast.makeText(
                                    context, R.string.rce_pin_comment_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                });
    }

    /**
     * EventBus main-thread handler. Events for other pins are ignored, and matching ones reload
     * the full list; this also covers comments sent from this screen, because sendPinComment posts
     * this event.
     */
    public final void onEventMainThread(PinEvent.PinCommentChangeEvent event) {
        if (event.getPinUid().equals(pinMessageInfo.getUid())) {
            getCommentListIfNeeded(event.getPinUid());
        }
    }

    /**
     * State 11 swaps the attachment for the placeholder image and state 12 reloads it from disk;
     * any other state is only logged.
     */
    public final void onEventMainThread(PinEvent.PinFileCopyEvent event) {
        RceLog.e("detail", "state:" + event.getState());
        if (event.getState() == 11) {
            ivAttach.setImageResource(R.drawable.rce_pin_no_image_holder);
        } else if (event.getState() == 12) {
            loadAttachFromFile(attachmentInfo);
        }
    }

    /**
     * Clears the section, then builds one view per comment in list order. The title shows the
     * count: 5 comments format rce_pin_comment_count with 5.
     */
    private void addCommentViewToLayout(List<PinCommentInfo> commentInfos) {
        if (commentLayout != null) {
            commentLayout.removeAllViews();
        }
        if (commentInfos != null && commentInfos.size() > 0) {
            tvCommentTitle.setVisibility(View.VISIBLE);
            tvCommentTitle.setText(String.format(
                    getResources().getString(R.string.rce_pin_comment_count), commentInfos.size()));
            for (int i = 0; i < commentInfos.size(); i++) {
                View commentView = setCommentItem(commentInfos.get(i));
                commentLayout.addView(commentView);
            }
        } else {
            tvCommentTitle.setVisibility(View.VISIBLE);
            commentTitleDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one comment row. The publisher comes from the RongUserInfoManager cache when
     * present; otherwise it is fetched asynchronously and written back to that cache.
     */
    private View setCommentItem(PinCommentInfo comment) {
        final View view = View.inflate(context, R.layout.rce_item_pin_reply, null);
        final AsyncImageView ivImage = (AsyncImageView) view
                .findViewById(R.id.iv_pin_reply);
        final TextView tvName = (TextView) view.findViewById(R.id.tv_pin_reply_name);
        TextView tvTime = (TextView) view.findViewById(R.id.tv_pin_reply_time);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_pin_reply_content);
        SpannableStringBuilder builder = new SpannableStringBuilder(comment.getContent());
        AndroidEmoji.ensure(builder);
        tvContent.setText(builder);
        // Each row makes the divider visible, so it shows whenever at least one comment row is
        // built.
        commentTitleDivider.setVisibility(View.VISIBLE);
        final UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(
                comment.getPublisherUid());
        // On a cache miss, the name and avatar fill in later, and the avatar stays unclickable
        // until the staff info arrives. A null staff info leaves the row without a name.
        if (userInfo == null) {
            UserTask.getInstance().getStaffInfo(comment.getPublisherUid(),
                    new SimpleResultCallback<StaffInfo>() {

                        @Override
                        public void onSuccessOnUiThread(final StaffInfo staffInfo) {
                            if (staffInfo != null) {
                                if (!TextUtils.isEmpty(staffInfo.getAlias())) {
                                    tvName.setText(staffInfo.getAlias());
                                } else if (!TextUtils.isEmpty(staffInfo.getName())) {
                                    tvName.setText(staffInfo.getName());
                                }

                                Uri uri = Uri.parse(DefaultPortraitGenerate
                                        .generateDefaultAvatar(staffInfo));
                                // The fetched user is passed to refreshUserInfoCache with the
                                // generated default avatar, and the same URI is shown in this row.
                                IMTask.IMKitApi.refreshUserInfoCache(new UserInfo(staffInfo.getUserId(),
                                        staffInfo.getName(), uri));
                                ivImage.setAvatar(uri);

                                ivImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(PinDetailActivity.this, UserDetailActivity.class);
                                        intent.putExtra(Const.USER_ID, staffInfo.getUserId());
                                        startActivity(intent);
                                    }
                                });
                            }
                        }

                    });
        } else {
            tvName.setText(userInfo.getName());
            ivImage.setAvatar(userInfo.getPortraitUri());
            ivImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PinDetailActivity.this, UserDetailActivity.class);
                    intent.putExtra(Const.USER_ID, userInfo.getUserId());
                    startActivity(intent);

                }
            });
        }
        // The comment time uses the same conversation date format as the pin header.
        tvTime.setText(RceDateUtils.getConversationFormatDate(comment.getCommentTime(),
                context));
        // The row itself takes no clicks; only the avatar opens user detail.
        view.setClickable(false);

        return view;
    }

    /**
     * Both the receiver-list screen and the picker return here. Only RESULT_OK with non-null data
     * updates the receivers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_RECEIPT:
                if (resultCode == RESULT_OK && data != null) {
                    updateReceiverView(data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Merges picked contacts into the receivers. It filters them, shows a loading dialog and sends
     * the pending ids. It then redraws the strip from pinReceiverList with at most six avatars,
     * plus the add button for outgoing pins.
     */
    private void updateReceiverView(Intent data) {
        List<StaffInfo> newItems = new ArrayList<>();
        // The result must carry the "selectedContacts" list, because the loop below dereferences
        // it.
        ArrayList<StaffInfo> selectedContacts = data.getParcelableArrayListExtra("selectedContacts");
        String myId = IMTask.IMKitApi.getCurrentUserId();
        for (StaffInfo staffInfo : selectedContacts) {
            // A contact is kept only if it is not the current user, not already in receiverIds,
            // not in pinReceiverList by StaffInfo equality, and not already pending. Picking A and
            // B when B is already a receiver adds only A.
            if (!staffInfo.getUserId().equals(myId)
                    && !receiverIds.contains(staffInfo.getUserId())
                    && !pinReceiverList.contains(staffInfo)
                    && !sendNewReceiverList.contains(staffInfo.getUserId())) {
                pinReceiverList.add(staffInfo);
                newItems.add(staffInfo);
                sendNewReceiverList.add(staffInfo.getUserId());
            }
        }
        // When no contact survives the filter, nothing changes and no request goes out.
        if (newItems.size() > 0) {
            loadingDialog = LoadingDialog.create(context).setDetailLabel(getString(R.string.rce_pin_sending));
            loadingDialog.show();
            // The whole pending list is sent, including ids from an earlier pick whose request has
            // not yet reported back.
            sendNewReceiver(sendNewReceiverList);
            oneReceiptView.setVisibility(View.GONE);
            layoutReceiptList.setVisibility(View.VISIBLE);

            int imageSize = (int) getResources().getDimension(R.dimen.rce_dimen_size_36);
            int paddingLeftRight = (int) getResources().getDimension(R.dimen.rce_dimen_size_14);
            int marginLeftDp = (RongUtils.getScreenWidth() - paddingLeftRight * 2) / 7
                    - imageSize;
            receiptTextView.setText(getString(R.string.rce_pin_receipt_count,
                        pinReceiverList.size()));
            // The old avatars are removed and the strip is rebuilt from pinReceiverList. Receivers
            // whose staff info has not arrived yet are therefore not drawn.
            layoutReceiptList.removeAllViews();
            // receiverIds is extended here, so the next picker marks these users as selected and
            // later picks skip them.
            for (StaffInfo staffInfo1 : newItems) {
                receiverIds.add(staffInfo1.getUserId());
            }
            LinearLayout.LayoutParams layoutParams
                    = new LinearLayout.LayoutParams(imageSize, imageSize);

            for (int i = 0; i < pinReceiverList.size(); i++) {
                final StaffInfo staffInfo = pinReceiverList.get(i);
                layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
                if (i != 0) {
                    layoutParams.setMargins(marginLeftDp, 0, 0, 0);
                } else {
                    layoutParams.setMargins(0, 0, 0, 0);
                }
                final AsyncImageView imageView = new AsyncImageView(this);
                imageView.setCornerRadius(4);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(layoutParams);
                String portrait = staffInfo.getPortraitUrl();
                if (TextUtils.isEmpty(portrait)) {
                    portrait = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                }
                imageView.setAvatar(portrait, R.drawable.rc_default_portrait);

                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PinDetailActivity.this, UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, staffInfo.getUserId());
                        startActivity(intent);

                    }
                });

                // Stops at six avatars: with 8 receivers, the loop breaks at the seventh. Unlike
                // addReceiverViews, these avatars open user detail on tap.
                if (layoutReceiptList.getChildCount() < 6) {
                    layoutReceiptList.addView(imageView);
                } else {
                    break;
                }
            }

            // The add button is rebuilt and passes receiverIds, now including the new users, to
            // the picker.
            if (pinMessageInfo.getType() == PinTask.PinMessageType.OUTGOING.getValue()) {
                addImageView = new AsyncImageView(this);
                layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
                layoutParams.setMargins(marginLeftDp, 0, 0, 0);
                addImageView.setLayoutParams(layoutParams);
                addImageView.setImageResource(R.drawable.rce_ic_add_group_member);
                layoutReceiptList.addView(addImageView);

                addImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PinDetailActivity.this, PinAddMemberSelectActivity.class);
                        SelectConfig config = new SelectConfig();
                        config.addSelectedIds(receiverIds);
                        config.setMaxCount(PinConstant.PIN_MAX_SELECT_NUMBER);
                        config.setMultiSelect(true);
                        intent.putExtra("selectConfig", config);
                        startActivityForResult(intent, REQUEST_SELECT_RECEIPT);
                    }
                });
            }
        }
    }

    /**
     * The parameter shadows the receiverIds field; callers pass sendNewReceiverList. On either
     * result the dialog is dismissed and the pending list is cleared, and success also posts
     * PinMessageInfoEvent and shows a toast.
     */
    private void sendNewReceiver(List<String> receiverIds) {
        if (receiverIds != null && receiverIds.size() > 0) {
            PinTask.getInstance().addPinNewReceivers(pinMessageInfo.getUid(), receiverIds,
                    new BooleanResultCallback() {

                        @Override
                        public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                            super.onFalseOnUiThread(rceErrorCode);
                            if ((context != null)) {
                                Toast.makeText(
                                         context, R.string.rce_pin_send_failed,
                                            Toast.LENGTH_SHORT).show();
                            }
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            // The pending list is cleared on failure as well as on success.
                            sendNewReceiverList.clear();
                        }

                        @Override
                        public void onTrueOnUiThread() {
                            EventBus.getDefault().post(
                                    new PinEvent.PinMessageInfoEvent(pinMessageInfo.getUid()));
                            if ((context != null)) {
                                Toast.makeText(context, R.string.rce_pin_send_success, Toast.LENGTH_SHORT).show();
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                sendNewReceiverList.clear();
                            }

                        }
                    });
        }
    }

    /**
     * Wires the taps. The confirm summary opens confirm detail with the uid in a bundle, the
     * attachment zooms or previews, and the more-attachments row opens the list with the creator
     * name. Finally it registers the layout listener, which reads pinExtension, so this must run
     * after initPinExtension.
     */
    private void setListener() {
        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PinDetailActivity.this, PinConfirmDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("uid", pinMessageInfo.getUid());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        ivAttach.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zooms only once the image has been decoded from disk. Otherwise the preview
                // screen receives attachmentInfo, which is still null if the attachment list has
                // not returned.
                if (isDownloaded) {
                    zoomImageFromThumb(ivAttach,expandedImageView);
                } else {
                    Intent intent = new Intent(PinDetailActivity.this, PinAttachPreviewActivity.class);
                    intent.putExtra("pinAttachInfo", attachmentInfo);
                    intent.putExtra("pinUid", pinMessageInfo.getUid());
                    startActivity(intent);
                }
            }
        });

        attachMoreContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PinDetailActivity.this, PinAttachmentListActivity.class);
                intent.putExtra("pinUid", pinMessageInfo.getUid());
                // The alias is preferred; with an empty alias the name is passed even if it is
                // empty, and a null creatorInfo omits the extra.
                if (creatorInfo != null) {
                    if (!TextUtils.isEmpty(creatorInfo.getAlias())) {
                        intent.putExtra("creatorName", creatorInfo.getAlias());
                    } else {
                        intent.putExtra("creatorName", creatorInfo.getName());
                    }
                }
                startActivity(intent);
            }
        });
        addLayoutListener();

    }

    /**
     * When a view has focus, the touch is consumed by hiding the keyboard and returning the result
     * of that call, so super is not reached. Without focus, default handling applies.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            InputMethodManager glue = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            return glue.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    /**
     * The first back press closes the zoomed image, with the same restore as a tap on it; only a
     * further back press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (expandedImageView.getVisibility() == View.VISIBLE) {
            pinScrollView.setAlpha(1f);
            bottomContainer.setAlpha(1f);
            actionBarView.setVisibility(View.VISIBLE);
            parentActionBar.setActionBarVisibility(View.VISIBLE);
            expandedImageView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
