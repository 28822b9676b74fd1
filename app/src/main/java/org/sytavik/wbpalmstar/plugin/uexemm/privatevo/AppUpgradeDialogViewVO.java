/*
 * Groups the views of an upgrade dialog (root view, icon, title, message, progress indicator, a
 * layout and three buttons) so they can be passed around as one object. Each field is set once by
 * the constructor and only read afterwards, because the class has getters but no setters.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AppUpgradeDialogViewVO {

    private View dialogView;
    private RelativeLayout newAppRly;
    private ImageView ivIcon;
    private TextView tvTitle;
    private View progressBar;
    private TextView tvMsg;
    private Button leftBtn;
    private Button rightBtn;
    private Button centerBtn;

    /**
     * Arguments are stored exactly as passed, with no null checks. The progress bar is kept as a
     * plain View, so a caller that needs progress-specific methods has to cast it.
     */
    public AppUpgradeDialogViewVO(View dialogView, RelativeLayout newAppRly, ImageView ivIcon, TextView tvTitle, View progressBar, TextView tvMsg,
                                  Button leftBtn, Button rightBtn, Button centerBtn) {
        this.dialogView = dialogView;
        this.newAppRly = newAppRly;
        this.ivIcon = ivIcon;
        this.tvTitle = tvTitle;
        this.progressBar = progressBar;
        this.tvMsg = tvMsg;
        this.leftBtn = leftBtn;
        this.rightBtn = rightBtn;
        this.centerBtn = centerBtn;
    }

    public Button getCenterBtn() {
        return centerBtn;
    }

    public View getDialogView() {
        return dialogView;
    }

    public ImageView getIvIcon() {
        return ivIcon;
    }

    public Button getLeftBtn() {
        return leftBtn;
    }

    public RelativeLayout getNewAppRly() {
        return newAppRly;
    }

    public View getProgressBar() {
        return progressBar;
    }

    public Button getRightBtn() {
        return rightBtn;
    }

    public TextView getTvMsg() {
        return tvMsg;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

}
