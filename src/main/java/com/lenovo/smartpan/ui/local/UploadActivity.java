/*
 * Shows one UploadNavFragment in R.id.content after reading the fileType and dirPath intent extras
 * into public fields. onCreate sets the layout and then runs initView before initFragment, so both
 * fields are filled by the time the fragment is added.
 */
package com.lenovo.smartpan.ui.local;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;

public class UploadActivity extends BaseActivity {
    public LocalFileType fileType;
    /**
     * Stays "/" unless initView finds a dirPath extra that EmptyUtils.isEmpty does not reject.
     */
    public String dirPath = "/";
    UploadNavFragment uploadlFragment;
    private boolean isFirst = true;
    private static final String TAG = "UploadActivity";

    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // When the activity is recreated, the FragmentManager restores the fragment that was in
        // R.id.content. Reusing it here avoids adding a second copy on top of it.
        if (fm.findFragmentById(R.id.content) instanceof UploadNavFragment) {
            uploadlFragment = (UploadNavFragment) fm.findFragmentById(R.id.content);
            return;
        }
        uploadlFragment = new UploadNavFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content, uploadlFragment);
        ft.commit();
    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            // Left null when the intent carries no fileType extra.
            fileType = (LocalFileType) intent.getSerializableExtra("fileType");
            String path = intent.getStringExtra("dirPath");
            if (!EmptyUtils.isEmpty(path)) {
                dirPath = path;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        initView();
        initFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
