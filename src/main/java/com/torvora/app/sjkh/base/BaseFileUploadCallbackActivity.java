package com.torvora.app.sjkh.base;

import android.app.Activity;

/**
 * 文件上传结果回调，UploadManager 在主线程调用。
 */
public abstract class BaseFileUploadCallbackActivity extends Activity {

    /** 上传成功：HTTP 状态码与服务器返回内容 */
    public abstract void onUploadSuccess(int code, String response);

    /** 上传失败：错误码（HTTP 状态码，或无法连接 -1、文件不存在 -2）与说明 */
    public abstract void onUploadFailure(int code, String message);
}
