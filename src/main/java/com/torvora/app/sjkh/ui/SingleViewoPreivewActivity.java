/*
 * Previews a recorded video file and, once the user confirms, uploads it and reports the outcome
 * to the page's JavaScript through finishSVideo. The launching intent supplies the file path and,
 * optionally, an upload URL and form key. If no URL is supplied, the target is built from
 * SingleVideo2Activity's static fields. Upload results come back through onUploadSuccess and
 * onUploadFailure: failures are retried automatically twice, then the user chooses to restart or
 * give up. A separate MediaPlayer playback path relies on surfaceCreated or surfaceChanged having
 * stored a SurfaceHolder before playVideo and onPrepared run.
 */
package com.torvora.app.sjkh.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.torvora.app.sjkh.MainActivity;
import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.base.BaseFileUploadCallbackActivity;
import com.torvora.app.sjkh.util.AppConfig;
import com.torvora.app.sjkh.util.UploadManager;
import com.torvora.app.sjkh.util.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 录制视频预览及上传。
 */
public class SingleViewoPreivewActivity extends BaseFileUploadCallbackActivity implements
        OnBufferingUpdateListener,
        OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
    private VideoView videoView;
    private String videoFilePath;
    private ImageView backButton, useButton;
    private LoadingDialog loadingDialog;
    private String uploadUrl, uploadFormKey;
    /**
     * Counts automatic retries for the current user-started upload. startUpload resets it to 0,
     * retryUpload raises it, and onUploadFailure compares it against 2.
     */
    int retryCount = 0;

    private UploadManager uploader;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can no longer be requested once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Keeps the screen awake through preview and the potentially long upload, so the device
        // does not sleep while the loading dialog is up.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(AppResources.Layout.activity_single_video_preivew);

        uploader = new UploadManager(this);
        context = this;
        initViews();
        loadingDialog = new LoadingDialog(this);
        this.videoFilePath = getIntent().getStringExtra("videoFilePath");
        // The recording screen that opened the preview may hand its own upload target; else
        // SingleVideo2Activity's.
        uploadUrl = getIntent().getStringExtra("uploadUrl");
        uploadFormKey = getIntent().getStringExtra("uploadFormKey");
        // The fallback replaces the URL and form key together, only when the URL is absent; a
        // supplied URL keeps whatever form key the intent carried.
        if (uploadUrl == null) {
            uploadUrl = UploadManager.buildUrl(SingleVideo2Activity.serverDomain, "/", SingleVideo2Activity.uploadPath);
            uploadFormKey = SingleVideo2Activity.uploadFormKey;
        }
        videoView = (VideoView) this.findViewById(AppResources.Id.videoView_preview);
        videoView.setVideoPath(this.videoFilePath);
        // The controller is attached but hidden, so playback shows no seek or pause controls; the
        // back and use buttons are the only interaction.
        MediaController mc = new MediaController(this);
        mc.setVisibility(android.view.View.GONE);
        videoView.setMediaController(mc);
        videoView.requestFocus();
        videoView.start();
    }

    private void initViews()
    {
        backButton = (ImageView) findViewById(AppResources.Id.imageView_back);
        useButton = (ImageView) findViewById(AppResources.Id.imageView_use);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops playback before finishing so the VideoView's player is not left running;
                // the caller receives RESULT_CANCELED with no data.
                videoView.stopPlayback();
                SingleViewoPreivewActivity.this.setResult(Activity.RESULT_CANCELED);
                SingleViewoPreivewActivity.this.finish();
            }
        });

        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before asking, so choosing cancel in the dialog leaves the
                // preview stopped rather than resuming.
                videoView.stopPlayback();
                showConfirmDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    public void showConfirmDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("温馨提示");
        alertDialog.setMessage("上传后将不能再重新录制，你确定已经录制好并开始上传吗？");
        // Both buttons share one listener, which tells them apart by the which argument; touching
        // outside cannot dismiss the dialog.
        alertDialog.setButton("确定", dialogClickListener);
        alertDialog.setButton2("取消", dialogClickListener);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button triggers work; the negative one just lets the dialog close.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:// 确定
                    startUpload();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:// 取消
                    break;
            }
        }
    };

    private void startUpload() {
        loadingDialog.show("正在上传视频，由于视频文件较大，请耐心等待");
        File uploadFile = new File(videoFilePath);
        uploader.setUrl(uploadUrl);

        // Resetting here gives every user-started upload, including one restarted from the failure
        // dialog, its own two automatic retries.
        retryCount = 0;
        // An empty map means no extra form fields are sent beyond the file under uploadFormKey.
        uploader.upload(this, uploadFile, uploadFormKey, new HashMap());
    }

    private void retryUpload() {
        // Incremented before uploading, so the log shows 1 for the first retry and onUploadFailure
        // sees the updated count.
        retryCount++;
        AppConfig.log("重新上传 -->第" + retryCount + "次");
        File uploadFile = new File(videoFilePath);
        uploader.setUrl(uploadUrl);

        uploader.upload(this, uploadFile, uploadFormKey, new HashMap());
    }

    /** 转义拼入js单引号字符串的文本 */
    private static String escapeJs(String s) {
        // Null passes through, so the callers' concatenation puts the text null between the
        // quotes.
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example it's becomes it\'s, not it\\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onUploadSuccess(int code, String response) {
        loadingDialog.dismiss();
        //调用页面的js方法
        MainActivity.getCurrent().callJSFunc(
                "finishSVideo(" + code + ",'" + escapeJs(response) + "','"
                        + escapeJs(videoFilePath) + "','')");
        SingleViewoPreivewActivity.this.setResult(Activity.RESULT_OK, getIntent());
        SingleViewoPreivewActivity.this.finish();
    }

    @Override
    public void onUploadFailure(final int code, final String description) {
        // Trace: the first failure (count 0) retries and count becomes 1, the second (count 1)
        // retries and count becomes 2, and the third (count 2) shows the dialog, giving three
        // attempts in all.
        if (retryCount < 2) {
            retryUpload();
        } else {
            loadingDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("上传失败");
            builder.setMessage(description + "\n是否重新上传？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reopens the confirmation dialog, whose confirm button calls startUpload and
                    // so resets retryCount.
                    showConfirmDialog();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Giving up still reports to the page via finishSVideo, passing the failure
                    // code and description, and the activity still returns RESULT_OK.
                    MainActivity.getCurrent().callJSFunc(
                            "finishSVideo(" + code + ",'" + escapeJs(description) + "','"
                                    + escapeJs(videoFilePath) + "','')");
                    SingleViewoPreivewActivity.this.setResult(Activity.RESULT_OK, getIntent());
                    SingleViewoPreivewActivity.this.finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /*---------视频播放---start--------*/
    private MediaPlayer mediaPlayer; // 媒体播放器
    private SurfaceHolder surfaceHolder; // SurfaceHolder

    /** 播放视频 */
    public void playVideo() {
        try {
            // setDisplay uses the surfaceHolder field, which is only filled by the surface
            // callbacks, so calling this before a surface exists passes null.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoFilePath);
            // 将提供MediaPlayer的Surface指定为播放视频的SurfaceHolder
            mediaPlayer.setDisplay(surfaceHolder);
            // 异步的准备 MediaPlayer
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // 视频无法打开：释放播放器并提示
            mediaPlayer.release();
            Toast.makeText(this, "视频无法播放", Toast.LENGTH_SHORT).show();
            return;
        }
        // 为MediaPlayer添加Listener
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void onBufferingUpdate(MediaPlayer arg0, int bufferingProgress) {
    }

    public void onCompletion(MediaPlayer arg0) {

    }

    /**
     * 当MediaPlayer在异步中准备好待播放的数据后自动回调这个方法。
     */
    public void onPrepared(MediaPlayer arg0) {
        // Both dimensions are 0 when the stream reports no video size, which selects the fixed
        // 300x400 fallback below; for example a 720x1280 clip sizes the surface to 720x1280.
        int vw = mediaPlayer.getVideoWidth();
        int vh = mediaPlayer.getVideoHeight();
        if (vw != 0 && vh != 0) {
            surfaceHolder.setFixedSize(vw, vh);
            mediaPlayer.start();
            return;
        }
        // 为surfaceHolder设置固定大小
        surfaceHolder.setFixedSize(300, 400);
        mediaPlayer.start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Storing the holder on both create and change keeps playVideo and onPrepared working with
        // the latest holder.
        this.surfaceHolder = holder;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }
/*---------视频播放---end--------*/
}
