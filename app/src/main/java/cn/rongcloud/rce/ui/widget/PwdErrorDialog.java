package cn.rongcloud.rce.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.R;

/**
 * Told after a wrong password or a locked account: the reason as title, a left button whose
 * text the caller sets (try again / got it) and a right button that leads to the password reset.
 * Each button closes the dialog and tells the listener.
 */
public class PwdErrorDialog extends AlertDialog {
    private String title;
    private String leftTip;
    private OnButtonClickedListener listener;

    public PwdErrorDialog(Context context) {
        super(context);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLeftTip(String leftTip) {
        this.leftTip = leftTip;
    }

    public void setButtonClickedListener(OnButtonClickedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_pwd_error_start);
        ((TextView) findViewById(R.id.tv_pwd_error_title)).setText(title);
        TextView leftView = (TextView) findViewById(R.id.tv_pwd_error_left);
        leftView.setText(leftTip);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onNegativeButtonClicked();
                }
            }
        });
        findViewById(R.id.tv_pwd_error_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onPositiveButtonClicked();
                }
            }
        });
    }

    public interface OnButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }
}
