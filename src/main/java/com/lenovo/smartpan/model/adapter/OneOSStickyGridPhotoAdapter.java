/*
 * Supplies a sticky-header grid with one cell per file in the inherited file list and one header
 * for each section of files. getView reuses recycled cells through a holder. It shows a picture
 * preview, a video preview or the file's own icon, shows the selection checkbox only in
 * multi-choose mode, and sizes the image from the screen width and column count. getHeaderId and
 * getHeaderView both read each file's section number, which indexes the label array given to
 * updateSections, so that array must hold a label for every section in use.
 */
package com.lenovo.smartpan.model.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

public class OneOSStickyGridPhotoAdapter extends OneOSFileBaseAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * Column count used only for cell sizing. It divides the screen width, so it must stay above
     * zero; it is 4 until setNumColumns is called.
     */
    private int numColumns = 4;

    /**
     * Header labels indexed by OneOSFile.getSection(); a null or empty array hides the header
     * text.
     */
    private String[] mSectionLetters;

    private OnTitleCheckClickListener mTitleCheckClickListener;


    public OneOSStickyGridPhotoAdapter(Context context, List<OneOSFile> list, ArrayList<OneOSFile> selectlist, OnMultiChooseClickListener multilistener, LoginSession loginSession) {
        super(context,list,selectlist,multilistener,loginSession);

    }

    /**
     * Stores the caller's array itself, so later edits to it show in headers bound afterwards.
     */
    public void updateSections(String[] sections) {
        mSectionLetters = sections;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int pos) {
        return mFileList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }


    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        OneOSStickyGridPhotoAdapter.ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gridview_filelist_photo, null);
            holder = new OneOSStickyGridPhotoAdapter.ViewHolder();
            holder.mIconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mSelectCb = (CheckBox) convertView.findViewById(R.id.cb_select);
            convertView.setTag(holder);
        } else {
            holder = (OneOSStickyGridPhotoAdapter.ViewHolder) convertView.getTag();
        }
        // With an empty list the holder keeps its old content, but the sizing below still runs.
        if (mFileList.size() > 0) {
            OneOSFile oneOSFile = mFileList.get(pos);
            holder.mIconView.setTag(oneOSFile.getName());
            if (FileUtils.isPictureFile(oneOSFile.getName())) {
                showPicturePreview(holder.mIconView, oneOSFile, false);
            } else if (FileUtils.isVideoFile(oneOSFile.getName())) {
                showVideoPreview(holder.mIconView, oneOSFile, false);
            } else {
                holder.mIconView.setImageResource(oneOSFile.getIcon());
            }
            // Checked state is membership in the shared selected list, so it follows whatever
            // equality OneOSFile defines.
            if (isMultiChooseModel()) {
                holder.mSelectCb.setVisibility(View.VISIBLE);
                holder.mSelectCb.setChecked(getSelectedList().contains(oneOSFile));
            } else {
                holder.mSelectCb.setVisibility(View.GONE);
            }
        }

        // Here we do calculate the item image view size, in order to change layout size of image view manually.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.mIconView.getLayoutParams();
        // Width is an even share of the screen; height first subtracts 30 dp, so cells are a
        // little shorter than wide. Example: a 1080 px screen, 4 columns, and 30 dp converting to
        // 90 px give 270 wide by 990 / 4 = 247 high, with integer division dropping the half.
        lp.width = dm.widthPixels / numColumns;
        lp.height = (dm.widthPixels - Utils.dipToPx(30)) / numColumns;
        holder.mIconView.setLayoutParams(lp);

        return convertView;
    }

    @Override
    public View getHeaderView(final int pos, View convertView, ViewGroup parent) {
        OneOSStickyGridPhotoAdapter.HeaderViewHolder holder;
        if (convertView == null) {
            holder = new OneOSStickyGridPhotoAdapter.HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.layout_timeline_header, parent, false);
            holder.mHeaderTxt = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (OneOSStickyGridPhotoAdapter.HeaderViewHolder) convertView.getTag();

        }
        if (!mFileList.isEmpty()) {
            if (null != mSectionLetters && mSectionLetters.length > 0) {
                holder.mHeaderTxt.setVisibility(View.VISIBLE);
                // The file's section picks its label; a section at or past the array length leaves
                // the header text as the recycled view had it.
                int section = mFileList.get(pos).getSection();
                if (section < mSectionLetters.length) {
                    String letter = mSectionLetters[section];
                    // Any label containing the txt_1970 string is replaced by the unknown-date
                    // constant instead of being shown.
                    if (letter.contains(context.getString(R.string.txt_1970)))
                        holder.mHeaderTxt.setText(Constants.PHOTO_DATE_UNKNOWN);
                    else
                        holder.mHeaderTxt.setText(mSectionLetters[section]);
                }
            } else {
                holder.mHeaderTxt.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int pos) {
        // The section number doubles as header id, so files sharing a section are grouped under
        // one header.
        return mFileList.get(pos).getSection();
    }

    class HeaderViewHolder {
        TextView mHeaderTxt;
        CheckBox mCheckbox;
    }

    // photo file of grid view item
    class ViewHolder {
        ImageView mIconView;
        CheckBox mSelectCb;
    }

    public void setTitleCheckClickListener(OnTitleCheckClickListener titleCheckClickListener){
        this.mTitleCheckClickListener = titleCheckClickListener;
    }


    public interface OnTitleCheckClickListener {
        void onClick(View view, int pos);
    }

}
