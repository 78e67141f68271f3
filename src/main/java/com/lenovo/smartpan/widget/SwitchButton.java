/*
 * Draws its own switch in place of the platform button drawable and background. onMeasure reserves
 * a 48x28 dp track plus room for the label and padding. onDraw paints the label at the start and
 * the track with its thumb at the end, taking colour and thumb side from isChecked. The setChecked
 * override redraws, so a change made from code shows at once.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn in code: a rounded track (app blue when on, grey when off) with a white
 * round thumb, after its text (its label) when it has one. Behaves as a CompoundButton: a tap toggles it and calls the
 * OnCheckedChangeListener; setChecked from code calls it too.
 */
public class SwitchButton extends CompoundButton {
    private static final int DEFAULT_WIDTH_DP = 48;
    private static final int DEFAULT_HEIGHT_DP = 28;
    private static final int COLOR_ON = Color.parseColor("#FF2B7FF0");
    private static final int COLOR_OFF = Color.parseColor("#FFD5D5D5");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrackRect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Removing the stock button drawable and background leaves only what onDraw paints.
        setButtonDrawable(null);
        setBackground(null);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        CharSequence text = getText();
        // Label space is the text width plus a 16 dp gap. At density 2, a 60 px label takes 60 +
        // 32 = 92 px, and no label takes nothing.
        int label = text == null || text.length() == 0 ? 0
                : (int) Math.ceil(getPaint().measureText(text, 0, text.length()) + 16 * density);
        // At density 2, the track is (int)(96 + 0.5) = 96 px, so with that label and no padding
        // the wanted width is 188 px before resolveSize applies the parent's limits.
        int width = resolveSize((int) (DEFAULT_WIDTH_DP * density + 0.5f) + label + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density + 0.5f) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Padding that leaves no room means nothing is drawn.
        if (right <= left || bottom <= top) {
            return;
        }
        CharSequence text = getText();
        if (text != null && text.length() > 0) {   // its label at the start, the track at the end
            float density = getResources().getDisplayMetrics().density;
            Paint.FontMetrics fm = getPaint().getFontMetrics();
            getPaint().setColor(getCurrentTextColor());
            // Ascent is negative, so subtracting ascent and descent from top plus bottom centres
            // the text vertically between them.
            canvas.drawText(text, 0, text.length(), left, (top + bottom - fm.ascent - fm.descent) / 2f, getPaint());
            // With a label, the track is capped at 28 dp high and centred vertically, and it is
            // pinned to the right edge at no more than 48 dp wide.
            float trackHeight = Math.min(bottom - top, DEFAULT_HEIGHT_DP * density);
            top = (top + bottom - trackHeight) / 2f;
            bottom = top + trackHeight;
            left = Math.max(left, right - DEFAULT_WIDTH_DP * density);
        }
        float height = bottom - top;
        float radius = height / 2f;
        mTrackRect.set(left, top, right, bottom);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mTrackRect, radius, radius, mPaint);

        // The thumb inset is 8% of the track height but never under 2 px. A 56 px track gives a
        // 4.48 px inset and a 23.52 px thumb radius.
        float inset = Math.max(2f, height * 0.08f);
        float thumbRadius = radius - inset;
        float cx = isChecked() ? right - radius : left + radius;
        float cy = top + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, thumbRadius, mPaint);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Accessibility services are told this is a Switch, so it is announced as an on/off
        // control.
        return android.widget.Switch.class.getName();
    }
}
