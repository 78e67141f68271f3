/*
 * Shows or hides the soft keyboard through the system InputMethodManager. The window is chosen by
 * an activity's focused view, a given field, or a view's application window token. The delayed
 * show variant posts its request to a Handler on the calling thread's Looper and runs it after
 * delayTime milliseconds.
 */
package com.lenovo.smartpan.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lenovo.smartpan.MyApplication;

/**
 * 软键盘操作工具类
 */
public class InputMethodUtils {

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); //输入法
        // getCurrentFocus returns null when nothing in the window has focus, so the activity needs
        // a focused view first. HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED open.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); //输入法
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * 隐藏键盘
     *
     * @param editText
     */
    public static void hideKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) MyApplication.getAppContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips the request when the input method is not active.
        if (imm.isActive()) {
            // Flags 0 hide the keyboard even when it was shown explicitly, unlike HIDE_NOT_ALWAYS
            // above.
            imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
    }

    /**
     * 显示键盘
     */
    public static void showKeyboard(Context context, EditText et) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); //输入法
        if (et != null) {
            imm.showSoftInput(et, 0);
        }
    }


    /**
     *延时后显示键盘
     */
    public static void showKeyboard(final Context context, final EditText et, int delayTime) {
        if (et != null) {
            // The calling thread needs a Looper for new Handler(). The input method manager is
            // looked up only when the runnable runs.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE); //输入法
                    imm.showSoftInput(et, 0);
                }
            }, delayTime);
        }
    }

}
