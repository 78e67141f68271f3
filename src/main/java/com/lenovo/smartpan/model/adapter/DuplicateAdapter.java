/*
 * Shows duplicate files grouped into sections. Header rows either summarise one duplicate group or
 * act as a delete bar; a summary header shows a thumbnail or type icon, the copy count and the
 * combined size. Content rows show each copy with a checkbox. The checked state comes from the
 * selection list handed in by the caller, which the adapter keeps by reference and only reads, so
 * the caller changes it and refreshes. Thumbnails are built from the login session and loaded with
 * Glide.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.DupSection;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class DuplicateAdapter extends BaseSectionQuickAdapter<DupSection, BaseViewHolder> {
    private static final String TAG = "DuplicateAdapter";
    private LoginSession mLoginSession;
    /**
     * Membership is tested with contains, so it relies on DupSection equality; the adapter holds
     * the caller's own list object.
     */
    private ArrayList<DupSection> mSelectedList; //已选择的文件
    private Context mContext;

    public DuplicateAdapter(Context context, LoginSession session, List<DupSection> dataList,ArrayList<DupSection> mSelectedList) {
        super(R.layout.item_duplicate_filelist,R.layout.layout_duplicate_header,dataList);
        mLoginSession = session;
        mContext = context;
        this.mSelectedList = mSelectedList;
    }

    @Override
    protected void convert(BaseViewHolder helper, DupSection item) {
        // t is the file wrapped by a content section.
        OneOSFile file = item.t;
        helper.setText(R.id.txt_name, file.getName());
        helper.setText(R.id.txt_time, FileUtils.formatTime(file.getTime() * 1000L));
        helper.setText(R.id.txt_size, FileUtils.fmtFileSize(file.getSize()));
        helper.setGone(R.id.cb_select,true);
        helper.setGone(R.id.ibtn_select,false);
        helper.setGone(R.id.txt_size,true);
        helper.setGone(R.id.txt_path, false);
        // ibtn_into is the only view registered for child clicks in content rows.
        helper.addOnClickListener(R.id.ibtn_into);

        if(mSelectedList.contains(item)) helper.setChecked(R.id.cb_select,true);
        else helper.setChecked(R.id.cb_select,false);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, DupSection item) {
        // A header in control mode only shows the delete bar, whose click goes through the
        // child-click callback; the count, size and icon fields are not set in this mode.
        if(item.isEnableHeaderControl){
            helper.setGone(R.id.nav_title,false);
            helper.setGone(R.id.nav_delete,true);
            helper.addOnClickListener(R.id.layout_delete);
        }
        else {
            helper.setGone(R.id.nav_title,true);
            helper.setGone(R.id.nav_delete,false);
            OneOSFile file = item.getFile();
            // The total assumes every copy has the size of the group's file. For example, 3 copies
            // of a 2 MB file show 6 MB; the product is computed as a long.
            long fileTotalSize = file.getSize()*item.getFileCount();
            helper.setText(R.id.tv_file_count,item.getFileCount()+"项");
            helper.setText(R.id.tv_file_size,FileUtils.fmtFileSize(fileTotalSize));
            if (FileUtils.isPictureFile(file.getName())) {
                // Without a session no thumbnail URL can be built, so the static picture icon is
                // shown.
                if (mLoginSession == null) {
                    helper.setImageResource(R.id.file_icon, R.drawable.file_icon_pic);
                } else {
                    try {
                        String slaveUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
                        RequestOptions options = new RequestOptions().error(R.drawable.file_icon_pic)
                                .placeholder(R.drawable.file_icon_pic).centerCrop();
                        Glide.with(mContext).load(slaveUrl).apply(options).into((ImageView) helper.getView(R.id.file_icon));
                    } catch (Exception e) {
                        // A failure while building the URL or starting the load is only printed,
                        // and the icon view keeps whatever it showed before.
                        e.printStackTrace();
                    }
                }
            } else if (FileUtils.isVideoFile(file.getName())) {
                if (mLoginSession == null) {
                    helper.setImageResource(R.id.file_icon, R.drawable.file_icon_video);
                } else {
                    try {
                        String slaveUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
                        RequestOptions options = new RequestOptions().error(R.drawable.file_icon_video)
                                .placeholder(R.drawable.file_icon_video).centerCrop();
                        Glide.with(mContext).load(slaveUrl).apply(options).into((ImageView) helper.getView(R.id.file_icon));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                helper.setImageResource(R.id.file_icon, FileUtils.fmtFileIcon(file.getName()));
            }
        }
    }
}
