/*
 * Row click handler that toggles the adapter's single selection: tapping the selected row clears
 * it to -1, and tapping another row moves it there. It redraws the list before forwarding the
 * click, so the outer listener already sees the new getSelectFile result.
 */
package com.lenovo.smartpan.model.adapter;

import android.view.View;

class PositionClickListener implements View.OnClickListener {

	final int position;
	final BtFilesListAdapter outerAdapter;

	PositionClickListener(BtFilesListAdapter listAdapter, int pos) {
		super();
		outerAdapter = listAdapter;
		position = pos;
	}

	@Override
	public void onClick(View v) {
		if (outerAdapter.mSelectPosition == position) {
			outerAdapter.mSelectPosition = -1;
		} else {
			outerAdapter.mSelectPosition = position;
		}
		outerAdapter.notifyDataSetChanged();

		if (outerAdapter.mListener != null) {
			outerAdapter.mListener.onClick(v);
		}
	}
}
