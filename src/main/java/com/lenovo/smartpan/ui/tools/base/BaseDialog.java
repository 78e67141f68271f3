package com.lenovo.smartpan.ui.tools.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Dialog without title bar whose content view a Builder makes. The builders of the pick dialogs
 * (SelectDialog, PickerDialog) extend {@link Builder}; their callbacks get the dialog to close it.
 */
public class BaseDialog extends AppCompatDialog {

    public BaseDialog(Context context) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Common builder part: gravity of the window (Gravity.BOTTOM gives a sheet across the whole
     * width), cancelable, and create/show.
     *
     * @param <B> the concrete builder, so that the setters chain
     */
    public abstract static class Builder<B extends Builder<B>> {
        protected final Activity activity;
        private int gravity = Gravity.CENTER;
        private boolean cancelable = true;
        private BaseDialog dialog;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        public B setGravity(int gravity) {
            this.gravity = gravity;
            return self();
        }

        public B setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return self();
        }

        /**
         * The content view of the dialog.
         */
        protected abstract View createContentView(BaseDialog dialog);

        /**
         * Called when the dialog is cancelled (back key, touch outside).
         */
        protected void onCancel(BaseDialog dialog) {
        }

        public BaseDialog create() {
            final BaseDialog baseDialog = new BaseDialog(activity);
            baseDialog.setContentView(createContentView(baseDialog));
            baseDialog.setCancelable(cancelable);
            baseDialog.setCanceledOnTouchOutside(cancelable);
            baseDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(android.content.DialogInterface d) {
                    Builder.this.onCancel(baseDialog);
                }
            });
            Window window = baseDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(gravity);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                        || (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
                        ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
            dialog = baseDialog;
            return baseDialog;
        }

        /**
         * Creates and shows the dialog (nothing when the activity is finishing).
         */
        public BaseDialog show() {
            BaseDialog baseDialog = create();
            if (!activity.isFinishing()) {
                baseDialog.show();
            }
            return baseDialog;
        }

        protected BaseDialog getDialog() {
            return dialog;
        }
    }
}
