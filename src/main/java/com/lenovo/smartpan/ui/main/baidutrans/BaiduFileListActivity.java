/*
 * Shows one Baidu netdisk folder at a time as a paged, pull-to-refresh list, where the user can
 * open folders, create a folder, select entries and send them to a device folder as download
 * tasks. Loading starts in onResume. The user-info request runs first, and its success handler
 * asks for page 0 of the root, which fills mFileList, the list the adapter shares. mCurPath and
 * mCurPage drive refresh, load-more and back navigation. An expired token opens an OAuth screen,
 * whose code is exchanged for tokens, saved to the server and used to reload.
 */
package com.lenovo.smartpan.ui.main.baidutrans;

import android.app.Activity;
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
import com.lenovo.smartpan.model.adapter.BaiduFileListAdapter;
import com.lenovo.smartpan.model.baidu.AddTaskBean;
import com.lenovo.smartpan.model.baidu.BaiduFileInfo;
import com.lenovo.smartpan.model.baidu.BaiduInfo;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBDAddTaskAPI;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBaiduRegisterAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDCreateAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDFileListAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDGetTokenAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBDUserInfoAPI;
import com.lenovo.smartpan.model.serverapi.baidu.ServerBaiduTokenAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.baidu.BaiduPanSettingActivity;
import com.lenovo.smartpan.ui.main.baidu.DownloadToDeviceActivity;
import com.lenovo.smartpan.ui.main.baidu.OauthActivity;
import com.lenovo.smartpan.ui.main.baidu.UploadToBaiduActivity;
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

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduFileListActivity extends BaseActivity implements View.OnClickListener,
        BaseFooterView.OnLoadListener,
        BaseHeaderView.OnRefreshListener {

    private static final String TAG = "BaiduFileListActivity";
    /**
     * Authorization address passed as the "Url" extra to OauthActivity by showAuthView; it asks
     * for a code response, which comes back through onActivityResult under request code 1.
     */
    private static final String BAIDU_OAUTH_CODE_URL =
            "https://openapi.baidu.com/oauth/2.0/authorize?response_type=code&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=miandroid://baidu_netdisk&scope=netdisk&confirm_login=1&display=mobile";

    private TitleBackLayout mTitleLayout;
    private EmptyLayout mEmptyLayout;
    private BaseFooterView mLoadMoreView;
    private BaseHeaderView mRefreshHeaderView;
    private BaiduFileListAdapter mAdapter;
    /**
     * The same list object is given to the adapter, so it must be changed in place (clear/addAll)
     * and never reassigned.
     */
    private ArrayList<BaiduFileInfo> mFileList = new ArrayList<>();
    private BaiduManageTypeView mBaiduMangeTypeView;
    private FileSelectPanel mSelectPanel;
    /**
     * True while the selection panel is shown; onBackPressed and item clicks check it before doing
     * anything else.
     */
    private boolean isSelectView = false;
    /**
     * Folder of the last successful load, starting at the root. It changes only when a list
     * request succeeds or when backToParentDir sets it. After going back it can end with a
     * separator, for example "/a/".
     */
    private String mCurPath = "/";
    /**
     * Page index of the last successful load, so a failed load-more retries the same page next
     * time.
     */
    private int mCurPage = 0;
    private BaiduInfo mBaiduInfo;
    private LoginSession mLoginSession;
    private RelativeLayout mBaiduUserDetail;
    private ImageView mAvatarIv;
    private TextView mUsernameTv;
    private ImageView mVipTypeIv;
    private RelativeLayout mUploadDeleteView, mUploadDeleteViewReplace;
    /**
     * Entries picked in selection mode, kept in step with the adapter's per-position flags and
     * read by the device upload path.
     */
    private ArrayList<BaiduFileInfo> mSelectedList = new ArrayList<>();
    /**
     * Collects only non-folder entries of the loaded pages and is cleared whenever page 0 arrives.
     */
    private ArrayList<BaiduFileInfo> mCanSelectList = new ArrayList<>();
    /**
     * Makes onResume fetch user info only once. getUserInfo clears it itself, so later calls after
     * re-authorization are not gated by it.
     */
    private boolean isFirstInto = true;

    @Override
    public void onRefresh(BaseHeaderView headerView) {

        // Reloads page 0 of the current folder after a 300 ms delay posted on the header view.
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDBFileList(mCurPath, 0);
            }
        }, 300);
    }

    @Override
    public void onLoad(BaseFooterView baseFooterView) {
        // Asks for the page after the last loaded one, so if mCurPage is 2 this requests page 3 of
        // mCurPath.
        baseFooterView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDBFileList(mCurPath, mCurPage + 1);
            }
        }, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_pan);

        // Reads the device login and the Baidu account state once. The user-info and list calls
        // return early when the Baidu info is null.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume starts the user-info request, which goes on to load the root list.
        // Later resumes keep the list as it is.
        if (isFirstInto) {
            getUserInfo();
        }
        // Closes the dialog that onStart opened. If a request started above, its own start
        // callback may show the dialog again.
        dismissLoading();
    }

    @Override
    public void onBackPressed() {
        // Leaving selection mode takes priority over leaving the folder, and the back press is
        // consumed.
        if (isSelectView) {
            showSelectedView(false);
            return;
        }
        // Goes up one folder; only at the root does the activity handle back normally.
        if (!tryBackToParentDir()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the OAuth screen started by showAuthView or the rebind dialog. The
            // returned "code" extra is exchanged for tokens by getToken.
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    String tokenString = data.getStringExtra("code");
                    Log.d(TAG, "onActivityResult: code received");
                    if (!EmptyUtils.isEmpty(tokenString)) {
                        getToken(tokenString);
                    }
                }
            // Case 1 has no break and falls into this default, which only breaks.
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The loading dialog shown on every start, before onResume begins the first requests.
        showLoading(R.string.loading, true);
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
        mSelectPanel = (FileSelectPanel) $(R.id.layout_select_top_panel);
        // Select-all on the panel swaps which bottom bar is visible: the action bar when
        // everything is picked, the replacement bar when nothing is.
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isAll) {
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
                mUploadDeleteView.setVisibility(View.GONE);
                mUploadDeleteViewReplace.setVisibility(View.GONE);
                isSelectView = false;
                doAll(false);
            }
        });
        mBaiduUserDetail = (RelativeLayout) $(R.id.baidu_user_nav, this);
        // The bottom bar holds the upload action and is visible only while something is selected.
        // The replacement bar takes its place when the selection is empty.
        mUploadDeleteView = (RelativeLayout) $(R.id.layout_bottom, View.GONE);
        mUploadDeleteViewReplace = (RelativeLayout) $(R.id.layout_bottom_replace, View.GONE);
        LinearLayout linearLayout = (LinearLayout) $(R.id.layout_upload, this);
        linearLayout.setEnabled(true);
        LinearLayout delete = (LinearLayout) $(R.id.layout_delete, this, View.GONE);
        delete.setEnabled(true);
        mAvatarIv = (ImageView) $(R.id.user_avatar);
        mUsernameTv = (TextView) $(R.id.user_name);
        mVipTypeIv = (ImageView) $(R.id.user_vip);
        mRefreshHeaderView = (BaseHeaderView) $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);
        mLoadMoreView = (BaseFooterView) $(R.id.pull_load_more_footer);
        mLoadMoreView.setOnLoadListener(this);

        mBaiduMangeTypeView = (BaiduManageTypeView) $(R.id.type_view);
        // Positions in the add menu: 0 opens the upload screen, 1 opens the download screen, 2
        // asks for a new folder name. The menu is dismissed afterwards for every position.
        mBaiduMangeTypeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent intent = new Intent(BaiduFileListActivity.this, UploadToBaiduActivity.class);
                    intent.putExtra("enableFolder", true);
                    startActivity(intent);
                } else if (1 == position) {
                    Intent intent = new Intent(BaiduFileListActivity.this, DownloadToDeviceActivity.class);
                    intent.putExtra("enableFolder", true);
                    startActivity(intent);
                } else if (2 == position) {
                    new LenovoDialog.Builder(BaiduFileListActivity.this)
                            .title(R.string.tip_new_folder)
                            .positive(R.string.confirm)
                            .negative(R.string.cancel)
                            .onNegative(new LenovoDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .input(getResources().getString(R.string.hint_new_folder), "", false,
                                    new LenovoDialog.InputCallback() {
                                        @Override
                                        public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                            String name = input.toString();
                                            // replaceFirst takes a regex, so "." matches any first
                                            // character, which here is always the leading dot. For
                                            // example ".cfg" becomes "cfg", while "..x" becomes
                                            // ".x".
                                            if (name.startsWith(".")){
                                                name = name.replaceFirst(".", "");
                                            }
                                            createFolder(name);
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
                mBaiduMangeTypeView.dismiss();
            }
        });
    }

    private void initTitleLayout() {
        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.title_baidu_yun_file);
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as a hardware back press, except that it does not leave
                // selection mode first.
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
                // The title's upload button opens the add menu handled in initViews.
                mBaiduMangeTypeView.showTypeView();
            }
        });
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setTransButtonRes(R.drawable.nav_right_switch);
        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch button in the title opens the transfer screen for the device.
                Intent intent = new Intent(BaiduFileListActivity.this, BDTransByDeviceActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initEmptyLayout() {
        mEmptyLayout = (EmptyLayout) $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
    }

    private void initAdapter() {
        // The adapter keeps per-position selection flags, which updateSelectPosition reads and
        // writes.
        mAdapter = new BaiduFileListAdapter(this, mFileList);
        mAdapter.setFolderAble(true);
        RecyclerView mRecyclerView = (RecyclerView) $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                BaiduFileInfo fileInfo = mAdapter.getItem(position);
                // An entry is a folder only when getIsDir() is 1.
                boolean isFolder = fileInfo.getIsDir() == 1;
                if (!isSelectView && isFolder) {
                    String folderPath = fileInfo.getPath();
                    String folderName = fileInfo.getFilename();
                    // The title changes at once, but mCurPath changes only if the folder's list
                    // request succeeds.
                    updateTitle(folderName);
                    getDBFileList(folderPath, 0);

                } else if (isSelectView) {
                    updateSelectPosition(position);
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press starts selection mode with nothing picked and then toggles the
                // pressed entry, so it becomes the only selected item.
                showSelectedView(true);
                doAll(false);
                updateSelectPosition(position);
                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                // The item's select button enters selection mode on first use, the same way a long
                // press does, and then toggles that entry.
                if (id == R.id.ibtn_select) {
                    Log.d(TAG, "onItemChildClick: ibtn selecte ......... ");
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
            case R.id.baidu_user_nav:
                startActivity(new Intent(this, BaiduPanSettingActivity.class));
                break;
            case R.id.layout_upload:
                // Opens the device folder picker; the chosen folder receives the current selection
                // as download tasks.
                showOneOSTreeView();
                break;
            case R.id.layout_delete:
                break;
            default:
                break;
        }
    }

    private void getUserInfo() {
        // Cleared before the null check, so onResume never retries even when no Baidu info exists.
        isFirstInto = false;
        if (mBaiduInfo == null) {
            return;
        }
        String token = mBaiduInfo.getAccessToken();
        ServerBDUserInfoAPI api = new ServerBDUserInfoAPI(token);
        api.setOnListener(new ServerBDUserInfoAPI.OnGetUserInfoListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String openId, String name, String netName, String picUrl, int vipType) {
                Log.d(TAG, "onSuccess: avatar url is " + picUrl);
                //设置用户名
                mUsernameTv.setText(name);
                // 设置VIP类型
                if (vipType == 0) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip_grey);
                } else if (1 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_vip);
                } else if (2 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip);
                }
                RequestOptions requestOptions = new RequestOptions();
                RequestOptions options = requestOptions.bitmapTransform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter().error(R.drawable.mine_head_default);
                // The round-corner transform replaces the circle-crop transform set just above it
                // on the same options.
                options = options.transform(new GlideRoundTransform(BaiduFileListActivity.this, 18));
                // Skips the image load while the activity is finishing.
                if (!isFinishing()) {
                    Glide.with(BaiduFileListActivity.this).load(new EliCacheGlideUrl(picUrl))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(mAvatarIv);
                }

                // Loading of the root list is chained after a successful user-info call, both on
                // first entry and after re-authorization.
                getDBFileList(mCurPath, 0);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                doError(errorNo, errorMsg);

            }
        });
        api.getInfo();
    }

    private void getDBFileList(String path, int page) {
        if (mBaiduInfo == null) {
            return;
        }
        String token = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDFileListAPI api = new ServerBDFileListAPI(token, deviceId);
        api.setOnListener(new ServerBDFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {
                // The loading dialog appears only when the refresh header reports type 0.
                // Otherwise the pull gesture's own indicator is the only feedback.
                if (mRefreshHeaderView.getType() == 0) {
                    showLoading(R.string.loading, true);
                }
            }

            @Override
            public void onSuccess(String tag, int curPage, ArrayList<BaiduFileInfo> sub_list) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                // Every successful load leaves selection mode, so the adapter's position-based
                // flags never outlive the list they refer to.
                showSelectedView(false);
                // Page 0 replaces the list, and later pages append. For example, page 1 with 40
                // entries added to 100 gives 140 rows.
                if (curPage == 0) {
                    mFileList.clear();
                    mCanSelectList.clear();
                }
                if (EmptyUtils.isEmpty(sub_list)) {
                    // An empty later page only shows a toast and keeps the rows already loaded. An
                    // empty page 0 shows the empty layout over a cleared list.
                    if (curPage > 0) {
                        ToastHelper.showToast(R.string.all_loaded);
                    } else {
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    for (BaiduFileInfo fileInfo : sub_list) {
                        if (1 != fileInfo.getIsDir()) {
                            mCanSelectList.add(fileInfo);
                        }
                    }
                    mFileList.addAll(sub_list);
                    mAdapter.init(mFileList, false);
                    mEmptyLayout.setVisibility(View.GONE);
                }
                // Path and page are committed only here, so a failed request leaves navigation
                // state at the last folder that loaded.
                mCurPath = path;
                mCurPage = curPage;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mLoadMoreView.stopLoad();
                doError(errorNo, errorMsg);
            }
        });
        api.list(path, page, 100, 0);
    }

    private void doError(int errorNo, String errorMsg) {
        // token 失效时提示重新授权
        if (errorNo == HttpErrorNo.ERR_DEFAULT || errorNo == 400) {
            try {
                JSONObject object = new JSONObject(errorMsg);
                if (object.has("errno")) {
                    int errnoInObject = object.getInt("errno");
                    if (errnoInObject == -6 || errnoInObject == 2) {// token expired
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
            String msg = HttpErrorNo.getBaiduMsg(errorNo, errorMsg);
            ToastHelper.showToast(msg);
        }
    }

    private void showAuthView() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_baidu_login_invalid)
                .neutral(R.string.baidupan_authorization_again)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(BaiduFileListActivity.this, OauthActivity.class);
                        intent.putExtra("Url", BAIDU_OAUTH_CODE_URL);
                        // Request code 1 routes the OAuth result back to onActivityResult.
                        startActivityForResult(intent, 1);
                    }
                })
                .show();
    }

    private void updateTitle(String parentDir) {
        mTitleLayout.setTitle(parentDir);
    }

    private boolean tryBackToParentDir() {
        // Returns true when it starts loading the parent, and false at the root so the caller can
        // leave.
        if (!mCurPath.equals("/")) {
            backToParentDir(mCurPath);
            return true;
        } else {
            return false;
        }
    }

    private void backToParentDir(String path) {
        String curPath = getParentPath(path);
        Log.d(TAG, "----Parent Path: " + curPath + "------");
        mCurPath = curPath;
        String title;
        // The root shows the Baidu tool title. Otherwise the last path segment is used: "/a/"
        // splits to ["", "a"] because trailing empty strings are dropped, so the title is "a".
        if (mCurPath.equals("/")) {
            title = getResources().getString(R.string.item_tool_baidu);
        } else {
            String[] pathStr = mCurPath.split("/");
            title = pathStr[pathStr.length - 1];
        }
        mTitleLayout.setTitle(title);
        // mCurPath was already set above, so this reloads the parent even if the request fails.
        getDBFileList(mCurPath, 0);
    }

    /**
     * 得到上级目录
     */
    private String getParentPath(String path) {
        // Drops one trailing separator and then cuts after the last separator left. For example,
        // "/a/b/" becomes "/a/b" and then "/a/", and "/a" becomes "/". The result always ends with
        // a separator.
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    private void showSelectedView(boolean show) {
        if (show) {
            // Both branches empty the picked list. Callers that need a fresh state, such as the
            // long press, still reset the adapter flags through doAll.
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

    /**
     * Select-all adds every loaded entry, folders included, to mSelectedList. Either way it
     * re-inits the adapter flags and updates the panel's count, for example 3 of 3 or 0 of 3.
     */
    public void doAll(boolean isAll) {
        mSelectedList.clear();
        if (isAll) {
            for (BaiduFileInfo info : mFileList) {
                mSelectedList.add(info);
            }
        }
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());

        mAdapter.init(mFileList, isAll);
        mAdapter.setSelectedAll(isAll);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 设置当前list的选择状态
     */
    private void updateSelectPosition(int position) {
        // Reads the state before this tap and then stores its inverse, so each call toggles
        // exactly one position.
        boolean isSelected = mAdapter.mPositionSelectedList.get(position);
        mAdapter.notifyItemChanged(position);
        BaiduFileInfo checkedFile = mAdapter.getItem(position);
        if (isSelected) {//如果点击之前是已经选中了，点击后取消选中，删除选中项，更新selectedAll
            // Removing any entry means the whole list is no longer selected, so the adapter's
            // select-all flag is cleared.
            if (mAdapter.isSelectedAll()) {
                mAdapter.setSelectedAll(false);
            }
            mAdapter.mPositionSelectedList.put(position, false);
            mSelectedList.remove(checkedFile);
        } else {//如果点击之前是没有点中的，点击后将其添加到选中列表中
            mAdapter.mPositionSelectedList.put(position, true);
            mSelectedList.add(checkedFile);
        }

        // The bottom action bar shows only while at least one entry is picked.
        if (mSelectedList.size() > 0) {
            mUploadDeleteView.setVisibility(View.VISIBLE);
            mUploadDeleteViewReplace.setVisibility(View.GONE);
        } else {
            mUploadDeleteView.setVisibility(View.GONE);
            mUploadDeleteViewReplace.setVisibility(View.VISIBLE);
        }
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
    }


    private void showOneOSTreeView() {
        ServerFileTreeView treeView = new ServerFileTreeView(this, mLoginSession, true);
        treeView.showPopupCenter(mTitleLayout);
        treeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String tarPath) {
                Log.d(TAG, "onPaste: tarPath is " + tarPath);
                ArrayList<AddTaskBean> uploadFileList = new ArrayList<>();
                // Each picked entry becomes a task holding its id as a string, its path, its size
                // and its folder flag. With nothing picked, choosing a folder does nothing.
                if (!mSelectedList.isEmpty()) {
                    for (BaiduFileInfo file : mSelectedList) {
                        long fid = file.getFileId();
                        String path = file.getPath();
                        long size = file.getSize();
                        int isdir = file.getIsDir();
                        AddTaskBean task = new AddTaskBean(String.valueOf(fid), path, size, isdir);
                        uploadFileList.add(task);
                    }
                    uploadToOneOS(uploadFileList, tarPath);

                }
            }
        });
    }

    private void uploadToOneOS(ArrayList<AddTaskBean> uploadFileList, String tarPath) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Uses the current device login at call time rather than the one cached in onCreate.
        if (session == null) {
            return;
        }

        if (EmptyUtils.isEmpty(uploadFileList)) {
            ToastHelper.showToast(R.string.baidupan_upload_tips);
            return;
        }
        OneOSBDAddTaskAPI addTaskAPI = new OneOSBDAddTaskAPI(session);
        addTaskAPI.setOnListener(new OneOSBDAddTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                // Selection mode ends whether the task request succeeds or fails.
                showSelectedView(false);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                showSelectedView(false);
                String msg = HttpErrorNo.getBaiduMsg(errorNo, errorMsg);
                ToastHelper.showToast(msg);
            }
        });
        Log.d(TAG, "uploadBydevice: mUploadFileList is " + uploadFileList.toString());
        addTaskAPI.addDownload(uploadFileList, tarPath);
    }

    private void createFolder(String name) {
        if (mBaiduInfo == null) {
            return;
        }
        String token = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDCreateAPI api = new ServerBDCreateAPI(token, deviceId);
        api.setOnListener(new ServerBDCreateAPI.OnCreateListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.new_folder_success);
                // Starts the pull-to-refresh header after creation instead of inserting the new
                // folder locally.
                mRefreshHeaderView.startRefresh();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                String msg = HttpErrorNo.getBaiduMsg(errorNo, errorMsg);
                ToastHelper.showToast(msg);
            }
        });
        String path = null;
        String baseDir = "/";
        // For example, "/" plus "docs" gives "/docs", "/a/" plus "docs" gives "/a/docs", and "/a"
        // plus "docs" gives "/a/docs".
        if (mCurPath.endsWith(baseDir)) {//当前目录以 "/" 结尾（含根目录），则path是 mCurPath+folderName
            path = mCurPath + name;
        } else {
            path = mCurPath + baseDir + name;// 其他路径，存在 */folderName
        }
        api.create(path);
    }

    /**
     * First step of re-authorization. The success handler leaves the loading dialog open for
     * updateToServer, whose callbacks close it.
     */
    private void getToken(String code) {
        ServerBDGetTokenAPI api = new ServerBDGetTokenAPI(code);
        api.setOnListener(new ServerBDGetTokenAPI.OnGetTokenListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String accessToken, String refreshToken, int expiredAt) {
                updateToServer(accessToken, refreshToken, expiredAt);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                String msg = HttpErrorNo.getServerMsg(errorNo, errorMsg);
                ToastHelper.showToast(msg);
            }
        });
        api.auth();
    }

    /**
     * Registers the device with the new access token; on success the returned device id is only
     * logged.
     */
    private void updateDevice(String token) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }

        OneOSBaiduRegisterAPI registerAPI = new OneOSBaiduRegisterAPI(loginSession);
        registerAPI.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, String deviceId) {
                // On success the loading dialog is dismissed and the device id is logged.
                dismissLoading();
                Log.d(TAG, "onSuccess: device id is " + deviceId);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                dismissLoading();
                String msg = HttpErrorNo.getServerMsg(errorNo, errorMsg);
                ToastHelper.showToast(msg);
            }
        });
        registerAPI.register(true, token);
    }

    private void updateToServer(String accessToken, String refreshToken, int expiredAt) {
        // Needs mLoginSession and its device info to be present, because the session and the
        // device serial number identify where the tokens are stored.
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
                // Only the access token is saved into the shared Baidu info. Reloading user info
                // then reloads the root list with it.
                mBaiduInfo.setAccessToken(accessToken);
                LoginManage.getInstance().setBaiduInfo(mBaiduInfo);
                getUserInfo();
                updateDevice(accessToken);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {

                dismissLoading();
                // This error code gets its own dialog that offers to authorize again, while any
                // other error is shown as a toast.
                if (errorNo == HttpErrorNo.ERR_ONESERVER_BAIDU_BIND_ACCOUNT) {
                    new MiDialog.Builder(BaiduFileListActivity.this)
                            .title(R.string.tips)
                            .content(R.string.tip_baidu_account_not_same)
                            .neutral(R.string.baidupan_authorization_again)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(BaiduFileListActivity.this, OauthActivity.class);
                                    startActivityForResult(intent, 1);
                                }
                            }).show();
                } else {
                    String msg = HttpErrorNo.getServerMsg(errorNo, errorMsg);
                    ToastHelper.showToast(msg);
                }
            }
        });
        api.refresh(accessToken, refreshToken, expiredAt);
    }

}
