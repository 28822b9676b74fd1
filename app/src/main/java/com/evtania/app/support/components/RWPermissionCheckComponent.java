/*
 * Component that, when installed with an Activity context, requests read and write external
 * storage permissions together if either is missing. It sends the result to two hook methods. The
 * request uses code 10, and onRequestPermissionsResult ignores any other code. The granted hook
 * runs only when every returned result is granted. Both hooks are empty here, so subclasses supply
 * the behaviour. Results reach this object only if something forwards the activity's permission
 * callback to it.
 */
package com.evtania.app.support.components;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class RWPermissionCheckComponent implements ActivityCompat.OnRequestPermissionsResultCallback, SupportComponent {

    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 10;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void install(ContextCallback callback) {
        Context context = callback.getContext();
        // Contexts that are not an Activity are skipped, because ActivityCompat.requestPermissions
        // needs an Activity.
        if (context != null && context instanceof Activity) {
            boolean write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            boolean read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (write || read) {
                ActivityCompat.requestPermissions(
                        (Activity) context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        }
    }

    @Override
    public void uninstall(ContextCallback callback) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // An empty results array, which Android returns when the request is cancelled, counts
            // as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                rwStoragePermissionGranted();
            } else {
                rwStoragePermissionDenied();
            }
        }
    }

    /**
     * Empty hook; override it to act once both storage permissions are granted.
     */
    public void rwStoragePermissionGranted() {
    }

    /**
     * Empty hook; override it to handle a denied or cancelled request.
     */
    public void rwStoragePermissionDenied() {
    }
}
