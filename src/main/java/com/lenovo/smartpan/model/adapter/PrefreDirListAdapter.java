/*
 * Binds folder rows (name, time, folder icon, checkbox) for choosing preferred folders; a row is
 * ticked when its path equals the dir-info path of any PreferDir given to setPreferDirList. Taps
 * on the checkbox reach the adapter's child-click listener.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.PreferDir;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder rows of the preferred-folder setting, ticked for the folders already preferred.
 */
public class PrefreDirListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {
    /**
     * Copy of the preferred folders, matched by path against each row at bind time.
     */
    private ArrayList<PreferDir> mPreferDirList = new ArrayList<>();
    private Context mContext;
    private LoginSession mLoginSession;

    public PrefreDirListAdapter(Context context,
                                LoginSession session,
                                @Nullable List<OneOSFile> data) {
        super(R.layout.item_listview_filelist, data);
        this.mContext = context;
        this.mLoginSession = session;

    }

    /**
     * Replaces the contents; null empties the list. Rows already drawn keep their ticks until they
     * are bound again.
     */
    public void setPreferDirList(@Nullable List<PreferDir> dirs) {
        mPreferDirList.clear();
        if (dirs != null) {
            mPreferDirList.addAll(dirs);
        }
    }


    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        helper.setText(R.id.txt_name, item.getName());
        // The L suffix keeps the multiplication in long arithmetic.
        helper.setText(R.id.txt_time, FileUtils.formatTime(item.getTime() * 1000L));
        helper.setText(R.id.txt_size, FileUtils.fmtFileSize(item.getSize()));
        helper.setGone(R.id.cb_select, true);
        // The size text set above is hidden, so rows show no size.
        helper.setGone(R.id.txt_size, false);
        helper.setImageResource(R.id.iv_icon, R.drawable.file_icon_folder);
        // 复用的条目先取消勾选
        helper.setChecked(R.id.cb_select, false);
        // Stops at the first match: a row whose path equals the second PreferDir's path ends
        // ticked.
        for (PreferDir dir : mPreferDirList) {
            if (dir.getDirInfo().getPath().equals(item.getPath())) {
                helper.setChecked(R.id.cb_select, true);
                break;

            } else {
                helper.setChecked(R.id.cb_select, false);
            }

        }
        // Registers the checkbox so its clicks go to the child-click listener.
        helper.addOnClickListener(R.id.cb_select);
    }
}
