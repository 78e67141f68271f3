/*
 * An EditText that starts with its text masked as a password and switches between masked and plain
 * text when a touch is lifted over its right-hand compound drawable. init keeps any right drawable
 * set in the layout, or else installs the hidden-state icon. onTouchEvent flips isOpen, swaps the
 * icon through setmDrawableRight and changes the input type to match, so isOpen, the icon and the
 * input type always move together.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.lenovo.smartpan.R;

public class PasswdEditText extends AppCompatEditText {

    /**
     * True while the password is shown as plain text; starts false to match the masked input type
     * set in init.
     */
    private boolean isOpen = false;
    private Drawable mDrawableRight;

    public PasswdEditText(Context context) {
        this(context, null);
    }

    public PasswdEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PasswdEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {

        // Index 2 of getCompoundDrawables is the right slot; a drawable supplied by the layout
        // stays until the first toggle replaces it.
        mDrawableRight = getCompoundDrawables()[2];//得到DrawableRight
        if (null == mDrawableRight) {
            setmDrawableRight(isOpen);
        }
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);// 显示方式
    }

    //监听点击小图标，隐藏或显示密码
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable drawable = getCompoundDrawables()[2];// 得到进行绘制的drawable在EditText的具体位置
            // The hit zone runs from where the right compound area begins (width minus the total
            // right padding, which includes the drawable) to the inner edge of the plain right
            // padding; e.g. width 300, total right padding 60, padding 10 accepts x strictly
            // between 240 and 290. Only x is tested.
            boolean isInnerWidth = event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight();// 判断是否点击了图标
            if (drawable != null && isInnerWidth) {
                // 改变明文密文显示方式
                isOpen = !isOpen;
                setmDrawableRight(isOpen);
                setInputType((isOpen ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);// 显示方式
                setSelection(getText().length()); // 移动光标到最后
            }
        }
        // The event still goes to the superclass, including taps on the icon, so focus and cursor
        // handling keep working.
        return super.onTouchEvent(event);
    }

    /**
     * 设置图片
     */
    public void setmDrawableRight(boolean isOpen) {
        // false (masked) picks the hide icon and true picks the show icon.
        int resId = (!isOpen) ? R.drawable.icon_pwd_hide : R.drawable.icon_pwd_show;
        mDrawableRight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(resId, null) : getResources().getDrawable(resId);
        // setCompoundDrawables draws with the drawable's existing bounds, so they are set here to
        // the intrinsic size; without this the icon would have empty bounds.
        mDrawableRight.setBounds(0, 0, mDrawableRight.getIntrinsicWidth(), mDrawableRight.getIntrinsicHeight());
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                mDrawableRight,
                getCompoundDrawables()[3]);
    }
}
