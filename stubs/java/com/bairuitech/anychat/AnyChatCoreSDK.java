// Stand-in for the video SDK's core class (outside code, written from its callers): speaks a line protocol
// over TCP to the replacement server com.torvora.stubs.anychat.AnyChatServer and reports every answer on the
// main thread. Capturing and showing video are the device's part: plain stand-ins.
package com.bairuitech.anychat;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnyChatCoreSDK {
	private static final long RETRY_MS = 3000;
	private static final Map<Integer, Object> options = new HashMap<>();
	private static AnyChatCoreSDK instance;
	public static final CameraHelper mCameraHelper = new CameraHelper();
	public final SensorHelper mSensorHelper = new SensorHelper();
	public final VideoHelper mVideoHelper = new VideoHelper();

	static {
		options.put(95, 3); // capture through mCameraHelper
		options.put(83, 5); // show video through the Java display driver (mVideoHelper)
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private AnyChatBaseEvent baseEvent;
	private AnyChatTextMsgEvent textEvent;
	private AnyChatStateChgEvent stateEvent;
	private AnyChatRecordEvent recordEvent;
	private Link link;
	private int myId = -1;
	private int camState = 1, micState = 0;
	private final Map<Integer, int[]> users = new HashMap<>(); // id -> camera, mic, width, height
	private File recordFile;
	private long recordStart;

	/** One connection: its socket, and the lines said before it was up. Used on its own thread only. */
	private static final class Link {
		final ExecutorService io = Executors.newSingleThreadExecutor();
		final List<String> pending = new ArrayList<>();
		Socket socket;
		Writer out;
	}

	public static synchronized AnyChatCoreSDK getInstance(Context context) {
		if (instance == null) {
			instance = new AnyChatCoreSDK();
		}
		return instance;
	}

	public static void SetSDKOptionInt(int option, int value) {
		synchronized (options) {
			options.put(option, value);
		}
	}

	public static void SetSDKOptionString(int option, String value) {
		synchronized (options) {
			options.put(option, value);
		}
	}

	public static int GetSDKOptionInt(int option) {
		synchronized (options) {
			Object v = options.get(option);
			return v instanceof Integer ? (Integer) v : 0;
		}
	}

	private static String option(int option) {
		synchronized (options) {
			return (String) options.get(option);
		}
	}

	public void SetBaseEvent(AnyChatBaseEvent e) {
		baseEvent = e;
	}

	public void SetTextMessageEvent(AnyChatTextMsgEvent e) {
		textEvent = e;
	}

	public void SetTransDataEvent(AnyChatTransDataEvent e) {
		// no data transfer is ever sent through this stand-in
	}

	public void SetStateChgEvent(AnyChatStateChgEvent e) {
		stateEvent = e;
	}

	public void SetRecordSnapShotEvent(AnyChatRecordEvent e) {
		recordEvent = e;
	}

	public int InitSDK(int osVersion, int flags) {
		return 0;
	}

	public int Connect(String address, int port) {
		closeLink();
		link = new Link();
		tryConnect(link, address, port);
		return 0;
	}

	private void tryConnect(final Link l, final String address, final int port) {
		l.io.execute(() -> {
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(address, port), 5000);
				l.socket = s;
				l.out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				post(l, () -> baseEvent.OnAnyChatConnectMessage(true));
				for (String line : l.pending) {
					write(l, line);
				}
				l.pending.clear();
				new Thread(() -> read(l, s), "anychat-read").start();
			} catch (IOException | RuntimeException e) {
				post(l, () -> {
					baseEvent.OnAnyChatConnectMessage(false);
					main.postDelayed(() -> {
						if (l == link) {
							tryConnect(l, address, port);
						}
					}, RETRY_MS);
				});
			}
		});
	}

	private void read(Link l, Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				final String[] a = line.split(" ");
				post(l, () -> dispatch(a));
			}
		} catch (IOException ignored) {
		}
		post(l, () -> baseEvent.OnAnyChatLinkCloseMessage(0));
	}

	private void dispatch(String[] a) {
		int x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]);
		switch (a[0]) {
			case "LOGIN":
				myId = x;
				baseEvent.OnAnyChatLoginMessage(x, y);
				break;
			case "ENTER":
				baseEvent.OnAnyChatEnterRoomMessage(x, y);
				break;
			case "ONLINE":
				baseEvent.OnAnyChatOnlineUserMessage(x, y);
				break;
			case "USER":
				if (y == 0) {
					users.remove(x);
				}
				baseEvent.OnAnyChatUserAtRoomMessage(x, y != 0);
				break;
			case "STATE":
				int[] old = users.put(x, new int[]{y, Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5])});
				if (stateEvent != null && (old == null || old[0] != y)) {
					stateEvent.OnAnyChatCameraStateChgMessage(x, y);
				}
				if (stateEvent != null && (old == null || old[1] != users.get(x)[1])) {
					stateEvent.OnAnyChatMicStateChgMessage(x, users.get(x)[1] != 0);
				}
				break;
			case "TEXT":
				if (textEvent != null) {
					textEvent.OnAnyChatTextMessage(x, y, !"0".equals(a[3]), decode(a[4]));
				}
				break;
		}
	}

	/** Runs an answer on the main thread, unless its connection has been closed meanwhile. */
	private void post(final Link l, final Runnable r) {
		main.post(() -> {
			if (l == link && baseEvent != null) {
				r.run();
			}
		});
	}

	private void send(final String line) {
		final Link l = link;
		if (l != null) {
			l.io.execute(() -> {
				if (l.out == null) {
					l.pending.add(line);
				} else {
					write(l, line);
				}
			});
		}
	}

	private static void write(Link l, String line) {
		try {
			l.out.write(line + "\n");
			l.out.flush();
		} catch (IOException ignored) {
		}
	}

	private void closeLink() {
		final Link l = link;
		link = null;
		users.clear();
		if (l != null) {
			l.io.execute(() -> {
				try {
					if (l.socket != null) {
						l.socket.close();
					}
				} catch (IOException ignored) {
				}
			});
			l.io.shutdown();
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int Login(String userName, String password) {
		send("LOGIN " + encode(userName) + " " + encode(password));
		return 0;
	}

	public int EnterRoom(int roomId, String password) {
		send("ENTER " + roomId + " " + encode(password));
		return 0;
	}

	public int LeaveRoom(int roomId) {
		send("LEAVE " + roomId);
		users.clear();
		return 0;
	}

	public int Logout() {
		send("LOGOUT");
		closeLink();
		return 0;
	}

	public void Release() {
		closeLink();
		main.removeCallbacksAndMessages(null);
	}

	public int SendTextMessage(int toUserId, int secret, String message) {
		send("TEXT " + toUserId + " " + secret + " " + encode(message));
		return 0;
	}

	private boolean isSelf(int userId) {
		return userId == -1 || userId == myId;
	}

	/** Opens or closes the own camera; for another user it is a subscription the stand-in display ignores. */
	public int UserCameraControl(int userId, int open) {
		if (isSelf(userId)) {
			camState = open != 0 ? 2 : 1;
			sendState();
		}
		return 0;
	}

	public int UserSpeakControl(int userId, int open) {
		if (isSelf(userId)) {
			micState = open != 0 ? 1 : 0;
			sendState();
		}
		return 0;
	}

	private void sendState() {
		send("STATE " + camState + " " + micState + " " + captureWidth() + " " + captureHeight());
	}

	private static int captureWidth() {
		int w = GetSDKOptionInt(38);
		return w != 0 ? w : 320;
	}

	private static int captureHeight() {
		int h = GetSDKOptionInt(39);
		return h != 0 ? h : 240;
	}

	public int GetCameraState(int userId) {
		if (isSelf(userId)) {
			return camState;
		}
		int[] u = users.get(userId);
		return u == null ? 0 : u[0];
	}

	public int GetUserVideoWidth(int userId) {
		if (isSelf(userId)) {
			return camState == 2 ? captureWidth() : 0;
		}
		int[] u = users.get(userId);
		return u == null || u[0] != 2 ? 0 : u[2];
	}

	public int GetUserVideoHeight(int userId) {
		if (isSelf(userId)) {
			return camState == 2 ? captureHeight() : 0;
		}
		int[] u = users.get(userId);
		return u == null || u[0] != 2 ? 0 : u[3];
	}

	/** Showing video is the device's part. */
	public int SetVideoPos(int userId, Surface surface, int left, int top, int right, int bottom) {
		return 0;
	}

	public String[] EnumVideoCapture() {
		String[] names = new String[mCameraHelper.GetCameraNumber()];
		for (int i = 0; i < names.length; i++) {
			names[i] = CameraHelper.name(i);
		}
		return names;
	}

	public String GetCurVideoCapture() {
		return mCameraHelper.GetCameraNumber() == 0 ? "" : CameraHelper.name(mCameraHelper.current);
	}

	public int SelectVideoCapture(String name) {
		String[] names = EnumVideoCapture();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				mCameraHelper.current = i;
			}
		}
		return 0;
	}

	/** Starts or stops recording into the option-12 directory; a stop reports the file. */
	public int StreamRecordCtrlEx(final int userId, int start, final int flags, final int param, final String userStr) {
		if (start != 0) {
			recordFile = new File(option(12), "rec_" + System.currentTimeMillis() + ".mp4");
			recordStart = SystemClock.elapsedRealtime();
			return 0;
		}
		if (recordFile == null) {
			return 0;
		}
		final File file = recordFile;
		recordFile = null;
		final int elapse = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
		int err = 0;
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// the stand-in capture gives no frames: the record holds what was recorded
			out.write(("user " + userId + " flags " + flags + " seconds " + elapse + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			err = -1;
		}
		final int dwErr = err;
		main.post(() -> {
			if (recordEvent != null) {
				recordEvent.OnAnyChatRecordEvent(userId, dwErr, file.getPath(), elapse, flags, param, userStr);
			}
		});
		return 0;
	}

	/** Writes a still of the (stand-in) video into the option-13 directory and reports it. */
	public int SnapShot(final int userId, final int flags, final int param) {
		final File file = new File(option(13), "snap_" + System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		int err = 0;
		try (OutputStream out = new FileOutputStream(file)) {
			// The still is an empty bitmap of the capture size rather than a frame of the user's
			// video, as the real SDK's snapshot would give.
			Bitmap.createBitmap(captureWidth(), captureHeight(), Bitmap.Config.RGB_565)
					.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			err = -1;
		}
		final int dwErr = err;
		main.post(() -> {
			if (recordEvent != null) {
				recordEvent.OnAnyChatSnapShotEvent(userId, dwErr, file.getPath(), flags, param, "");
			}
		});
		return 0;
	}

	/** The device's orientation sensor: a plain stand-in. */
	public static class SensorHelper {
		public void InitSensor(Context context) {
		}

		public void DestroySensor() {
		}
	}

	/** The device's cameras: which one is chosen; opening and previewing are the device's part. */
	public static class CameraHelper implements SurfaceHolder.Callback {
		public final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
		private int current;

		static String name(int index) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(index, info);
			return index + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? " Front" : " Back");
		}

		public void SetContext(Context context) {
		}

		public int GetCameraNumber() {
			return Camera.getNumberOfCameras();
		}

		public void SelectCamera(int index) {
			if (index < GetCameraNumber()) {
				current = index;
			}
		}

		public void SelectVideoCapture(int facing) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < GetCameraNumber(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					current = i;
				}
			}
		}

		public void SwitchCamera() {
			if (GetCameraNumber() > 0) {
				current = (current + 1) % GetCameraNumber();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

	/** Showing received video through callbacks: which surface shows which user. */
	public static class VideoHelper {
		private final List<SurfaceHolder> holders = new ArrayList<>();
		private final Map<Integer, Integer> users = new HashMap<>();

		public int bindVideo(SurfaceHolder holder) {
			holders.add(holder);
			return holders.size() - 1;
		}

		public void SetVideoUser(int index, int userId) {
			users.put(index, userId);
		}
	}
}
