/*
 * Runs a single-clip video recording screen. It opens a camera, front first, shows its preview on
 * a SurfaceView and records an MPEG-4 clip through MediaRecorder, while a Chronometer counts
 * toward a limit of five seconds per prompt line. The stage field holds progress: 0 before
 * recording, 1 while recording, 2 once a clip is saved, and the start button acts on it. After
 * recording the user can play the clip in a preview activity, record again, or confirm an upload
 * through UploadManager, whose result comes back through onUploadSuccess or onUploadFailure and is
 * handed to the JavaScript function finishSVideo. promptLines is read in onCreate, and the upload
 * fields are read each time a preview or upload starts.
 */
package com.torvora.app.sjkh.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.MainActivity;
import com.torvora.app.sjkh.base.BaseFileUploadCallbackActivity;
import com.torvora.app.sjkh.receiver.ConnectionStateChangeBroadcastReceiver;
import com.torvora.app.sjkh.util.AppConfig;
import com.torvora.app.sjkh.util.LoadingDialog;
import com.torvora.app.sjkh.util.NetworkUtils;
import com.torvora.app.sjkh.util.StatusBarHelper;
import com.torvora.app.sjkh.util.UploadManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 *      录制视频
 *
 */
@SuppressLint("NewApi") public class SingleVideoActivity extends BaseFileUploadCallbackActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

    /**
     *      录制与上传参数
     */
    public static String videoTitle="";
    public static String videoDescription="";
    /**
     * uploadDirectory and uploadFileName are joined with "/" by UploadManager.buildUrl into the
     * upload URL, both for the preview activity and for uploads sent from this screen.
     */
    public static String uploadDirectory = "";
    public static String uploadFileName = "";
    /**
     * Passed as the form key for the uploaded file, both to UploadManager.upload and to the
     * preview activity as "uploadFormKey".
     */
    public static String uploadTag = "";
    /**
     * Each entry adds five seconds to the recording limit. initViews replaces null or empty with a
     * one-line placeholder, then joins the entries with no separator into the prompt text.
     */
    public static String[] promptLines = null;

    private ConnectionStateChangeBroadcastReceiver.ConnectionStateListener networkListener;
    private Camera camera;
    private Chronometer timer;
    private ImageView startButton, timeBackground, promptImage, promptImage2;
    private TextView promptText, reRecordText, greenFrameText;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private int pendingCount = 0;
    private View greenFrameView;
    private FrameLayout textLayout;
    private ImageView overturnButton;//翻转
    /**
     * recording is true from startRecording until stopRecording or recordFailed. The tick listener
     * stops automatically only while it is true.
     */
    private boolean paused = false, recording = false;
    /**
     * Set by openCamera to the lens it actually opened, so after a fallback it can differ from the
     * one asked for. The flip button and the orientation hint in prepareRecorder both read it.
     */
    private int cameraFacing = 0;//当前摄像头：0 前置，1 后置
    private long startTime = 0;
    public final Handler handler = new Handler();
    private MediaRecorder recorder;
    /**
     * Set by createVideoFile, and stays "" if external storage was never mounted when a recording
     * was prepared.
     */
    private String videoPath = "";
    private int stage = 0;

    private LoadingDialog uploadDialogHelper;
    private UploadManager uploadManager;
    /**
     * Counts automatic upload retries. onUploadFailure retries while it is below 2, so one
     * confirmed upload gets up to three attempts. Nothing shown here sets it back to 0, so a
     * manual re-upload after the failure dialog goes straight to the dialog on its next failure.
     */
    int retryCount = 0;

    /**
     * Index passed to Camera.open, chosen by openCamera through findFrontCameraId or
     * findBackCameraId; it is -1 when no lens of the searched facing exists.
     */
    int cameraId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(AppResources.Layout.svideo_activity_main);

        StatusBarHelper.setStatusBarColor(this, getResources().getColor(AppResources.Color.theme_color));

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // initViews opens the camera before the surface exists; surfaceCreated attaches the
        // preview once the SurfaceView is ready.
        initViews();

        uploadManager = new UploadManager(this);
        if (uploadDialogHelper == null) {
            uploadDialogHelper = new LoadingDialog(this);
        }

        /**
         *      网络监听
         */
        networkListener = new ConnectionStateChangeBroadcastReceiver.ConnectionStateListener() {
            @Override
            public void onWifiConnected() {
                AppConfig.log(">>>>>wifi 已连接");
            }

            @Override
            public void onMobileConnected() {
                AppConfig.log(">>>>>onMobileConnected流量已连接");
            }

            @Override
            public void onDisconnected() {
                Toast.makeText(SingleVideoActivity.this,"网络连接已断开,请检查网络是否连接", Toast.LENGTH_SHORT).show();
            }
        };

    }

    /**
     * Opens the front camera, binds the views, builds the prompt text and timer format, and wires
     * the start, flip, re-record and tick listeners that move the screen between stages.
     */
    private void initViews(){
        camera = openCamera(CameraInfo.CAMERA_FACING_FRONT);//拍摄模式选前置
        promptImage = (ImageView) findViewById(AppResources.Id.imageView_video_prompt);
        promptImage2 = (ImageView) findViewById(AppResources.Id.imageView_video_prompt2);
        timeBackground = (ImageView) findViewById(AppResources.Id.imageView_timebg);
        startButton = (ImageView) findViewById(AppResources.Id.imageView_start);
        overturnButton = (ImageView) findViewById(AppResources.Id.imageView_overturn);
        timer = (Chronometer) findViewById(AppResources.Id.chronometer1);
        reRecordText = (TextView) findViewById(AppResources.Id.textView_reRecord);
        promptText = (TextView) findViewById(AppResources.Id.video_one_textView1);
        greenFrameText = (TextView) findViewById(AppResources.Id.green_frame_textView);
        greenFrameView = findViewById(AppResources.Id.green_frame_view);
        textLayout = (FrameLayout) findViewById(AppResources.Id.linearLayoutText);
        surfaceView = (SurfaceView) findViewById(AppResources.Id.surfaceView1);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        /**
         *      阅读文字有可能为空,这里处理一下
         */
        if (promptLines == null || promptLines.length == 0) {
            promptLines = new String[1];
            promptLines[0] = "无阅读文字";
        }

        // Example: three prompt lines give the format "15秒计时：%s", where the Chronometer fills %s
        // with the elapsed time.
        timer.setFormat((promptLines.length*5)+"秒计时：%s");

        // Example: {"ab", "cd"} becomes "abcd".
        String text = "";
        for (String line : promptLines) {
            text += line;
        }
        promptText.setText(text);

        // Stage 0 starts recording. Stage 1 stops it only after at least five seconds, so earlier
        // taps do nothing. Stage 2 opens the upload confirmation dialog.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (stage == 0) {
                    startRecording();
                    // recordFailed clears recording when the recorder could not be prepared or
                    // started, so the timer is left stopped and hidden.
                    if (!recording) {
                        return;//录制未能开始
                    }
                    // startRecording has already reset and started the timer; these calls set its
                    // base again to the moment the recorder started.
                    timer.setVisibility(View.VISIBLE);
                    timer.animate();
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.start();
                } else if (stage == 1) {
                    // Example: a tap at 3,200 ms elapsed is ignored, and a tap at 5,000 ms or
                    // later stops the recording.
                    if (SystemClock.elapsedRealtime() - timer.getBase() >= 1000 * 5) {
                        stopRecording();
                        timer.stop();
                    }
                } else if (stage == 2) {//确认上传
                    showReRecordDialog();
                }
            }
        });

        // Switches to the facing opposite cameraFacing, but only if Camera.getCameraInfo reports
        // such a lens; otherwise the current camera keeps running. startRecording hides this
        // button, so it is only used before recording.
        overturnButton.setOnClickListener(new View.OnClickListener() {
            //翻转
            @Override
            public void onClick(View view) {
                // Hides the play icon that stopRecording shows, since the preview shown is now
                // live again.
                timeBackground.setVisibility(View.GONE);
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraCount = Camera.getNumberOfCameras();
                if(cameraFacing == 0){
                    for (int i = 0; i < cameraCount; i++) {
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            camera.stopPreview();//停掉原来摄像头的预览
                            camera.release();//释放资源
                            camera = null;//取消原来摄像头
                            // openCamera updates cameraFacing, so the next tap flips back the
                            // other way.
                            camera = openCamera(CameraInfo.CAMERA_FACING_BACK);//打开当前选中的摄像头
                            try {
                                camera.setPreviewDisplay(surfaceHolder);//通过surface view显示取景画面
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            camera.startPreview();//开始预览
                            break;
                        }
                    }
                }else{
                    for (int i = 0; i < cameraCount; i++) {
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            camera.stopPreview();//停掉原来摄像头的预览
                            camera.release();//释放资源
                            camera = null;//取消原来摄像头
                            camera = openCamera(CameraInfo.CAMERA_FACING_FRONT);//打开当前选中的摄像头
                            try {
                                camera.setPreviewDisplay(surfaceHolder);//通过surface view显示取景画面
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            camera.startPreview();//开始预览
                            break;
                        }
                    }
                }
            }
        });

        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Example: with two prompt lines the limit is 10,000 ms, so the first tick at or
                // after 10 s stops the recording. The recording check keeps a tick that comes
                // after a manual stop from stopping a second time.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                if (time >= promptLines.length*5 * 1000 && recording) {
                    chronometer.stop();
                    stopRecording();
                }
            }
        });

        reRecordText.setOnClickListener(new View.OnClickListener() {
            //重新录制
            @Override
            public void onClick(View arg0) {
                // The new recording is written to the same file as the last one, because
                // createVideoFile always uses one file name.
                reRecordText.setVisibility(View.GONE);
                if (camera != null) {
                    camera.startPreview();//stopRecording停掉了预览
                }
                startRecording();
            }
        });
    }

    /**
     * 开始录制
     */
    private void startRecording() {
        // stage and recording are set before the recorder is prepared, so recordFailed must undo
        // them if preparing fails.
        stage = 1;
        recording = true;
        textLayout.setVisibility(View.GONE);
        greenFrameText.setVisibility(View.VISIBLE);
        greenFrameView.setVisibility(View.VISIBLE);
        overturnButton.setVisibility(View.GONE);
        promptImage.setVisibility(View.GONE);
        promptImage2.setVisibility(View.GONE);
        timeBackground.setVisibility(View.GONE);
        timer.setVisibility(View.VISIBLE);
        timer.animate();
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
        // When prepare or start fails, the recorder is released and recordFailed returns to stage 0.
        if (prepareRecorder()) {
            try {
                AppConfig.log(">>>>>>>>>>>>>>>>>>>> 开始录制视频 >>>>>>>>>>>>>>>>>>>>>>>>>>");
                recorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                releaseRecorder();
                recordFailed();
                return;
            }
            startButton.setImageResource(AppResources.DrawableIds.crh_end);
            recording = true;
        } else {
            releaseRecorder();
            recordFailed();
        }
    }

    /**
     * 录制未能开始：回到未录制状态并提示
     */
    private void recordFailed() {
        // Puts stage and the recording flag back to their start values, so the next tap on the
        // start button begins a new attempt.
        stage = 0;
        recording = false;
        timer.stop();
        timer.setVisibility(View.GONE);
        startButton.setImageResource(AppResources.DrawableIds.ic_start);
        Toast.makeText(this, "录制失败，请重新录制", Toast.LENGTH_SHORT).show();
    }

    /**
     * 录制完成
     */
    private void stopRecording() {
        stage = 2;
        recording = false;
        // MediaRecorder.stop throws when no valid data was recorded; the exception is logged so
        // the recorder is still released and the screen still moves to stage 2.
        try {
            if(recorder!=null){
                recorder.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseRecorder();
        // Takes back the camera that prepareRecorder unlocked for MediaRecorder, so this activity
        // can control its preview again.
        camera.lock();
        startButton.setImageResource(AppResources.DrawableIds.crh_upload);//上传图标
        // The preview stays stopped until the re-record text restarts it.
        camera.stopPreview();
        timeBackground.setImageResource(AppResources.DrawableIds.crh_video_play);
        timeBackground.setVisibility(View.VISIBLE);
        // Opens the recorded file in SingleViewoPreivewActivity using the path set by createVideoFile.
        timeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releaseRecorder();
                Intent intent = new Intent();
                intent.setClass(SingleVideoActivity.this, SingleViewoPreivewActivity.class);
                intent.putExtra("videoFilePath", videoPath);
                intent.putExtra("uploadUrl", UploadManager.buildUrl(uploadDirectory, "/", uploadFileName));
                intent.putExtra("uploadFormKey", uploadTag);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(intent, 1);
            }
        });
        reRecordText.setVisibility(View.VISIBLE);
    }

    /**
     * reset then release frees the recorder's resources. Nulling the field makes later calls do
     * nothing, so the many callers can call it again without harm.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Builds a MediaRecorder on the current camera and returns false if any step throws. The calls
     * follow MediaRecorder's required order: camera and sources, then output format, then size,
     * bit rate and encoders, then preview surface and output file, then prepare.
     */
    @SuppressLint("NewApi") private boolean prepareRecorder() {
        try {
            recorder = new MediaRecorder();
            recorder.reset();

            /**
             * 根据摄像头与屏幕方向设置录制方向，需在其他参数之前设置
             */
            WindowManager manager = (WindowManager)this.getSystemService(WINDOW_SERVICE);

            Display display = manager.getDefaultDisplay();
            int rotation = display.getRotation();

            // Example: front camera (cameraFacing 0) in natural portrait, ROTATION_0, gives a hint
            // of 270; back camera in ROTATION_0 gives 90; both give 180 in ROTATION_180.
            if(cameraFacing==0){
                if(rotation==Surface.ROTATION_270 || rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_180){
                    recorder.setOrientationHint(180);
                }else{
                    recorder.setOrientationHint(270);
                }
            }else{
                if(rotation==Surface.ROTATION_180){
                    recorder.setOrientationHint(180);
                }else{
                    recorder.setOrientationHint(90);
                }
            }

            // Step 1: Unlock and set camera to MediaRecorder
            camera.unlock();
            recorder.setCamera(camera);

            // Step 2: Set sources
            recorder.setMaxDuration(1000 * 60);//单视频限制时长
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // 320×240 frames at 100,000 bits per second keep the file small for uploading.
            recorder.setVideoSize(320, 240);//这个数字越大,视频越大
            recorder.setVideoEncodingBitRate(100000);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            // Step 4: Set the preview output
            recorder.setPreviewDisplay(surfaceHolder.getSurface());

            // Step 5: Set the output file
            recorder.setOutputFile(createVideoFile(2).toString());

            // Step 6: Prepare configured MediaRecorder
            recorder.prepare();
        } catch (Exception e) {
            // Any exception, not only IllegalStateException, ends here; startRecording then calls
            // releaseRecorder again, which does nothing because the field is already null.
            e.printStackTrace();
            AppConfig.logError("IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * 打开摄像头
     * @param cameraFacing 为1时优先前置摄像头，否则优先后置摄像头
     * @return Camera-Object
     */
    private Camera openCamera(int cameraFacing) {
        // Searches for the preferred facing and falls back to the other one, recording the lens
        // actually chosen in this.cameraFacing. If opening throws, it tries the back camera once
        // more. It returns null when both tries fail, for example when no camera exists and
        // Camera.open(-1) throws.
        Camera c = null;
        try {
            if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                this.cameraFacing = 0;
                cameraId = findFrontCameraId();
                if (cameraId == -1) {
                    this.cameraFacing = 1;
                    cameraId = findBackCameraId();
                }
            } else {
                this.cameraFacing = 1;
                cameraId = findBackCameraId();
                if (cameraId == -1) {
                    this.cameraFacing = 0;
                    cameraId = findFrontCameraId();
                }
            }
            c = Camera.open(cameraId);

            c.cancelAutoFocus();
            setCameraDisplayOrientation(SingleVideoActivity.this, cameraId, c);

        } catch ( Exception e) {
            e.printStackTrace();
            try {
                this.cameraFacing = 1;
                cameraId = findBackCameraId();
                c = Camera.open(cameraId);
                setCameraDisplayOrientation(SingleVideoActivity.this, cameraId, c);
            } catch ( Exception ex) {
                ex.printStackTrace();
            }
        }
        return c;
    }

    /**
     * Always targets svideo_temp.mp4 in an SJKH_VIDEO folder on external storage, so each
     * recording replaces the last one. It returns null and leaves videoPath unchanged when storage
     * is not mounted.
     */
    private File createVideoFile(int status) {
        File file = null;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String srcPath = Environment.getExternalStorageDirectory().getPath();
            final File path = new File(srcPath + "/SJKH_VIDEO");
            if (!path.exists()) {
                path.mkdirs();
            }
            AppConfig.log(">>>>>>>>>>>>>>>>>path>>>>>>>>>>>>>>>>>>>" + videoPath);
            file = new File(path, "svideo_temp.mp4");
            videoPath = file.getAbsolutePath();
        }
        return file;
    }

    /**
     * Returns true without adding items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Returns the index of the first camera reporting the front facing, or -1 if none;
     * findBackCameraId does the same for the back facing.
     */
    private int findFrontCameraId() {
        CameraInfo cameraInfo = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        int i;
        for (i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    private int findBackCameraId() {
        CameraInfo cameraInfo = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        int i;
        for (i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns the preview to match the screen rotation. Example: a front lens with sensor
     * orientation 270 at ROTATION_0 gives (270+0)%360 = 270, then (360-270)%360 = 90. A back lens
     * with orientation 90 at ROTATION_0 gives (90-0+360)%360 = 90.
     */
    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        //获取窗口的旋转方向
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result = 0;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int w, int h) {
        // Keeps the latest holder for prepareRecorder and the flip button, then focuses once; the
        // callback cancels focus after a successful focus.
        surfaceHolder = sh;
        if (camera == null) {
            return;
        }
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean b, Camera camera) {
                if (b) {
                    camera.cancelAutoFocus();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the camera opened earlier in initViews or onRestart to the new surface and
        // starts its preview.
        surfaceHolder = holder;
        try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        // Releases the camera and clears the surface references; onRestart opens a camera again
        // and surfaceCreated sets the holder again.
        if (camera != null)
            camera.release();
        camera = null;
        surfaceView = null;
        surfaceHolder = null;
    }

    /**
     * The MediaPlayer callbacks required by the implemented interfaces do nothing here.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onPrepared(MediaPlayer arg0) {
    }

    @Override
    protected void onPause() {
        // Stage 2 also covers the preview activity started from the play icon, which pauses this
        // screen without closing it.
        super.onPause();
        // Leaving the screen releases the recorder and closes the activity, so a recording is
        // never resumed; a finished recording (stage 2) stays for its preview and upload.
        releaseRecorder();
        if (stage != 2) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The preview has uploaded, or reported its failed upload to the page.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs onPause's body again so any recorder still held is released before the network
        // listener is removed.
        onPause();

        // 解绑网络
        NetworkUtils.unregisterNetworkListener(SingleVideoActivity.this, networkListener);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // surfaceDestroyed released the camera; surfaceCreated shows its preview again.
        if (camera == null) {
            // The front lens is preferred again, whichever lens was in use before.
            camera = openCamera(CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    @Override
    protected void onResume() {
        // 监听网络变化
        NetworkUtils.registerNetworkListener(SingleVideoActivity.this, networkListener);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 上传确认对话框
     */
    public void showReRecordDialog() {
        // Both buttons share confirmListener, which acts only on the positive button, so
        // cancelling just closes the dialog and stays at stage 2.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("温馨提示");
        dialog.setMessage("上传后将不能再重新录制，你确定已经录制好并开始上传吗？");
        dialog.setButton("确定", confirmListener);
        dialog.setButton2("取消", confirmListener);
        dialog.setCanceledOnTouchOutside(false);//点击外部不让消失
        dialog.show();
    }

    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    uploadVideo();
                    break;
            }
        }
    };

    /**
     * 开始上传视频
     */
    private void uploadVideo(){
        // The loading dialog stays up until onUploadSuccess or the last onUploadFailure dismisses
        // it. The URL is rebuilt from the static fields on each call, and the empty map adds no
        // extra form fields.
        uploadDialogHelper.show("正在上传视频，由于视频文件较大，请耐心等待");
        File fromFile = new File(videoPath);

        uploadManager.setUrl(UploadManager.buildUrl(uploadDirectory, "/", uploadFileName));//(文件上传指定文件夹)
        uploadManager.upload(SingleVideoActivity.this, fromFile, uploadTag, new HashMap<String, String>());
    }

    /**
     * 转义后放入js单引号字符串
     */
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. Example: it's → it\'s, and a\b → a\\b. String.valueOf turns null into
        // the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 上传成功
     * @param code
     * @param info
     */
    @Override public void onUploadSuccess(int code,String info) {
        // Calls finishSVideo(code,'info','path',''), for example
        // finishSVideo(0,'ok','…/svideo_temp.mp4',''), then closes the screen.
        uploadDialogHelper.dismiss();
        MainActivity.getCurrent().callJSFunc("finishSVideo(" + code + ",'" + escapeJs(info) + "','" + escapeJs(videoPath) + "','')");
        finish();
    }

    /**
     * 上传失败
     * @param code
     * @param info
     */
    @Override public void onUploadFailure(final int code,final String info) {
        // Example: the first failure makes retry 1, the second makes retry 2, and the third shows
        // the dialog. The loading dialog stays visible during retries. Confirming reopens the
        // upload confirmation, and cancelling passes this failure's code and info to finishSVideo
        // and closes.
        if (retryCount < 2) {
            retryUpload();
        } else {
            uploadDialogHelper.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(SingleVideoActivity.this);
            builder.setTitle("上传失败");
            builder.setMessage(info + "\n是否重新上传？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    showReRecordDialog();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    MainActivity.getCurrent().callJSFunc("finishSVideo(" + code + ",'" + escapeJs(info) + "','" + escapeJs(videoPath) + "','')");
                    finish();

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * 重试上传
     */
    private void retryUpload(){
        // Sends the same file to the same URL and form key as uploadVideo, adding one to the retry
        // count first.
        retryCount++;
        AppConfig.log("重新上传 -->第" + retryCount + "次");
        File fromFile = new File(videoPath);

        uploadManager.setUrl(UploadManager.buildUrl(uploadDirectory, "/", uploadFileName));
        uploadManager.upload(SingleVideoActivity.this, fromFile, uploadTag, new HashMap<String, String>());
    }
}
