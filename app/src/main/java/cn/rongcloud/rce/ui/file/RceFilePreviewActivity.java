/*
 * Reuses the library's file preview screen and restyles it. After the parent builds its layout,
 * the cancel button gets a different icon and size, and the download progress bar is stretched
 * across its row. The action bar is replaced with one that shows the file name and a back button
 * that closes the screen.
 */
package cn.rongcloud.rce.ui.file;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rongcloud.rce.R;

import io.rong.imkit.activity.FilePreviewActivity;

/**
 * RceFilePreviewActivity 类说明：<br>
 * 文件预览
 */
public class RceFilePreviewActivity extends FilePreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the inherited layout exists before its views are looked up by id.
        super.onCreate(savedInstanceState);

        ImageView mCancelBtn = (ImageView) findViewById(R.id.rc_btn_cancel);
        mCancelBtn.setImageResource(R.drawable.rce_file_download_cancel);
        // Dimension resources come back as pixel floats and are truncated to int for the layout
        // params.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) getResources()
				.getDimension(R.dimen.rce_dimen_size_19), (int) getResources()
				.getDimension(R.dimen.rce_dimen_size_19));
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int) getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int) getResources().getDimension(R.dimen.rce_dimen_size_14),
                (int) getResources().getDimension(R.dimen.rce_dimen_size_0));

        mCancelBtn.setLayoutParams(layoutParams);

        ProgressBar mDownloadPrg = (ProgressBar) findViewById(R.id.rc_ac_pb_download_progress);
        // A MATCH_PARENT width with weight 1 lets the bar take the remaining width of its row, and
        // its height is a fixed 8 pixels.
        LinearLayout.LayoutParams prgParams = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, 8);

        prgParams.setMargins((int) getResources().getDimension(R.dimen.rce_dimen_size_14),
                (int) getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int) getResources().getDimension(R.dimen.rce_dimen_size_0),
                (int) getResources().getDimension(R.dimen.rce_dimen_size_0));
        prgParams.gravity = Gravity.CENTER_VERTICAL;
        prgParams.weight = 1;

        mDownloadPrg.setLayoutParams(prgParams);
    }

    @Override
    protected void onCreateActionbar(FilePreviewActivity.ActionBar actionBar) {

        View actionBarContainer = actionBar.setActionBar(R.layout.rce_action_bar_file_preview);
        TextView mTitle = (TextView) actionBarContainer.findViewById(R.id.tv_nav_title);

        // mFileMessage is inherited and may be null; in that case the title keeps whatever the
        // layout sets.
        if (mFileMessage != null) {
            mTitle.setText(mFileMessage.getName());
        }

        actionBarContainer.findViewById(R.id.imgbtn_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RceFilePreviewActivity.this.finish();
            }
        });
    }
}
