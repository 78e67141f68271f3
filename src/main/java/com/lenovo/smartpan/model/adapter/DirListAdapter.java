/*
 * Shows remote folders as plain rows with name, date and the folder icon, hiding the checkbox and
 * the size column.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.List;

/**
 * 文件夹列表适配器
 */
public class DirListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {
    public DirListAdapter(Context context,
                          @Nullable List<OneOSFile> data) {
        super(R.layout.item_listview_filelist, data);
        this.mContext = context;
    }
    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        helper.setText(R.id.txt_name, item.getName());
        // The item time is in seconds, so it is multiplied by 1000 as a long to give the
        // milliseconds formatTime takes. The size text is still set even though its view is hidden
        // below.
        helper.setText(R.id.txt_time, FileUtils.formatTime(item.getTime() * 1000L));
        helper.setText(R.id.txt_size, FileUtils.fmtFileSize(item.getSize()));
        helper.setGone(R.id.cb_select,false);
        helper.setGone(R.id.txt_size,false);
        helper.setImageResource(R.id.iv_icon,R.drawable.file_icon_folder);
    }
}
