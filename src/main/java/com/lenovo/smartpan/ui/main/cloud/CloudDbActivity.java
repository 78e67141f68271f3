/*
 * Shows one category of cloud files in a paged list or 3-column grid and lets the user select
 * items, act on them, sort them, upload new ones and watch the transfer count. The category comes
 * from the "type" intent extra and defaults to AUDIO. Pages are fetched through OneOSListDBAPI
 * into mFileList, and both adapters read it and mSelectedList, so the two views always show the
 * same data. getOneOSFileList(page) loads one page with a loading dialog and retries while the
 * token is refreshed; getOneOSFileList() reloads silently on resume once later pages exist. While
 * the screen is resumed, a background UIThread posts a message every 2 s, and handler then updates
 * the transfer badge from the service's queues and the task API.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileGridNewAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileListNewAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.FileViewerType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.ClearEditText;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.popmenu.DropPopMenu;
import com.lenovo.smartpan.widget.popmenu.MenuItem;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener for the document-type tabs wired in initDocTypeView; the title
 * layout is also handed this object in initTitleLayout.
 */
public class CloudDbActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = CloudDbActivity.class.getSimpleName();

    /**
     * Only message code that UIThread sends and handler acts on.
     */
    private static final int MSG_REFRESH_UI = 10;

    private TitleBackLayout mTitleLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private OneOSFileGridNewAdapter mGridAdapter;
    private OneOSFileListNewAdapter mListAdapter;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    //分组的按钮
    private FileManagePanel mManagePanel;
    private Button mTypeAllBtn;
    private Button mTypeDocBtn;
    private Button mTypePdfBtn;
    private Button mTypePptBtn;
    private Button mTypeXlsBtn;
    /**
     * Decides which adapter's isSelectMode counts as the current mode. It is false until onCreate
     * reads the settings, and notifyRefreshComplete re-reads it after every load.
     */
    private boolean isListShown;//列表是否显示
    /**
     * The same list instance is given to both adapters, so clearing or appending here changes what
     * they show once they are notified. Click positions index straight into this list.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    /**
     * Also shared with both adapters so they can draw check state. Items are OneOSFile references
     * taken from mFileList, and remove() matches them with equals().
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<OneOSFile>();
    /**
     * Zero-based index of the last page the server reported in a non-empty response. For example,
     * after pages 0 and 1 have loaded it is 1, and onResume then takes the silent reload path.
     */
    private int mPage = 0;
    /**
     * Total page count from the same response. Load-more continues only while mPage < mPages - 1.
     */
    private int mPages = 0;
    private UserSettings mUserSettings = null;
    /**
     * Replaced in initView whenever the intent carries a "type" extra.
     */
    private OneOSFileType mFileType = OneOSFileType.AUDIO;
    /**
     * Overwritten from mUserSettings on every fetch, so this default applies only when there are
     * no settings.
     */
    private FileOrderType mOrderType = FileOrderType.TIME_DESC;
    private SelectManageTypeView mSelectMangeTypeView;
    /**
     * Carries the 2 s retry runnables; onDestroy removes everything queued on it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Handles a tap in the upload-type popup. It passes the tapped row position on to the mapping
     * in gotoUploadActivity and then closes the popup.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            gotoUploadActivity(position);
            mSelectMangeTypeView.dismiss();//关闭上传选择框。
        }
    };

    /**
     * In select mode a tap flips that item's selection; outside it, the tap opens the file, and
     * FileUtils receives the whole loaded list and the position.
     */
    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener =
            new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    if (isListShown ? mListAdapter.isSelectMode : mGridAdapter.isSelectMode) {
                        CheckBox mCheckBox = (CheckBox) $(view, R.id.cb_select);
                        OneOSFile oneOSFile = mFileList.get(position);
                        // The checkbox is read before toggle(), so checked means the item is being
                        // unselected.
                        if (mCheckBox.isChecked()) {
                            mSelectedList.remove(oneOSFile);
                        } else {
                            mSelectedList.add(oneOSFile);
                        }
                        mCheckBox.toggle();
                        updateSelectPosition();
                        // Both adapters are notified because they share mFileList and
                        // mSelectedList, even though only one is attached to the RecyclerView.
                        mListAdapter.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();
                        updateSelectAndManagePanel(false);
                    } else {
                        FileUtils.openOneOSFile(mLoginSession, CloudDbActivity.this,
                                position, mFileList, mFileType);
                    }
                }
            };

    /**
     * A long press outside select mode enters it with the pressed item as the only selection;
     * inside select mode it behaves like a tap. Returning true consumes the event so no click
     * follows.
     */
    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener =
            new BaseQuickAdapter.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    if (isListShown ? !mListAdapter.isSelectMode :
                            !mGridAdapter.isSelectMode) {
                        // Cleared first because setMultiModel adds the pressed item, which makes
                        // it the single selected entry.
                        mSelectedList.clear();
                        setMultiModel(true, position);
                        updateSelectAndManagePanel(false);
                    } else {
                        // itemClick的逻辑效果一样
                        CheckBox mCheckBox = (CheckBox) $(view, R.id.cb_select);
                        OneOSFile oneOSFile = mFileList.get(position);
                        if (mCheckBox.isChecked()) {
                            mSelectedList.remove(oneOSFile);
                        } else {
                            mSelectedList.add(oneOSFile);
                        }
                        mCheckBox.toggle();
                        updateSelectPosition();
                        mListAdapter.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();
                        updateSelectAndManagePanel(false);
                    }
                    updateSelectView();
                    return true;
                }
            };

    /**
     * Reacts only to the item's ibtn_select child. In select mode it toggles that item; otherwise
     * it enters select mode with the item preselected.
     */
    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener =
            new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    if (view.getId() == R.id.ibtn_select) {
                        if (isListShown ? mListAdapter.isSelectMode :
                                mGridAdapter.isSelectMode) {
                            CheckBox mCheckBox = (CheckBox) $(view, R.id.cb_select);
                            OneOSFile oneOSFile = mFileList.get(position);
                            if (mCheckBox.isChecked()) {
                                mSelectedList.remove(oneOSFile);
                            } else {
                                mSelectedList.add(oneOSFile);
                            }
                            mCheckBox.toggle();
                            updateSelectPosition();
                            mListAdapter.notifyDataSetChanged();
                            mGridAdapter.notifyDataSetChanged();
                        } else {
                            // No clear is done here before entering select mode, unlike the
                            // long-press path.
                            setMultiModel(true, position);
                        }
                        updateSelectView();
                        updateSelectAndManagePanel(false);
                    }
                }
            };
    /**
     * Raw list of extension strings sent with each DOC request. It starts empty: initDocTypeView
     * only highlights the All tab, so the list is filled only when a tab is tapped.
     */
    private ArrayList docFileType = new ArrayList();
    /**
     * Set by the sort popup. true means one of the three sort items (ids 1-3) was tapped, false
     * means a view-mode item (ids 4-5).
     */
    private boolean isClickOrder = false;
    /**
     * uploadCount, downloadCount and otherTransformCount are summed in refreshTransferList to give
     * the badge number.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;
    private int otherTransformCount = 0;
    /**
     * Sort group highlighted in the popup: 1 name, 2 size, 3 time.
     */
    private int selectedSortId;
    /**
     * Viewer mode highlighted in the popup: 0 list, 1 grid, matching what switchViewer is told in
     * the popup listener.
     */
    private int selectedFileShow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session can be missing here; in that case mUserSettings stays null and the view-mode
        // switch below is skipped.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_audio_doc);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession != null) {
            mUserSettings = mLoginSession.getUserSettings();
        }

        // initView must run first: it sets mFileType and builds the adapters that the later steps
        // and the early return below use.
        initView();
        initDocTypeView();
        initTransViews();
        // With no settings the grid layout chosen in initAdapter stays, because isListShown is
        // still false at this point.
        if (mUserSettings == null){
            mListAdapter.notifyDataSetChanged();
            mGridAdapter.notifyDataSetChanged();
            return;
        }
        isListShown = FileViewerType.isList(mUserSettings
                .getFileViewerType());
        // switchViewer attaches the matching layout manager and adapter and also requests page 0.
        switchViewer(isListShown);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When more than the first page was loaded, the screen reloads silently so the list keeps
        // its depth. Otherwise it shows the loading dialog and fetches page 0.
        if (mPage > 0) {
            getOneOSFileList();
        }else {
            getOneOSFileList(0);
        }
        // The badge thread runs only between onResume and onPause; startRefreshUIThread skips the
        // start if a live thread already exists.
        startRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves select mode. With false the position argument is not read, so 0 is only a
        // placeholder.
        setMultiModel(false, 0);
        stopRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending 2 s retries so they cannot call into a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        stopRefreshUIThread();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the title's selection view, then leaves select mode, and only then
        // exits the screen.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else if (isListShown ? mListAdapter.isSelectMode
                : mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        // The file type has to be known before the title, empty view, search hint and adapters are
        // built below.
        Intent intent = getIntent();
        if (intent != null) {
            OneOSFileType fileType = (OneOSFileType) intent
                    .getSerializableExtra("type");
            if (fileType != null) {
                mFileType = fileType;
            }
        }

        mPullRefreshLayout = (PullRefreshLayout)
                $(R.id.layout_recycler_view, 0);
        mRefreshHeaderView = (NormalHeaderView) $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // Waits 300 ms, then leaves select mode and reloads from page 0, which clears both
                // lists in onSuccess.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        getOneOSFileList(0);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = (NormalFooterView)
                $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pages are zero-based, so the last page is mPages - 1. mPage is advanced
                        // only in onSuccess, to the page the server reports.
                        if (mPage < mPages - 1) {
                            // With mPages 3, for example, loading is allowed after page 1
                            // (requesting page 2) but not after page 2.
                            getOneOSFileList(mPage + 1);
                        } else {
                            ToastHelper.showToast(R.string.all_loaded);
                            // No request is made on this branch, so the footer has to be stopped
                            // here; notifyRefreshComplete will not do it.
                            mRefreshFooterView.stopLoad();
                        }
                    }
                }, 300);
            }
        });
        ImageButton sort = (ImageButton) $(R.id.ibtn_sort,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOrderPopView(v);
                    }
                });
        mManagePanel = (FileManagePanel) $(R.id.layout_operate_bottom_panel);
        // The listener is also set again on every updateManageBar call.
        mManagePanel.setOnOperateListener(mFileManageListener);

        initTitleLayout();
        initEmptyLayout();
        initAdapter();
        showSearchLayout();
    }

    private void initTitleLayout() {
        mTitleLayout = (TitleBackLayout) $(R.id.cloud_title);
        // The title is set twice with the same value, before and after the button visibility
        // changes.
        mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setUploadBtnVisible(View.VISIBLE);
        mTitleLayout.setTitle(OneOSFileType.getTypeName(mFileType));

        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transfer screen opens only when ClickUtils.isFastClick() returns true.
                if (ClickUtils.isFastClick())
                    gotoTransActivity();
            }
        });
        mTitleLayout.addUploadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    // A fresh popup is built on each tap. The field keeps the latest one so
                    // mOnItemClickListener can dismiss it.
                    mSelectMangeTypeView = new SelectManageTypeView(CloudDbActivity.this, false);
                    mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
                    mSelectMangeTypeView.showPopupCenter(mTitleLayout);
                }
            }
        });
        // 多选按钮：全选 / 取消
        mTitleLayout
                .setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
                    @Override
                    public void onSelect(boolean isSelectAll) {
                        // Select-all copies every loaded item into the selection; deselect clears
                        // it.
                        doAll(isSelectAll);
                    }

                    @Override
                    public void onDismiss() {
                        // Closing the selection view both empties the selection and leaves select
                        // mode.
                        doAll(false);
                        showSelectAndOperatePanel(false);
                    }
                });
    }

    private void initEmptyLayout() {
        // The empty view starts hidden; notifyRefreshComplete shows it when a load leaves
        // mFileList empty.
        mEmptyLayout = (EmptyLayout) $(R.id.layout_empty,
                View.GONE);
        int emptyIcon;
        int emptyTips;
        // Audio and documents get their own empty image and text; every other type uses the
        // generic file-list pair.
        if (mFileType.equals(OneOSFileType.AUDIO)) {
            emptyIcon = R.drawable.empty_audio;
            emptyTips = R.string.txt_empty_audio;
        } else if (mFileType.equals(OneOSFileType.DOC)) {
            emptyIcon = R.drawable.empty_doc;
            emptyTips = R.string.txt_empty_doc;
        } else {
            emptyIcon = R.drawable.empty_filelist;
            emptyTips = R.string.txt_empty_filelist;
        }
        mEmptyLayout.setEmptyImage(emptyIcon);
        mEmptyLayout.setEmptyContent(emptyTips);
    }

    private void initAdapter() {
        // Both adapters are built at once and share the two lists, so switching views needs no
        // data copy. Only the list adapter gets setCheckAble(true).
        mListAdapter = new OneOSFileListNewAdapter(this, mLoginSession,
                mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);
        mListAdapter.setOnItemClickListener(mFileItemClickListener);
        mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        mGridAdapter = new OneOSFileGridNewAdapter(this, mLoginSession,
                mFileList, mSelectedList);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        mRecyclerView = (RecyclerView) $(R.id.recycler_view);
        // isListShown has not been read from the settings yet when this runs, so the grid is
        // attached here and onCreate switches later if needed.
        if (isListShown) {
            mRecyclerView.setLayoutManager(new
                    RecyclerLinearLayoutManager(this));
            mRecyclerView.setAdapter(mListAdapter);
        } else {
            mRecyclerView.setLayoutManager(new
                    GridLayoutManager(this, 3));
            mRecyclerView.setAdapter(mGridAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        // Tabs are ignored in select mode so the filtered list cannot change under an active
        // selection.
        if (isListShown ? mListAdapter.isSelectMode : mGridAdapter.isSelectMode)
            return;
        switch (v.getId()) {
            case R.id.tab_file_all:
                // "All" sends the five extensions at once; each other tab sends a single
                // extension.
                docFileType.clear();
                docFileType.add("txt");
                docFileType.add("doc");
                docFileType.add("xls");
                docFileType.add("pdf");
                docFileType.add("ppt");
                initTabView(mTypeAllBtn);
                break;
            case R.id.tab_file_doc:
                docFileType.clear();
                docFileType.add("doc");
                initTabView(mTypeDocBtn);
                break;
            case R.id.tab_file_xls:
                docFileType.clear();
                docFileType.add("xls");
                initTabView(mTypeXlsBtn);
                break;
            case R.id.tab_file_ppt:
                docFileType.clear();
                docFileType.add("ppt");
                initTabView(mTypePptBtn);
                break;
            case R.id.tab_file_pdf:
                docFileType.clear();
                docFileType.add("pdf");
                initTabView(mTypePdfBtn);
                break;
            default:
                break;
        }
        // Every path, including ids matched by no case, reloads from page 0, so onSuccess replaces
        // the list with the new filter's results.
        getOneOSFileList(0);
    }

    //刷新列表，看是列表还是ICON
    private void switchViewer(boolean showList) {
        // A new layout manager is made on every switch. Page 0 is fetched afterwards, which resets
        // paging to the first page.
        if (showList) {
            mRecyclerView.setLayoutManager(new
                    RecyclerLinearLayoutManager(this));
            mRecyclerView.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
        } else {
            mRecyclerView.setLayoutManager(new
                    GridLayoutManager(this, 3));
            mRecyclerView.setAdapter(mGridAdapter);
            mGridAdapter.notifyDataSetChanged();
        }
        getOneOSFileList(0);
    }

    /**
     * 更新文件管理按钮集合和按钮点击的效果
     */
    private void updateSelectAndManagePanel(boolean resetItems) {
        // resetItems is passed through to the panel; the MORE action in mFileManageListener is the
        // caller that passes true.
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, resetItems);
    }

    private void updateSelectBar(int total, int selectSize) {
        mTitleLayout.updateCount(total, selectSize);
    }

    private void updateManageBar(OneOSFileType fileType,
                                 ArrayList<OneOSFile> fileList, boolean resetItems) {
        // The listener is assigned again before updating the panel items.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, resetItems, fileList);
    }

    private void showManageBar(boolean show) {
        // hidePanel receives true and false; the meaning of those flags lies inside
        // FileManagePanel.
        if (show)
            mManagePanel.showPanel(true);
        else
            mManagePanel.hidePanel(true, false);
    }

    /**
     * 更新选中列表 checkbox 集合
     */
    private void updateSelectPosition() {
        // Refreshes the title count and panel items after the selection has changed.
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void gotoUploadActivity(int position) {
        // Maps the popup row to a target: 0 pictures, 1 video, 2 documents, 3 audio, 4 private.
        // Row 5 opens the QR screen and row 6 creates a folder, and both return early. Any other
        // row keeps PRIVATE, and the upload target is the root "/".
        LocalFileType fileType = LocalFileType.PRIVATE;
        if (position == 0) {
            fileType = LocalFileType.PICTURE;
        } else if (position == 1) {
            fileType = LocalFileType.VIDEO;
        } else if (position == 2) {
            fileType = LocalFileType.DOC;
        } else if (position == 3) {
            fileType = LocalFileType.AUDIO;
        } else if (position == 4) {
            fileType = LocalFileType.PRIVATE;
        } else if (position == 5) {
            gotoQrActivity();
            return;
        } else if (position == 6) {
            showNewFolder();
            return;
        }
        gotoUploadActivity(fileType, "/");
    }

    /**
     * Changes select mode only on the adapter that is currently visible. setMultiModel sets both
     * adapters.
     */
    public void showSelectedView(boolean visible) {
        if (visible) {
            mTitleLayout.showSelectedView(true);
        } else {
            mTitleLayout.showSelectedView(false, false);
        }
        if (isListShown) {
            mListAdapter.setSelectMode(visible);
        } else {
            mGridAdapter.setSelectMode(visible);
        }
    }

    private void updateSelectView() {
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    public void doAll(boolean selectAll) {
        mSelectedList.clear();
        if (selectAll) {
            // Only pages loaded so far are in mFileList, so "all" means all loaded items.
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        if (isListShown) {
            // Only the visible adapter is redrawn; the other one redraws after its next notify.
            mListAdapter.notifyDataSetChanged();
        } else {
            mGridAdapter.notifyDataSetChanged();
        }
    }

    private void showSelectAndOperatePanel(boolean show) {
        showSelectedView(show);
        showManageBar(show);
    }

    /**
     * selectAll actually means "enter select mode". The call returns false without changes when
     * the visible adapter is already in the requested mode. When entering, position must be a
     * valid index into mFileList, because that item is added as the first selection.
     */
    private boolean setMultiModel(boolean selectAll, int position) {
        if ((isListShown ? mListAdapter.isSelectMode
                : mGridAdapter.isSelectMode) == selectAll) {
            return false;
        }

        if (selectAll) {
            // The panel is refreshed before the item is added, so callers refresh it again
            // afterwards to show the new count.
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(true);
            mGridAdapter.setSelectMode(true);
            mSelectedList.add(mFileList.get(position));
            mListAdapter.notifyDataSetChanged();
            mGridAdapter.notifyDataSetChanged();
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
            mGridAdapter.setSelectMode(false);
            mListAdapter.notifyDataSetChanged();
            mGridAdapter.notifyDataSetChanged();
        }
        return true;
    }

    private void getOneOSFileList(final int page) {
        // While the token is being refreshed, the same page is retried every 2 s with no limit on
        // attempts until the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
            return;
        }
        // The session is fetched again on each call so a session replaced by a token refresh is
        // used.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null)
            return;
        if (mUserSettings == null) {
            mUserSettings = mLoginSession.getUserSettings();
        }

        // A new API object and listener are made per request. Each callback writes into the shared
        // lists and paging fields.
        OneOSListDBAPI api = new OneOSListDBAPI(mLoginSession, mFileType);
        api.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String id) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String did, OneOSFileType fileType, int total, int pages, int current, ArrayList<OneOSFile> fileList) {
                // Page 0 replaces both the list and the selection; any other page is appended.
                if (current == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                // An empty page leaves mPage and mPages unchanged, so load-more will not move past
                // it.
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                    mPage = current;
                    mPages = pages;
                }
                boolean showSelected = isListShown ? mListAdapter.isSelectMode : mGridAdapter.isSelectMode;
                // Page 0 always leaves select mode. A later page keeps the current mode, so
                // loading more while selecting keeps the panel open.
                boolean showEdit = current == 0 ? false : showSelected;
                notifyRefreshComplete(showEdit);
            }

            @Override
            public void onFailure(String did, int errNo, String errMsg) {
                // Refused or unreachable host shows a dialog, and confirming it leaves for the
                // device screen.
                if (errNo == HttpErrorNo.ERR_CONNECT_REFUSED || errNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    new LenovoDialog.Builder(CloudDbActivity.this)
                            .title(R.string.tips)
                            .content(R.string.request_connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(LenovoDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    gotoDeviceActivity(false);
                                }
                            }).show();
                } else if (errNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // On a not-logged-in error the token refresh is started and the same page is
                    // requested again after 2 s.
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, errMsg));
                }
                // Runs for every failure, including those that retry, so the loading dialog and
                // pull indicators are stopped.
                notifyRefreshComplete(false);
            }
        });
        // The extension filter is sent only for the document category.
        if (mFileType.equals(OneOSFileType.DOC)) {
            api.setDocumentType(docFileType);
        }
        if (mUserSettings != null) {
            // Order comes from the stored settings on each request, so a sort chosen in the popup
            // takes effect on the next fetch.
            mOrderType = FileOrderType.getType(mUserSettings
                    .getFileOrderType());
        }
        api.setOrder(mOrderType.toString());
        api.list(page);
    }

    private void showSearchLayout() {
        RelativeLayout searchLayout = (RelativeLayout)
                $(R.id.layout_search);
        // The search bar is always shown. The hint is specific only for audio and documents.
        searchLayout.setVisibility(View.VISIBLE);
        ClearEditText searchEdit = (ClearEditText)
                $(R.id.search_edit);
        if (mFileType.equals(OneOSFileType.AUDIO)) {
            searchEdit.setHint(R.string.hint_search_audio);
        } else if (mFileType.equals(OneOSFileType.DOC)) {
            searchEdit.setHint(R.string.hint_search_doc);
        }

        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen receives the current category and the root path "/".
                Intent intent = new Intent(CloudDbActivity.this,
                        SearchActivity.class);
                intent.putExtra("mFileType", mFileType);
                intent.putExtra("mSearchPath", "/");
                startActivity(intent);
            }
        });
    }

    private void notifyRefreshComplete(boolean selectedEditMode) {
        // Dismissed before anything else so the dialog also closes on the no-settings early
        // return, which does not stop the pull indicators or switch the empty view.
        dismissLoading();
        if (mUserSettings == null) {
            mListAdapter.notifyDataSetChanged();
            mGridAdapter.notifyDataSetChanged();
            return;
        }
        // Re-read each time, so a view mode just saved by the sort popup decides which adapter is
        // redrawn.
        isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
        if (isListShown) {
            mListAdapter.notifyDataSetChanged();
        } else {
            mGridAdapter.notifyDataSetChanged();
        }
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        // Shows or hides both the title's selection view and the manage panel, based on the mode
        // the caller passes in.
        showSelectAndOperatePanel(selectedEditMode);
        // An empty result swaps the pull-to-refresh list for the empty layout; a non-empty one
        // swaps back.
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void autoPullToRefresh() {
        // After 350 ms it reloads page 0; both branches make the same call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isListShown) {
                    getOneOSFileList(0);
                } else {
                    getOneOSFileList(0);
                }
            }
        }, 350);
    }

    private void refreshFileList() {
        // 有选项时等待选择结束再刷新列表
        if (isListShown ? !mListAdapter.isSelectMode :
                !mGridAdapter.isSelectMode) {
            // 如果token值还未来得及刷新
            if (isNeedRefreshToken()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getOneOSFileList();
                    }
                }, 2000);
                return;
            }
            getOneOSFileList();
        }
    }

    /**
     * Used from onResume when mPage > 0. Unlike the paged version it shows no loading dialog,
     * keeps mSelectedList, leaves mPage and mPages untouched and does not wait for a pending token
     * refresh before requesting.
     */
    private void getOneOSFileList() {
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null)
            return;
        if (mUserSettings == null) {
            mUserSettings = mLoginSession.getUserSettings();
        }

        OneOSListDBAPI api = new OneOSListDBAPI(mLoginSession,
                mFileType);
        api.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String id) {

            }

            @Override
            public void onSuccess(String did, OneOSFileType fileType, int total, int pages, int current, ArrayList<OneOSFile> fileList) {
                if (current == 0) {
                    // Clears only the file list; selected items stay in mSelectedList.
                    mFileList.clear();
                }
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                }
                notifyRefreshComplete(current != 0);
            }

            @Override
            public void onFailure(String did, int errNo, String errMsg) {
                if (errNo == HttpErrorNo.ERR_CONNECT_REFUSED || errNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    new LenovoDialog.Builder(CloudDbActivity.this)
                            .title(R.string.tips)
                            .content(R.string.request_connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(LenovoDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    gotoDeviceActivity(false);
                                }
                            }).show();
                } else if (errNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Like the paged version, retries every 2 s for as long as this error
                            // keeps coming back or until the screen is destroyed.
                            getOneOSFileList();
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, errMsg));
                }
                notifyRefreshComplete(false);
            }
        });
        if (mFileType.equals(OneOSFileType.DOC)) {
            api.setDocumentType(docFileType);
        }
        if (mUserSettings != null) {
            mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        }
        api.setOrder(mOrderType.toString());
        // Sends 0 and the current mPage to the list call, instead of the single page number used
        // by the paged loader.
        api.list(0, mPage);
    }

    private void initDocTypeView() {
        RelativeLayout docType = (RelativeLayout)
                $(R.id.layout_doc_type);
        // Each tab uses this activity as its click listener, so taps go to onClick above.
        mTypeAllBtn = (Button)
                $(R.id.tab_file_all, this);
        mTypeDocBtn = (Button)
                $(R.id.tab_file_doc, this);
        mTypeXlsBtn = (Button)
                $(R.id.tab_file_xls, this);
        mTypePptBtn = (Button)
                $(R.id.tab_file_ppt, this);
        mTypePdfBtn = (Button)
                $(R.id.tab_file_pdf, this);

        // "All" is highlighted at start even though docFileType is still empty.
        initTabView(mTypeAllBtn);
        // The tab row is shown only for the document category.
        if (mFileType.equals(OneOSFileType.DOC)) {
            docType.setVisibility(View.VISIBLE);
        } else {
            docType.setVisibility(View.GONE);
        }
    }

    private void initTabView(Button btn) {
        // Clears all five tabs first so exactly one tab stays highlighted.
        mTypeAllBtn.setSelected(false);
        mTypeDocBtn.setSelected(false);
        mTypeXlsBtn.setSelected(false);
        mTypePptBtn.setSelected(false);
        mTypePdfBtn.setSelected(false);

        btn.setSelected(true);
    }

    /**
     * 排序方式弹窗
     */
    private void showOrderPopView(View view) {

        //获取排序状态
        if (mUserSettings.getFileOrderType() == 0 || mUserSettings.getFileOrderType() == 1) {
            //姓名排序
            selectedSortId = 1;
        } else if (mUserSettings.getFileOrderType() == 4 || mUserSettings.getFileOrderType() == 5) {
            //大小排序
            selectedSortId = 2;
        } else if (mUserSettings.getFileOrderType() == 2 || mUserSettings.getFileOrderType() == 3) {
            //时间排序
            selectedSortId = 3;
        }
        //显示状态
        selectedFileShow = mUserSettings.getFileViewerType();

        // mUserSettings must be non-null here. The order codes map to groups as 0 or 1 to name
        // (1), 4 or 5 to size (2) and 2 or 3 to time (3); any other code keeps the previous
        // selectedSortId.
        List<MenuItem> menuItems = new ArrayList<MenuItem>();

        //判断是否有选中状态，没有选中状态的就不显示倒三角形按钮
        if (this.selectedSortId == 1) { // 姓名排序
            // Item ids 1 to 5 are what the click listener below switches on. The active choice
            // gets the selected icon and the main colour.
            menuItems.add(new MenuItem(R.drawable.icon_sort_name_s, 1, getString(R.string.title_cmd_name_sort), getResources().getColor(R.color.main_color), true, false));
        } else {
            menuItems.add(new MenuItem(R.drawable.icon_sort_name, 1, getString(R.string.title_cmd_name_sort), getResources().getColor(R.color.text_main_color), false, false));
        }

        if (this.selectedSortId == 2) { //大小排序
            menuItems.add(new MenuItem(R.drawable.icon_sort_space_s, 2, getString(R.string.title_cmd_space_sort), getResources().getColor(R.color.main_color), true, false));
        } else {
            menuItems.add(new MenuItem(R.drawable.icon_sort_space, 2, getString(R.string.title_cmd_space_sort), getResources().getColor(R.color.text_main_color), false, false));
        }

        if (this.selectedSortId == 3) { //时间排序
            menuItems.add(new MenuItem(R.drawable.icon_sort_time_s, 3, getString(R.string.title_cmd_time_sort), getResources().getColor(R.color.main_color), true, true));
        } else {
            menuItems.add(new MenuItem(R.drawable.icon_sort_time, 3, getString(R.string.title_cmd_time_sort), getResources().getColor(R.color.text_main_color), false, true));
        }

        // Viewer type 0 highlights the list item (id 4) and 1 the grid item (id 5).
        if (this.selectedFileShow == 0) { //列表视图
            menuItems.add(new MenuItem(R.drawable.icon_files_list_s, 4, getString(R.string.file_view_list), getResources().getColor(R.color.main_color), true, false));
        } else {
            menuItems.add(new MenuItem(R.drawable.icon_files_list, 4, getString(R.string.file_view_list), getResources().getColor(R.color.text_main_color), false, false));
        }

        if (this.selectedFileShow == 1) { //缩略图
            menuItems.add(new MenuItem(R.drawable.icon_files_grid_s, 5, getString(R.string.file_view_grid), getResources().getColor(R.color.main_color), true, false));
        } else {
            menuItems.add(new MenuItem(R.drawable.icon_files_grid, 5, getString(R.string.file_view_grid), getResources().getColor(R.color.text_main_color), false, false));
        }

        DropPopMenu dropPopMenu = new DropPopMenu(this);
        // The ARGB value gives the indicator triangle a nearly transparent black.
        dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
        dropPopMenu.setBackgroundResource(R.drawable.bg_drop_pop_menu_white_shap);
        dropPopMenu.setItemTextColor(Color.BLACK);
        dropPopMenu.setIsShowIcon(true);    //是否显示图片
        dropPopMenu.setIsShowConfirm(true);
        // The popup receives the current order, presumably so it can mark its direction.
        dropPopMenu.setmOrderType(mOrderType);

        dropPopMenu.setOnItemClickListener(new DropPopMenu.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MenuItem item) {
                // A sort item toggles direction only if its own order is active in ascending form.
                // For example, TIME_ASC becomes TIME_DESC, while TIME_DESC or any name or size
                // order becomes TIME_ASC.
                FileOrderType ob = null;
                if (item.getItemId() == 1) {
                    isClickOrder = true;
                    selectedSortId = 1;
                    ob = mOrderType == FileOrderType.NAME_ASC ? FileOrderType.NAME_DESC : FileOrderType.NAME_ASC;
                } else if (item.getItemId() == 2) {
                    isClickOrder = true;
                    selectedSortId = 2;
                    ob = mOrderType == FileOrderType.SIZE_ASC ? FileOrderType.SIZE_DESC : FileOrderType.SIZE_ASC;
                } else if (item.getItemId() == 3) {
                    isClickOrder = true;
                    selectedSortId = 3;
                    ob = mOrderType == FileOrderType.TIME_ASC ? FileOrderType.TIME_DESC : FileOrderType.TIME_ASC;
                } else if (item.getItemId() == 4) {
                    isClickOrder = false;
                    selectedFileShow = 0;
                } else if (item.getItemId() == 5) {
                    isClickOrder = false;
                    selectedFileShow = 1;
                }

                if (isClickOrder) { //如果是点击的排序
                    mOrderType = ob;
                    // The new order is stored in the in-memory session and in the settings table,
                    // then page 0 is reloaded so onSuccess replaces the list.
                    mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mOrderType));
                    LoginManage.getInstance().getLoginSession().setUserSettings(mUserSettings);
                    UserSettingDao.update(mUserSettings);
                    getOneOSFileList(0);
                } else { //如果是点击的视图模式 列表还是缩略图
                    // The view mode is persisted in the same way. switchViewer gets true for 0,
                    // and notifyRefreshComplete then re-reads isListShown from the updated
                    // settings.
                    mUserSettings.setFileViewerType(selectedFileShow);
                    LoginManage.getInstance().getLoginSession().setUserSettings(mUserSettings);
                    UserSettingDao.update(mUserSettings);
                    switchViewer(selectedFileShow == 0 ? true : false);  // 0 为列表 , 1为缩略图
                    notifyRefreshComplete(false);
                }
            }
        });

        dropPopMenu.setMenuList(menuItems);
        dropPopMenu.show(view);
        //设置背景透明度
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Keeps the window at full opacity while the popup is shown.
        params.alpha = 1f;
        getWindow().setAttributes(params);
    }

    /**
     * Loops until stopThread, sending MSG_REFRESH_UI to handler and then sleeping 2 s. While
     * paused it waits on its own monitor until resumeThread calls notify(). Exceptions, including
     * interrupts, are caught and the loop checks stop again.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The thread touches no views; handler does the badge work on the thread its
                    // looper belongs to.
                    Message msgMessage = new Message();
                    msgMessage.what = MSG_REFRESH_UI;
                    handler.sendMessage(msgMessage);
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                // Wakes the run loop if it is blocked in wait() while paused.
                this.notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // The interrupt breaks a sleep or wait, so the loop sees stop without waiting out the
            // 2 s.
            this.interrupt();
        }
    }

    private UIThread mThread = null;

    private void startRefreshUIThread() {
        // A new thread is started only if none exists or the old one has ended.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            // Cleared so the next onResume builds and starts a new thread.
            mThread = null;
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns early without touching the badge when the service or its upload list is missing.
     * Otherwise the badge shows uploads plus downloads plus the other-task count last stored by
     * getOtherTaskList's listener.
     */
    private synchronized void refreshTransferList() {

        OneSpaceService service = MyApplication.getService();
        if (service == null) {
            return;
        }

        if (service.getUploadList() == null) {
            return;
        }

        if (Configs.TASK_COUNT_ENABLE) {
            getOtherTaskList();
        }
        downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();
        // For example, 60 uploads, 30 downloads and 15 other tasks give 105, which is shown as
        // "99+". A total of 0 hides the badge.
        int totalCount = uploadCount + downloadCount + otherTransformCount;
        if (totalCount > 0) {
            if (totalCount > 99) {
                mTransferBadgeView.setText("99" + "+");
            } else {
                mTransferBadgeView.setText(String.valueOf(totalCount));
            }
            mTransferBadgeView.setVisibility(BadgeView.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(BadgeView.GONE);
        }
    }

    /**
     * The badge is pinned to the top-right of the transfer icon and stays hidden until
     * refreshTransferList finds a non-zero total.
     */
    private void initTransViews() {
        ImageView ivView = (ImageView) $(R.id.ibtn_title_trans);
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(ivView);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private BadgeView mTransferBadgeView;

    /**
     * Writes otherTransformCount from the listener: the reported current value on success, 0 on
     * failure. With no session the previous value is kept.
     */
    private void getOtherTaskList() {
        if (mLoginSession == null)
            return;

        OneOSTaskListAPI api = new OneOSTaskListAPI(mLoginSession);
        api.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String id) {

            }

            @Override
            public void onSuccess(String did, int current, List<OtherTransferElement> taskList) {
                otherTransformCount = current;
            }

            @Override
            public void onFailure(String did, int errNo, String errMsg) {
                otherTransformCount = 0;
            }
        });
        api.getCount(2);
    }

    private FileManagePanel.OnFileManageListener mFileManageListener =
            new FileManagePanel.OnFileManageListener() {
                @Override
                public void onClick(View v, ArrayList<?> selectedList,
                                    final FileManageAction action) {
                    // Every action needs a selection; an empty one only shows a tip.
                    if (EmptyUtils.isEmpty(selectedList)) {
                        ToastHelper.showToast(R.string.tip_select_file);
                    } else {
                        // Built on every call, but used only for the actions other than MORE and
                        // BACK.
                        final OneOSFileManage fileManage = new OneOSFileManage(
                                CloudDbActivity.this, mLoginSession,
                                mTitleLayout,
                                new OneOSFileManage.OnManageCallback() {
                                    @Override
                                    public void onComplete(boolean isSuccess, String path) {
                                        // 文件属性不需要刷新列表
                                        if (!action.equals(FileManageAction.ATTR)) {
                                            // After any action except ATTR, the list reloads from
                                            // page 0 after 350 ms.
                                            autoPullToRefresh();
                                        }
                                    }
                                });

                        // MORE and BACK only redraw the panel's items (reset or not); they do not
                        // act on the files.
                        if (action.equals(FileManageAction.MORE)) {  //点击更多
                            updateSelectAndManagePanel(true);
                        } else if (action.equals(FileManageAction.BACK)) {
                            updateSelectAndManagePanel(false);
                        } else {
                            // The cast relies on the panel returning OneOSFile items, as it was
                            // given mSelectedList in updateManageBar.
                            fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectedList);
                        }
                    }
                }

                @Override
                public void onDismiss() {
                }
            };

    private void showNewFolder() {
        // Takes the current session directly rather than mLoginSession.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        final OneOSFileManage fileManage = new OneOSFileManage(
                CloudDbActivity.this, loginSession,
                mTitleLayout,
                new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isSuccess, String path) {

                    }
                });
        // Creates a folder under the root "/". The completion callback is empty, so the list is
        // not reloaded afterwards.
        fileManage.manage(FileManageAction.MKDIR, "/", true);
    }
}
