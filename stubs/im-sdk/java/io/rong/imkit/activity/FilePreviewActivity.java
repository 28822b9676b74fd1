// Stand-in for the IM SDK's UI kit file screen: the file's name and size; opens a file that is here, else downloads it first with a progress bar and a cancel button.
package io.rong.imkit.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.imkit.R;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.message.FileMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FilePreviewActivity extends Activity {
    /** The bar on top of the screen, which the subclass fills with its own layout. */
    public static class ActionBar {
        private final ViewGroup container;

        ActionBar(ViewGroup container) {
            this.container = container;
        }

        public View setActionBar(int layoutId) {
            container.removeAllViews();
            return LayoutInflater.from(container.getContext()).inflate(layoutId, container, true);
        }
    }

    protected FileMessage mFileMessage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private ProgressBar progressBar;
    private View progressRow;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_ac_file_preview);
        mFileMessage = getIntent().getParcelableExtra("FileMessage");
        onCreateActionbar(new ActionBar((ViewGroup) findViewById(R.id.rc_ac_action_bar)));
        progressBar = findViewById(R.id.rc_ac_pb_download_progress);
        progressRow = findViewById(R.id.rc_ac_download_row);
        button = findViewById(R.id.rc_ac_btn_download_button);
        findViewById(R.id.rc_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
            }
        });
        if (mFileMessage == null) {
            button.setEnabled(false);
            return;
        }
        ((TextView) findViewById(R.id.rc_ac_tv_file_name)).setText(mFileMessage.getName());
        ((TextView) findViewById(R.id.rc_ac_tv_file_size)).setText(Formatter.formatFileSize(this, mFileMessage.getSize()));
        if (mFileMessage.getName() != null) {
            findViewById(R.id.rc_ac_iv_file_type_image).setBackgroundResource(FileTypeUtils.fileTypeImageId(mFileMessage.getName()));
        }
        button.setText(localFile() != null ? R.string.rc_ac_file_open : R.string.rc_ac_file_download);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localFile() != null) {
                    open(localFile());
                } else {
                    download();
                }
            }
        });
    }

    protected void onCreateActionbar(ActionBar actionBar) {
        TextView title = actionBar.setActionBar(R.layout.rc_ac_file_preview_title).findViewById(R.id.rc_ac_title);
        if (mFileMessage != null) {
            title.setText(mFileMessage.getName());
        }
    }

    private Uri localFile() {
        Uri local = mFileMessage.getLocalPath();
        if (local != null && "file".equals(local.getScheme()) && !new File(local.getPath()).exists()) {
            return null;
        }
        return local;
    }

    private void open(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mFileMessage.getType() == null ? "*/*" : mFileMessage.getType())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.rc_ac_file_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** Downloads into the app's cache; the message then points at the copy. */
    private void download() {
        final Uri url = mFileMessage.getFileUrl() != null ? mFileMessage.getFileUrl() : mFileMessage.getMediaUrl();
        if (url == null) {
            Toast.makeText(this, R.string.rc_ac_file_download_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        cancelled = false;
        button.setEnabled(false);
        progressRow.setVisibility(View.VISIBLE);
        final File target = new File(getCacheDir(), System.currentTimeMillis() + "_" + new File(String.valueOf(mFileMessage.getName())).getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    // This stub fetches the file itself with HttpURLConnection into the cache
                    // directory, whereas the kit leaves the download to the SDK's media download
                    // call.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : mFileMessage.getSize();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        long read = 0;
                        for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            read += n;
                            final int percent = total > 0 ? (int) (read * 100 / total) : 0;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(percent);
                                }
                            });
                        }
                    }
                    done = !cancelled;
                } catch (Exception e) {
                    done = false;
                }
                final boolean ok = done;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressRow.setVisibility(View.GONE);
                        button.setEnabled(true);
                        if (ok) {
                            mFileMessage.setLocalPath(Uri.fromFile(target));
                            button.setText(R.string.rc_ac_file_open);
                        } else {
                            target.delete();
                            if (!cancelled) {
                                Toast.makeText(FilePreviewActivity.this, R.string.rc_ac_file_download_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }).start();
    }
}
