/*
 * Shows a bottom-anchored menu of three rows. The two action rows get whatever click listeners the
 * setters stored, and the cancel row only closes the dialog.
 */
package cn.rongcloud.rce.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import cn.rongcloud.rce.R;

/**
 * A menu at the bottom of the screen for picking a picture: take a photo (confirm), choose from
 * the album (middle) or cancel.
 */
public class BottomMenuDialog extends Dialog {
    /**
     * Read once in onCreate, so it must be set before the dialog is first shown; a null leaves the
     * row without a click handler. The action rows do not close the dialog themselves.
     */
    private View.OnClickListener confirmListener;
    private View.OnClickListener middleListener;

    public BottomMenuDialog(Context context) {
        super(context);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public void setMiddleListener(View.OnClickListener listener) {
        this.middleListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_bottom_menu_start);
        getWindow().setGravity(Gravity.BOTTOM);
        findViewById(R.id.tv_bottom_menu_confirm).setOnClickListener(confirmListener);
        findViewById(R.id.tv_bottom_menu_middle).setOnClickListener(middleListener);
        findViewById(R.id.tv_bottom_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
