/*
 * Builds a bottom-anchored dialog of file actions for one or more selected OneOSFile items and
 * reports the chosen action through OnActionClickListener. The constructor copies the file list
 * and records whether the type is a smart-person or smart-scene view. Only when a click listener
 * is given does it wire the rows and adapt their visibility, enabled state, icons and labels to
 * the type and the number of selected files. Most rows route through onClick, which maps the
 * clicked view id to a FileManageAction, while the star row has its own listener. Callers
 * construct the popup and then call showPopupBottom; every reported action dismisses the dialog
 * before the listener is notified.
 */
package com.lenovo.smartpan.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Popup for manage file when user click menu button.
 */
public class FileMorePopupView implements View.OnClickListener {
    private Context mContext;
    private Dialog mDialog;
    private OnActionClickListener mClickListener;//action click listener.
    /**
     * A separate list filled from the caller's list, so later adds or removals on the caller's
     * list do not change what the popup acts on.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();//file which will be deal with
    /**
     * Set only for the SMARTPER type; it relabels the rename and delete rows and makes onClick
     * report CORRECT and DELETE_PERSON instead.
     */
    private boolean isSmart = false;
    /**
     * Set only for the SMARTSCENE type; it relabels the rename and delete rows and makes onClick
     * report SETTING_TAG and DELETE_SCENE instead.
     */
    private boolean isScene = false;
    /**
     * Starts true and is cleared as soon as a selected file has star value 0, so it stays true
     * only when every selected file is starred.
     */
    private boolean isAllStar = true;


    /**
     * Init popup view .
     */
    public FileMorePopupView(Context context, OneOSFileType type, ArrayList<OneOSFile> fileList, DialogInterface.OnDismissListener dismissListener, OnActionClickListener clickListener) {
        this.mContext = context;//context use for init view .
        View mContentView = LayoutInflater.from(mContext).inflate(R.layout.layout_popup_file_manage_more, null);//content view
        this.mClickListener = clickListener;
        // check if is smart file.
        mFileList.clear();
        mFileList.addAll(fileList);
        if (type == OneOSFileType.SMARTPER) {
            isSmart = true;
        } else if (type == OneOSFileType.SMARTSCENE) {
            isScene = true;
        }
        // With a null listener no row is wired or adjusted, and the inflated layout is shown
        // unchanged.
        if (clickListener != null) {
            ImageView ibtn_info = (ImageView) mContentView.findViewById(R.id.ibtn_info);
            ImageView iv_icon = (ImageView) mContentView.findViewById(R.id.iv_icon);
            ImageView iv_rename = (ImageView) mContentView.findViewById(R.id.iv_rename);
            TextView txt_time = (TextView) mContentView.findViewById(R.id.txt_time);
            TextView txt_name = (TextView) mContentView.findViewById(R.id.txt_name);
            TextView txt_size = (TextView) mContentView.findViewById(R.id.txt_size);
            TextView txt_rename = (TextView) mContentView.findViewById(R.id.txt_rename);
            LinearLayout layout_avatar = (LinearLayout) mContentView.findViewById(R.id.layout_avatar);
            LinearLayout layout_star = (LinearLayout) mContentView.findViewById(R.id.layout_star);
            LinearLayout layout_rename = (LinearLayout) mContentView.findViewById(R.id.layout_rename);
            LinearLayout layout_delete = (LinearLayout) mContentView.findViewById(R.id.layout_delete);
            layout_avatar.setOnClickListener(this);
            ibtn_info.setOnClickListener(this);
            layout_rename.setOnClickListener(this);
            layout_delete.setOnClickListener(this);

            ImageView iv_avatar = (ImageView) mContentView.findViewById(R.id.iv_avatar);
            TextView tv_avatar = (TextView) mContentView.findViewById(R.id.tv_avatar);
            ImageView iv_star_status = (ImageView) mContentView.findViewById(R.id.iv_star_status);
            TextView tv_star = (TextView) mContentView.findViewById(R.id.tv_star);

            ImageView iv_delete = (ImageView) mContentView.findViewById(R.id.iv_delete);
            TextView txt_delete = (TextView) mContentView.findViewById(R.id.txt_delete);

            //smart view types action showing
            if (type == OneOSFileType.SMARTPER) {
                layout_avatar.setVisibility(View.VISIBLE);
                // Set-cover is enabled only for a single selection; with several files the row is
                // dimmed to half alpha and disabled.
                if (mFileList.size() == 1) {
                    layout_avatar.setAlpha(1.0f);
                    layout_avatar.setEnabled(true);
                } else if (mFileList.size() > 1) {
                    layout_avatar.setAlpha(0.5f);
                    layout_avatar.setEnabled(false);
                }
            } else {
                layout_avatar.setVisibility(View.GONE);
            }

            // Stays true unless some selected path starts with "public/"; a false value hides the
            // star row below.
            boolean isPublicFolder = true;
            for (OneOSFile oneOSFile : mFileList) {
                if (oneOSFile.getPath().startsWith("public/")) {
                    isPublicFolder = false;
                    break;
                }
            }
            //public hide star
            if (!isPublicFolder || type == OneOSFileType.ARIADOWNLOAD || type == OneOSFileType.SMARTPER || type == OneOSFileType.SMARTSCENE || type == OneOSFileType.USB
                    || type == OneOSFileType.PUBLIC || type == OneOSFileType.ADDRESS || type == OneOSFileType.SAFEBOX || type ==OneOSFileType.OWDOWNLOAD) {
                layout_star.setVisibility(View.GONE);
            } else {
                layout_star.setVisibility(View.VISIBLE);
            }
            //is a group star ?
            for (int i = 0; i < mFileList.size(); i++) {
                if (mFileList.get(i).getStar() == 0) {
                    isAllStar = false;
                    break;
                }
            }
            //change layout view
            if (isAllStar) {
                layout_star.setAlpha(1.0f);
                layout_star.setEnabled(true);
                iv_star_status.setImageResource(R.drawable.file_edit_icon_star);
                tv_star.setText(R.string.file_manage_unstar);
            } else {
                layout_star.setAlpha(1.0f);
                layout_star.setEnabled(true);
                iv_star_status.setImageResource(R.drawable.file_edit_icon_unstar);
                tv_star.setText(R.string.file_manage_star);
            }
            // The star row bypasses onClick: it dismisses first, then reports CANCEL_STAR only
            // when every file is starred, otherwise STAR, so a mixed selection is starred as a
            // whole.
            layout_star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (isAllStar) {
                        mClickListener.onItemClick(v, FileManageAction.CANCEL_STAR);
                    } else {
                        mClickListener.onItemClick(v, FileManageAction.STAR);
                    }
                }
            });
            // The first file supplies the displayed name in both the single and multiple cases, so
            // the list must hold at least one file here.
            OneOSFile oneOSFile = mFileList.get(0);
            if (mFileList.size() == 1) {
                Log.d("FileMorePopupView", "FileMorePopupView: file info " + oneOSFile.toString());
                txt_name.setText(oneOSFile.getName());
                txt_size.setText(oneOSFile.getFmtSize());

                // A zero cttime falls back to time scaled from seconds to milliseconds (e.g. 1500
                // becomes 1500000 ms); otherwise a non-empty preformatted time wins over
                // formatting cttime by zone.
                if(oneOSFile.getCttime()==0){
                    txt_time.setText(FileUtils.formatTime(oneOSFile.getTime()*1000L));
                }else if(EmptyUtils.isEmpty(oneOSFile.getFmtTime())){
                    txt_time.setText(FileUtils.fmtTimeByZone(oneOSFile.getCttime()));
                }else {
                    txt_time.setText(oneOSFile.getFmtTime());
                }


                // Folders get the folder icon and no size line; files get an icon chosen from
                // their name.
                if (oneOSFile.isDirectory()) {
                    iv_icon.setImageResource(R.drawable.file_icon_folder);
                    txt_size.setVisibility(View.GONE);
                } else {
                    iv_icon.setImageResource(FileUtils.fmtFileIcon(oneOSFile.getName()));
                }
            } else if (mFileList.size() > 1) {
                // For several files rename is dimmed and disabled, the info button, time and size
                // are hidden, and the name becomes the first file's name plus a count suffix, e.g.
                // three files append the formatted string with 3.
                layout_rename.setAlpha(0.5f);
                layout_rename.setEnabled(false);
                ibtn_info.setVisibility(View.GONE);
                txt_time.setVisibility(View.GONE);
                txt_size.setVisibility(View.GONE);
                iv_icon.setImageResource(R.drawable.file_icon_unknown);
                txt_name.setText(oneOSFile.getName()
                        + String.format(mContext.getResources().getString(R.string.fmt_more_file_name), mFileList.size()));
            }
            // Runs after the size check, so in person and scene views the rename row is re-enabled
            // and relabelled even when several files are selected.
            if (isSmart) {
                layout_rename.setAlpha(1.0f);
                layout_rename.setEnabled(true);
                txt_rename.setText(R.string.file_manage_remove_pic);
                iv_rename.setImageResource(R.drawable.icon_not_this_man);
                iv_delete.setImageResource(R.drawable.icon_smart_remove);
                txt_delete.setText(R.string.file_manage_smart_move);
            } else if (isScene) {
                layout_rename.setAlpha(1.0f);
                layout_rename.setEnabled(true);
                txt_rename.setText(R.string.file_manage_edit_tag);
                iv_rename.setImageResource(R.drawable.file_edit_icon_tag);
                iv_delete.setImageResource(R.drawable.icon_smart_remove);
                txt_delete.setText(R.string.file_manage_smart_move);
            }
        }
        //init dialog
        mDialog = new android.app.Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(mContentView);
        Window dialogWindow = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The content view's width is forced to the screen width in pixels so the bottom sheet
        // spans the display.
        ViewGroup.LayoutParams params = mContentView.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        mContentView.setLayoutParams(params);
        // The dismiss listener also fires when an action dismisses the dialog, not only when the
        // user cancels it.
        if (dismissListener != null)
            mDialog.setOnDismissListener(dismissListener);
    }

    public void showPopupBottom() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Stays null for an id not listed below, and the listener is then called with a null
        // action.
        FileManageAction fileManageAction = null;
        switch (v.getId()) {
            case R.id.ibtn_info:
                fileManageAction = FileManageAction.ATTR;
                break;
            case R.id.layout_avatar:
                fileManageAction = FileManageAction.SET_COVER;
                break;
            case R.id.layout_delete:
                fileManageAction = FileManageAction.DELETE;
                // isSmart and isScene are set through an if/else, so at most one of the two
                // overrides applies.
                if (isSmart) {
                    fileManageAction = FileManageAction.DELETE_PERSON;
                }
                if (isScene) {
                    fileManageAction = FileManageAction.DELETE_SCENE;
                }
                break;
            case R.id.layout_rename:
                fileManageAction = FileManageAction.RENAME;
                if (isSmart) {
                    fileManageAction = FileManageAction.CORRECT;
                }
                if (isScene) {
                    fileManageAction = FileManageAction.SETTING_TAG;
                }
                break;
        }
        // The dialog is dismissed before the listener runs, so the listener is free to open
        // another dialog.
        if (null != mClickListener) {
            dismiss();
            mClickListener.onItemClick(v, fileManageAction);
        }
    }

    /**
     * Listener about action clicked.
     */
    public interface OnActionClickListener {
        /**
         * Receives the clicked view and the resolved action, which is null when the view id
         * matched no case.
         */
        void onItemClick(View v, FileManageAction action);
    }
}
