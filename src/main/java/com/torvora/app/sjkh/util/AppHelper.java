/*
 * Clipboard helpers and network helpers for the app's background image and open time. The
 * clipboard methods pick the android.content or the older android.text clipboard by SDK level.
 * Both network methods rewrite the "upload" part of a caller-supplied URL into an endpoint, reset
 * the default HTTPS socket factory, and report status to a Handler as -101, -102 or -103.
 * loadBackground starts fetchOpenTime on a new thread, which may update the shared static
 * openTime, and sets a layout background from a local file or a bundled drawable.
 */
package com.torvora.app.sjkh.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.torvora.app.sjkh.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class AppHelper {

	/**
	 * 允许访问的时间
	 */
	public static int openTime = 3;

	/**
	 * 复制到粘贴板
	 * 
	 * @param context
	 * @param copyString
	 *            要复制的字符串
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static boolean copyToClipboard(Context context, String copyString) {
		// A null context returns false without touching any clipboard service.
		if (null == context) {
			return false;
		}
		boolean result = true;
		// The check is "> HONEYCOMB", so API 11 itself uses the older android.text clipboard.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			// On the newer path the text becomes a single plain-text ClipData item with the fixed
			// label "label"; a missing service gives false.
			ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cmb != null) {
				ClipData clip = ClipData.newPlainText("label", copyString);
				cmb.setPrimaryClip(clip);
				result = true;
			} else {
				result = false;
			}
		} else {
			// The older path replaces the clipboard text directly with setText.
			android.text.ClipboardManager cmb = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cmb != null) {
				cmb.setText(copyString);
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * 取得粘贴板中的内容
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static String getClipboardText(Context context) {
		// A null context returns null without querying the clipboard.
		if (null == context) {
			return null;
		}
		String result = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// Only the first item of the primary clip is read; an empty clip, or an item with no
			// text such as a URI-only item, leaves the result null.
			if (cmb != null && cmb.getPrimaryClip() != null && cmb.getPrimaryClip().getItemCount() >= 1) {
				ClipData.Item clipData = cmb.getPrimaryClip().getItemAt(0);
				if (clipData != null && clipData.getText() != null) {
					result = clipData.getText().toString();
				}
			}
		} else {
			android.text.ClipboardManager cmb = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cmb != null && cmb.getText() != null) {
				result = cmb.getText().toString();
			}
		}

		return result;
	}

	/**
	 * 清空粘贴板
	 * 
	 * @param context
	 */
	public static void clearClipboard(Context context) {
		// Clearing stores null text through copyToClipboard, so a null context or missing service
		// is ignored silently.
		copyToClipboard(context, null);
	}

	/**
	 * Delegates each check to the platform default hostname verifier; both network methods install
	 * it on HTTPS connections.
	 */
	final static HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String s, SSLSession sslsession) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslsession);
		}
	};

	/**
	 * 使用系统默认的证书校验
	 */
	private static void useSystemTrustManagers() {
		try {
			// Passing null key and trust managers makes the context use the platform defaults; the
			// factory is installed process-wide for every later HttpsURLConnection, and any
			// failure is only printed.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载背景图
	 * 
	 * @param context
	 * @param path
	 *            url
	 * @param handler
	 *            非200响应或出错时收到-103
	 */
	@SuppressLint("DefaultLocale")
	public static void downloadBackground(Context context, String path, Handler handler) {
		HttpURLConnection con = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			if (TextUtils.isEmpty(path)) {
				return;
			}
			path = path.replace("upload/", "template-3.0/img/appbg/bg.png");
			path = path.replace("upload", "template-3.0/img/appbg/bg.png");
			String packName = context.getPackageName();
			// The image is saved as <external storage>/sjkh/<package name>/bg.png.
			String dir = Environment.getExternalStorageDirectory() + "/sjkh/" + packName + "/";
			File file = new File(dir);
			URL url = new URL(path);
			useSystemTrustManagers();
			if (url.getProtocol().toLowerCase().equals("https")) {
				con = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) con).setHostnameVerifier(HOSTNAME_VERIFIER);
			} else {
				con = (HttpURLConnection) url.openConnection();
			}

			con.setConnectTimeout(10000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			// Success sends no Handler message; only a non-200 response or an exception sends
			// -103. The directory is created only once a 200 arrives.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 得到输入流
				is = con.getInputStream();
				int len;
				byte[] buffer = new byte[1024];
				File savefile = new File(file, "bg.png");
				if (!file.exists()) {
					file.mkdirs();
				}

				// An existing bg.png is overwritten, and the body is copied in 1024-byte chunks.
				fos = new FileOutputStream(savefile);
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}

			} else {
				handler.sendEmptyMessage(-103);
			}

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-103);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 取得app可访问时间
	 * 
	 * @param context
	 * @param path
	 * @param handler
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public static String fetchOpenTime(Context context, String path, Handler handler) {
		HttpURLConnection con = null;
		try {
			// An empty path is reported as -102, the same code used for every failure here.
			if (TextUtils.isEmpty(path)) {
				handler.sendEmptyMessage(-102);
				return null;
			}
			path = path.replace("upload/", "getAppOpen.do");
			path = path.replace("upload", "getAppOpen.do");
			URL url = new URL(path);
			useSystemTrustManagers();
			if (url.getProtocol().toLowerCase().equals("https")) {
				con = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) con).setHostnameVerifier(HOSTNAME_VERIFIER);
			} else {
				con = (HttpURLConnection) url.openConnection();
			}
			con.setConnectTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoInput(true);
			// Body lines are joined without newlines and parsed as JSON. For {"open_time":"5"},
			// openTime becomes 5, -101 is sent and the raw body is returned. A missing key or
			// non-numeric value throws and ends in -102.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = con.getInputStream();
				BufferedReader bf = new BufferedReader(new InputStreamReader(in));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = bf.readLine()) != null) {
					sb.append(line);
				}
				String jsonResult = sb.toString();
				JSONObject jsonObject = new JSONObject(jsonResult);
				if (jsonObject != null) {
					String onlineTime = jsonObject.getString("open_time");
					if (!TextUtils.isEmpty(onlineTime)) {
						openTime = Integer.parseInt(onlineTime);
					}
				}
				handler.sendEmptyMessage(-101);
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-102);
			return null;
		} finally {
			// The connection is disconnected on every path, including the early returns.
			if (con != null) {
				con.disconnect();
			}
		}
		// Reached after a non-200 response.
		handler.sendEmptyMessage(-102);
		return null;
	}

	/**
	 * 解析和映射图片
	 * 
	 * @param filePath
	 * @param uploadUrl
	 * @param context
	 * @param handler
	 * @param layout
	 * @return
	 */
	public static Bitmap loadBackground(String filePath, final String uploadUrl, final Context context, final Handler handler,
			RelativeLayout layout) {
		// Each call starts a new thread; the returned body is discarded, so the Handler messages
		// and openTime are the only results, and they arrive after this method returns.
		new Thread() {
			public void run() {
				AppHelper.fetchOpenTime(context, uploadUrl, handler);
			};
		}.start();
		Bitmap bitmap = null;
		try {
			File imageFile = new File(filePath);
			// A decodable file is set as the background and returned. A missing or undecodable
			// file, or an exception, falls through to the bundled drawable. The return is then
			// null unless decoding had already succeeded.
			if (imageFile.exists()) {
				bitmap = BitmapFactory.decodeFile(filePath);
				if (bitmap != null) {

					layout.setBackgroundDrawable(new BitmapDrawable(bitmap));
					return bitmap;
				}
			}
		} catch (Exception e) {
		}
		layout.setBackgroundDrawable(context.getResources().getDrawable(AppResources.DrawableIds.bg));
		return bitmap;
	}

}
