/*
 * Shows recent file actions as multi-type rows. Picture and video records show up to four
 * thumbnails plus a "+n" overflow count, while single-file records show one name and icon. Every
 * row gets a time line built from the record's timestamp, the client name and the action string,
 * plus a checkbox that appears only in select mode. Selection lives in mSelectedList, which the
 * caller owns and fills; the adapter only reads it to tick boxes. Thumbnail URLs are built by
 * OneOSAPIs from the current LoginSession, so setLoginSession must run before rows bind after a
 * session change.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.bean.ActionRecord;
import com.lenovo.smartpan.model.oneos.bean.MultipleRecent;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends BaseMultiItemQuickAdapter<MultipleRecent, BaseViewHolder> {
    /**
     * Used to build thumbnail URLs; replacing it affects only rows bound afterwards.
     */
    private LoginSession mLoginSession;
    private boolean isSelectMode = false;
    /**
     * The caller's list of chosen items, checked with contains, so ticks depend on how
     * MultipleRecent defines equality.
     */
    private List<MultipleRecent> mSelectedList;

    // item types: 1 pictures, 2 videos, 3 and 4 single files
    public RecentAdapter(Context context, LoginSession loginSession, List data, List<MultipleRecent> mSelectedList) {
        super(data);
        this.mContext = context;
        this.mLoginSession = loginSession;
        this.mSelectedList = mSelectedList;
        // Types 3 and 4 share one layout and one branch in convert.
        addItemType(4, R.layout.layout_recent_file);
        addItemType(3, R.layout.layout_recent_file);
        addItemType(1, R.layout.layout_recent_pic);
        addItemType(2, R.layout.layout_recent_video);
    }

    /**
     * Does not redraw rows; existing thumbnails keep their old URLs until they are rebound.
     */
    public void setLoginSession(LoginSession loginSession) {
        this.mLoginSession = loginSession;
    }

    /**
     * Refreshes every row so the checkboxes appear or disappear at once.
     */
    public void setSelectMode(boolean selectMode) {
        isSelectMode = selectMode;
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }


    @Override
    protected void convert(BaseViewHolder helper, MultipleRecent item) {
        ActionRecord actionRecord = item.getRecord();
        ArrayList<OneOSFile> records = item.getRecord().getFileList();
        // A record with no files is still bound, and its file views are cleared below.
        if (EmptyUtils.isEmpty(records)) {
            Log.d(TAG, "convert: item is " + item.getRecord().getTag());
        }

        // The action value is used as a string resource id when the time line is built.
        int action = item.getRecord().getAction();
        String client = item.getRecord().getClient();
        String clientStr = "";
        // An empty client adds nothing. Otherwise the first letter is upper-cased, e.g. "android"
        // becomes "Android", except "ios" in any case, which becomes "iPhone".
        if (!EmptyUtils.isEmpty(client)) {
            if ("ios".equalsIgnoreCase(client)) {
                clientStr = "iPhone";
            } else {
                clientStr = client.substring(0, 1).toUpperCase() + client.substring(1);
            }
        }


        // The record time is in seconds and is multiplied by 1000 for formatTime, e.g. 90 becomes
        // 90000 ms; the long literal keeps the product from overflowing int.
        helper.setText(R.id.tv_time, FileUtils.formatTime(actionRecord.getUtime() * 1000L) + "  " + clientStr + mContext.getResources().getString(action));

        // The select button is registered in every row, including rows where it is hidden.
        helper.addOnClickListener(R.id.ibtn_select);
        if (isSelectMode) {
            // setGone with true makes the view visible, so select mode shows the checkbox and
            // removes the select button.
            helper.setGone(R.id.cb_select, true);
            helper.setGone(R.id.ibtn_select, false);
            // When the selected list is as long as the data, every box is ticked without checking
            // membership.
            if (isSelectedAll()) {
                helper.setChecked(R.id.cb_select, true);
            } else if (mSelectedList.contains(item)) {
                helper.setChecked(R.id.cb_select, true);
            } else {
                helper.setChecked(R.id.cb_select, false);
            }
        } else {
            helper.setGone(R.id.cb_select, false);
            helper.setGone(R.id.ibtn_select, true);
        }

        // The row's layout type decides which views exist, so each branch touches only views from
        // its own layout.
        switch (helper.getItemViewType()) {
            case 1:
                // All four thumbnails and the counter are hidden first, so a recycled row shows
                // only the current record's images.
                helper.setVisible(R.id.pic_one, false);
                helper.setVisible(R.id.pic_two, false);
                helper.setVisible(R.id.pic_three, false);
                helper.setVisible(R.id.pic_four, false);
                helper.setVisible(R.id.more_count, false);
                if (!EmptyUtils.isEmpty(records)) {
                    int total = item.getTotal();
                    // Only the first four files are drawn; later files are looped over but produce
                    // no image.
                    for (int i = 0; i < records.size(); i++) {
                        OneOSFile oneOSFile = records.get(i);
                        String url = OneOSAPIs.genThumbnailUrl(mLoginSession, oneOSFile);
                        if (i == 0) {
                            helper.setVisible(R.id.pic_one, true);
                            // Failures are caught per thumbnail, so one bad load leaves the other
                            // images and the row intact.
                            try {
                                Glide.with(mContext).load(new EliCacheGlideUrl(url)).apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop())
                                        .into((ImageView) helper.getView(R.id.pic_one));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (i == 1) {
                            helper.setVisible(R.id.pic_two, true);
                            try {
                                Glide.with(mContext).load(new EliCacheGlideUrl(url)).apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop())
                                        .into((ImageView) helper.getView(R.id.pic_two));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (i == 2) {
                            helper.setVisible(R.id.pic_three, true);
                            try {
                                Glide.with(mContext).load(new EliCacheGlideUrl(url)).apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop())
                                        .into((ImageView) helper.getView(R.id.pic_three));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (i == 3) {
                            helper.setVisible(R.id.pic_four, true);
                            try {
                                Glide.with(mContext).load(new EliCacheGlideUrl(url)).apply(new RequestOptions().error(R.drawable.file_icon_pic).placeholder(R.drawable.file_icon_pic).centerCrop())
                                        .into((ImageView) helper.getView(R.id.pic_four));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The counter uses the record's total, not the list size, e.g. total 7
                        // shows "+3"; it is recomputed on each loop pass with the same result.
                        if (total > 4) {
                            helper.setVisible(R.id.more_count, true);
                            helper.setText(R.id.more_count, "+" + (total - 4));
                        } else {
                            helper.setVisible(R.id.more_count, false);
                        }
                    }
                }
                break;

            case 2:
                // Same handling as pictures, but with the video icon as placeholder and error
                // image.
                helper.setVisible(R.id.pic_one, false);
                helper.setVisible(R.id.pic_two, false);
                helper.setVisible(R.id.pic_three, false);
                helper.setVisible(R.id.pic_four, false);
                helper.setVisible(R.id.more_count, false);
                if (!EmptyUtils.isEmpty(records)) {
                    int total = item.getTotal();
                    for (int i = 0; i < records.size(); i++) {
                        OneOSFile oneOSFile = records.get(i);
                        String url = OneOSAPIs.genThumbnailUrl(mLoginSession, oneOSFile);

                        if (i == 0) {
                            helper.setVisible(R.id.pic_one, true);
                            try {
                                Glide.with(mContext).load(new EliCacheGlideUrl(url)).apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop())
                                        .into((ImageView) helper.getView(R.id.pic_one));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (i == 1) {
                            helper.setVisible(R.id.pic_two, true);
                            try {
                                Glide.with(mContext).load(new EliCacheGlideUrl(url)).apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop())
                                        .into((ImageView) helper.getView(R.id.pic_two));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (i == 2) {
                            helper.setVisible(R.id.pic_three, true);
                            try {
                                Glide.with(mContext).load(new EliCacheGlideUrl(url)).apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop())
                                        .into((ImageView) helper.getView(R.id.pic_three));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (i == 3) {
                            helper.setVisible(R.id.pic_four, true);
                            try {
                                Glide.with(mContext).load(new EliCacheGlideUrl(url)).apply(new RequestOptions().error(R.drawable.file_icon_video).placeholder(R.drawable.file_icon_video).centerCrop())
                                        .into((ImageView) helper.getView(R.id.pic_four));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Overflow works as for pictures, e.g. total 5 shows "+1" and total 4
                        // hides the counter.
                        if (total > 4) {
                            helper.setVisible(R.id.more_count, true);
                            helper.setText(R.id.more_count, "+" + (total - 4));
                        } else {
                            helper.setVisible(R.id.more_count, false);
                        }
                    }
                }
                break;
            case 3:
            case 4:
                // Only the first file is shown; an empty record clears the name and icon so a
                // recycled row keeps nothing from before.
                if (!EmptyUtils.isEmpty(records)) {
                    OneOSFile oneOSFile = records.get(0);
                    helper.setText(R.id.tv_name, oneOSFile.getName());
                    helper.setImageResource(R.id.iv_icon, FileUtils.fmtFileIcon(oneOSFile.getName()));
                } else {
                    helper.setText(R.id.tv_name, "");
                    helper.setImageResource(R.id.iv_icon, 0);
                }
                break;
        }
    }

    /**
     * True when the selected list holds as many entries as the data; which entries they are is not
     * checked.
     */
    private boolean isSelectedAll() {
        return mSelectedList.size() == mData.size();
    }

}
