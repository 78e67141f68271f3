/*
 * Adds a clear icon to an EditText in the end compound drawable slot, shown only while the box has
 * focus and holds text. The text watcher and onFocusChanged both call setClearIconVisible. That
 * method swaps the end slot between the icon and null and keeps the other three drawables.
 * onTouchEvent treats an ACTION_UP over the icon as a tap that clears the text.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An input box with a clear button at its end: the button shows while the box has focus and
 * text, and a tap on it empties the box.
 */
public class ClearEditText extends EditText {
    private Drawable mClearDrawable;
    private boolean mHasFocus = false;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Drawable[] drawables = getCompoundDrawablesRelative();
        // An end drawable given in the layout becomes the clear icon; otherwise a platform close
        // icon is used.
        mClearDrawable = drawables[2];
        if (mClearDrawable == null) {
            mClearDrawable = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // The icon is sized to 1.2 times the text size, or to its own width when that is smaller.
        // For example, 40 px text gives a 48 px icon unless the drawable is narrower.
        int size = (int) (getTextSize() * 1.2f);
        if (mClearDrawable.getIntrinsicWidth() > 0 && mClearDrawable.getIntrinsicWidth() < size) {
            size = mClearDrawable.getIntrinsicWidth();
        }
        mClearDrawable.setBounds(0, 0, size, size);
        // Hidden at start, which also removes any end drawable set in the layout until focus and
        // text bring it back.
        setClearIconVisible(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without focus the icon stays hidden, even when text is set from code.
                if (mHasFocus) {
                    setClearIconVisible(s.length() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        mHasFocus = focused;
        setClearIconVisible(focused && getText() != null && getText().length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release is checked only while the icon is shown, because a hidden icon leaves the end
        // slot null.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawablesRelative()[2] != null) {
            // The icon area is the strip between the total right padding, which includes the
            // drawable and its gap, and the plain right padding.
            int iconStart = getWidth() - getTotalPaddingRight();
            boolean touched = event.getX() > iconStart && event.getX() < getWidth() - getPaddingRight();
            if (touched) {
                // Emptying the text fires onTextChanged, which hides the icon. Returning true
                // keeps the EditText from handling this release itself.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawablesRelative();
        setCompoundDrawablesRelative(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }
}
