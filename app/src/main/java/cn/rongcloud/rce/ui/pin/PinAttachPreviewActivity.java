/*
 * Drives one button through two roles: while the file is absent a click downloads it, and once a
 * local copy exists a click opens it. The local path is fixed in onCreate from the download folder
 * and the attachment's name. Both the startup check and each click test that path, so a file
 * downloaded earlier is shown at once.
 */
package cn.rongcloud.rce.ui.pin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinResultCallBack;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.lib.utils.Utils;
import cn.rongcloud.rce.ui.utils.FileUtils;
import cn.rongcloud.rce.ui.utils.PhotoUtils;

/**
 * One PIN attachment: downloads it into the attachment folder, then shows a picture or opens any
 * other file with the app that takes its type.
 */
public class PinAttachPreviewActivity extends BaseActivity {
    private PinAttachmentInfo attachment;
    private File localFile;
    private ImageView imageView;
    private Button openButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_pin_attach_preview);
        // The extra is required; without it the getName call below throws a NullPointerException.
        attachment = getIntent().getParcelableExtra(PinConstant.PIN_ATTACH_INFO);
        imageView = (ImageView) findViewById(R.id.iv_pin_attach_preview);
        openButton = (Button) findViewById(R.id.btn_pin_attach_open);
        ((TextView) findViewById(R.id.tv_pin_attach_name)).setText(attachment.getName());
        ((TextView) findViewById(R.id.tv_pin_attach_size)).setText(Formatter.formatFileSize(this, attachment.getSize()));
        // Attachments with the same name map to the same local file, so an existing file of that
        // name counts as already downloaded.
        localFile = new File(Utils.getAttachDownloadDir(this), attachment.getName());
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localFile.exists()) {
                    open();
                } else {
                    download();
                }
            }
        });
        if (localFile.exists()) {
            showDownloaded();
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_pin_attachment);
    }

    private void download() {
        // The button is disabled during the download so repeated taps cannot start parallel
        // downloads; both callbacks enable it again.
        openButton.setEnabled(false);
        ThemeTask.getInstance().downloadFile(attachment.getAttachUrl(), attachment.getName(), new PinResultCallBack() {
            @Override
            public void onSuccessOnUiThread() {
                openButton.setEnabled(true);
                // showDownloaded reads localFile, so this relies on the download writing to the
                // path built in onCreate.
                showDownloaded();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                openButton.setEnabled(true);
                Toast.makeText(PinAttachPreviewActivity.this, R.string.rce_pin_get_attachment_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showDownloaded() {
        if (FileUtils.isImageFile(attachment.getName())) {
            // turned upright and scaled to the screen, as the detail screen's zoom shows it
            imageView.setImageBitmap(PhotoUtils.getRotateBitmap(Uri.fromFile(localFile), this,
                    getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
            imageView.setVisibility(View.VISIBLE);
            // For a picture the button is hidden, so open is never reached for image files.
            openButton.setVisibility(View.GONE);
        } else {
            // Other types keep the button, now labelled to open, and the next click goes to open
            // because the file exists.
            openButton.setText(R.string.rce_pin_attach_open);
        }
    }

    private void open() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(localFile), FileUtils.getMimeTypeByFileType(attachment.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser, titled with the file name, lets the user pick a viewer; the MIME type is
        // derived from the file name.
        startActivity(Intent.createChooser(intent, attachment.getName()));
    }
}
