/*
 * Builds a feedback form that gathers a text description, a product chosen from a server-supplied
 * list, up to four images, one hold-to-record audio clip and one video copied from the gallery.
 * onActivityCreated binds every view and listener, so none of the form works before it runs.
 * Picker results come back through onActivityResult and are kept in fields such as mSelectImages,
 * pickedImgurl, audurl and vmFilePath. Submit reads those fields, checks sizes and emptiness, and
 * posts everything through ItHttpUtil on a worker thread. The handler then reports the outcome on
 * the main thread: what 1 means success and what 0 means failure. Recording is split between
 * startRecording and stopRecording, and the "audio_name" preferences keep the last recording's
 * path for playback.
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.scal.portal.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.IT.adapter.SelectedImageAdapter;
import org.sytavik.wbpalmstar.engine.IT.model.Image;
import org.sytavik.wbpalmstar.engine.IT.utils.TDevice;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.SpaceGridItemDecoration;

public class ITbackFragment extends Fragment {

    /**
     * Request code sent with the microphone permission request in verifyAudioPermissions.
     */
    private static final int GET_RECODE_AUDIO = 1;
    /**
     * Request code for the combined read/write storage permission request made by selectImage.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final int REQUEST_CODE_CHOOSE = 23;
    private static String[] PERMISSION_AUDIO = {
            Manifest.permission.RECORD_AUDIO
    };

    private ImageView imgTv;
    private ImageView imgTv1;
    private ImageView imgselect;
    private ImageView soundTv;
    private ImageView videoTv;
    private ImageView start;
    private ImageView aclean;
    private ImageView vclean;
    private TextView address;
    private EditText txtTv;
    private EditText txtapp;
    private Button subutton;
    private MediaRecorder mRecorder;
    private File file;
    private Uri uri;
    private Spinner sp;
    private View view;
    private TextView tip;
    private Chronometer timer;

    private ProgressDialog dialog;

    /**
     * mFilePath is "" until the first recording; after setFileNameAndPath it holds the full path
     * of the newest recording file. Clear, play and submit cleanup all use it.
     */
    private String mFileName = "";
    private String mFilePath = "";
    /**
     * vmFilePath holds the full path of the copied video, or "" when there is none; submit sends a
     * video only when it is non-empty.
     */
    private String vmFileName = "";
    private String vmFilePath = "";
    /**
     * Wall-clock start of the running recording; stopRecording subtracts it from the current time
     * to decide between a kept and a too-short recording.
     */
    private long mStartingTimeMillis = 0;
    private long mElapsedMillis = 0;
    /**
     * timefirst is set only when a recording really starts. An ACTION_DOWN within 1500 ms of it is
     * rejected. timethen is set by a too-short stop and gates UP/CANCEL handling.
     */
    private long timefirst = 0;
    private long timethen = 0;
    private long timecanel = 0;
    /**
     * Rebuilt from mSelectImages on every submit; only its first four entries reach the imgurl
     * slots.
     */
    List<String> imgurls = new ArrayList<>();
    /**
     * The four image slots that are posted; submit resets all of them, so stale values never leak
     * into a later send.
     */
    private String imgurl1 = "";
    private String imgurl2 = "";
    private String imgurl3 = "";
    private String imgurl4 = "";
    /**
     * Path of the single image picked through imgselect; it is used only when the multi-select
     * list is empty.
     */
    private String pickedImgurl = "";

    /**
     * Path of the last recording that lasted over 1000 ms, or "" after aclean; submit size-checks
     * and sends it.
     */
    private String audurl = "";
    private String vidurl = "";
    /**
     * Text of the current spinner selection; submit turns the "其他产品" marker and the placeholder
     * into the value that is posted.
     */
    private String app = "";

    private static final int SELECT_IMAGE_REQUEST = 17;
    /**
     * This list is shared with SelectedImageAdapter and passed to SelectImageActivity. A picker
     * result replaces its contents in place.
     */
    private ArrayList<Image> mSelectImages = new ArrayList<>();
    private SelectedImageAdapter mAdapter;
    private RecyclerView mSelectedImageRv;

    /**
     * Columns are read by position: [0] is the file path, which is also the lookup key, then name,
     * date added, id, thumbnail marker and folder name.
     */
    private final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    private static final int REQUEST_RECORDER = 100;
    private String mTitle;
    /**
     * Stream of the video being copied in onActivityResult; vclean sets it back to null.
     */
    private InputStream inputStream = null;
    /**
     * Path read from the "IMG_URL" preferences; "" means no image was handed over.
     */
    private String url = "";
    /**
     * Backing list of the spinner adapter. Index 0 is always the placeholder, and server items are
     * appended after it.
     */
    private List<String> data = new ArrayList<>();

    private String[] toBeStored = {"请选择系统"};

    /**
     * The argument goes straight to getMimeTypeFromExtension, so a caller must pass a bare
     * extension such as "mp4"; an unknown extension gives null.
     */
    private String getMimeType(String url) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(url);
    }

    /**
     * Both storage permissions must be granted. If either is missing, both are requested and the
     * method returns without opening the picker, so the picker opens only on a later tap.
     */
    private void selectImage() {
        int readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(getActivity(), permissions, PERMISSION_REQUEST_CODE);
            return;
        }

        startActivity();
    }

    /**
     * Sends the current selection under "selected_images". The chosen list comes back in
     * onActivityResult under SELECT_IMAGE_REQUEST as "EXTRA_RESULT".
     */
    private void startActivity() {
        Intent intent = new Intent(getActivity(), SelectImageActivity.class);
        intent.putParcelableArrayListExtra("selected_images", mSelectImages);
        startActivityForResult(intent, SELECT_IMAGE_REQUEST);
    }

    /**
     * Does nothing when the microphone permission is already granted; otherwise it asks for it
     * with request code GET_RECODE_AUDIO.
     */
    public static void verifyAudioPermissions(Activity activity) {

        // Check if we have audio recording permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSION_AUDIO,
                    GET_RECODE_AUDIO
            );
        }
    }

    /**
     * The handler is created during field initialization, so it is bound to the looper of the
     * thread that builds the fragment. Messages sent with sendEmptyMessage reach handleMessage.
     * Runnables passed to post run directly on that thread and skip handleMessage; the app-list
     * loader and the deferred recorder stop rely on this.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        private int process;

        @Override
        public void handleMessage(Message msg) {
            // The progress dialog opened by submit is hidden first, whatever the outcome.
            dialog.hide();

            switch (msg.what) {

                case 1:
                    // Any exception while building or showing the result dialog is caught and
                    // dropped, so the screen stays as it is.
                    try {
                        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(getActivity());
                        alertDialog1.setTitle("反馈已提交");
                        alertDialog1.setMessage("工程师正在快马加鞭接单处理，您可以在意见反馈列表查看处理进度，谢谢！");
                        alertDialog1.setNegativeButton("返回",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Restarts ITFragmentActivity with "position" 1 and
                                        // finishes the current activity, so going back does not
                                        // return to the submitted form.
                                        Intent intent = new Intent(getActivity(), ITFragmentActivity.class);
                                        intent.putExtra("position", 1);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                    }
                                });
                        alertDialog1.show();
                    } catch (Exception e) {

                    }
                    break;
                case 0:
                    try {

                        // The failure dialog has an empty message and a back button without a
                        // listener, which only closes it; the attached files remain, so the user
                        // can submit again.
                        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(getActivity());
                        alertDialog1.setTitle("上传失败");
                        alertDialog1.setNegativeButton("返回",
                                null);
                        alertDialog1.setMessage("");
                        alertDialog1.show();
                    } catch (Exception e) {

                    }
                    break;

            }
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-empty "img_path" in the "IMG_URL" preferences preselects the image of that path
        // in MediaStore, if the gallery holds it. The value is then cleared so the image is added
        // only once.
        SharedPreferences preferences = getActivity().getSharedPreferences("IMG_URL", Context.MODE_PRIVATE);
        // The current url ("") is the default, so a missing key behaves like an empty one and
        // skips preselection.
        url = preferences.getString("img_path", url);
        if (!url.equals("")) {
            file = new File(url);
            uri = Uri.fromFile(file);

            // A null projection returns all columns, so every getColumnIndexOrThrow below finds
            // its column. Only the newest matching row is used.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    IMAGE_PROJECTION[0] + "=?", new String[]{url}, "date_added DESC");
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                long dateAdd = cursor.getLong(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[3]));
                String thumbPath = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[4]));
                String folderName = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[5]));

                Image image = new Image();
                image.setPath(path);
                image.setName(name);
                image.setDate(dateAdd);
                image.setId(id);
                image.setThumbPath(thumbPath);
                image.setFolderName(folderName);
                mSelectImages.add(image);
            }
            if (cursor != null) {
                cursor.close();
            }

            // commit writes synchronously, so the path is cleared before the rest of setup runs.
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("img_path", "");
            edit.commit();
        }

        // The app list is loaded off the main thread and appended to the spinner's data list, after its placeholder.
        // "其他产品" always goes last when the list is present, and choosing it reveals the free-text
        // product field.
        data.add("请选择系统");
        // The list request runs off the main thread. If the response does not parse, the
        // JSONException is printed and the spinner keeps only its placeholder.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ItHttpUtil itHttpUtil = new ItHttpUtil();
                String result = itHttpUtil.httpGet("/getAppList");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // When "data" holds JSON null, getString returns the text "null", which is
                    // checked here.
                    String data = jsonObject.getString("data");
                    if (!data.equals("null")) {
                        // Each array element is added through toString, so a non-string element
                        // shows up as its JSON text.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                        int length1 = jsonArray.length();
                        int length = jsonArray.length();
                        final List<String> items = new ArrayList<>();
                        for (int i = 0; i < length; i++) {
                            items.add(jsonArray.get(i).toString());
                        }
                        items.add("其他产品");
                        // The local "data" string hides the field, hence ITbackFragment.this.data.
                        // The list and its adapter are changed only on the main thread through the
                        // handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ITbackFragment.this.data.addAll(items);
                                ((ArrayAdapter<?>) sp.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    } else {
                        Log.d("1", "2");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Views are looked up through the activity, which works here because the fragment's
        // inflated view is already attached when onActivityCreated runs.
        txtTv = (EditText) getActivity().findViewById(R.id.txts);
        txtapp = (EditText) getActivity().findViewById(R.id.appname);
        txtTv.clearFocus();
        soundTv = (ImageView) getActivity().findViewById(R.id.img2);
        start = (ImageView) getActivity().findViewById(R.id.img3);
        videoTv = (ImageView) getActivity().findViewById(R.id.img4);
        subutton = (Button) getActivity().findViewById(R.id.submitButton);
        mSelectedImageRv = (RecyclerView) getActivity().findViewById(R.id.rv_selected_image);
        // The microphone permission is requested as soon as the screen is set up, before the first
        // press on the record button.
        verifyAudioPermissions(getActivity());
        imgTv = (ImageView) getActivity().findViewById(R.id.img1);
        imgTv1 = (ImageView) getActivity().findViewById(R.id.img12);
        imgselect = (ImageView) getActivity().findViewById(R.id.imgselect);
        address = (TextView) getActivity().findViewById(R.id.address);
        tip = (TextView) getActivity().findViewById(R.id.audtip);
        aclean = (ImageView) getActivity().findViewById(R.id.aclean);
        vclean = (ImageView) getActivity().findViewById(R.id.vclean);
        sp = (Spinner) getActivity().findViewById(R.id.spinnerId);
        // The adapter wraps the data list itself, so the later addAll and notifyDataSetChanged
        // show the loaded items without a new adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        view = getActivity().findViewById(R.id.linex);
        timer = (Chronometer) getActivity().findViewById(R.id.timer);
        // The container takes focus so that neither text field starts focused.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The dialog is shown while a submit runs and hidden in handleMessage.
        dialog = new ProgressDialog(getActivity());
        // 设置进度条风格，风格为环形，不显示进度
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置ProgressDialog 提示信息
        dialog.setMessage("正在提交");
        // Both branches store the selected text; only the visibility of the free-text product
        // field changes. The "其他产品" marker is swapped for the typed name at submit.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String strs = sp.getSelectedItem().toString();
                if (strs.equals("其他产品")) {
                    txtapp.setVisibility(View.VISIBLE);
                    app = strs;
                } else {
                    txtapp.setVisibility(View.GONE);
                    app = strs;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                String strs = sp.getSelectedItem().toString();
                app = strs;
            }
        });

        videoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 19 the intent is a generic video GET_CONTENT; otherwise it is a PICK
                // on the video media store. Either result comes back under request code 66.
                Intent intentFromGallery = new Intent();
                // 判断手机系统版本号
                if (Build.VERSION.SDK_INT < 19) {
                    intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                    intentFromGallery.setType("video/*"); // 查看类型
                } else {
                    intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intentFromGallery.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                }
                startActivityForResult(intentFromGallery,    // 切记requestCode不能为负值
                        66);
            }
        });
        // Clearing audurl stops submit from sending audio. Deleting the file and blanking
        // "audio_path" makes the play button report that nothing is recorded. The file step runs
        // only once a recording path exists.
        aclean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audurl = "";
                tip.setVisibility(View.VISIBLE);
                timer.setVisibility(View.GONE);
                start.setVisibility(View.GONE);
                if (!mFilePath.equals("")) {
                    File file = new File(mFilePath);
                    if (file != null) {
                        if (file.exists()) {
                            if (file.isFile())
                                file.delete();
                        }
                    }
                    SharedPreferences audios = getActivity().getSharedPreferences("audio_name", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = audios.edit();
                    edit.putString("audio_path", "");
                    edit.apply();
                }
            }
        });
        // Only the video reference and the size label are dropped. The copied file stays on disk
        // until the next pick deletes and rewrites it.
        vclean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputStream = null;
                vmFilePath = "";
                address.setText("");
            }
        });
        subutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgurls.clear();
                for (int i = 0; i < mSelectImages.size(); i++) {
                    String path = mSelectImages.get(i).getPath();
                    imgurls.add(path);
                }
                // Only the first four selected images are sent. Each of the four slots is reset to
                // "" when there is no image for it; the first falls back to the single gallery pick.
                if (imgurls.size() > 0) {
                    imgurl1 = imgurls.get(0);
                } else {
                    imgurl1 = pickedImgurl;
                }
                if (imgurls.size() > 1) {
                    imgurl2 = imgurls.get(1);
                } else {
                    imgurl2 = "";
                }
                if (imgurls.size() > 2) {
                    imgurl3 = imgurls.get(2);
                } else {
                    imgurl3 = "";
                }
                if (imgurls.size() > 3) {
                    imgurl4 = imgurls.get(3);
                } else {
                    imgurl4 = "";
                }

                // Sizes are whole KB, because integer division truncates. A path whose file is
                // missing has length 0 and passes. For example, a 21,000,000-byte image gives
                // 20507 KB, which is at or above 20480 and is rejected.
                long size = 0;
                long size1 = 0;
                long size2 = 0;
                long size3 = 0;
                long size4 = 0;
                long size5 = 0;
                if (!imgurl1.equals("")) {
                    size = new File(imgurl1).length() / 1024;
                }
                if (!imgurl2.equals("")) {
                    size1 = new File(imgurl2).length() / 1024;
                }
                if (!imgurl3.equals("")) {
                    size2 = new File(imgurl3).length() / 1024;
                }
                if (!imgurl4.equals("")) {
                    size3 = new File(imgurl4).length() / 1024;
                }
                if (!audurl.equals("")) {
                    size4 = new File(audurl).length() / 1024;
                }
                if (!vmFilePath.equals("")) {
                    size5 = new File(vmFilePath).length() / 1024;
                }
                // Checks run in a fixed order: four images at 20 MB, then audio and video at 100
                // MB (102400 KB). The first failure shows a toast and nothing is sent.
                if (size >= 20480) {
                    Toast.makeText(getActivity(), "图片不能大于20m", Toast.LENGTH_LONG).show();
                } else {
                    if (size1 >= 20480) {
                        Toast.makeText(getActivity(), "图片不能大于20m", Toast.LENGTH_LONG).show();
                    } else {
                        if (size2 >= 20480) {
                            Toast.makeText(getActivity(), "图片不能大于20m", Toast.LENGTH_LONG).show();
                        } else {
                            if (size3 >= 20480) {
                                Toast.makeText(getActivity(), "图片不能大于20m", Toast.LENGTH_LONG).show();
                            } else {
                                if (size4 >= 102400) {
                                    Toast.makeText(getActivity(), "录音不能大于100m", Toast.LENGTH_LONG).show();
                                } else {
                                    if (size5 >= 102400) {
                                        Toast.makeText(getActivity(), "视频不能大于100m", Toast.LENGTH_LONG).show();
                                    } else {
                                        // At least one of text, audio, video or an image must be
                                        // present; only a completely empty form is refused.
                                        if (txtTv.getText().toString().equals("") && audurl.equals("") &&
                                                vmFilePath.equals("") && imgurl1.equals("") &&
                                                imgurl2.equals("") && imgurl3.equals("") && imgurl4.equals("")) {
                                            Toast.makeText(getActivity(), "请填写问题描述", Toast.LENGTH_LONG).show();
                                        } else {
                                            // Order matters. "其他产品" is first replaced by the typed
                                            // name, then the placeholder "请选择系统" becomes "其他产品".
                                            // Swapped, a placeholder would be replaced by the
                                            // free-text field instead.
                                            if (app.equals("其他产品")) {
                                                app = txtapp.getText().toString();
                                            }
                                            if (app.equals("请选择系统")) {
                                                app = "其他产品";
                                            }
                                            dialog.show();
                                            // The worker thread reads the fields when it runs, not
                                            // when the button was tapped.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ItHttpUtil itHttpUtil = new ItHttpUtil();
                                                    String result = itHttpUtil.httpPost("", imgurl1, imgurl2, imgurl3, imgurl4,
                                                            txtTv.getText().toString(), audurl, vmFilePath, app);
                                                    // Success means the response text contains "操作成功".
                                                    // Only then are the local recording and the video
                                                    // copy deleted and "audio_path" cleared; on failure
                                                    // they are kept for a retry.
                                                    if (result.contains("操作成功")) {
                                                        if (!mFilePath.equals("")) {
                                                            File file = new File(mFilePath);
                                                            if (file != null) {
                                                                if (file.exists()) {
                                                                    if (file.isFile())
                                                                        file.delete();
                                                                }
                                                            }
                                                            SharedPreferences audios = getActivity().getSharedPreferences("audio_name", Context.MODE_PRIVATE);
                                                            SharedPreferences.Editor edit = audios.edit();
                                                            edit.putString("audio_path", "");
                                                            edit.apply();
                                                        }
                                                        if (!vmFilePath.equals("")) {
                                                            File file = new File(vmFilePath);
                                                            if (file != null) {
                                                                if (file.exists()) {
                                                                    if (file.isFile())
                                                                        file.delete();
                                                                }
                                                            }
                                                        }
                                                        handler.sendEmptyMessage(1);
                                                    } else {
                                                        handler.sendEmptyMessage(0);
                                                    }
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // Press-and-hold recording: DOWN starts it, and UP or CANCEL stops it. Returning true
        // consumes every event, so the UP of the same gesture is delivered here.
        soundTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // timefirst is 0 before any recording. A press within 1500 ms of the last
                        // start is refused and moves timefirst forward, so repeated fast presses
                        // extend the lockout. For example, a start at 0 followed by presses at
                        // 1000 and 2000 refuses both, and a press at 2600 records.
                        if (timefirst == 0) {
                        } else {
                            long elapsed = System.currentTimeMillis() - timefirst;
                            if (elapsed < 1500) {
                                timefirst = System.currentTimeMillis();
                                Toast.makeText(getActivity(), "点击频率过快", Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        soundTv.setImageResource(R.drawable.audio_press);

                        // auding marks that this press started a recording, so the matching UP
                        // knows it must stop it.
                        auding = true;
                        start.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "开始录音", Toast.LENGTH_LONG).show();
                        tip.setVisibility(View.GONE);
                        timer.setVisibility(View.VISIBLE);
                        // Resets the chronometer base so the display starts from zero for this
                        // recording.
                        timer.setBase(SystemClock.elapsedRealtime());//计时器清零
                        timer.start();
                        // 录音功能在此
                        startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                        soundTv.setImageResource(R.drawable.audio_normal);
                        try {
                            // timethen is 0 until the first too-short recording. A live recorder
                            // bypasses the gate. A gated event leaves auding untouched.
                            if (timethen == 0 || mRecorder != null) {
                            } else {
                                long elapsed = System.currentTimeMillis() - timethen;
                                if (elapsed < 1500) {
                                    timethen = System.currentTimeMillis();
                                    break;
                                }
                            }
                            // Only a gesture whose press started recording performs the stop.
                            // stopRecording sets auding back to true when it defers a too-short
                            // stop.
                            if (auding) {
                                auding = false;
                                Boolean recorded = stopRecording();
                                timer.stop();
                                // A false result means the recorder never started or was held for
                                // 1000 ms or less. The chronometer is hidden and the tip comes
                                // back.
                                if (recorded) {
                                    Toast.makeText(getActivity(), "结束录音", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), "请长按录音", Toast.LENGTH_LONG).show();
                                    timer.setVisibility(View.GONE);
                                    tip.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;

                    // A cancelled gesture is treated exactly like a release, so recording still
                    // stops when the system takes the touch away.
                    case MotionEvent.ACTION_CANCEL:
                        soundTv.setImageResource(R.drawable.audio_normal);
                        try {
                            if (timethen == 0 || mRecorder != null) {
                            } else {
                                long elapsed = System.currentTimeMillis() - timethen;
                                if (elapsed < 1500) {
                                    timethen = System.currentTimeMillis();
                                    break;
                                }
                            }
                            if (auding) {
                                auding = false;
                                Boolean recorded = stopRecording();
                                timer.stop();
                                if (recorded) {
                                    Toast.makeText(getActivity(), "结束录音", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), "请长按录音", Toast.LENGTH_LONG).show();
                                    timer.setVisibility(View.GONE);
                                    tip.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return true;
            }

        });
        // Plays the path stored under "audio_path", falling back to mFilePath when the key is
        // absent. Each tap makes a new MediaPlayer, released on completion, on an IOException or
        // when there is no path.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences audios = getActivity().getSharedPreferences("audio_name", Context.MODE_PRIVATE);
                String audioPath = audios.getString("audio_path", mFilePath);

                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                if (!audioPath.equals("") && audioPath != null) {
                    Toast.makeText(getActivity(), "正在播放", Toast.LENGTH_LONG).show();
                    try {
                        mediaPlayer.setDataSource(audioPath);
                        // A new player is never playing yet, so prepare and start always run;
                        // prepare blocks the main thread until the file is ready.
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                    }
                } else {
                    mediaPlayer.release();
                    Toast.makeText(getActivity(), "您还没有录音", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Both image buttons open the same multi-select flow.
        imgTv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        imgTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });

        // On API 23 and above, a missing camera permission triggers a request for storage and
        // camera. The gallery pick is launched straight away without waiting for the answer, and
        // returns under request code 125.
        imgselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                    if (cameraPermission != 0) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA,
                        }, 123);
                    }
                    // 从图库中选择一张图片
                    Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intentFromGallery.setType("image/*");
                    startActivityForResult(intentFromGallery, 125);
                } else {
                    Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intentFromGallery.setType("image/*");
                    startActivityForResult(intentFromGallery, 125);
                }
            }
        });

        // Selected images are shown in a four-column vertical grid with 1 dp spacing.
        mSelectedImageRv.setLayoutManager(new GridLayoutManager(getActivity(), 4, LinearLayoutManager.VERTICAL, false));
        mSelectedImageRv.addItemDecoration(new SpaceGridItemDecoration((int) TDevice.dipToPx(getResources(), 1)));
        mAdapter = new SelectedImageAdapter(getActivity(), mSelectImages, R.layout.selected_image_item);
        mSelectedImageRv.setAdapter(mAdapter);
        // An image preselected from the "IMG_URL" preferences shows imgTv instead of imgTv1,
        // matching the state after a multi-select result.
        if (mSelectImages.size() > 0) {
            imgTv1.setVisibility(View.GONE);
            imgTv.setVisibility(View.VISIBLE);
        }
        mAdapter.setsubClickListener(new SelectedImageAdapter.ButtonInterface() {
            @Override
            public void onclick(View view, int position) {
            }
        });
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker leaves every field as it was. Video (66)
     * and single image (125) share one if/else chain; the multi-select result is tested separately
     * below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The picked image is previewed, and its file path is read from the DATA column of the
            // returned URI. It is stored as slot one and as the fallback for submit.
            if (requestCode == 125) {
                if (data != null) {
                    Uri photoUri = data.getData();
                    // 获得图片的uri
                    imgselect.setVisibility(View.VISIBLE);
                    imgselect.setImageURI(photoUri);
                    imgTv.setVisibility(View.GONE);
                    // 返回 cursor
                    Cursor cursor = getActivity().getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    // 光标移动至开头 获取图片路径
                    cursor.moveToFirst();
                    String imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();

                    imgurl1 = imgPath;
                    pickedImgurl = imgPath;
                }
            } else if (requestCode == 66) {
                // The video is always copied to the same file, SoundRecorder/video_select.mp4. Any
                // earlier copy is deleted first, so each pick replaces the last.
                vmFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundRecorder/";
                File dir = new File(vmFilePath);
                vmFileName = "video_" + "select" + ".mp4";
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(vmFilePath + vmFileName);
                if (file != null) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
                vmFilePath = vmFilePath + vmFileName;
                Uri uri = data.getData();
                ContentResolver cr = getActivity().getContentResolver();
                boolean copied = false;
                FileOutputStream fs = null;
                try {
                    /* 获取Video资源 */
                    inputStream = cr.openInputStream(uri);
                    // The limit is the stream's available() count in KB against 102400 (100 MB). A
                    // larger value shows a toast and leaves copied false.
                    if (inputStream.available() / 1024 < 102400) {
                        byte[] buffer = new byte[1024];
                        fs = new FileOutputStream(file);
                        int byteCount = 0;
                        // Copies in 1 KB chunks and flushes each chunk after writing it.
                        while ((byteCount = inputStream.read(buffer)) != -1) {// 循环从输入流读取
                            // buffer字节
                            fs.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
                            fs.flush();
                        }
                        fs.close();// 关闭输出流
                        inputStream.close();// 关闭输入流
                        copied = true;
                    } else {
                        Toast.makeText(getActivity(), "视频不能大于100m", Toast.LENGTH_LONG).show();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes whatever an exception left open; closing a FileOutputStream a second
                    // time does nothing.
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // After a failed or refused copy, the partial file is removed and vmFilePath is
                // reset, so submit sends no video.
                if (!copied) {
                    file.delete();
                    vmFilePath = "";
                }
                // Shows the copy's size in KB. When vmFilePath is "", the file does not exist and
                // the label is left unchanged.
                File file1 = new File(vmFilePath);
                if (file1 != null) {
                    if (file1.exists()) {
                        if (file1.isFile()) {
                            long length = file1.length();
                            address.setText("视频大小：" + length / 1024 + "KB");
                        }
                    }
                }

                vidurl = null;
            }

            // This test is separate from the chain above, so it runs for any RESULT_OK. The whole
            // selection is replaced by the picker's result and a new adapter is set on the grid.
            if (requestCode == SELECT_IMAGE_REQUEST) {
                if (data != null) {
                    ArrayList<Image> selectImages = data.getParcelableArrayListExtra("EXTRA_RESULT");
                    mSelectImages.clear();
                    mSelectImages.addAll(selectImages);
                    imgTv.setVisibility(View.VISIBLE);
                    imgTv1.setVisibility(View.GONE);
                    mAdapter = new SelectedImageAdapter(getActivity(), mSelectImages, R.layout.selected_image_item);
                    mSelectedImageRv.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True from a press that starts recording until its release stops it. After a too-short
     * recording it stays true until the deferred stop posts back and finds no newer recorder.
     */
    private Boolean auding = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; views and listeners are bound later in onActivityCreated.
        return inflater.inflate(R.layout.itfragment_tab1, container, false);
    }

    /**
     * Builds <external storage>/SoundRecorder/back_<millis>.mp4, creating the folder if needed and
     * deleting a file with that name. For example, with millis 123456 the path ends in
     * "/SoundRecorder/back_123456.mp4". Each call starts again from the storage root, so paths
     * never pile up.
     */
    public void setFileNameAndPath() {
        mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFilePath += "/SoundRecorder/";
        File f = new File(mFilePath);
        mFileName = "back_" + System.currentTimeMillis();
        mFileName += ".mp4";

        if (!f.exists()) {
            f.mkdirs();
        }
        File file = new File(mFilePath + mFileName);
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }
        mFilePath = mFilePath + mFileName;
    }

    /**
     * Setters follow the order MediaRecorder requires: source, output format, output file, then
     * encoder, before prepare and start. The recording is mono AAC at 44.1 kHz and 192 kbps. On
     * failure the recorder is released and mRecorder set to null, so stopRecording returns false.
     * The start times are set only when start succeeds.
     */
    public void startRecording() {
        setFileNameAndPath();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFilePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioChannels(1);
        mRecorder.setAudioSamplingRate(44100);//设置为标准采样率,根据采样率设置采样大小
        mRecorder.setAudioEncodingBitRate(192000);//设置超高采样大小,提高录音质量

        try {
            mRecorder.prepare();
            mRecorder.start();
            timefirst = System.currentTimeMillis();
            mStartingTimeMillis = System.currentTimeMillis();
        } catch (IOException e) {
            Log.e("AsyncHttpClient", "prepare() failed");
            mRecorder.release();
            mRecorder = null;
        } catch (RuntimeException e) {
            Log.e("AsyncHttpClient", "start() failed");
            mRecorder.release();
            mRecorder = null;
        }
    }


    /**
     * Returns false when no recorder is running. After more than 1000 ms it stops and releases the
     * recorder, stores the path and duration in "audio_name", shows the play button and sets
     * audurl. Otherwise it defers the stop and returns false. For example, a 600 ms hold returns
     * false, audurl keeps any earlier recording, and the recorder stops about 1000 ms later.
     */
    public Boolean stopRecording() throws IOException {
        if (mRecorder == null) {
            return false;
        }
        mElapsedMillis = System.currentTimeMillis() - mStartingTimeMillis;
        if (mElapsedMillis > 1000) {
            auding = false;
            mRecorder.stop();
            mRecorder.release();

            SharedPreferences audios = getActivity().getSharedPreferences("audio_name", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = audios.edit();
            edit.putString("audio_path", mFilePath);
            edit.putLong("elpased", mElapsedMillis);
            edit.apply();
            start.setVisibility(View.VISIBLE);
            audurl = mFilePath;
            mRecorder = null;
            return true;
        } else {
            auding = true;
            // The recorder's listeners and preview display are cleared before it is handed to the
            // timer task.
            mRecorder.setOnErrorListener(null);
            mRecorder.setOnInfoListener(null);
            mRecorder.setPreviewDisplay(null);
            // timethen marks the too-short release. For 1500 ms after it, touch UP/CANCEL events
            // are ignored, unless a new recording runs, so the pending deferred stop is not raced
            // by a second stop.
            timethen = System.currentTimeMillis();

            // Recording too short: stop and release the recorder after a delay
            final MediaRecorder recorder = mRecorder;
            // mRecorder is cleared at once so a new press can create its own recorder, while the
            // task stops the old one through its local reference.
            mRecorder = null;
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the Timer inside its only task ends the Timer's thread after this
                    // run.
                    timer.cancel();
                    recorder.stop();
                    recorder.release();
                    // The result goes back to the handler's thread. auding is cleared only if no
                    // newer recording has started meanwhile.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mRecorder == null) {
                                auding = false;
                            }
                        }
                    });
                }

            };
            // A single run, 1000 ms after the too-short release.
            timer.schedule(task, 1000);
            return false;
        }
    }
}
