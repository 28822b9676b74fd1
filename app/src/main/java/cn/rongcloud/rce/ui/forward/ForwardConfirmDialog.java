/*
 * Shows a confirmation dialog before forwarding. It shows either a strip of recipient avatars or a
 * single recipient with portrait, title and names. Callers set the layout, title, names, portrait
 * and selected contacts through the setters before the dialog is shown, because onCreate reads
 * them once while building the view. onCreate inflates layoutRes and chooses the avatar strip or
 * the single-recipient block depending on whether selectedContacts is empty. It then wires the
 * cancel and send buttons to the ConfirmListener and sizes the window to the screen width minus a
 * margin on each side.
 */
package cn.rongcloud.rce.ui.forward;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class ForwardConfirmDialog extends AlertDialog {

    private int layoutRes;
    private String portraitUrl;
    private String title;
    private List<SelectedContactInfo> selectedContacts;
    private String selectedNames;
    private Bitmap portraitBitmap;
    private int defaultPortraitRes;
    /**
     * When above zero, onCreate shows the rce_depart_icon tag view; zero or less hides it.
     */
    private int count = 0;
    private AsyncImageView portraitView;
    private Context context;
    /**
     * Optional; both buttons dismiss the dialog whether or not a listener is set.
     */
    private ForwardConfirmDialog.ConfirmListener listener;

    public interface ConfirmListener {
        void onCancel();

        void onSend();
    }

    public ForwardConfirmDialog(Context context) {
        super(context);
        this.context = context;
        this.selectedContacts = new ArrayList<>();
    }

    private int getLayoutRes() {
        return layoutRes;
    }

    private String getPortraitUrl() {
        return portraitUrl;
    }

    private String getTitle() {
        return title;
    }

    private String getSelectedNames() {
        return selectedNames;
    }

    private Bitmap getPortraitBitmap() {
        return portraitBitmap;
    }

    private int getDefaultPortraitRes() {
        return defaultPortraitRes;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Stores the bitmap and pushes it to the portrait view at once; portraitView is assigned only
     * in onCreate, so this is for use after the dialog has been created.
     */
    public void setPortraitBitmap(Bitmap portraitBitmap) {
        this.portraitBitmap = portraitBitmap;
        portraitView.setImageBitmap(portraitBitmap);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Replaces the default empty list; a non-empty list makes onCreate show the horizontal avatar
     * strip instead of the single-recipient block.
     */
    public void setSelectedContacts(List<SelectedContactInfo> selectedContacts) {
        this.selectedContacts = selectedContacts;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public void setDefaultPortraitRes(int defaultPortraitRes) {
        this.defaultPortraitRes = defaultPortraitRes;
    }

    public void setSelectedNames(String selectedNames) {
        this.selectedNames = selectedNames;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // With no layout set, the dialog is created with no content view, no button wiring and
        // none of the window sizing below.
        if (getLayoutRes() == 0) {
            return;
        }
        View contentView = inflater.inflate(getLayoutRes(), null);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
        TextView tvSelectedName = (TextView) contentView.findViewById(R.id.tv_selected_name);
        portraitView = (AsyncImageView) contentView.findViewById(R.id.aiv_portrait);
        TextView tvCancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        TextView tvSend = (TextView) contentView.findViewById(R.id.tv_send);
        TextView tvDepartIcon = (TextView) contentView.findViewById(R.id.rce_depart_icon);
        RelativeLayout rlContainer = (RelativeLayout) contentView.findViewById(R.id.rl_selected_forward_contact_container);
        HorizontalScrollView hsvContainer = (HorizontalScrollView) contentView.findViewById(R.id.hsv_container);
        hsvContainer.setHorizontalScrollBarEnabled(false);
        LinearLayout llContainer = (LinearLayout) contentView.findViewById(R.id.ll_selected_forward_contact_container);
        // One avatar view is added per contact. A stored portrait URL loads with the default
        // placeholder; otherwise a default avatar is generated from the name and user id. Inside
        // the loop the local portraitView shadows the field, so the field keeps pointing at the
        // single-recipient portrait.
        if (selectedContacts.size() > 0) {
            hsvContainer.setVisibility(View.VISIBLE);
            rlContainer.setVisibility(View.GONE);
            AsyncImageView portraitView;
            for (SelectedContactInfo selectedInfo : selectedContacts) {
                portraitView = (AsyncImageView) LayoutInflater.from(context).inflate(
                        R.layout.rce_dialog_forward_selected_contact_portrait, llContainer, false);
                hsvContainer.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(selectedInfo.getPortrait())) {
                    portraitView.setAvatar(Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(selectedInfo.getName(), selectedInfo.getUserId())));
                } else {
                    portraitView.setAvatar(selectedInfo.getPortrait(), R.drawable.rce_default_portrait);
                }
                llContainer.addView(portraitView);
            }
        } else {
            hsvContainer.setVisibility(View.GONE);
            rlContainer.setVisibility(View.VISIBLE);
        }
        tvTitle.setText(getTitle());
        tvSelectedName.setText(getSelectedNames());
        // A positive count makes the tag visible, and zero or less hides it.
        if (getCount() > 0) {
            tvDepartIcon.setVisibility(View.VISIBLE);
            tvDepartIcon.setText(getCount());
        } else
            tvDepartIcon.setVisibility(View.GONE);
        // The URL avatar is set first, and a stored bitmap, if any, then replaces it.
        portraitView.setAvatar(getPortraitUrl(), getDefaultPortraitRes());
        if (getPortraitBitmap() != null) {
            portraitView.setImageBitmap(getPortraitBitmap());
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

        // The listener's onSend runs before the dialog closes, so it sees the dialog still
        // showing.
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSend();
                    dismiss();
                }
                dismiss();
            }
        });
        setContentView(contentView);
        // Dialog spans the screen width minus a margin on each side.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int forwardDialogWidth = (int) context.getResources().getDimension(R.dimen.rce_dimen_size_40);
        // For example, a 1080 px wide screen with the dimension resolving to 120 px gives a 840 px
        // wide dialog; the height follows its content.
        params.width = screenWidth - forwardDialogWidth * 2;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}
