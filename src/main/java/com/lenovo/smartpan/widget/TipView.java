/*
 * Shows a short full-screen popup with a success or failure icon and an optional message through
 * one shared instance, and closes it after 1200 ms. Showing a new tip first closes the current
 * one. The delayed task clears the field only if no newer tip has replaced it.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.utils.EmptyUtils;

/**
 * Tip View
 *
 */
public class TipView {

    private static final int DEFAULT_TIME = 1200;

    private static TipView INSTANCE = new TipView();

    private PopupWindow mTipPop;

    private TipView() {

    }

    public static TipView getInstance() {
        return INSTANCE;
    }

    public void show(Context context, View parent,
                     int desc, boolean isSuccess) {
        // The int overloads resolve a string resource and pass it on; the overloads without a
        // listener pass a null dismiss listener.
        show(context, parent, context.getResources().getString(desc), isSuccess, null);
    }

    public void show(Context context, View parent,
                     String desc, boolean isSuccess) {
        show(context, parent, desc, isSuccess, null);
    }

    public void show(Context context, View parent,
                     int desc, boolean isSuccess, PopupWindow.OnDismissListener dismissListener) {
        show(context, parent, context.getResources().getString(desc), isSuccess, dismissListener);
    }

    public void show(Context context, View parent,
                     String desc, boolean isSuccess, PopupWindow.OnDismissListener dismissListener) {
        if (context == null) {
            return;
        }
        // Closing the previous tip runs that tip's own dismiss listener, if it had one.
        dismiss();
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pop_tip, null);
        mTipPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTipPop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        // An empty or null message leaves the text view as the layout inflates it.
        if (!EmptyUtils.isEmpty(desc)) {
            TextView tvDesc = (TextView) view.findViewById(R.id.txt_tip);
            tvDesc.setText(desc);
            tvDesc.setVisibility(View.VISIBLE);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.iv_tip);
        icon.setImageResource(isSuccess ? R.drawable.ic_tip_positive : R.drawable.ic_tip_negtive);

        mTipPop.setAnimationStyle(R.style.AnimAlphaEnterAndExit);
        mTipPop.setOnDismissListener(dismissListener);
        mTipPop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        final PopupWindow pop = mTipPop;
        // new Handler() binds to the calling thread's Looper, so show must run on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
                // A later show may already have replaced mTipPop; this check keeps the newer popup
                // referenced so isShown stays correct.
                if (mTipPop == pop) {
                    mTipPop = null;
                }
            }
        }, DEFAULT_TIME);
    }

    /**
     * Leaves mTipPop set; only the delayed task clears it.
     */
    private void dismiss() {
        if (null != mTipPop && mTipPop.isShowing()) {
            mTipPop.dismiss();
        }
    }

    public boolean isShown() {
        return null != mTipPop && mTipPop.isShowing();
    }


}
