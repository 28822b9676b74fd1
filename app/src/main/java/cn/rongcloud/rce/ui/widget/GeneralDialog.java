/*
 * A confirmation dialog with a fixed custom layout, built from a message plus optional positive
 * and negative button labels. Constructors only store the strings; the views are looked up and
 * filled in onCreate, when the dialog is first created. The positive and negative callbacks are
 * held in fields and read at click time, so they can be set before or after show(). Each button
 * runs its callback, if any, and then dismisses the dialog.
 */
package cn.rongcloud.rce.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.R;

public class GeneralDialog extends AlertDialog{

    private Context context;
    private String dialogContent;
    private String positiveText;
    private String negativeText;
    private TextView tvContent;
    private TextView tvPositive;
    private TextView tvNegative;

    public GeneralDialog(Context context, String dialogContent) {
        super(context);
        this.context = context;
        this.dialogContent = dialogContent;
    }

    /**
     * Chains to the two-argument constructor, which stores the context and message, then adds the
     * positive label.
     */
    public GeneralDialog(Context context, String dialogContent, String positiveText) {
        this(context, dialogContent);
        this.positiveText = positiveText;

    }

    /**
     * Builds on the three-argument constructor, so all three strings end up set.
     */
    public GeneralDialog(Context context, String dialogContent, String positiveText, String negativeText) {
        this(context, dialogContent, positiveText);
        this.negativeText = negativeText;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_general_dialog);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvPositive = (TextView) findViewById(R.id.tv_positive);
        tvNegative = (TextView) findViewById(R.id.tv_negative);
        // Null or empty strings leave the layout's own text in place. A dialog built with only a
        // message therefore keeps the layout's default button labels.
        if (!TextUtils.isEmpty(dialogContent)) {
            tvContent.setText(dialogContent);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            tvPositive.setText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            tvNegative.setText(negativeText);
        }
        // Dismissal runs after the callback and happens even with no listener set, so either
        // button always closes the dialog.
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveClickListener != null) {
                    positiveClickListener.onPositiveClick();
                }
                dismiss();
            }
        });
        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeClickListener != null) {
                    negativeClickListener.onNegativeClick();
                }
                dismiss();
            }
        });

    }

    /**
     * Both listeners may stay null. The click handlers check them, so leaving one unset just
     * closes the dialog.
     */
    private OnNegativeClickListener negativeClickListener;
    private OnPositiveClickListener positiveClickListener;

    public void setNegativeClickListener(OnNegativeClickListener listener) {
        this.negativeClickListener = listener;
    }

    public void setPositiveClickListener(OnPositiveClickListener listener) {
        this.positiveClickListener = listener;
    }

    public interface OnPositiveClickListener{
        void onPositiveClick();
    }

    public interface OnNegativeClickListener {

        void onNegativeClick();
    }

}
