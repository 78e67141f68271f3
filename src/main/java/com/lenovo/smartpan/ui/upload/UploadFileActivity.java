/*
 * Lets the user pick local files of one type and upload them to a chosen directory on the remote
 * side. onCreate reads the file type and an optional start directory from the intent, builds a
 * list view and a grid view, and after 350 ms starts a header refresh on the visible pull view.
 * The header listener reloads files through a LocalSortTask, whose completion fills the shared
 * file list and picks list or grid. Both adapters share mFileList and mSelectedList, so item
 * clicks and select-all work on one selection. The upload button hands that selection and
 * uploadPath to LocalFileManage, and the path button gets a new directory from SelectDirActivity
 * through onActivityResult.
 */
package com.lenovo.smartpan.ui.upload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.adapter.LocalFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.LocalStickyGridAdapter;
import com.lenovo.smartpan.model.adapter.LocalStickyListAdapter;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileViewerType;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.LocalSortTask;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersView;
import com.lenovo.smartpan.widget.sticky.listview.StickyListHeadersView;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for the cancel, select-all, upload and upload-path views, which initViews
 * registers through $(id, this).
 */
public class UploadFileActivity extends BaseActivity implements
		View.OnClickListener {
	
	/** TAG */
	private static final String TAG = "UploadFileActivity";
	
	/** OnActivityResult: Request code for set path. */
	private final int REQUESTCODE_SET_PATH = 1;

	/** timeline list. */
	private StickyListHeadersView mListView;
	/** timeline grid. */
	private StickyGridHeadersView mGridView;

	/**
	 * Both adapters get the same mFileList and mSelectedList objects, so switching between list
	 * and grid keeps the loaded files and the checked items.
	 */
	private LocalStickyListAdapter mListAdapter;
	private LocalStickyGridAdapter mGridAdapter;
	
	/**
	 * notifyRefreshComplete makes one of these two layouts VISIBLE and the other GONE, following
	 * isListShown.
	 */
	private RelativeLayout mListLayout, mGridLayout;

	/**
	 * Adapter view is list.just list or grid.<br>
	 * default list.
	 */
	protected boolean isListShown = true;
	/** file type。select from timeline views. */
	public LocalFileType mFileType = LocalFileType.PRIVATE;
	
	/** the current selection item after which will showed on the upper. */
	protected int mLastClickPosition = 0;
	/** the current selection item top */
	protected int mLastClickItem2Top = 0;
	/**
	 * When true, the next notifyRefreshComplete scrolls back to mLastClickPosition and then clears
	 * the flag, so the restore happens once.
	 */
	protected boolean isSelectionLastPosition = false;
	
	/** files list */
	protected ArrayList<LocalFile> mFileList = new ArrayList<LocalFile>();
	/** checked files list */
	protected ArrayList<LocalFile> mSelectedList = new ArrayList<LocalFile>();

	protected Animation mSlideInAnim;
	protected Animation mSlideOutAnim;
	
	/** list pull down refresh view */
	private PullToRefreshView mListPullToRefreshView;
	/** grid pull down refresh view */
	private PullToRefreshView mGridPullToRefreshView;
	/** check use pull down refresh or not. */
	private boolean isPullDownRefresh = true;
	
	/** 底部上传按钮 */
	private Button mUploadBtn;
	/** 底部上传路径显示按钮,点击打开上传路径选择界面 */
	private Button mUploadPathBtn;
	/**
	 * Passed to LocalFileManage when an upload starts.
	 */
	private TextView mDirNameTv;
	/** 默认上传路径为 /  */
	private String uploadPath = "/";
	
	/** 清单一个空界面，有文件的时候 gone,否则为visible */
	private EmptyLayout mEmptyLayout;
	/** 全选按钮的文本，分为全选和取消全选 */
	private TextView mSeletTv;
	/**
	 * Set by updateSelectAndManagePanel and read by the select-all click to decide whether to
	 * select or clear everything.
	 */
	private boolean isSelectAll = false;
	
	/**
	 * Pull down refresh listener.
	 */
	private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {

		// Shared by the list and grid pull views.
		@Override
		public void onHeaderRefresh(PullToRefreshView view) {
			// Tells notifyRefreshComplete to finish the header indicator rather than the footer
			// one.
			isPullDownRefresh = true;
			// Leaves multi-choose mode before reloading. If the adapter is not in that mode,
			// setMultiModel returns at once. notifyRefreshComplete turns the mode back on through
			// showMultiModel.
			setMultiModel(false, 0);
			getSortFileList();
		}

	};

	private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {

		@Override
		public void onFooterRefresh(PullToRefreshView view) {
			// The footer refresh loads nothing, so it is completed right away to stop its
			// indicator.
			view.onFooterRefreshComplete();
		}
	};
	
	/** search filter */
	private String mSearchFilter = null;
	
	/**
	 * get file list, check sort task complete.
	 */
	private void getSortFileList() {
		Log.d(TAG, "---------File type: " + mFileType);
		// A new task is built on every call and executed with 0. onStart shows the loading dialog
		// and onComplete dismisses it.
		LocalSortTask mLocalSortTask = new LocalSortTask(this, mFileType,
				mSearchFilter, new LocalSortTask.onLocalSortListener() {

					@Override
					public void onComplete(LocalFileType fileType,
							List<LocalFile> fileList,
							List<String> sectionTitles) {
						// Replaces the contents in place instead of assigning a new list, because
						// both adapters were built with this list object.
						mFileList.clear();
						mFileList.addAll(fileList);
						// Turns the titles into an array for the adapters, for example three
						// section titles give an array of length 3.
						String[] sections = new String[sectionTitles.size()];
						sectionTitles.toArray(sections);
						mListAdapter.updateSections(sections);
						mGridAdapter.updateSections(sections);
						notifyRefreshComplete(true);
						dismissLoading();
					}

					@Override
					public void onStart(LocalFileType fileType) {
						showLoading(R.string.loading, true);
					}
				});
		mLocalSortTask.execute(0);
	}
	
	/**
	 * Builds the grid first and then the list. Both pull views get the same header and footer
	 * listeners, and both views use mFileItemClickListener.
	 */
	private void initAdapter() {
		mGridPullToRefreshView = (PullToRefreshView) $(R.id.layout_pull_refresh_grid);
		mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
		mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
		
		mGridView = (StickyGridHeadersView) $(R.id.gridview_timeline);
		mGridAdapter = new LocalStickyGridAdapter(mFileType, this, mFileList,
				mSelectedList, new LocalFileBaseAdapter.OnMultiChooseClickListener() {

					@Override
					public void onClick(View view) {
						AnimUtils.shortVibrator();
						// The clicked view's tag is read as the item position. Entering
						// multi-choose mode adds that file to the selection, and the panel is then
						// recounted with it included.
						setMultiModel(true, (Integer) view.getTag());
						updateSelectAndManagePanel();
					}
				});
		mGridView.setOnItemClickListener(mFileItemClickListener);
		mGridView.setOnHeaderClickListener(new StickyGridHeadersView.OnHeaderClickListener() {

			@Override
			public void onHeaderClick(AdapterView<?> listView, View header,
					long headerId) {
				// Toggles the clicked section header in the grid, then redraws so the items under
				// it follow the new state.
				mGridView.toggleHeaderState(headerId);
				mGridAdapter.notifyDataSetChanged();
			}
		});
		mGridView.setAdapter(mGridAdapter);

		mListPullToRefreshView = (PullToRefreshView) $(R.id.layout_pull_refresh_list);
		mListPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
		mListPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
		
		mListView = (StickyListHeadersView) $(R.id.listview_timeline);
		mListAdapter = new LocalStickyListAdapter(this, mFileList,
				mSelectedList, new LocalFileBaseAdapter.OnMultiChooseClickListener() {

					@Override
					public void onClick(View view) {
						AnimUtils.shortVibrator();
						setMultiModel(true, (Integer) view.getTag());
						updateSelectAndManagePanel();
					}
				});
		mListView.setOnItemClickListener(mFileItemClickListener);
		mListView.setFastScrollEnabled(false);
		mListView.setAdapter(mListAdapter);
	}
	
	/** 根据不同的文件类型显示相关UI */
	private void initEmptyLayout() {
		// Only four cases are told apart: AUDIO, VIDEO and DOC have their own image, and every
		// other type, including a null type, gets the generic file-list picture. Audio and doc
		// also show a second line of text.
		mEmptyLayout = (EmptyLayout) $(R.id.layout_empty,View.GONE);
		 if(mFileType != LocalFileType.AUDIO){
			 if(mFileType == LocalFileType.VIDEO){
				 mEmptyLayout.setEmptyImage(R.drawable.empty_video);
				 mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
			 }else if(mFileType != LocalFileType.DOC){
				 mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
				 mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
			 }else {
				 mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
				 mEmptyLayout.setEmptyContent(R.string.txt_empty_doc,R.string.info_empty_doc);
			}
		 }else{
			 mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
			 mEmptyLayout.setEmptyContent(R.string.txt_empty_audio,R.string.info_empty_audio);
		 }
	}
	
	private void initViews() {
		Intent intent = getIntent();
		if (intent!=null) {
			// getSerializableExtra returns null when the extra is missing. mFileType then becomes
			// null instead of PRIVATE, and initEmptyLayout falls through to the generic branch.
			mFileType = (LocalFileType) intent.getSerializableExtra("fileType");
			String dirPath = intent.getStringExtra("dirPath");
			// A missing or empty dirPath keeps the default "/".
			if (!EmptyUtils.isEmpty(dirPath)) {
				uploadPath = dirPath;
			}
		}
		
		initEmptyLayout();
		mListLayout = (RelativeLayout) $(R.id.include_file_list,View.VISIBLE);
		mGridLayout = (RelativeLayout) $(R.id.include_file_grid,View.GONE);
		
		mSlideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
		mSlideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
		initAdapter();
		
		mDirNameTv = (TextView) $(R.id.txt_dir_name);
		TextView cancelTv = (TextView) $(R.id.txt_cancel, this);
		mSeletTv = (TextView) $(R.id.txt_selet,this);
		mUploadBtn = (Button) $(R.id.btn_upload,this);
		mUploadPathBtn = (Button) $(R.id.btn_upload_path, this);
		// Must run after mUploadPathBtn is looked up, because changeDirPath writes that button's
		// text.
		changeDirPath(uploadPath);
		ImageView mRightArrowImg = (ImageView) $(R.id.iv_right_arrow,View.GONE);
		
	}
	
	/**
	 * 
	 * pull refresh complete
	 * 
	 * @param isRefresh : refresh item or not
	 */
	private void notifyRefreshComplete(boolean isRefresh) {
		
		 // The view type is read from the user settings only when logged in, and the type check
		 // below then overwrites it: PICTURE and VIDEO use the grid, and every other type uses the
		 // list. When not logged in, isListShown keeps its current value.
		 if (LoginManage.getInstance().isLogin()) {
		 isListShown = FileViewerType.isList(LoginManage.getInstance()
		 .getLoginSession().getUserSettings().getFileViewerType().intValue());
		 if (mFileType == LocalFileType.PICTURE || mFileType == LocalFileType.VIDEO) {
			 isListShown = false;
		}else {
			isListShown = true;
		}
		 }
		if (isListShown) {
			mGridLayout.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
			// Only the visible adapter is notified. The hidden one is redrawn when it is shown
			// after a later refresh.
			mListAdapter.notifyDataSetChanged(isRefresh);
			if (isSelectionLastPosition) {
				mListView.setSelectionFromTop(mLastClickPosition,
						mLastClickItem2Top);
				isSelectionLastPosition = false;
			}
		} else {
			mListLayout.setVisibility(View.GONE);
			mGridLayout.setVisibility(View.VISIBLE);
			mGridAdapter.notifyDataSetChanged(isRefresh);
			if (isSelectionLastPosition) {
				mGridView.setSelection(mLastClickPosition);
				isSelectionLastPosition = false;
			}
		}
		
		
		// Both pull views are completed, so neither is left spinning, whichever one started the
		// refresh.
		if (isPullDownRefresh) {
			mListPullToRefreshView.onHeaderRefreshComplete();
			mGridPullToRefreshView.onHeaderRefreshComplete();
		} else {
			mListPullToRefreshView.onFooterRefreshComplete();
			mGridPullToRefreshView.onFooterRefreshComplete();
		}
		
		// Puts both adapters into multi-choose mode after every load, so checkboxes show and item
		// clicks toggle selection without a long press.
		showMultiModel();
		
		// The empty layout shows only when the load returned no files.
		if (EmptyUtils.isEmpty(mFileList)) {
			mEmptyLayout.setVisibility(View.VISIBLE);
		}else {
			mEmptyLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * 
	 * set into multi choose model
	 * 
	 * @param isMultiModel : item can multi-select
	 * @param position : item position.Default set first position with select.
	 * @return true if the model was changed
	 */
	private boolean setMultiModel(boolean isMultiModel, int position) {
		// Returns false and changes nothing when the visible adapter is already in the requested
		// mode. A second long press in multi-choose mode therefore does not add its item again.
		if (getFileAdapter().isMultiChooseModel() == isMultiModel) {
			return false;
		}
		if (isMultiModel) {
			// Runs before the first item is added, so the count reflects the old selection. The
			// multi-choose callbacks call it again afterwards.
			updateSelectAndManagePanel();
		
			showSelectAndOperatePanel(true);
			
			// Both adapters change together, so switching views keeps the mode consistent.
			mListAdapter.setIsMultiModel(true);
			mGridAdapter.setIsMultiModel(true);
			// set first selected
			mSelectedList.add(mFileList.get(position));
		} else {
			showSelectAndOperatePanel(false);
			mListAdapter.setIsMultiModel(false);
			mGridAdapter.setIsMultiModel(false);
		}
		// update checked icon
		getFileAdapter().notifyDataSetChanged();
		
		return true;
	}
	
	/**
	 * show multi model.not check is single or multi
	 */
	private void showMultiModel() {
		mListAdapter.setIsMultiModel(true);
		mGridAdapter.setIsMultiModel(true);
		getFileAdapter().notifyDataSetChanged();
	}
	
	private void showSelectAndOperatePanel(boolean isShow) {
	}
	
	private void updateSelectAndManagePanel() {
		// Compares sizes only. For example, 5 of 5 selected shows the select-none label and sets
		// isSelectAll, 3 of 5 shows the select-all label, and 0 files with 0 selected also counts
		// as all selected.
		if (mSelectedList.size() == mFileList.size()) {
			mSeletTv.setText(R.string.panel_select_none);
			isSelectAll = true;
		}else {
			mSeletTv.setText(R.string.panel_select_all);
			isSelectAll = false;
		}
		// The button text is the upload format string filled with the number of selected files.
		mUploadBtn.setText(String.format(getString(R.string.upload_format_selected),mSelectedList.size()));
	}
	
	/**
	 * file list item click listener
	 */
	private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View convertView,
				int position, long id) {

			// Remembers the position and its top offset so a later refresh can scroll back to
			// them.
			mLastClickPosition = position;
			mLastClickItem2Top = convertView.getTop();

			LocalFileBaseAdapter fileAdapter = getFileAdapter();
			// A plain tap also forces multi-choose mode on the visible adapter, so the checkbox
			// can be toggled.
			fileAdapter.setIsMultiModel(true);
			CheckBox cb = (CheckBox) $(convertView, R.id.cb_select);
			LocalFile f = mFileList.get(position);

			// The checkbox state before the toggle decides the action: checked means remove the
			// file from mSelectedList, unchecked means add it. remove drops the first equal
			// LocalFile.
			if (cb.isChecked()) {
				mSelectedList.remove(f);
			} else {
				mSelectedList.add(f);
			}
			cb.toggle();
			// update item check icon
			fileAdapter.notifyDataSetChanged();
			// update select all text and selected size
			
			showSelectAndOperatePanel(true);
			updateSelectAndManagePanel();

		}
	};
	
	/**
	 * 
	 * auto launched pull refresh to refresh filelist
	 */
	protected void autoPullToRefresh() {
		// Delayed by 350 ms after onCreate, then starts the header refresh on the pull view that
		// matches isListShown at that moment.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				View refreshView = isListShown ? mListPullToRefreshView
						: mGridPullToRefreshView;
				PullToRefreshView pullToRefreshView = (PullToRefreshView) refreshView;
				pullToRefreshView.headerRefreshing();
			}
		}, 350);
	}
	
	public void changeDirPath(String path) {
		uploadPath = path;
		Log.d(TAG, "changeDirPath: path is " + FileUtils.formatPath(path));
		// The label is the btn_upload_to text followed by the formatted path.
		mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to) + FileUtils.formatPath(path));
	}
	
	public LocalFileBaseAdapter getFileAdapter() {
		// Every selection and mode call goes through this, so it always acts on the view that is
		// currently shown.
		return isListShown ? mListAdapter : mGridAdapter;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUESTCODE_SET_PATH:
			if (resultCode == RESULT_OK) {
				// On RESULT_OK, data is read without a null check, and its "path" extra becomes
				// the new upload directory.
				String selectedDirPath = data.getStringExtra("path");
				uploadPath = selectedDirPath;
				Log.d(TAG, "onActivityResult mSelectedDirPath is "+uploadPath);
				changeDirPath(uploadPath);
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upload:
			// With nothing selected, a tip is shown and no upload starts.
			if (mSelectedList.size() == 0) {
				ToastHelper.showToast(getString(R.string.tip_select_file));
				break;
			}
			
			// The callback finishes the activity whether or not success is true.
			LocalFileManage localManage = new LocalFileManage(this,mDirNameTv,new LocalFileManage.OnManageCallback() {
				
				@Override
				public void onComplete(boolean success, String JSON) {
					finish();
				}
			});
			localManage.setUploadPath(uploadPath);
			// The type passed is always PRIVATE, whatever mFileType is. The file list is the
			// shared mSelectedList.
			localManage.manage(LocalFileType.PRIVATE, FileManageAction.UPLOAD, mSelectedList);
			break;
		case R.id.btn_upload_path:
			// SelectDirActivity gets the UPLOAD action and the current path. Its answer returns
			// through onActivityResult with REQUESTCODE_SET_PATH.
			Intent intent = new Intent(this, SelectDirActivity.class);
			intent.putExtra("action",
					FileManageAction.UPLOAD);
			intent.putExtra("curpath", uploadPath);
			startActivityForResult(intent, REQUESTCODE_SET_PATH);
			break;
		case R.id.txt_cancel:
			finish();
			break;
		case R.id.txt_selet:
			// isSelectAll reflects the last panel update, so the button clears when everything was
			// selected and selects all otherwise. The panel is then recounted from mSelectedList.
			if (isSelectAll) {
				getFileAdapter().selectAllItem(false);
				
			}else {
				getFileAdapter().selectAllItem(true);
			}
			getFileAdapter().notifyDataSetChanged();
			updateSelectAndManagePanel();
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up views, and autoPullToRefresh needs the
		// pull views that initViews creates.
		setContentView(R.layout.activity_upload_file);
		initViews();
		autoPullToRefresh();
	}
	
	public void setFileType(LocalFileType type, File path) {
		mFileType = type;
		// PICTURE and VIDEO use the grid and the rest use the list. This is the same rule
		// notifyRefreshComplete applies when logged in.
		isListShown = (type != LocalFileType.PICTURE)&& (type != LocalFileType.VIDEO);
		Log.d(TAG, "========Set FileType: " + mFileType);
	}
	
	
}
