/*
 * Binds photo directories in a RecyclerView through BaseQuickAdapter, drawing the same row as the
 * ListView variant: cover or folder icon, name, photo count, and a backup switch or an arrow. The
 * switch state comes only from backUpList, which the caller can supply through the second
 * constructor or setBackupDirList; this adapter never changes that list. In backup mode the switch
 * is registered as a child click, so the caller's child-click handler decides what a tap does.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.phone.PhotoDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoDirAdapter extends BaseQuickAdapter<PhotoDirectory, BaseViewHolder> {
    private List<PhotoDirectory> dirList;
    /**
     * Parent directories of covers that count as backed up; it is replaced rather than merged by
     * the constructor or setter, so later edits by the caller show on the next refresh.
     */
    private ArrayList<String> backUpList = new ArrayList<>();
    private boolean isBackup;

    public PhotoDirAdapter(Context context, List<PhotoDirectory> dirList, boolean isBackup) {
        super(R.layout.item_listview_photo, dirList);
        this.mContext = context;
        this.dirList = dirList;
        this.isBackup = isBackup;
    }

    public PhotoDirAdapter(Context context, List<PhotoDirectory> data, ArrayList<String> backUpList, boolean isBackup) {
        super(R.layout.item_listview_photo, data);
        this.mContext = context;
        this.dirList = data;
        this.isBackup = isBackup;
        this.backUpList = backUpList;
    }

    /**
     * Does not refresh rows; call notifyDataSetChanged afterwards to redraw the switches.
     */
    public void setBackupDirList(ArrayList<String> backUpList) {
        this.backUpList = backUpList;
    }

    @Override
    protected void convert(BaseViewHolder helper, PhotoDirectory item) {
        String coverPath = item.getCoverPath();
        // Parent directory of the cover, e.g. "/DCIM/Camera/a.jpg" gives "/DCIM/Camera"; it is
        // matched against backUpList by exact string.
        String coverDir = coverPath.substring(0, coverPath.lastIndexOf("/"));
        File coverImg = new File(item.getCoverPath());
        // Types 1 and 2 load the cover file, 3 and 4 a folder icon; other types leave the recycled
        // image as it was.
        if (item.getMediaType() == 1 || item.getMediaType() == 2) {
            Glide.with(mContext).load(Uri.fromFile(coverImg)).apply(new RequestOptions().error(R.drawable.icon_file_pic_default).centerCrop()).into((ImageView) helper.getView(R.id.photo_cover));
        } else if (item.getMediaType() == 3 || item.getMediaType() == 4) {
            Glide.with(mContext).load(R.drawable.file_icon_folder).apply(new RequestOptions().error(R.drawable.icon_file_default).centerInside()).into((ImageView) helper.getView(R.id.photo_cover));
        }
        if (backUpList.contains(coverDir)){
            helper.setChecked(R.id.btn_state,true);
        }else{
            helper.setChecked(R.id.btn_state,false);
        }
        if (isBackup) {
            helper.setVisible(R.id.btn_state,true);
            helper.setVisible(R.id.btn_right,false);
            // Only backup mode delivers switch taps to the item child-click listener.
            helper.addOnClickListener(R.id.btn_state);
        } else {
            helper.setVisible(R.id.btn_state,false);
            helper.setVisible(R.id.btn_right,true);
        }
        helper.setText(R.id.photo_name,item.getName());
        helper.setText(R.id.photo_num,String.valueOf(item.getPhotos().size()));
    }
}
