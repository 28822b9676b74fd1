/*
 * Holds the texts given to a factory and lets the caller add a listener, set a confirm color or
 * hide cancel, and all of this is applied when onCreate builds the content view. Both buttons
 * close the dialog first and then call the matching listener method.
 */
package cn.rongcloud.rce.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.R;

/**
 * A question with a cancel and a confirm button. Either button closes the dialog and tells the
 * listener; an empty title hides the title line.
 */
public class PromptDialog extends AlertDialog {
    private final String title;
    private final String message;
    private final String positiveText;
    private OnPromptButtonClickedListener listener;
    /**
     * Read only in onCreate, so disableCancel and setPositiveTextColor take effect only if called
     * before the dialog is first shown.
     */
    private boolean cancelShown = true;
    /**
     * Null means the layout's own color is kept.
     */
    private Integer positiveTextColor;

    private PromptDialog(Context context, String title, String message, String positiveText) {
        super(context);
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
    }

    /**
     * With no title the title line is hidden, and with no confirm text the layout's own label
     * stays.
     */
    public static PromptDialog newInstance(Context context, String message) {
        return new PromptDialog(context, null, message, null);
    }

    public static PromptDialog newInstance(Context context, String title, String message) {
        return new PromptDialog(context, title, message, null);
    }

    public static PromptDialog newInstance(Context context, String title, String message, String positiveText) {
        return new PromptDialog(context, title, message, positiveText);
    }

    public PromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.listener = listener;
        return this;
    }

    /** Leaves only the confirm button. */
    public void disableCancel() {
        cancelShown = false;
    }

    public void setPositiveTextColor(int color) {
        positiveTextColor = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_prompt_start);
        TextView titleView = (TextView) findViewById(R.id.tv_prompt_title);
        TextView messageView = (TextView) findViewById(R.id.tv_prompt_message);
        TextView positiveView = (TextView) findViewById(R.id.tv_prompt_positive);
        TextView negativeView = (TextView) findViewById(R.id.tv_prompt_negative);
        // TextUtils.isEmpty treats both null and "" as no title.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        messageView.setText(message);
        if (!TextUtils.isEmpty(positiveText)) {
            positiveView.setText(positiveText);
        }
        if (positiveTextColor != null) {
            positiveView.setTextColor(positiveTextColor);
        }
        // Only the cancel button's visibility changes; its click handler is still attached below.
        negativeView.setVisibility(cancelShown ? View.VISIBLE : View.GONE);
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the listener runs, and with no listener the
                // click just closes it.
                dismiss();
                if (listener != null) {
                    listener.onPositiveButtonClicked();
                }
            }
        });
        negativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onNegativeButtonClicked();
                }
            }
        });
    }

    /**
     * Each button calls exactly one of these methods, while cancelling by back or an outside touch
     * calls neither.
     */
    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
