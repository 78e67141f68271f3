/*
 * Builds a top bar in code with three text views: cancel pinned left, the selected count centered,
 * and a select toggle pinned right. The caller calls updateCount after each change to the
 * selection. updateCount stores isAllSelected, which sets the right button's label and decides
 * whether its tap asks the listener to select everything or clear the selection. Cancel hides the
 * bar itself and then tells the listener. showPanel and hidePanel slide the bar in from, and out
 * past, its own top edge.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;

/**
 * Top bar of the multi-select mode: "cancel" on the left, the selected count in the middle and
 * "select all" / "select none" on the right.
 */
public class FileSelectPanel extends RelativeLayout {
    private static final int ANIM_DURATION = 200;
    /**
     * Used to read android:visibility from the inflation attributes.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private TextView mCancelTxt;
    private TextView mCountTxt;
    private TextView mSelectTxt;
    private OnFileSelectListener mListener;
    /**
     * Set by updateCount: true when everything is selected, so the right button deselects.
     */
    private boolean isAllSelected = false;

    public FileSelectPanel(Context context) {
        this(context, null);
    }

    public FileSelectPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileSelectPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        // Hidden until showPanel, unless the layout sets a visibility itself.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "visibility") == null) {
            setVisibility(GONE);
        }
    }

    /**
     * The children are always built in code; the XML attributes only decide the background (when
     * none is set) and the starting visibility.
     */
    private void initViews(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density + 0.5f);
        // 48 dp minimum height, for example 96 px at density 2 (48 * 2 + 0.5 = 96.5, rounded
        // down).
        setMinimumHeight((int) (48 * density + 0.5f));
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }

        mCancelTxt = newButton(context, R.string.cancel, padding);
        LayoutParams cancelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelParams.addRule(ALIGN_PARENT_LEFT);
        cancelParams.addRule(CENTER_VERTICAL);
        addView(mCancelTxt, cancelParams);
        mCancelTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the bar before calling onDismiss. hidePanel here calls no listener, so
                // each cancel tap produces exactly one onDismiss.
                hidePanel(true);
                if (mListener != null) {
                    mListener.onDismiss();
                }
            }
        });

        mCountTxt = new TextView(context);
        mCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mCountTxt.setTextColor(Color.parseColor("#333333"));
        mCountTxt.setGravity(Gravity.CENTER);
        LayoutParams countParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centered on the whole bar rather than between the two buttons, whose widths change with
        // their labels.
        countParams.addRule(CENTER_IN_PARENT);
        addView(mCountTxt, countParams);

        mSelectTxt = newButton(context, R.string.select_all, padding);
        LayoutParams selectParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        selectParams.addRule(ALIGN_PARENT_RIGHT);
        selectParams.addRule(CENTER_VERTICAL);
        addView(mSelectTxt, selectParams);
        mSelectTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Asks for the opposite of the current state; the label changes only when the
                    // caller answers with updateCount.
                    mListener.onSelect(!isAllSelected);
                }
            }
        });
    }

    private TextView newButton(Context context, int textRes, int padding) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(Color.parseColor("#FF2B7FF0"));
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, 0, padding, 0);
        // Each button is at least 48 dp tall, so the full height of the bar responds to taps.
        button.setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density + 0.5f));
        return button;
    }

    public void setOnSelectListener(OnFileSelectListener listener) {
        this.mListener = listener;
    }

    /**
     * Shows "n selected" and switches the right button between select all and select none.
     */
    public void updateCount(int totalCount, int selectedCount) {
        // selectedCount fills the placeholder in the fmt_selected_count format string.
        mCountTxt.setText(String.format(getResources().getString(R.string.fmt_selected_count), selectedCount));
        // totalCount > 0 keeps an empty list (0 of 0) from offering "select none", and >= also
        // treats a count above the total as all. For example, 5 of 5 gives true and shows select
        // none; 4 of 5 gives false and shows select all.
        isAllSelected = totalCount > 0 && selectedCount >= totalCount;
        int textRes = isAllSelected ? R.string.select_none : R.string.select_all;
        mSelectTxt.setText(textRes);
    }

    public void showPanel(boolean isAnim) {
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        if (isAnim) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(ANIM_DURATION);
            startAnimation(animation);
        }
    }

    public void hidePanel(boolean isAnim) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        // Stops a slide-in that is still running before the slide-out starts.
        clearAnimation();
        if (isAnim) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            animation.setDuration(ANIM_DURATION);
            startAnimation(animation);
        }
        // GONE is set right away without waiting for the slide-out to finish, and no listener is
        // called.
        setVisibility(GONE);
    }

    public interface OnFileSelectListener {
        /**
         * selectAll: true to select every item, false to clear the selection.
         */
        void onSelect(boolean selectAll);

        /**
         * The user left the select mode.
         */
        void onDismiss();
    }
}
