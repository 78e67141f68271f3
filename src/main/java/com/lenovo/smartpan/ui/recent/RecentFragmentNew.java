/*
 * Shows the user's recently used records grouped by date, with refresh, paging, multi-select and
 * delete. getDate fetches the date list and resets all state, then getRecord loads each date's
 * records one after another into recordList. After the last date, updateRecord moves records into
 * mRecordList ten at a time. Each moved record asks getFileList for its files, and notifyView then
 * shows either the list or the empty view. mRecordList and mSelectedList are handed to
 * RecentAdapter, so changing them and calling a notify method redraws the list.
 */
package com.lenovo.smartpan.ui.recent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.RecentAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSActionRecordAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDeleteRecentAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSOperationDateAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSOperationFileAPI;
import com.lenovo.smartpan.model.oneos.bean.ActionRecord;
import com.lenovo.smartpan.model.oneos.bean.MultipleRecent;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

/**
 * 最近使用页面
 */
public class RecentFragmentNew extends Fragment {
	private static final String TAG = RecentFragmentNew.class.getSimpleName();

	/**
	 * Host activity. It is used for view lookup, the loading indicator, the main bottom bar and
	 * the check of which page is current.
	 */
	private MainActivity mainActivity;

	private LoginSession mLoginSession;

	private TitleBackLayout mTitleBackLayout;

	private RecyclerView recyclerView;
	private RecentAdapter mAdapter;

	/**"最近使用"的日期列表*/
	private ArrayList<String> mDateList = new ArrayList<>();

	/**根据日期查询该天"最近使用"的记录列表*/
	private ArrayList<MultipleRecent> mRecordList = new ArrayList<>();
	/**多选时被选中的列表*/
	private ArrayList<MultipleRecent> mSelectedList = new ArrayList<>();


	/**所有日期的操作记录列表*/
	private ArrayList<ActionRecord> recordList = new ArrayList<>();

	private RelativeLayout mBottomLayout;

	private EmptyLayout mEmptyLayout;

	private PullRefreshLayout mPullRefreshLayout;
	private NormalHeaderView mRefreshHeaderView;
	private NormalFooterView mRefreshFooterView;

	/**
	 * Number of dates returned by the last getDate. getRecord compares it with mDateCurPage to
	 * know when the last date is done.
	 */
	private int mDatePages = 0;
	/**
	 * Index in mDateList of the date whose records are being fetched.
	 */
	private int mDateCurPage = 0;
	/**
	 * Total records across all dates. It is set only after the last date's records arrive.
	 */
	private int mRecordCount = 0;
	/**
	 * How many entries of recordList have been moved into mRecordList. It is the start index of
	 * the next page.
	 */
	private int mRecordCurCount = 0;
	/**
	 * When a caller sets this, the next onStart empties the lists, so initData sees an empty
	 * mDateList and fetches again.
	 */
	public boolean isReload = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recent, container, false);

		mainActivity = (MainActivity)getActivity();
		mLoginSession = LoginManage.getInstance().getLoginSession();
		initViews(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Clearing mDateList here is what forces initData to call getDate.
		if (isReload) {
			mDateList.clear();
			mRecordList.clear();
			mAdapter.notifyDataSetChanged();
			isReload = false;
		}
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * MainActivity判断onBackPressed是否被消费
	 * @return true:已消费 false:没被处理
	 */
	public boolean onBackPressed(){
		// The delete bar is visible only in select mode, so its visibility serves as the
		// select-mode flag here.
		if (mBottomLayout.isShown()) {
			showSelectedView(false);
			mTitleBackLayout.showSelectedView(false, false);
			return true;
		}
		return false;
	}

	private void initData(){
		// Data loads only while the main activity's current page index is 1. The session is read
		// again so the adapter uses the current login.
		if(mainActivity.mCurPageIndex == 1){
			mLoginSession = LoginManage.getInstance().getLoginSession();
			mAdapter.setLoginSession(mLoginSession);

			// Skips the request when dates are already loaded and the list is showing, so a plain
			// return to the page keeps its data.
			if(EmptyUtils.isEmpty(mDateList) || mEmptyLayout.isShown()) {
				getDate();
			}
		}
	}

	private void initViews(View view){
		mTitleBackLayout = mainActivity.$(view, R.id.layout_title);
		mTitleBackLayout.setBackBtnVisible(false);
		mTitleBackLayout.setTitle(R.string.item_tool_recent);
		mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
		mTitleBackLayout.addTransClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mainActivity.gotoTransActivity();
			}
		});
		mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
			@Override
			public void onSelect(boolean isSelect) {
				doAll(isSelect);
			}

			@Override
			public void onDismiss() {
				doAll(false);
				showSelectedView(false);
			}
		});

		mEmptyLayout = (EmptyLayout) mainActivity.$(view, R.id.layout_empty, View.GONE);
		mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
		mEmptyLayout.setEmptyContent(R.string.txt_empty_recent);

		initAdapter(view);

		mPullRefreshLayout = (PullRefreshLayout) mainActivity.$(view, R.id.layout_recycler_view, View.VISIBLE);
		mRefreshHeaderView = (NormalHeaderView) mainActivity.$(view, R.id.pull_refresh_header);
		mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
			@Override
			public void onRefresh(final BaseHeaderView headerView) {
				// A pull-down waits 350 ms and then reloads everything through getDate.
				headerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						getDate();
					}
				}, 350);
			}
		});

		mRefreshFooterView = (NormalFooterView) mainActivity.$(view, R.id.pull_load_more_footer);
		mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
			@Override
			public void onLoad(final BaseFooterView footerView) {
				footerView.postDelayed(new Runnable() {
					@Override
					public void run() { //加载更新记录
						// Loads the next page of up to ten records. For example, with 25 records
						// and 10 shown, 15 remain, so updateRecord(20) runs. The next pull has 5
						// remaining and calls updateRecord(25). After that the footer shows the
						// all-loaded toast.
						if (mRecordCurCount < mRecordCount) {
							if (mRecordCount - mRecordCurCount > 10) {
								updateRecord(mRecordCurCount + 10);
							}else{
								updateRecord(mRecordCount);
							}
						} else {//记录都已加载完成
							ToastHelper.showToast(R.string.all_loaded);
							mRefreshFooterView.stopLoad();
						}
					}
				}, 350);
			}
		});

		mBottomLayout = (RelativeLayout) mainActivity.$(view, R.id.layout_manage, View.GONE); // 删除按钮所在的布局
		// The delete button asks for confirmation only when at least one record is selected.
		LinearLayout layout = (LinearLayout) mainActivity.$(view, R.id.btn_delete, new View.OnClickListener() { // 删除按钮
			@Override
			public void onClick(View v) {
				if (EmptyUtils.isEmpty(mSelectedList)) {
					ToastHelper.showToast(getString(R.string.please_select_record));
				} else {
					showDeleteDialog();
				}
			}
		});
	}

	private void initAdapter(View view){
		recyclerView = (RecyclerView) mainActivity.$(view, R.id.recycler_view);
		recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this.mainActivity));
		recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this.mainActivity)
				.colorResId(R.color.line_gray)
				.sizeResId(R.dimen.line_common_weight)
				.showLastDivider()
				.build());

		// The adapter keeps these same list objects. Adding or removing items here changes what it
		// draws once it is notified.
		mAdapter = new RecentAdapter(mainActivity, mLoginSession, mRecordList, mSelectedList);
		recyclerView.setAdapter(mAdapter);
		mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				// In select mode, a tap flips this record's selection. The checkbox state read
				// before toggle() decides whether to remove or add the record.
				if (mAdapter.isSelectMode()) {
					CheckBox checkBox = mainActivity.$(view, R.id.cb_select);
					MultipleRecent mSelectData = mRecordList.get(position);
					if (checkBox.isChecked()) {
						mSelectedList.remove(mSelectData);
					} else {
						mSelectedList.add(mSelectData);
					}
					checkBox.toggle();
					updateSelectView();
				} else {
					MultipleRecent multipleRecent = mRecordList.get(position);
					TextView timeView = mainActivity.$(view, R.id.tv_time);
					// Item types 1 and 2 open the grid screen for the record's tag. Other records
					// open the list screen only when they hold more than one file, and otherwise
					// open their single file directly.
					if(multipleRecent.getItemType() == 1){
						Intent intent = new Intent(mainActivity, RecentGridViewActivity.class);
						intent.putExtra("title", timeView.getText());
						intent.putExtra("tag", multipleRecent.getRecord().getTag());
						// Child screens return through REQUEST_CODE. A RESULT_OK triggers a
						// refresh in onActivityResult.
						startActivityForResult(intent, REQUEST_CODE);
					}else if(multipleRecent.getItemType() == 2){
						Intent intent = new Intent(mainActivity, RecentGridViewActivity.class);
						intent.putExtra("title", timeView.getText());
						intent.putExtra("tag", multipleRecent.getRecord().getTag());
						startActivityForResult(intent, REQUEST_CODE);
					}else { //其他
						if (multipleRecent.getTotal() > 1) {
							Intent intent = new Intent(mainActivity, RecentListViewActivity.class);
							intent.putExtra("title", timeView.getText());
							intent.putExtra("tag", multipleRecent.getRecord().getTag());
							startActivityForResult(intent, REQUEST_CODE);
						} else {
							ArrayList<OneOSFile> list = new ArrayList<>();
							list.addAll(multipleRecent.getRecord().getFileList());
							// Opens the record's file list starting at position 0.
							FileUtils.openOneOSFile(mLoginSession, mainActivity, 0, list, OneOSFileType.PRIVATE);
						}
					}
				}
			}
		});
		mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
				// showSelectedView clears mSelectedList, so the pressed record is added only after
				// select mode opens.
				if (!mAdapter.isSelectMode()) {
					showSelectedView(true);
					mSelectedList.add(mRecordList.get(position));
				} else {
					CheckBox checkBox = mainActivity.$(view, R.id.cb_select);
					MultipleRecent mSelectData = mRecordList.get(position);
					if (checkBox.isChecked()) {
						mSelectedList.remove(mSelectData);
					} else {
						mSelectedList.add(mSelectData);
					}
					checkBox.toggle();
				}
				updateSelectView();
				return true;
			}
		});
		mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
				switch (view.getId()){
					// The per-item select button only enters select mode with that record
					// selected. In select mode it does nothing.
					case R.id.ibtn_select:
						if (!mAdapter.isSelectMode()) {
							showSelectedView(true);
							mSelectedList.add(mRecordList.get(position));
							updateSelectView();
						}
						break;
				}
			}
		});
	}

	private static final int REQUEST_CODE = 999;
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// startRefresh goes through the header's refresh listener, which calls getDate after
			// its 350 ms delay.
			mRefreshHeaderView.startRefresh();
		}
	}

	/**
	 * 开启或取消多选
	 * @param open 是否开启长安选择
	 */
	public void showSelectedView(boolean open) {
		// The selection is emptied both when select mode opens and when it closes, so it never
		// carries over between sessions.
		mSelectedList.clear();

		if (open) {
			mTitleBackLayout.showSelectedView(true);
			// The main bottom bar and this page's delete bar swap visibility, so only one of them
			// shows at a time.
			mainActivity.setBottomView(View.GONE);
			mBottomLayout.setVisibility(View.VISIBLE);
		} else {
			mainActivity.setBottomView(View.VISIBLE);
			mBottomLayout.setVisibility(View.GONE);
		}
		mAdapter.setSelectMode(open);
	}

	/**
	 * 更新标题栏的选中数量
	 */
	private void updateSelectView() {
		// Passes the total and selected counts to the title bar. It is called after every
		// single-item change.
		mTitleBackLayout.updateCount(mRecordList.size(),  mSelectedList.size());
	}

	/**
	 * 全选或取消全选
	 */
	public void doAll(boolean toAll){
		// Selecting all copies every loaded record. Records still in recordList but not yet paged
		// in are not included.
		mSelectedList.clear();

		if (toAll) {
			mSelectedList.addAll(mRecordList);
		}

		mTitleBackLayout.updateCount(mRecordList.size(), mSelectedList.size());
		mAdapter.notifyDataSetChanged();
	}

	//////////////////////////////////////////////

	/**
	 * 确认删除dialog
	 */
	private void showDeleteDialog() {
		int size = mSelectedList.size();
		// The dialog title is formatted with the number of selected records. Only the positive
		// button deletes.
		new LenovoDialog.Builder(mainActivity)
				.title(String.format(getString(R.string.format_delete_recent_record), size))
				.negative(R.string.cancel)
				.onNegative(new LenovoDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				})
				.positive(R.string.confirm)
				.onPositive(new LenovoDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
						deleteRecord();
					}
				}).show();
	}

	//////////////////////////////////////////////

	/**
	 * 刷新完后通知界面更新状态
	 */
	private void notifyView(){
		// Shows the empty view when no records are loaded, and otherwise the list. It also hides
		// the loading dialog and stops both pull indicators. It runs after many separate
		// callbacks, once per file-list response.
		if (mRecordList.isEmpty()) {
			mEmptyLayout.setVisibility(View.VISIBLE);
			mPullRefreshLayout.setVisibility(View.GONE);
		}else{
			mEmptyLayout.setVisibility(View.GONE);
			mPullRefreshLayout.setVisibility(View.VISIBLE);
		}

		// The title bar's right text is shown only when there are records.
		mTitleBackLayout.setRightTxtVisible(EmptyUtils.isEmpty(mRecordList)?View.GONE:View.VISIBLE);

		mainActivity.dismissLoading();
		mRefreshHeaderView.stopRefresh();
		mRefreshFooterView.stopLoad();
	}

	private void getDate(){
		// While the main activity needs a token refresh, this retries every 2000 ms until it no
		// longer does.
		if (mainActivity.isNeedRefreshToken()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getDate();
				}
			}, 2000);
		} else {
			// Without a session it returns without changing any view.
			if (mLoginSession == null) {
				return;
			}else{
				OneOSOperationDateAPI api = new OneOSOperationDateAPI(mLoginSession);
				api.setListener(new OneOSOperationDateAPI.OnListListener() {
					@Override
					public void onStart(String tag) {
						mainActivity.showLoading(R.string.loading, true);
					}

					@Override
					public void onSuccess(String tag, ArrayList<String> list) {
						// A new date list invalidates everything loaded before, so both record
						// lists and all paging counters restart from zero.
						mRecordList.clear();
						recordList.clear();
						mDateList.clear();
						mDateList.addAll(list);
						mDateCurPage = 0;
						mRecordCount = 0;
						mRecordCurCount = 0;
						mDatePages = list.size();

						if(!EmptyUtils.isEmpty(list)) {//有日期才查询记录
							// Starts the per-date chain with the first date. getRecord moves on to
							// the following dates itself.
							getRecord(list.get(0));
						}else{
							notifyView();
						}
						// Any reload leaves select mode, so a selection never points at records
						// that are gone.
						showSelectedView(false);
						mTitleBackLayout.showSelectedView(false, false);
					}

					@Override
					public void onFailure(String tag, int errorNo, String strMsg) {
						notifyView();
						mainActivity.dismissLoading();
						ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));

						showSelectedView(false);
						mTitleBackLayout.showSelectedView(false, false);
					}
				});
				api.list();
			}
		}
	}

	/**
	 * Ignores an index past the last date, so the chain cannot read beyond mDateList.
	 */
	private void updateDate(int index){
		if(index < mDatePages){
			getRecord(mDateList.get(index));
		}
	}

	/**
	 * The end index is capped at the records available. For example, 7 records and a request for
	 * 10 gives an end index of 7. Each record from mRecordCurCount up to that point is wrapped,
	 * shown and sent for its file list.
	 */
	private void updateRecord(int endIndex){
		if (recordList.size() < endIndex) {
			endIndex = recordList.size();
		}
		for (int index = mRecordCurCount; index < endIndex; index++) {
			ActionRecord actionRecord = recordList.get(index);
			final String tag = actionRecord.getTag();
			final MultipleRecent multipleRecent = new MultipleRecent(actionRecord);
			mRecordList.add(multipleRecent);
			getFileList(index, tag, multipleRecent);
		}
		mRecordCurCount = endIndex;
		// The new rows are drawn at once, before their file lists arrive. getFileList later
		// updates each row in place.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Records from each date are appended to recordList, so dates are fetched one at a time in
	 * list order.
	 */
	private void getRecord(String date){
		OneOSActionRecordAPI api = new OneOSActionRecordAPI(mLoginSession);
		api.setListener(new OneOSActionRecordAPI.OnListListener() {
			@Override
			public void onStart(String tag) {
			}
			@Override
			public void onSuccess(String tag, ArrayList<ActionRecord> list) {
				recordList.addAll(list);
				// With 3 dates, success on dates 0 and 1 moves on to the next date. Date 2 equals
				// mDatePages - 1, so the count is fixed and the first ten records are shown.
				if(mDateCurPage != (mDatePages - 1)){
					mDateCurPage ++;
					updateDate(mDateCurPage);
				}else{
					mRecordCount = recordList.size();
					updateRecord(10);
					// With no records, no getFileList callback will run, so the view is updated
					// here instead.
					if (EmptyUtils.isEmpty(recordList)) {
						notifyView();
					}
				}
			}
			@Override
			public void onFailure(String tag, int errorNo, String strMsg) {
				mainActivity.dismissLoading();
				ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
				// A failure stops the chain. Records gathered from earlier dates stay in
				// recordList but are never moved into mRecordList.
				notifyView();
			}
		});
		api.list(date);
	}

	private void getFileList(final int pos, final String tag, final MultipleRecent multipleRecent){
		// File type 4 is requested for item types 1 and 2, and 1 for all others.
		int fileType = 1;
		if(multipleRecent.getItemType() == 1 || multipleRecent.getItemType() == 2) {
			fileType = 4;
		}
		OneOSOperationFileAPI api = new OneOSOperationFileAPI(mLoginSession, fileType);
		api.setOnRecentListListener(new OneOSOperationFileAPI.OnRecentListListener() {
			@Override
			public void onStart(String tag) {

			}

			@Override
			public void onSuccess(String tag, int pageTotal, int pageNo, int pageSize, ArrayList<OneOSFile> list) {
				// The record is found by identity, because a reload may have replaced mRecordList
				// in the meantime. If the record is gone, nothing is changed.
				for (int j = 0; j < mRecordList.size(); j++) {
					MultipleRecent recentData = mRecordList.get(j);
					if(recentData == multipleRecent){
						// A record whose file list comes back empty is deleted on the server on its
						// own. A successful delete then reloads all dates
						// through getDate.
						if (EmptyUtils.isEmpty(list)) { //空则删除
							ArrayList<MultipleRecent> emptyRecords = new ArrayList<>();
							emptyRecords.add(recentData);
							deleteRecord(emptyRecords);
						}else{
							// Stores the files and the page total. The click handler reads that
							// total to choose between the list screen and opening one file.
							recentData.getRecord().setFileList(list);
							recentData.setTotal(pageTotal);
							mAdapter.notifyItemChanged(j);
						}
						break;
					}
				}
				// Runs after every response, so the empty view and loading state follow each file
				// list as it arrives.
				notifyView();
			}

			@Override
			public void onFailure(String tag, int errorNo, String strMsg) {
				ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
				notifyView();
			}
		});
		// Only page 0 of the record's files is requested, by its tag.
		api.list(0, tag);
	}

	/**
	 * 删除最近使用记录
	 */
	private void deleteRecord(){
		// Deletes every record in the current selection.
		deleteRecord(mSelectedList);
	}

	private void deleteRecord(ArrayList<MultipleRecent> records){
		// Sends the tags of every given record in one request. On failure the selection and the
		// list stay as they are.
		ArrayList<String> recordTagList = new ArrayList<>();
		for (MultipleRecent record : records) {
			String recordTag = record.getRecord().getTag();
			recordTagList.add(recordTag);
		}
		OneOSDeleteRecentAPI api = new OneOSDeleteRecentAPI(mLoginSession);
		api.setListener(new OneOSDeleteRecentAPI.OnRecentDeleteListener() {
			@Override
			public void onStart(String tag) {

			}

			@Override
			public void onSuccess(String tag) {
				ToastHelper.showToast(R.string.tip_delete_success);
				// A successful delete reloads all dates from the start. That also leaves select
				// mode, because getDate's success path closes it.
				getDate();
			}

			@Override
			public void onFailure(String tag, int errorNo, String strMsg) {
				ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
			}
		});

		api.delete(recordTagList);
	}
}
