/*
 * Builds a full-screen PopupWindow in code: a backdrop with a white sheet pinned to its bottom,
 * holding one row per type and a cancel row. Tapping the backdrop or cancel closes it. Tapping a
 * type row closes it and then passes that row's key string to the listener. Two parallel arrays
 * pair each key with its label by index. showPopupBottom ignores calls while the popup is showing
 * or once the activity is finishing.
 */
package com.lenovo.smartpan.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.smartpan.R;

/**
 * The type filter of the file lists: a sheet from the bottom of the screen offering all files,
 * pictures, videos, audio or documents. A tap closes it and reports the device type name ("all",
 * "pic", "video", "audio", "doc"); the current type, when given, is shown highlighted.
 */
public class FileTypePopupView {
    /**
     * Parallel to TYPE_TEXT by index. The loop runs over TYPES.length, so both arrays must keep
     * the same order and length, or a row gets the wrong label or the label lookup fails.
     */
    private static final String[] TYPES = {"all", "pic", "video", "audio", "doc"};
    private static final int[] TYPE_TEXT = {R.string.file_type_all, R.string.item_type_pic,
            R.string.item_type_video, R.string.item_type_audio, R.string.item_type_doc};

    private final Activity mActivity;
    private final PopupWindow mPopupWindow;
    private final OnTypeClickListener mListener;

    /**
     * @param selectedType the type now shown, or null
     */
    public FileTypePopupView(Activity activity, String selectedType, OnTypeClickListener listener) {
        this.mActivity = activity;
        this.mListener = listener;
        float density = activity.getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(activity);
        // The backdrop fills the popup, so any tap outside the sheet lands on this listener and
        // closes the popup.
        root.setBackgroundColor(0x66000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        // A clickable sheet takes taps on its own gaps, such as the divider lines, so they don't
        // fall through to the backdrop and close the popup.
        sheet.setClickable(true);
        int rowHeight = (int) (50 * density + 0.5f);
        for (int i = 0; i < TYPES.length; i++) {
            final String type = TYPES[i];
            TextView item = new TextView(activity);
            item.setText(TYPE_TEXT[i]);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // equalsIgnoreCase returns false for null, so a null selectedType highlights no row,
            // while "PIC" highlights the pictures row.
            boolean selected = type.equalsIgnoreCase(selectedType);
            item.setTextColor(selected ? activity.getResources().getColor(R.color.main_color) : Color.parseColor("#333333"));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the popup before reporting, so the listener runs with the sheet
                    // already going away.
                    dismiss();
                    if (mListener != null) {
                        mListener.onItemClick(v, type);
                    }
                }
            });
            sheet.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            View line = new View(activity);
            line.setBackgroundColor(Color.parseColor("#EEEEEE"));
            // Divider one pixel (not one dp) high after every type row, including the last one
            // before cancel.
            sheet.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        TextView cancel = new TextView(activity);
        cancel.setText(R.string.cancel);
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        cancel.setTextColor(Color.parseColor("#666666"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sheet.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

        root.addView(sheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // MATCH_PARENT in both directions lets the backdrop cover the window; focusable true keeps
        // key events, such as back, in the popup.
        mPopupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A transparent background keeps the root's own backdrop visible; on older Android
        // versions PopupWindow also needs a background drawable before outside touches and back
        // will dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * Shows the sheet at the bottom of the activity's window.
     */
    public void showPopupBottom() {
        if (mActivity.isFinishing() || mPopupWindow.isShowing()) {
            return;
        }
        // The decor view serves only as the anchor for the activity's window; the sheet's
        // placement comes from its bottom gravity inside the full-screen root.
        View parent = mActivity.getWindow().getDecorView();
        mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        // The isShowing check makes a second dismiss call, for example from a row and the backdrop
        // in quick succession, do nothing.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public interface OnTypeClickListener {
        void onItemClick(View view, String type);
    }
}
