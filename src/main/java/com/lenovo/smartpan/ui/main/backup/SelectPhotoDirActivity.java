/*
 * Lets the user choose which local folders are backed up for one media kind, chosen by the integer
 * "backupType" extra (1 photo, 2 video, 3 audio, 4 documents, judging by the titles and
 * empty-state resources each value selects). On start it reads the folders already saved in
 * BackupFileDao for the current user and device into mBackupPathList. It then fills directories,
 * either from MediaStoreHelper or, for documents, from a LocalDocSortTask scan. Flipping a
 * folder's switch inserts or deletes its BackupFile row, starts or stops the matching
 * OneSpaceService backup and, on a failed database write, puts mBackupPathList back the way it
 * was. Both lists are handed to PhotoDirAdapter once and are only changed in place afterwards.
 */
package com.lenovo.smartpan.ui.main.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bosphere.filelogger.FL;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.bean.BackupFile;
import com.lenovo.smartpan.db.dao.BackupFileDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.PhotoAdapter;
import com.lenovo.smartpan.model.adapter.PhotoDirAdapter;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.phone.LocalDocSortTask;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.PhotoDirectory;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.MediaStoreHelper;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectPhotoDirActivity extends BaseActivity {

    private static final String TAG = "SelectPhotoDirActivity";

    /**
     * Handed to PhotoDirAdapter by reference, so every refresh uses clear and addAll rather than a
     * new list, and then notifies the adapter.
     */
    private List<PhotoDirectory> directories = new ArrayList<>();
    private PhotoDirAdapter mAdapter;
    private RecyclerView dirListView;
    /**
     * 1 to 4 select the media kind in every switch and if-chain below. It keeps the default 1 when
     * the extra is absent, and stays 0 if there is no intent, which matches none of the cases.
     */
    private int backupType;
    private OneSpaceService mBackupService;
    private LoginSession mLoginSession;
    /**
     * Paths of folders with an existing BackupFile row for this kind. It is shared with the
     * adapter, and the add and delete paths keep it in step with the database.
     */
    private ArrayList<String> mBackupPathList = new ArrayList<>();

    private EmptyLayout mEmptyLayout;

    /**
     * Handles a switch keyed by a full file path rather than by list position. Unlike the
     * item-child listener, it does not touch mBackupPathList itself.
     */
    private PhotoAdapter.OnPhotoClickListener mPhotoClickListener = new PhotoAdapter.OnPhotoClickListener() {
        @Override
        public void onClick(View v, String selectPath) {
            if (v.getId() == R.id.btn_state) {
                SwitchButton btnSwitch = (SwitchButton) v;
                // Strips the file name so the folder is stored: "/sdcard/DCIM/Camera/a.jpg"
                // becomes "/sdcard/DCIM/Camera". The path must contain "/", because substring(0,
                // -1) throws.
                String dirPath = selectPath.substring(0, selectPath.lastIndexOf("/"));
                Log.d(TAG, "mPhotoClickListener onClick: " + dirPath);
                if (btnSwitch.isChecked()) {
                    showLoadingUI(true);
                    addBackupFile(dirPath);
                } else if (!btnSwitch.isChecked()) {
                    showLoadingUI(false);
                    deleteBackupFile(dirPath);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_select_dir);

        // Cached for addBackupFile, whereas getPhotoDir and deleteBackupFile read the session from
        // LoginManage again on each call.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBackupService = MyApplication.getService();
        Intent intent = getIntent();
        if (intent != null) {
            backupType = intent.getIntExtra("backupType", 1);
        }
        initViews();
        // When a token refresh is pending, loading waits 2000 ms on the main looper; otherwise the
        // folders load at once.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPhotoDir();
                }
            }, 2000);
        } else {
            getPhotoDir();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        TitleBackLayout layoutTitle = (TitleBackLayout) $(R.id.layout_title);
        layoutTitle.setLeftTextVisible(false);
        layoutTitle.setOnClickBack(this);
        switch (backupType) {
            case 1:
                layoutTitle.setTitle(R.string.txt_select_photo_backup_dir);
                break;
            case 2:
                layoutTitle.setTitle(R.string.txt_select_video_backup_dir);
                break;
            case 3:
                layoutTitle.setTitle(R.string.txt_select_audio_backup_dir);
                break;
            case 4:
                layoutTitle.setTitle(R.string.txt_select_doc_backup_dir);
                break;
        }
    }

    private void initEmptyLayout() {
        // Starts hidden; getPhotoDir's callbacks show it only when the folder list comes back
        // empty.
        mEmptyLayout = (EmptyLayout) $(R.id.layout_empty, View.GONE);
        switch (backupType) {
            case 1:
                mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_pic, R.string.info_empty_pic);
                break;
            case 2:
                mEmptyLayout.setEmptyImage(R.drawable.empty_video);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_video, R.string.info_empty_video);
                break;
            case 3:
                mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_audio, R.string.info_empty_audio);
                break;
            case 4:
                mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
                mEmptyLayout.setEmptyContent(R.string.txt_empty_doc, R.string.info_empty_doc);
                break;
        }
    }

    private void initAdapter() {
        // The two shared lists and the flag true go into the adapter once, so later updates must
        // mutate these same list objects.
        mAdapter = new PhotoDirAdapter(this, directories, mBackupPathList, true);
        dirListView = (RecyclerView) $(R.id.listview_photo_dir);

        dirListView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        dirListView.setAdapter(mAdapter);

        // Per-row switch handler: it looks up the row's cover path, derives the folder, and
        // updates mBackupPathList before the database call so the adapter shows the new state at
        // once.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.btn_state) {
                    SwitchButton btnSwitch = (SwitchButton) view;
                    String selectPath = directories.get(position).getCoverPath();
                    String dirPath = selectPath.substring(0, selectPath.lastIndexOf("/"));
                    Log.d(TAG, "mPhotoClickListener onClick: " + dirPath);
                    if (btnSwitch.isChecked()) {
                        showLoadingUI(true);
                        // Added optimistically; addBackupFile removes it again if the insert
                        // returns no id.
                        mBackupPathList.add(dirPath);
                        addBackupFile(dirPath);
                    } else if (!btnSwitch.isChecked()) {
                        showLoadingUI(false);
                        // remove(Object) drops only the first equal entry, so a path listed twice
                        // would still appear once.
                        mBackupPathList.remove(dirPath);
                        deleteBackupFile(dirPath);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds mBackupPathList from scratch, then loads the folder list. Clearing first stops
     * paths from earlier loads from piling up when this runs again.
     */
    private void getPhotoDir() {
        mBackupPathList.clear();
        ArrayList dirList = new ArrayList<>();
        LoginSession loginSessionTemp = LoginManage.getInstance().getLoginSession();
        long uid = loginSessionTemp.getUserInfo().getUid().intValue();
        String sn = loginSessionTemp.getDeviceInfo().getSn();
        // Rows are filtered by user id, device serial number and kind. The kind-1 query runs first
        // and is replaced for kinds 2 to 4, so any other value falls back to kind-1 rows.
        List<BackupFile> list = BackupFileDao.all(uid, sn, 1);
        if (backupType == 2) {
            list.clear();
            list = BackupFileDao.all(uid, sn, 2);
        } else if (backupType == 3) {
            list.clear();
            list = BackupFileDao.all(uid, sn, 3);
        } else if (backupType == 4) {
            list.clear();
            list = BackupFileDao.all(uid, sn, 4);
        }
        for (BackupFile info : list) {
            mBackupPathList.add(info.getPath());
        }
        Collections.sort(dirList);
        // Documents are not read from MediaStoreHelper; the doc scan fills the list instead.
        if (backupType == 4) {
            getDocFileList();
        } else {
            Bundle bundle = new Bundle();
            // SHOW_GIF false and the kind are passed to MediaStoreHelper, which uses them to
            // choose which media it groups into folders.
            bundle.putBoolean("SHOW_GIF", false);
            bundle.putInt("backupType", backupType);
            MediaStoreHelper.getPhotoDirs(this, bundle, new MediaStoreHelper.PhotosResultCallback() {
                @Override
                public void onResultCallback(List<PhotoDirectory> dirs) {
                    // Replaces the contents in place because the adapter holds this list object.
                    directories.clear();
                    directories.addAll(dirs);
                    mAdapter.notifyDataSetChanged();
                    Log.d(TAG, "onResultCallback: dirs is " + dirs.toString());
                    // Only one of the list and the empty layout is visible at a time.
                    if (EmptyUtils.isEmpty(directories)) {
                        dirListView.setVisibility(View.GONE);
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        dirListView.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * true shows the "opening" tip and false the "closing" tip. It posts to the UI thread so it
     * can be called from any thread.
     */
    private void showLoadingUI(boolean isOpenPlugIn) {
        SelectPhotoDirActivity.this.runOnUiThread(() -> {
            if (isOpenPlugIn) {
                showLoading(R.string.tip_opening_plugin);
            } else {
                showLoading(R.string.tip_closing_plugin);
            }
        });
    }

    /**
     * Each kind follows the same steps: build a BackupFile row for the current user, device and
     * folder, insert it, and start the service backup only if the insert returned a positive id.
     * Kinds other than 1 to 4 skip all branches and only schedule the loading dismissal.
     */
    private void addBackupFile(final String selectPath) {
        boolean isError = false;
        if (backupType == 2) {

            // Arguments are a null id, the user id, device serial, folder, true, kind 2, then 2
            // and two zero counters, with the same layout as the other branches except for the
            // kind.
            BackupFile bf = new BackupFile(null, mLoginSession.getUserInfo().getUid().intValue(),
                    mLoginSession.getDeviceInfo().getSn(), selectPath, true,
                    2, 2, Long.valueOf(0), Long.valueOf(0));
            long id = BackupFileDao.insertBackupFile(bf);
            if (id > 0) {
                FL.d(TAG, "addBackupFile video success");
                // Copies the database id into the in-memory row after the insert.
                bf.setId(id);
                mBackupService.addBackupVideo(selectPath);
            } else {
                FL.d(TAG, "addBackupFile video failed path is " + selectPath);
                isError = true;
            }
        } else if (backupType == 1) {

            BackupFile bf = new BackupFile(null, mLoginSession.getUserInfo().getUid().intValue(),
                    mLoginSession.getDeviceInfo().getSn(), selectPath, true,
                    1, 2, Long.valueOf(0), Long.valueOf(0));
            long id = BackupFileDao.insertBackupFile(bf);
            if (id > 0) {
                Log.d(TAG, "addBackupFile picture success");
                bf.setId(id);
                // Only the photo service call runs on a new thread; the video, audio and document
                // calls run on the calling thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mBackupService.addBackupAlbum(selectPath);
                    }
                }).start();
            } else {
                FL.d(TAG, "addBackupFile picture failed path is " + selectPath);
                isError = true;
            }
        } else if (backupType == 3) {

            BackupFile bf = new BackupFile(null, mLoginSession.getUserInfo().getUid().intValue(),
                    mLoginSession.getDeviceInfo().getSn(), selectPath, true,
                    3, 2, Long.valueOf(0), Long.valueOf(0));
            long id = BackupFileDao.insertBackupFile(bf);
            if (id > 0) {
                Log.d(TAG, "addBackupFile audio success");
                bf.setId(id);
                mBackupService.addBackupAudio(selectPath);
            } else {
                Log.d(TAG, "addBackupFile audio failed path is " + selectPath);
                isError = true;
            }
        } else if (backupType == 4) {
            BackupFile bf = new BackupFile(null, mLoginSession.getUserInfo().getUid().intValue(),
                    mLoginSession.getDeviceInfo().getSn(), selectPath, true,
                    4, 2, Long.valueOf(0), Long.valueOf(0));
            long id = BackupFileDao.insertBackupFile(bf);
            if (id > 0) {
                Log.d(TAG, "addBackupFile doc success");
                bf.setId(id);
                mBackupService.addBackupDoc(selectPath);
            } else {
                Log.d(TAG, "addBackupFile doc failed path is " + selectPath);
                isError = true;
            }
        }
        // Rolls back the optimistic add from the list listener so the switch redraws as off.
        if (isError) {
            mBackupPathList.remove(selectPath);
            mAdapter.notifyDataSetChanged();
        }
        // Runs on success and on failure alike, so the loading dialog is always dismissed.
        refreshListDelayed();
    }

    /**
     * The mirror of addBackupFile. The DAO returns the removed row, or null when none matched.
     * That row is passed to the service to stop its backup, and the transfer history for the
     * folder, filed under the server type name for the kind, is cleared.
     */
    private void deleteBackupFile(final String selectPath) {
        boolean isError = false;

        // intValue narrows the uid before it widens back to long, so ids beyond the int range
        // would come out changed.
        long uid = LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue();
        String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();

        if (backupType == 2) {
            BackupFile bf = BackupFileDao.deleteBackupFile(uid, sn, selectPath, 2);
            if (bf != null) {
                mBackupService.stopBackupVideo(bf);
                // History is removed only after the row delete succeeds, so a failed delete leaves
                // both in place.
                TransferHistoryDao.deleteBackup(uid, sn, selectPath, OneOSFileType.getServerTypeName(OneOSFileType.VIDEO));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                isError = true;
                Log.d(TAG, "deleteBackupFile: failed");
            }
        } else if (backupType == 1) {

            BackupFile bf = BackupFileDao.deleteBackupFile(uid, sn, selectPath, 1);
            if (bf != null) {
                mBackupService.stopBackupAlbum(bf);
                TransferHistoryDao.deleteBackup(uid, sn, selectPath, OneOSFileType.getServerTypeName(OneOSFileType.PICTURE));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                isError = true;
                Log.d(TAG, "deleteBackupFile: failed");
            }
        } else if (backupType == 3) {

            BackupFile bf = BackupFileDao.deleteBackupFile(uid, sn, selectPath, 3);
            if (bf != null) {
                mBackupService.stopBackupAudio(bf);
                TransferHistoryDao.deleteBackup(uid, sn, selectPath, OneOSFileType.getServerTypeName(OneOSFileType.AUDIO));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                Log.d(TAG, "deleteBackupFile: failed");
                isError = true;
            }
        } else if (backupType == 4) {

            BackupFile bf = BackupFileDao.deleteBackupFile(uid, sn, selectPath, 4);
            if (bf != null) {
                mBackupService.stopBackupDoc(bf);
                TransferHistoryDao.deleteBackup(uid, sn, selectPath, OneOSFileType.getServerTypeName(OneOSFileType.DOC));
                Log.d(TAG, "deleteBackupFile: success");
            } else {
                isError = true;
                Log.d(TAG, "deleteBackupFile: failed");
            }
        }
        // Restores the path removed by the list listener so the switch redraws as on. If this
        // method is called on a path that was never removed, the list gains a duplicate entry.
        if (isError) {
            mBackupPathList.add(selectPath);
            mAdapter.notifyDataSetChanged();
        }
        refreshListDelayed();
    }

    /**
     * Dismisses the loading dialog 200 ms after an add or delete. The handler is bound to the
     * looper of the calling thread.
     */
    private void refreshListDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 200);
    }

    /**
     * Document folders come from a LocalDocSortTask of type DOC. onStart shows a loading dialog
     * and onComplete dismisses it before swapping in the folders.
     */
    private void getDocFileList() {
        LocalDocSortTask localSortTask = new LocalDocSortTask(this, LocalFileType.DOC, new LocalDocSortTask.onLocalSortListener() {
            @Override
            public void onStart(LocalFileType type) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onComplete(LocalFileType type, List<PhotoDirectory> localFileDirList) {
                dismissLoading();
                // Same in-place replacement and empty-state toggle as the media callback, so both
                // sources leave the screen in the same state.
                directories.clear();
                directories.addAll(localFileDirList);
                mAdapter.notifyDataSetChanged();
                if (EmptyUtils.isEmpty(directories)) {
                    dirListView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    dirListView.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                }
            }
        });
        localSortTask.execute(0);
    }
}
