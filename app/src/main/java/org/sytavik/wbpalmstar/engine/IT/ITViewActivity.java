/*
 * Collects a feedback report made of a required description, images from a multi-select picker or
 * a single system pick, a press-and-hold microphone recording, a copied video and the spinner's
 * choice. init wires the controls. onActivityResult turns picker results into file paths held in
 * mSelectImages, pickedImgurl and vmFilePath. startRecording and stopRecording produce mFilePath
 * and audurl and store the path under audio_path in the audio_name preferences. On submit the
 * paths are size-checked in KB and posted on a worker thread through ItHttpUtil, and handler
 * reports the outcome on the main thread. Recordings and videos share a fixed SoundRecorder
 * folder, and each new file replaces the previous one.
 */
package org.sytavik.wbpalmstar.engine.IT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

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

import org.sytavik.wbpalmstar.engine.IT.adapter.SelectedImageAdapter;
import org.sytavik.wbpalmstar.engine.IT.model.Image;
import org.sytavik.wbpalmstar.engine.IT.utils.TDevice;
import org.sytavik.wbpalmstar.engine.IT.widget.recyclerview.SpaceGridItemDecoration;
import org.sytavik.wbpalmstar.widgetone.WidgetOneApplication;

public class ITViewActivity extends BaseActivity {

    /**
     * Used for the storage request in selectImage and for its repeat; only this code makes
     * onRequestPermissionsResult launch the image picker.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private TextView address;
    private ProgressDialog dialog;
    private ImageView imgTv;
    private ImageView imgTv1;
    private Button subutton;
    private ImageView soundTv;
    private ImageView videoTv;
    private TextView tip;
    private SelectedImageAdapter mAdapter;
    @Bind(R.id.rv_selected_image)
    RecyclerView mSelectedImageRv;
    private ImageView aclean;
    private ImageView vclean;
    private EditText txtTv;

    /**
     * onActivityResult matches this code for the multi-image picker. The single system image pick
     * uses the literal 125 and the video pick uses 66.
     */
    private static final int SELECT_IMAGE_REQUEST = 0x11;
    private static final int REQUEST_CODE_CHOOSE = 23; //图片选择
    private static final int REQUEST_RECORDER = 100;  //录音

    private MediaRecorder mRecorder;
    /**
     * mFileName is set to back_select.mp4 by setFileNameAndPath.
     */
    private String mFileName = "";
    /**
     * Full path of the current recording once setFileNameAndPath has run; while empty, aclean and
     * the submit success path skip deleting anything.
     */
    private String mFilePath = "";

    /**
     * Name of the copied video file, set to video_select.mp4 in onActivityResult for code 66.
     */
    private String vmFileName = "";

    /**
     * Briefly holds only the SoundRecorder directory during onActivityResult(66), then the full
     * path of the copied video. It is empty when there is no video, the copy failed or vclean
     * cleared it.
     */
    private String vmFilePath = "";

    /**
     * Requested under GET_RECODE_AUDIO. onRequestPermissionsResult acts only on code 0, so the
     * answer to this request triggers nothing here.
     */
    private static String[] PERMISSION_AUDIO = {
            Manifest.permission.RECORD_AUDIO};


    private static final int GET_RECODE_AUDIO = 1;

    private File file;
    private Uri uri;
    private ContentResolver mContentResolver;

    private ImageView start;

    @Bind(R.id.iv_back)
    ImageView backimg;
    /**
     * The chronometer shows the running recording. mStartingTimeMillis and mElapsedMillis are
     * wall-clock values that stopRecording compares against 1000 ms.
     */
    private Chronometer timer;
    private long mStartingTimeMillis = 0;
    private long mElapsedMillis = 0;
    private Spinner sp;
    private View view;

    //两次点击按钮之间的点击间隔不能少于1500毫秒

    private long timefirst = 0;
    /**
     * Set when a recording of 1000 ms or less has its stop deferred; the release check in the
     * touch listener compares against it.
     */
    private long timethen = 0;
    private long timecanel = 0;
    /**
     * 往下是图片
     */
    List<String> imgurls = new ArrayList<String>();
    /**
     * Rebuilt on every submit from the first four selected paths. If the selection is empty,
     * imgurl1 falls back to pickedImgurl from the system image pick (code 125).
     */
    private String imgurl1 = "";
    private String imgurl2 = "";
    private String imgurl3 = "";
    private String imgurl4 = "";
    /**
     * Path of the image chosen through the system picker; it stays set until the next such pick.
     */
    private String pickedImgurl = "";

    private ImageView imgselect;
    /**
     * Set only by a stopRecording call that succeeds and cleared by aclean; submit sends it as the
     * audio path.
     */
    private String audurl = "";
    private String vidurl = "";
    /**
     * Text of the spinner's current item, sent as the last httpPost argument.
     */
    private String app = "";
    /**
     * Shared selection list. It is seeded from the "img" extra, handed to SelectImageActivity as
     * "selected_images", replaced by its result, shown by mAdapter and read on submit. The adapter
     * receives this same list object.
     */
    private ArrayList<Image> mSelectImages = new ArrayList<>();
    /**
     * init reads the cursor by position 0 to 5, so this order must match those reads. Entry 0
     * (DATA) also forms the WHERE clause of the query.
     */
    private final String[] IMAGE_PROJECTION = {MediaStore.Images.Media.DATA,//图片路径
            MediaStore.Images.Media.DISPLAY_NAME,//图片名称
            MediaStore.Images.Media.DATE_ADDED, //图片被添加时间
            MediaStore.Images.Media._ID, //图片id
            MediaStore.Images.Media.MINI_THUMB_MAGIC, //缩略图
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME //图片相册名
    };
    /**
     * Opened on the picked video uri in onActivityResult and closed there in a finally block;
     * vclean only drops the reference.
     */
    private InputStream inputStream = null;


    /**
     * Both read and write storage must be granted. If either is missing, both are requested with
     * code 0 and the picker opens later from onRequestPermissionsResult, not from here.
     */
    private void selectImage() {

        //判断是否有读写权限
        boolean permissionRead = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                == PackageManager.PERMISSION_GRANTED;

        boolean permissionWrite = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                == PackageManager.PERMISSION_GRANTED;

        if (!permissionRead || !permissionWrite) {
            ActivityCompat.requestPermissions(ITViewActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            startActivity();
        }
    }

    /**
     * Sends the current selection so the picker starts from it. The result comes back under
     * SELECT_IMAGE_REQUEST and replaces mSelectImages as a whole.
     */
    private void startActivity() {
        Intent intent = new Intent(ITViewActivity.this, SelectImageActivity.class);
        intent.putParcelableArrayListExtra("selected_images", mSelectImages);
        startActivityForResult(intent, SELECT_IMAGE_REQUEST);
    }


    /**
     * Asks for RECORD_AUDIO only when it is not yet granted, and returns without waiting for the
     * answer.
     */
    public static void verifyAudioPermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSION_AUDIO,
                    GET_RECODE_AUDIO);
        }
    }

    /**
     * Path from the "img" extra; it is also used as the exact DATA value in the gallery query.
     */
    private String url = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_itview;
    }

    @Override
    protected void init() {
        // With an "img" extra, the selection is seeded from the external images table's row of
        // that path, if the gallery holds it; file and uri are built from it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("img")) {
                url = bundle.getString("img");
                file = new File(url);
                uri = Uri.fromFile(file);
                // Finds the gallery row whose DATA equals the given path, newest first, and reads
                // only the first row. When there is no match the selection stays empty and imgTv1
                // remains the visible add button.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        IMAGE_PROJECTION[0] + "=?",
                        new String[]{url},
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                    long dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[3]));
                    String thumbPath = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[4]));
                    String folderName = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[5]));
                    Image image = new Image();
                    image.setPath(path);
                    image.setName(name);
                    image.setDate(dateTime);
                    image.setId(id);
                    image.setThumbPath(thumbPath);
                    image.setFolderName(folderName);
                    mSelectImages.add(image);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Must run before backimg and mSelectedImageRv are used below, because those two fields
        // are null until binding.
        ButterKnife.bind(this);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("正在提交");

        backimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs on each creation. Recording can begin before the user answers, since the touch
        // listener does not check the permission.
        verifyAudioPermissions(this);

        txtTv = (EditText) findViewById(R.id.txts);
        txtTv.clearFocus();
        imgTv = (ImageView) findViewById(R.id.img1);
        imgTv1 = (ImageView) findViewById(R.id.img12);
        imgselect = (ImageView) findViewById(R.id.imgselect);
        address = (TextView) findViewById(R.id.address);
        tip = (TextView) findViewById(R.id.audtip);
        aclean = (ImageView) findViewById(R.id.aclean);
        vclean = (ImageView) findViewById(R.id.vclean);
        soundTv = (ImageView) findViewById(R.id.img2);
        start = (ImageView) findViewById(R.id.img3);
        videoTv = (ImageView) findViewById(R.id.img4);
        subutton = (Button) findViewById(R.id.submitButton);
        sp = (Spinner) findViewById(R.id.spinnerId);
        view = findViewById(R.id.linex);


        String selectItem = (String) sp.getSelectedItem();//获取当前选择项的值

        timer = (Chronometer) findViewById(R.id.timer);

        // Moving focus to this view means txtTv does not hold focus when the screen opens.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Both callbacks cast the selected item to String, so the spinner's adapter must supply
        // String items.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) sp.getSelectedItem();
                app = text;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                String text = (String) sp.getSelectedItem();
                app = text;
            }
        });

        videoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent1 = new Intent();

                // Below API 19 a generic content request for any video is made. From 19 up the
                // external video table is picked from directly. Both results return under code 66.
                if (Build.VERSION.SDK_INT < 19) {
                    intent1.setAction(Intent.ACTION_GET_CONTENT);
                    intent1.setType("video/*");

                } else {
                    intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent1.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                }
                startActivityForResult(intent1, 66);
            }
        });

        // Resets the audio area to its prompt state. The file is deleted and audio_path is stored
        // as "" only if a recording path exists. Because "" is stored rather than removed, the
        // play button then reports that there is no recording instead of falling back to
        // mFilePath.
        aclean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audurl = "";
                tip.setVisibility(View.VISIBLE);
                timer.setVisibility(View.GONE);
                start.setVisibility(View.GONE);
                if (!mFilePath.equals("")) {
                    File file = new File(mFilePath);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                    SharedPreferences.Editor editorm = getSharedPreferences("audio_name",
                            MODE_PRIVATE).edit();
                    editorm.putString("audio_path", "");
                    editorm.apply();
                }
            }
        });

        // Clearing video drops the stream reference, the size label and vmFilePath.
        vclean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied video_select.mp4 stays on disk; the next video pick deletes and
                // rewrites it.
                inputStream = null;
                vmFilePath = "";
                address.setText("");
            }
        });


        subutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the first four entries of imgurls fill imgurl1 to imgurl4; later entries
                // are not sent. The list is rebuilt from the current selection on each press.
                imgurls.clear();
                for (int i = 0; i < mSelectImages.size(); i++) {
                    String uri = mSelectImages.get(i).getPath();
                    imgurls.add(uri);
                }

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

                // Sizes are in KB by integer division. A path with no file gives length 0, so 0
                // KB; for example, 1500 bytes gives 1 KB.
                long m1 = 0L, m2 = 0L, m3 = 0L, m4 = 0L, ma = 0L, mv = 0L;

                if (!imgurl1.equals("")) {
                    File file = new File(imgurl1);
                    long length = file.length();
                    m1 = length / (1024);

                }
                if (!imgurl2.equals("")) {
                    File file = new File(imgurl2);
                    long length = file.length();
                    m2 = length / (1024);
                }
                if (!imgurl3.equals("")) {
                    File file = new File(imgurl3);
                    long length = file.length();
                    m3 = length / (1024);
                }
                if (!imgurl4.equals("")) {
                    File file = new File(imgurl4);
                    long length = file.length();
                    m4 = length / (1024);
                }
                if (!audurl.equals("")) {
                    File file = new File(audurl);
                    long length = file.length();
                    ma = length / (1024);
                }
                if (!vmFilePath.equals("")) {
                    File file = new File(vmFilePath);
                    long length = file.length();
                    mv = length / (1024);
                }

                // The limits are 1024 * 20 = 20480 KB (20 MB) per image and 102400 KB (100 MB) for
                // audio and video. Only the first check that fails shows its toast, and >= rejects
                // a value exactly at the limit. The description only has to be non-empty, so
                // whitespace passes.
                if (m1 >= 1024 * 20) {
                    Toast.makeText(ITViewActivity.this, "图片不能大于20m", Toast.LENGTH_LONG).show();
                } else if (m2 >= 1024 * 20) {
                    Toast.makeText(ITViewActivity.this, "图片不能大于20m", Toast.LENGTH_LONG).show();
                } else if (m3 >= 1024 * 20) {
                    Toast.makeText(ITViewActivity.this, "图片不能大于20m", Toast.LENGTH_LONG).show();
                } else if (m4 >= 1024 * 20) {
                    Toast.makeText(ITViewActivity.this, "图片不能大于20m", Toast.LENGTH_LONG).show();
                } else if (ma >= 1024 * 100) {
                    Toast.makeText(ITViewActivity.this, "录音不能大于100m", Toast.LENGTH_LONG).show();
                } else if (mv >= 1024 * 100) {
                    Toast.makeText(ITViewActivity.this, "视频不能大于100m", Toast.LENGTH_LONG).show();
                } else if (txtTv.getText().toString().equals("")) {
                    Toast.makeText(ITViewActivity.this, "请填写问题描述", Toast.LENGTH_LONG).show();
                } else {
                    // The progress dialog stays up until handler hides it for either outcome.
                    dialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ItHttpUtil itHttpUtil = new ItHttpUtil();
                            // The first argument is passed as an empty string. Success is
                            // recognised only by the success marker text appearing in the returned
                            // string.
                            String msg = itHttpUtil.httpPost("", imgurl1, imgurl2, imgurl3, imgurl4, txtTv.getText().toString(), audurl, vmFilePath, app);
                            if (msg.contains("操作成功")) {
                                // After a successful post the local recording and copied video are
                                // deleted and audio_path is stored as "". Selected images are left
                                // in place.
                                if (!mFilePath.equals("")) {
                                    File file = new File(mFilePath);
                                    if (file.exists() && file.isFile()) {
                                        file.delete();
                                    }
                                    SharedPreferences.Editor editorm = getSharedPreferences("audio_name",
                                            MODE_PRIVATE).edit();
                                    editorm.putString("audio_path", "");
                                    editorm.apply();
                                }
                                if (!vmFilePath.equals("")) {
                                    File file = new File(vmFilePath);
                                    if (file.exists() && file.isFile()) {
                                        file.delete();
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
        });


        // Recording runs only while the button is held: ACTION_DOWN starts it, and ACTION_UP or
        // ACTION_CANCEL stops it. Returning true keeps the gesture's later events coming to this
        // listener.
        soundTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:


                        // timefirst is set when a recording starts and again on each refused
                        // press, so repeated taps extend the lockout. Example: a start at t=0 and
                        // a press at 1000 ms is refused and sets timefirst to 1000, so the next
                        // press is accepted only from 2500 ms on.
                        if (timefirst != 0) {
                            if (System.currentTimeMillis() - timefirst < 1500) {
                                timefirst = System.currentTimeMillis();
                                Toast.makeText(ITViewActivity.this, "点击频率过快", Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        // If startRecording fails, mRecorder stays null. The release then gets
                        // false from stopRecording and shows the long-press hint.
                        soundTv.setImageResource(R.drawable.audio_press);
                        auding = true;
                        start.setVisibility(View.GONE);
                        Toast.makeText(ITViewActivity.this, "开始录音", Toast.LENGTH_LONG).show();
                        tip.setVisibility(View.GONE);
                        timer.setVisibility(View.VISIBLE);
                        timer.setBase(SystemClock.elapsedRealtime());//计时器清零
                        timer.start();
                        startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        soundTv.setImageResource(R.drawable.audio_normal);
                        try {
                            // A release within 1500 ms of a too-short recording is ignored and
                            // resets timethen, unless a new recording is running. This keeps the
                            // deferred stop from racing a second stop.
                            if (timethen != 0 && mRecorder == null) {
                                if (System.currentTimeMillis() - timethen < 1500) {
                                    timethen = System.currentTimeMillis();
                                    break;
                                }
                            }
                            // auding is cleared before stopping. For a short recording
                            // stopRecording sets it back to true until the deferred task runs, and
                            // that task clears it only when no new recorder exists.
                            if (auding) {

                                auding = false;
                                Boolean b = stopRecording();
                                timer.stop();
                                if (b) {
                                    Toast.makeText(ITViewActivity.this, "结束录音", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ITViewActivity.this, "请长按录音", Toast.LENGTH_LONG).show();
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

        // A new MediaPlayer is made for each click. It is released on completion, on an
        // IOException, or at once when there is nothing to play. The stored audio_path wins over
        // mFilePath, which is used only when that key was never written. prepare() runs
        // synchronously on the main thread.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = getSharedPreferences("audio_name",
                        MODE_PRIVATE);
                String fullPath = sp.getString("audio_path", mFilePath);
                final MediaPlayer mp = new MediaPlayer();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                if (!fullPath.equals("") && fullPath != null) {
                    Toast.makeText(ITViewActivity.this, "正在播放", Toast.LENGTH_LONG).show();
                    try {

                        mp.setDataSource(fullPath);
                        if (!mp.isPlaying()) {
                            mp.prepare();
                            mp.start();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        mp.release();
                    }
                } else {
                    mp.release();
                    Toast.makeText(ITViewActivity.this, "您还没有录音", Toast.LENGTH_LONG).show();
                }

            }
        });

        // imgTv1 is the add button shown while the selection is empty and imgTv is the one shown
        // after it. Both go through the same permission check and picker.
        imgTv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        imgTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //再次添加
                selectImage();
            }
        });
        // On 6.0 and up, missing camera permission triggers a request for storage and camera. The
        // picker is still launched at once, and both branches send the same pick intent under code
        // 125.
        imgselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   //Android 6.0
                    if (ContextCompat.checkSelfPermission(ITViewActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ITViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 123);
                    }
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, 125);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, 125);

                }
            }
        });

        //RecyclerView
        mSelectedImageRv.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        // The grid has four columns with a 1 dp gap converted to pixels.
        int space = (int) TDevice.dipToPx(getResources(), 1.0f);
        mSelectedImageRv.addItemDecoration(new SpaceGridItemDecoration(space));
        mAdapter = new SelectedImageAdapter(this, mSelectImages, R.layout.selected_image_item);
        mSelectedImageRv.setAdapter(mAdapter);
        // When init seeded an image from the "img" extra, the second add button replaces the
        // first, as after a picker result.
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
     * Created on the main thread without a Looper argument, so it binds to that thread's looper
     * and lets the upload thread post UI work. what 0 shows a failure dialog; what 1 shows a
     * success dialog whose button finishes the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        private int process = 0;

        public void handleMessage(Message msg) {

            // Hidden for every message, before either result dialog is built. Exceptions from
            // showing a dialog are caught and ignored.
            dialog.hide();
            switch (msg.what) {
                case 0:
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ITViewActivity.this);
                        builder.setTitle("上传失败");
                        builder.setNegativeButton("返回", null);
                        builder.setMessage("");
                        builder.show();
                    } catch (Exception e) {
                    }

                    break;
                case 1:
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ITViewActivity.this);
                        builder.setTitle("反馈已提交");
                        builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.setMessage("");
                        builder.show();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };


    /**
     * Only RESULT_OK is handled, so a cancelled pick leaves all state as it was. The three request
     * codes are checked independently of each other.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 125) {
                if (data != null) {
                    // Resolves the chosen uri to a file path through the DATA column. The path is
                    // kept in pickedImgurl so submit can use it when mSelectImages is empty;
                    // imgurl1 is rebuilt on submit anyway.
                    Uri uri = data.getData();
                    imgselect.setVisibility(View.VISIBLE);
                    imgselect.setImageURI(uri);
                    imgTv.setVisibility(View.GONE);
                    //通过URI获取到图片的地址, 这里只适合单选
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int column = cursor.getColumnIndex(filePathColumn[0]);
                    String path = cursor.getString(column);
                    cursor.close();
                    imgurl1 = path;
                    pickedImgurl = path;

                }

            }
            // Copies the picked video to SoundRecorder/video_select.mp4 under external storage.
            // The directory is created when absent, and any earlier copy is deleted first.
            if (requestCode == 66) {

                vmFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundRecorder/";

                File file = new File(vmFilePath);
                vmFileName = "video_select.mp4";

                //如果目标文件所在的目录不存在，则创建该目录

                if (!file.exists()) {

                    file.mkdirs();

                }

                /*
                 * 目标文件所在目录已存在
                 */

                file = new File(vmFilePath + vmFileName);

                if (file.exists()) {
                    file.delete();
                }

                vmFilePath = vmFilePath + vmFileName;
                Uri selectUri = data.getData();
                //用ContentResolver读取selectUri的数据
                ContentResolver resolver = getContentResolver();
                boolean copied = false;
                try {
                    inputStream = resolver.openInputStream(selectUri);

                    // The limit of 1024 * 100 KB is 102400 KB, which is 100 MB. Above it nothing
                    // is copied, and vmFilePath is cleared below.
                    if (inputStream.available() / 1024 < 1024 * 100) {

                        // Copies in 1 KB chunks and flushes each one. The output stream is closed
                        // in finally even when a read fails.
                        byte[] bt = new byte[1024];
                        int read = 0;
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            while ((read = inputStream.read(bt)) != -1) {
                                fos.write(bt, 0, read);
                                fos.flush();
                            }
                        } finally {
                            fos.close();
                        }
                        inputStream.close();
                        copied = true;
                    } else {
                        Toast.makeText(ITViewActivity.this, "视频不能大于100m", Toast.LENGTH_LONG).show();
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // copied becomes true only after a full copy. Oversize input or any exception
                // deletes the partial file and empties vmFilePath, so submit sends no video and
                // the size label below is left as it was.
                if (!copied) {
                    file.delete();
                    vmFilePath = "";
                }


                File fileIn = new File(vmFilePath);
                if (fileIn.exists() && fileIn.isFile()) {
                    long fileS = fileIn.length();
                    // Shown in KB by integer division; for example, 5,000,000 bytes shows as
                    // 4882KB.
                    address.setText("视频大小：" + fileS / 1024 + "KB");
                }
                vidurl = null;
            }
            // The picker's "EXTRA_RESULT" list replaces the selection. A new adapter is built over
            // the same list object and set on the RecyclerView.
            if (requestCode == SELECT_IMAGE_REQUEST) {
                if (data != null) {
                    ArrayList<Image> temppath = data.getParcelableArrayListExtra("EXTRA_RESULT");
                    mSelectImages.clear();
                    mSelectImages.addAll(temppath);
                    imgTv.setVisibility(View.VISIBLE);
                    imgTv1.setVisibility(View.GONE);
                    mAdapter = new SelectedImageAdapter(this, mSelectImages, R.layout.selected_image_item);
                    mSelectedImageRv.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WidgetOneApplication app = (WidgetOneApplication) getApplication();
        app.showbutton();

    }

    /**
     * Only grantResults[0], the read permission, decides. On denial the request is repeated at
     * once while the system can still show the dialog, so the user is prompted again each time.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //图片的处理
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(ITViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(ITViewActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                }
                // This toast shows on every denial, including when the request was just repeated.
                Toast.makeText(ITViewActivity.this, "需要您的存储权限!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with showbutton() in onDestroy. onStart can run several times for one instance,
        // while onDestroy runs once.
        WidgetOneApplication app = (WidgetOneApplication) getApplication();
        app.hidebutton();
    }


    /**
     * Because the file name is fixed, only one recording exists at a time. An existing
     * back_select.mp4 is deleted before each new recording, and the SoundRecorder directory is
     * created if needed.
     */
    public void setFileNameAndPath() {
        mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundRecorder/";
        File f = new File(mFilePath);
        mFileName = "back_select.mp4";
        if (!f.exists()) {
            f.mkdirs();
        }
        f = new File(mFilePath + mFileName);
        if (f.exists()) {
            f.delete();
        }
        mFilePath = mFilePath + mFileName;
    }


    /**
     * Records mono AAC in MPEG-4 at 44.1 kHz and 192 kbps. The audio source is set before the
     * output format, and the format before the output file and encoder, as MediaRecorder requires.
     * The timestamps are set only after start succeeds; on failure the recorder is released and
     * mRecorder is null.
     */
    public void startRecording() {
        setFileNameAndPath();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFilePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioChannels(1);                      //声道
        mRecorder.setAudioSamplingRate(44100);              //采样率
        mRecorder.setAudioEncodingBitRate(192000);          //比特率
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
     * Shared by the touch listener, stopRecording and the deferred stop task.
     */
    private Boolean auding = false;

    /**
     * Returns true only when a recorder exists and has run more than 1000 ms. In that case it
     * stops and releases the recorder, saves audio_path and the elapsed time, shows the play
     * button and sets audurl. Example: a release at 1200 ms returns true, while 800 ms or exactly
     * 1000 ms takes the deferred branch and returns false. With no recorder it returns false and
     * changes nothing.
     */
    public Boolean stopRecording() throws IOException {
        Boolean mb = false;
        if (mRecorder != null) {
            mElapsedMillis = (System.currentTimeMillis() - mStartingTimeMillis);
            if (mElapsedMillis > 1000) {
                auding = false;
                mRecorder.stop();
                mRecorder.release();
                SharedPreferences.Editor editor = getSharedPreferences("audio_name",
                        MODE_PRIVATE).edit();
                editor.putString("audio_path", mFilePath);
                editor.putLong("elpased", mElapsedMillis);
                editor.apply();
                start.setVisibility(View.VISIBLE);
                audurl = mFilePath;
                mRecorder = null;
                mb = true;
            } else {
                auding = true;
                mRecorder.setOnErrorListener(null);
                mRecorder.setOnInfoListener(null);
                mRecorder.setPreviewDisplay(null);
                timethen = System.currentTimeMillis();
                // The stop is deferred because MediaRecorder.stop() throws when called before any
                // data has been captured. The extra second gives the recorder time to produce
                // data. timethen is set just before this, so a release within 1500 ms is ignored
                // unless a new recording has started.
                final MediaRecorder recorder = mRecorder;
                // mRecorder is cleared at once so a new press can build a fresh recorder while the
                // old one finishes in the task, which holds its own reference.
                mRecorder = null;
                final java.util.Timer t = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        recorder.stop();
                        recorder.release();
                        // This runs on the Timer's thread. auding is cleared only when no newer
                        // recording exists, and t.cancel() ends the timer after this single run.
                        if (mRecorder == null) {
                            auding = false;
                        }
                        t.cancel();
                    }
                };

                t.schedule(task, 1000);
            }
        }


        return mb;
    }


}
