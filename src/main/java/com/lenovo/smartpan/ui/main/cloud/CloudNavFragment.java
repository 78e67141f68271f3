/*
 * Shows cloud files inside a child fragment container, swapping between a directory-browsing
 * fragment and a database-backed fragment depending on the selected file type. onCreateView
 * inflates the layout, finds the top select panel and the bottom manage panel, and then rebuilds
 * the child fragments. That rebuild removes any existing children, creates fresh instances and
 * shows the one matching curFileType. Back presses and network changes go to whichever child is
 * current. The select and manage bar overrides drive the two panels.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.SearchPanel;

import java.util.ArrayList;

public class CloudNavFragment extends BaseNavFileFragment<OneOSFileType, OneOSFile> {
    private static final String TAG = CloudNavFragment.class.getSimpleName();
    /**
     * Child currently on screen; null until the first changeFragmentByType, in which case back
     * presses and network changes are not forwarded.
     */
    private BaseCloudFragment mCurFragment;
    private CloudDirFragment mDirFragment;
    private CloudDbFragment mDbFragment;
    public String mRootPath;
    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;
    public OneOSFileType curFileType;
    public String path;
    /**
     * The four storage types (PRIVATE, PUBLIC, USB, RECYCLE) share the directory fragment with a
     * fixed root path, for example RECYCLE gives "/.recycle/"; every other type uses the database
     * fragment with a null path. The outgoing child gets onPause called directly because hide()
     * alone does not pause it.
     */
    private void changeFragmentByType(OneOSFileType fileType) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mCurFragment != null) {
            mCurFragment.onPause();
            transaction.hide(mCurFragment);
        }

        // Reset so the database branch passes a null path instead of the previous type's root.
        path = null;
        if (fileType == OneOSFileType.PRIVATE) {
            mCurFragment = mDirFragment;
            path = "/";
        } else if (fileType == OneOSFileType.PUBLIC) {
            mCurFragment = mDirFragment;
            path = "public/";
        } else if (fileType == OneOSFileType.USB) {
            mCurFragment = mDirFragment;
            path = "/sata/usbdisk/";
        } else if (fileType == OneOSFileType.RECYCLE) {
            mCurFragment = mDirFragment;
            path = "/.recycle/";
        } else {
            mCurFragment = mDbFragment;
        }

        // Set before the transaction commits so the child already knows its type and path when it
        // is first attached.
        mCurFragment.setFileType(fileType, path);

        if (!mCurFragment.isAdded()) {
            transaction.add(R.id.fragment_content, mCurFragment);
        } else {
            // An already-added child is reused, so its path is re-pointed and onResume is called
            // by hand to reload it for the new type.
            mCurFragment.curPath = path;
            mCurFragment.onResume();
        }
        transaction.show(mCurFragment);
        // Commits even after the host's state has been saved; in that case the switch may not
        // survive a restore.
        transaction.commitAllowingStateLoss();
    }

    private void initFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Removes children left from an earlier view, such as ones restored by the fragment
        // manager, so the fresh instances below do not stack on top of them in the container.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
        // Cleared so changeFragmentByType does not try to hide or pause a fragment that was just
        // removed.
        mCurFragment = null;
        mDirFragment = new CloudDirFragment();
        mDbFragment = new CloudDbFragment();
        // curFileType must be set before the view is created; a null value matches none of the
        // storage branches and so shows the database fragment.
        changeFragmentByType(curFileType);
    }

    private void initView(View view) {
        mSelectPanel = (FileSelectPanel) view.findViewById(R.id.layout_select_top_panel);
        mManagePanel = (FileManagePanel) view.findViewById(R.id.layout_operate_bottom_panel);
    }

    @Override
    public void addSearchListener(SearchPanel.OnSearchActionListener listener) {
    }

    @Override
    public boolean onBackPressed() {
        if (mCurFragment != null) {
            // The child's result decides whether the host still handles the back press.
            return mCurFragment.onBackPressed();

        } else {
            Log.d(TAG, "onBackPressed: cloud nav Fragment");
            return false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "On Create View");
        mMainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_nav_cloud, container, false);

        initView(view);
        initFragment();
        return view;
    }

    @Override
    public void onNetworkChanged(boolean networkEnabled, boolean networkWifiEnabled) {
        if (mCurFragment == null) {
            return;
        }

        OneOSFileBaseAdapter adapter = mCurFragment.getFileAdapter();
        // The child may not have built its adapter yet, so Wi-Fi state is applied only once one
        // exists.
        if (adapter != null) {
            adapter.setWifiAvailable(networkWifiEnabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
    }
    @Override
    public void showManageBar(boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true,true);
        }
    }

    @Override
    public void showSelectBar(boolean show) {
        if (show) {
            mSelectPanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
        }
    }

    @Override
    public void updateManageBar(OneOSFileType title, ArrayList<OneOSFile> fileList, boolean isAllSelect, FileManagePanel.OnFileManageListener listener) {
        // The listener is rebound on every update so panel actions act on the caller's current
        // file list.
        mManagePanel.setOnOperateListener(listener);
        mManagePanel.updatePanelItems(title, isAllSelect, fileList);
    }

    @Override
    public void updateSelectBar(int selectCount, int totalCount, FileSelectPanel.OnFileSelectListener listener) {
        mSelectPanel.setOnSelectListener(listener);
        mSelectPanel.updateCount(selectCount, totalCount);
    }
}
