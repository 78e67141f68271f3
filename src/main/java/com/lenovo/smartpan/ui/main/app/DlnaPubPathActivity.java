/*
 * Lets the user choose which folders under the device's public directory are shared over DLNA, up
 * to five at a time. On resume or pull-to-refresh, dlnaConf(null) reads the device's default and
 * appended DLNA path lists. getFileTreeFromServer then lists the public folders and pre-checks
 * those whose path is already appended. Saving first asks for confirmation; saveUpdate then builds
 * a new path list from the checks and passes it to dlnaConf, whose success calls reloadDlna to
 * request a rescan before the screen closes. The adapter and the save step share mFileList and
 * mSeletedList, so the checkboxes hold the user's choice until it is sent.
 */
package com.lenovo.smartpan.ui.main.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.comp.OneOSFileNameComparator;
import com.lenovo.smartpan.model.oneos.api.app.OneOSDlnaAPI;
import com.lenovo.smartpan.model.oneos.api.app.OneOSDlnaConfAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class DlnaPubPathActivity extends BaseActivity {

    /**
     * Device paths that are not among the listed public folders. saveUpdate carries them over only
     * if the device already had them appended, since no checkbox here can add or remove them.
     */
    private static final String DOWNLOAD_PATH = "/sata/download/complete";//下载路径
    private static final String USB_PATH = "/sata/usbdisk";//USB外设路径
    private static final String TAG = "DlnaPathActivity";
    private NormalHeaderView mRefreshHeaderView;
    private RecyclerView mRecyclerView;
    private PathListAdapter mAdapter;
    /**
     * Both lists are cleared and refilled on every config reply, so they mirror the device's last
     * answer rather than the user's edits.
     */
    private ArrayList<String> mDefalutPathList = new ArrayList<>();
    private ArrayList<String> mAppendPathList = new ArrayList<>();
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Folders the user has checked. It is rebuilt on every listing, changed by the row checkboxes
     * and read by saveUpdate; new checks are capped at five by the adapter.
     */
    private ArrayList<OneOSFile> mSeletedList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_public_path);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the config and the listing each time the screen comes to the foreground, so
        // unsaved checks are discarded whenever the activity resumes.
        dlnaConf(null);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out transition applies to every way the screen closes, including the automatic
        // close after a successful save.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        TitleBackLayout mTlTititleBack = (TitleBackLayout) $(R.id.layout_title);
        mTlTititleBack.setLeftTextVisible(false);
        mTlTititleBack.setOnClickBack(this);
        mTlTititleBack.setTitle(R.string.title_dlna_public_path);
        mTlTititleBack.setRightTxtVisible(View.VISIBLE);
        mTlTititleBack.setRightTxtVisible(View.VISIBLE);
        mTlTititleBack.setRightTxt(R.string.save);
        // Nothing is sent directly from here; the save goes through a confirmation dialog first.
        mTlTititleBack.addRightTxtClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //保存
                showSureDialog();

            }
        });

        mRecyclerView = (RecyclerView) $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));

        HorizontalDividerItemDecoration horDivide = new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.line_common_weight)
                .showLastDivider()
                .build();

        mRecyclerView.addItemDecoration(horDivide);
        // The adapter is bound to mFileList itself, so the listing callback only has to refill
        // that list and notify.
        mAdapter = new PathListAdapter(this, mFileList);

        mRecyclerView.setAdapter(mAdapter);

        mRefreshHeaderView = (NormalHeaderView) $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The reload starts 300 ms after the pull; the refresh indicator is stopped later
                // by the listing callbacks or a config failure.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dlnaConf(null);
                    }
                }, 300);
            }
        });
    }

    /**
     * @param pathList 需要dlna保存的目录
     */
    private void dlnaConf(final ArrayList pathList)
    {
        // One config call serves both reading and writing. With a null list it only reads and then
        // lists the folders; with a list it sends that list through setPath and, on success,
        // triggers a rescan. Each callback branches on the captured pathList to choose its
        // follow-up. Without a login session, nothing is sent and no loading dialog appears.
        LoginSession ls = LoginManage.getInstance().getLoginSession();
        if (ls == null) {
            return;
        }

        OneOSDlnaConfAPI api = new OneOSDlnaConfAPI(ls);

        api.setListener(new OneOSDlnaConfAPI.OnConfListener() {
            @Override
            public void onStart(String tag) {
                if (pathList != null) {
                    showLoading(R.string.saving);
                } else {
                    showLoading(R.string.loading);
                }
            }

            @Override
            public void onSuccess(String tag, JSONArray array1, JSONArray array2) {
                mDefalutPathList.clear();
                mAppendPathList.clear();
                // Each entry is cast to String. An entry that raises JSONException is logged and
                // skipped, so the list can end up shorter than the array.
                for (int i = 0; i < array1.length(); i++) {
                    try {
                        String filePath = (String) array1.get(i);
                        mDefalutPathList.add(filePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < array2.length(); i++) {
                    try {
                        String filePath = (String) array2.get(i);
                        mAppendPathList.add(filePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // After a save, the rescan callbacks dismiss the loading dialog; after a read, the
                // listing callbacks do.
                if (pathList != null) {
                    reloadDlna();
                } else {
                    getFileTreeFromServer();
                }

            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // The user's checks are left untouched on failure, so a failed save can be tried
                // again.
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
            }
        });
        if (pathList != null) {
            // Only a save sets paths; without them the same conf call acts as a read.
            api.setPath(pathList);
        }
        api.conf();
    }

    /**
     * dlna扫描
     */
    private void reloadDlna() {

        LoginSession ls = LoginManage.getInstance().getLoginSession();
        if (ls == null) {
            return;
        }

        OneOSDlnaAPI api = new OneOSDlnaAPI(ls);

        api.setListener(new OneOSDlnaAPI.OnListFileListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                ToastHelper.showToast(R.string.item_tool_aria2);
                finish();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(R.string.tip_save_failed);
            }

        });
        // Asks the device to rescan once the new paths are stored. Success closes the screen,
        // while failure keeps it open with the checks intact.
        api.cmd("rescan");
    }

    /**
     * 获取文件树
     */
    private void getFileTreeFromServer() {

        LoginSession ls = LoginManage.getInstance().getLoginSession();
        if (ls == null) {
            return;
        }

        // Lists the top level of the public directory; only entries returned here get a checkbox.
        OneOSListDirAPI api = new OneOSListDirAPI(ls, "public/");

        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String tag) {


            }

            @Override
            public void onSuccess(String tag, String path, int pageIndex, int pageSize,
                                  int totalPages, ArrayList<OneOSFile> fileList) {

                mRefreshHeaderView.stopRefresh();

                dismissLoading();
                mFileList.clear();
                // The selection is cleared here and rebuilt below for every folder, from the
                // appended paths just read.
                mSeletedList.clear();

                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                }
                // Sorting by name keeps the row order the same across reloads.
                Collections.sort(mFileList, new OneOSFileNameComparator());
                // A folder is pre-checked only when its getPath() exactly equals an appended path.
                // Every match is checked even if there are more than five, because the cap applies
                // only to new checks.
                for (OneOSFile f : mFileList) {
                    if (mAppendPathList.contains(f.getPath())) {
                        mSeletedList.add(f);
                    }
                }
                mAdapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                // The error number and message are mapped to a device message for the toast.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }

        });

        api.list("dir");

    }

    private void showSureDialog() {
        new LenovoDialog.Builder(this).title(R.string.tips)
                .content(R.string.tip_sure_dlna_path)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog,
                                        DialogAction which) {
                        dialog.dismiss();
                        saveUpdate();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog,
                                        DialogAction which) {
                        dialog.dismiss();
                        // Cancelling reloads from the device, which drops every unsaved check.
                        dlnaConf(null);
                    }
                })
                .show();
    }

    private void saveUpdate() {
        // Builds the list in this order: the two fixed paths first, when already appended, then
        // folders in selection-list order. For example, if DOWNLOAD_PATH was appended and folders
        // A and B are checked, it sends [DOWNLOAD_PATH, A's path, B's path]. Any other appended
        // path that matches no listed folder is left out.
        ArrayList paths = new ArrayList<>();
        if (mAppendPathList.contains(DOWNLOAD_PATH)) {
            paths.add(DOWNLOAD_PATH);
        }
        if (mAppendPathList.contains(USB_PATH)) {
            paths.add(USB_PATH);
        }
        for (OneOSFile file : mSeletedList) {
            paths.add(file.getPath());
        }
        dlnaConf(paths);
    }

    public class PathListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {

        private Context mContext;

        public PathListAdapter(Context context, @Nullable ArrayList<OneOSFile> data) {
            super(R.layout.item_listview_dlna_path, data);
            mContext = context;
        }

        @Override
        protected void convert(final BaseViewHolder holder, OneOSFile item) {

            final OneOSFile file = item;
            final String name = file.getName();

            holder.setText(R.id.tv_path, name);

            final CheckBox checkBox = holder.getView(R.id.cb_select);
            // The old listener is detached first because rows are recycled. Restoring the check
            // state below would otherwise fire a listener left over from another file.
            checkBox.setOnCheckedChangeListener(null);

            // The check follows mSeletedList, which onSuccess fills from the device's appended
            // paths.
            holder.setChecked(R.id.cb_select, mSeletedList.contains(file));

            holder.setOnCheckedChangeListener(R.id.cb_select, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!mSeletedList.contains(file)) {
                            // New checks are capped at five; a sixth is undone at once and a toast
                            // is shown. Undoing fires this listener again with false, and since
                            // the file is not in the list, nothing is removed.
                            if (mSeletedList.size() < 5) {
                                mSeletedList.add(file);
                            } else {
                                holder.setChecked(R.id.cb_select, !isChecked);
                                ToastHelper.showToast(R.string.tip_samba_path_max);
                            }
                        }
                    } else {
                        if (mSeletedList.contains(file)) {
                            mSeletedList.remove(file);
                        }
                    }
                }
            });

            holder.setOnClickListener(R.id.layout_item, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.cb_select) {
                        return;
                    }
                    // A row tap toggles the checkbox, which goes through the listener above, so
                    // the five-folder cap still applies.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }
    }
}
