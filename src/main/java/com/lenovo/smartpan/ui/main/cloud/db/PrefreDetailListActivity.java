/*
 * Shows a paged grid of files returned by a device database query for one path, with the path,
 * title and filter type taken from the launching intent. A resume, a header pull or a finished
 * manage action reloads page 0 and replaces the list; a footer pull requests the next page until
 * the page count reported by the last successful load is reached. Click and long-click listeners
 * edit the activity's mFileList and mSelectedList, which the grid adapter reads in getCount and
 * getView, and then notify the adapter. A long press enters multi-select mode, which shows the top
 * select panel and the bottom manage panel; pausing or refreshing leaves it.
 */
package com.lenovo.smartpan.ui.main.cloud.db;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileManagePanel.OnFileManageListener;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.FileSelectPanel.OnFileSelectListener;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.PullToRefreshView.OnFooterRefreshListener;
import com.lenovo.smartpan.widget.PullToRefreshView.OnHeaderRefreshListener;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersView;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class PrefreDetailListActivity extends BaseActivity {

    private static final String TAG = PrefreDetailListActivity.class.getSimpleName();
    private TitleBackLayout mTitleLayout;
    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;

    private EmptyLayout mEmptyLayout;

    private RelativeLayout mGridLayout;
    private PullToRefreshView mGridPullToRefreshView;
    private StickyGridHeadersView mGridView;
    private OneOSFileGridAdapter mGridAdapter;

    /**
     * Decides which indicator notifyRefreshComplete closes: the header one when true, the footer
     * one when false.
     */
    private boolean isPullDownRefresh = true;//是否下拉刷新

    /**
     * Holds every loaded page in order; a successful load of page 0 clears it first.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    /**
     * Files chosen in multi-select mode, toggled by taps and long presses and seeded by
     * setMultiModel with the long-pressed file.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<OneOSFile>();

    /**
     * Tapped position, kept so the grid can scroll back to it once, after the next refresh that
     * follows opening or managing a file (see isSelectionLastPosition).
     */
    private int mLastClickPosition = 0;
    private int mLastClickItem2Top = 0;
    private boolean isSelectionLastPosition = false;

    private String titleTxt;

    private LoginSession mLoginSession = null;
    private OneOSFileType mFileType = OneOSFileType.PRIVATE;
    private String mReqFileType = "pic";//请求文件列表的过滤类型，如video 视频列表；pic 图片列表...
    private String mCurPath = "/";
    /**
     * Only the token retries in getOneOSFileList are posted here, so onDestroy can remove them.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_db_detail);

        // Read before initView so the adapter gets the session; getOneOSFileList reads it again
        // before each request.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animations are applied after super.finish() so they govern this close
        // transition.
        overridePendingTransition(R.anim.slide_nav_in_from_left,
                R.anim.slide_nav_out_to_right);
    }

    private void initView() {

        Intent intent = getIntent();
        // Each extra overwrites its default; if the path extra gives an empty value,
        // getOneOSFileList skips the request and just completes the refresh.
        if(intent!=null){
            titleTxt = intent.getStringExtra("titleTxt");
            mCurPath = intent.getStringExtra("mCurPath");
            mReqFileType = intent.getStringExtra("ftype");
        }

        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleLayout.setTitle(titleTxt);
        mTitleLayout.setOnClickBack(this);

        mSelectPanel = (FileSelectPanel) $(R.id.layout_select_top_panel);
        mManagePanel = (FileManagePanel) $(R.id.layout_operate_bottom_panel);
        // The title layout becomes the root view handed to OneOSFileManage below.
        mRootView = (View) mTitleLayout;

        //grid view
        mGridLayout = (RelativeLayout) $(R.id.include_file_grid);
        mGridPullToRefreshView = (PullToRefreshView) $(R.id.layout_pull_refresh_grid);
        mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        mGridView = (StickyGridHeadersView) $(R.id.gridview_timeline);
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnItemLongClickListener(mFileItemLongClickListener);

        mGridAdapter = new OneOSFileGridAdapter(this, mFileList, mSelectedList, mLoginSession);
        mGridView.setAdapter(mGridAdapter);

        // Starts hidden; notifyRefreshComplete shows it only when mFileList is empty.
        mEmptyLayout = (EmptyLayout)$(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_prefre_dir);
    }

    private OnItemClickListener mFileItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position and offset are recorded before either branch so a later refresh can restore
            // the scroll.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            boolean isMultiModel = false;
            OneOSFileBaseAdapter fileAdapter = getFileAdapter();
            isMultiModel = fileAdapter.isMultiChooseModel();
            // In multi-select mode a tap flips the file's membership in mSelectedList based on the
            // checkbox's current state, then toggles the box so both stay in step; otherwise the
            // file is opened with the whole list and its position.
            if (isMultiModel) {
                final CheckBox cb = (CheckBox) $(view, R.id.cb_select);
                final OneOSFile file = mFileList.get(position);
                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                fileAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Makes the next completed refresh scroll back to this position.
                isSelectionLastPosition = true;
                FileUtils.openOneOSFile(mLoginSession, PrefreDetailListActivity.this, position, mFileList, mFileType);
            }
        }
    };

    private OnItemLongClickListener mFileItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            OneOSFileBaseAdapter fileAdapter = getFileAdapter();
            boolean isMultiMode = fileAdapter.isMultiChooseModel();
            // Outside multi-select a long press turns the mode on and preselects the pressed file;
            // inside it acts like a tap. In both cases the panel counts are refreshed afterwards.
            if (!isMultiMode) {
                setMultiModel(true, position);
            } else {
                final CheckBox cb = (CheckBox) $(view, R.id.cb_select);
                final OneOSFile file = mFileList.get(position);
                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                fileAdapter.notifyDataSetChanged();
            }
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    private OnFileSelectListener mFileSelectListener = new OnFileSelectListener() {

        @Override
        public void onDismiss() {
            // Closing the select panel leaves multi-select mode.
            setMultiModel(false, 0);
        }

        @Override
        public void onSelect(boolean isSelectAll) {
            // Select all or none is done by the adapter; the panel counts are then read again from
            // mSelectedList.
            getFileAdapter().selectAllItem(isSelectAll);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }
    };

    private OnFileManageListener mFileManageListener = new OnFileManageListener() {

        @Override
        public void onDismiss() {
        }

        @Override
        public void onClick(View view, ArrayList<?> selectedList, final FileManageAction action) {

            // An empty selection only shows a tip; no action runs.
            if (EmptyUtils.isEmpty(selectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            isSelectionLastPosition = true;

            OneOSFileManage fileManage = new OneOSFileManage(PrefreDetailListActivity.this,
                    mLoginSession, mRootView, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean isSuccess, String error) {
                    // Runs whether or not the action succeeded; every action except ATTR reloads
                    // page 0.
                    if (!action.equals(FileManageAction.ATTR)) {//attr do not need update
                        autoPullToRefresh();
                    }
                }
            });

            // MORE and BACK only switch the bottom panel between its extended and normal items;
            // the manager built above is not invoked for them.
            if (action.equals(FileManageAction.MORE)) {
                Log.d(TAG, "Manage More======");
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectedList);
            }
        }
    };

    /**
     * 设置是否多选模式，并刷新列表
     *
     * @return 模式是否改变
     */
    private boolean setMultiModel(boolean isMultiModel, int position) {

        // Returns false and does nothing when already in the requested mode. For example, onPause
        // outside multi-select leaves the panels untouched.
        OneOSFileBaseAdapter fileAdapter = getFileAdapter();
        boolean isAlreadyModel = fileAdapter.isMultiChooseModel();
        if (isAlreadyModel == isMultiModel) {
            return false;
        }

        if (isMultiModel) {
            // The panels are filled before the pressed file is added, so the long-click listener
            // updates them again after this returns.
            updateSelectAndManagePanel(false);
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

    /**
     * Every load path ends here. It shows the grid, notifies the adapter, restores the last
     * clicked position once and clears the flag, closes the header or footer indicator according
     * to isPullDownRefresh, hides loading, and toggles the empty view.
     */
    private void notifyRefreshComplete(boolean isDeepCopy) {
        mGridLayout.setVisibility(View.VISIBLE);
        mGridAdapter.notifyDataSetChanged(isDeepCopy);
        if (isSelectionLastPosition) {
            mGridView.setSelection(mLastClickPosition);
            isSelectionLastPosition = false;
        }

        if (isPullDownRefresh) {
            mGridPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mGridPullToRefreshView.onFooterRefreshComplete();
        }

        dismissLoading();

        if(EmptyUtils.isEmpty(mFileList)){
            mEmptyLayout.setVisibility(View.VISIBLE);
        }else{
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    private void showSelectAndOperatePanel(boolean isShow) {
        Log.d(TAG, "showSelectAndOperatePanel: isShow = " + isShow);
        if (isShow) {
            mSelectPanel.showPanel(true);
            mManagePanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
            mManagePanel.hidePanel(false, true);
        }
    }

    /**
     * Re-attaches both listeners and pushes the counts, for example 3 selected of 40 loaded.
     * isFunctionMore chooses the extended item set for the manage panel.
     */
    private void updateSelectAndManagePanel(boolean isFunctionMore) {
        mSelectPanel.setOnSelectListener(mFileSelectListener);
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isFunctionMore, mSelectedList);
    }

    /**
     * 自动更新
     */
    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen, including coming back from an opened file, reloads page 0.
        autoPullToRefresh();
    }

    /**
     * 重置修改
     */
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground drops multi-select mode and hides its panels.
        setMultiModel(false, 0);
    }

    @Override
    protected void onDestroy() {
        // Cancels pending token retries so they don't call back into a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void autoPullToRefresh() {
        //need post to update list
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGridPullToRefreshView.headerRefreshing();
                getOneOSFileList(0);
            }
        }, 350L);
    }

    public OneOSFileBaseAdapter getFileAdapter() {
        return mGridAdapter;
    }

    private OnHeaderRefreshListener mHeaderRefreshListener = new OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // A header pull always loads page 0, which replaces the list on success, and leaves
            // multi-select first.
            isPullDownRefresh = true;
            setMultiModel(false, 0);
            getOneOSFileList(0);
        }
    };

    private OnFooterRefreshListener mFooterRefreshListener = new OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            isPullDownRefresh = false;
            setMultiModel(false, 0);
            // Pages are zero-based. With mPages = 3 and mCurPage = 1, 1 < 2, so page 2 is
            // requested; at mCurPage = 2 the all-loaded tip shows instead. Before any success
            // mPages is 0, so 0 < -1 fails and the tip shows. The counter is advanced before the
            // request, and onFailure moves it back.
            if (mCurPage < (mPages - 1)) {
                getOneOSFileList(++mCurPage);
            } else {
                showTipView(R.string.all_loaded, true);
                mGridPullToRefreshView.onFooterRefreshComplete();
            }
        }
    };

    /**
     * Both values are overwritten by the server's answer on each successful load.
     */
    private int mCurPage = 0;
    private int mPages = 0;
    /**
     * 根据分页查询数据库文件
     */
    private void getOneOSFileList(final int page) {
        // While the token needs refreshing, the same page is re-requested every 2 seconds until
        // isNeedRefreshToken() returns false or the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000L);
            return;
        }

        // With no path there is nothing to query; after 350 ms the refresh is completed with the
        // current list, which closes the indicator and shows the empty view if nothing is loaded.
        if (EmptyUtils.isEmpty(mCurPath)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyRefreshComplete(true);
                }
            }, 350L);
            return;
        }

        Log.d(TAG, "---------File type: " + mFileType);

        // Re-read so each request uses the current login; if there is none, the method returns
        // before any request is made.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if(mLoginSession ==null){
            return ;
        }

        OneOSListDBAPI listAPI = new OneOSListDBAPI(mLoginSession, mFileType);
        listAPI.setPath(mCurPath);//全路径
        listAPI.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {

            @Override
            public void onStart(String method) {
            }

            @Override
            public void onFailure(String method, int errNo, String msg) {
                // token expired: refresh it and retry later
                if (errNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // The retry for the same page goes through mHandler so onDestroy cancels it.
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);
                        }
                    }, 2000L);
                } else {
                    // For any other error, the page counter is moved back so the next footer pull
                    // asks for the same page again. For example, a failed request for page 2
                    // leaves mCurPage at 1. The device message is then toasted and the refresh is
                    // closed.
                    if (page > 0) {
                        mCurPage = page - 1;
                    }
                    String errotMsg = HttpErrorNo.getDeviceMsg(errNo, msg);
                    ToastHelper.showToast(errotMsg);
                    notifyRefreshComplete(true);
                }
            }

            @Override
            public void onSuccess(String method, OneOSFileType fileType,
                                  int totalItems, int pages, int curPage,
                                  ArrayList<OneOSFile> result) {

                mPages = pages;
                mCurPage = curPage;
                // Page 0 replaces the list, later pages are appended, and an empty or missing
                // result adds nothing.
                if (curPage == 0) {
                    mFileList.clear();
                }

                if (!EmptyUtils.isEmpty(result)) {
                    mFileList.addAll(result);
                }

                notifyRefreshComplete(true);
            }
        });
        // Sends the request; the outcome arrives through the listener set above.
        listAPI.list(page);
    }

    /**
     * Count and items are read from the activity's mFileList, not from the list given to the base
     * constructor.
     */
    public class OneOSFileGridAdapter extends OneOSFileBaseAdapter {

        public OneOSFileGridAdapter(Context context, List<OneOSFile> fileList,
                                    ArrayList<OneOSFile> selectedlist, LoginSession session) {
            super(context, fileList, selectedlist, null, session);
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the file; the listeners look up files in mFileList
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row reuses its holder from the tag; a new row is inflated and its views
            // are cached once.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_gridview_filelist_photo, null);
                holder = new ViewHolder();
                holder.mIconView = (ImageView) PrefreDetailListActivity.this.$(convertView, R.id.iv_icon);
                holder.mSelectCb = (CheckBox) PrefreDetailListActivity.this.$(convertView, R.id.cb_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OneOSFile file = mFileList.get(position);
            holder.mIconView.setTag(file.getName());

            //pic and video preview
            if (FileUtils.isPictureFile(file.getName()) || file.isVideo()) {
                showPicturePreview(holder.mIconView, file, false);
            } else {
                holder.mIconView.setImageResource(file.getIcon());
            }

            // The checkbox is set on every bind, visible and checked according to membership in
            // the selected list in multi-select mode and hidden otherwise, so recycled rows don't
            // keep stale state.
            if (isMultiChooseModel()) {
                holder.mSelectCb.setVisibility(View.VISIBLE);
                holder.mSelectCb.setChecked(getSelectedList().contains(file));
            } else {
                holder.mSelectCb.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView mIconView;
            CheckBox mSelectCb;
        }
    }

}
