/*
 * Scans a bank card with the camera and returns the recognized result to the caller. onCreate
 * opens the camera on a worker thread and waits for it, then configurePreview scales the
 * SurfaceView to the preview size and registers for surface callbacks. Once the surface changes,
 * preview starts and one Handler drives a timed loop: RESTART_DETECT requests a preview frame,
 * DECODE passes frame bytes to OcrManager, AUTO_FOCUS refocuses periodically, and DECODE_SUCC
 * reads the card result and finishes with RESULT_OK. The same handler is given to CameraManager,
 * OcrManager and ViewfinderView, and onDestroy clears its self-rescheduling messages before it
 * releases the camera.
 */
package com.torvora.app.sjkh.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.util.StatusBarHelper;
import com.fenbelix.bankcard.sdk.core.manager.CameraManager;
import com.fenbelix.manager.OcrManager;
import com.fenbelix.bankcard.sdk.core.model.OcrResult;

@SuppressLint("HandlerLeak")
@SuppressWarnings("deprecation")
public class BankCameraActivity extends Activity implements SurfaceHolder.Callback
{
	
	private final String logTag = "cc_smart";
	
	// 拍照相关
	private CameraManager cameraManager;
	private OcrManager ocrManager;
	private int cameraState = 0;	// 正常启动状态。
    private Thread cameraThread;
	
	// 检测相关
	private boolean initialFocus = true;
	/**
	 * finderRect is the viewfinder frame mapped into preview coordinates, and cropRect is taken
	 * from it; both are computed once, when the first DECODE message creates ocrManager.
	 */
	private Rect finderRect, cropRect;

	// Activity生命周期相关
	private boolean cameraFailed = false;
	
	// 界面相关
	private ViewfinderView viewfinderView;
	private SurfaceView cameraSurface;
	private SurfaceHolder surfaceHolder;
	private ImageView flashButton;
	TextView cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_bank_orc_camera);
		StatusBarHelper.setStatusBarColor(this, getResources().getColor(AppResources.Color.theme_color));
		initViews();

		// CameraManager is given the handler, so it can post camera events back into this
		// activity's message loop.
		cameraManager = new CameraManager(this, handler);

        cameraThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    cameraManager.openCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    cameraFailed = true;
                }
            }
        });
        cameraThread.start();
        try {
            // join() blocks onCreate until openCamera has finished, so cameraFailed is settled
            // before it is checked below; join also makes the worker thread's write to
            // cameraFailed visible on this thread.
            cameraThread.join();
            cameraThread = null;
        } catch (Exception e) {
            e.printStackTrace();
            cameraFailed = true;
        }
		// finish() does not return from onCreate, so return here: configurePreview must not run
		// after a failed open.
		if (cameraFailed)
		{
			Toast.makeText(getBaseContext(), "照相机未启动！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// 初始化界面
		configurePreview();
	}
	
	/**根据预览分辨率和屏幕尺寸设置预览view的大小
	 */
	private void configurePreview()
	{
		cameraManager.setFlashMode("off");
		cameraManager.initPreviewSize();
		
		int pWidth = cameraManager.getPreviewWidth();
		int pHeight = cameraManager.getPreviewHeight();
		// A zero preview size is rejected here, because with a zero width or height the grow loop
		// below would never end.
		if (pWidth == 0 || pHeight == 0)
		{
			Toast.makeText(getBaseContext(), "照相机未启动！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int wWidth = display.getWidth();
		int wHeight = display.getHeight();
		// 该机型使用固定的屏幕高度
		if (android.os.Build.MANUFACTURER.equals("Lenovo") && android.os.Build.MODEL.equals("IdeaTabS2110AH"))
		{
			wHeight = 800;
		}
		Log.d(logTag, pWidth + "<--------W----getPreviewWidth-----H------->" + pHeight);
		Log.d(logTag, wWidth + "<--------W----WindowManager-----H------->" + wHeight);
		int tempWidth = 0;
		int tempHeight = 0;
		int surfaceWidth;
		int surfaceHeight;
		// 缩放百分比
		float scalePercent;
		// Shrink branch: the scale drops by 1% at a time until both sides fit. Example: a 1280x720
		// preview on a 1080x1920 screen fits at 84%, giving 1075x604, because 85% would make the
		// width 1088.
		if (wWidth <= pWidth || wHeight <= pHeight)
		{
			scalePercent = 100.0f;
			surfaceWidth = pWidth;
			surfaceHeight = pHeight;
			while (surfaceWidth > wWidth || surfaceHeight > wHeight)
			{
				scalePercent -= 1.0f;
				Log.d(logTag, "---xx2----->" + scalePercent / 100.0);
				surfaceHeight = (int)(pHeight * scalePercent / 100.0);
				surfaceWidth = (int)(pWidth * scalePercent / 100.0);
			}
			Log.d(logTag, "<-----22---tempWidth > wWidth || tempHeight > wHeight------>");
		}
		else
		{
			scalePercent = 100.0f;
			tempWidth = pWidth;
			tempHeight = pHeight;
			surfaceWidth = pWidth;
			surfaceHeight = pHeight;
			// Grow branch: the scale rises by 1% while both sides stay strictly smaller than the
			// screen, and the last size that fitted is kept. Example: a 640x480 preview on a
			// 1080x1920 screen stops at 169% (width 1081), so it keeps the 168% size of 1075x806.
			while (wWidth > tempWidth && wHeight > tempHeight)
			{
				scalePercent += 1.0f;
				tempWidth = (int)(pWidth * scalePercent / 100.0);
				tempHeight = (int)(pHeight * scalePercent / 100.0);
				if (wWidth > tempWidth && wHeight > tempHeight)
				{
					surfaceHeight = tempHeight;
					surfaceWidth = tempWidth;
				}
			}
			Log.d(logTag, "<------11--wWidth > pWidth && wHeight > pHeight------>");
		}
		Log.d(logTag, surfaceWidth + "<--------W----setParameters-----H------->" + surfaceHeight);

		ViewGroup.LayoutParams lp = cameraSurface.getLayoutParams();
		lp.width = surfaceWidth;
		lp.height = surfaceHeight;
		// The surface buffer size and the view's layout size are set to the same scaled values.
		cameraSurface.getHolder().setFixedSize(surfaceWidth, surfaceHeight);
		cameraSurface.setLayoutParams(lp);
		surfaceHolder = cameraSurface.getHolder();
		// surfaceChanged is what starts the preview, and it reaches this activity only after this
		// callback is registered, so configurePreview must run first.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The viewfinder gets the final surface size and the handler, so its frame is laid out
		// against the scaled preview.
		viewfinderView.setPreviewSize(surfaceWidth, surfaceHeight, handler);
		
	}

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            if (v.getId() == AppResources.Id.bt_cancel)
            {
                // Cancel finishes with result code 998 and no intent data.
                setResult(998);
                finish();
            } else if (v.getId() == AppResources.Id.bt_flash)
            {
                // 切换闪光灯
                if (flashOn)
                {
                    if (cameraManager.closeFlash())
                    {
                        flashOn = false;
                    }
                } else
                {
                    if (cameraManager.openFlash())
                    {
                        flashOn = true;
                    }
                }
            }
        }
    };
	
    private void initViews()
    {
        cameraSurface = (SurfaceView) findViewById(AppResources.Id.camera_sv);
        viewfinderView = (ViewfinderView) findViewById(AppResources.Id.camera_finderView);
        cancelButton = (TextView) findViewById(AppResources.Id.bt_cancel);
        flashButton = (ImageView) findViewById(AppResources.Id.bt_flash);
        flashButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(logTag, "surfaceCreated");
		// If surfaceDestroyed closed the camera, it is reopened here and the preview is set up
		// again when the surface comes back.
		if (!cameraManager.isOpened())
		{
			cameraManager.openCamera();
            configurePreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (holder.getSurface() == null)
		{
			Log.d(logTag, "holder.getSurface() == null");
			return;
		}
		Log.v(logTag, "surfaceChanged. w=" + width + ". h=" + height);
		surfaceHolder = holder;
		cameraManager.setPreviewDisplay(surfaceHolder);
		cameraManager.startPreview();
		// The first RESTART_DETECT after this 500 ms delay only starts focusing; frames are
		// requested by the ones that follow.
		handler.sendEmptyMessageDelayed(MessageId.RESTART_DETECT, 500);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(logTag, "surfaceDestroyed");
		// Closing the camera here is what makes surfaceCreated reopen it later.
		cameraManager.closeCamera();
		surfaceHolder = null;
	}

	private void releaseCamera()
	{
		if (cameraManager != null)
		{
			cameraManager.closeCamera();
		}
		if (ocrManager != null)
		{
			ocrManager.release();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Each of these three messages reschedules itself, so they are removed before the camera
		// and OCR engine are released, so that no pending loop step runs on them afterwards.
		handler.removeMessages(MessageId.DECODE);
		handler.removeMessages(MessageId.RESTART_DETECT);
		handler.removeMessages(MessageId.AUTO_FOCUS);
		releaseCamera();
	}

	/**
	 * flashOn starts false, matching the setFlashMode("off") call in configurePreview.
	 */
	@SuppressLint("HandlerLeak") 
    private boolean flashOn = false;
	/**
	 * These ids are the msg.what values the handler switches on, so each must stay distinct.
	 */
	class MessageId
	{
		public static final int DECODE = 200;
		public static final int DECODE_SUCC = 201;
		public static final int AUTO_FOCUS = 202;
		public static final int ENGINE_EXPIRED = 203;
		public static final int AUTHENTICATION_FAIL = 204;
		public static final int ENGINE_INITIALIZE_FAIL = 205;
		public static final int RESTART_DETECT = 206;
		public static final int UPDATE_PREVIEW_RECT = 207;
		public static final int RESTART_CAMERA_FAIL = 208;
		
	}
	
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case MessageId.DECODE:
                // On the first frame, the OCR engine is created and the finder and crop rectangles
                // are derived; later frames reuse them.
                if (ocrManager == null)
                {
                    ocrManager = new OcrManager(BankCameraActivity.this.handler, BankCameraActivity.this);
                    finderRect = cameraManager.getPreviewRect(viewfinderView.getFinder());
                    cropRect = new Rect();
                    // Example: for a finderRect of left 100, right 600, top 200, bottom 400, 20%
                    // of the 500 width is trimmed from each side, giving left 200 and right 500;
                    // bottom is 200 + 0.6 × 200 = 320, and top is then set to that same 320.
                    cropRect.left = (int)((finderRect.right - finderRect.left) * 0.2f + finderRect.left);
                    cropRect.right = finderRect.right - (int)((finderRect.right - finderRect.left) * 0.2f);
                    cropRect.bottom = (int)(finderRect.top + (finderRect.bottom - finderRect.top) * 0.6);
                    cropRect.top = cropRect.bottom;
                }
                // 解码帧数据
                byte[] frameData = (byte[])msg.obj;
                // A non-empty frame is decoded and the next detect step comes after 50 ms; a null
                // or empty frame resets the scan line, shows a toast and retries after 500 ms.
                if (frameData != null && frameData.length > 0)
                {
                    ocrManager.recognizeFrame(frameData, cameraManager.getPreviewWidth(), cameraManager.getPreviewHeight(), finderRect, cropRect);
                    // 延迟重新发送检测消息
                    handler.sendEmptyMessageDelayed(MessageId.RESTART_DETECT, 50);
                } else
                {
                    viewfinderView.setLineRect(0);
                    Toast.makeText(getBaseContext(), "相机出现问题，请重启手机！", Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessageDelayed(MessageId.RESTART_DETECT, 500);
                    break;
                }
                break;
            case MessageId.DECODE_SUCC:
                // 移除所有消息
                handler.removeMessages(MessageId.DECODE);
                handler.removeMessages(MessageId.RESTART_DETECT);
                
                String path = "/sdcard/abankcardtest.jpg";
                Log.d("tag", "-------path----->>" + path);
                // The card is read from a fixed file path, not from msg, and the result goes back
                // to the caller under the key bankcardinfo.
                OcrResult bankCardInfo = ocrManager.recognizeCard(path);
                Log.d("tag", "-------bankCardInfo----->>" + bankCardInfo.toString());
                
                Intent intent = new Intent();
                intent.putExtra("bankcardinfo", bankCardInfo);
                setResult(Activity.RESULT_OK, intent);
                BankCameraActivity.this.finish();

                break;
            case MessageId.AUTO_FOCUS:
                cameraManager.autoFocus();
                // Refocuses every 2 s, and keeps doing so until onDestroy removes the message.
                handler.sendEmptyMessageDelayed(MessageId.AUTO_FOCUS, 2000);
                break;
            case MessageId.ENGINE_EXPIRED:
                Toast.makeText(getBaseContext(), "引擎过期，请尽快更新！", Toast.LENGTH_LONG).show();
                BankCameraActivity.this.finish();
                break;
            case MessageId.AUTHENTICATION_FAIL:
                Toast.makeText(getBaseContext(), "授权失败！", Toast.LENGTH_LONG).show();
                BankCameraActivity.this.finish();
                break;
            case MessageId.ENGINE_INITIALIZE_FAIL:
                Toast.makeText(getBaseContext(), "引擎初始化失败！", Toast.LENGTH_LONG).show();
                BankCameraActivity.this.finish();
                break;
            case MessageId.RESTART_DETECT:
                // The first RESTART_DETECT focuses instead of requesting a frame; it retries
                // detection after 500 ms and starts the periodic focus after 1.5 s. Every later
                // RESTART_DETECT requests a preview frame, which the DECODE case reads as bytes
                // from msg.obj.
                if (initialFocus)
                {
                    cameraManager.autoFocus();
                    initialFocus = false;
                    handler.sendEmptyMessageDelayed(MessageId.RESTART_DETECT, 500);
                    // 间隔2S发送对焦
                    handler.sendEmptyMessageDelayed(MessageId.AUTO_FOCUS, 1500);
                } else
                {
                    cameraManager.requestPreviewFrame();
                }
                break;
            case MessageId.UPDATE_PREVIEW_RECT:
                // msg.obj must be an Integer here; it is unboxed into the scan line position for
                // the viewfinder.
                int previewHeight = (Integer)msg.obj;
                viewfinderView.setLineRect(previewHeight);
                break;
            case MessageId.RESTART_CAMERA_FAIL:
                // This id only shows alignment advice; it does not restart preview or detection.
                Toast.makeText(getBaseContext(), "请确认银行卡号对齐横线且没有反光、背景对比度清晰", Toast.LENGTH_LONG).show();
                break;
            default:
                // An unknown id restarts the preview and the detect loop, and shows the id in a
                // short toast.
                cameraManager.startPreview();
                handler.sendEmptyMessageDelayed(MessageId.RESTART_DETECT, 500);
                Toast.makeText(getBaseContext(), "<>" + msg.what, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
}
