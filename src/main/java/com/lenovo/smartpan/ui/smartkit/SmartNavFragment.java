/*
 * Hosts the smart gallery page inside MainActivity: a title bar with a settings action and a
 * CommonTabLayout whose tabs switch fragments in R.id.frame_layout_smart. initViews creates the
 * three tab fragments once, and initTabLayout builds a two-tab set (person/add, scene) after
 * MainActivity no longer needs a token refresh. setReload later inserts or removes the recall tab
 * at index 1 depending on the device's getVerno() value, keeping mTabEntities and mTabFragments
 * index-aligned. setReload and setReset mark the tab fragments with isReload, and mHandler's
 * pending retries are dropped in onDestroy.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.TabEntityTrans;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class SmartNavFragment extends Fragment {
    private static final String TAG = SmartNavFragment.class.getSimpleName();
    private TitleBackLayout titleBackLayout;
    private View mView;
    private LoginSession mLoginSession;
    private MainActivity mainActivity;
    /**
     * Titles used by initTabLayout, which always starts with just these two tabs.
     */
    private static final int[] TAB_ITEM_TITLE = new int[] { R.string.nav_tab_per_add, R.string.nav_tab_scene };
    /**
     * Only index 1, the recall title, is read, when setReload inserts the recall tab.
     */
    private static final int[] TAB_ITEM_TITLE_NEW = new int[] { R.string.nav_tab_per_add, R.string.nav_tab_recall, R.string.nav_tab_scene };
    /**
     * Tab labels, kept parallel to mTabFragments: entry i labels fragment i, so every insert or
     * remove at an index must be made in both lists.
     */
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private ArrayList<Fragment> mTabFragments = new ArrayList<>();
    private CommonTabLayout mTabLayout;
    private SmartPerAndAddFragment smartPerAndAddFragment;
    private SmartSceneFragment smartSceneFragment;
    private SmartRecallFragment smartRecallFragment;
    /**
     * Runs the delayed initTabLayout retries; onDestroy removes all of its callbacks so no retry
     * runs after the fragment is gone.
     */
    private final Handler mHandler = new Handler();

    public SmartNavFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_smartkit, container, false);
        mainActivity = (MainActivity) getActivity();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mView = view;
        initViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initViews(View view){
        titleBackLayout = mainActivity.$(view, R.id.layout_title);
        titleBackLayout.setBackVisible(false);
        titleBackLayout.setTitle(R.string.txt_smart_gallery);
        titleBackLayout.setRightTxt(R.string.settings);
        titleBackLayout.setOnRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when not logged in or when the session has no device info.
                // Otherwise a getVerno() value below 5020301 shows an upgrade tip and any higher
                // value opens SmartSettingActivity.
                if (LoginManage.getInstance().isLogin() && mLoginSession.getDeviceInfo() != null){
                    if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301){
                        ToastHelper.showToast(R.string.please_upgrade_system);
                    }else {
                        Intent intent = new Intent(mainActivity, SmartSettingActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        titleBackLayout.setShadowRadius(0.0F);
        // These instances are what initTabLayout places in mTabFragments and what setReset flags.
        smartPerAndAddFragment = new SmartPerAndAddFragment();
        smartSceneFragment = new SmartSceneFragment();
        smartRecallFragment = new SmartRecallFragment();
        initTabLayout(false);
    }

    /**
     * Re-reads the session and adjusts the recall tab from the tab count. Three tabs mean [person,
     * recall, scene]. Two tabs mean [person, scene], and with getVerno() at least 5020106, for
     * example 5020200, recall is inserted at index 1 to give three tabs. Any other count, such as
     * 0 before initTabLayout has built the tabs, changes nothing, so mTabLayout is never used
     * while unassigned. Each path that rebuilds the tabs selects tab 0.
     */
    public void setReload(){
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mTabFragments.size() == 3){
            SmartPerAndAddFragment smartPerAndAddFragment = (SmartPerAndAddFragment) mTabFragments.get(0);
            smartPerAndAddFragment.isReload = true;
            SmartSceneFragment smartSceneFragment = (SmartSceneFragment) mTabFragments.get(2);
            smartSceneFragment.isReload = true;
            // With no session or device info, the recall tab is kept but not flagged for reload.
            if (mLoginSession != null && mLoginSession.getDeviceInfo() != null){
                if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) >= 5020106){
                    SmartRecallFragment smartRecallFragment = (SmartRecallFragment) mTabFragments.get(1);
                    smartRecallFragment.isReload = true;
                }else {
                    // Removes recall from both lists at the same index so labels and fragments
                    // stay aligned, leaving [person, scene].
                    mTabFragments.remove(1);
                    mTabEntities.remove(1);
                }
            }
            mTabLayout.setTabData(mTabEntities, mainActivity, R.id.frame_layout_smart, mTabFragments);
            mTabLayout.notifyDataSetChanged();
            mTabLayout.setCurrentTab(0);
        }else {
            if (mTabFragments.size() == 2){
                SmartPerAndAddFragment smartPerAndAddFragment = (SmartPerAndAddFragment) mTabFragments.get(0);
                smartPerAndAddFragment.isReload = true;
                SmartSceneFragment smartSceneFragment = (SmartSceneFragment) mTabFragments.get(1);
                smartSceneFragment.isReload = true;
                if (mLoginSession != null && mLoginSession.getDeviceInfo() != null){
                    if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) >= 5020106){
                        // A new instance replaces the field, so setReset afterwards flags the
                        // fragment that is actually in the tab list.
                        smartRecallFragment = new SmartRecallFragment();
                        mTabFragments.add(1, smartRecallFragment);
                        mTabEntities.add(1, new TabEntityTrans(getString(TAB_ITEM_TITLE_NEW[1])));
                    }
                }
                mTabLayout.setTabData(mTabEntities, mainActivity, R.id.frame_layout_smart, mTabFragments);
                mTabLayout.notifyDataSetChanged();
                mTabLayout.setCurrentTab(0);
            }
        }
    }

    /**
     * Only flags existing fragments for reload; false is a no-op, and nothing here changes the
     * tabs.
     */
    public void setReset(boolean isReset) {
        if (isReset){
            if (smartPerAndAddFragment != null) {
                smartPerAndAddFragment.isReload = true;
            }
            if (smartSceneFragment != null) {
                smartSceneFragment.isReload = true;
            }
            if (smartRecallFragment != null) {
                smartRecallFragment.isReload = true;
            }
        }
    }

    /**
     * While the main activity still needs a token refresh, this retries every 2000 ms with no
     * upper limit until the screen is destroyed, and builds the tabs only once that check returns
     * false.
     */
    private void initTabLayout(final boolean notifyData){
        if (mainActivity.isNeedRefreshToken()){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initTabLayout(notifyData);
                }
            }, 2000);
        }else {
            // Clearing both lists first lets a rebuild start from an empty tab set instead of
            // appending to it.
            mTabEntities.clear();
            mTabFragments.clear();
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mLoginSession != null && mLoginSession.getDeviceInfo() != null){
                Integer.parseInt(mLoginSession.getDeviceInfo().getVerno());
            }
            for (int title : TAB_ITEM_TITLE){
                mTabEntities.add(new TabEntityTrans(getString(title)));
            }

            mTabFragments.add(smartPerAndAddFragment);

            if (mLoginSession != null && mLoginSession.getDeviceInfo() != null){
                Integer.parseInt(mLoginSession.getDeviceInfo().getVerno());
            }
            mTabFragments.add(smartSceneFragment);
            // The tab layout is assigned only here, once the token check has passed, which is why
            // setReload checks the tab count before using it.
            mTabLayout = mainActivity.$(mView, R.id.tab_layout);
            mTabLayout.setTabData(mTabEntities, mainActivity, R.id.frame_layout_smart, mTabFragments);
            mTabLayout.notifyDataSetChanged();
            mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelect(int position) {
                    // Selecting or reselecting a tab calls onStart on that fragment and onPause on
                    // every other tab directly, so a tab's visible work runs in these methods
                    // rather than in the framework's lifecycle.
                    mTabFragments.get(position).onStart();
                    for (int i=0; i<mTabFragments.size(); i++){
                        if (i != position){
                            mTabFragments.get(i).onPause();
                        }
                    }
                }
                @Override
                public void onTabReselect(int position) {
                    mTabFragments.get(position).onStart();
                    for (int i=0; i<mTabFragments.size(); i++){
                        if (i != position){
                            mTabFragments.get(i).onPause();
                        }
                    }
                }
            });
        }
    }
}
