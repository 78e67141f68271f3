/*
 * Lets the user pick photos from the phone's album folders and upload them to a chosen destination
 * path. onResume loads the photo folders through MediaStoreHelper into directories, which back a
 * folder list. Tapping a folder stores its cover path, and printPhotoDir copies the matching
 * folder's photos and section headers into mFileList and the sticky grid; showUploadLayout then
 * swaps the list for the grid. Grid taps add or remove files in mSelectedList, a list shared with
 * the grid adapter, and updateSelectAndManagePanel derives the select-all label and upload count
 * from it. The destination comes back from SelectDirActivity, and the upload button hands
 * mSelectedList to LocalFileManage and finishes once it reports completion.
 */
package com.lenovo.smartpan.ui.upload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.LocalFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.LocalStickyGridAdapter;
import com.lenovo.smartpan.model.adapter.PhotoAdapter;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.PhotoDirectory;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.MediaStoreHelper;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.StickListView;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersView;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadPhotoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = UploadPhotoActivity.class.getSimpleName();
	/**
	 * onActivityResult only accepts a returned "path" when the request code is this one and the
	 * result is RESULT_OK.
	 */
	private final int REQUESTCODE_SET_PATH = 0x01;

	/**
	 * initViews overwrites this with the "fileType" extra whenever an intent is present, so an
	 * intent without that extra leaves it null.
	 */
	private LocalFileType mFileType = LocalFileType.PICTURE;// upload type

	private TextView mDirNameTv;
	private TextView mSeletTv;
	private Button mUploadBtn;
	private Button mUploadPathBtn;
	private RelativeLayout mGridLayout;
	private ImageView mArrowIv;
	/**
	 * mLastClickPosition and mLastClickItem2Top record the last tapped grid item;
	 * notifyRefreshComplete scrolls back to the position only while isSelectionLastPosition is
	 * true.
	 */
	private int mLastClickPosition = 0;
	private int mLastClickItem2Top = 0;
	private EmptyLayout mEmptyLayout;
	/**
	 * notifyRefreshComplete consumes this flag: it scrolls once, then resets it to false.
	 */
	private boolean isSelectionLastPosition = false; // is setSelection
														// mLastClickPosition

	private PullToRefreshView mGridPullToRefreshView;

	private StickyGridHeadersView mGridView;

	private LocalStickyGridAdapter mGridAdapter;

	/**
	 * mFileList holds the photos of the open folder; mSelectedList is passed into the grid
	 * adapter, so both sides read and change the same selection.
	 */
	private ArrayList<LocalFile> mFileList = new ArrayList<LocalFile>();
	private ArrayList<LocalFile> mSelectedList = new ArrayList<LocalFile>();

	/**
	 * Destination folder for the upload, "/" unless the "dirPath" extra or a SelectDirActivity
	 * result replaces it.
	 */
	private String uploadPath = "/";
	/**
	 * Decides whether notifyRefreshComplete ends the header or the footer refresh animation.
	 */
	private boolean isPullDownRefresh = true;
	/**
	 * Set by updateSelectAndManagePanel; txt_selet reads it to choose between selecting all files
	 * and clearing the selection.
	 */
	private boolean isSelectAll = false;
	private RelativeLayout mUploadLayout;

	/**
	 * Used as a substring that is matched against each folder's cover path in printPhotoDir;
	 * tapping a folder replaces it with that folder's cover path.
	 */
	private String mSelectedDirPath = "/storage/emulated/0/DCIM/Camera/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_file);

		initViews();
		initPhotoView();
	}

	private void initViews() {
		Intent intent = getIntent();
		if (intent != null) {
			mFileType = (LocalFileType) intent.getSerializableExtra("fileType");
			String dirpath = intent.getStringExtra("dirPath");
			// A null or empty "dirPath" keeps the default "/".
			if (!EmptyUtils.isEmpty(dirpath)) {
				uploadPath = dirpath;
			}
		}

		initEmptyLayout();
		// The grid stays hidden until a folder is opened.
		mGridLayout = $(R.id.include_file_grid, View.GONE);
		initAdapter();

		mDirNameTv = $(R.id.txt_dir_name, this);
		TextView cancelTv = $(R.id.txt_cancel, this);
		mSeletTv = $(R.id.txt_selet, this);
		mUploadBtn = $(R.id.btn_upload, this);
		RelativeLayout titleRl = $(R.id.layout_title_name, this);

		mUploadPathBtn = $(R.id.btn_upload_path, this);
		mUploadPathBtn.setText(getResources().getString(R.string.btn_my_oneos));
		
		mUploadLayout = $(R.id.layout_upload_btn);
		mUploadLayout.setVisibility(View.VISIBLE);
		
		mArrowIv = $(R.id.iv_right_arrow,View.VISIBLE);

		changeDirPath(uploadPath);
	}

	private void initEmptyLayout() {
		mEmptyLayout = $(R.id.layout_empty, View.GONE);
		mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
		mEmptyLayout.setEmptyContent(R.string.txt_empty_pic, R.string.info_empty_pic);
	}

	private void initAdapter() {
		mGridPullToRefreshView = $(R.id.layout_pull_refresh_grid);
		mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
		mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);

		mGridView = $(R.id.gridview_timeline);
		// The multi-choose callback reads the item position from the view's tag, enters multi mode
		// with that file selected, and refreshes the counts.
		mGridAdapter = new LocalStickyGridAdapter(mFileType, this, mFileList, mSelectedList,
				new LocalFileBaseAdapter.OnMultiChooseClickListener() {
					@Override
					public void onClick(View v) {
						AnimUtils.shortVibrator();
						int position = (Integer) v.getTag();
						setMultiModel(true, position);
						updateSelectAndManagePanel();
					}
				});
		mGridView.setOnItemClickListener(mFileItemClickListener);
		mGridView.setOnHeaderClickListener(new StickyGridHeadersView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(AdapterView<?> adapterView, View view, long l) {
			}
		});
		mGridView.setAdapter(mGridAdapter);
	}

	/**
	 * Returns false and changes nothing when the adapter is already in mode b. When entering,
	 * position must be a valid index into mFileList. The panel is updated before the file is
	 * added, so the caller updates it again afterwards.
	 */
	private boolean setMultiModel(boolean b, int position) {
		boolean oldMode = getFileAdapter().isMultiChooseModel();
		if (oldMode == b) {
			return false;
		}
		if (b) {
			updateSelectAndManagePanel();
			showSelectAndOperatePanel(true);
			mGridAdapter.setIsMultiModel(true);

			mSelectedList.add(mFileList.get(position));

		} else {
			showSelectAndOperatePanel(false);

			mGridAdapter.setIsMultiModel(false);
		}
		getFileAdapter().notifyDataSetChanged();
		return true;
	}

	private void showSelectAndOperatePanel(boolean show) {
	}

	/**
	 * Runs after every refresh, so the grid keeps its checkboxes visible even after a pull-down
	 * has left multi mode.
	 */
	private void showMultiModel() {
		mGridAdapter.setIsMultiModel(true);
		getFileAdapter().notifyDataSetChanged();
	}

	private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
		@Override
		public void onHeaderRefresh(PullToRefreshView view) {
			isPullDownRefresh = true;
			// Leaves multi mode before reloading the folder; the position is ignored when the mode
			// is false.
			setMultiModel(false, 0);
			printPhotoDir();
		}
	};
	private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
		@Override
		public void onFooterRefresh(PullToRefreshView view) {
			// The footer pull ends immediately because the whole folder is already in memory.
			view.onFooterRefreshComplete();
		}
	};
	private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			mLastClickPosition = position;
			mLastClickItem2Top = view.getTop();

			LocalFileBaseAdapter adapter = getFileAdapter();
			// Every tap forces multi mode, so a tap selects a photo instead of opening it.
			adapter.setIsMultiModel(true);
			CheckBox cbSelect = $(view, R.id.cb_select);
			LocalFile localFile = mFileList.get(position);
			// The checkbox state before the toggle decides the action. For example, an unchecked
			// box adds the file, then the toggle shows it as checked.
			if (cbSelect.isChecked()) {
				mSelectedList.remove(localFile);
			} else {
				mSelectedList.add(localFile);
			}

			cbSelect.toggle();
			adapter.notifyDataSetChanged();
			showSelectAndOperatePanel(true);
			updateSelectAndManagePanel();
		}
	};

	private void notifyRefreshComplete(boolean dataSetChanged) {

		mGridLayout.setVisibility(View.VISIBLE);
		mGridAdapter.notifyDataSetChanged(dataSetChanged);
		if (isSelectionLastPosition) {
			mGridView.setSelection(mLastClickPosition);
			isSelectionLastPosition = false;
		}

		if (isPullDownRefresh) {
			mGridPullToRefreshView.onHeaderRefreshComplete();
		} else {
			mGridPullToRefreshView.onFooterRefreshComplete();
		}
		showMultiModel();

		// A folder with no photos shows the empty layout instead of the grid.
		if (EmptyUtils.isEmpty(mFileList)) {
			mEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			mEmptyLayout.setVisibility(View.GONE);
		}
	}

	public LocalFileBaseAdapter getFileAdapter() {
		return mGridAdapter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Folders load only while the list is empty, so coming back from SelectDirActivity does
		// not reset the open folder or the selection.
		if (EmptyUtils.isEmpty(directories))
		getPicFileList();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE_SET_PATH && resultCode == RESULT_OK) {
			uploadPath = data.getStringExtra("path");
			Log.d(TAG, "onActivityResult mSelectedDirPath is " + uploadPath);
			changeDirPath(uploadPath);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_cancel:
			finish();
			break;
		case R.id.layout_title_name:
		case R.id.txt_dir_name:
			showUploadLayout(false);
			break;
		case R.id.txt_selet:
			// After the adapter changes the selection, the panel recomputes its state from the
			// list sizes instead of flipping isSelectAll here.
			if (isSelectAll) {
				getFileAdapter().selectAllItem(false);
			} else {
				getFileAdapter().selectAllItem(true);
			}

			getFileAdapter().notifyDataSetChanged();
			updateSelectAndManagePanel();
			break;
		case R.id.btn_upload_path:
			Intent intent = new Intent(this, SelectDirActivity.class);
			intent.putExtra("action", FileManageAction.UPLOAD);
			intent.putExtra("curpath", uploadPath);
			startActivityForResult(intent, REQUESTCODE_SET_PATH);
			break;
		case R.id.btn_upload:
			// An empty selection shows a toast and does not start the upload.
			if (mSelectedList.size() == 0) {
				ToastHelper.showToast(getString(R.string.tip_select_file));
				return;
			}
			// The callback finishes the activity whether or not ok is true.
			LocalFileManage localFileManage = new LocalFileManage(this, mDirNameTv, new LocalFileManage.OnManageCallback() {
				@Override
				public void onComplete(boolean ok, String action) {
					finish();
				}
			});
			localFileManage.setUploadPath(uploadPath);
			localFileManage.manage(LocalFileType.PRIVATE, FileManageAction.UPLOAD, mSelectedList);
			break;
		}
	}

	public void setCurDirPath(String selectedDirPath) {
		this.mSelectedDirPath = selectedDirPath;
	}

	private void updateSelectAndManagePanel() {

		// Equal sizes count as "all selected". For example, 12 of 12 shows "select none". Two
		// empty lists also match.
		if (mSelectedList.size() == mFileList.size()) {
			mSeletTv.setText(R.string.panel_select_none);
			isSelectAll = true;
		} else {
			mSeletTv.setText(R.string.panel_select_all);
			isSelectAll = false;
		}
		// The selected count is formatted into the button label, so three chosen photos put 3 into
		// upload_format_selected.
		mUploadBtn.setText(String.format(getString(R.string.upload_format_selected), mSelectedList.size()));

	}

	protected void autoPullToRefresh() {
		// The Handler posts on the calling thread's looper; after 350 ms the header refresh runs
		// onHeaderRefresh, which shows the open folder again through printPhotoDir.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mGridPullToRefreshView.headerRefreshing();
			}
		}, 350);
	}

	private void getPicFileList() {
		// The loading indicator is dismissed in the callback, except when the activity is already
		// finishing.
		showLoading(R.string.loading, true);

		Bundle bundle = new Bundle();
		int backupType = 1;
		bundle.putInt("backupType", backupType);
		bundle.putBoolean("SHOW_GIF", false);
		MediaStoreHelper.getPhotoDirs(UploadPhotoActivity.this, bundle, new MediaStoreHelper.PhotosResultCallback() {
			@Override
			public void onResultCallback(List<PhotoDirectory> List) {
				// A finishing activity returns before touching any views.
				if (isFinishing()) {
					return;
				}
				dismissLoading();
				directories.clear();
				directories.addAll(List);
				mAdapter.notifyDataSetChanged();

				// The open folder's photos are cleared so the grid starts empty; the layout
				// returns to the folder list.
				mFileList.clear();
				mGridAdapter.notifyDataSetChanged(true);
				if (EmptyUtils.isEmpty(directories)) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mDirListView.setVisibility(View.GONE);
				} else {
					mEmptyLayout.setVisibility(View.GONE);
					mDirListView.setVisibility(View.VISIBLE);
				}
				mGridLayout.setVisibility(View.GONE);
			}
		});

	}

	private StickListView mDirListView;
	private PhotoAdapter mAdapter;
	private List<PhotoDirectory> directories = new ArrayList<PhotoDirectory>();

	private void initPhotoView() {

		mAdapter = new PhotoAdapter(this, directories, false);

		mDirListView = $(R.id.listview_photo_dir, View.VISIBLE);
		mDirListView.setAdapter(mAdapter);
		Log.d(TAG, "initPhotoView:directories size is  " + directories.size());
		mDirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The folder's cover path becomes the match key for printPhotoDir.
				PhotoDirectory directory = directories.get(position);
				mSelectedDirPath = directory.getCoverPath();
				// printPhotoDir already calls notifyRefreshComplete, which shows the grid. After
				// showUploadLayout, the grid is refreshed once more.
				printPhotoDir();
				updateSelectAndManagePanel();
				showUploadLayout(true);
				notifyRefreshComplete(true);
				String dirName = directory.getName();
				mDirNameTv.setText(dirName);
			}
		});
		// The activity opens in folder-list mode with the app name as its title.
		showUploadLayout(false);
	}

	/**
	 * true shows the grid, the select control, the arrow and the upload bar. false shows the
	 * folder list instead and resets the title.
	 */
	private void showUploadLayout(Boolean show){
		if (show) mUploadLayout.setVisibility(View.VISIBLE);
		else mUploadLayout.setVisibility(View.GONE);
		
		if (show){
			mSeletTv.setClickable(true);
			mSeletTv.setVisibility(View.VISIBLE);
			mDirListView.setVisibility(View.GONE);
			mGridLayout.setVisibility(View.VISIBLE);
			mArrowIv.setVisibility(View.VISIBLE);
		}else {
			mSeletTv.setClickable(false);
			mSeletTv.setVisibility(View.INVISIBLE);
			mDirListView.setVisibility(View.VISIBLE);
			mGridLayout.setVisibility(View.GONE);
			mArrowIv.setVisibility(View.GONE);
			mDirNameTv.setText(R.string.app_name);
		}
	}
	
	private void printPhotoDir() {
		Log.d(TAG, "start print photo dir >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		Log.d(TAG, "printPhotoDir directories size = " + directories.size());
		Log.d(TAG, "photo selected path : " + mSelectedDirPath);
		// Every folder whose cover path contains mSelectedDirPath replaces mFileList in turn, so
		// the last match wins. If no folder matches, the previous list stays.
		for (PhotoDirectory directory : directories) {
			if (directory.getCoverPath().contains(mSelectedDirPath)) {

				mFileList.clear();
				mFileList.addAll(directory.getPhotos());

				List<String> sections = directory.getSectionList();
				// The section names are copied into an array because updateSections takes a
				// String[].
				String[] newSections = new String[sections.size()];
				newSections = sections.toArray(newSections);

				mGridAdapter.updateSections(newSections);
			}
		}
		notifyRefreshComplete(true);
		Log.d(TAG, "end print photo dir >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	}
	
	
	/**
	 * The raw path is stored for the upload and passed to SelectDirActivity; only the button label
	 * uses the formatted form.
	 */
	public void changeDirPath(String dirPath){
		uploadPath = dirPath;
		String path = FileUtils.formatPath(dirPath);
		Log.d(TAG, "changeDirPath: path is " + path);
		mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to) + path );
	}
}
