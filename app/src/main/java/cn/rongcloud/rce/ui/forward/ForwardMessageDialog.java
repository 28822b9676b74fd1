/*
 * Shows a confirmation dialog for forwarding messages. Callers fill it through setters before it
 * is shown: layout resource, title, name, portrait, department label, bitmap, listener and
 * selected contacts. onCreate builds the view from these, but only when a layout resource is set.
 * With selected contacts, it shows a horizontal strip of their avatars; otherwise it shows the
 * single-target block with name and portrait. Cancel and Send report to the listener and then
 * close the dialog. The window width is the screen width minus twice a fixed margin dimension.
 */
package cn.rongcloud.rce.ui.forward;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.ui.group.SelectedContactInfo;

import io.rong.imkit.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class ForwardMessageDialog extends AlertDialog {
    private String title;
    private String name;
    private String portraitUri;
    private int defaultPortraitIcon;
    private Bitmap bitmap;
    private int layoutRes;
    private OnPromptButtonClickedListener buttonClickedListener;
    private Context context;
    /**
     * 0 means no department label, and the label view is hidden.
     */
    private int departStringRes = 0;
    private AsyncImageView asyncImageView;
    /**
     * Starts empty and is replaced by reference, not copied, through setSelectedContactInfoList.
     */
    private List<SelectedContactInfo> selectedContactInfoList;

    public ForwardMessageDialog(Context context) {
        super(context);
        this.context = context;
        selectedContactInfoList = new ArrayList<>();
    }

    public ForwardMessageDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        selectedContactInfoList = new ArrayList<>();
    }

    public ForwardMessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        selectedContactInfoList = new ArrayList<>();
    }

    private Bitmap getBitmap() {
        return bitmap;
    }

    private int getDefaultPortraitIcon() {
        return defaultPortraitIcon;
    }

    private int getLayoutRes() {
        return layoutRes;
    }

    private String getName() {
        return name;
    }

    private String getPortraitUri() {
        return portraitUri;
    }

    private String getTitle() {
        return title;
    }

    public OnPromptButtonClickedListener getButtonClickedListener() {
        return buttonClickedListener;
    }

    public int getDepartStringRes() {
        return departStringRes;
    }

    public List<SelectedContactInfo> getSelectedContactInfoList() {
        return selectedContactInfoList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With layoutRes left at 0, nothing is inflated and no content view or window size is set.
        if (getLayoutRes() != 0) {

            View view = inflater.inflate(layoutRes, null);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            TextView tvName = (TextView) view.findViewById(R.id.tv_selected_name);
            asyncImageView = (AsyncImageView) view.findViewById(R.id.aiv_portrait);
            TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
            TextView tvSend = (TextView) view.findViewById(R.id.tv_send);
            TextView tvDepartName = (TextView) view.findViewById(R.id.rce_depart_icon);
            RelativeLayout rlSelectedForwardContactContainer = (RelativeLayout) view.findViewById(R.id.rl_selected_forward_contact_container);
            HorizontalScrollView hsvContainer = (HorizontalScrollView) view.findViewById(R.id.hsv_container);
            hsvContainer.setHorizontalScrollBarEnabled(false);
            LinearLayout contactPortraitContainer = (LinearLayout) view.findViewById(R.id.ll_selected_forward_contact_container);
            // With at least one contact, the avatar strip is shown and the single-target block is
            // hidden. The empty case does the reverse.
            if (selectedContactInfoList.size() > 0) {
                hsvContainer.setVisibility(View.VISIBLE);
                rlSelectedForwardContactContainer.setVisibility(View.GONE);
                for (SelectedContactInfo selectedContactInfo : selectedContactInfoList) {
                    // Inflated against the container, so its layout parameters fit that
                    // LinearLayout, but it is not attached (false). The explicit addView below
                    // attaches it.
                    AsyncImageView portraitImageView = (AsyncImageView) LayoutInflater.from(context).inflate(R.layout.rce_dialog_forward_selected_contact_portrait, contactPortraitContainer, false);
                    hsvContainer.setVisibility(View.VISIBLE);
                    // With an empty URL the avatar is generated from name and id; otherwise the
                    // URL is loaded with the default portrait drawable as fallback.
                    if (TextUtils.isEmpty(selectedContactInfo.getPortraitUrl())) {
                        String selectedDefaultPortrait = DefaultPortraitGenerate.generateDefaultAvatar(selectedContactInfo.getName(), selectedContactInfo.getId());
                        portraitImageView.setAvatar(Uri.parse(selectedDefaultPortrait));
                    } else {
                        portraitImageView.setAvatar(selectedContactInfo.getPortraitUrl(), R.drawable.rce_default_portrait);
                    }
                    contactPortraitContainer.addView(portraitImageView);
                }
            } else {
                hsvContainer.setVisibility(View.GONE);
                rlSelectedForwardContactContainer.setVisibility(View.VISIBLE);
            }

            tvTitle.setText(getTitle());
            tvName.setText(getName());

            // Only a positive resource id counts as set. Any other value hides the label.
            if (getDepartStringRes() > 0) {
                tvDepartName.setVisibility(View.VISIBLE);
                tvDepartName.setText(getDepartStringRes());
            } else {
                tvDepartName.setVisibility(View.GONE);
            }

            // A bitmap set before onCreate is applied after the URL avatar, so it replaces it.
            asyncImageView.setAvatar(getPortraitUri(), getDefaultPortraitIcon());
            if (getBitmap() != null) {
                asyncImageView.setImageBitmap(getBitmap());

            }
            // The negative callback is optional; the dialog closes either way.
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonClickedListener != null) {
                        buttonClickedListener.onNegativeButtonClicked();
                    }
                    dismiss();
                }
            });

            // The positive callback runs first when a listener is set, and the dialog closes in
            // every case.
            tvSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonClickedListener != null) {
                        buttonClickedListener.onPositiveButtonClicked();
                        dismiss();
                    }
                    dismiss();
                }
            });

            setContentView(view);

            // The width is the display width minus twice the margin. The cast truncates the
            // dimension before it is doubled. For example, on a 1080 px display with a 60.5 px
            // dimension: (int) 60.5 = 60, times 2 is 120, so the width is 960. The height wraps
            // the content.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            params.width = windowManager.getDefaultDisplay().getWidth() -
                    (int) context.getResources().getDimension(R.dimen.rce_dimen_size_40) * 2;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

    /**
     * asyncImageView is assigned only in onCreate, and only when a layout resource is set. Until
     * then the bitmap is just stored.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // before onCreate the bitmap is applied there
        if (asyncImageView != null) {
            asyncImageView.setImageBitmap(bitmap);
        }
    }

    public void setButtonClickedListener(OnPromptButtonClickedListener buttonClickedListener) {
        this.buttonClickedListener = buttonClickedListener;
    }

    public void setDefaultPortraitIcon(int defaultPortraitIcon) {
        this.defaultPortraitIcon = defaultPortraitIcon;
    }

    public void setDepartStringRes(int departStringRes) {
        this.departStringRes = departStringRes;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }

    /**
     * onCreate reads this list only once, so it must be set before the dialog is first shown. The
     * caller's list is kept by reference.
     */
    public void setSelectedContactInfoList(List<SelectedContactInfo> selectedContactInfoList) {
        this.selectedContactInfoList = selectedContactInfoList;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The Send button calls onPositiveButtonClicked and the Cancel button calls
     * onNegativeButtonClicked. Each is followed by dismissal of the dialog.
     */
    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
