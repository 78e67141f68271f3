/*
 * Builds a modal fingerprint prompt from views made in code and shows it over the given activity.
 * showDialog first closes any prompt it showed before, then creates a fresh dialog whose content
 * comes from createView. The authenticating and isSetting flags are fixed at construction: one
 * changes the message padding, the other decides whether a second button appears. The listener is
 * read only when a button is pressed or the dialog is cancelled, so it may be set before or after
 * showDialog. dismiss and isShow act on the most recently created dialog.
 */
package com.lenovo.smartpan.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.utils.Utils;

/**
 * Prompt of the fingerprint check: a message (showDialog) and a cancel button; while a check runs
 * (authenticating) it asks the user to touch the sensor. With isSetting a second button leads to
 * the phone's settings (to set a screen lock or enrol a finger). Both buttons and the back key
 * report to the listener; the caller closes the prompt.
 */
public class FingerPrintView {
    private final Activity activity;
    private final boolean authenticating;
    private final boolean isSetting;
    private AppCompatDialog dialog;
    private OnCallbackListener listener;

    public interface OnCallbackListener {
        void onNegative();

        void onPositive();
    }

    public FingerPrintView(Activity activity, boolean authenticating, boolean isSetting) {
        this.activity = activity;
        this.authenticating = authenticating;
        this.isSetting = isSetting;
    }

    public void setOnCallbackListener(OnCallbackListener listener) {
        this.listener = listener;
    }

    public void showDialog(String message) {
        // A finishing activity gets no prompt, and the listener is not told.
        if (activity.isFinishing()) {
            return;
        }
        // Closing the previous dialog first means repeated calls, such as a new message after a
        // failed touch, do not leave an older prompt open under the new one.
        dismiss();
        dialog = new AppCompatDialog(activity);
        // This must come before setContentView, because Android accepts window feature requests
        // only before content is set.
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createView(message));
        // Touching outside does nothing, but the back key still cancels. That cancel is sent to
        // onNegative below, so the caller handles back and the cancel button the same way.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onNegative();
                }
            }
        });
        // A transparent window background leaves only the rounded white card from createView
        // visible, with no theme frame behind its corners.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Builds a vertical white card with 8 dp corners and a minimum width of 280 dp. The message
     * sits on top and a row of buttons below; the buttons share the row's width through weight.
     */
    private View createView(String message) {
        int padding = Utils.dipToPx(20);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setMinimumWidth(Utils.dipToPx(280));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(Utils.dipToPx(8));
        root.setBackground(background);

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setGravity(Gravity.CENTER);
        // While authenticating, the bottom padding is halved (20 dp becomes 10 dp), which moves
        // the buttons closer to the message.
        messageView.setPadding(padding, padding, padding, authenticating ? padding / 2 : padding);
        root.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button negative = new Button(activity);
        negative.setText(R.string.cancel);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, the cancel button only reports, and closing is left to the
                // listener. Without one, the button closes the prompt itself so it can still be
                // left.
                if (listener != null) {
                    listener.onNegative();
                } else {
                    dismiss();
                }
            }
        });
        // Width 0 with weight 1 lets a single button fill the row, or two buttons split it in
        // half.
        buttons.addView(negative, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (isSetting) {
            Button positive = new Button(activity);
            positive.setText(R.string.settings);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before onPositive runs, so the listener can open the
                    // phone's settings with no prompt left over the activity.
                    dismiss();
                    if (listener != null) {
                        listener.onPositive();
                    }
                }
            });
            buttons.addView(positive, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }
}
