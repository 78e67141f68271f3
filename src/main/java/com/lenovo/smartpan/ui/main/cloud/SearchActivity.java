/*
 * Runs a keyword file search for the logged-in session and shows the results in a selectable list.
 * Pressing Enter in the search box stores the text as the filter and calls searchOneOsFile. That
 * call sends one OneOSSearchAPI request, and on success the response replaces mFileList, the count
 * label is updated, and notifyRefreshComplete sorts the list and leaves select mode. Pull-down and
 * pull-up both rerun the same search with the stored filter, so a filter must be entered first or
 * only a toast appears. mFileList and mSelectedList are the same list objects handed to the
 * adapter and read by the two panels, and they are only ever changed in place.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileListNewAdapter;
import com.lenovo.smartpan.model.comp.OneOSFileNameComparator;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSSearchAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.InputMethodUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.ClearEditText;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 文件搜索页面
 *
 */
public class SearchActivity extends BaseActivity {
    private static final String TAG = "SearchActivity";

    /**
     * Defaults to ALL unless the intent's "mFileType" extra overrides it. It picks the search box
     * hint, the type sent with the search, the panel items, and the type passed on when a file or
     * folder is opened.
     */
    private OneOSFileType mFileType = OneOSFileType.ALL;
    private RecyclerView mRecyclerView;
    private OneOSFileListNewAdapter mListAdapter;
    /**
     * Filled only by clear/addAll and sorted in place, never reassigned, so the adapter built in
     * initAdapter keeps working on this same object.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private LoginSession mLoginSession = null;
    private EmptyLayout mEmptyLayout;
    /**
     * Set only when Enter is pressed in the search box. Refresh, load-more and retries reuse this
     * stored text rather than reading the box again.
     */
    private String mSearchFilter = null;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private String mRootPath;
    private TextView mSearchResultTv;
    /**
     * Set to true when a file is opened or a manage action starts, and reset to false in
     * notifyRefreshComplete; nothing else here reads it.
     */
    private boolean isSelectionLastPosition = false;
    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;
    /**
     * Also handed to the adapter. It is emptied on every successful search and whenever the select
     * panels are hidden, so a selection never survives a new result list.
     */
    protected ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    //上一次进入的路径
    public String curPath = null;
    private boolean isSelectView = false;
    //进入文件夹次数
    private int intoDir = 0;
    /**
     * The server's total hit count from the last successful search. It can be larger than the
     * number of items actually in mFileList.
     */
    private int mTotal = 0;

    /**
     * Folder the search is rooted at: the "mSearchPath" extra if it is non-empty, otherwise "/".
     */
    private String mSearchPath = "/";
    /**
     * Token-refresh retries are posted here so that onDestroy can cancel them all in one call.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The session is read once here, before initAdapter, because the adapter, every search
        // request and every file operation are built from it.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        Intent intent = getIntent();
        if (null != intent) {
            // A missing or null extra leaves the default ALL in place.
            OneOSFileType type = (OneOSFileType) intent.getSerializableExtra("mFileType");
            if (null != type) {
                mFileType = type;
            }

            String searchPath = intent.getStringExtra("mSearchPath");
            if (!EmptyUtils.isEmpty(searchPath)) {
                mSearchPath = searchPath;
            }

        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops pending retry runnables so a delayed searchOneOsFile does not run against a
        // destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish, which covers both the cancel button
        // and onBackPressed, since both go through finish.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The search starts 300 ms after the pull gesture; the header is stopped later by
                // notifyRefreshComplete when the request returns.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchOneOsFile();
                    }
                }, 300);
            }
        });

        // 上拉刷新
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {

            @Override
            public void onLoad(BaseFooterView loadMoreView) {
                loadMoreView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Load-more sends the same request again with no page argument, so it
                        // refreshes the whole list. The "all loaded" toast and stopLoad run right
                        // away, without waiting for the response.
                        searchOneOsFile();
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();

                    }
                }, 300);
            }
        });

        initEmptyLayout();
        initAdapter();
        mSelectPanel = (FileSelectPanel) $(R.id.layout_select_top_panel);
        mManagePanel = (FileManagePanel) $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);
        Button backBtn = (Button) $(R.id.button_cancel);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The inherited mRootView is pointed at the back button, and that view is what
        // OneOSFileManage later receives as its root view.
        mRootView = backBtn;

        // The count label stays hidden until the first successful search, when updateSearchNav
        // makes it visible.
        mSearchResultTv = $(R.id.tv_search_count, View.GONE);
        mListAdapter.setSearchResult(true);
        showSearchLayout();
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_search_no_result);
    }

    private void initAdapter() {
        // Both shared lists are passed in here, so later in-place edits to them are what the
        // adapter renders after notifyDataSetChanged.
        mListAdapter = new OneOSFileListNewAdapter(this, mLoginSession, mFileList, mSelectedList);
        mListAdapter.setCheckAble(true);
        mRecyclerView = $(R.id.recycler_view);

        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mListAdapter);

        mListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {


                OneOSFileListNewAdapter adapter1 = mListAdapter;

                // In select mode a tap toggles the item instead of opening it.
                if (adapter1.isSelectMode) {
                    CheckBox checkBox = $(view, R.id.cb_select);
                    OneOSFile file = mFileList.get(position);
                    // The checkbox is read before it is toggled. A checked box means the item is
                    // currently selected, so the file is removed; otherwise it is added. The box
                    // is then flipped to match.
                    if (checkBox.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    checkBox.toggle();

                    adapter1.notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                } else {
                    // Outside select mode a folder opens in CloudDirActivity, and any other file
                    // is opened by FileUtils with its position and the whole result list.
                    final OneOSFile file = mFileList.get(position);
                    if (file.isDirectory()) {
                        curPath = file.getPath();
                        intoDir++;
                        gotoSearchDir(curPath);
                    } else {
                        isSelectionLastPosition = true;
                        FileUtils.openOneOSFile(mLoginSession, SearchActivity.this, position, mFileList, mFileType);
                    }
                }
            }
        });

        mListAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                OneOSFileListNewAdapter adapter1 = mListAdapter;
                // A long press on an unselected list enters select mode with the pressed item
                // already chosen. Once already in select mode, it behaves like a tap and toggles
                // the item.
                if (!adapter1.isSelectMode) {
                    setMultiModel(true, position);
                    updateSelectAndManagePanel(false);

                } else {
                    CheckBox checkBox = $(view, R.id.cb_select);
                    OneOSFile file = mFileList.get(position);
                    if (checkBox.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    checkBox.toggle();

                    adapter1.notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                }
                updateSelectAndManagePanel(false);
                return true;
            }
        });

        mListAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the item's select button is handled. It follows the same enter-or-toggle
                // logic as a long press.
                if (view.getId() == R.id.ibtn_select) {
                    OneOSFileListNewAdapter adapter1 = mListAdapter;

                    if (!adapter1.isSelectMode) {
                        setMultiModel(true, position);
                        updateSelectAndManagePanel(false);
                    } else {
                        CheckBox checkBox = $(view, R.id.cb_select);
                        OneOSFile file = mFileList.get(position);
                        if (checkBox.isChecked()) {
                            mSelectedList.remove(file);
                        } else {
                            mSelectedList.add(file);
                        }

                        checkBox.toggle();

                        adapter1.notifyDataSetChanged();
                        updateSelectAndManagePanel(false);
                    }
                }
            }
        });
    }

    /**
     * Called after every search response, whether it succeeds or fails. It stops both pull
     * indicators and always drops select mode, so any selection is discarded when results arrive.
     */
    private void notifyRefreshComplete(boolean list) {
        mListAdapter.notifyDataSetChanged();

        // Results are ordered by OneOSFileNameComparator. The final notifyDataSetChanged below
        // shows this sorted order.
        Collections.sort(mFileList, new OneOSFileNameComparator());
        if (isSelectionLastPosition) {
            isSelectionLastPosition = false;
        }

        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();

        // This hide call also clears mSelectedList before the adapter leaves select mode.
        showSelectAndOperatePanel(false);
        mListAdapter.setSelectMode(false);
        mListAdapter.notifyDataSetChanged();
    }

    private boolean setMultiModel(boolean isMultiModel, int lastPosition) {
        // Returns false and does nothing when the adapter is already in the requested mode, so
        // repeated long presses do not reset the selection.
        if (mListAdapter.isSelectMode == isMultiModel) {
            return false;
        }
        if (isMultiModel) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);

            mListAdapter.setSelectMode(true);
            // The item that triggered select mode becomes the first selection. It is added after
            // showSelectAndOperatePanel(true), which only clears the list when hiding.
            mSelectedList.add(mFileList.get(lastPosition));
            mListAdapter.notifyDataSetChanged();
        } else {

            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(false);
            mListAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Reruns the search 350 ms later on a fresh Handler. Unlike retries, this post is not on
     * mHandler, so onDestroy does not cancel it.
     */
    public void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchOneOsFile();
            }
        }, 350);
    }

    /**
     * Same as showSelectAndOperatePanel, except it also toggles the manage panel's visibility and
     * passes false instead of true as hidePanel's second argument.
     */
    public void showSelectedView(boolean show) {

        this.isSelectView = show;
        if (isSelectView) {
            mSelectPanel.showPanel(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);

        } else {
            mSelectPanel.hidePanel(true);
            mManagePanel.setVisibility(View.GONE);
            mSelectedList.clear();
            mManagePanel.hidePanel(true, false);
        }

    }

    private void showSelectAndOperatePanel(boolean show) {
        this.isSelectView = show;
        if (isSelectView) {
            mSelectPanel.showPanel(true);
            mManagePanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
            mManagePanel.hidePanel(true, true);
            mSelectedList.clear();
        }
    }

    /**
     * Refreshes both panels from the current selection. For example, with 10 results and 3 chosen,
     * the select panel is told 10 total and 3 selected. The flag only reaches updatePanelItems;
     * updateStarItems always gets false and true.
     */
    private void updateSelectAndManagePanel(boolean isStarDir) {
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mSelectPanel.setOnSelectListener(mFileSelectListener);
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        mManagePanel.updatePanelItems(mFileType, isStarDir, mSelectedList);

    }

    /**
     * Select-all and dismiss events from the top panel. Select-all is applied through the adapter,
     * and then the panel counts are recomputed.
     */
    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean selectAll) {

            mListAdapter.selectAllItem(selectAll);
            mListAdapter.notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }

        @Override
        public void onDismiss() {
            // Dismissing the top panel exits select mode; the position argument is ignored when
            // leaving.
            setMultiModel(false, 0);
        }
    };


    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View anchor, final ArrayList<?> selectList, final FileManageAction action) {
            // An empty selection shows a hint toast and starts no operation.
            if (EmptyUtils.isEmpty(selectList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            isSelectionLastPosition = true;
            OneOSFileManage oneOSFileManage = new OneOSFileManage(SearchActivity.this, mLoginSession, mRootView,
                    new OneOSFileManage.OnManageCallback() {
                        @Override
                        public void onComplete(boolean isSuccess, String path) {
                            // After any operation except ATTR, the search reruns so the list
                            // reflects the change; ATTR leaves the list as it is.
                            if (!action.equals(FileManageAction.ATTR)) {
                                autoPullToRefresh();
                            }
                        }
                    });

            // MORE and BACK only rebuild the bottom panel's items, with the flag set to true or
            // false; every other action is carried out by OneOSFileManage on the selected files.
            if (action.equals(FileManageAction.MORE)) {
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                oneOSFileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectList);
            }
        }

        @Override
        public void onDismiss() {
        }
    };





    /**
     * Every search runs through here. While the token needs refreshing, the call schedules itself
     * again after 2000 ms and returns, until the screen is destroyed. Each retry checks again, and
     * no counter is kept. The listener is built before the filter check, but with an empty filter
     * no request is sent and only a toast is shown.
     */
    private void searchOneOsFile() {
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchOneOsFile();
                }
            }, 2000);
            return;
        }

        // A new API object and listener are made on every call, including each retry.
        OneOSSearchAPI api = new OneOSSearchAPI(mLoginSession);
        api.setOnFileListListener(new OneOSSearchAPI.OnSearchFileListener() {
            @Override
            public void onStart(String path) {
                showLoading(R.string.seaching_file);
            }

            @Override
            public void onSuccess(String path, int total, int page, int pageAll, ArrayList<OneOSFile> list) {
                dismissLoading();
                mTotal = total;
                mFileList.clear();
                mSelectedList.clear();
                if (!EmptyUtils.isEmpty(list)) {
                    mFileList.addAll(list);
                }

                updateSearchNav();

                // The stored filter is split into keywords by Utils.searchKeywords and passed to
                // the adapter, which uses them when it displays the results.
                String keywords[] = Utils.searchKeywords(mSearchFilter);
                mListAdapter.setmSearchFilter(keywords);

                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String path, int errNo, String strMsg) {
                dismissLoading();
                // token expired: refresh it and retry
                if (errNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchOneOsFile();
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, strMsg));
                }
                // This runs even when a token retry has just been scheduled, so the indicators
                // stop and select mode ends before the retry fires.
                notifyRefreshComplete(true);
            }
        });

        // Nothing is sent when the filter is null or empty, and then no listener callback fires.
        if (EmptyUtils.isEmpty(mSearchFilter)) {
            ToastHelper.showToast(getResources().getString(R.string.search_please_input_content));
        } else {
            api.setPath(mSearchPath);
            api.search(mFileType, mSearchFilter);
        }
    }


    private void showSearchLayout() {
        final ClearEditText searchEdit = $(R.id.search_edit);
        // The hint follows mFileType. Any type not listed, including ALL, gets the general hint.
        if (mFileType.equals(OneOSFileType.PICTURE)) {
            searchEdit.setHint(R.string.hint_search_pic);
        } else if (mFileType.equals(OneOSFileType.VIDEO)) {
            searchEdit.setHint(R.string.hint_search_video);
        } else if (mFileType.equals(OneOSFileType.AUDIO)) {
            searchEdit.setHint(R.string.hint_search_audio);
        } else if (mFileType.equals(OneOSFileType.DOC)) {
            searchEdit.setHint(R.string.hint_search_doc);
        } else if (mFileType.equals(OneOSFileType.PRIVATE)) {
            searchEdit.setHint(R.string.hint_search_private);
        } else if (mFileType.equals(OneOSFileType.PUBLIC)) {
            searchEdit.setHint(R.string.hint_search_public);
        } else {
            searchEdit.setHint(R.string.hint_search_all);
        }

        searchEdit.requestFocus();
        // The keyboard opens after a 200 ms delay, once the box has focus.
        InputMethodUtils.showKeyboard(this, searchEdit, 200);

        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {//回车键触发搜索
                    // The text is captured only on the key-down of Enter, so a single key press
                    // triggers one search.
                    mSearchFilter = String.valueOf(searchEdit.getText());
                    InputMethodUtils.hideKeyboard(SearchActivity.this);
                    searchOneOsFile();
                }
                // Returning false lets the Enter event continue to the edit text's own handling.
                return false;
            }
        });
    }


    private void updateSearchNav() {
        mSearchResultTv.setVisibility(View.VISIBLE);
        String strResult = getResources().getString(R.string.search_result);
        // Counts above 200 are shown as "200+". For example, a total of 350 shows "200+", while 12
        // shows "12".
        String countSub = (mTotal > 200) ? "200+" : String.valueOf(mTotal);
        strResult = String.format(strResult, countSub);
        mSearchResultTv.setText(strResult);
        // The empty layout reflects the loaded list, not mTotal.
        if (mFileList.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode and clears the selection; only a second press outside
        // select mode closes the screen.
        if (mListAdapter.isSelectMode) {
            setMultiModel(false, 0);
            mSelectedList.clear();
        } else {
            finish();
        }
    }

    /**
     * The folder opens on its own screen with the current type and the folder's path; this screen
     * stays underneath it.
     */
    private void gotoSearchDir(String path) {
        Intent searchIntent = new Intent(SearchActivity.this, CloudDirActivity.class);
        searchIntent.putExtra("type", mFileType);
        searchIntent.putExtra("path", path);
        startActivity(searchIntent);
    }


}
