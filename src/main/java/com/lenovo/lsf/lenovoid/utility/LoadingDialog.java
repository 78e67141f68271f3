package com.lenovo.lsf.lenovoid.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.lenovo.lsf.lenovoid.common.AppUtil;

/**
 * One shared progress dialog per process. A second showProgress with the same Context only
 * replaces the text of the existing dialog rather than stacking another.
 */
public class LoadingDialog {
    /**
     * Created with the Context of the call and reused for calls with that same Context until
     * dismissProgress clears it.
     */
    private static Dialog progressDialog;
    private static Context progressContext;

    public static void showProgress(Context context, int resourceId) {
        if (progressDialog != null && progressContext != context) {
            dismissProgress();
            progressDialog = null;
        }
        if (progressDialog == null) {
            progressDialog = new Dialog(
                    context,
                    AppUtil.getResourceId(context, "style", "CustomProgressDialog"));
            progressContext = context;
        }
        progressDialog.setContentView(AppUtil.getResourceId(context, "layout","com_lenovo_lsf_loading_dialog"));
        Window window = progressDialog.getWindow();
        try {
            window.setBackgroundDrawableResource(AppUtil.getResourceId(context, "color","com_lenovo_lsf_transparent_color"));
            TextView loadingBarTextView = (TextView) window.findViewById(AppUtil.getResourceId(
                    context, "id", "loading_bar_msg"));
            loadingBarTextView.setText(resourceId);
            // Showing only when hidden lets repeated calls just swap the message.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            progressDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissProgress() {
        try {
            // The field is cleared only when the dialog was showing; a dialog that was created but
            // never shown stays cached.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
                progressContext = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
