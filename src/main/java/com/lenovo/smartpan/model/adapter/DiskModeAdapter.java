/*
 * Lists disk modes with a single-choice checkbox. setSelected stores one position and redraws
 * every row, so only the matching row stays checked.
 */
package com.lenovo.smartpan.model.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.DiskModeInfo;

import java.util.List;

public class DiskModeAdapter extends BaseQuickAdapter<DiskModeInfo, BaseViewHolder> {
    /**
     * -1 matches no layout position, so nothing is checked until setSelected is called.
     */
    private int selectedPosition = -1;
    public DiskModeAdapter(@Nullable List<DiskModeInfo> data) {
        super(R.layout.item_disk_mode, data);
    }
    @Override
    protected void convert(BaseViewHolder helper, DiskModeInfo item) {
        helper.setText(R.id.tv_mode, item.getModeInfo());
        helper.setText(R.id.tv_mode_desc, item.getModeDesc());
        // Layout position counts any header rows, so the value passed to setSelected must use the
        // same numbering.
        int position= helper.getLayoutPosition();
        if ( selectedPosition== position) {
            helper.setChecked(R.id.cb_select, true);
        } else{
            helper.setChecked(R.id.cb_select, false);
        }
    }
    public void setSelected(int position){
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
}
