/*
 * Shows the file listing of a Tianyi cloud account and lets the user browse folders, select
 * entries and have the storage device fetch them into one of its own folders. The access token
 * held by LoginManage feeds getUserInfo, whose success triggers getTYFileList. Listing results
 * fill mFileList and mCanSelectList, which the adapter, the selection panel and the select helpers
 * all share. mPushList acts as the folder stack: its last entry is the folder being listed and
 * shown as the title, and back navigation pops it. An auth error on a listing opens OauthActivity,
 * and the code it returns runs getToken, updateToServer, then getUserInfo and updateDevice.
 */
package com.lenovo.smartpan.ui.main.tianyi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.TianyiFileListAdapter;
import com.lenovo.smartpan.model.baidu.AddTaskBean;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.baidu.TianyiFileInfo;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBaiduRegisterAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduTokenAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYCreateDirAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYFileListAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYGetTokenAPI;
import com.lenovo.smartpan.model.serverapi.tianyi.ServerTYUserInfoAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.baidu.UploadToBaiduActivity;
import com.lenovo.smartpan.ui.main.baidutrans.BDTransByDeviceActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.BaiduManageTypeView;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.GlideRoundTransform;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.ServerFileTreeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, pull-to-refresh and load-more listener, so the header, footer and user
 * bar all route back into the same paging and selection state.
 */
public class TianyiFileListActivity extends BaseActivity implements View.OnClickListener,
        BaseFooterView.OnLoadListener, BaseHeaderView.OnRefreshListener {

    private static final String TAG = "TianyiFileListActivity";

    private ArrayList<TianyiFileInfo> mFileList = new ArrayList<>();
    private TianyiFileListAdapter mAdapter;
    private EmptyLayout mEmptyLayout;
    private FileSelectPanel mSelectPanel;
    private boolean isSelectView = false;
    private TitleBackLayout mTitleLayout;
    private String mCurPath = "/";
    /**
     * Folder id sent to the list API while mPushList is empty, so the top level of the account is
     * listed.
     */
    private long mRootFileId = -10000;
    /**
     * Stack of opened folders, innermost last; its top supplies the id to list, the id for new
     * folders and the title.
     */
    private List<TianyiFileInfo> mPushList = new ArrayList<>();
    private TextView mUsernameTv;
    private ImageView mAvatarIv;
    private ImageView mVipTypeIv;
    private RelativeLayout mBaiduUserDetail;
    private RelativeLayout mUploadDeleteView;
    private RelativeLayout mUploadDeleteViewReplace;
    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mLoadMoreView;
    private BaiduManageTypeView mBaiduMangeTypeView;
    /**
     * Last page number a listing reported back, used as the base for the next load-more request.
     */
    private int mCurPage = 0;
    private LoginSession mLoginSession;
    /**
     * Entries currently ticked; cleared whenever the select mode is entered, left, or a new
     * listing arrives.
     */
    private ArrayList<TianyiFileInfo> mSelectedList = new ArrayList<>();
    /**
     * Entries that may be ticked: files always, folders only when enableFolder is true. The
     * select-all count and the panel total are taken from it.
     */
    private ArrayList<TianyiFileInfo> mCanSelectList = new ArrayList<>();
    private BaiduInfo mTianyiInfo;

    /**
     * Makes getUserInfo run only on the first onResume; getUserInfo itself clears it before
     * anything else, so even a missing token is not retried on later resumes.
     */
    private boolean isFirstInto = true;
    /**
     * Nothing in this class sets it true, so folders are listed but stay out of mCanSelectList and
     * are ignored by updateSelectPosition.
     */
    private boolean enableFolder = false;

    @Override
    public void onRefresh(BaseHeaderView header) {
        // The 300 ms post lets the pull animation show before page 1 is requested again.
        header.postDelayed(new Runnable() {
            @Override
            public void run() {
                getTYFileList(1);
            }
        }, 300);
    }

    @Override
    public void onLoad(BaseFooterView footer) {
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asks for the page after the last one reported; mCurPage only moves once that
                // request succeeds.
                getTYFileList(mCurPage + 1);
            }
        }, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_pan);
        // Both values are read once here; mTianyiInfo is later updated in place by updateToServer,
        // and every server call below returns early or uses it as the token source.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mTianyiInfo = LoginManage.getInstance().getBaiduInfo();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getUserInfo starts the first listing on success, so later resumes keep the listing
        // already shown.
        if (isFirstInto) {
            getUserInfo();
        }
        // Hides the loading indicator that onStart raises on every start, including returns from
        // the upload, download and transfer screens.
        dismissLoading();
    }

    @Override
    public void onBackPressed() {
        if (isSelectView) {
            showSelectedView(false);
        } else {
            // Inside a folder the back key climbs one level; only at the top level does the
            // activity close.
            if (!tryBackToParentDir()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the OauthActivity started by showAuthView and by the
        // bind-account dialog in updateToServer.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            String code = data.getStringExtra("code");
            Log.d(TAG, "onActivityResult: code received");
            if (!EmptyUtils.isEmpty(code)) {
                // An empty or missing code ends the flow here and the current token stays in use.
                getToken(code);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showLoading(R.string.loading, true);
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        mSelectPanel = $(R.id.layout_select_top_panel);
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isAll) {
                // doAll fills or clears mSelectedList; the bottom action bar is shown only while
                // everything is ticked, otherwise its replacement bar takes the space.
                doAll(isAll);
                if (isAll) {
                    mUploadDeleteView.setVisibility(View.VISIBLE);
                    mUploadDeleteViewReplace.setVisibility(View.GONE);
                } else {
                    mUploadDeleteView.setVisibility(View.GONE);
                    mUploadDeleteViewReplace.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDismiss() {
                // Leaving the select mode through the panel hides both bottom bars and unticks
                // every row.
                mUploadDeleteView.setVisibility(View.GONE);
                mUploadDeleteViewReplace.setVisibility(View.GONE);
                isSelectView = false;
                doAll(false);
            }
        });


        mBaiduUserDetail = $(R.id.baidu_user_nav, this);
        mUploadDeleteView = $(R.id.layout_bottom, View.GONE);
        mUploadDeleteViewReplace = $(R.id.layout_bottom_replace, View.GONE);

        LinearLayout uploadLl = $(R.id.layout_upload, this);
        // The upload entry starts showOneOSTreeView through onClick, which sends the ticked
        // entries to the device.
        uploadLl.setEnabled(true);

        LinearLayout deleteLl = $(R.id.layout_delete, this, View.GONE);
        deleteLl.setEnabled(true);

        mAvatarIv = $(R.id.user_avatar);
        mUsernameTv = $(R.id.user_name);
        mVipTypeIv = $(R.id.user_vip);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);

        mLoadMoreView = $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);

        mBaiduMangeTypeView = $(R.id.type_view);
        // Cloud type 1 is the same value passed as "cloudType" to the upload, download and
        // transfer screens and to the device APIs below.
        mBaiduMangeTypeView.setCloudType(1);
        mBaiduMangeTypeView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Index 0 opens UploadToBaiduActivity, 1 opens DownloadToDeviceActivity, 2 asks for a
            // new folder name; the type menu is dismissed after any of them.
            if (i == 0) { //  上传到云盘
                Intent intent = new Intent(TianyiFileListActivity.this, UploadToBaiduActivity.class);
                intent.putExtra("enableFolder", false);
                intent.putExtra("cloudType", 1);
                startActivity(intent);
            } else if (1 == i) { // 下载到设备
                Intent intent = new Intent(TianyiFileListActivity.this, DownloadToDeviceActivity.class);
                intent.putExtra("cloudType", 1);
                intent.putExtra("enableFolder", false);
                startActivity(intent);
            } else if (2 == i) {
                new LenovoDialog.Builder(TianyiFileListActivity.this)
                        .title(R.string.tip_new_folder)
                        .positive(R.string.confirm)
                        .negative(R.string.cancel)
                        .onNegative(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .input(TianyiFileListActivity.this.getResources().getString(R.string.hint_new_folder),
                                "", false, new LenovoDialog.InputCallback() {
                                    @Override
                                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                        String name = input.toString();
                                        // replaceFirst takes a regex, so "." matches the first
                                        // character, which here is the leading dot; only one is
                                        // removed, so "..a" becomes ".a".
                                        if (name.startsWith(".")) {
                                            name = name.replaceFirst(".", "");
                                        }
                                        // The folder is created inside the folder on top of
                                        // mPushList; a success toast and a pull refresh follow in
                                        // createFolder.
                                        createFolder(name);
                                        dialog.dismiss();
                                    }
                                }).show();
            }
            mBaiduMangeTypeView.dismiss();
        });
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.item_tool_tianyi);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed: climb one folder, or finish when already at the top
                // level.
                if (!tryBackToParentDir()) {
                    finish();
                }
            }
        });
        mTitleLayout.setRightTxtVisible(View.GONE);

        mTitleLayout.setUploadBtnVisible(View.VISIBLE);
        mTitleLayout.setUploadButtonRes(R.drawable.icon_add);

        mTitleLayout.setOnUploadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the menu whose index handling is set up in initViews.
                mBaiduMangeTypeView.showTypeView();
            }
        });

        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setTransButtonRes(R.drawable.nav_right_switch);

        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transfer list screen is opened for cloud type 1 so it shows this cloud's
                // tasks.
                Intent intent = new Intent(TianyiFileListActivity.this,
                        BDTransByDeviceActivity.class);
                intent.putExtra("cloudType", 1);
                startActivity(intent);
            }
        });
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
    }

    private void initAdapter() {
        mAdapter = new TianyiFileListAdapter(TianyiFileListActivity.this, mFileList);
        // The adapter is told folders are not selectable, matching enableFolder being false.
        mAdapter.setFolderAble(false);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TianyiFileInfo showDto = mAdapter.getItem(position);
                // A media type of -1 marks a folder; the same test decides the task category in
                // onPaste and the early return in updateSelectPosition.
                boolean isFolder = showDto.getMediaType() == -1;

                if (!isSelectView && isFolder) {
                    // Opening a folder pushes it and reloads page 1, which also resets mCurPage
                    // and the selection through onSuccess.
                    mPushList.add(showDto);
                    getTYFileList(1);
                } else {
                    if (isSelectView) {
                        updateSelectPosition(position);
                    }
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press always starts a fresh selection holding only the pressed row, even
                // when the select mode was already on.
                showSelectedView(true);
                doAll(false);
                updateSelectPosition(position);
                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.ibtn_select) {
                    Log.d(TAG, "onItemChildClick: ibtn selecte ......... ");
                    // The select button enters the select mode only once; after that each tap just
                    // toggles its row.
                    if (!isSelectView) {
                        showSelectedView(true);
                        doAll(false);
                    }
                    updateSelectPosition(position);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.baidu_user_nav: // 账户
                Intent accountIntent = new Intent(this, TianyiSettingActivity.class);
                startActivity(accountIntent);
                break;

            case R.id.layout_delete:
                break;

            case R.id.layout_upload:
                // The tree view lists device folders; the chosen target path then receives the
                // entries ticked in mSelectedList.
                showOneOSTreeView();
                break;

            default:
                break;
        }
    }

    private void getUserInfo() {
        isFirstInto = false;
        if (mTianyiInfo == null) {
            return;
        }
        Log.d(TAG, "getUserInfo: mTianyiInfo is " + mTianyiInfo);
        String accessToken = mTianyiInfo.getAccessToken();
        // The user info call uses only the stored access token; an expired token shows as a toast
        // here and leaves the list empty.
        ServerTYUserInfoAPI api = new ServerTYUserInfoAPI(accessToken);
        api.setOnListener(new ServerTYUserInfoAPI.OnGetUserInfoListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String userId, String phone, String username, String pictureUrl) {
                dismissLoading();

                mUsernameTv.setText(username);

                RequestOptions options = new RequestOptions();
                options = RequestOptions.bitmapTransform(new CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.ALL) // 设置磁盘缓存
                        .fitCenter()
                        .error(R.drawable.mine_head_default);
                options = options.transform(new GlideRoundTransform(TianyiFileListActivity.this, 18));


                // Avoids starting a Glide load for an activity that is going away.
                if (!TianyiFileListActivity.this.isFinishing()) {
                    Glide.with(TianyiFileListActivity.this)
                            .load(new EliCacheGlideUrl(pictureUrl))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(mAvatarIv);
                }

                // The first listing is requested only after the profile call succeeds, so a
                // failure there leaves no list and no auth dialog.
                getTYFileList(1);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(errorMsg);
            }
        });
        api.getInfo();
    }

    private void getTYFileList(int pageNo) {
        if (mTianyiInfo == null) {
            return;
        }

        String accessToken = mTianyiInfo.getAccessToken();
        ServerTYFileListAPI api = new ServerTYFileListAPI(accessToken);
        api.setOnListener(new ServerTYFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                // The blocking loading dialog is shown only when the header reports type 0; a pull
                // refresh or load-more relies on its own indicator.
                if (mRefreshHeaderView.getType() == 0) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String tag, int pageNo, ArrayList<TianyiFileInfo> dirList, ArrayList<TianyiFileInfo> filesList) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // Any selection is dropped because row positions change with the new page.
                showSelectedView(false);

                // Page 1 replaces the lists; later pages append. For example, 100 files on page 1
                // then 20 on page 2 give 120 rows.
                if (1 == pageNo) {
                    mFileList.clear();
                    mCanSelectList.clear();
                }
                if (EmptyUtils.isEmpty(filesList) && EmptyUtils.isEmpty(dirList)) {
                    // An empty later page only toasts; an empty first page shows the empty layout
                    // over the cleared list.
                    if (pageNo > 1) {
                        ToastHelper.showToast(R.string.all_loaded);
                    } else {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!EmptyUtils.isEmpty(dirList)) {
                        if (enableFolder) {
                            mCanSelectList.addAll(dirList);
                        }
                        mFileList.addAll(dirList);
                    }
                    if (!EmptyUtils.isEmpty(filesList)) {
                        mCanSelectList.addAll(filesList);
                        mFileList.addAll(filesList);
                    }

                    // The adapter is re-inited with the full list and nothing ticked, so its
                    // per-position selection state matches the new rows.
                    mAdapter.init(mFileList, false);
                    mEmptyLayout.setVisibility(View.GONE);
                }

                // Set to the page the callback reports even when that page was empty, so the next
                // load-more asks for the page after it.
                mCurPage = pageNo;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // Auth failures found by doError open the reauthorization dialog; other failures
                // end in a toast.
                doError(errorNo, errorMsg);
            }
        });

        // The title switches to the target folder before the request, so it shows the folder name
        // even if the listing then fails.
        updateTitle();
        long rootId = mRootFileId;

        if (!EmptyUtils.isEmpty(mPushList)) {
            rootId = mPushList.get(mPushList.size() - 1).getId();
        }

        // Requests up to 100 entries per page from the folder on top of mPushList, or mRootFileId
        // at the top level.
        api.list(rootId, pageNo, 100, 0);
    }

    /**
     * For 5006 and 400 the message is parsed as a JSON body, and errno -6 or 2 opens the auth
     * dialog. A message that is not JSON is shown as a toast. Outside those
     * codes, -6 or 2 opens the auth dialog directly.
     */
    private void doError(int errorNo, String errorMsg) {
        if (errorNo == HttpErrorNo.ERR_DEFAULT || errorNo == 400) {
            try {
                JSONObject jsonObject = new JSONObject(errorMsg);
                if (jsonObject.has("errno")) {
                    int errno = jsonObject.getInt("errno");
                    if (errno == -6 || errno == 2) {
                        // Other errno values in a JSON body produce no dialog and no toast.
                        showAuthView();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }

        } else if (errorNo == -6 || errorNo == 2) {
            showAuthView();
        } else {
            ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
        }
    }

    private void showAuthView() {
        new LenovoDialog.Builder(TianyiFileListActivity.this)
                .title(R.string.tips)
                .content(R.string.tip_tianyi_login_invalid)
                .neutral(R.string.baidupan_authorization_again)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(TianyiFileListActivity.this, OauthActivity.class);
                        // Request code 1 returns the authorization code to onActivityResult, which
                        // starts the token exchange.
                        startActivityForResult(intent, 1);
                    }
                }).show();
    }

    private void updateTitle() {
        // An empty stack means the top level, which keeps the tool's own title.
        if (EmptyUtils.isEmpty(mPushList)) {
            mTitleLayout.setTitle(R.string.item_tool_tianyi);
        } else {
            mTitleLayout.setTitle(mPushList.get(mPushList.size() - 1).getName());
        }
    }

    private boolean tryBackToParentDir() {
        if (!EmptyUtils.isEmpty(mPushList)) {
            // Pops the current folder so the next listing shows its parent; the reload resets
            // paging to page 1.
            mPushList.remove(mPushList.size() - 1);
            getTYFileList(1);
            return true;
        }
        return false;
    }

    private void showSelectedView(boolean isShow) {
        if (isShow) {
            // Both branches clear mSelectedList, so entering or leaving the select mode always
            // starts with nothing ticked.
            mSelectedList.clear();
            mSelectPanel.showPanel(true);
            isSelectView = true;
            mUploadDeleteView.setVisibility(View.VISIBLE);
        } else {
            mSelectedList.clear();
            mSelectPanel.hidePanel(true);
            isSelectView = false;
            mUploadDeleteView.setVisibility(View.GONE);
        }
    }

    public void doAll(boolean flag) {
        mSelectedList.clear();
        if (flag) {
            // The source list follows enableFolder: with it false, folders are not counted, so a
            // folder of 3 subfolders and 5 files reports 5 of 5 selected after select-all.
            mSelectedList.addAll(enableFolder ? mFileList : mCanSelectList);
        }
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }

        // Re-initing the adapter with the flag sets every row's ticked state at once before the
        // redraw.
        mAdapter.init(mFileList, flag);
        mAdapter.setSelectedAll(flag);
        mAdapter.notifyDataSetChanged();
    }

    private void updateSelectPosition(int position) {
        // The state is read from the adapter before toggling, so isSelected is the row's state
        // before this tap.
        boolean isSelected = mAdapter.mPositionSelectedList.get(position);
        // The row is redrawn from the adapter state, which the puts below change.
        mAdapter.notifyItemChanged(position);

        TianyiFileInfo beanSelected = mAdapter.getItem(position);
        if (-1 == beanSelected.getMediaType()) {
            // Folder taps in select mode stop here, so the counter and bottom bars stay as they
            // were.
            if (!enableFolder) {
                return;
            }
        }

        if (isSelected) {
            // Unticking any row ends the select-all state so the adapter no longer treats every
            // row as ticked.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(beanSelected);

        } else {
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(beanSelected);
        }

        // The action bar is shown only while at least one entry is ticked; otherwise the
        // replacement bar holds its place.
        if (mSelectedList.size() > 0) {
            mUploadDeleteView.setVisibility(View.VISIBLE);
            mUploadDeleteViewReplace.setVisibility(View.GONE);
        } else {
            mUploadDeleteView.setVisibility(View.GONE);
            mUploadDeleteViewReplace.setVisibility(View.VISIBLE);
        }

        // The panel total uses the same list doAll selects from, so ticking all files one by one
        // ends at a full count such as 5 of 5.
        if (enableFolder) {
            mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
        } else {
            mSelectPanel.updateCount(mCanSelectList.size(), mSelectedList.size());
        }
    }

    private void showOneOSTreeView() {
        ServerFileTreeView serverFileTreeView = new ServerFileTreeView(this, mLoginSession, true);
        serverFileTreeView.showPopupCenter(mTitleLayout);

        serverFileTreeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String tarPath) {
                Log.d(TAG, "onPaste: tarPath is " + tarPath);
                ArrayList<AddTaskBean> taskList = new ArrayList<>();
                // With nothing ticked the paste does nothing and no request is sent.
                if (!mSelectedList.isEmpty()) {
                    for (TianyiFileInfo dto : mSelectedList) {
                        long id = dto.getId();
                        String path = dto.getPath();
                        long size = dto.getSize();
                        // Category 1 marks a folder and 0 a file, using the same media type -1
                        // test as the item click.
                        int category = dto.getMediaType() == -1 ? 1 : 0;
                        // The id goes in as a string next to the path and size, one task per
                        // ticked entry.
                        AddTaskBean task = new AddTaskBean(String.valueOf(id), path, size, category);
                        task.setFileName(dto.getName());
                        taskList.add(task);
                    }

                    uploadToOneOS(taskList, tarPath);
                }
            }
        });
    }

    private void uploadToOneOS(ArrayList<AddTaskBean> taskList, String tarPath) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        // The toast case is not met from onPaste, which only calls in with a non-empty list.
        if (EmptyUtils.isEmpty(taskList)) {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
            return;
        }

        OneOSBDAddTaskAPI api = new OneOSBDAddTaskAPI(loginSession);
        api.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                // The select mode is closed on both success and failure, so the ticked entries are
                // cleared either way.
                showSelectedView(false);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                showSelectedView(false);
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        Log.d(TAG, "uploadBydevice: mUploadFileList is " + taskList.toString());
        api.setCloudType(1);
        // The device is asked to fetch every task into tarPath as a cloud type 1 download.
        api.addDownload(taskList, tarPath);
    }

    private void createFolder(String folderName) {
        String accessToken = mTianyiInfo.getAccessToken();
        // New folders go under id -9999 at the top level, while listings use mRootFileId there;
        // inside a folder both use the top of mPushList.
        long rootId = -9999;

        if (!EmptyUtils.isEmpty(mPushList)) {
            rootId = mPushList.get(mPushList.size() - 1).getId();
        }
        ServerTYCreateDirAPI api = new ServerTYCreateDirAPI(accessToken, rootId, folderName);
        api.setOnListener(new ServerTYCreateDirAPI.OnCreateListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.new_folder_success);
                // Starting the header refresh runs onRefresh, which reloads page 1 so the new
                // folder appears.
                mRefreshHeaderView.startRefresh();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        api.create();
    }

    private void getToken(String code) {
        ServerTYGetTokenAPI api = new ServerTYGetTokenAPI(code);
        api.setOnListener(new ServerTYGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String accessToken, String refreshToken, int expiresIn) {
                // The loading indicator stays up here; updateToServer shows it again and dismisses
                // it when the server call ends.
                updateToServer(accessToken, refreshToken, expiresIn);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, errorMsg));
            }
        });
        api.auth();
    }

    private void updateDevice(String token) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        OneOSBaiduRegisterAPI api = new OneOSBaiduRegisterAPI(loginSession);
        api.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String deviceId) {
                Log.d(TAG, "onSuccess: device id is " + deviceId);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, errorMsg));
            }
        });
        api.setCloudType(1);
        api.register(true, token);
    }

    private void updateToServer(String accessToken, String refreshToken, int expiresIn) {
        // The new token pair is sent to the server under the current login session and the device
        // serial number.
        ServerBaiduTokenAPI api = new ServerBaiduTokenAPI(mLoginSession.getSession(),
                mLoginSession.getDeviceInfo().getSn());
        api.setOnTokenListener(new ServerBaiduTokenAPI.OnTokenListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();

                // Only the access token is kept locally; the refresh token and lifetime go to the
                // server only.
                mTianyiInfo.setAccessToken(accessToken);
                LoginManage.getInstance().setBaiduInfo(mTianyiInfo);
                // getUserInfo reloads the profile and then the listing with the new token;
                // updateDevice then passes the same token to the device.
                getUserInfo();
                updateDevice(accessToken);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                // A bind-account error offers a fresh authorization through OauthActivity, which
                // returns to onActivityResult with request code 1; any other error ends in a
                // toast.
                if (errorNo == HttpErrorNo.ERR_ONESERVER_TIANYI_BIND_ACCOUNT) {
                    new MiDialog.Builder(TianyiFileListActivity.this)
                            .title(R.string.tips)
                            .content(R.string.tip_baidu_account_not_same)
                            .neutral(R.string.baidupan_authorization_again)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(TianyiFileListActivity.this, OauthActivity.class);
                                    startActivityForResult(intent, 1);
                                }
                            }).show();

                } else {
                    ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, errorMsg));
                }
            }
        });
        api.setCloudType(1);
        api.refresh(accessToken, refreshToken, expiresIn);
    }
}
