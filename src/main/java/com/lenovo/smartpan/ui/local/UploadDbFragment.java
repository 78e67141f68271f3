/*
 * Lists the phone files of one LocalFileType so they can be picked for upload. getFileList runs a
 * LocalSortTask that shows a loading dialog while it works, then refills the shared mFileList and
 * the adapter's date sections; notifyRefreshComplete shows the empty layout when no files came
 * back. The first tap on a row enters multi-choose mode with that row selected, and later taps add
 * or remove rows in mSelectedList; every tap pushes the counts and the selection to the parent's
 * bars. A change of type empties the list, so the base onResume loads the new type.
 */
package com.lenovo.smartpan.ui.local;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.LocalSortTask;

import java.io.File;
import java.util.List;

/**
 * Page of the upload screen for the phone files of one type (videos, audio, documents, ...):
 * LocalSortTask collects them newest first and they are listed under date headers. Tapping a row
 * selects it; the parent's upload button sends the selection.
 */
public class UploadDbFragment extends BaseLocalFragment {
    private static final String TAG = UploadDbFragment.class.getSimpleName();

    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Kept on every tap, in either mode, as the position a later reload can return to.
            mLastClickPosition = position;
            if (!mListAdapter.isMultiChooseModel()) {
                // In normal mode a tap only enters multi-choose mode; setListMultiModel already
                // adds this row to mSelectedList, so it must not be toggled again here.
                setListMultiModel(true, position);
            } else {
                CheckBox cbSelect = mMainActivity.$(view, R.id.cb_select);
                LocalFile item = mFileList.get(position);
                // The checkbox still shows the state from before this tap: checked means the row
                // was selected, so it is removed, and the toggle then brings the box in line with
                // mSelectedList.
                if (cbSelect.isChecked()) {
                    mSelectedList.remove(item);
                } else {
                    mSelectedList.add(item);
                }
                cbSelect.toggle();
                mListAdapter.notifyDataSetChanged();
            }
            // Runs in both branches so the select bar's count and the manage bar's list follow
            // every tap.
            updateListSelectAndManagePanel();
        }
    };

    @Override
    protected void getFileList() {
        Log.d(TAG, "---------File type: " + mFileType);
        // The listener gets onStart first and onComplete after the sort; the loading dialog shown
        // in onStart is dismissed in onComplete before any check, so a dropped result still hides
        // it.
        new LocalSortTask(mMainActivity, mFileType, null, new LocalSortTask.onLocalSortListener() {
            @Override
            public void onStart(LocalFileType fileType) {
                mMainActivity.showLoading(R.string.loading, true);
            }

            @Override
            public void onComplete(LocalFileType fileType, List<LocalFile> fileList, List<String> sectionTitles) {
                mMainActivity.dismissLoading();
                // A task of a type the page no longer shows is dropped.
                if (fileType != mFileType || getView() == null) {
                    // The result is also dropped once the view is gone, because the list and empty
                    // layout it would update are no longer shown.
                    return;
                }
                // The same list object is cleared and refilled because the adapter was built over
                // mFileList and reads it directly.
                mFileList.clear();
                mFileList.addAll(fileList);
                // The section titles reach the adapter before notifyRefreshComplete redraws the
                // rows under them.
                mListAdapter.updateSections(sectionTitles.toArray(new String[sectionTitles.size()]));
                notifyRefreshComplete();
            }
        }).execute(0);
    }

    private void initEmptyLayout(View rootView) {
        mEmptyLayout = mMainActivity.$(rootView, R.id.layout_empty, View.GONE);
        // Audio and documents get a title plus an info line; video and every other type get only a
        // title.
        if (mFileType == LocalFileType.AUDIO) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_audio);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_audio, R.string.info_empty_audio);
        } else if (mFileType == LocalFileType.VIDEO) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_video);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_video);
        } else if (mFileType == LocalFileType.DOC) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_doc, R.string.info_empty_doc);
        } else {
            mEmptyLayout.setEmptyImage(R.drawable.empty_filelist);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_filelist);
        }
    }

    @Override
    public void setFileType(LocalFileType type, File dir) {
        Log.d(TAG, "========Set FileType: " + type);
        // The same type keeps its loaded files, so switching back to it needs no reload.
        if (type != mFileType) {
            // The files of the new type load at the next onResume, which the parent calls when it
            // shows this page again.
            mFileType = type;
            mFileList.clear();
            // Before onCreateView there is no empty layout or adapter yet; onCreateView's own
            // initEmptyLayout then picks up the new type.
            if (getView() != null) {
                initEmptyLayout(getView());
                // Redraws the now-empty list at once so rows of the old type do not stay on screen
                // until the reload.
                mListAdapter.notifyDataSetChanged(true);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // mListAdapter is made in onCreateView, so this needs the view to exist. Back in
        // multi-choose mode leaves it and counts as handled; otherwise the host handles back,
        // since this page has no folders to go up.
        if (mListAdapter.isMultiChooseModel()) {
            setListMultiModel(false, 0);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateListPage must run first: it sets mMainActivity, which initEmptyLayout uses to
        // find the empty layout.
        View rootView = inflateListPage(inflater, container, R.layout.fragment_nav_local_db, mFileItemClickListener);
        initEmptyLayout(rootView);
        return rootView;
    }
}
