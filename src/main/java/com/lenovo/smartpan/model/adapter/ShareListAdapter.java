/*
 * Binds share records to list rows, each showing the title, a creation-to-expiry date range and a
 * share icon. In select mode each row also shows a checkbox whose state comes from a selection
 * list that the caller owns and changes. The item's timestamps are in seconds and are multiplied
 * by 1000 before formatting and comparison. setSelectMode rebinds every row through
 * notifyDataSetChanged, so callers update the shared selection list and then refresh the adapter
 * to show it.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.serverapi.bean.ShareInfo;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.List;

public class ShareListAdapter extends BaseQuickAdapter<ShareInfo, BaseViewHolder> {

    private Context mContext;
    private LoginSession mLoginSession;
    /**
     * Caller-owned list of selected items, stored by reference. convert checks it with contains,
     * so membership depends on how ShareInfo defines equality.
     */
    private List<ShareInfo> mSelectedList;
    private boolean isSelectMode = false;

    public ShareListAdapter(Context context, LoginSession loginSession,
                            @Nullable List<ShareInfo> data, List<ShareInfo> list) {
        super(R.layout.item_listview_filelist, data);
        mContext = context;
        mLoginSession = loginSession;
        mSelectedList = list;
    }

    public void setSelectMode(boolean isSelect) {
        isSelectMode = isSelect;
        notifyDataSetChanged();
    }

    public void setLoginSession(LoginSession mLoginSession) {
        this.mLoginSession = mLoginSession;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ShareInfo item) {
        holder.setText(R.id.txt_name, item.getTitle());
        // Times arrive in seconds: 1600000000 becomes 1600000000000 ms before it is formatted as a
        // date.
        String startTime = FileUtils.formatTime(item.getCreateTime() * 1000L, "yyyy-MM-dd");
        String endTime = FileUtils.formatTime(item.getExpiredTime() * 1000L, "yyyy-MM-dd");
        long givenTimeMillis = item.getExpiredTime() * 1000L;
        long currentTimeMillis = System.currentTimeMillis();
        long duration = givenTimeMillis - currentTimeMillis;
        // Zero or negative remaining time counts as expired, so a share that expires exactly now
        // takes the expired branch.
        if (duration > 0) {
            holder.setText(R.id.txt_time, String.format(mContext.getString(R.string.format_exp_time), startTime, endTime));
        } else {
            //已过期，文字为 HTML 格式
            String src = String.format(mContext.getString(R.string.format_exp_time_expired), startTime, endTime);
            Spanned spanned;
            // The fromHtml overload that takes flags exists only from API 24; older devices use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(src);
            }
            holder.setText(R.id.txt_time, spanned);
        }

        // In this view holder a true flag makes the view visible and false sets it GONE.
        holder.setGone(R.id.txt_size, true);
        holder.setImageResource(R.id.iv_icon, R.drawable.file_icon_share);
        // Registers the select button with the adapter's child-click listener. Outside select mode
        // the button is shown and the checkbox is hidden; inside select mode it is the reverse.
        holder.addOnClickListener(R.id.ibtn_select);
        if (isSelectMode) {
            holder.setGone(R.id.cb_select, true);
            holder.setGone(R.id.ibtn_select, false);
            // When the selection is as large as the data, every row is checked without a lookup;
            // for example, 5 selected of 5 items checks all rows.
            if (isSelectedAll()) {
                holder.setChecked(R.id.cb_select, true);
            } else {
                if (mSelectedList.contains(item)) {
                    holder.setChecked(R.id.cb_select, true);
                } else {
                    holder.setChecked(R.id.cb_select, false);
                }
            }
        } else {
            holder.setGone(R.id.cb_select, false);
            holder.setGone(R.id.ibtn_select, true);
        }
    }

    /**
     * Compares sizes only, so the result is right only if the selection holds distinct items taken
     * from the data.
     */
    private boolean isSelectedAll() {
        return mSelectedList.size() == mData.size();
    }
}
