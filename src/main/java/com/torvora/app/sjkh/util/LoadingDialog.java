/*
 * Wraps a ProgressDialog that the back key and outside touches can't dismiss. show sets the
 * message and displays it, and dismiss hides it only while it is showing.
 */
package com.torvora.app.sjkh.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载提示框
 */
public class LoadingDialog {

    private final ProgressDialog dialog;

    public LoadingDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show(String message) {
        dialog.setMessage(message);
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
