/*
 * Runs a timed self-recording screen. It opens a camera, front preferred, shows its preview on a
 * SurfaceView and displays reading text; the record button configures a MediaRecorder and starts a
 * one-second countdown. When the countdown reaches zero or the user stops, the recorder is
 * released, the camera relocked and the fixed output file checked for length and size. The user
 * can then preview the file in another activity or confirm an upload, which is retried twice on
 * failure before the user is asked. The outcome goes to a JavaScript function through
 * MainActivity, and the record button's view id holds the record/stop state.
 */
package com.torvora.app.sjkh.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.MainActivity;
import com.torvora.app.sjkh.base.BaseFileUploadCallbackActivity;
import com.torvora.app.sjkh.util.AppConfig;
import com.torvora.app.sjkh.util.LoadingDialog;
import com.torvora.app.sjkh.util.MediaUtils;
import com.torvora.app.sjkh.util.UploadManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频自动录制，读入文字提示在上面以及定时时间提示
 */
@SuppressLint("NewApi")
public class SingleVideo2Activity extends BaseFileUploadCallbackActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

    public static String videoTitle = "";

    public static String videoDescription = "";

    /**
     * Overwritten from a string resource in initViews, so a value assigned before launch does not
     * survive.
     */
    public static String serverDomain = "";

    public static String uploadPath = "";

    public static String uploadFormKey = "";

    /**
     * Sets both the prompt text and the recording length: five seconds per entry with a 15-second
     * minimum. Null or empty is replaced with a single placeholder entry in initViews.
     */
    public static String[] readingTexts = null;

    private LoadingDialog loadingDialog;

    private LinearLayout recordLayout, previewEntryLayout, submitLayout;

    private TextView tipText;

    private SurfaceView cameraSurface;

    private SurfaceHolder surfaceHolder;

    private Camera camera;

    private MediaRecorder mediaRecorder;

    private UploadManager uploader;

    private TextView timerText, alertText;

    private ImageView startIcon, recordButton;

    private TextView backButton;

    private View previewPanel;

    private Timer countdownTimer;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * the timer thread update views there.
     */
    private Handler handler = new Handler();

    private boolean recording = false;

    /* 0=front 1=back */
    private int cameraFacing = 0;

    private String videoFilePath = "";

    /**
     * Reset by startUpload and raised by retryUpload; onUploadFailure retries while it is below 2.
     */
    int uploadAttempts = 0;

    int cameraId = 0;

    /**
     * Starts at zero, so remainingSeconds also starts at zero; startRecording, stopRecording and
     * onRestart set both to the real limit.
     */
    private int maxSeconds = 0;

    private int remainingSeconds = maxSeconds;

    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, which otherwise throws;
        // keep-screen-on stops the display sleeping during a recording.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setContentView(AppResources.Layout.activity_singlevieo2);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // 绑定控件
        initViews();

        // 绑定点击事件监听器
        bindClickListeners();

        this.uploader = new UploadManager(this);
    }

    private void bindClickListeners() {

        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 开始录像
                if (v.getId() == AppResources.Id.start_record) {

                    startRecording();

                    // 停止录像
                } else if (v.getId() == AppResources.Id.stop_record) {

                    stopRecording();
                }
            }

        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Camera and recorder are released before finishing, so the hardware is freed now
                // rather than in onDestroy.
                SingleVideo2Activity.this.setResult(RESULT_CANCELED);

                releaseCamera();
                releaseRecorder();
                finish();
            }
        });

        submitLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                confirmUpload();
            }

        });

        recordLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                previewPanel.setVisibility(View.GONE);
            }

        });

        previewEntryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Request code 1 is matched in onActivityResult, which passes an OK result on to
                // this activity's caller.
                Intent intent = new Intent(SingleVideo2Activity.this, SingleViewoPreivewActivity.class);
                intent.putExtra("videoFilePath", videoFilePath);
                SingleVideo2Activity.this.startActivityForResult(intent, 1);
            }
        });

    }

    private void initViews() {

        // surface view
        this.cameraSurface = (SurfaceView) this.findViewById(AppResources.Id.cameraSurfaceView1);

        this.startIcon = (ImageView) this.findViewById(AppResources.Id.iv_start_txt);
        this.alertText = (TextView) this.findViewById(AppResources.Id.tv_alert_txt);
        this.tipText = (TextView) this.findViewById(AppResources.Id.tip_text_begin);

        this.backButton = (TextView) this.findViewById(AppResources.Id.imgbtn_back);
        this.recordButton = (ImageView) this.findViewById(AppResources.Id.start_record);

        this.timerText = (TextView) this.findViewById(AppResources.Id.timer_txt);
        this.timerText.setVisibility(View.GONE);

        this.previewPanel = this.findViewById(AppResources.Id.layout_preview);
        this.previewPanel.setVisibility(View.GONE);
        this.previewEntryLayout = (LinearLayout) this.findViewById(AppResources.Id.layout_preview_);
        this.recordLayout = (LinearLayout) this.findViewById(AppResources.Id.layout_record);
        this.submitLayout = (LinearLayout) this.findViewById(AppResources.Id.layout_submit);

        this.loadingDialog = new LoadingDialog(this);

        serverDomain = getString(AppResources.Strings.crh_server_domain);

        // The camera is opened before the surface exists. Its preview starts only in
        // surfaceCreated, once the holder callback below has been added.
        this.camera = openCamera(CameraInfo.CAMERA_FACING_FRONT);

        // 将自身添加为回调,并开启surfaceView的buffer

        this.surfaceHolder = cameraSurface.getHolder();
        this.surfaceHolder.addCallback(this);
        // Older platform versions need the push-buffer type for a camera preview surface; newer
        // ones set it themselves and ignore this call.
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.countdownTimer = new Timer();

        //初始化朗读文字提示
        if (readingTexts == null || readingTexts.length == 0) {
            readingTexts = new String[1];
            readingTexts[0] = "无阅读文字";
        }

        String text = "";
        // Entries are joined with no separator into one prompt.
        for (String t : readingTexts) {
            text += t;
        }

        alertText.setText(text);
        alertText.setTextSize(18);
        alertText.setTextColor(Color.WHITE);
    }

    private void startRecording() {
        // Example: three texts give 15 seconds, two give 10 raised to 15, and five give 25.
        maxSeconds = readingTexts.length * 5;
        if (maxSeconds < 15) {
            maxSeconds = 15;
        }

        this.remainingSeconds = maxSeconds;

        this.tipText.setVisibility(View.VISIBLE);
        this.timerText.setVisibility(View.VISIBLE);
        this.timerText.setText("00:00");
        this.startIcon.setImageResource(AppResources.DrawableIds.ic_stop_txt);

        // stopRecording cancels and nulls the timer, and a cancelled Timer cannot schedule again,
        // so each recording gets a fresh one.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        if (countdownTimer != null) {
            countdownTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer's own thread once per second after a one-second delay, so
                    // views are touched only through handler posts.
                    remainingSeconds--;

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Single digits are padded, so 7 shows as 00:07 and 12 as 00:12.
                            if (remainingSeconds < 10) {
                                timerText.setText("00:0" + remainingSeconds);
                            } else {
                                timerText.setText("00:" + remainingSeconds);
                            }
                        }
                    });

                    // stopRecording is posted to the main thread, where it cancels this timer and
                    // resets remainingSeconds.
                    if (remainingSeconds <= 0) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                stopRecording();
                            }
                        });
                    }
                }
            }, 1000, 1000);
        }

        recording = true;

        // From here on, a click on the button is routed to stopRecording.
        recordButton.setId(AppResources.Id.stop_record);
        recordButton.setImageResource(AppResources.DrawableIds.ic_pause);

        this.tipText.setVisibility(View.GONE);

        // 准备配置录像机
        if (prepareRecorder()) {
            // 开始录像
            try {
                AppConfig.logDebug(">>>>>>>>>>>>>>>>>>>> 开始录制视频 >>>>>>>>>>>>>>>>>>>>>>>>>>");
                mediaRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            recording = true;
        } else {
            // 准备失败，则释放录像机
            releaseRecorder();
        }
    }

    private void stopRecording() {
        // Cancelling first stops further ticks from posting another stopRecording.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        timerText.setVisibility(View.GONE);
        startIcon.setImageResource(AppResources.DrawableIds.ic_satrt_record_txt);
        recording = false;

        recordButton.setId(AppResources.Id.start_record);
        recordButton.setImageResource(AppResources.DrawableIds.ic_start);

        this.tipText.setVisibility(View.VISIBLE);

        // Recomputed so that checkRecordedVideo compares against the same limit startRecording
        // used.
        maxSeconds = readingTexts.length * 5;
        if (maxSeconds < 15) {
            maxSeconds = 15;
        }

        // 停止录像
        if (mediaRecorder != null) {
            try {
                // stop throws a RuntimeException when no valid data was recorded, for example
                // right after start. It is caught so the cleanup below still runs.
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 释放Media Recorder
        releaseRecorder();
        // 获取摄像机的控制权，便于接下来的处理（摄像头未打开或已随surface释放时为null）
        if (camera != null) {
            // prepareRecorder unlocked the camera for the recorder; lock takes it back once the
            // recorder is released.
            camera.lock();
        }

        // 显示播放界面
        showPreview();

        // Must run before remainingSeconds is reset below, because it measures the recorded time
        // from the remaining count.
        checkRecordedVideo();

        remainingSeconds = maxSeconds;
    }

    private void checkRecordedVideo() {
        File file = new File(videoFilePath);
        try {
            // Elapsed time is maxSeconds minus remainingSeconds, and five seconds or less counts
            // as too short. Example with a 15-second limit: stopping at 11 remaining (4 seconds)
            // asks for a re-record, while stopping at 9 (6 seconds) goes on to the file check.
            if (remainingSeconds >= maxSeconds - 5) {
                showRetryDialog("录制的时间过短，请重新录制或者选择在线视频");
            } else {
                // 10240 bytes is 10 KB; a missing or smaller file offers only the online-video
                // choice. When both checks pass, no dialog appears and the preview panel stays
                // open.
                if (!file.exists() || MediaUtils.getFileSize(file) < 10240) {
                    showErrorDialog("录制的视频不存在或录制错误，请选择在线视频");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorDialog(String tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SingleVideo2Activity.this);
        builder.setTitle("温馨提示");
        builder.setMessage(tip);
        // Not cancellable, so the user must press a button; the only button finishes without
        // setting a result.
        builder.setCancelable(false);
        builder.setNegativeButton("在线视频", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SingleVideo2Activity.this.finish();
            }
        });
        builder.create().show();
    }

    private void showRetryDialog(String tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SingleVideo2Activity.this);
        builder.setTitle("温馨提示");
        builder.setMessage(tip);
        builder.setCancelable(false);
        builder.setNegativeButton("在线视频", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SingleVideo2Activity.this.finish();
            }
        });
        builder.setPositiveButton("重新录制", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hiding the preview panel returns to the recording view, and the next recording
                // writes the same file again.
                previewPanel.setVisibility(View.GONE);
            }
        });
        builder.create().show();
    }

    private void showPreview() {
        previewPanel.setVisibility(View.VISIBLE);
    }

    // 释放camera
    private void releaseCamera() {
        // The null check and reset to null let the back button, onDestroy and onRestart paths call
        // this without releasing twice.
        if (camera != null) {
            // 停止回调
            camera.stopPreview();
            camera.setPreviewCallback(null);

            // 释放
            camera.release();
            camera = null;
        }
    }

    // 释放Media Recorder
    private void releaseRecorder() {
        // The null check and reset to null let this run after a failed prepare and again on back
        // or destroy without releasing twice.
        if (mediaRecorder != null) {
            // 清除
            mediaRecorder.reset();
            // 释放
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    // 准备。配置Media Recorder
    @SuppressLint("NewApi")
    private boolean prepareRecorder() {
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.reset();

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            // cameraFacing uses 0 for front and 1 for back. Front: 180 for display rotations 90,
            // 180 and 270, otherwise 270. Back: 180 for rotation 180, otherwise 90.
            if (cameraFacing == 0) {
                if ((rotation == Surface.ROTATION_270) || (rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180)) {
                    mediaRecorder.setOrientationHint(180);
                } else {
                    mediaRecorder.setOrientationHint(270);
                }
            } else {
                if (rotation == Surface.ROTATION_180) {
                    mediaRecorder.setOrientationHint(180);
                } else {
                    mediaRecorder.setOrientationHint(90);
                }
            }
            // 设置录制视频源为Camera(用相机)
            camera.unlock();
            mediaRecorder.setCamera(camera);

            // Recording stops on its own after 60,000 ms, that is 60 seconds.
            mediaRecorder.setMaxDuration(1000 * 60);

            // MediaRecorder needs this order: sources, then output format, then size, bitrate and
            // encoders, then output file, then prepare. A call out of order throws
            // IllegalStateException.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // 设置录制的声音通道
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // 320 by 240 pixels at 100,000 bits per second is about 12,500 bytes of video per
            // second.
            mediaRecorder.setVideoSize(320, 240);
            mediaRecorder.setVideoEncodingBitRate(100000);

            // 设置声音编码格式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // 设置视频编码格式
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            // 设置预览界面和视频保存路径
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            // createOutputFile also stores the path in videoFilePath. Without mounted external
            // storage it returns null, and the resulting NullPointerException lands in the catch
            // below.
            mediaRecorder.setOutputFile(createOutputFile(2).toString());

            // 准备、配置完成
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            AppConfig.logError("IllegalStateException preparing MediaRecorder: " + e.getMessage());
            // Any failure, including a null camera, releases the half-built recorder and reports
            // false.
            releaseRecorder();

            return false;
        }

        return true;
    }

    /**
     * The parameter takes CameraInfo constants, while the field of the same name uses 0 for front
     * and 1 for back. This method sets that field and cameraId as side effects used by
     * prepareRecorder, and tries the other facing when the preferred one is missing (-1).
     */
    private Camera openCamera(int cameraFacing) {
        Camera tempCamera = null;
        try {
            if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                this.cameraFacing = 0;
                this.cameraId = this.findFrontCamera();
                if (this.cameraId == -1) {
                    this.cameraFacing = 1;
                    this.cameraId = this.findBackCamera();
                }
            } else {
                this.cameraFacing = 1;
                this.cameraId = this.findBackCamera();
                if (this.cameraId == -1) {
                    this.cameraFacing = 0;
                    this.cameraId = this.findFrontCamera();
                }
            }
            // Opening id -1 or a busy camera throws, and the catch makes one last attempt at the
            // back camera. If that also fails, null is returned.
            tempCamera = Camera.open(this.cameraId);
            tempCamera.cancelAutoFocus();
            setCameraDisplayOrientation(this, this.cameraId, tempCamera);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                this.cameraFacing = 1;
                this.cameraId = this.findBackCamera();
                tempCamera = Camera.open(this.cameraId);
                setCameraDisplayOrientation(this, this.cameraId, tempCamera);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }

        return tempCamera;
    }

    // 创建用于保存视频或图片的文件
    private File createOutputFile(int type) {

        File file = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // The file name is fixed, so each recording overwrites the last one in SJKH_VIDEO at
            // the external storage root.
            String dirPath = Environment.getExternalStorageDirectory().getPath() + "/SJKH_VIDEO";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            AppConfig.logDebug(">>>>>>>>>>>>>>>>>path>>>>>>>>>>>>>>>>>>>" + this.videoFilePath);
            file = new File(dirPath, "svideo_temp.mp4");
            this.videoFilePath = file.getAbsolutePath();
        }
        return file;
    }

    /**
     * Returns the first camera index whose facing is front, or -1 when there is none.
     */
    private int findFrontCamera() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        CameraInfo info = new CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns the first camera index whose facing is back, or -1 when there is none.
     */
    private int findBackCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
        CameraInfo info = new CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // 这里设置显示的偏转角度，大部分机器是顺时针90度的偏转，不排除有的机器不同
        int degrees = 0;
        switch (display.getRotation()) {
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
        // Example: a front camera mounted at 270 with display rotation 0 gives 270, mirrored to
        // 90. A back camera at 90 with display rotation 90 gives (90 - 90 + 360) % 360 = 0, and
        // adding 360 keeps the back-camera result non-negative.
        int result = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // 设置角度
        camera.setDisplayOrientation(result);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int arg1) {

    }

    @Override
    public void onCompletion(MediaPlayer arg0) {

    }

    @Override
    public void onPrepared(MediaPlayer player) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int formatId, int w, int h) {

        this.surfaceHolder = surfaceholder;

        // 用于设置自动聚焦
        if (camera != null) {
            // One autofocus pass runs on each surface change. On success cancelAutoFocus is
            // called; on failure nothing more is done.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success)// 判断聚焦是否成功
                    {
                        camera.cancelAutoFocus();
                    }
                }
            });
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {

        this.surfaceHolder = surfaceholder;
        try {
            if (camera != null) {
                // 通过surfaceview显示取景画面
                camera.setPreviewDisplay(this.surfaceHolder);
                camera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {

        if (camera != null) {
            // Removing the callback and nulling camera mean onRestart has to reopen the camera and
            // add the callback again, which it does.
            surfaceholder.removeCallback(this);
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseCamera();
        releaseRecorder();

        // Cancelling stops further ticks from posting updates or stopRecording to a finished
        // activity.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returns the screen to its ready-to-record state when the activity comes back to the
        // front.
        maxSeconds = readingTexts.length * 5;
        if (maxSeconds < 15) {
            maxSeconds = 15;
        }

        this.remainingSeconds = maxSeconds;

        if (camera == null) {
            // Re-adding the callback lets surfaceCreated attach the preview once the surface is
            // rebuilt; startPreview below also runs at once.
            camera = this.openCamera(CameraInfo.CAMERA_FACING_FRONT);
            surfaceHolder.addCallback(this);
        }
        if (camera != null) {
            camera.startPreview();
        }
        startIcon.setImageResource(AppResources.DrawableIds.ic_satrt_record_txt);
        timerText.setVisibility(View.GONE);

        previewPanel.setVisibility(View.GONE);

        recordButton.setId(AppResources.Id.start_record);
        recordButton.setImageResource(AppResources.DrawableIds.ic_start);

        tipText.setVisibility(View.VISIBLE);
    }

    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // setButton and setButton2 in confirmUpload register the positive and negative
            // buttons. Only positive starts the upload; negative just closes the dialog.
            switch (which) {

                case DialogInterface.BUTTON_POSITIVE:

                    startUpload();
                    break;
                default:
                    break;
            }
        }

    };

    public void confirmUpload() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setTitle("温馨提示");
        dialog.setMessage("上传后将不能再重新录制，你确定已经录制好并开始上传吗？");
        dialog.setButton("确定", confirmListener);
        dialog.setButton2("取消", confirmListener);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void startUpload() {
        this.loadingDialog.show("正在上传视频，由于视频文件较大，请耐心等待");
        this.uploader.setUrl(UploadManager.buildUrl(serverDomain, "/", uploadPath));

        File file = new File(this.videoFilePath);
        // Each confirmed upload starts its count at zero, so a user who chooses to re-upload gets
        // the full set of retries again.
        uploadAttempts = 0;
        this.uploader.upload(this, file, uploadFormKey, new HashMap<String, String>());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled: request 1 passes the preview's data on to this activity's
        // caller and finishes, and a cancelled preview leaves the user here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    private void retryUpload() {
        // Example: the first upload fails with the count at 0, retry 1 fails, and retry 2 fails.
        // With the count now 2, onUploadFailure shows the dialog, so three uploads are made in
        // all.
        uploadAttempts++;

        AppConfig.logDebug("重新上传 -->第" + this.uploadAttempts + "次");

        File file = new File(videoFilePath);

        this.uploader.setUrl(UploadManager.buildUrl(serverDomain, "/", uploadPath));
        this.uploader.upload(this, file, uploadFormKey, new HashMap<String, String>());
    }

    // 转义后再拼入JS单引号字符串参数
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first; otherwise the backslashes added before quotes and line
        // breaks would be doubled too. For example, it's becomes it\'s. Null stays null and is
        // concatenated as the text null.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onUploadSuccess(final int code, final String message) {
        this.loadingDialog.dismiss();
        // The JavaScript call gets the result code, the escaped message and file path in
        // single-quoted strings, and an empty final argument.
        MainActivity.getCurrent().callJSFunc("finishSVideo(" + code + ",'" + escapeJs(message) + "','" + escapeJs(videoFilePath) + "','')");
        finish();
    }

    @Override
    public void onUploadFailure(final int code, final String message) {
        if (uploadAttempts < 2) {
            retryUpload();
        } else {

            this.loadingDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("上传失败");
            builder.setMessage(message + "\n是否重新上传？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Goes back through the confirmation dialog, whose positive button resets
                    // uploadAttempts in startUpload.
                    confirmUpload();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reports the failure code and message to the same JavaScript function the
                    // success path uses, then closes.
                    MainActivity.getCurrent().callJSFunc("finishSVideo(" + code + ",'" + escapeJs(message) + "','" + escapeJs(videoFilePath) + "','')");
                    finish();
                }
            });
            builder.create().show();

        }
    }
}
