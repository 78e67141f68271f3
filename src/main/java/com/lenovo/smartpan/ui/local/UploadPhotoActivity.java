/*
 * Lets the user pick photos from the phone's albums and upload them to a chosen remote directory.
 * On resume, while the album list is empty, it loads albums through MediaStoreHelper. Tapping an
 * album copies that album's photos into mFileList and switches from the album list to a
 * four-column grid. Taps in the grid add or remove items in mSelectedList, which the grid adapter
 * shares. The upload button hands that list and uploadPath to LocalFileManage and closes the
 * screen when it completes. uploadPath comes from the launching intent or from SelectDirActivity.
 */
package com.lenovo.smartpan.ui.local;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.LocalFileUploadAdapter;
import com.lenovo.smartpan.model.adapter.PhotoDirAdapter;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.PhotoDirectory;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.MediaStoreHelper;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册上传界面
 */
public class UploadPhotoActivity extends BaseActivity implements View.OnClickListener{
    
	private final static String TAG = "UploadPhotoActivity";

	/**
	 * Request code for the SelectDirActivity launch; onActivityResult only accepts a new upload
	 * path when the result carries this code.
	 */
	private static final int REQUEST_CODE_SET_PATH = 1;
	private TextView mDirNameTv;
    private PullRefreshLayout mGridLayout;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private Button mUploadBtn, mUploadPathBtn;
    private TextView mSelectTv;
    private ImageView mArrowIv;
    private RelativeLayout mUploadLayout;

    private RecyclerView mDirListView;

    private LocalFileUploadAdapter mFileAdapter;
    private PhotoDirAdapter mPhotoDirAdapter;

    /**
     * The same list objects are given to LocalFileUploadAdapter when it is built. The code only
     * clears and refills them, so the adapter and this activity work on one list.
     */
    private ArrayList<LocalFile> mFileList = new ArrayList<LocalFile>();      //要显示的文件
    /**
     * Holds the photos ticked in the grid. It is cleared each time an album is opened or
     * refreshed, and passed as-is to LocalFileManage on upload.
     */
    private ArrayList<LocalFile> mSelectedList = new ArrayList<LocalFile>();
    /**
     * Shared with PhotoDirAdapter in the same way. While it stays empty, every onResume queries
     * the albums again.
     */
    private List<PhotoDirectory> directories = new ArrayList<PhotoDirectory>();   //相册文件夹列表

    private LocalFileType mFileType = LocalFileType.PICTURE;
    /**
     * Remote destination. It starts at "/" and is replaced by the intent's "dirPath" extra when
     * that is non-empty, or by the path returned from SelectDirActivity.
     */
    private String uploadPath = "/";
    /**
     * Recomputed by updateSelectAndManagePanel; the select button reads it to decide whether to
     * clear the selection or select every photo.
     */
    private boolean isSelectAll = false;
    /**
     * Key of the open album. updateDirFiles looks for it as a substring of each album's cover
     * path, and an album tap replaces it with that album's cover path.
     */
    private String mSelectedDirPath = "/storage/emulated/0/DCIM/Camera/";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_file_db);
        // Must run before initPhotoView, because showUploadLayout(false) there uses views that
        // initViews looks up; in the other order those fields would still be null.
        initViews();

        initPhotoView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only when no albums are held yet, so coming back from SelectDirActivity keeps the
        // open album and its selection.
        if (EmptyUtils.isEmpty(directories)) {
            getPhotoDir();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_cancel: {
                finish();
                break;
            }
            // Acts as a toggle: when everything is selected it clears the selection, otherwise it
            // replaces the selection with every photo shown.
            case R.id.txt_select: {//判断是否全选
                if (isSelectAll) {
                    mSelectedList.clear();
                } else {
                    mSelectedList.clear();
                    mSelectedList.addAll(mFileList);
                }
                mFileAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel();
                break;
            }
            case R.id.layout_title_name:
            // Returns to the album list without clearing the selection; the next album opened
            // clears it through notifyRefreshComplete.
            case R.id.txt_dir_name: {
                showUploadLayout(false);
            	break;
            }
            case R.id.btn_upload: {
                // Stops an empty upload and shows a hint instead of calling LocalFileManage.
                if (mSelectedList.size() == 0) {
                    ToastHelper.showToast(getString(R.string.tip_select_file));
                    break;
                }
                LocalFileManage fileManage = new LocalFileManage(this, mDirNameTv,
                        new LocalFileManage.OnManageCallback() {
                            @Override
                            public void onComplete(boolean success, String info) {
                                // The screen closes whether or not the upload reported success.
                                finish();
                            }
                        });
                fileManage.setUploadPath(uploadPath);
    
                fileManage.manage(LocalFileType.PRIVATE, FileManageAction.UPLOAD, mSelectedList);
                break;
            }
            case R.id.btn_upload_path: {
            	Intent intent = new Intent(this, SelectDirActivity.class);
            	intent.putExtra("action", FileManageAction.UPLOAD);
            	intent.putExtra("curpath", uploadPath); // 初始值
            	startActivityForResult(intent, REQUEST_CODE_SET_PATH);
            	break;
            }
            default: {}
       }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataEx) {
		super.onActivityResult(requestCode, resultCode, dataEx);
		// A cancelled picker, or any other request, leaves uploadPath unchanged.
		if (requestCode == REQUEST_CODE_SET_PATH && resultCode == RESULT_OK) {
			uploadPath = dataEx.getStringExtra("path");
			changeDirPath(uploadPath);
		}
	}

    private void initViews() {
 
        Intent intent = getIntent();
        if (intent != null) {
            // Replaces the PICTURE default with whatever the launching intent passed under
            // "fileType".
            mFileType = (LocalFileType) intent.getSerializableExtra("fileType");
            String dirPath = intent.getStringExtra("dirPath");
            if (!EmptyUtils.isEmpty(dirPath)) {
            	uploadPath = dirPath;
            }
        }

        initEmptyLayout();
        initAdapter();

        mGridLayout = $(R.id.layout_pull_refresh);
        mDirNameTv = $(R.id.txt_dir_name, this);
        TextView cancelTv = $(R.id.txt_cancel, this);
        mSelectTv = $(R.id.txt_select, this);
        mUploadBtn = $(R.id.btn_upload, this);
        RelativeLayout layout_title_name = $(R.id.layout_title_name, this);
        mUploadPathBtn = $(R.id.btn_upload_path, this);
        // This label is replaced by changeDirPath at the end of this method.
        mUploadPathBtn.setText(getResources().getString(R.string.btn_my_oneos));
        mUploadLayout = $(R.id.layout_upload_btn);
        mUploadLayout.setVisibility(View.VISIBLE);

        mArrowIv = $(R.id.iv_right_arrow, View.VISIBLE);
        TextView titleTv = $(R.id.txt_title, View.GONE);
        
        changeDirPath(uploadPath);
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_pic, R.string.info_empty_pic);
    }

    private void initAdapter() {
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // After a 300 ms delay, it leaves multi-select mode and re-reads the open album.
                // setMultiModel returns at once when the adapter is already out of select mode.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        // 渲染数据
                        updateDirFiles();
                    }
                }, 300);
            }
        });

        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView headerView) {
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing more is paged in, because an album's photos are all placed in
                        // mFileList at once. The footer only shows a notice and stops.
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    }
                }, 300);
            }
        });


        mRecyclerView = $(R.id.recycler_view);
        mFileAdapter = new LocalFileUploadAdapter(R.layout.item_gridview_filelist, mFileList, mSelectedList, false);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dipToPx(5), Utils.dipToPx(5)));
        mRecyclerView.setAdapter(mFileAdapter);
        mFileAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                mFileAdapter.setSelectMode(true);
                LocalFile localFile = mFileList.get(position);
                // The tapped cell's checkbox still shows the old state, so checked means remove
                // and unchecked means add. notifyDataSetChanged then redraws from mSelectedList.
                CheckBox checkBox = $(view, R.id.cb_select);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(localFile);
                } else {
                    mSelectedList.add(localFile);
                }
                mFileAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel();
            }

        });
    }

    private void initPhotoView() {
        mPhotoDirAdapter = new PhotoDirAdapter(this, directories, false);

        mDirListView = $(R.id.listview_photo_dir, View.VISIBLE);
        mDirListView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mDirListView.setAdapter(mPhotoDirAdapter);
        //点击文件夹后显示其中的图片
        mPhotoDirAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The album's cover path serves as its key. updateDirFiles matches it to find the
                // photos to show.
                PhotoDirectory directory = directories.get(position);
                mSelectedDirPath = directory.getCoverPath();
                updateDirFiles();       //更新文件视图
                showUploadLayout(true);
                notifyRefreshComplete();
                String dirName = directory.getName();
                mDirNameTv.setText(dirName);
            }
        });
        // The screen opens on the album list, with the upload bar and select button hidden.
        showUploadLayout(false);
    }

    /**显示case:
     * true: 显示文件
     * false: 显示文件夹
     * */
    private void showUploadLayout(Boolean showFile){
        if(showFile){
            mUploadLayout.setVisibility(View.VISIBLE);
            mSelectTv.setClickable(true);
            mSelectTv.setVisibility(View.VISIBLE);
            mDirListView.setVisibility(View.GONE);
            mGridLayout.setVisibility(View.VISIBLE);
            mArrowIv.setVisibility(View.VISIBLE);
        }else {
            mUploadLayout.setVisibility(View.GONE);
            mSelectTv.setClickable(false);
            mSelectTv.setVisibility(View.INVISIBLE);
            mDirListView.setVisibility(View.VISIBLE);
            mGridLayout.setVisibility(View.GONE);
            mArrowIv.setVisibility(View.GONE);
            mDirNameTv.setText(R.string.app_name);
        }
    }

    /**
     * Stores the path and shows it, formatted by FileUtils, after the "upload to" label. It is
     * called at setup and when SelectDirActivity returns a path.
     */
    public void changeDirPath(String dirPath) {
    	uploadPath = dirPath;
		String path = FileUtils.formatPath(uploadPath);
		mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to)+path);
    }

    /**
     * 刷新后完成后动作
     */
    private void notifyRefreshComplete() {
        // Because the selection is cleared here, items ticked in one album never carry over into
        // another album's upload.
        mSelectedList.clear();          //切换到另一文件夹时，清空选择项
        mGridLayout.setVisibility(View.VISIBLE);
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }

        // Select mode stays on after every refresh, so checkboxes are always visible in the grid.
        mFileAdapter.setSelectMode(true);
        mFileAdapter.notifyDataSetChanged();
        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();
        updateSelectAndManagePanel();
    }

    /**
     * 根据是否选中更新界面
     */
    private void updateSelectAndManagePanel() {
        // Only the counts are compared. For an empty album 0 equals 0, so the button shows "select
        // none" and isSelectAll is true; pressing it just clears an already empty list.
        if (mSelectedList.size() == mFileList.size()) {
            mSelectTv.setText(R.string.panel_select_none);
            isSelectAll = true;
        }
        else {
            mSelectTv.setText(R.string.panel_select_all);
            isSelectAll = false;
        }

        // The upload button shows the number of selected photos, for example 3 when three photos
        // are ticked.
        mUploadBtn.setText(String.format(getString(R.string.upload_format_selected), mSelectedList.size()));
    }

    /**
     * Returns false when the adapter is already in the requested mode. A true value also selects
     * the photo at position; with false the position is not read.
     */
    private boolean setMultiModel(boolean isMulti, int position) {
        if (mFileAdapter.isSelectMode == isMulti) {
            return false;
        }
        if (isMulti) {
            updateSelectAndManagePanel();
            mFileAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
            mFileAdapter.notifyDataSetChanged();
        } else {
            mFileAdapter.setSelectMode(false);
            mFileAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * 获取图片文件夹列表
     */
    private void getPhotoDir() {
        showLoading(R.string.loading, true);
        Bundle bundle = new Bundle();
        bundle.putInt("backupType", 1);
        bundle.putBoolean("SHOW_GIF", false);
        MediaStoreHelper.getPhotoDirs(this, bundle,
            new MediaStoreHelper.PhotosResultCallback() {
                @Override
                public void onResultCallback(List<PhotoDirectory> dirs) {
                // The query answers through a callback, so results that arrive after the activity
                // has started finishing are dropped without touching views.
                if (!isFinishing()) {
                    dismissLoading();
                    directories.clear();
                    directories.addAll(dirs);
                    mPhotoDirAdapter.notifyDataSetChanged();
                    // The previous grid contents belong to the old album list, so they are cleared
                    // along with it.
                    mFileList.clear();
                    mFileAdapter.notifyDataSetChanged();

                    // 没有图片时EmptyLayout
                    if (EmptyUtils.isEmpty(directories)) {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                        mDirListView.setVisibility(View.GONE);
                    } else {
                        mEmptyLayout.setVisibility(View.GONE);
                        mDirListView.setVisibility(View.VISIBLE);
                    }
                    // The grid stays hidden until an album is tapped; only the album list or the
                    // empty view is shown.
                    mGridLayout.setVisibility(View.GONE);
                }
                }
        });
    }

    /**
     * 更新当前文件夹路径的图片列表
     */
    private void updateDirFiles() {
        // Every album is checked, so when several cover paths contain the key the last match wins.
        // When none matches, mFileList keeps its previous photos.
        for (PhotoDirectory dir : directories) {
            String path = dir.getCoverPath();
            if (path.contains(mSelectedDirPath)) {
                // 更新数据刷新列表
                mFileList.clear();
                mFileList.addAll(dir.getPhotos());
            }
        }
        // Runs even when nothing matched, so the selection is still cleared and the empty view
        // reflects whatever mFileList holds.
        notifyRefreshComplete();
    }
}
