/*
 * Stand-in for the com.eli.midialog dialog library: the window both LenovoDialog and MiDialog are drawn
 * in. An android.app.Dialog without title bar holding a white rounded panel: a column of rows (title,
 * texts, fields, list rows) above one row of buttons. Views are made in code; no XML resources.
 */
package com.eli.midialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

final class DialogFrame {

    static final int COLOR_TITLE = 0xFF222222;
    static final int COLOR_TEXT = 0xFF555555;
    static final int COLOR_HINT = 0xFF999999;
    static final int COLOR_ACCENT = 0xFFFF6A00;
    static final int COLOR_DIVIDER = 0xFFE5E5E5;

    final Context context;
    final Dialog dialog;
    final LinearLayout panel;
    final LinearLayout body;
    private LinearLayout buttonBar;

    DialogFrame(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(10));
        panel.setBackground(background);

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(20), dp(20), dp(12));
        panel.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    int dp(float value) {
        return Utils.dip2Px(context, value);
    }

    /** Adds a text row to the body. */
    TextView addText(CharSequence text, float sizeSp, int color, boolean bold, DialogGravity gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setGravity(gravity == null ? Gravity.CENTER : gravity.toGravity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        body.addView(view, params);
        return view;
    }

    /** Adds a button to the bottom row (created on first use, under a divider). */
    TextView addButton(CharSequence text, View.OnClickListener listener) {
        if (buttonBar == null) {
            View divider = new View(context);
            divider.setBackgroundColor(COLOR_DIVIDER);
            panel.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            buttonBar = new LinearLayout(context);
            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            panel.addView(buttonBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(COLOR_ACCENT);
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        buttonBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return button;
    }

    /** Text colour from a colour (or colour selector) resource; 0 keeps the current colour. */
    void applyTextColorRes(TextView view, int colorRes) {
        if (colorRes == 0) {
            return;
        }
        ColorStateList colors = ContextCompat.getColorStateList(context, colorRes);
        if (colors != null) {
            view.setTextColor(colors);
        }
    }

    /** Puts the panel in the window, sizes the window to the screen width less a margin and shows it. */
    void show(boolean cancelable, boolean touchCancelable) {
        dialog.setContentView(panel);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable && touchCancelable);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = context.getResources().getDisplayMetrics().widthPixels - 2 * dp(38);
            window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
