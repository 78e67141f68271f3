/*
 * Shows the personal entries loaded from the device in a four-column grid and opens a detail
 * screen for the tapped entry. getPersonalList loads the list in onResume and again on
 * pull-to-refresh. Its success callback refills mSmartPersonalList, the list handed to the adapter
 * when it was built, and then notifies the adapter. A text action in the title bar opens the
 * hide/show screen. Coming back from that screen or from the detail screen runs onResume again, so
 * the list is fetched fresh. The empty layout becomes visible only when a load succeeds with an
 * empty result.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Intent;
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
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartListAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class SmartAllListActivity extends BaseActivity {
    private final static String TAG = "SmartAllListActivity";
    private SmartPicPersonalAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private NormalHeaderView mRefreshHeaderView;
    private LoginSession mLoginSession;
    /**
     * The adapter was built on this instance, so it is refilled in place by clear and addAll and
     * never reassigned.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();
    private EmptyLayout emptyLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView because the adapter and every list request are built with this
        // session.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_smart_all_list);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate re-fetches the list each time the screen comes back
        // to the front, for example after entries were hidden or shown in SmartHideShowActivity.
        getPersonalList();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        TitleBackLayout titleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.title_smart_all_personal);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setRightTxtVisible(View.VISIBLE);
        titleBackLayout.setRightTxt(R.string.txt_hide_show);
        titleBackLayout.setRightTxtColor(R.color.main_color);
        titleBackLayout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SmartAllListActivity.this, SmartHideShowActivity.class);
                startActivity(intent);
            }
        });

        mRecyclerView = (RecyclerView) $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(30, 30));

        mAdapter = new SmartPicPersonalAdapter(mLoginSession, this, R.layout.item_smart_all_gridview, mSmartPersonalList);

        mRecyclerView.setAdapter(mAdapter);

        // onSuccess later switches this layout between VISIBLE and GONE, depending on whether the
        // fetched list is empty.
        emptyLayout = (EmptyLayout) $(R.id.layout_empty, View.GONE);
        emptyLayout.setEmptyImage(R.drawable.empty_custom);
        emptyLayout.setEmptyContent(R.string.empty_smart_personal);
        mRefreshHeaderView = (NormalHeaderView) $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The reload starts 300 ms after the pull; both callbacks of getPersonalList call
                // stopRefresh, so the header keeps spinning until the request ends.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getPersonalList();
                    }
                }, 300L);
            }
        });

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The detail screen is opened only when ClickUtils.isFastClick() returns true for
                // this tap.
                if (ClickUtils.isFastClick()) {
                    String cid = mSmartPersonalList.get(position).getItemCId();
                    String avatar = mSmartPersonalList.get(position).getItemAvatar();
                    // A null or empty name is replaced by the default detail title, so the detail
                    // screen always receives a non-empty name.
                    String name = EmptyUtils.isEmpty(mSmartPersonalList.get(position).getItemName()) ? getResources().getString(R.string.default_detail_title) : mSmartPersonalList.get(position).getItemName();
                    Intent intent = new Intent(SmartAllListActivity.this, SmartDetailActivity.class);
                    intent.putExtra("cid", cid);
                    intent.putExtra("name", name);
                    intent.putExtra("avatar", avatar);
                    startActivity(intent);
                }

            }
        });
    }

    private void getPersonalList() {
        // A new API object and listener are created on every call, so a pull-to-refresh and an
        // onResume can each start their own request.
        OneOSSmartListAPI api = new OneOSSmartListAPI(mLoginSession);
        api.setOnListListener(new OneOSSmartListAPI.OnListPersonalListener() {
            @Override
            public void onStart(String api) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String api, ArrayList<SmartPersonalBean> smartPersonalBeans) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                // Clearing before addAll makes a reload replace the grid's contents instead of
                // appending to them.
                mSmartPersonalList.clear();
                mSmartPersonalList.addAll(smartPersonalBeans);
                mAdapter.notifyDataSetChanged();
                if (EmptyUtils.isEmpty(smartPersonalBeans)) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String api, int errNo, String strMsg) {
                // On failure the previously loaded entries stay on screen; only the loading dialog
                // and the refresh header are closed, and a toast is shown.
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errNo, strMsg));
            }
        });
        api.list(0);
    }
}
