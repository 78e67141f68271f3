/*
 * Binds OneOSFile entries to rows through BaseQuickAdapter, which calls convert for each row with
 * a holder that caches the row's views. The caller's list serves as both the adapter data and
 * mFileList. The caller's selectedList is cleared and refilled in place by selectAllItem and read
 * by convert, so adapter and caller share one selection. Picture and video thumbnails load with
 * Glide from URLs that OneOSAPIs builds from mLoginSession and the file. setSelectMode redraws at
 * once, while setCheckAble, setSearchResult and setmSearchFilter take effect on the next bind.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class OneOSFileListNewAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {
    private static final String TAG = OneOSFileListNewAdapter.class.getSimpleName();

    /**
     * The same list object that was passed to super as the adapter data; selectAllItem copies from
     * it.
     */
    public ArrayList<OneOSFile> mFileList;//文件列表


    public boolean isSelectMode = false;

    /**
     * Shared with the caller; selection is tracked by membership in this list, not by position.
     */
    private ArrayList<OneOSFile> mSelectedList;//记录选中状态的列表的主要作用

    private Context mContext;
    private LoginSession mLoginSession;
    private boolean checkAble = true;
    public void setCheckAble(boolean checkAble) {
        this.checkAble = checkAble;
    }
    /**
     * Redraws every row so that checkboxes and select buttons swap at once.
     */
    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }




    public void setLoginSession(LoginSession mLoginSession) {
        this.mLoginSession = mLoginSession;
    }

    private boolean isSearchResult = false;

    private String[] mSearchFilter = new String[]{};

    public OneOSFileListNewAdapter(Context context, LoginSession loginSession, @Nullable ArrayList<OneOSFile> data, ArrayList<OneOSFile> selectedList) {
        super(R.layout.item_listview_filelist, data);
        this.mContext = context;
        this.mLoginSession = loginSession;
        this.mFileList = data;
        this.mSelectedList = selectedList;

    }

    /**
     * Every field is set on each call because holders are reused. In BaseViewHolder, setGone(id,
     * true) shows a view and false hides it.
     */
    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        // Routes taps on the select button to the adapter's child-click callback rather than the
        // row click.
        helper.addOnClickListener(R.id.ibtn_select);
        helper.setText(R.id.txt_name, item.getName());
        helper.setText(R.id.txt_time, item.getFmtTime());
        helper.setText(R.id.txt_size, item.getFmtSize());

        // The status marker shows only for an empty path, and the size is hidden for directories.
        if (EmptyUtils.isEmpty(item.getPath())) {
            helper.setGone(R.id.iv_status, true);
        } else {
            helper.setGone(R.id.iv_status, false);
        }
        if (item.isDirectory()) {
            helper.setGone(R.id.txt_size, false);
        } else {
            helper.setGone(R.id.txt_size, true);
        }
        showThumView(helper, R.id.iv_icon, item, true);

        // Only a star value of 1 shows the star.
        if (item.getStar() == 1) {
            helper.setGone(R.id.iv_star, true);
        } else {
            helper.setGone(R.id.iv_star, false);
        }
        if (isSearchResult && mSearchFilter.length > 0) {
            SpannableString spannableString = new SpannableString(item.getName());

            for (String filter : mSearchFilter) {
                // Filters are case-insensitive regular expressions (taken as literal text when not a
                // valid expression). Empty ones are skipped because they would match a zero-length
                // span at every index.
                if (!filter.isEmpty()) {
                    Matcher matcher = Utils.searchPattern(filter).matcher(item.getName());
                    while (matcher.find()) {
                        int start = matcher.start();
                        int end = matcher.end();
                        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.main_color)),
                                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            }
            helper.setText(R.id.txt_name, spannableString);
        }
        // Removing a trailing "name/" gives the parent path. For example, "/sata/usbdisk/Disk1/" named
        // "Disk1" gives "/sata/usbdisk/", which always shows the non-selectable icon.
        String path = "";
        if(!EmptyUtils.isEmpty(item.getPath())){
            String fullPath = item.getPath();
            String suffix = item.getName() + "/";
            path = fullPath.endsWith(suffix) ? fullPath.substring(0, fullPath.length() - suffix.length()) : fullPath;
        }
        if(checkAble && !path.equalsIgnoreCase("/sata/usbdisk/")){
            helper.setImageResource(R.id.ibtn_select, R.drawable.icon_selct_enabled);
        }else{
            helper.setImageResource(R.id.ibtn_select, R.drawable.icon_right);
        }
        // The checkbox replaces the button in select mode. When the selected count equals the row
        // count, every box is ticked without a lookup; otherwise each row checks membership by
        // equals.
        if (isSelectMode) {
            helper.setGone(R.id.ibtn_select, false);
            helper.setGone(R.id.cb_select, true);
            if (isSelectedAll()) {
                helper.setChecked(R.id.cb_select, true);

            } else if (mSelectedList.contains(item)) {

                helper.setChecked(R.id.cb_select, true);
            } else {

                helper.setChecked(R.id.cb_select, false);
            }
        } else {
            helper.setGone(R.id.ibtn_select, true);
            helper.setGone(R.id.cb_select, false);
        }


    }

    /**
     * Gives the shared list only in select mode and null otherwise, so callers must handle null.
     */
    public ArrayList<OneOSFile> getSelectedList() {
         if (isSelectMode) {
             return mSelectedList;
        }
        return null;
    }

    /**
     * A directory whose parent path plus "/" equals "/sata/usbdisk/", ignoring case, gets the
     * hard-disk icon. For example, "/sata/usbdisk/Disk1/" has parent "/sata/usbdisk", which
     * becomes "/sata/usbdisk/". An empty path has no parent, so the name is "" and the folder icon
     * shows. With cacheOutside true the type icon is the placeholder; with false, a gray color is.
     * convert always passes true.
     */
    private void showThumView(BaseViewHolder helper, int viewId, OneOSFile item, boolean cacheOutside) {
        ImageView imageView = helper.getView(viewId);
        // Cancels any pending load on this reused view, so an older thumbnail cannot land on the
        // new row.
        Glide.with(mContext).clear(imageView);
        if (item.isDirectory()) {
            File parentFile = new File(item.getPath()).getParentFile();
            String name = parentFile == null ? "" : parentFile.getPath()+"/";
            if(name.equalsIgnoreCase("/sata/usbdisk/")){
                helper.setImageResource(viewId, R.drawable.file_icon_hard_disk);
            }else {
                helper.setImageResource(viewId, R.drawable.file_icon_folder);
            }
        } else {
            if (FileUtils.isPictureFile(item.getName())) {
                int defIconId = R.drawable.file_icon_pic;
                if (!cacheOutside) {
                    defIconId = R.color.bg_title_gray;
                }
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), defIconId, imageView);
            } else if (item.isVideo()) {
                int defIconId = R.drawable.file_icon_video;
                if (!cacheOutside) {
                    defIconId = R.color.bg_title_gray;
                }
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), defIconId, imageView);
            } else {
                helper.setImageResource(viewId, item.getIcon());
            }
        }
    }

    /**
     * The same resource shows while loading and on failure, and the image is center-cropped.
     * DiskCacheStrategy.RESOURCE keeps the decoded, transformed image on disk for later binds.
     * Exceptions are printed instead of thrown, so one failing request does not stop the list from
     * binding.
     */
    private void loadView(String url, int defIconId, ImageView imageView) {
        try {
            Glide.with(mContext)
                    .load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions().placeholder(defIconId).error(defIconId).centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否全部已选择
     */
    private boolean isSelectedAll() {
        // Compares counts only: with 3 rows and 3 selected entries, every row is ticked.
        return mSelectedList.size()==mData.size()?true:false;
    }

    /**
     * 全选或全不选
     */
    public void selectAllItem(boolean select) {
        // Does nothing outside select mode or without a list. Otherwise it clears the list and,
        // when select is true, adds all of mFileList. No redraw happens here, so rows show the
        // change only when next bound.
        if (isSelectMode && mSelectedList != null  ) {
            mSelectedList.clear();
            if (select) {
                mSelectedList.addAll(mFileList);

            }

        }
    }

    public void setSearchResult(boolean searchResult) {
        isSearchResult = searchResult;
    }

    public void setmSearchFilter(String[] mSearchFilter) {
        this.mSearchFilter = mSearchFilter;
    }


}
