/*
 * Binds remote file entries to list rows. Folders (media type -1) get a folder icon and no size,
 * pictures and videos get Glide thumbnails from the item's small icon URL, and other files get an
 * icon chosen from the name. Selection is tracked by row position in mPositionSelectedList, which
 * init fills and which the select-all flag overrides. setFolderAble decides whether folders show
 * selection controls at all. When select-all is off, init must already cover every bound position,
 * because convert unboxes the map value for the row's position.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.baidu.TianyiFileInfo;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.HashMap;
import java.util.List;

public class TianyiFileListAdapter extends BaseQuickAdapter<TianyiFileInfo, BaseViewHolder> {
    /**
     * 用户选择的条目，存储为 position-是否选中 的map，用于判断是否选中
     */
    public HashMap<Integer, Boolean> mPositionSelectedList = new HashMap<>();
    private Context mContext;
    private boolean isSelectedAll = false;  // 记录是否全选
    private boolean folderAble = false;     // 记录是否可选择文件夹

    public TianyiFileListAdapter(Context context, @Nullable List<TianyiFileInfo> data) {
        super(R.layout.item_listview_filelist, data);
        this.mContext = context;
    }

    /**
     * Rebuilds the map with one entry per index of list, all set to def; for 3 items with def true
     * it holds {0=true, 1=true, 2=true}. Clearing first means a shorter list leaves no stale
     * positions.
     */
    public void init(List<TianyiFileInfo> list, boolean def) {
        mPositionSelectedList.clear();
        for (int i = 0; i < list.size(); i++) {
            if (def) {
                mPositionSelectedList.put(i, true);
            } else {
                mPositionSelectedList.put(i, false);
            }
        }
    }

    public void setFolderAble(boolean flag) {
        folderAble = flag;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, TianyiFileInfo item) {
        String path = item.getName();
        holder.setText(R.id.txt_name, path);
        holder.setText(R.id.txt_time, item.getCreateDate());
        holder.setText(R.id.txt_size, FileUtils.fmtFileSize(item.getSize()));
        ImageView iv_icon = holder.getView(R.id.iv_icon);
        // Cancels any pending Glide load on this recycled view, so a late thumbnail for a previous
        // item cannot replace the icon set below.
        Glide.with(mContext).clear(iv_icon);
        int mediaType = item.getMediaType();
        //处理文件类型
        if (-1 == mediaType) {
            //文件夹处理
            holder.setGone(R.id.txt_size, false);
            holder.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);
            if (!folderAble) {
                holder.setGone(R.id.cb_select, false);
                holder.setGone(R.id.ibtn_select, false);
            } else {
                holder.setGone(R.id.cb_select, true);
                holder.setGone(R.id.ibtn_select, true);
            }
        } else {
            // Non-folder rows always show both selection controls and the size at this point.
            holder.setGone(R.id.cb_select, true);
            holder.setGone(R.id.ibtn_select, true);
            holder.setGone(R.id.txt_size, true);
            if (FileUtils.isPictureFile(item.getName())) {
                //图片文件处理
                try {
                    // Any exception while reading the icon URL or starting the load falls back to
                    // the static picture icon.
                    String thumbnail = item.getIcons().getSmallUrl();
                    RequestOptions options = new RequestOptions()
                            .error(R.drawable.file_icon_pic)
                            .placeholder(R.drawable.file_icon_pic)
                            .centerCrop();
                    Glide.with(mContext)
                            .load(new EliCacheGlideUrl(thumbnail))
                            .apply(options.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                            .into(iv_icon);
                } catch (Exception e) {
                    e.printStackTrace();
                    iv_icon.setImageResource(R.drawable.file_icon_pic);
                }

            } else if (FileUtils.isVideoFile(item.getName())) {
                //视频文件处理
                try {
                    RequestOptions options = new RequestOptions()
                            .error(R.drawable.file_icon_video)
                            .placeholder(R.drawable.file_icon_video)
                            .centerCrop();
                    // Loads the plain URL string rather than the caching wrapper used for
                    // pictures.
                    Glide.with(mContext)
                            .load(item.getIcons().getSmallUrl())
                            .apply(options)
                            .into((ImageView) holder.getView(R.id.iv_icon));
                } catch (Exception e) {
                    e.printStackTrace();
                    iv_icon.setImageResource(R.drawable.file_icon_video);
                }

            } else {
                //非图片和视频文件处理(分类)
                holder.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(path));
            }

        }
        holder.addOnClickListener(R.id.ibtn_select);
        // Select-all overrides per-position state: every row is shown checked except a folder when
        // folders are not selectable.
        if (isSelectedAll) {
            //是否为全选
            if (-1 == item.getMediaType() && !folderAble) {
                //文件夹处理
                holder.setGone(R.id.cb_select, false);
                holder.setGone(R.id.ibtn_select, false);
            } else {
                holder.setGone(R.id.ibtn_select, true);
                holder.setGone(R.id.cb_select, true);
                holder.setChecked(R.id.cb_select, true);
            }

        } else {
            // Layout position is -1 while the row is not laid out, and such a row is shown
            // unchecked.
            int position = holder.getLayoutPosition();
            if (mPositionSelectedList != null && position >= 0 && mPositionSelectedList.get(position)) {
                // Outside select-all, the checkbox is shown only for checked rows, which replaces
                // the visibility set above for files.
                holder.setGone(R.id.cb_select, true);
                holder.setChecked(R.id.cb_select, true);
            } else {
                holder.setGone(R.id.cb_select, false);
                holder.setChecked(R.id.cb_select, false);
            }
        }
    }

    public boolean isSelectedAll() {
        return isSelectedAll;
    }

    /**
     * 是否为全选
     *
     * @param isSelectAll
     */
    public void setSelectedAll(boolean isSelectAll) {
        // Only stores the flag; callers must refresh the adapter so the rows are rebound.
        isSelectedAll = isSelectAll;
    }
}
