/*
 * Builds a centered vertical stack of an image, a title and a smaller explanation line in code,
 * all hidden at first. Each setter fills one view and makes it visible, so only the parts that
 * were set appear. The title-only setEmptyContent hides the explanation again, which lets one
 * instance switch between one-line and two-line messages.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown in place of an empty list: a picture, a title and an optional line of explanation.
 */
public class EmptyLayout extends LinearLayout {
    /**
     * Stays GONE until setEmptyImage runs, and no method hides it again afterwards.
     */
    private ImageView mEmptyImage;
    private TextView mEmptyTitle;
    private TextView mEmptyInfo;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here; the children are always built in code, whatever the XML
     * attributes say.
     */
    public EmptyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Runs once from the constructor. The order of the addView calls sets the top-to-bottom order:
     * image, title, explanation.
     */
    private void initViews(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;

        mEmptyImage = new ImageView(context);
        mEmptyImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mEmptyImage.setVisibility(GONE);
        addView(mEmptyImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mEmptyTitle = new TextView(context);
        mEmptyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mEmptyTitle.setTextColor(Color.parseColor("#666666"));
        mEmptyTitle.setGravity(Gravity.CENTER);
        mEmptyTitle.setVisibility(GONE);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 16 dp gap between image and title: at density 2.0 that is 16 * 2 + 0.5 = 32.5, so 32 px.
        titleParams.topMargin = (int) (16 * density + 0.5f);
        addView(mEmptyTitle, titleParams);

        mEmptyInfo = new TextView(context);
        mEmptyInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mEmptyInfo.setTextColor(Color.parseColor("#999999"));
        mEmptyInfo.setGravity(Gravity.CENTER);
        mEmptyInfo.setVisibility(GONE);
        LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoParams.topMargin = (int) (8 * density + 0.5f);
        // 32 dp side margins make a long explanation wrap before it reaches the screen edges, for
        // example 96 px each side at density 3.
        int side = (int) (32 * density + 0.5f);
        infoParams.leftMargin = side;
        infoParams.rightMargin = side;
        addView(mEmptyInfo, infoParams);
    }

    public void setEmptyImage(int resId) {
        mEmptyImage.setImageResource(resId);
        mEmptyImage.setVisibility(VISIBLE);
    }

    /**
     * Title only; hides the explanation line.
     */
    public void setEmptyContent(int titleRes) {
        mEmptyTitle.setText(titleRes);
        mEmptyTitle.setVisibility(VISIBLE);
        mEmptyInfo.setVisibility(GONE);
    }

    /**
     * Both lines become visible; use the one-argument form to show the title alone.
     */
    public void setEmptyContent(int titleRes, int infoRes) {
        mEmptyTitle.setText(titleRes);
        mEmptyTitle.setVisibility(VISIBLE);
        mEmptyInfo.setText(infoRes);
        mEmptyInfo.setVisibility(VISIBLE);
    }
}
