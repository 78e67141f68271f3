/*
 * Fills the home-screen file-type entries, each row taking its label and icon resource straight
 * from the HomeType item.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.HomeType;

import java.util.List;

public class HomeFileTypeAdapter extends BaseQuickAdapter<HomeType, BaseViewHolder> {
    private Context mContext;
    /**
     * The caller chooses the row layout through layoutResId, but that layout must contain
     * tv_item_name and iv_icon.
     */
    public HomeFileTypeAdapter(int layoutResId, @Nullable List<HomeType> data) {
        super(layoutResId, data);
    }
    public void setFileType(boolean isV6){
    }
    @Override
    protected void convert(BaseViewHolder helper, HomeType item) {
       helper.setText(R.id.tv_item_name, item.getItemText());
       helper.setImageResource(R.id.iv_icon, item.getItemIcon());
    }
}
