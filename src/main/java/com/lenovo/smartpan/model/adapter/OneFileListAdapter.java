/*
 * Binds each OneOSFile into a list row showing its name, formatted time and size, a star marker, a
 * status icon and either a type icon or a server thumbnail. The constructor keeps the caller's
 * data and selected lists without copying them, so changes made to them elsewhere appear at the
 * next bind. Select mode and checkAble are plain flags read inside convert. setSelectMode redraws
 * every row, while setCheckAble and setLoginSession affect only rows bound afterwards. Thumbnails
 * load through Glide from the URL OneOSAPIs.genThumbnailUrl builds from the current session.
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

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件列表适配器
 */

public class OneFileListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {

    private static final String TAG = "OneFileListAdapter";
    /**
     * 是否处于选择模式
     */
    public boolean isSelectMode = false;
    public ArrayList<OneOSFile> mFileList;

    /**
     * Only chooses which image ibtn_select shows; it does not block clicks.
     */
    private boolean checkAble = true;
    /**
     * The caller's own list, read by convert to tick checkboxes and handed back by
     * getSelectedList.
     */
    private ArrayList<OneOSFile> mSelectedList;
    private LoginSession mLoginSession;
    private Context mContext;

    //用来改变搜索结果的字体颜色
    private boolean isSearchResult = false;
    private String[] mSearchFilter = new String[0];

    public OneFileListAdapter(Context context, LoginSession session, @Nullable ArrayList<OneOSFile> data, ArrayList<OneOSFile> selectedList) {
        super(R.layout.item_listview_filelist, data);
        mContext = context;
        mLoginSession = session;
        mFileList = data;
        mSelectedList = selectedList;
    }

    /**
     * notifyDataSetChanged makes every visible row re-run convert, so checkboxes appear or
     * disappear at once.
     */
    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Unlike setSelectMode this triggers no redraw; the new icon shows only on rows bound later.
     */
    public void setCheckAble(boolean CheckAble) {
        checkAble = CheckAble;
    }

    /**
     * Thumbnails already loaded are not refetched; only later binds build URLs with the new
     * session.
     */
    public void setLoginSession(LoginSession mLoginSession) {
        this.mLoginSession = mLoginSession;
    }

    @Override
    protected void convert(BaseViewHolder helper, OneOSFile item) {
        // Routes taps on the select button to the adapter's child-click listener instead of the
        // row click.
        helper.addOnClickListener(R.id.ibtn_select);
        String path = item.getPath();
        helper.setText(R.id.txt_name, item.getName());
        helper.setText(R.id.txt_time, item.getFmtTime());
        helper.setText(R.id.txt_size, item.getFmtSize());
        // In this helper, setGone with true shows the view and false removes it from layout, so
        // the status icon shows only when the file has no path.
        if (EmptyUtils.isEmpty(path)) {
            helper.setGone(R.id.iv_status, true);
        } else {
            helper.setGone(R.id.iv_status, false);
        }

        if (!checkAble) {
            helper.setImageResource(R.id.ibtn_select, R.drawable.icon_right);
        } else {
            helper.setImageResource(R.id.ibtn_select, R.drawable.icon_selct_enabled);
        }

        // In select mode the checkbox takes the select button's place.
        if (isSelectMode) {
            helper.setGone(R.id.ibtn_select, false);
            helper.setGone(R.id.cb_select, true);
            // Shortcut for select-all: with 5 items and 5 entries in mSelectedList, every row is
            // ticked without checking contains.
            if (isSelectedAll()) {
                helper.setChecked(R.id.cb_select, true);
            } else {
                if (mSelectedList.contains(item)) {
                    helper.setChecked(R.id.cb_select, true);
                } else {
                    helper.setChecked(R.id.cb_select, false);
                }
            }
        } else {
            helper.setGone(R.id.ibtn_select, true);
            helper.setGone(R.id.cb_select, false);
        }

        // Runs after the select-mode block and overrides it, so folders hide both the select
        // button and the checkbox even in select mode.
        if (item.isDirectory()) {  //隐藏文件夹的时间和大小
            helper.setGone(R.id.ibtn_select, false);
            helper.setGone(R.id.cb_select, false);
            helper.setGone(R.id.txt_time, false);
            helper.setGone(R.id.txt_size, false);
        } else {
            helper.setGone(R.id.txt_time, true);
            helper.setGone(R.id.txt_size, true);
        }

        showThumView(helper, R.id.iv_icon, item, true);

        // Only the value 1 shows the star; any other value hides it.
        if (item.getStar() == 1) {
            //表示已收藏
            helper.setGone(R.id.iv_star, true);
        } else {
            helper.setGone(R.id.iv_star, false);
        }

        if (isSearchResult && mSearchFilter.length > 0) {
            SpannableString text = new SpannableString(item.getName());
            for (String keyWordIgnoreCase : mSearchFilter) {
                if (!keyWordIgnoreCase.isEmpty()) {
                    Pattern pattern = Pattern.compile(keyWordIgnoreCase, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(item.getName());
                    while (matcher.find()) {
                        text.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.main_color)),
                                matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            helper.setText(R.id.txt_name, text);
        }
    }

    /**
     * Returns null outside select mode, so callers must check before using the result.
     */
    public ArrayList<OneOSFile> getSelectedList() {
        if (isSelectMode) {
            return mSelectedList;
        } else {
            return null;
        }
    }

    private void showThumView(BaseViewHolder helper, int id, OneOSFile item, boolean isShowTypeImage) {
        ImageView imgView = helper.getView(id);
        // Clearing cancels any thumbnail request left from a file previously bound to this
        // recycled view, so a late image cannot replace the folder icon.
        if (item.isDirectory()) {
            Glide.with(mContext).clear(imgView);
            helper.setImageResource(id, R.drawable.file_icon_folder);
        } else {
            // Pictures are recognized by file name, videos by the item's own flag.
            if (FileUtils.isPictureFile(item.getName())) { //图片显示缩略图
                // convert always passes true, so the placeholder is the type icon rather than the
                // gray color.
                int resid = isShowTypeImage ? R.drawable.file_icon_pic : R.color.bg_title_gray;
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), resid, imgView);
            } else if (item.isVideo()) {
                int resid = isShowTypeImage ? R.drawable.file_icon_video : R.color.bg_title_gray;
                loadView(OneOSAPIs.genThumbnailUrl(mLoginSession, item), resid, imgView);
            } else {
                Glide.with(mContext).clear(imgView);
                helper.setImageResource(id, item.getIcon());
            }
        }
    }


    /**
     * 加载预览图
     */
    private void loadView(String url, int placeHolder, ImageView imageView) {
        try {
            // The same resource is shown while loading and on failure; RESOURCE disk caching
            // stores the decoded, center-cropped image rather than the raw download.
            Glide.with(mContext).load(new EliCacheGlideUrl(url))
                    .apply(new RequestOptions().placeholder(placeHolder).error(placeHolder).centerCrop().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(imageView);
        } catch (Exception exception) {
            // An exception while building the request is only printed, and the view keeps what it
            // showed before.
            exception.printStackTrace();
        }
    }

    /**
     * Compares counts only, not contents; equal sizes count as all selected.
     */
    private boolean isSelectedAll() {
        return mSelectedList.size() == mData.size();
    }

}
