/*
 * Lets the user pick a new portrait by camera or gallery, uploads it and reports the result to one
 * listener. The constructor builds a PhotoUtils whose result callback drives the uploads, while
 * showPhotoDialog offers the two sources and checks permission before handing the Activity to
 * PhotoUtils. On a result the large image is uploaded first, then the thumbnail, and the listener
 * receives both returned URIs, with an empty string when the thumbnail is missing or fails. The
 * Context given to the constructor must be an Activity, because the dialog handlers cast it.
 */
package cn.rongcloud.rce.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.ui.widget.BottomMenuDialog;

import io.rong.imkit.utilities.PermissionCheckUtil;

import java.io.File;

public class UploadPortraitUtil {
    private Context context;
    private BottomMenuDialog dialog;
    /**
     * May stay null; every callback checks it before use.
     */
    private onUploadPortraitListener uploadPortraitListener;
    private PhotoUtils photoUtils;

    public UploadPortraitUtil(Context context) {
        this.context = context;
        setPortraitChangeListener();
    }

    private void setPortraitChangeListener() {
        photoUtils = new PhotoUtils(new PhotoUtils.OnPhotoResultListener() {
            @Override
            public void onPhotoResult(final Uri thumbUrl, final Uri largeUrl) {
                // Without a usable large image path nothing is uploaded and the listener gets
                // ARGUMENT_ERROR; the crop files are not cleared on this path.
                if (largeUrl != null && !TextUtils.isEmpty(largeUrl.getPath())) {
                    File largeFile = new File(largeUrl.getPath());
                    ThemeTask.getInstance().uploadFile(largeFile, new SimpleResultCallback<String>() {
                        @Override
                        public void onSuccessOnUiThread(final String largePortraitUri) {
                            // The thumbnail upload starts only after the large upload succeeds, so
                            // on this path the listener gets the large URI together with the
                            // thumbnail URI or an empty string.
                            if (null != thumbUrl && !TextUtils.isEmpty(thumbUrl.getPath())) {
                                File thumbFile = new File(thumbUrl.getPath());
                                ThemeTask.getInstance().uploadFile(thumbFile, new SimpleResultCallback<String>() {
                                    @Override
                                    public void onSuccessOnUiThread(String portraitUri) {
                                        if (null != uploadPortraitListener) {
                                            uploadPortraitListener.onUploadSuccess(portraitUri, largePortraitUri);
                                        }
                                        photoUtils.clearCropFile(thumbUrl);
                                    }

                                    @Override
                                    public void onFailOnUiThread(RceErrorCode e) {
                                        if (null != uploadPortraitListener) {
                                            // A failed thumbnail upload is still reported through
                                            // onUploadSuccess, with an empty thumbnail URI.
                                            uploadPortraitListener.onUploadSuccess("", largePortraitUri);
                                        }
                                        photoUtils.clearCropFile(thumbUrl);
                                    }
                                });
                            } else {
                                if (null != uploadPortraitListener) {
                                    uploadPortraitListener.onUploadSuccess("", largePortraitUri);
                                }
                            }

                            // Runs as soon as the thumbnail upload is started, not after it
                            // finishes; the thumbnail file is cleared in its own callbacks.
                            photoUtils.clearCropFile(largeUrl);
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode e) {
                            // Both files are cleared here because no thumbnail upload follows a
                            // failed large upload.
                            super.onFailOnUiThread(e);
                            if (null != uploadPortraitListener) {
                                uploadPortraitListener.onUploadFailed(e);
                            }
                            photoUtils.clearCropFile(largeUrl);
                            photoUtils.clearCropFile(thumbUrl);
                        }
                    });
                } else {
                    if (null != uploadPortraitListener) {
                        uploadPortraitListener.onUploadFailed(RceErrorCode.ARGUMENT_ERROR);
                    }
                }
            }

            @Override
            public void onPhotoCancel() {

            }
        });
    }

    public PhotoUtils getPhotoUtils() {
        return photoUtils;
    }

    public Uri getUploadFileUri() {
        return getPhotoUtils().getUploadFileUri();
    }

    public void setUploadFileUri(Uri uri) {
        getPhotoUtils().setUploadFileUri(uri);
    }

    public void setUploadPortraitListener(onUploadPortraitListener uploadPortraitListener) {
        this.uploadPortraitListener = uploadPortraitListener;
    }

    /**
     * Any dialog still showing is dismissed before a new one replaces it.
     */
    public void showPhotoDialog() {
        if (dialog!= null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = new BottomMenuDialog(context);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!= null && dialog.isShowing()){
                    dialog.dismiss();
                }
                String[] permissions = {Manifest.permission.CAMERA};
                // The camera opens only when requestPermissions returns true; otherwise this click
                // does nothing more.
                if (PermissionCheckUtil.requestPermissions((Activity) context, permissions))
                    photoUtils.takePicture((Activity) context);
            }
        });
        dialog.setMiddleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!= null && dialog.isShowing()){
                    dialog.dismiss();
                }
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                // The gallery opens only when requestPermissions returns true for read access to
                // storage.
                if (PermissionCheckUtil.requestPermissions((Activity) context, permissions))
                    photoUtils.selectPicture((Activity) context);
            }
        });
        dialog.show();
    }

    /**
     * onUploadSuccess receives the thumbnail URI first and the large URI second.
     */
    public interface onUploadPortraitListener {

        void onUploadSuccess(String portraitUri, String largePortraitUri);

        void onUploadFailed(RceErrorCode e);
    }
}
