/*
 * Drives a two-party AnyChat video session for DoubleVideoActivity: it sets up the SDK, connects
 * and logs in, enters a room, shows the local and remote video streams, and closes everything when
 * the call ends. The call start() must come first; it stores the connection fields that the SDK
 * setup, the view setup and the login read in that order. Once it runs, a timer posts a message
 * every 500 ms. The handler then binds each stream to its surface as soon as that stream reports a
 * size. SDK callbacks, text commands and button clicks all end the session through finish(), which
 * calls destroy(). Each of these paths reports an outcome code to the page's script through
 * MainActivity.callJSFunc("APP_video.finishVideo(n)"), and finishCount makes sure most of them
 * report only once.
 */
package com.torvora.app.sjkh.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatStateChgEvent;
import com.bairuitech.anychat.AnyChatTextMsgEvent;
import com.bairuitech.anychat.AnyChatTransDataEvent;
import com.bairuitech.demo.ConfigEntity;
import com.bairuitech.demo.ConfigService;
import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.MainActivity;
import com.torvora.app.sjkh.util.AppConfig;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class AnyChatVideoHandler implements View.OnClickListener, AnyChatBaseEvent,
        AnyChatTextMsgEvent, AnyChatStateChgEvent, AnyChatTransDataEvent {
    public Context context;
    public DoubleVideoActivity activity;
    public AnyChatCoreSDK sdk = null;
    /**
     * Set by endCall() and cleared by rebindVideo(); while true, the timer tick skips all surface
     * binding.
     */
    boolean bSessionEnd = false;
    private boolean bLocalVideoOpened = false;
    private boolean bRemoteVideoOpened = false;
    /**
     * Acts as a run-once guard: each exit path checks that it is 0 and then increments it, so the
     * finish call and the script notification happen once. start() resets it to 0.
     */
    public int finishCount = 0;
    /**
     * Counts failed connect results. It starts at 1 and the fourth failure ends the session.
     */
    private int connectCount = 1;
    private int localUserId;

    private String lastMessage;

    private int remoteUserId;
    private String serverAddress;
    private int serverPort;
    private int roomId;
    private String authKey;

    /**
     * Drive the periodic bindVideoSurfaces() calls. destroy() cancels the timer and nulls the task
     * and the handler.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Handler handler;

    /**
     * Only stores the references. No SDK object exists until start() runs, so destroy() and
     * endCall() return early or skip SDK calls before then.
     */
    public AnyChatVideoHandler(Context context, DoubleVideoActivity activity) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * The fields must be assigned before initSdk(), because applySdkOptions() writes authKey into
     * the SDK. They must also come before setupVideoViews() and connectAndLogin(), which read
     * remoteUserId and the server fields. Calling start() again resets the counters and flags,
     * which lets one handler run a fresh session.
     */
    @SuppressLint("HandlerLeak")
    public void start(String authKey, int localUserId, int remoteUserId, String serverAddress, int serverPort, int roomid) {
        this.localUserId = localUserId;
        this.remoteUserId = remoteUserId;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.roomId = roomid;
        this.authKey = authKey;

        // Resetting this here starts the three-failure tolerance again for each new session.
        connectCount = 1;

        AppConfig.log("本地用户：" + localUserId + " 对方用户 " + remoteUserId);

        finishCount = 0;
        bSessionEnd = false;
        bLocalVideoOpened = false;
        bRemoteVideoOpened = false;

        // 初始化音视频引擎
        initSdk();

        // 布局信息
        setupVideoViews();

        // 连接并登陆
        connectAndLogin();

        // Handler() binds to the looper of the thread that calls start(), so bindVideoSurfaces()
        // runs on that thread and not on the timer thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                bindVideoSurfaces();
                super.handleMessage(msg);
            }
        };

        // Checking for null lets ticks that were already queued when destroy() nulled the handler
        // do nothing.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    Message message = new Message();
                    handler.sendMessage(message);
                }
            }
        };

        // A daemon timer with a first delay of 1000 ms and then a period of 500 ms. It polls
        // because a stream's size is unknown until the SDK reports it.
        timer = new Timer(true);
        timer.schedule(timerTask, 1000, 500);
    }

    /**
     * Listeners are registered before InitSDK. Options are applied right after it, so they come
     * before connectAndLogin() opens the connection.
     */
    private void initSdk() {
        sdk = new AnyChatCoreSDK();
        sdk.SetBaseEvent(this);
        sdk.SetTextMessageEvent(this);
        sdk.SetTransDataEvent(this);
        sdk.SetStateChgEvent(this);
        sdk.InitSDK(android.os.Build.VERSION.SDK_INT, 0);
        applySdkOptions();
        sdk.mSensorHelper.InitSensor(this.context);
        AnyChatCoreSDK.mCameraHelper.SetContext(activity);
    }

    /**
     * Prepares the surfaces and the camera choice before connecting. How the camera is chosen
     * depends on whether SDK option 95 reads 3.
     */
    private void setupVideoViews() {
        activity.getRemoteSurfaceView().getHolder().setKeepScreenOn(true);
        activity.getLocalSurfaceView().setOnClickListener(this);

        ConfigEntity config = ConfigService.LoadConfig(this.context);
        if (config.mVideoOverlay != 0) // SDK需要工作在Overlay模式下面
        {
            activity.getLocalSurfaceView().getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
            activity.getLocalSurfaceView().getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);

            if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1) // 如果有2个以上摄像头，则允许切换摄像头
            {
                activity.getSwitchCameraButton().setVisibility(View.VISIBLE);
            }
        } else {
            // In the other branch, the SDK's own capture list is used. With more than one device,
            // the switch button is shown and the first device name that contains "Front" is
            // selected; if none matches, the selection stays as it was.
            String[] strVideoCaptures = sdk.EnumVideoCapture();
            if (strVideoCaptures != null && strVideoCaptures.length > 1) // 如果有2个以上摄像头，则允许切换摄像头
            {
                activity.getSwitchCameraButton().setVisibility(View.VISIBLE);
                for (int i = 0; i < strVideoCaptures.length; i++) {
                    String devicename = strVideoCaptures[i];
                    if (devicename.indexOf("Front") >= 0) {
                        sdk.SelectVideoCapture(devicename);
                        break;
                    }
                }

            }
        }

        // 如果采用回调数据的视频显示方式
        if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
            // The remote surface is bound up front here, tied to remoteUserId through the returned
            // index. rebindVideo() repeats the same binding.
            int index = sdk.mVideoHelper.bindVideo(activity.getRemoteSurfaceView().getHolder());
            sdk.mVideoHelper.SetVideoUser(index, remoteUserId);
        }
    }

    /**
     * Splits the text on a literal "||". For example, "a||b" gives two passes, writing "a" and
     * then "b" into the view the activity returns. A null message shows nothing.
     */
    private void showMessages(String msg) {

        if (msg == null) {
            return;
        }
        String[] strTexts = msg.split("\\|\\|");
        for (int i = 0; i < strTexts.length; i++) {
            TextView newTextView = activity.getMessageTextView();
            newTextView.setText(strTexts[i]);
            // 如果想使用带滚动条的TextView，就必须要加上这函数
            newTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
            newTextView.setScrollBarFadeDuration(2);
            newTextView.setTextColor(Color.WHITE);
        }

    }

    /**
     * Connect and Login are issued back to back. Their results arrive later through
     * OnAnyChatConnectMessage and OnAnyChatLoginMessage. The user name is "user" followed by
     * localUserId, such as "user42".
     */
    public void connectAndLogin() {
        //开始连接AnyChat服务器
        sdk.Connect(serverAddress, serverPort);
        //发送登录请求
        sdk.Login("user" + localUserId, context.getString(AppResources.Strings.anychat_login_password));
        AppConfig.log("开始连接服务器 地址：" + serverAddress + ":" + serverPort);
    }

    /**
     * Only failures are handled, and this method never calls Connect again; it just counts the
     * failures it is told about. Traced from connectCount = 1, failures one to three raise it to
     * 2, 3 and 4, and the fourth failure sees 4 > 3 and ends the session.
     */
    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {
        AppConfig.log("连接服务器结果  bSuccess：" + bSuccess);
        if (!bSuccess) {
            if (connectCount > 3) {
                finishCount++;
                //回调 关闭视频页面
                MainActivity.instance.callJSFunc("APP_video.finishVideo(4)");
                // The script gets code 4 at once, and finish() follows 2000 ms later on a Handler
                // for the current thread's looper.
                Toast.makeText(context, "连接视频服务超时,2秒后即将退出，退出后请打开重试！", Toast.LENGTH_SHORT).show();
                //延迟两秒关闭视频页面
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        AnyChatVideoHandler.this.finish();
                    }

                }, 2000);

            } else {
                connectCount++;
            }
            return;
        }

    }

    /**
     * Success (error code 0) leads to EnterRoom and SelectCamera(1). A nonzero login error gets no
     * handling here.
     */
    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        if (dwErrorCode == 0) {
            //系统登陆成功，开始进入房间
            sdk.EnterRoom(roomId, context.getString(AppResources.Strings.anychat_room_password));
            AnyChatCoreSDK.mCameraHelper.SelectCamera(1);
            AppConfig.log("系统登录成功开始进入房间，信息Id：" + roomId);

        }

    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        AppConfig.log("进入房间成功，信息 dwRoomId：" + dwRoomId + "   dwErrorCode:" + dwErrorCode);
    }

    /**
     * These state callbacks are required by the interface and do nothing.
     */
    @Override
    public void OnAnyChatMicStateChgMessage(int dwUserId, boolean bMicState) {
    }

    @Override
    public void OnAnyChatCameraStateChgMessage(int dwUserId, int dwState) {
    }

    @Override
    public void OnAnyChatChatModeChgMessage(int dwUserId, boolean bChatMode) {
    }

    @Override
    public void OnAnyChatActiveStateChgMessage(int dwUserId, int dwState) {
    }

    @Override
    public void OnAnyChatP2PConnectStateMessage(int dwUserId, int dwState) {
    }

    /**
     * Runs on each timer tick. A stream is bound once its camera state is 2 and its width is
     * nonzero; the opened flag then stops rebinding until something clears it. Outside the option
     * 83 == 5 mode, the surface is set to RGB_565 at the stream's exact size. Id -1 refers to the
     * local camera throughout.
     */
    private void bindVideoSurfaces() {
        // 判断是否显示远程用户视频
        if (!bSessionEnd && sdk != null) {
            if (!bRemoteVideoOpened && sdk.GetCameraState(remoteUserId) == 2) {
                if (sdk.GetUserVideoWidth(remoteUserId) != 0) {
                    SurfaceHolder holder = activity.getRemoteSurfaceView().getHolder();
                    if (AnyChatCoreSDK.GetSDKOptionInt(83) != 5) {
                        holder.setFormat(PixelFormat.RGB_565);
                        holder.setFixedSize(sdk.GetUserVideoWidth(remoteUserId), sdk.GetUserVideoHeight(remoteUserId));
                    }
                    Surface surface = holder.getSurface();
                    // 设置远程视频显示
                    sdk.SetVideoPos(remoteUserId, surface, 0, 0, 0, 0);
                    bRemoteVideoOpened = true;
                }
            }
            // 判断是否显示本地摄像头图像
            if (!bLocalVideoOpened && sdk.GetCameraState(-1) == 2) {
                if (sdk.GetUserVideoWidth(-1) != 0) {
                    SurfaceHolder holder = activity.getLocalSurfaceView().getHolder();
                    if (AnyChatCoreSDK.GetSDKOptionInt(83) != 5) {
                        holder.setFormat(PixelFormat.RGB_565);
                        holder.setFixedSize(sdk.GetUserVideoWidth(-1), sdk.GetUserVideoHeight(-1));
                    }

                    Surface surface = holder.getSurface();
                    sdk.SetVideoPos(-1, surface, 0, 0, 0, 0);
                    bLocalVideoOpened = true;
                }

            }
        }
    }

    /**
     * Turns on camera and audio for both users, then clears both opened flags so the next timer
     * tick binds the surfaces again.
     */
    private void openVideoAndSpeak() {

        sdk.UserCameraControl(remoteUserId, 1);
        sdk.UserSpeakControl(remoteUserId, 1);
        sdk.UserCameraControl(-1, 1);
        sdk.UserSpeakControl(-1, 1);

        bRemoteVideoOpened = false;
        bLocalVideoOpened = false;
    }

    /**
     * Does nothing unless option 83 reads 5. In that case it rebinds the remote surface, reopens
     * media and clears bSessionEnd so the timer can bind again.
     */
    public void rebindVideo() {

        if (sdk == null) {
            return;
        }
        // 如果采用回调数据的视频显示方式
        if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
            int index = sdk.mVideoHelper.bindVideo(activity.getRemoteSurfaceView().getHolder());
            sdk.mVideoHelper.SetVideoUser(index, remoteUserId);
            openVideoAndSpeak();
            bSessionEnd = false;
        }
    }

    /**
     * Cancelling the timer first means no tick touches the SDK after Release. endCall() closes
     * media while still in the room, and only then are LeaveRoom, Logout and Release called. The
     * sdk field keeps its reference afterwards, so the null guard does not stop a second call.
     */
    public void destroy() {
        if (sdk == null) {
            return;
        }
        timer.cancel();
        endCall();
        sdk.mSensorHelper.DestroySensor();
        sdk.LeaveRoom(roomId);
        sdk.Logout();
        sdk.Release();
        timerTask = null;
        handler = null;
        activity.finish();
    }

    /**
     * Empty: pausing leaves the session running.
     */
    public void onPause() {
    }

    /**
     * Closes camera and audio for both sides and halts surface binding. It sends code 2 to the
     * script only when no other exit path has already claimed finishCount.
     */
    public void endCall() {
        if (sdk != null) {
            bSessionEnd = true;
            sdk.UserCameraControl(remoteUserId, 0);
            sdk.UserSpeakControl(remoteUserId, 0);
            sdk.UserCameraControl(-1, 0);
            sdk.UserSpeakControl(-1, 0);
        }
        if (finishCount == 0) {
            finishCount++;
            if (MainActivity.getCurrent() != null && !MainActivity.instance.isFinishing()) {
                MainActivity.instance.callJSFunc("APP_video.finishVideo(2)");
            }
        }
    }

    /**
     * Every exit path in this class goes through here.
     */
    public void finish() {
        destroy();
    }

    /**
     * Closes only the streams marked as opened. By the time finish() runs, finishCount is already
     * 1, so the endCall() inside destroy() sends nothing, and the code-2 notice comes from this
     * method instead.
     */
    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
        AppConfig.log("OnAnyChatLinkCloseMessage 日志 dwErrorCode：" + dwErrorCode);
        if (bRemoteVideoOpened) {
            sdk.UserCameraControl(remoteUserId, 0);
            sdk.UserSpeakControl(remoteUserId, 0);
            bRemoteVideoOpened = false;
        }
        if (bLocalVideoOpened) {
            sdk.UserCameraControl(-1, 0);
            sdk.UserSpeakControl(-1, 0);
            bLocalVideoOpened = false;
        }
        if (finishCount == 0) {
            finishCount++;
            finish();
            if (MainActivity.getCurrent() != null && !MainActivity.getCurrent().isFinishing()) {
                MainActivity.instance.callJSFunc("APP_video.finishVideo(2)");
            }
        }
    }

    /**
     * A change in online users triggers rebindVideo(), which acts only in the option 83 == 5 mode.
     */
    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
        AppConfig.log("OnAnyChatOnlineUserMessage 日志 dwUserNum：" + dwUserNum + "  dwRoomId:" + dwRoomId);
        rebindVideo();
    }

    /**
     * Ignores any user other than remoteUserId. When that user leaves, their media is closed and
     * the session ends once with code 2. When they enter, their camera and audio are opened, and
     * the timer binds the stream once it reports a size.
     */
    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        AppConfig.log("OnAnyChatUserAtRoomMessage 日志 dwUserId：" + dwUserId + "  bEnter:" + bEnter);
        if (dwUserId == remoteUserId) {
            if (!bEnter) {
                sdk.UserCameraControl(dwUserId, 0);
                sdk.UserSpeakControl(dwUserId, 0);
                bRemoteVideoOpened = false;
                if (finishCount == 0) {
                    finishCount++;
                    finish();
                    if (MainActivity.getCurrent() != null && !MainActivity.getCurrent().isFinishing()) {
                        MainActivity.instance.callJSFunc("APP_video.finishVideo(2)");
                    }
                }
            } else {
                sdk.UserCameraControl(dwUserId, 1);
                sdk.UserSpeakControl(dwUserId, 1);
            }
        }
    }

    /**
     * The local surface view has this listener set, but clicks on views other than the two buttons
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == activity.getSwitchCameraButton()) {
            if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
                AnyChatCoreSDK.mCameraHelper.SwitchCamera();
            } else {
                String[] strVideoCaptures = sdk.EnumVideoCapture();
                String strVideoCapture = sdk.GetCurVideoCapture();

                if (strVideoCaptures == null || strVideoCaptures.length <= 0)
                    return;

                // Picks the first capture device whose name differs from the current one. For
                // example, with ["A","B"] and current "A", it picks "B". The camera is turned off
                // before the switch, and the flag is cleared so the timer binds the new stream.
                for (int i = 0; i < strVideoCaptures.length; ++i) {
                    if (!strVideoCapture.equals(strVideoCaptures[i])) {
                        sdk.UserCameraControl(-1, 0);
                        bLocalVideoOpened = false;
                        sdk.SelectVideoCapture(strVideoCaptures[i]);
                        sdk.UserCameraControl(-1, 1);
                        break;
                    }
                }
            }
        } else if (v == activity.getEndCallButton()) {
            // Incrementing before finish() stops endCall() from sending a second code 2 after this
            // one.
            finishCount++;
            MainActivity.instance.callJSFunc("APP_video.finishVideo(2)");
            finish();
        }
    }

    /**
     * "verified" and "unverified" end the session and report 1 and 3 respectively. These notices
     * are sent even if another path already finished, since only the finish call is guarded. Any
     * other text is kept and shown.
     */
    @Override
    public void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid, boolean bSecret, String message) {
        AppConfig.log("OnAnyChatTextMessage 接收信息指令日志 dwFromUserid：" + dwFromUserid + "  message：" + message);
        if ("verified".equals(message)) {

            if (finishCount == 0) {
                finishCount++;
                finish();
            }
            if (MainActivity.getCurrent() != null && !MainActivity.getCurrent().isFinishing()) {
                MainActivity.instance.callJSFunc("APP_video.finishVideo(1)");
            }
        } else if ("unverified".equals(message)) {
            if (finishCount == 0) {
                finishCount++;
                finish();
            }
            if (MainActivity.getCurrent() != null && !MainActivity.getCurrent().isFinishing()) {
                MainActivity.instance.callJSFunc("APP_video.finishVideo(3)");
            }
        } else {
            this.lastMessage = message;
            showMessages(lastMessage);
        }
    }

    /**
     * File transfer callback is required by the interface and has no handling.
     */
    @Override
    public void OnAnyChatTransFile(int dwUserid, String FileName,
                                   String TempFilePath, int dwFileLength, int wParam, int lParam,
                                   int dwTaskId) { // 传输文件的回调

    }


    /**
     * Decodes the received bytes as UTF-8 and sends them to remoteUserId as a text message. The
     * whole array is decoded, and len is not used to trim it.
     */
    @Override
    public void OnAnyChatTransBuffer(int dwUserid, byte[] buf, int len) { // 传输缓冲区数据的回调
        try {
            String message = new String(buf, "utf-8");
            sdk.SendTextMessage(remoteUserId, 1, message);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    /**
     * Extended buffer callback is not handled.
     */
    @Override
    public void OnAnyChatTransBufferEx(int dwUserid, byte[] buf, int len,
                                       int wParam, int lParam, int taskid) { // 传输缓冲区数据的回调

    }

    @Override
    public void OnAnyChatSDKFilterData(byte[] buf, int len) { // 收到第三方插件的数据回调
        // 本SDK暂不涉及此回调
    }

    /**
     * 功能：应用SDK配置参数
     */
    private void applySdkOptions() {
        // The config is read from storage on each call. When mConfigMode equals 1, extra options
        // are set first; for example, mVideoFps 15 writes 60 to option 32, and options 38 and 39
        // always receive 480 and 320.
        ConfigEntity configEntity = ConfigService.LoadConfig(this.context);
        if (configEntity.mConfigMode == 1) {
            // 自定义配置模式
            AnyChatCoreSDK.SetSDKOptionInt(
                    30,
                    configEntity.mVideoBitrate);
            AnyChatCoreSDK.SetSDKOptionInt(
                    31,
                    configEntity.mVideoQuality);
            AnyChatCoreSDK.SetSDKOptionInt(
                    33, 10);
            AnyChatCoreSDK.SetSDKOptionInt(
                    32,
                    configEntity.mVideoFps * 4);
            AnyChatCoreSDK.SetSDKOptionInt(
                    38, 480);
            AnyChatCoreSDK.SetSDKOptionInt(
                    39, 320);
            AnyChatCoreSDK.SetSDKOptionInt(
                    34,
                    configEntity.mVideoPreset);
        }
        // This and the following options are written in every config mode. authKey is the value
        // that start() stored, so it must have run first.
        AnyChatCoreSDK.SetSDKOptionString(300, authKey);
        AnyChatCoreSDK.SetSDKOptionInt(
                35,
                configEntity.mConfigMode);
        AnyChatCoreSDK.SetSDKOptionInt(
                40,
                configEntity.mEnableP2P);
        AnyChatCoreSDK.SetSDKOptionInt(
                92,
                configEntity.mVideoOverlay);
        AnyChatCoreSDK.SetSDKOptionInt(
                3,
                configEntity.mEnableAEC);
        AnyChatCoreSDK.SetSDKOptionInt(
                18,
                configEntity.mUseHWCodec);
        AnyChatCoreSDK.SetSDKOptionInt(
                94,
                configEntity.mVideoRotateMode);
        AnyChatCoreSDK.SetSDKOptionInt(
                96,
                configEntity.mFixColorDeviation);
        AnyChatCoreSDK.SetSDKOptionInt(
                84,
                configEntity.mVideoShowGPURender);
        AnyChatCoreSDK.SetSDKOptionInt(
                98,
                configEntity.mVideoAutoRotation);
    }

}
