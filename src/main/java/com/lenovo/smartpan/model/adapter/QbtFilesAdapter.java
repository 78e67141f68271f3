/*
 * Lists the files inside a torrent task, one row per file with an icon, the name, downloaded over
 * total size, and a checkbox that is ticked when the file's priority is above zero.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.qbt.QbtFileInfo;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.List;

public class QbtFilesAdapter extends BaseQuickAdapter<QbtFileInfo, BaseViewHolder> {
    private Context mContext;

    public QbtFilesAdapter(Context context, @Nullable List<QbtFileInfo> data) {
        super(R.layout.item_listview_filelist, data);
        this.mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, QbtFileInfo item) {

        final String fileName = item.getName();
        final long size = item.getSize();
        // Progress is a fraction, so a 2000-byte file at 0.25 shows 500 of 2000 bytes; the cast
        // truncates toward zero.
        final long current = (long) (size * item.getProgress());
        final int priority = item.getPriority();
        helper.setText(R.id.txt_name, item.getName());
        helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(fileName));
        helper.addOnClickListener(R.id.ibtn_select);
        helper.setText(R.id.txt_time, FileUtils.fmtFileSize(current) + "/" + FileUtils.fmtFileSize(size));
        // The select button is registered for clicks above but stays hidden in every row.
        helper.setVisible(R.id.ibtn_select, false);
        // A priority of 0 or below leaves the box unticked.
        helper.setChecked(R.id.cb_select, priority > 0 ? true : false);
    }
}
