/*
 * Binds a sticky-header grid of photo and video thumbnails in which each header shows a time line
 * and a place line taken from a PhotoSection. Cells are built as in the plain photo grid: holder
 * reuse, a picture or video preview or fallback icon, a checkbox shown only in multi-choose mode,
 * and a size worked out from screen width and numColumns. Each file's getSection() is both its
 * header id and an index into the section list, so the list needs an entry for every section
 * number used.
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
import com.lenovo.smartpan.model.oneos.bean.PhotoSection;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

public class OneOSStickyPhotoAdapter extends OneOSFileBaseAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * Columns per row for sizing; a zero value would make the division in getView throw.
     */
    private int numColumns = 4;

    /**
     * Per-section header data, indexed by OneOSFile.getSection().
     */
    private ArrayList<PhotoSection> mSectionLetters;

    private OnTitleCheckClickListener mTitleCheckClickListener;


    public OneOSStickyPhotoAdapter(Context context, List<OneOSFile> list, ArrayList<OneOSFile> selectlist, OnMultiChooseClickListener multilistener, LoginSession loginSession) {
        super(context,list,selectlist,multilistener,loginSession);

    }

    /**
     * Takes a raw ArrayList without checking its elements; each must be a PhotoSection, or reading
     * it in getHeaderView fails with a ClassCastException.
     */
    public void updateSections(ArrayList sections) {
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
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_gridview_filelist_photo, null);
            holder = new ViewHolder();
            holder.mIconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.mSelectCb = (CheckBox) convertView.findViewById(R.id.cb_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // With an empty list the cell content is not bound; only the image size is reset.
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
            if (isMultiChooseModel()) {
                holder.mSelectCb.setVisibility(View.VISIBLE);
                // A cell is checked when the shared selected list contains this file.
                holder.mSelectCb.setChecked(getSelectedList().contains(oneOSFile));
            } else {
                holder.mSelectCb.setVisibility(View.GONE);
            }
        }

        // Here we do calculate the item image view size, in order to change layout size of image view manually.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.mIconView.getLayoutParams();
        // Example with a 720 px screen and 4 columns: width 180, and if 30 dp is 60 px, height is
        // (720 - 60) / 4 = 165.
        lp.width = dm.widthPixels / numColumns;
        lp.height = (dm.widthPixels - Utils.dipToPx(30)) / numColumns;
        holder.mIconView.setLayoutParams(lp);

        return convertView;
    }

    @Override
    public View getHeaderView(final int pos, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            // This header layout holds two texts: the place line in header and the time in
            // header_time.
            convertView = mInflater.inflate(R.layout.layout_photo_header, parent, false);
            holder.mHeaderTxt = (TextView) convertView.findViewById(R.id.header);
            holder.mTimeTxt = (TextView) convertView.findViewById(R.id.header_time);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();

        }
        if (!mFileList.isEmpty()) {
            if (null != mSectionLetters && mSectionLetters.size() > 0) {
                holder.mHeaderTxt.setVisibility(View.VISIBLE);
                int section = mFileList.get(pos).getSection();
                // Sections beyond the list are skipped, which leaves both texts as the recycled
                // header had them.
                if (section < mSectionLetters.size()) {
                    PhotoSection sectonData = mSectionLetters.get(section);
                    String time = sectonData.getTime();
                    // A time string containing 1970 is shown as the unknown-date constant; any
                    // other time is shown unchanged.
                    if (time.contains("1970")) {
                        holder.mTimeTxt.setText(Constants.PHOTO_DATE_UNKNOWN);
                    } else {
                        holder.mTimeTxt.setText(time);
                    }
                    // The place line joins province, city and district with single spaces; a null
                    // part would appear as the word null through string concatenation.
                    holder.mHeaderTxt.setText(sectonData.getProvince() + " " + sectonData.getCity() + " " + sectonData.getDistrict());
                }
            } else {
                // Without section data only the place line is hidden; the time text keeps its
                // visibility and text.
                holder.mHeaderTxt.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int pos) {
        // Header id is the section number, so all files in a section share one header.
        return mFileList.get(pos).getSection();
    }

    class HeaderViewHolder {
        TextView mHeaderTxt;
        TextView mTimeTxt;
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
