/*
 * Builds a rounded red label of white bold text and attaches it to the top right of another view.
 * setTargetView moves the badge into a FrameLayout around the target. It reuses the target's own
 * parent when that is a FrameLayout; otherwise it inserts a new FrameLayout at the target's index,
 * carrying the target's layout params. Gravity and margins are kept in FrameLayout.LayoutParams on
 * the badge, so they take effect once the badge sits in such a frame.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Small red count bubble laid over another view (setTargetView), e.g. the number of transfers
 * on the transfer button.
 */
public class BadgeView extends AppCompatTextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Gives the badge top right placement before it is attached, so setTargetView can add it
        // without passing params.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.TOP);
            setLayoutParams(params);
        }
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // With 4 dp side padding, a 14 dp minimum size and a 7 dp corner radius, a single digit
        // makes a circle and longer counts stretch into a pill.
        setPadding(dip2Px(4), dip2Px(1), dip2Px(4), dip2Px(1));
        setMinWidth(dip2Px(14));
        setMinHeight(dip2Px(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#FFF44336"));
        background.setCornerRadius(dip2Px(7));
        setBackground(background);
    }

    /**
     * Gravity of the badge inside the target's frame, e.g. Gravity.TOP | Gravity.RIGHT.
     */
    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams params = getFrameParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    /**
     * Margins of the badge inside the target's frame, in dp.
     */
    public void setBadgeMargin(int leftDp, int topDp, int rightDp, int bottomDp) {
        FrameLayout.LayoutParams params = getFrameParams();
        params.leftMargin = dip2Px(leftDp);
        params.topMargin = dip2Px(topDp);
        params.rightMargin = dip2Px(rightDp);
        params.bottomMargin = dip2Px(bottomDp);
        setLayoutParams(params);
    }

    /**
     * Puts the badge over target: target is wrapped in a FrameLayout that takes its place (and
     * layout params) in its parent, unless its parent already is a FrameLayout.
     */
    public void setTargetView(View target) {
        // Detaches the badge from any earlier target first, so a second call moves it instead of
        // adding a view that already has a parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // A null target only removes the badge.
        if (target == null) {
            return;
        }
        // If the target has no parent yet, the badge is left unattached.
        ViewParent parent = target.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).addView(this);
        } else if (parent instanceof ViewGroup) {
            ViewGroup parentContainer = (ViewGroup) parent;
            // The index and params are read before removal, so the wrapper takes exactly the
            // target's slot and size in the parent.
            int index = parentContainer.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parentContainer.removeView(target);

            FrameLayout badgeContainer = new FrameLayout(getContext());
            parentContainer.addView(badgeContainer, index, targetParams);
            // Inside the wrapper the target fills the frame, because the wrapper now carries the
            // target's old size.
            badgeContainer.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            badgeContainer.addView(this);
        }
    }

    private FrameLayout.LayoutParams getFrameParams() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) params;
        }
        // This new object is not yet set on the view; callers must pass it to setLayoutParams, as
        // setBadgeGravity and setBadgeMargin do.
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
    }

    private int dip2Px(float dip) {
        // Rounds to the nearest pixel. For example, 7 dp at density 2.75 gives 19.25 + 0.5, which
        // truncates to 19.
        return (int) (dip * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
