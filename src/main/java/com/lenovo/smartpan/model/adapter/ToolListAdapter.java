/*
 * Binds tool entries to rows showing a title, a user count and an icon resource, using a layout
 * chosen by the caller.
 */
package com.lenovo.smartpan.model.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.ToolBar;

import java.util.List;

public class ToolListAdapter extends BaseQuickAdapter<ToolBar, BaseViewHolder> {


    public ToolListAdapter(int layoutResId, @Nullable List<ToolBar> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ToolBar item) {
        holder.setText(R.id.tv_name, item.getToolTitle());
        holder.setText(R.id.tv_users_number, item.getToolUserNO());
        holder.setImageResource(R.id.img_icon, item.getToolIcon());
        // Registering the whole tool layout sends taps on it through the adapter's child-click
        // listener instead of the item-click listener.
        holder.addOnClickListener(R.id.layout_tool);
    }
}
