/*
 * Shows OneOSFile entries as rows of a classic list, inflating a row only when no recycled view is
 * passed and keeping its views in a ViewHolder stored as the row's tag. The constructor hands the
 * file list, selected list, click listener and login session to OneOSFileBaseAdapter, and getView
 * reads the file from mFileList by position. Callers change the row look with setCheckAble,
 * setSearchResult and setmSearchFilter. These only set fields, so a row shows the change the next
 * time it is bound. During a search, each name is redrawn with colored spans over every filter
 * match.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class OneOSFileListAdapter extends OneOSFileBaseAdapter {

    private static final String TAG = OneOSFileListAdapter.class.getSimpleName();
    /**
     * Names are highlighted only while this is true and mSearchFilter holds at least one entry.
     */
    private boolean isSearchResult = false;

    /**
     * Starts empty, so no highlighting happens until filters are set.
     */
    private String[] mSearchFilter = new String[]{};

    public OneOSFileListAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList, OnMultiChooseClickListener listener, LoginSession loginSession) {
        super(context, fileList, selectedList, listener, loginSession);
    }

    /**
     * When false, every row's select button shows icon_right, whatever the file's path.
     */
    private boolean checkAble = true;
    public void setCheckAble(boolean checkAble) {
        this.checkAble = checkAble;
    }
    public int getCount() {
        return mFileList.size();
    }

    /**
     * Both getItem and getItemId return the position itself; getView reads the file from mFileList
     * by that index.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Every field is set again on each call, because a recycled row still carries the previous
     * file's text, visibility and icons.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_listview_filelist, null);
            holder = new ViewHolder();
            holder.mIconView = (ImageView) view.findViewById(R.id.iv_icon);
            holder.mNameTxt = (TextView) view.findViewById(R.id.txt_name);
            holder.mSelectCb = (CheckBox) view.findViewById(R.id.cb_select);
            holder.mSizeTxt = (TextView) view.findViewById(R.id.txt_size);
            holder.mTimeTxt = (TextView) view.findViewById(R.id.txt_time);
            holder.mStatusTv = (TextView) view.findViewById(R.id.iv_status);
            holder.mSelectIBtn = (ImageView) view.findViewById(R.id.ibtn_select);
            // The listener is attached once per inflated row and finds its row through the
            // position tag, which each bind refreshes.
            holder.mSelectIBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(v);

                    }
                }
            });

            holder.mStarIv = (ImageView) view.findViewById(R.id.iv_star);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set on every bind, so a recycled button passes its current position to mListener through
        // the clicked view.
        holder.mSelectIBtn.setTag(position);
        OneOSFile item = mFileList.get(position);
        holder.mNameTxt.setText(item.getName());
        holder.mIconView.setTag((item.getName()));
        holder.mTimeTxt.setText(item.getFmtTime());
        holder.mSizeTxt.setText(item.getFmtSize());
        // The status view shows only for files whose path is empty.
        if (EmptyUtils.isEmpty(item.getPath())) {
            holder.mStatusTv.setVisibility(View.VISIBLE);
        } else {
            holder.mStatusTv.setVisibility(View.GONE);
        }
        // Directories hide the size text; files show it again in case the row was recycled from a
        // directory.
        if (item.isDirectory()) {
            holder.mSizeTxt.setVisibility(View.GONE);
        } else {
            holder.mSizeTxt.setVisibility(View.VISIBLE);
        }
        // Cancels any pending Glide load on this recycled icon, so a late thumbnail for an earlier
        // file cannot replace the new icon.
        Glide.with(context).clear(holder.mIconView);
        if (item.isDirectory()) {
            holder.mIconView.setImageResource(R.drawable.file_icon_folder);
        } else {
            // Pictures and videos get previews through the base class helpers; any other file gets
            // the fixed icon from getIcon.
            if (FileUtils.isPictureFile(item.getName())) {
                showPicturePreview(holder.mIconView, item,true);
            } else if (item.isVideo()) {
                showVideoPreview(holder.mIconView, item,true);
            } else {
                holder.mIconView.setImageResource(item.getIcon());
            }
        }
        // In multi-choose mode the checkbox takes the select button's place. It is ticked when the
        // selected list contains this file, judged by equals.
        if (isMultiChooseModel()) {
            holder.mSelectIBtn.setVisibility(View.GONE);
            holder.mSelectCb.setVisibility(View.VISIBLE);
            holder.mSelectCb.setChecked(getSelectedList().contains(item));
        } else {
            holder.mSelectCb.setVisibility(View.GONE);
            holder.mSelectIBtn.setVisibility(View.VISIBLE);

        }
        // Outside a search, the plain name set above stays, so a recycled row never keeps old
        // highlights. Each filter is a case-insensitive regular expression (taken as literal text
        // when it is not a valid expression), and every match is
        // colored. For example, "ab" on "Abc_ab.txt" colors spans 0–2 and 4–6.
        if (isSearchResult && mSearchFilter.length > 0) {
            SpannableString spannableString = new SpannableString(item.getName());

            for (String filter : mSearchFilter) {
                if (!filter.isEmpty()) {
                    Matcher matcher = Utils.searchPattern(filter).matcher(item.getName());
                    while (matcher.find()) {
                        int start = matcher.start();
                        int end = matcher.end();
                        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.main_color)),
                                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            }
            holder.mNameTxt.setText(spannableString);
        }
        // Only a star value of 1 shows the star; any other value hides it, which also clears it on
        // a recycled row.
        if (item.getStar()==1){
            holder.mStarIv.setVisibility(View.VISIBLE);
        }else {
            holder.mStarIv.setVisibility(View.GONE);

        }
        // Removing a trailing "name/" gives the parent path. For example, "/sata/usbdisk/Disk1/" named
        // "Disk1" gives "/sata/usbdisk/", which always gets the non-selectable icon. An empty path
        // stays "", so it never matches.
        String path = "";
        if(!EmptyUtils.isEmpty(item.getPath())){
            String fullPath = item.getPath();
            String suffix = item.getName() + "/";
            path = fullPath.endsWith(suffix) ? fullPath.substring(0, fullPath.length() - suffix.length()) : fullPath;
        }
        // The enabled select icon needs both checkAble and a parent path other than
        // "/sata/usbdisk/", compared ignoring case; otherwise icon_right is shown.
        if(checkAble && !path.equalsIgnoreCase("/sata/usbdisk/")){
            holder.mSelectIBtn.setImageResource(R.drawable.icon_selct_enabled);
        }else{
            holder.mSelectIBtn.setImageResource(R.drawable.icon_right);
        }

        return view;
    }

    public void setSearchResult(boolean searchResult) {
        isSearchResult = searchResult;
    }

    public void setmSearchFilter(String[] mSearchFilter) {
        this.mSearchFilter = mSearchFilter;
    }

    /**
     * Holds a row's views, looked up once at inflation, so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView mIconView;
        TextView mNameTxt;
        TextView mSizeTxt;
        CheckBox mSelectCb;
        ImageView mSelectIBtn;
        TextView mTimeTxt;
        TextView mStatusTv;
        ImageView mStarIv;
        ProgressBar mProgressBar;
    }
}
