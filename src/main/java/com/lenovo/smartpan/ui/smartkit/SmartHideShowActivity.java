/*
 * Shows the personal entries returned by OneOSSmartListAPI in a four-column grid and lets a tap
 * flip one entry between hidden and shown. onCreate takes the current login session, starts the
 * list request and then builds the views. Every successful list response refills the one list the
 * adapter holds and redraws it. A tapped item's id and hide flag go to setHideShow, which sends
 * the opposite flag through OneOSSmartHideAPI and, on success, fetches the list again so the grid
 * matches the server. Pull-to-refresh also re-fetches, after a short delay.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.SmartPicPersonalAdapter;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartHideAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartListAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class SmartHideShowActivity extends BaseActivity {
    private static final String TAG = "SmartHideShowActivity";
    private NormalHeaderView mRefreshHeaderView;
    private RecyclerView mRecyclerView;
    private SmartPicPersonalAdapter mAdapter;
    private LoginSession mLoginSession;
    /**
     * Shared with the adapter as its data; it is only cleared and refilled, never replaced, so the
     * adapter keeps seeing the current entries.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_smart_all_list);
        // The request's callbacks use mRefreshHeaderView and mAdapter, which initView assigns
        // next, so both must exist by the time a response is delivered.
        getPersonalList();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView(){
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.txt_hide_show);
        titleBackLayout.setOnClickBack(this);
        // The right-hand text is wired to close the screen but starts hidden, so it has no effect
        // until something makes it visible.
        titleBackLayout.setRightTxtVisible(View.GONE);
        titleBackLayout.setRightTxt(R.string.txt_finish);
        titleBackLayout.setRightTxtColor(R.color.main_color);
        titleBackLayout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(30, 30));
        mAdapter = new SmartPicPersonalAdapter(mLoginSession, this, R.layout.item_smart_all_gridview, mSmartPersonalList);
        mRecyclerView.setAdapter(mAdapter);
        EmptyLayout emptyLayout = $(R.id.layout_empty, View.GONE);
        emptyLayout.setEmptyContent(R.string.empty_smart_personal);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // Waits 300 ms before re-fetching; getPersonalList stops the header in both its
                // success and failure callbacks, so a refresh ends either way.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getPersonalList();
                    }
                }, 300);
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Only acts when ClickUtils.isFastClick() returns true; the entry's current hide
                // flag is passed on, and setHideShow derives the new state from it.
                if (ClickUtils.isFastClick()) {
                    String cId = mSmartPersonalList.get(position).getItemCId();
                    int hide = mSmartPersonalList.get(position).getItemIsHide();
                    setHideShow(cId, hide);
                }
            }
        });
    }

    private void getPersonalList() {
        OneOSSmartListAPI api = new OneOSSmartListAPI(mLoginSession);
        api.setOnListListener(new OneOSSmartListAPI.OnListPersonalListener() {
            @Override
            public void onStart(String devId) {

            }

            @Override
            public void onSuccess(String devId, ArrayList<SmartPersonalBean> personalBean) {
                mRefreshHeaderView.stopRefresh();
                // Clear then addAll instead of reassigning, because the adapter was built around
                // this same list object.
                mSmartPersonalList.clear();
                mSmartPersonalList.addAll(personalBean);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String devId, int errorNo, String strMsg) {
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
            }
        });
        api.list(1);
    }

    /**
     * isHide is the entry's current flag. Example: an entry with isHide 0 sends hide(cId, 1) and
     * the hide-success toast; any other value, such as 1, sends hide(cId, 0) and the show-success
     * toast.
     */
    private void setHideShow(String cId, int isHide) {
        OneOSSmartHideAPI api = new OneOSSmartHideAPI(mLoginSession);
        api.setOnHideListener(new OneOSSmartHideAPI.OnHidePersonalListener() {
            @Override
            public void onStart(String devId) {

            }

            @Override
            public void onSuccess(String devId) {
                if (isHide == 0) {
                    ToastHelper.showToast(R.string.success_hide_smart_per);
                } else {
                    ToastHelper.showToast(R.string.success_show_smart_per);
                }
                // Reloads the whole list so the grid shows the changed flag; on failure only the
                // server message is shown and the grid stays as it was.
                getPersonalList();
            }

            @Override
            public void onFailure(String devId, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
            }
        });
        api.hide(cId, isHide == 0 ? 1 : 0);
    }
}
