/*
 * Records a single-user video with the AnyChat SDK while the user reads the text in pages, then
 * uploads the file and reports the outcome to the web page through MainActivity's JavaScript
 * bridge. onCreate starts the SDK and begins a chain of callbacks: connect result, then login,
 * then room entry, which turns on the camera and microphone and sets recordState to 0. recordState
 * drives the start button: 0 starts recording, 1 stops it, and 2 offers the upload. The record
 * callback supplies the file path that both the preview and the upload use. Uploads retry
 * automatically, then ask the user whether to try again. The static fields carry server, room,
 * text and upload settings, which are read at start-up and again at upload time.
 */
package com.torvora.app.sjkh.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatRecordEvent;
import com.bairuitech.anychat.AnyChatVideoCallEvent;
import com.bairuitech.demo.ConfigEntity;
import com.bairuitech.demo.ConfigService;
import com.torvora.app.sjkh.MainActivity;
import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.base.BaseFileUploadCallbackActivity;
import com.torvora.app.sjkh.util.MediaUtils;
import com.torvora.app.sjkh.util.AppConfig;
import com.torvora.app.sjkh.util.LoadingDialog;
import com.torvora.app.sjkh.util.NetworkUtils;
import com.torvora.app.sjkh.util.UploadManager;
import com.torvora.app.sjkh.util.StatusBarHelper;
import com.torvora.app.sjkh.receiver.ConnectionStateChangeBroadcastReceiver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself for AnyChat base, record/snapshot and video-call events, and through its base
 * class receives the upload result callbacks.
 */
@SuppressLint("NewApi")
public class SingleVideoActivityAnychat extends BaseFileUploadCallbackActivity implements AnyChatBaseEvent,
		AnyChatRecordEvent,AnyChatVideoCallEvent {

	public static String serverAddress = "";// 远程视频服务器地址
	public static int serverPort = 8906;// 远程视频服务器端口
	public static int roomId = 8906;// 远程视频服务器房间
	public static String userName = "";
	public static String uploadAccount = "";
	public static String uploadBaseDir = "";// 上传文件的路径
	public static String uploadFileName = "";// 上传后文件的名称
	public static String uploadUrl = "";// 视频上传地址
	/**
	 * Each entry adds five seconds to the recording limit, and the entries are joined without a
	 * separator into the title; initViews replaces null or empty with one placeholder entry.
	 */
	public static String[] pages = null;// 要阅读的文字
	/**
	 * Overwritten on every snapshot callback with the path MediaUtils derives from the SDK file
	 * name.
	 */
	public static String snapshotResult = "";// 抓拍图片处理结果
	private UploadManager uploader;//上传管理器
	private LoadingDialog loadingHelper;
	private ConnectionStateChangeBroadcastReceiver.ConnectionStateListener networkListener;
	public AnyChatCoreSDK anyChat;

	private SurfaceView videoSurface;// 显示视频的SurfaceView
	private Chronometer recordTimer;// 计时器
	private TextView videoTitleText;// 视频的标题
	private ImageView startButton;// 录制or停止or上传控制按钮
	private ImageView timeBackground;// 计时器背景图
	private ImageView videoPromptImage;// 中间视频提示效果图
	private ImageView overturnButton;// 翻转按钮
	private TextView reRecordText;// 重新录制按钮
	private TextView linkText;//连接提示

	private String recordFilePath="";// 录制的视频存放路径
	private int pendingState = 0;
	private boolean isCapturing = false;
	/**
	 * Set to the start time in startRecording and moved forward in 5000 ms steps by the tick
	 * listener.
	 */
	private long lastTickTime=0;
	/**
	 * Stays -1 until the room is entered, and the start button ignores taps in that state.
	 */
	private int recordState = -1;// 0录制就绪 1录制开始、计时开始 2录制结束

	/**
	 * The same flag value is passed to every StreamRecordCtrlEx start and stop call in this class.
	 */
	private int streamFlags = 2051;

	/**
	 * Not reset anywhere in this class, so once it reaches 2, any later failure skips the
	 * automatic retries.
	 */
	int uploadRetryCount = 0;//重新上传次数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(AppResources.Layout.svideo_activity_anychat);
		StatusBarHelper.setStatusBarColor(this,getResources().getColor(AppResources.Color.theme_color));
		AppConfig.log(">>>>>>>>>>>>>> 启动单向视频>>>>>>>>>>>>>>>>>");
		// initSdk must run before initViews, because initViews calls anyChat to list the cameras
		// and pick one.
		initSdk();
		initViews();
		uploader = new UploadManager(this);
		if(loadingHelper==null){
			loadingHelper = new LoadingDialog(this);
		}
		// Registered in onResume and unregistered in onDestroy; only a disconnect gives the user
		// any feedback.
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
				Toast.makeText(SingleVideoActivityAnychat.this, "网络连接已断开,请检查网络是否连接", Toast.LENGTH_SHORT).show();
			}
		};

	}

	/**
	 * The null guard runs the setup once per instance. The event handlers are set before
	 * connectServer so that the connect result reaches this activity.
	 */
	private void initSdk() {
		if(anyChat == null) {
			anyChat = AnyChatCoreSDK.getInstance(this);
			anyChat.SetBaseEvent(this);//初始化事件回调
			anyChat.SetRecordSnapShotEvent(this);//设置录像回调
			anyChat.InitSDK(Build.VERSION.SDK_INT, 0);//初始化SDK资源
			applyConfig();//加载预设参数配置
			anyChat.mSensorHelper.InitSensor(this);
			AnyChatCoreSDK.mCameraHelper.SetContext(this);
			// 录像文件存放目录
			AnyChatCoreSDK.SetSDKOptionString(12,
					Environment.getExternalStorageDirectory() + "/sjkh/Recording/");
			AnyChatCoreSDK.SetSDKOptionInt(140, 0);
			// 抓拍图片存放目录
			AnyChatCoreSDK.SetSDKOptionString(13,
					Environment.getExternalStorageDirectory() + "/sjkh/Photo/");
			connectServer();
		}
	}

	private void initViews() {
		videoSurface = (SurfaceView) findViewById(AppResources.Id.surfaceView_anychat);
		videoPromptImage = (ImageView) findViewById(AppResources.Id.imageView_video_prompt);
		timeBackground = (ImageView) findViewById(AppResources.Id.imageView_timebg);
		startButton = (ImageView) findViewById(AppResources.Id.imageView_start);
		overturnButton = (ImageView) findViewById(AppResources.Id.imageView_overturn);
		recordTimer = (Chronometer) findViewById(AppResources.Id.chronometer1);
		reRecordText = (TextView) findViewById(AppResources.Id.textView_reRecord);
		linkText = (TextView) findViewById(AppResources.Id.textView_link);
		videoTitleText = (TextView) findViewById(AppResources.Id.video_one_textView1);
		videoSurface = (SurfaceView) findViewById(AppResources.Id.surfaceView_anychat);
		// With no text, there is one placeholder page, so the limit becomes 5 seconds.
		if(pages==null||pages.length==0){
			pages=new String[1];
			pages[0] = "无阅读文字";
		}
		// For example, three pages give the format "15秒计时：%s", and the tick listener stops at
		// 15000 ms.
		recordTimer.setFormat(pages.length * 5 + "秒计时：%s");
		String showText = "";
		for(String s:pages){
			showText += s;
		}
		videoTitleText.setText(showText);
		// Only states 0, 1 and 2 act, so taps before the room is entered (state -1) do nothing.
		startButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0录制就绪、1录制开始、2录制结束
				if (recordState == 0) {// 开始录制
					startRecording();
				} else if (recordState == 1) {// 停止录制
					// A stop tap in the first 5 s is ignored: a tap at 3.2 s does nothing, and one
					// at 5.0 s stops the recording.
					if (SystemClock.elapsedRealtime() - recordTimer.getBase() >= 5 * 1000) {
						stopRecording();
					}
				} else if (recordState == 2) { // 上传视频
					showUploadConfirm();
				}
			}
		});
		overturnButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When option 95 is 3, the camera helper switches cameras. Otherwise the code
				// closes the camera, selects the first device whose name differs from the current
				// one, and reopens it. With a single device the loop finds no match and nothing
				// changes.
				if (AnyChatCoreSDK.GetSDKOptionInt(95) != 3) {
					String[] videoCaptures = anyChat.EnumVideoCapture();
					String currentCapture = anyChat.GetCurVideoCapture();
					for (int i = 0; i < videoCaptures.length; i++) {
						if (!currentCapture.equals(videoCaptures[i])) {
							anyChat.UserCameraControl(-1, 0);
							anyChat.SelectVideoCapture(videoCaptures[i]);
							anyChat.UserCameraControl(-1, 1);
							return;
						}
					}
				} else {
					AnyChatCoreSDK.mCameraHelper.SwitchCamera();
				}
			}
		});
		recordTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				// Stops the recording automatically at the page limit: with two pages this happens
				// at the first tick at or after 10 s, and recordTimer.stop ends the ticks.
				if (SystemClock.elapsedRealtime() - chronometer.getBase() >= pages.length * 5 * 1000) {
					stopRecording();
				}
				if (SystemClock.elapsedRealtime() - lastTickTime >= 5000){
					lastTickTime += 5000;
				}
			}
		});
		// Goes straight from the finished state to a new recording. recordFilePath keeps the old
		// file until the next record callback.
		reRecordText.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reRecordText.setVisibility(View.GONE);
				startRecording();
			}
		});

		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
			// The camera helper receives the surface holder callbacks only in the mode where
			// option 95 is 3.
			videoSurface.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
		}

		//默认使用前置摄像头(需要手机本身支持)
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
			// The front camera is chosen only when the helper reports more than one camera.
			if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1) {
				// 默认打开前置摄像头
				AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(
						AnyChatCoreSDK.mCameraHelper.CAMERA_FACING_FRONT);
			}
		} else {
			// Picks the first device whose name contains "Front"; the match is case-sensitive. If
			// no device matches, or the list is null or has one entry, the default capture device
			// stays.
			String[] videoCaptures = anyChat.EnumVideoCapture();
			if (videoCaptures != null) {
				if (videoCaptures.length > 1) {
					for (int i = 0; i < videoCaptures.length; i++) {

						String devname = videoCaptures[i];
						if (devname.indexOf("Front") >= 0) {
							anyChat.SelectVideoCapture(devname);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets state 1 first, so the button's next tap means stop. It also requests one snapshot
	 * alongside the stream recording.
	 */
	private void startRecording() {
		recordState = 1;
		anyChat.StreamRecordCtrlEx(-1, 1, streamFlags, 0, "开始录制");
		anyChat.SnapShot(-1, 1024, 0);
		videoPromptImage.setVisibility(View.GONE);
		timeBackground.setVisibility(View.GONE);
		startButton.setImageResource(AppResources.DrawableIds.crh_end);
		lastTickTime = SystemClock.elapsedRealtime();
		recordTimer.setVisibility(View.VISIBLE);
		recordTimer.animate();
		// Resetting the base to now makes both the 5 s minimum and the page limit count from this
		// moment.
		recordTimer.setBase(SystemClock.elapsedRealtime());
		recordTimer.start();
	}

	/**
	 * Returns to state 0, not 2. State 2 arrives only with OnAnyChatRecordEvent and its file name,
	 * so until then a tap starts a new recording.
	 */
	private void stopRecording() {
		anyChat.StreamRecordCtrlEx(-1, 0, streamFlags, 0, "关闭录制");
		recordState = 0;
		recordTimer.stop();
	}

	/**
	 * 连接视频服务器
	 */
	public void connectServer() {
		// The result arrives later in OnAnyChatConnectMessage.
		anyChat.Connect(serverAddress, serverPort);
		AppConfig.log("开始连接服务器 地址：" + serverAddress + ":" + serverPort);
	}

	/**
	 * Custom video values are applied only in config mode 1. The mode itself and all later options
	 * are set from the loaded config in every mode.
	 */
	private void applyConfig() {
		ConfigEntity configEntity = ConfigService.LoadConfig(this);
		// 自定义视频参数
		if (configEntity.mConfigMode == 1) {
			anyChat.SetSDKOptionInt(30,
					configEntity.mVideoBitrate);
			anyChat.SetSDKOptionInt(31,
					configEntity.mVideoQuality);
			anyChat.SetSDKOptionInt(33, 10);
			// The configured frame rate is multiplied by four, so a value of 15 is passed as 60.
			anyChat.SetSDKOptionInt(32,
					configEntity.mVideoFps * 4);
			anyChat.SetSDKOptionInt(38, 480);
			anyChat.SetSDKOptionInt(39, 320);
			anyChat.SetSDKOptionInt(34,
					configEntity.mVideoPreset);
		}
		anyChat.SetSDKOptionInt(35,
				configEntity.mConfigMode);

		//P2P传输设置
		anyChat.SetSDKOptionInt(40, configEntity.mEnableP2P);
		AnyChatCoreSDK.SetSDKOptionInt(92,
				configEntity.mVideoOverlay);
		AnyChatCoreSDK.SetSDKOptionInt(3,
				configEntity.mEnableAEC);
		anyChat.SetSDKOptionInt(18, configEntity.mUseHWCodec);
		anyChat.SetSDKOptionInt(94,
				configEntity.mVideoRotateMode);
		anyChat.SetSDKOptionInt(96,
				configEntity.mFixColorDeviation);
		anyChat.SetSDKOptionInt(84,
				configEntity.mVideoShowGPURender);
		anyChat.SetSDKOptionInt(98,
				configEntity.mVideoAutoRotation);

	}

	/**
	 * Called from onRestart when no recording is finished. It reopens the camera and microphone,
	 * stops any recording, and puts the button back in state 0.
	 */
	private void restoreCapture() {
		anyChat.UserCameraControl(-1, 1);
		anyChat.UserSpeakControl(-1,1);
		// 视频录像
		anyChat.StreamRecordCtrlEx(-1, 0, streamFlags, 0, "关闭视频录制");
		// 0录制就绪、1录制开始、2录制结束
		recordState = 0;
	}

	public void releaseResources() {
		if (anyChat != null) {
			// Calls onPause before the SDK teardown below; camera, microphone, room and login are
			// all closed in this order, then the SDK drops this activity's handlers and is released.
			onPause();
			//关闭录像
			anyChat.StreamRecordCtrlEx(-1, 0, streamFlags, 0, "关闭视频录制");
			//关闭摄像头
			anyChat.UserCameraControl(-1, 0);
			//关闭麦克风
			anyChat.UserSpeakControl(-1,0);
			//释放传感器
			anyChat.mSensorHelper.DestroySensor();
			//离开房间
			anyChat.LeaveRoom(roomId);
			//注销登录
			anyChat.Logout();
			// The handlers are cleared before Release, so later SDK events no longer reach this
			// finishing activity.
			anyChat.SetBaseEvent(null);
			anyChat.SetRecordSnapShotEvent(null);
			anyChat.Release();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppConfig.log(">>>>>>>>>>>>>>>>>>>>onPause>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// Leaving the foreground finishes the activity, so a recording cannot be resumed after the
		// screen is left; a finished recording (state 2) stays for its preview and upload.
		if (recordState != 2) {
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
		AppConfig.log(">>>>>>>>>>>>>>>>>>>>onDestroy>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// Teardown runs before the network listener is removed.
		releaseResources();
		NetworkUtils.unregisterNetworkListener(this, networkListener);
		finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Points the SDK events back at this activity after it returns to the foreground.
		anyChat.SetBaseEvent(this);
		anyChat.SetRecordSnapShotEvent(this);
		// Back from the preview, a finished recording keeps its state for the upload.
		if (recordState != 2) {
			restoreCapture();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//监听网络状态
		NetworkUtils.registerNetworkListener(this, networkListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**************************************** Event ****************************************/
	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		AppConfig.log("连接服务器结果  bSuccess：" + bSuccess);
		// Logs in with the credentials from string resources. A failed connect is only logged, and
		// the connecting text stays on screen.
		if (bSuccess) {
			anyChat.Login(getString(AppResources.Strings.anychat_login_name),
					getString(AppResources.Strings.anychat_login_password));
		}
	}
	/**
	 * 登录视频服务器结果回调
	 */
	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		// A non-zero error is ignored; on success the room is entered with the room password from
		// resources.
		if (dwErrorCode == 0) {
			anyChat.EnterRoom(roomId, getString(AppResources.Strings.anychat_room_password));
			AnyChatCoreSDK.mCameraHelper.SelectCamera(1);//设置前置摄像头
			AppConfig.log("系统登录成功开始进入房间，信息Id：" + roomId);
		}
	}
	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
		AppConfig.log("进入房间成功，信息 dwRoomId：" + dwRoomId + "   dwErrorCode:" + dwErrorCode);
		// Only a successful entry sets state 0 and swaps the connecting text for the start button
		// and prompt.
		if (dwErrorCode != 0) {
			return;
		}
		//开始启用摄像头、麦克风设备
		recordState = 0;
		anyChat.UserCameraControl(-1, 1);
		anyChat.UserSpeakControl(-1, 1);
		linkText.setVisibility(View.GONE);
		startButton.setVisibility(View.VISIBLE);
		videoPromptImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {

	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {

	}

	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {

	}

	/**
	 * 上传视频 确认对话框
	 */
	public void showUploadConfirm() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("温馨提示");
		dialog.setMessage("上传后将不能再重新录制，你确定已经录制好并开始上传吗？");
		dialog.setButton("确定", dialogClickListener);
		dialog.setButton2("取消", dialogClickListener);
		dialog.setCanceledOnTouchOutside(false); // 触摸屏幕不关闭当前页面
		dialog.show();
	}
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case AlertDialog.BUTTON_POSITIVE:// 上传视频
					uploadVideo();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * 上传录制好的视频
	 */
	private void uploadVideo() {
		// The loading dialog stays open through the automatic retries and is closed only on
		// success or after the final failure.
		loadingHelper.show("正在上传视频，由于视频文件较大，请耐心等待");

		File uploadFile = new File(recordFilePath);//指定上传文件的本地路径

		// Target is rebuilt from the static uploadUrl, uploadBaseDir and uploadFileName on every
		// attempt, so retries target the same destination.
		uploader.setUrl(UploadManager.buildUrl(uploadUrl, "/", uploadBaseDir, "/", uploadFileName));

		Map<String, String> fileUploadParams = new HashMap<String, String>();
		// The upload is sent with an empty parameter map. Its result comes back through
		// onUploadSuccess or onUploadFailure.
		uploader.upload(this,uploadFile, null, fileUploadParams);


	}

	/**
	 * 重新上传视频
	 */
	private void retryUpload() {
		uploadRetryCount++;
		AppConfig.log("重新上传 -->第" + uploadRetryCount + "次");
		File uploadFile = new File(recordFilePath);
		uploader.setUrl(UploadManager.buildUrl(uploadUrl, "/", uploadBaseDir, "/", uploadFileName));
		Map<String, String> fileUploadParams = new HashMap<String, String>();
		uploader.upload(this,uploadFile, null, fileUploadParams);
	}

	/**
	 * 转义后放入JS单引号字符串
	 */
	private static String escapeJs(String value) {
		if (value == null) {
			return "null";
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/***
	 * 上传文件相关回调
	 *
	 * @param code 结果码
	 * @param msg  结果消息
	 */
	@Override
	public void onUploadSuccess(int code, String msg) {
		loadingHelper.dismiss();
		// Calls finishSVideo with the code, the message, the local file path and an empty fourth
		// argument, then closes the screen.
		MainActivity.getCurrent().callJSFunc("finishSVideo(" + code + ",'" + escapeJs(msg) + "','" + escapeJs(recordFilePath) + "','')");
		finish();

	}

	@Override
	public void onUploadFailure(final int code, final String msg) {
		//如果上传失败 则重复上传两次 如果两次都失败则提示用户选择是否再上传
		if (uploadRetryCount < 2) {
			retryUpload();
			return;
		} else {
			loadingHelper.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("上传失败");
			builder.setMessage(msg + "\n是否重新上传？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					//上传确认界面
					showUploadConfirm();
				}
			});
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reports the failure code and message to the page, just as a success is
					// reported, then closes the screen.
					MainActivity.getCurrent().callJSFunc("finishSVideo(" + code + ",'" + escapeJs(msg) + "','" + escapeJs(recordFilePath) +"','')");
					finish();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * 录制回调
	 *
	 */
	@Override
	public void OnAnyChatRecordEvent(int dwUserId, int dwRecordType, String fileName, int dwElapse,
									 int dwFlags, int dwParam, String userStr) {
		// Marks the recording as finished and stores the file path. It then turns the time
		// background into a play button that opens the preview with request code 1.
		recordState = 2;
		System.out.println(">>>>>>>>>>>>>>>>>OnAnyChatRecordEvent>>>>>>>>>>>>>>>>>>>>"+fileName);
		recordFilePath = fileName;
		startButton.setImageResource(AppResources.DrawableIds.crh_upload);
		reRecordText.setVisibility(View.VISIBLE);
		timeBackground.setImageResource(AppResources.DrawableIds.crh_video_play);
		timeBackground.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SingleVideoActivityAnychat.this, SingleViewoPreivewActivity.class);
				intent.putExtra("videoFilePath", recordFilePath);
				// The preview receives the same upload address that uploadVideo builds.
				intent.putExtra("uploadUrl", UploadManager.buildUrl(uploadUrl, "/", uploadBaseDir, "/", uploadFileName));
				startActivityForResult(intent, 1);
			}
		});
		timeBackground.setVisibility(View.VISIBLE);
	}

	/**
	 * 抓拍回调
	 */
	@Override
	public void OnAnyChatSnapShotEvent(int dwUserId, int dwErrorCode, String lpFileName,
									   int dwFlags, int dwParam, String lpUserStr) {

		AppConfig.log(">>>>>>>>>>>>>>>>>OnAnyChatSnapShotEvent>>>>>>>>>>>>>>>>>>>>" + lpFileName);
		// Only logs and stores the path; the error code is not checked.
		snapshotResult = MediaUtils.toSnapshotPath(lpFileName);
	}

	@Override
	public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode,
										int dwFlags, int dwParam, String userStr) {

	}

}
