/*
 * Shows a bottom-anchored share dialog for a list of files and reports the chosen share type and
 * an expiry in seconds to an OnActionClickListener. The dialog opens on a type view with three
 * options. Types 0 and 1 are checked against the file list and reported at once. Type 2 switches
 * the same dialog to an expiry view, where the bottom button confirms the choice. A reported
 * choice dismisses the dialog first, and a rejected one dismisses it and shows a tip instead. The
 * isTimeView, shareType and expTime fields carry state between clicks, and isTimeView is never
 * reset, so each instance runs the flow once.
 */
package com.lenovo.smartpan.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

/***
 * 分享的popupwindow
 */

public class SharedFilesPopupView implements View.OnClickListener {

    private Context mContext;
    private OnActionClickListener mClickListener;
    private Dialog mDialog;
    private Button mBottomBtn;
    private LinearLayout mTimeLayout;
    private LinearLayout mTypeLayout;
    private RelativeLayout mOneTimeLayout;
    private RelativeLayout mTwoTimeLayout;
    private TextView mTitleView;

    /**
     * Holds its own list of the selected file references, so later changes to the caller's list do
     * not change what is checked here.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private static final String TAG = "SharedFilesPopupView";
    /**
     * Stays -1 until an option passes its checks.
     */
    private int shareType = -1;//分享类型：0：好友分享，1：微信分享，2：分享链接
    /**
     * True once the expiry view is shown; from then on the bottom button confirms instead of
     * closing.
     */
    private boolean isTimeView = false;
    /**
     * Only updateSelected sets this, and the expiry rows are hidden while the type view shows, so
     * types 0 and 1 are always reported with 0 here.
     */
    private long expTime = 0;//分享有效期（秒）

    public SharedFilesPopupView(Context context, ArrayList<OneOSFile> selectedFiles,
                                DialogInterface.OnDismissListener dismissListener, OnActionClickListener listener) {

        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_popup_file_manage_share, null);
        mContext = context;
        mClickListener = listener;
        mFileList.clear();
        mFileList.addAll(selectedFiles);

        // With a null listener no view is looked up or wired, and the view fields stay null. The
        // dialog then only displays the layout and closes by cancel or an outside touch.
        if (listener != null) {
            LinearLayout friendSharingLayout = (LinearLayout) rootView.findViewById(R.id.layout_friend_sharing);
            LinearLayout weChatLayout = (LinearLayout) rootView.findViewById(R.id.layout_share_wechat);
            LinearLayout connectLayout = (LinearLayout) rootView.findViewById(R.id.layout_share_connect);
            mBottomBtn = (Button) rootView.findViewById(R.id.btn_bottm_share);
            mTitleView = (TextView) rootView.findViewById(R.id.tv_title);

            mTimeLayout = (LinearLayout) rootView.findViewById(R.id.layout_share_time);
            mTypeLayout = (LinearLayout) rootView.findViewById(R.id.layout_share_type);
            // The type view shows first; changeView swaps these two visibilities.
            mTimeLayout.setVisibility(View.GONE);
            mTypeLayout.setVisibility(View.VISIBLE);

            mOneTimeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_time_one_day);
            mTwoTimeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_time_six_day);
            mOneTimeLayout.setOnClickListener(this);
            mTwoTimeLayout.setOnClickListener(this);

            friendSharingLayout.setOnClickListener(this);
            weChatLayout.setOnClickListener(this);
            connectLayout.setOnClickListener(this);
            mBottomBtn.setOnClickListener(this);

            weChatLayout.setVisibility(View.VISIBLE);
        }

        mDialog = new Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(rootView);
        Window dialogWindow = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the window spans the width and takes its
        // height from the content.
        dialogWindow.setLayout(-1, -2);

        ViewGroup.LayoutParams viewLayoutParams = rootView.getLayoutParams();
        // Sets the content to the full display width in pixels, matching the window width set
        // above.
        viewLayoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
        rootView.setLayoutParams(viewLayoutParams);


        if (dismissListener != null) {
            mDialog.setOnDismissListener(dismissListener);
        }
    }


    public void showPopupBottom() {
        mDialog.show();
    }


    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bottm_share:
                // In the type view this button only closes the dialog; in the expiry view it
                // reports type 2 with the selected expiry.
                if (!isTimeView) {
                    dismiss();
                } else {
                    backInfo();
                }
                break;
            case R.id.layout_friend_sharing://好友分享
                //最多支持20个文件
                if (mFileList.size() > 20) {
                    dismiss();
                    new LenovoDialog.Builder(mContext)
                            .title(R.string.tips)
                            .content(mContext.getString(R.string.tips_max_file_no))
                            .neutral(R.string.confirm)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }

                shareType = 0;
                backInfo();
                break;
            case R.id.layout_share_wechat: {
                // get(0) runs before the size check, so this option needs a non-empty file list or
                // it throws IndexOutOfBoundsException.
                OneOSFile osFile = mFileList.get(0);
                // Checks run in order and the first match rejects: more than one file, a
                // directory, then a limit by kind of 100 MiB (104857600 bytes) for video, 50 MiB
                // for pictures and 10 MiB for anything else. A 60 MiB picture is rejected, while a
                // 60 MiB video passes.
                if (mFileList.size() > 1) {
                    dismiss();
                    ToastHelper.showToast("因微信限制，不支持同时分享多个文件。");
                    return;
                }

                if (osFile.isDirectory()) {
                    dismiss();
                    ToastHelper.showToast("因微信限制，不支持分享文件夹。");
                    return;
                } else if (osFile.isVideo() && osFile.getSize() > (100 * 1024 * 1024)) {
                    dismiss();
                    ToastHelper.showToast("因微信限制，分享视频大小不能超过100M。");
                    return;
                } else if (osFile.isPicture() && osFile.getSize() > (50 * 1024 * 1024)) {
                    dismiss();
                    ToastHelper.showToast("因微信限制，分享图片大小不能超过50M。");
                    return;
                } else if (!osFile.isPicture() && !osFile.isVideo() && osFile.getSize() > (10 * 1024 * 1024)) {
                    dismiss();
                    ToastHelper.showToast("因微信限制，分享其它文件大小不能超过10M。");
                    return;
                }
                shareType = 1;
                backInfo();
                break;
            }
            case R.id.layout_share_connect: {
                //分享链接
                OneOSFile osFile = mFileList.get(0);
                // The limit is 21474836480 bytes (20 GiB). The L makes the product long from the
                // third factor on, because the full product does not fit in an int. As in the
                // option above, get(0) needs a non-empty list.
                if (mFileList.size() > 1 || osFile.isDirectory() || osFile.getSize() > (10 * 1024 * 1024 * 1024L * 2)) {
                    //仅支持单个文件大小不能超过20G
                    dismiss();
                    new LenovoDialog.Builder(mContext)
                            .title(R.string.tips)
                            .content(R.string.share_link_limit)
                            .neutral(R.string.confirm)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }
                //产生链接功能上不支持多个文件
                shareType = 2;
                // Type 2 is not reported here; changeView preselects one day, and a later
                // bottom-button click calls backInfo.
                changeView();
                break;
            }
            case R.id.layout_time_one_day:
                updateSelected(0);
                break;
            case R.id.layout_time_six_day:
                updateSelected(1);
                break;
            default:
        }
    }

    /**
     * Position 0 selects the first row and sets expTime to 86400 s (one day); position 1 selects
     * the second row and sets 604800 s (seven days); any other position changes nothing.
     */
    private void updateSelected(int pos) {
        if (pos == 0) {
            mOneTimeLayout.setSelected(true);
            mTwoTimeLayout.setSelected(false);
            expTime = 86400L;
        } else if (pos == 1) {
            mOneTimeLayout.setSelected(false);
            mTwoTimeLayout.setSelected(true);
            expTime = 604800L;
        }
    }

    /**
     * Sets isTimeView so the next bottom-button click confirms. The type options are hidden from
     * here on, so shareType stays 2.
     */
    private void changeView() {
        isTimeView = true;
        mTitleView.setText(R.string.txt_share_exp_time);
        mTimeLayout.setVisibility(View.VISIBLE);
        mTypeLayout.setVisibility(View.GONE);
        mBottomBtn.setText(R.string.confirm);
        updateSelected(0);
    }

    /**
     * Closes the dialog and then passes the current shareType and expTime; with no listener it
     * does nothing, not even dismiss.
     */
    private void backInfo() {
        if (mClickListener != null) {
            dismiss();
            mClickListener.onItemClick(shareType, expTime);
        }
    }

    /**
     * Receives the share choice; expTime is in seconds and is non-zero only for type 2.
     */
    public interface OnActionClickListener {

        /**
         * 分享类型：
         * 0：好友分享
         * 1：微信分享
         * 2：分享链接
         *
         * @param type
         */
        void onItemClick(int type, long expTime);
    }
}
