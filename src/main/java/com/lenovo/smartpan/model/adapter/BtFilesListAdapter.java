/*
 * Shows a list of files with a BT icon and lets the user mark at most one of them. The marked
 * index lives in mSelectPosition, with -1 meaning none. Each row gets a PositionClickListener that
 * toggles that index and then forwards the click to the listener given at construction, and
 * getSelectFile reads the result.
 */
package com.lenovo.smartpan.model.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;

import java.util.List;

public class BtFilesListAdapter extends BaseAdapter {
	private Context mContext = null;

	private List<OneOSFile> mTreeList;

	/**
	 * Package-private so PositionClickListener can read and write it; -1 means nothing is
	 * selected.
	 */
	int mSelectPosition = -1;
	View.OnClickListener mListener;

	public BtFilesListAdapter(Context context, List<OneOSFile> treeList, View.OnClickListener listener) {
		this.mContext = context;
		this.mTreeList = treeList;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return mTreeList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTreeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A new row inflates the layout and caches its child views in the tag, and a recycled row
		// reads them back.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_bt_view, null);
			viewHolder = new ViewHolder();
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
			viewHolder.fileSelect = (ImageView) convertView.findViewById(R.id.file_select);
			viewHolder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			viewHolder.fileSize = (TextView) convertView.findViewById(R.id.txt_size);
			viewHolder.fileTime = (TextView) convertView.findViewById(R.id.txt_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		OneOSFile node = mTreeList.get(position);
		viewHolder.fileName.setText(node.getName());
		viewHolder.fileSize.setText(node.getFmtSize());
		viewHolder.fileTime.setText(node.getFmtTime());
		// Only the row whose position equals mSelectPosition shows the select mark. INVISIBLE
		// keeps the row layout unchanged.
		viewHolder.fileSelect.setVisibility(position == mSelectPosition ? View.VISIBLE : View.INVISIBLE);
		// A new listener is attached on every bind so a recycled view reports its current
		// position, not the one it was first inflated for.
		convertView.setOnClickListener(new PositionClickListener(this, position));

		viewHolder.fileIcon.setImageResource(R.drawable.file_icon_bt);
		return convertView;
	}

	/**
	 * Passing true clears the selection before redrawing, so an old index does not point into a
	 * replaced list.
	 */
	public void notifyDataSetChanged(boolean forceChange) {
		if (forceChange) {
			mSelectPosition = -1;
		}
		this.notifyDataSetChanged();
	}

	public OneOSFile getSelectFile() {

		// Returns null when nothing is selected; otherwise reads the selected index from the
		// current list.
		if (mSelectPosition == -1) {
			return null;
		} else {
			return mTreeList.get(mSelectPosition);
		}
	}

	private class ViewHolder {
		ImageView fileIcon;
		TextView fileName;
		TextView fileSize;
		TextView fileTime;
		ImageView fileSelect;
	}
}
