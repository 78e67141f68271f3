/*
 * Renders the time-filter chips for videos, marking the chip at mSelectedPosition as selected and
 * reporting taps through the child-click callback.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.VideoFilter;

import java.util.List;

/**
 * 视频 按时间过滤适配器
 */
public class FilterAdapter extends BaseQuickAdapter<VideoFilter, BaseViewHolder> {

    /**
     * Starts at 0, so the first chip is highlighted at first. setSelectedPosition does not redraw,
     * so the caller must notify the adapter afterward.
     */
    private int mSelectedPosition = 0;

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public FilterAdapter(Context context, @Nullable List<VideoFilter> data) {
        super(R.layout.item_video_filter, data);
        this.mContext = context;
    }
    @Override
    protected void convert(BaseViewHolder helper, VideoFilter item) {
        Button tv = helper.getView(R.id.tab_content);
        String content = item.getContent();
        // The content must be non-null; a label equal to 1970 is shown with the unknown-year
        // string instead.
        if(content.equalsIgnoreCase("1970")){
            content = mContext.getString(R.string.unknown_photo_year);
        }
        helper.setText(R.id.tab_content, content);
        if (mSelectedPosition == helper.getPosition()) {
            tv.setSelected(true);
        } else {
            tv.setSelected(false);
        }
        helper.addOnClickListener(R.id.tab_content);
    }
}
