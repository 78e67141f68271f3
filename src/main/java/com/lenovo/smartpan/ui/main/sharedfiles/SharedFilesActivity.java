package com.lenovo.smartpan.ui.main.sharedfiles;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.TabEntityTrans;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.trans.TransActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;

public class SharedFilesActivity extends BaseActivity {

    private static final String TAG = "SharedFilesActivity";

    private ArrayList<Fragment> mTabFragments = new ArrayList<>();
    /**
     * Titles for the three tabs, in the same order as the fragments added in initTabLayout.
     */
    private static final int[] TAB_ITEM_TITLE = {R.string.txt_my_shared_files,
            R.string.txt_to_me_shared_files, R.string.txt_link_shared_files};
    private static final int[] TAB_ITEM_TITLE_SAFE = {R.string.txt_my_shared_files,
            R.string.txt_to_me_shared_files};
    private CommonTabLayout mTabLayout;
    public TitleBackLayout mTitleBackLayout;
    /**
     * Index of the selected tab; starts at 0 to match the tab shown first.
     */
    private int mCurIndex = 0;
    private SelectManageTypeView mSelectMangeTypeView;

    // more按钮弹出框的item监听事件
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            gotoUploadActivity(position);
            mSelectMangeTypeView.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_files);

        LoginSession session = LoginManage.getInstance().getLoginSession();
        // User settings are requested only when a login session exists.
        if (session != null) {
            session.getUserSettings();
        }

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // While the title bar is in selection mode, Back leaves that mode instead of closing the
        // screen.
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        initTitleLayout();
        initTabLayout();
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.shared_files_title);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleBackLayout.setRightTxtVisible(View.GONE);

        mTitleBackLayout.setShadowRadius(0.0f);
        mTitleBackLayout.setTransBtnVisible(View.GONE);
        mTitleBackLayout.setTransButtonRes(R.drawable.nav_right_switch);
        // The transfer button starts hidden; once shown, its handler opens TransActivity.
        mTitleBackLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SharedFilesActivity.this, TransActivity.class);
                startActivity(intent);
            }
        });

        mTitleBackLayout.setUploadBtnVisible(View.GONE);
        mTitleBackLayout.setUploadButtonRes(R.drawable.icon_add);
        mTitleBackLayout.setOnUploadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built only when ClickUtils.isFastClick returns true. Each accepted
                // tap creates a new SelectManageTypeView and stores it so mOnItemClickListener can
                // dismiss it.
                if (ClickUtils.isFastClick()) {

                    mSelectMangeTypeView = new SelectManageTypeView(SharedFilesActivity.this, false);
                    mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
                    mSelectMangeTypeView.showPopupCenter(mTitleBackLayout);
                }
            }
        });

        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean select) {
                // Select-all goes to the current tab's fragment; each cast relies on the fragment
                // order Sent, Receive, Link.
                if (mCurIndex == 0) {
                    ((SentShareFileFragment) mTabFragments.get(mCurIndex)).doAll(select);
                } else if (mCurIndex == 1) {
                    ((ReceiveShareFileFragment) mTabFragments.get(mCurIndex)).doAll(select);
                } else if (mCurIndex == 2) {
                    ((LinkShareFragment) mTabFragments.get(mCurIndex)).doAll(select);
                }

            }

            @Override
            public void onDismiss() {
                // Leaving selection clears every selection in the current fragment and hides its
                // selection UI.
                if (mCurIndex == 0) {
                    SentShareFileFragment fragment = ((SentShareFileFragment) mTabFragments.get(mCurIndex));
                    fragment.doAll(false);
                    fragment.showSelectedView(false);
                } else if (mCurIndex == 1) {
                    ReceiveShareFileFragment fragment = ((ReceiveShareFileFragment) mTabFragments.get(mCurIndex));
                    fragment.doAll(false);
                    fragment.showSelectedView(false);
                } else if (mCurIndex == 2) {
                    LinkShareFragment fragment = ((LinkShareFragment) mTabFragments.get(mCurIndex));
                    fragment.doAll(false);
                    fragment.showSelectedView(false);
                }
            }
        });
    }

    private void initTabLayout() {
        final ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();

        // Without a login session, no tabs or fragments are created.
        if (LoginManage.getInstance().getLoginSession() == null) return;
        for (int title : TAB_ITEM_TITLE) {
            mTabEntities.add(new TabEntityTrans(getString(title)));
        }
        mTabFragments.add(new SentShareFileFragment());
        mTabFragments.add(new ReceiveShareFileFragment());
        mTabFragments.add(new LinkShareFragment());

        mTabLayout = findViewById(R.id.tab_layout);
        // The tab layout handles switching fragments inside frame_layout_share_files.
        mTabLayout.setTabData(mTabEntities, this, R.id.frame_layout_share_files, mTabFragments);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(final int position) {
                // Switching tabs first exits selection mode. It then calls onResume on the new
                // fragment and onPause on every other one by hand, so only the visible list acts
                // as active.
                mTitleBackLayout.showSelectedView(false, true);
                mTabFragments.get(position).onResume();
                int size = mTabFragments.size();
                mCurIndex = position;
                for (int i = 0; i < mTabFragments.size(); i++) {
                    if (i != position) {
                        mTabFragments.get(i).onPause();
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });

    }


    private void gotoUploadActivity(int which) {
        LocalFileType type = LocalFileType.PRIVATE;

        // Positions 0 to 4 pick a local file type for an upload into the root folder, while 5
        // opens the QR screen and 6 creates a folder, both returning early. Any other position
        // falls back to PRIVATE.
        switch (which) {
            case 0:
                type = LocalFileType.PICTURE;
                break;
            case 1:
                type = LocalFileType.VIDEO;
                break;
            case 2:
                type = LocalFileType.DOC;
                break;
            case 3:
                type = LocalFileType.AUDIO;
                break;
            case 4:
                type = LocalFileType.PRIVATE;
                break;
            case 5:
                gotoQrActivity();
                return;
            case 6:
                showNewFolder();
                return;
        }
        gotoUploadActivity(type, "/");
    }

    private void showNewFolder() {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        OneOSFileManage fileManage = new OneOSFileManage(SharedFilesActivity.this,
                session, mTitleBackLayout,
                new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean result, String errorInfo) {
                    }
                });
        // Starts a mkdir at the root path; the completion callback ignores the result.
        fileManage.manage(FileManageAction.MKDIR, "/", true);
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    /**
     * Enables or disables taps on the tab bar.
     */
    public void updateTab(boolean enable) {
        mTabLayout.setClickable(enable);
    }
}
