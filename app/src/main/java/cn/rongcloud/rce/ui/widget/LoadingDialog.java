package cn.rongcloud.rce.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.R;

/**
 * A spinning wait indicator with an optional line of text under it, shown over the screen while a
 * request runs. The setters return the dialog, so it can be built and shown in one chain.
 */
public class LoadingDialog {
    private final Dialog dialog;
    private final TextView detailView;

    private LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.rce_dialog_loading_start);
        dialog.setCancelable(false);
        detailView = (TextView) dialog.findViewById(R.id.tv_loading_detail);
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    public LoadingDialog setDetailLabel(String label) {
        updateDetailLabel(label);
        return this;
    }

    public void updateDetailLabel(String label) {
        detailView.setText(label);
        detailView.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    public LoadingDialog setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    public LoadingDialog show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
