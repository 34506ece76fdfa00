/*
 * Sends one file, plus optional text fields, as a multipart/form-data POST and reports the outcome
 * to the calling activity. upload first resolves the target with targetUrl: a full URL is used as
 * given, otherwise the path is joined onto the crh_server_domain string through buildUrl. On a new
 * thread, post then writes the request and read reads the reply. The result is posted to the main
 * looper as onUploadSuccess for a 2xx status or onUploadFailure otherwise, carrying the HTTP
 * status or a negative ERROR_ code. The target is fixed when upload is called, so setUrl only
 * affects uploads started after it.
 */
package com.torvora.app.sjkh.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torvora.app.sjkh.AppResources;
import com.torvora.app.sjkh.base.BaseFileUploadCallbackActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * 文件上传：multipart/form-data POST，在后台线程执行，结果回调到主线程。
 */
public class UploadManager {

    /**
     * Reported when connecting, sending or reading throws; it is negative so it can't clash with
     * an HTTP status.
     */
    public static final int ERROR_CONNECT = -1;
    /**
     * Reported when the file is null or not a regular file; no request is made in that case.
     */
    public static final int ERROR_FILE = -2;

    private final String serverDomain;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty by default, in which case targetUrl gives the bare server domain: "/" is appended,
     * then stripped again as a trailing slash.
     */
    private String url = "";

    public UploadManager(Context context) {
        serverDomain = context.getString(AppResources.Strings.crh_server_domain);
    }

    /** 上传地址：完整 URL，或 crh_server_domain 服务器上的路径 */
    public void setUrl(String url) {
        this.url = url;
    }

    /** 拼接地址片段，跳过空片段并合并相接处重复的 "/" */
    public static String buildUrl(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            // Only one slash is dropped per join, so "a//" + "//b" still gives "a///b". No slash
            // is ever added, so buildUrl("a", "b") gives "ab".
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/' && part.startsWith("/")) {
                part = part.substring(1);
            }
            sb.append(part);
        }
        // Trailing slashes are removed, but a lone "/" is kept because the loop stops at length 1.
        while (sb.length() > 1 && sb.charAt(sb.length() - 1) == '/') {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    private String targetUrl() {
        // Any string containing "://" counts as absolute and is used unchanged; a null url falls
        // through to buildUrl, which skips it and gives the bare domain.
        if (url != null && url.contains("://")) {
            return url;
        }
        return buildUrl(serverDomain, "/", url);
    }

    /**
     * @param fileKey 文件的表单字段名，为空时用 "file"
     * @param params  其他表单字段
     */
    public void upload(Context context, final File file, String fileKey, final Map<String, String> params) {
        // The context must be a BaseFileUploadCallbackActivity; any other context throws
        // ClassCastException here, on the caller's thread, before the worker starts.
        final BaseFileUploadCallbackActivity callback = (BaseFileUploadCallbackActivity) context;
        final String key = fileKey == null || fileKey.isEmpty() ? "file" : fileKey;
        // Resolved now on the caller's thread, so a later setUrl doesn't change this upload.
        final String target = targetUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                boolean ok = false;
                // isFile is false both for a missing path and for a directory; either one is
                // reported as ERROR_FILE with the path in the message.
                if (file == null || !file.isFile()) {
                    code = ERROR_FILE;
                    body = "上传的文件不存在：" + (file == null ? "" : file.getPath());
                } else {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                        try {
                            code = post(conn, file, key, params);
                            // For statuses of 400 and up the body comes from the error stream,
                            // because getInputStream throws for them; read turns a null stream
                            // into "".
                            body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                        } finally {
                            // disconnect runs even when reading throws; that exception then
                            // reaches the catch below and is reported as ERROR_CONNECT.
                            conn.disconnect();
                        }
                        // Only 2xx counts as success; any other status, 3xx included, goes to
                        // onUploadFailure with the code and any body added to the message.
                        ok = code >= 200 && code < 300;
                        if (!ok) {
                            body = "服务器返回错误 " + code + (body.isEmpty() ? "" : "：" + body);
                        }
                    } catch (Exception e) {
                        code = ERROR_CONNECT;
                        body = "无法连接上传服务器：" + e.getMessage();
                    }
                }
                AppConfig.log("上传 " + target + " -> " + code);
                final int resultCode = code;
                final String result = body;
                final boolean success = ok;
                // Both callbacks run on the main thread, so the activity may touch its views in
                // them.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onUploadSuccess(resultCode, result);
                        } else {
                            callback.onUploadFailure(resultCode, result);
                        }
                    }
                });
            }
        }).start();
    }

    private static int post(HttpURLConnection conn, File file, String key, Map<String, String> params) throws IOException {
        // A timestamp-based boundary, "----Upload" followed by the current milliseconds; it
        // separates every part below and closes the body.
        String boundary = "----Upload" + System.currentTimeMillis();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // Chunked streaming sends the body in 64 KB chunks without buffering the whole file or
        // knowing its length in advance.
        conn.setChunkedStreamingMode(64 * 1024);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Each field becomes one part: a boundary line, a Content-Disposition line with
                // the name, a blank line, then the value and CRLF, all encoded as UTF-8; names and
                // values are written as they are.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        // The MIME type is guessed from the file name's extension, with application/octet-stream
        // when the extension is unknown.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                + "\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        // The leading CRLF ends the file's part, and the boundary followed by "--" closes the
        // whole multipart body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        // Waits, up to the 60 s read timeout, for the status line.
        return conn.getResponseCode();
    }

    private static String read(InputStream in) throws IOException {
        // A null stream, such as an error status with no body, reads as an empty string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        in.close();
        // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
        // two reads stays intact.
        return buf.toString("UTF-8");
    }
}
