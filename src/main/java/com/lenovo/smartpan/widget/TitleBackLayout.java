/*
 * Builds a title bar by inflating R.layout.layout_title_back into this LinearLayout, then exposes
 * setters that change the text, images, visibility and click listeners of its child views. The bar
 * has two modes: the normal nav bar (mRootLayout) and a selection bar (mSelectedLayout) with a
 * count label, a select-all/none button and a cancel button. showSelectedView swaps which of the
 * two is visible. The selection bar's buttons report through an OnFileSelectListener set with
 * setOnSelectListener, and updateCount stores the totals that decide the button label and the
 * value onSelect receives. The setters forward to views found in init, so they work only after
 * construction.
 */
package com.lenovo.smartpan.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.smartpan.R;

public class TitleBackLayout extends LinearLayout {

    private TextView mTitleTxt;
    private TextView mRightTxt;
    private TextView mBackTxt;
    /**
     * Receives select and dismiss events from the selection bar. While it is null, the cancel and
     * select buttons do nothing.
     */
    private OnFileSelectListener mListener;
    private CardView mFpShadowLayout;
    private View mLineNavBar;
    /**
     * Holds the mode that showSelectedView last set, and is read back through isSelectView().
     */
    private boolean isSelectView = false;
    private LinearLayout mTitleLayout;
    private RelativeLayout mRootLayout;
    private RelativeLayout mSelectedLayout;
    private ImageView mBackIBtn;
    private ImageView mUploadIBtn;
    private ImageView mTransIBtn;
    private ImageView mArrowIv;
    private ImageView mVipIcon;
    private ImageView mTurnIcon;
    private TextView mNameTv, mSpaceTv, mDateTv;
    private ImageView mUserPhoto;
    private ProgressBar mProgress;
    private LinearLayout mContentLayout;
    private Button mSelectBtn;
    private Button mCancelBtn;
    private TextView mCountTv;
    /**
     * totalCount and selectCount are written by updateCount. selectCount starts at -1, so a tap on
     * the select button before any update passes onSelect(true), because 0 > -1.
     */
    private int totalCount = 0;
    private int selectCount = -1;

    public TitleBackLayout(Context context) {
        super(context);
        init(context);
    }

    public TitleBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates with this view as parent so that the findViewById calls below resolve the child
     * views. Every other method depends on these references. The date text, the VIP and turn
     * icons, and the selection bar start hidden.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_title_back, this);
        mFpShadowLayout = (CardView) findViewById(R.id.layout_shadow);
        mTitleTxt = (TextView) findViewById(R.id.txt_title);
        mLineNavBar = findViewById(R.id.line_nav_bar);
        mBackTxt = (TextView) findViewById(R.id.txt_title_back);
        mBackIBtn = (ImageView) findViewById(R.id.ibtn_back);
        mUploadIBtn = (ImageView) findViewById(R.id.ibtn_title_upload);
        mTransIBtn = (ImageView) findViewById(R.id.ibtn_title_trans);
        mRootLayout = findViewById(R.id.layout_nav);
        mRightTxt = findViewById(R.id.tv_title_right);
        mContentLayout = findViewById(R.id.layout_content);
        mNameTv = findViewById(R.id.tv_name);
        mSpaceTv = findViewById(R.id.tv_space);
        mDateTv = findViewById(R.id.tv_date);
        mUserPhoto = findViewById(R.id.user_photo);
        mVipIcon = findViewById(R.id.vip_icon);
        mTurnIcon = findViewById(R.id.iv_icon_turn);
        mProgress = findViewById(R.id.space_progress);
        mArrowIv = findViewById(R.id.iv_right_arrow);
        mSelectedLayout = findViewById(R.id.layout_select);
        mTitleLayout = findViewById(R.id.nav_title);
        mVipIcon.setVisibility(View.GONE);
        mTurnIcon.setVisibility(View.GONE);
        mDateTv.setVisibility(View.GONE);
        mSelectedLayout.setVisibility(View.GONE);
        mCountTv = findViewById(R.id.text_count);
        mCancelBtn = findViewById(R.id.btn_select_cancel);
        mSelectBtn = findViewById(R.id.btn_select_all);
        // Cancel acts only when a listener is set. It sends onDismiss itself and then leaves
        // selection mode with isRun false, so dismiss() does not send onDismiss a second time.
        mCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDismiss();
                    showSelectedView(false, false);
                }
            }
        });
        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Passes true (select all) while fewer items are selected than exist. For
                    // example, total 10 and selected 4 gives true. When the counts are equal, such
                    // as 10 and 10, it passes false to clear the selection, which matches the
                    // label that updateCount chose.
                    mListener.onSelect(totalCount > selectCount);
                }
            }
        });
    }

    public void setContentLayoutVisible(boolean visible) {
        if (visible) {
            mContentLayout.setVisibility(View.VISIBLE);
        } else {
            mContentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the CardView's elevation, which draws its shadow. The value is in pixels.
     */
    public void setShadowRadius(float shadowRadius) {
        mFpShadowLayout.setCardElevation(shadowRadius);
        mFpShadowLayout.setCardElevation(shadowRadius);
    }

    public void setNameTvRes(int res) {
        mNameTv.setText(res);
    }

    public void setNameTvRes(String res) {
        mNameTv.setText(res);
    }

    public void setSpaceTvRes(int res) {
        mSpaceTv.setText(res);
    }

    public void setSpaceTvRes(String res) {
        mSpaceTv.setText(res);
    }

    public void setDateTvRes(int res) {
        mDateTv.setText(res);
    }

    public void setDateTvRes(String res) {
        mDateTv.setText(res);
    }

    public void setVipIconVisible(boolean visible) {
        if (visible) {
            mVipIcon.setVisibility(View.VISIBLE);
        } else {
            mVipIcon.setVisibility(View.GONE);
        }
    }

    public void setTurnIconVisible(boolean visible) {
        if (visible) {
            mTurnIcon.setVisibility(View.VISIBLE);
        } else {
            mTurnIcon.setVisibility(View.GONE);
        }
    }

    public void setTurnIconVisible(int visible) {
        mTurnIcon.setVisibility(visible);
    }

    public void setSpaceProgressVisible(boolean visible) {
        if (visible) {
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }

    public void setProgress(int progress) {
        mProgress.setProgress(progress);
    }

    public void setDateTvVisible(boolean visible) {
        if (visible) {
            mDateTv.setVisibility(View.VISIBLE);
        } else {
            mDateTv.setVisibility(View.GONE);
        }
    }

    public void setOnBackClickListener(OnClickListener onClickListener) {
        mBackIBtn.setOnClickListener(onClickListener);
    }

    /**
     * Attaches to the trans icon, the same view addTransClickListener targets. A view holds one
     * click listener, so the later call wins.
     */
    public void setOnRightClickListener(OnClickListener onClickListener) {
        mTransIBtn.setOnClickListener(onClickListener);
    }

    public void setOnUploadClickListener(OnClickListener onClickListener) {
        mUploadIBtn.setOnClickListener(onClickListener);
    }

    public void setLeftTextOnClickListener(OnClickListener onClickListener) {
        mBackTxt.setOnClickListener(onClickListener);
    }

    /**
     * Loads a drawable resource with Glide. Only the isCircle branch crops to a circle and caches
     * on disk with DiskCacheStrategy.ALL. Any exception is printed and swallowed, so the photo
     * stays as it was.
     */
    public void setUserPhoto(boolean isCircle, int userImage) {
        try {
            if (isCircle) {
                Glide.with(this).load(userImage).apply(RequestOptions.bitmapTransform(new CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)).into(mUserPhoto);
            } else {
                Glide.with(this).load(userImage).into(mUserPhoto);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same circular, disk-cached load as the resource form, taken from a URL string.
     */
    public void setUserPhoto(String url) {
        try {
            Glide.with(this).load(url).apply(RequestOptions.bitmapTransform(new CircleCrop())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)).into(mUserPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same circular load again, with an in-memory Bitmap as the source.
     */
    public void setUserPhoto(Bitmap bitmap) {
        try {
            Glide.with(this).load(bitmap).apply(RequestOptions.bitmapTransform(new CircleCrop())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)).into(mUserPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVipIcon(int res) {
        mVipIcon.setImageResource(res);
    }

    /**
     * Makes the back icon finish the given activity. A null activity leaves any existing listener
     * in place. Otherwise this replaces a listener set through setOnBackClickListener or
     * addBackClickListener, because all three write the single listener of mBackIBtn.
     */
    public void setOnClickBack(final Activity activity) {
        if (activity != null) {
            mBackIBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    public void setLineNavBarShow(boolean visible) {
        if (visible) {
            mLineNavBar.setVisibility(View.VISIBLE);
        } else {
            mLineNavBar.setVisibility(View.GONE);
        }
    }

    public void addTitleClickListener(OnClickListener onClickListener) {
        mTitleLayout.setOnClickListener(onClickListener);
    }

    public void addBackClickListener(OnClickListener onClickListener) {
        mBackIBtn.setOnClickListener(onClickListener);
    }

    public void addUploadClickListener(OnClickListener onClickListener) {
        mUploadIBtn.setOnClickListener(onClickListener);
    }

    public void addTransClickListener(OnClickListener onClickListener) {
        mTransIBtn.setOnClickListener(onClickListener);
    }

    public void addArrButtonClickListener(OnClickListener onClickListener) {
        mArrowIv.setOnClickListener(onClickListener);
    }

    public void addLeftTextOnClickListener(OnClickListener onClickListener) {
        mBackTxt.setOnClickListener(onClickListener);
    }

    public void setLeftTxt(int resId) {
        mBackTxt.setText(resId);
    }

    public void setLeftTextVisible(boolean visible) {
        if (visible) {
            mBackTxt.setVisibility(VISIBLE);
        } else {
            mBackTxt.setVisibility(GONE);
        }
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE, unlike the boolean
     * form, which can only show or remove the text.
     */
    public void setLeftTextVisible(int left) {
        mBackTxt.setVisibility(left);
    }

    public void setTitle(int titleId) {
        mTitleTxt.setText(titleId);
    }

    public void setTitle(String title_name) {
        mTitleTxt.setText(title_name);
    }

    public void setTitleColor(int titleColor) {
        mTitleTxt.setTextColor(titleColor);
    }

    public void setBackTitle(int backTitleId) {
        mBackTxt.setText(backTitleId);
    }

    /**
     * Shows or hides both the back icon and the back text together. setBackBtnVisible touches only
     * the icon.
     */
    public void setBackVisible(boolean visible) {
        if (visible) {
            mBackIBtn.setVisibility(VISIBLE);
            mBackTxt.setVisibility(VISIBLE);
        } else {
            mBackIBtn.setVisibility(GONE);
            mBackTxt.setVisibility(GONE);
        }
    }

    public void setNameSize(int size) {
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so size is taken in pixels, not sp.
        mNameTv.setTextSize(0, size);
    }

    public void setBackBtnVisible(boolean visible) {
        if (visible) {
            mBackIBtn.setVisibility(View.VISIBLE);
        } else {
            mBackIBtn.setVisibility(View.GONE);
        }
    }

    public void setBackBtnRes(int res) {
        mBackIBtn.setImageResource(res);
    }

    public void setUploadButtonRes(int uploadId) {
        mUploadIBtn.setImageResource(uploadId);
    }

    public void setUploadBtnVisible(int visible) {
        mUploadIBtn.setVisibility(visible);
    }

    public void setUploadBtnClickable(boolean clickable) {
        mUploadIBtn.setClickable(clickable);
    }

    public void setTransButtonRes(int transId) {
        mTransIBtn.setImageResource(transId);
    }

    public void setTransBtnVisible(int transId) {
        mTransIBtn.setVisibility(transId);
    }

    public void setTransBtnClickable(boolean visible) {
        mTransIBtn.setClickable(visible);
    }

    public void setArrowVisible(int visible) {
        mArrowIv.setVisibility(visible);
    }

    public void setArrowButtonRes(int arrowId) {
        mArrowIv.setImageResource(arrowId);
    }

    /**
     * color must be a color resource id, because it is resolved through getResources(). A raw ARGB
     * value would fail the lookup.
     */
    public void setBackground(int color) {
        mRootLayout.setBackgroundColor(getResources().getColor(color));
    }

    public void setRightTxtVisible(int visible) {
        mRightTxt.setVisibility(visible);
    }

    public void setRightTxtClickable(boolean clickable) {
        mRightTxt.setClickable(clickable);
    }

    public void setRightTxtColor(int color) {
        mRightTxt.setTextColor(getResources().getColor(color));
    }

    public void addRightTxtClickListener(OnClickListener onClickListener) {
        mRightTxt.setOnClickListener(onClickListener);
    }

    public void setOnRightTxtClickListener(OnClickListener onClickListener) {
        mRightTxt.setOnClickListener(onClickListener);
    }

    public void setRightTxt(int rightTxtId) {
        mRightTxt.setText(rightTxtId);
    }

    public void setRightTxt(String rightTxt) {
        mRightTxt.setText(rightTxt);
    }

    /**
     * Stores both counts for the select button and refreshes the labels. Equal counts offer select
     * none; otherwise the button offers select all. For example, 0 and 0 shows select none. The
     * count text formats the number into panel_selected_item, and a negative selectCount such as
     * -1 is shown as 0.
     */
    public void updateCount(int totalCount, int selectCount) {
        this.totalCount = totalCount;
        this.selectCount = selectCount;
        if (totalCount == selectCount) {
            mSelectBtn.setText(R.string.panel_select_none);
        } else {
            mSelectBtn.setText(R.string.panel_select_all);
        }
        if (selectCount <= 0) {
            mCountTv.setText(String.format(getResources().getString(R.string.panel_selected_item), String.valueOf(0)));
        } else {
            mCountTv.setText(String.format(getResources().getString(R.string.panel_selected_item), String.valueOf(selectCount)));
        }
    }

    /**
     * Leaving selection mode through this overload always calls dismiss(true), so the listener's
     * onDismiss runs if a listener is set.
     */
    public void showSelectedView(boolean isSelectView) {
        this.isSelectView = isSelectView;
        if (isSelectView) {
            mRootLayout.setVisibility(View.GONE);
            mSelectedLayout.setVisibility(View.VISIBLE);
        } else {
            mRootLayout.setVisibility(View.VISIBLE);
            mSelectedLayout.setVisibility(View.GONE);
            dismiss(true);
        }
    }

    /**
     * isRun decides whether leaving selection mode notifies the listener. Entering selection mode
     * ignores it.
     */
    public void showSelectedView(boolean isSelectView, boolean isRun) {
        this.isSelectView = isSelectView;
        if (isSelectView) {
            mRootLayout.setVisibility(View.GONE);
            mSelectedLayout.setVisibility(View.VISIBLE);
        } else {
            mRootLayout.setVisibility(View.VISIBLE);
            mSelectedLayout.setVisibility(View.GONE);
            dismiss(isRun);
        }
    }

    public boolean isSelectView() {
        return isSelectView;
    }

    /**
     * Sends onDismiss only when boo is true and a listener is set.
     */
    private void dismiss(boolean boo) {
        if (boo) {
            if (mListener != null) {
                mListener.onDismiss();
            }
        }
    }

    public void setOnSelectListener(OnFileSelectListener listener) {
        mListener = listener;
    }

    public void addUserPhotoListener(OnClickListener onClickListener) {
        mUserPhoto.setOnClickListener(onClickListener);
    }

    public void addLayoutListener(OnClickListener onClickListener) {
        mContentLayout.setOnClickListener(onClickListener);
    }

    public void addVipIconListener(OnClickListener onClickListener) {
        mVipIcon.setOnClickListener(onClickListener);
    }

    /**
     * onSelect(true) asks to select every item and false asks to clear the selection. onDismiss is
     * sent when selection mode ends.
     */
    public interface OnFileSelectListener {

        void onSelect(boolean isAll);

        void onDismiss();
    }

}
