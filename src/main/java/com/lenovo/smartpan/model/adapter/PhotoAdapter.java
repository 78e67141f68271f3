/*
 * Lists photo directories in a plain ListView. Each row shows a cover, a name, an item count and
 * either a backup switch or an arrow, depending on the mode fixed at construction. backUpList
 * holds the parent directory paths of covers the user has switched on, and each bind reads it to
 * set the switch and copy the result into the directory's backup flag. Toggling a switch updates
 * that list and the flag, then hands the cover path to the registered listener. Until
 * setOnClickListener is called, a toggle changes nothing but the switch itself.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.phone.PhotoDirectory;
import com.lenovo.smartpan.widget.SwitchButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Held by reference, so counts and rows follow the caller's list after notifyDataSetChanged.
     */
    private List<PhotoDirectory> dirList;
    /**
     * Parent directories of selected covers; it starts empty and changes only through switch
     * toggles in getView.
     */
    private ArrayList<String> backUpList = new ArrayList<>();
    private boolean isBackup;
    private Context context;
    private OnPhotoClickListener listener;

    public PhotoAdapter(Context context, List<PhotoDirectory> dir, boolean isBackup) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.dirList = dir;
        this.isBackup = isBackup;
    }


    @Override
    public int getCount() {
        return dirList.size();
    }

    @Override
    public Object getItem(int position) {
        return dirList.get(position);
    }


    /**
     * Returns the number of photos in the directory at index i, not a state code.
     */
    public int getStatus(int i) {
        return dirList.get(i).getPhotos().size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        final ViewHolder holder;
        // New rows inflate the layout once and cache their child views in a ViewHolder tag;
        // recycled rows reuse that holder.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_listview_photo, null);
            holder = new ViewHolder();
            holder.photoCover = view.findViewById(R.id.photo_cover);
            holder.photoName = view.findViewById(R.id.photo_name);
            holder.photoNum = view.findViewById(R.id.photo_num);
            holder.mStateBtn = view.findViewById(R.id.btn_state);
            holder.mRightIv = view.findViewById(R.id.btn_right);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final PhotoDirectory dirInfo = dirList.get(position);
        String coverPath = dirInfo.getCoverPath();
        // Cuts the file name off the cover path, e.g. "/sdcard/DCIM/Camera/a.jpg" gives
        // "/sdcard/DCIM/Camera"; the path needs at least one slash or substring throws.
        final String coverDir = coverPath.substring(0, coverPath.lastIndexOf("/"));
        final File coverImg = new File(dirInfo.getCoverPath());

        // Types 1 and 2 show the cover file itself and 3 and 4 a folder icon; any other type loads
        // nothing, so a recycled row keeps its earlier image.
        if (dirInfo.getMediaType() == 1 || dirInfo.getMediaType() == 2) {
            Glide.with(context).load(Uri.fromFile(coverImg)).apply(new RequestOptions().error(R.drawable.icon_file_pic_default).centerCrop()).into(holder.photoCover);
        } else if (dirInfo.getMediaType() == 3 || dirInfo.getMediaType() == 4) {
            Glide.with(context).load(R.drawable.file_icon_folder).apply(new RequestOptions().error(R.drawable.icon_file_default).centerInside()).into(holder.photoCover);
        }

        // Brings both the switch and the directory's backup flag into line with backUpList on
        // every bind, overwriting any flag set elsewhere.
        if (backUpList.contains(coverDir)){
            holder.mStateBtn.setChecked(true);
            dirList.get(position).setBackup(true);
        }else{
            dirList.get(position).setBackup(false);
            holder.mStateBtn.setChecked(false);
        }

        if (isBackup) {
            holder.mStateBtn.setVisibility(View.VISIBLE);
            holder.mRightIv.setVisibility(View.GONE);
        } else {
            holder.mStateBtn.setVisibility(View.GONE);
            holder.mRightIv.setVisibility(View.VISIBLE);
        }

        holder.photoName.setText(dirInfo.getName());
        holder.photoNum.setText(String.valueOf(dirInfo.getPhotos().size()));
        // A new listener replaces the one from the row's previous item, so the captured dirInfo
        // and coverDir always match the bound position.
        holder.mStateBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // only react to changes made by the user
                if (!buttonView.isPressed()) {
                    return;
                }
                // Without a listener the toggle moves only the switch; the next bind resets it
                // from the unchanged backUpList.
                if (listener != null) {
                    dirInfo.setBackup(isChecked);
                    if (!isChecked) {
                        backUpList.remove(coverDir);
                    } else if (!backUpList.contains(coverDir)) {
                        backUpList.add(coverDir);
                    }
                    // Passes the full cover file path, not the directory that was added to or
                    // removed from backUpList.
                    listener.onClick(holder.mStateBtn, dirInfo.getCoverPath());
                }
            }
        });
        return (view);
    }

    public class ViewHolder {
        ImageView photoCover;
        TextView photoName;
        TextView photoNum;
        ImageView mRightIv;
        SwitchButton mStateBtn;
    }

    public void setOnClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    public interface OnPhotoClickListener {
        void onClick(View view, String path);
    }
}
