/*
 * Binds cloud file entries (name, creation time, size, icon) into list rows and shows their select
 * controls. Selection is held either as a select-all flag or per row position in
 * mPositionSelectedList. Callers fill the per-position map through init before binding, and
 * convert then reads it by layout position. setFolderAble decides whether folder rows may show
 * select controls, and setSelectedAll overrides per-row state so every selectable row is drawn
 * checked. Clicks on the select button reach the owner through the base adapter's child-click
 * listener.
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
import com.lenovo.smartpan.model.baidu.BaiduFileInfo;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.HashMap;
import java.util.List;

public class BaiduFileListAdapter extends BaseQuickAdapter<BaiduFileInfo, BaseViewHolder> {


    /**
     * Keyed by row position, not by item. init puts one entry per list index, so it should be
     * rerun whenever the list is replaced, keeping keys 0..size-1 aligned with the rows.
     */
    public HashMap<Integer, Boolean> mPositionSelectedList = new HashMap<Integer, Boolean>();
    private Context mContext;

    private boolean isSelectedAll = false;
    private boolean folderAble = false;

    public BaiduFileListAdapter(Context context, @Nullable List<BaiduFileInfo> data) {
        super(R.layout.item_listview_filelist, data);
        this.mContext = context;
    }

    /**
     * Resets the map and gives each index 0..size-1 the same value. For example, a 3-item list
     * with isSelected true yields {0=true, 1=true, 2=true}.
     */
    public void init(List<BaiduFileInfo> list, boolean isSelected) {
        //clear
        mPositionSelectedList.clear();
        for (int i = 0; i < list.size(); i++) {
            if (isSelected) {
                mPositionSelectedList.put(i, true);
            } else {
                mPositionSelectedList.put(i, false);
            }
        }
    }


    public void setFolderAble(boolean folderEnable) {
        this.folderAble = folderEnable;
    }


    @Override
    protected void convert(BaseViewHolder helper, BaiduFileInfo item) {
        String name = item.getFilename();
        helper.setText(R.id.txt_name, name);

        // Multiplying by the long 1000L keeps the product in long arithmetic before
        // FileUtils.formatTime formats it.
        String time = FileUtils.formatTime(item.getsFileCreateTime() * 1000L);
        helper.setText(R.id.txt_time, time);

        String fileSize = FileUtils.fmtFileSize(item.getSize());
        helper.setText(R.id.txt_size, fileSize);

        // An isDir of 1 marks a folder. It hides the size (setGone with false means GONE) and
        // shows the select controls only when folderAble is set.
        if (1 == item.getIsDir()) {
            helper.setGone(R.id.txt_size, false);
            helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);

            if (folderAble == false) {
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

            // Picture and video thumbnails load through Glide from the entry's third thumbnail
            // URL. The matching type icon serves both as the placeholder while loading and as the
            // error image on failure. Any exception while building the request is printed, and
            // binding carries on.
            if (FileUtils.isPictureFile(item.getFilename())) {
                try {

                    RequestOptions requestOptions = new RequestOptions()
                            .error(R.drawable.file_icon_pic)
                            .placeholder(R.drawable.file_icon_pic);
                    Glide.with(mContext).load(item.getThumbs().getUrl3()).apply(requestOptions).into((ImageView) helper.getView(R.id.iv_icon));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (FileUtils.isVideoFile(item.getFilename())) {
                try {

                    RequestOptions requestOptions = new RequestOptions()
                            .error(R.drawable.file_icon_video)
                            .placeholder(R.drawable.file_icon_video);
                    Glide.with(mContext).load(item.getThumbs().getUrl3()).apply(requestOptions).into((ImageView) helper.getView(R.id.iv_icon));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Other files take a static icon that FileUtils.fmtFileIcon chooses from the file
                // name.
                helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(name));
            }
        }

        // Registers ibtn_select for the base adapter's item child click callback, so the owner
        // receives these clicks with the row position.
        helper.addOnClickListener(R.id.ibtn_select);

        // Select-all redraws the controls after the branches above. Folders that are not
        // selectable stay hidden, and every other row is shown checked.
        if (isSelectedAll) {
            if ((1 == item.getIsDir()) && (folderAble == false)) {
                helper.setGone(R.id.cb_select, false);
                helper.setGone(R.id.ibtn_select, false);
            } else {
                helper.setGone(R.id.ibtn_select, true);
                helper.setGone(R.id.cb_select, true);
                helper.setChecked(R.id.cb_select, true);
            }
        } else {
            // Otherwise the checkbox is shown and checked only for positions marked true in the
            // map. ibtn_select keeps the visibility set earlier.
            int position = helper.getLayoutPosition();
            if (mPositionSelectedList != null && position >= 0 && mPositionSelectedList.get(position)) {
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
