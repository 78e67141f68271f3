/*
 * Hosts the upload screen: a title bar, a select panel, a manage panel and an upload button sit
 * above a child container that shows one of three local-file child fragments, chosen by file type.
 * The children report selection changes back through updateSelectBar and updateManageBar, which
 * store the count and the list that this fragment later uploads. onCreateView runs initView before
 * initFragment because updateBtn, changeFragmentByType and changeDirPath, all called from
 * initFragment, use views that initView sets. The target folder comes from SelectDirActivity
 * through onActivityResult and is shown on the path button. Pressing upload hands the stored list
 * and path to LocalFileManage, which finishes the activity when it completes.
 */
package com.lenovo.smartpan.ui.local;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.ui.main.cloud.BaseNavFileFragment;
import com.lenovo.smartpan.ui.main.cloud.SelectDirActivity;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.SearchPanel;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class UploadNavFragment extends BaseNavFileFragment<LocalFileType, LocalFile> implements View.OnClickListener {
    private static final String TAG = UploadNavFragment.class.getSimpleName();
    /**
     * Host activity, cast in onCreateView; used to look up views and to finish the screen.
     */
    private UploadActivity mMainActivity;
    private TitleBackLayout mTitleLayout;
    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;
    private Button mUploadBtn;
    private Button mUploadPathBtn;
    private RelativeLayout mUploadLayout;

    private UploadDirFragment mDirFragment;
    private UploadDbFragment mDbFragment;
    private UploadPhotoFragment mPhotoFragment;
    /**
     * Child currently shown; null until the first changeFragmentByType call, then one of the three
     * child fields above.
     */
    private BaseLocalFragment mCurFragment;

    /**
     * Count last reported by the active child; zero disables the upload button and makes an upload
     * click show a toast instead.
     */
    private int selectedFileCount = 0;
    /**
     * Selection last reported through updateManageBar; the upload click sends this list, so it is
     * null until a child has reported.
     */
    private ArrayList<LocalFile> selectedFileList;
    /**
     * Remote target folder; starts at the root and is replaced by changeDirPath or by a
     * REQUESTCODE_SET_PATH result.
     */
    private String uploadPath = "/";
    public final int REQUESTCODE_SET_PATH = 1;

    /**
     * Creates the three children, shows the one matching the activity's fileType, then sets the
     * path from the activity's dirPath, which replaces the placeholder text set in initView.
     */
    private void initFragment() {
        mDirFragment = new UploadDirFragment();
        mDbFragment = new UploadDbFragment();
        mPhotoFragment = new UploadPhotoFragment();
        // No selection exists yet, so this leaves the upload button dimmed and disabled.
        updateBtn();
        changeFragmentByType(mMainActivity.fileType);
        changeDirPath(mMainActivity.dirPath);
    }

    private void initView(View view) {
        mTitleLayout = mMainActivity.$(view, R.id.layout_title);
        mTitleLayout.setRightTxt(R.string.cancel);
        mTitleLayout.addRightTxtClickListener(this);
        mTitleLayout.setOnClickBack(mMainActivity);
        mTitleLayout.setBackBtnVisible(false);
        mTitleLayout.setShadowRadius(0f);
        mSelectPanel = mMainActivity.$(view, R.id.layout_select_top_panel);
        mManagePanel = mMainActivity.$(view, R.id.layout_operate_bottom_panel);
        mUploadBtn = mMainActivity.$(view, R.id.btn_upload);
        mUploadBtn.setOnClickListener(this);
        mUploadPathBtn = mMainActivity.$(view, R.id.btn_upload_path);
        mUploadPathBtn.setText(getResources().getString(R.string.btn_my_oneos));
        mUploadPathBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker receives the current path; its answer comes back to onActivityResult
                // under REQUESTCODE_SET_PATH.
                Intent intent = new Intent(mMainActivity,SelectDirActivity.class);
                intent.putExtra("action", FileManageAction.UPLOAD);
                intent.putExtra("curpath",uploadPath);
                startActivityForResult(intent, REQUESTCODE_SET_PATH);
            }
        });
        mUploadLayout = mMainActivity.$(view, R.id.layout_upload_btn);
        mUploadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the button's look and state in step with selectedFileCount: 0 gives 60% opacity and
     * disabled, any other count gives full opacity and enabled.
     */
    private void updateBtn(){
        if(selectedFileCount == 0){
            mUploadBtn.setAlpha(0.6f);
            mUploadBtn.setEnabled(false);
        }else{
            mUploadBtn.setAlpha(1f);
            mUploadBtn.setEnabled(true);
        }
    }

    @Override
    public void onNetworkChanged(boolean wifiOnly, boolean connected) {

    }

    @Override
    public void showSelectBar(boolean visible) {
        if (visible) {
            mSelectPanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
            // Hiding the bar ends the selection, so the count is cleared and the button is
            // disabled even if the child does not report again.
            selectedFileCount = 0;
            updateBtn();
        }
    }

    @Override
    public void showManageBar(boolean visible) {
        // The visible flag is ignored and the manage panel is always hidden, so on this screen
        // only the upload button acts on the selection.
        mManagePanel.hidePanel(true, true);
    }

    /**
     * Stores the path and shows it on the path button as the upload-to label followed by
     * FileUtils.formatPath of that path.
     */
    public void changeDirPath(String path){
        uploadPath = path;
        String tips = FileUtils.formatPath(path);
        Log.d(TAG, "changeDirPath: path is "+tips);
        mUploadPathBtn.setText(getResources().getString(R.string.btn_upload_to)+tips);
    }

    public void showUploadLayout(Boolean show){
        if(show){
            mUploadLayout.setVisibility(View.VISIBLE);
        }else{
            mUploadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the visible child in one transaction: the old child gets onPause and is hidden, and
     * the new one is added on first use or gets onResume if it is already added, then shown.
     * PRIVATE and DOWNLOAD share the directory child, PICTURE uses the photo child with a gallery
     * label wired to onClick, and every other type uses the database child.
     * commitAllowingStateLoss lets the switch go through even after state has been saved.
     */
    public void changeFragmentByType(LocalFileType type) {
        Log.d(TAG, "changeFragmentByType: ======================================== ");
        mTitleLayout.setTitle(LocalFileType.getTypeTitle(type));
        FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();
        if (mCurFragment != null) {
            // Calling onPause by hand makes the photo child leave multi-select before it is
            // hidden.
            mCurFragment.onPause();
            transaction.hide(mCurFragment);
        }
        if (type == LocalFileType.PRIVATE || type == LocalFileType.DOWNLOAD) {
            mCurFragment = mDirFragment;
            mCurFragment.setFileType(type, null);
        } else {
            if (type == LocalFileType.PICTURE) {
                mCurFragment = mPhotoFragment;
                mTitleLayout.setLeftTextVisible(true);
                mTitleLayout.setBackTitle(R.string.txt_gallary);
                mTitleLayout.addLeftTextOnClickListener(this);
                mTitleLayout.addBackClickListener(this);
            } else {
                mCurFragment = mDbFragment;
                mTitleLayout.setOnClickBack(mMainActivity);
                mCurFragment.setFileType(type, null);
            }
        }

        if (!mCurFragment.isAdded()) {
            transaction.add(R.id.fragment_content, mCurFragment);
        } else {
            mCurFragment.onResume();
        }

        transaction.show(mCurFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onBackPressed() {
        if (mCurFragment != null) {
            return mCurFragment.onBackPressed();
        }
        return false;
    }

    @Override
    public void addSearchListener(SearchPanel.OnSearchActionListener mSearchActionListener) {}

    @Override
    public void updateSelectBar(int totalSelectCount, int selectedFileCount, FileSelectPanel.OnFileSelectListener listener) {
        Log.d(TAG, "updateSelectBar: selectedCount = " + selectedFileCount);
        mSelectPanel.setOnSelectListener(listener);
        mSelectPanel.updateCount(totalSelectCount, selectedFileCount);
        this.selectedFileCount = selectedFileCount;
        updateBtn();
    }

    @Override
    public void updateManageBar(LocalFileType localFileType, ArrayList<LocalFile> selectedList, boolean isMangerXPlay, FileManagePanel.OnFileManageListener listener) {
        Log.d(TAG, "updateManageBar: selectedList = " + selectedList);
        this.selectedFileList = selectedList;
        mManagePanel.setOnOperateListener(listener);
        mManagePanel.updatePanelItems(localFileType, isMangerXPlay, selectedList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 123) {
            if (data == null) return;
            Bundle extras = data.getExtras();
            String mSelectedDirPath = extras.getString("coverPath");
            Log.d(TAG, "onActivityResult mSelectedDirPath  = " + mSelectedDirPath.substring(0, mSelectedDirPath.lastIndexOf("/") + 1));
            if (mCurFragment.mFileType.equals(LocalFileType.PICTURE)) {
                int index = mSelectedDirPath.lastIndexOf("/");
                mPhotoFragment.setCurDirPath(mSelectedDirPath.substring(0,index+1));
            }
        }else if (requestCode == REQUESTCODE_SET_PATH && resultCode == Activity.RESULT_OK) {
            uploadPath = data.getStringExtra("path");
            Log.d(TAG, "onActivityResult mSelectedDirPath is "+ uploadPath);
            changeDirPath(uploadPath);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.ibtn_back:
            case R.id.tv_title_right:
                mMainActivity.finish();
                break;
            case R.id.btn_upload:
                if(selectedFileCount == 0){
                    ToastHelper.showToast(getString(R.string.tip_select_file));
                }else{
                    // Uploads the stored list to uploadPath as PRIVATE local files; the callback
                    // finishes the activity whether or not the upload succeeded.
                    LocalFileManage manage = new LocalFileManage(mMainActivity, mTitleLayout, new LocalFileManage.OnManageCallback() {
                        @Override
                        public void onComplete(boolean isSuccess, String errorMessage) {
                            getActivity().finish();
                        }
                    });
                    manage.setUploadPath(uploadPath);
                    manage.manage(LocalFileType.PRIVATE, FileManageAction.UPLOAD, selectedFileList);
                }
            break;
            case R.id.txt_title_back:
                Log.d(TAG, "onClick: gallery");
                // On the photo child this shows the folder list again and hides the grid and the
                // upload bar.
                mCurFragment.setFileType(LocalFileType.PICTURE,null);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainActivity = (UploadActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_nav_upload, container, false);
        initView(rootView);
        initFragment();
        return rootView;
    }
}
