/*
 * Feeds a list view with one row per BaiduFileInfo, each row showing the entry's name, formatted
 * size, formatted creation time and the same icon resource. getView inflates a row only when no
 * recycled view is offered, and caches the row's child views in a holder stored as the view's tag,
 * so later calls only rebind data. The list is kept by reference, not copied, so callers change it
 * and then call notifyDataSetChanged(boolean) to redraw; passing true also resets the selected
 * position to -1.
 */
package com.lenovo.smartpan.model.baidu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.List;

public class BDBtListAdapter extends BaseAdapter {
	private static final String TAG = "BDBtListAdapter";	
	private List<BaiduFileInfo> mTreeList;
	private Context mContext;
	/**
	 * -1 means nothing is selected, and getSelectFile returns null while it holds that value.
	 */
	private int mSelectPosition = -1;
	private View.OnClickListener mListener;
	public BDBtListAdapter(Context mContext, List<BaiduFileInfo> fileList,View.OnClickListener listener) {
		this.mContext = mContext;
		this.mTreeList = fileList;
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
		TreeViewHolder holder;
		if(convertView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_bt_view,null);
			holder = new TreeViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.file_name);
			holder.mCheckbox = (ImageView) convertView.findViewById(R.id.file_select);			
			holder.mIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.mSize = (TextView) convertView.findViewById(R.id.txt_size);
			holder.mTime = (TextView) convertView.findViewById(R.id.txt_time);
			convertView.setTag(holder);		
		}else{
			holder = (TreeViewHolder) convertView.getTag();
		}			
		BaiduFileInfo fileInfo = mTreeList.get(position);
		// The name shown is derived from the entry's path by getFilename, not from its stored
		// filename field.
		holder.mName.setText(fileInfo.getFilename());
		holder.mSize.setText(FileUtils.fmtFileSize(fileInfo.getSize()));	
		// Multiplies the server creation time by 1000 before formatting, so for example 1600000000
		// is passed on as 1600000000000.
		holder.mTime.setText(FileUtils.formatTime(fileInfo.getsFileCreateTime()*1000));		
		holder.mIcon.setImageResource(R.drawable.file_icon_bt);
		return convertView;
	}
	
	public void notifyDataSetChanged(boolean isClear){
		if(isClear){
			mSelectPosition = -1;
		}
		this.notifyDataSetChanged();		
	}
	
public BaiduFileInfo getSelectFile(){
		
		if(mSelectPosition == -1){
			return null;
		}
		return mTreeList.get(mSelectPosition);
		
	}
	
	private class TreeViewHolder{
		TextView mName,mSize,mTime;		
		ImageView mCheckbox;		 
		ImageView mIcon;		 
	}

}
