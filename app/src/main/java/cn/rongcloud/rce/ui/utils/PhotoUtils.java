/*
 * Lets the user pick or photograph an image, sends it through the system crop activity into a
 * 600x600 JPEG, then writes a 150x150 JPEG thumbnail and hands both URIs to a listener. The host
 * activity must forward its onActivityResult to this object, which chooses the next step by
 * request code: a gallery pick or camera capture starts a crop, and a finished crop produces the
 * thumbnail. uploadFileUri is the state shared by these steps: buildUri creates it once and reuses
 * it, so the camera output, the crop output and the file checked after the crop are the same file
 * until clearCropFile or setUploadFileUri resets it. Static helpers also read EXIF orientation and
 * decode rotated bitmaps.
 */
package cn.rongcloud.rce.ui.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rce.R;

import io.rong.imkit.utilities.RongUtils;
import io.rong.message.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Description: 启动 Intent 选择图片对应的结果
 */
public class PhotoUtils {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to pick the
     * next step.
     */
    public static final int INTENT_CROP = 2;
    public static final int INTENT_TAKE = 3;
    public static final int INTENT_SELECT = 4;

    private final String tag = PhotoUtils.class.getSimpleName();

    /**
     * A non-empty uploadName becomes the base file name; otherwise targetId is hashed together
     * with the current time.
     */
    private String uploadName, targetId;

    /**
     * Edge in pixels of the cropped image, also written into its file name.
     */
    private final int LARGE_PORTRAIT_SIZE = 600;
    private final int SMALL_PORTRAIT_SIZE = 150;
    private static int SMALL_PORTRAIT_MIN_SIZE = 60;
    /**
     * JPEG quality, on the 0 to 100 scale of Bitmap.compress, used for the thumbnail.
     */
    private static int COMPRESSED_QUALITY = 50;

    /**
     * Output file shared by camera capture and crop; buildUri creates it once and later calls
     * reuse it.
     */
    private Uri uploadFileUri;
    private Uri thumbUri;

    /**
     * When true, a gallery pick goes straight to the listener without cropping.
     */
    private boolean isPinSelect = false;

    private OnPhotoResultListener onPhotoResultListener;

    public PhotoUtils(OnPhotoResultListener onPhotoResultListener) {
        this.onPhotoResultListener = onPhotoResultListener;
    }

    private String buildThumbName(Activity mContext) {
        // With uploadName "avatar" the result is "avatar150X150.jpg"; when it is empty, the hash
        // is taken at call time, so the thumbnail name differs from the large file's name and a
        // null targetId is hashed as the text "null".
        String name = TextUtils.isEmpty(uploadName) ? RongUtils.md5(String.valueOf(System.currentTimeMillis()) + targetId) : uploadName;

        return name + "" + SMALL_PORTRAIT_SIZE + "X" + SMALL_PORTRAIT_SIZE + ".jpg";
    }

    private Uri buildUri(Activity mContext) {
        // The early return keeps the camera output, the crop input and the crop output on one
        // file.
        if (uploadFileUri != null) return uploadFileUri;
        String name = TextUtils.isEmpty(uploadName) ? RongUtils.md5(String.valueOf(System.currentTimeMillis()) + targetId) : uploadName;

        name = name + "" + LARGE_PORTRAIT_SIZE + "X" + LARGE_PORTRAIT_SIZE + ".jpg";

        // The file goes at the root of external storage when it is mounted, otherwise in the app
        // cache directory.
        if (checkSDCard()) {
            uploadFileUri = Uri.fromFile(Environment.getExternalStorageDirectory()).buildUpon().appendPath(name).build();
        } else {
            uploadFileUri = Uri.fromFile(mContext.getCacheDir()).buildUpon().appendPath(name).build();
        }

        return uploadFileUri;
    }

    public static boolean checkSDCard() {
        // Only the MEDIA_MOUNTED state counts, so read-only or removed storage falls back to the
        // cache directory.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Decodes a downscaled bitmap, compresses it to JPEG, writes it under the storage root or the
     * cache directory, and records the path in the thumbUri field. The method returns that field,
     * so when decoding gives null or an IOException occurs it returns whatever thumbUri held
     * before, possibly null.
     */
    private Uri compressThumbUri(Activity mContext, Uri uri) {
        Bitmap bitmap;

        try {
            bitmap = BitmapUtil.getThumbBitmap(mContext, uri, SMALL_PORTRAIT_SIZE, SMALL_PORTRAIT_MIN_SIZE);

            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSED_QUALITY, baos);

                byte[] bytes = baos.toByteArray();

                baos.close();

                // Local that shadows the field and holds only the target directory, not the file.
                Uri thumbUri;

                if (checkSDCard()) {
                    thumbUri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
                } else {
                    thumbUri = Uri.parse(mContext.getCacheDir().getPath());
                }

                String name = buildThumbName(mContext);

                File thumbFile = io.rong.common.FileUtils.byte2File(bytes, thumbUri.toString(), name);

                // Sets the field that the final return statement reads.
                this.thumbUri = Uri.parse(thumbFile.getPath());

                // Frees the pixel memory once the JPEG bytes have been copied out.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return thumbUri;
    }

    /**
     * Asks a crop activity for a 1:1, 600x600 JPEG written to buildUri's file rather than returned
     * in the intent. Returns true only when a handler exists and the launch does not throw;
     * callers treat false as a cancel.
     */
    private boolean corp(Activity mContext, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", LARGE_PORTRAIT_SIZE);
        intent.putExtra("outputY", LARGE_PORTRAIT_SIZE);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("output", buildUri(mContext));

        // Checking first turns a missing crop app into a false result instead of an exception.
        if (isIntentAvailable(mContext, intent)) {
            try {
                mContext.startActivityForResult(intent, INTENT_CROP);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Converts the EXIF orientation tag of the file behind uri into clockwise degrees; if the path
     * lookup or the EXIF read throws, it returns 0.
     */
    public static int getOrientation(Context context, Uri uri) {
        ExifInterface exif;
        int orientation = 0;

        try {
            String imagePath = FileUtils.getFilePathFromContentUri(uri, context.getContentResolver());

            exif = new ExifInterface(imagePath);

            int attr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (attr) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                // Flips involve no rotation, so they count as 0 degrees.
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                // Tag values not listed above, such as transpose and transverse, give 90.
                default:
                    orientation = 90;
                    break;
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return orientation;
    }

    /**
     * 获取旋转角度后的图片
     *
     * @param uri     图片路径
     */
    public static Bitmap getRotateBitmap(Uri uri, Context context) {
        // getDimension converts the dimension resource into pixels, and the cast truncates the
        // result.
        int width = (int) (context.getResources().getDimension(R.dimen.rce_dimen_size_60));
        int height = (int) (context.getResources().getDimension(R.dimen.rce_dimen_size_60));
        return getRotateBitmap(uri, context, width, height);
    }

    /**
     * 获取旋转角度后的图片
     *
     * @param uri     图片路径
     * @param width   宽度
     * @param height  高度
     */
    public static Bitmap getRotateBitmap(Uri uri, Context context, int width, int height) {
        String imagePath = FileUtils.getFilePathFromContentUri(uri, context.getContentResolver());
        Bitmap bitmap = FileUtils.decodeBitmapFromFile(imagePath, width, height);
        // The decoded pixels are not rotated, so the angle is read separately from EXIF and
        // applied through the matrix.
        int orientation = getOrientation(context, uri);
        Matrix matrix = new Matrix();
        Bitmap rotatedBitmap = null;
        matrix.setRotate(orientation);

        try {
            if (bitmap != null) {
                // The filter flag smooths the rotation; the result stays null when decoding gave
                // null or memory runs out.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return rotatedBitmap;
    }

    /**
     * Deletes the file and resets the matching field so buildUri makes a fresh file next time.
     * Fields are compared by reference, so one is cleared only when the caller passes the same Uri
     * object, for example the one from getUploadFileUri. Returns true only when the file existed
     * and was deleted.
     */
    public boolean clearCropFile(Uri fileUri) {
        if (fileUri != null) {
            File file = new File(fileUri.getPath());

            if (file.exists()) {
                boolean result = file.delete();

                if (result) {
                    Log.i(tag, "Cached crop file cleared.");
                } else {
                    Log.e(tag, "Failed to clear cached crop file.");
                }

                if (fileUri == uploadFileUri) {
                    uploadFileUri = null;
                } else if (fileUri == thumbUri) {
                    thumbUri = null;
                }

                return result;

            } else {
                Log.w(tag, "Trying to clear cached crop file but it does not exist.");

                if (fileUri == uploadFileUri) {
                    uploadFileUri = null;
                } else if (fileUri == thumbUri) {
                    thumbUri = null;
                }
            }
        }

        return false;
    }

    public OnPhotoResultListener getOnPhotoResultListener() {
        return onPhotoResultListener;
    }

    public Uri getUploadFileUri() {
        return uploadFileUri;
    }

    protected boolean isIntentAvailable(Activity mContext, Intent intent) {
        final PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity handles the intent under MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }

    public boolean isPinSelect() {
        return isPinSelect;
    }

    public void onActivityResult(Activity mContext, int requestCode, int resultCode, Intent data) {
        // Without a listener no result can be reported, so nothing is done.
        if (onPhotoResultListener == null) {
            Log.e(tag, "onPhotoResultListener is not null");
            return; // nothing todo
        }

        switch (requestCode) {
            case INTENT_SELECT: {
                if (isPinSelect()) {
                    if (data != null && data.getData() != null) {
                        // The picked URI goes first, with null as the cropped file; an empty
                        // result reports nothing, not a cancel.
                        onPhotoResultListener.onPhotoResult(data.getData(), null);
                    }
                } else {
                    // Short-circuit order: a missing result or a crop that could not start is
                    // reported as a cancel; otherwise the outcome arrives later under INTENT_CROP.
                    if (data == null || data.getData() == null || !corp(mContext, data.getData())) {
                        onPhotoResultListener.onPhotoCancel();
                    }
                }
            }
            break;
            case INTENT_TAKE: {
                // The camera wrote to the cached file from buildUri, so the check is whether that
                // file exists rather than resultCode; if it is missing, nothing is reported.
                File file = new File(buildUri(mContext).getPath());

                if (file.exists()) {//拍照 后 截图
                    if (!corp(mContext, buildUri(mContext))) {
                        onPhotoResultListener.onPhotoCancel();
                    }
                }
            }
            break;
            case INTENT_CROP: {
                // Only a successful crop whose output file exists reaches the listener, with the
                // thumbnail URI first and the 600px file second.
                if (resultCode == Activity.RESULT_OK) {
                    if (uploadFileUri != null) {
                        File file = new File(uploadFileUri.getPath());

                        if (file.exists()) {
                            Uri uri = compressThumbUri(mContext, uploadFileUri);
                            onPhotoResultListener.onPhotoResult(uri, uploadFileUri);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * 从相册选择图片，结果在 onActivityResult 中处理
     */
    @SuppressLint("InlinedApi")
    public void selectPicture(Activity context) {
        try {
            Intent intent = new Intent("android.intent.action.PICK", null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            // With no gallery app nothing is launched and the listener is never called.
            if (isIntentAvailable(context, intent)) {
                context.startActivityForResult(intent, INTENT_SELECT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect for the large file only if set before buildUri first runs; thumbnail names
     * always read the current value.
     */
    public void setName(String newName) {
        this.uploadName = newName;
    }

    public void setOnPhotoResultListener(OnPhotoResultListener onPhotoResultListener) {
        this.onPhotoResultListener = onPhotoResultListener;
    }

    public void setPinSelect(boolean pinSelect) {
        isPinSelect = pinSelect;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setUploadFileUri(Uri uploadFileUri) {
        // A non-null value is returned unchanged by buildUri, redirecting both camera and crop
        // output.
        this.uploadFileUri = uploadFileUri;
    }

    public void takePicture(Activity context) {
        try {
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定存放拍摄照片的位置
            it.putExtra(MediaStore.EXTRA_OUTPUT, buildUri(context));

            if (isIntentAvailable(context, it)) {
                context.startActivityForResult(it, INTENT_TAKE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPhotoResult gets the thumbnail URI, or the picked URI in pin mode, first, and the cropped
     * file or null second.
     */
    public interface OnPhotoResultListener {
        void onPhotoResult(Uri direct, Uri data);

        void onPhotoCancel();
    }
}
