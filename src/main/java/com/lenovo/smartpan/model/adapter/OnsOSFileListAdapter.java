/*
 * Binds a list of device files for a chooser through BaseQuickAdapter. convert fills each row's
 * name, time, size and an icon or a Glide thumbnail, then sets the selection controls. Selection
 * state lives in two places: isSelectedAll marks every row, and otherwise mPositionSelectedList
 * gives a flag per layout position, which init builds from a list. folderAble decides whether
 * directories show selection controls, and thumbnails need a login session to build their URL;
 * without one, fixed picture or video icons are used.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.HashMap;
import java.util.List;

public class OnsOSFileListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {


    /**
     * Maps a layout position to its selected flag; being public, callers can change single entries
     * after init.
     */
    public HashMap<Integer, Boolean> mPositionSelectedList = new HashMap<>();

    private boolean isSelectedAll = false;
    private boolean folderAble = true;//文件夹可否被选择

    private Context mContext;
    private LoginSession mLoginSession;

    public OnsOSFileListAdapter(Context context, LoginSession session, @Nullable List<OneOSFile> data) {
        super(R.layout.item_listview_filelist, data);
        this.mContext = context;
        this.mLoginSession = session;
    }

    public void setFolderAble(boolean folderAble) {
        this.folderAble = folderAble;
    }

    /**
     * Clears old flags and writes one entry per index of the given list, all equal to flag; e.g.
     * three files with false give {0=false, 1=false, 2=false}. Rows bound outside select-all read
     * these entries unboxed, so init must cover every position they use.
     */
    public void init(List<OneOSFile> oneOSFileList, boolean flag) {
        mPositionSelectedList.clear();

        for (int i = 0; i < oneOSFileList.size(); i++) {
            if (flag) {
                //全选
                mPositionSelectedList.put(i, true);
            } else {
                //非全选
                mPositionSelectedList.put(i, false);
            }
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        helper.setText(R.id.txt_name, item.getName());
        // Time is scaled by 1000 before formatting; the L suffix makes the product a long, so
        // 1,500 becomes 1,500,000 without int overflow.
        helper.setText(R.id.txt_time, FileUtils.formatTime(item.getTime() * 1000L));
        helper.setText(R.id.txt_size, FileUtils.fmtFileSize(item.getSize()));
        if (item.isDirectory()) {
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);
            // In this adapter setGone(id, true) makes a view visible and false hides it;
            // directories never show a size.
            helper.setGone(R.id.txt_size, false);
            if (!folderAble) {
                helper.setGone(R.id.cb_select, false);
                helper.setGone(R.id.ibtn_select, false);
            } else {
                helper.setGone(R.id.cb_select, true);
                helper.setGone(R.id.ibtn_select, true);
            }
        } else {
            helper.setGone(R.id.cb_select, true);
            helper.setGone(R.id.ibtn_select, true);
            helper.setGone(R.id.txt_size, true);
            if (FileUtils.isPictureFile(item.getName())) {
                if (mLoginSession == null) {
                    helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_pic);
                } else {
                    try {
                        // The thumbnail request shows the picture icon while loading and on error
                        // and crops to fill the view; an exception while building the request is
                        // printed and the icon is left as it was.
                        Glide.with(mContext).load(OneOSAPIs.genThumbnailUrl(mLoginSession, item)).apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop()).into((ImageView) helper.getView(R.id.iv_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (FileUtils.isVideoFile(item.getName())) {
                if (mLoginSession == null) {
                    helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_video);
                } else {
                    try {
                        Glide.with(mContext).load(OneOSAPIs.genThumbnailUrl(mLoginSession, item)).apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop()).into((ImageView) helper.getView(R.id.iv_icon));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                helper.setImageResource(R.id.iv_icon, item.getIcon());
            }
        }
        // Registers the ibtn_select tap as a child click so the adapter's item child listener
        // receives it.
        helper.addOnClickListener(R.id.ibtn_select);
        // Select-all overrides the per-position map: every row is shown checked, except
        // directories when folderAble is false, whose controls are hidden.
        if (isSelectedAll) {
            if (!folderAble && item.isDirectory()) {
                helper.setGone(R.id.ibtn_select, false);
                helper.setGone(R.id.cb_select, false);
                helper.setChecked(R.id.cb_select, false);
            } else {
                helper.setGone(R.id.ibtn_select, true);
                helper.setGone(R.id.cb_select, true);
                helper.setChecked(R.id.cb_select, true);
            }
        } else {
            // Outside select-all the checkbox appears only on selected rows and is hidden on the
            // rest; ibtn_select keeps the visibility set above.
            int index = helper.getLayoutPosition();
            if (mPositionSelectedList != null && index >= 0 && mPositionSelectedList.get(index)) {
                helper.setGone(R.id.cb_select, true);
                helper.setChecked(R.id.cb_select, true);
            } else {
                helper.setGone(R.id.cb_select, false);
                helper.setChecked(R.id.cb_select, false);
            }
        }
    }


    public boolean isSelectedAll() {
        return isSelectedAll;
    }

    public void setSelectedAll(boolean selectedAll) {
        isSelectedAll = selectedAll;
    }
}
