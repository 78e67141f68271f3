/*
 * Shows a three-column grid of device tools and opens the matching screen when one is tapped.
 * initData rebuilds mPlugList on every onResume, choosing entries by the current device's model
 * and firmware version. The adapter renders that same list instance. A tap picks the screen by
 * comparing the entry's name, case-insensitively, to "samba" and to the QR and Time Machine string
 * resources.
 */
package com.lenovo.smartpan.ui.main.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSPluginInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.start.CaptureActivity;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AppListActivity";

    private LoginSession mLoginSession;
    private AppListAdapter mAdapter;

    /**
     * Backing list of the adapter; cleared and refilled in place by initData.
     */
    private List<OneOSPluginInfo> mPlugList = new ArrayList<>();

    /**
     * Request code passed when the QR scanner is launched for a result.
     */
    private static final int SCANNIN_GREQUEST_CODE = 666;
    private static final int ITEM_QR = R.string.item_tool_qr;
    private static final int ITEM_TIMEMACHINE = R.string.item_tool_time_machine;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_app);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_left:
                break;
            case R.id.tv_title_right:
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the session on each resume so initData checks the device that is current now.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initData();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide-out animation on every close, including the back button.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = findViewById(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.item_tool_more);

        RecyclerView mtool_rlvAppTray = $(R.id.listview_app);
        mAdapter = new AppListAdapter(R.layout.item_home_file_type, mPlugList);
        mtool_rlvAppTray.setAdapter(mAdapter);
        mtool_rlvAppTray.setLayoutManager(new GridLayoutManager(this, 3));
        mtool_rlvAppTray.addItemDecoration(new SpacesItemDecoration(30, 30));
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                OneOSPluginInfo pluginInfo = mPlugList.get(position);
                String pluginname = pluginInfo.getName();

                Log.d(TAG, "onItemClick: app name = " + pluginname);

                if (pluginname.equalsIgnoreCase("samba")) {
                    Intent intent = new Intent(AppListActivity.this, SambaActivity.class);
                    intent.putExtra("appname", pluginname);
                    intent.putExtra("pack", pluginInfo.getPack());
                    startActivity(intent);
                } else if (pluginname.equalsIgnoreCase(getString(R.string.item_tool_qr))) {
                    // 二维码扫描
                    Intent intent = new Intent(AppListActivity.this, CaptureActivity.class);
                    intent.putExtra("title",getString(R.string.item_tool_qr));
                    // If CaptureActivity is already in the task, the activities above it are
                    // cleared and that instance is brought to the front.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                } else if (pluginname.equalsIgnoreCase(getString(R.string.item_tool_time_machine))) {
                    Intent intent = new Intent(AppListActivity.this, TimeMachineActivity.class);
                    intent.putExtra("appname", pluginname);
                    intent.putExtra("pack", pluginInfo.getPack());
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        // The entries are created fresh on each call, so each resume yields a new list built from
        // the session's device info.
        OneOSPluginInfo samba = new OneOSPluginInfo("samba", "SAMBA", R.drawable.home_icon_samba);

        OneOSPluginInfo qr = new OneOSPluginInfo("qr", getString(R.string.item_tool_qr), R.drawable.home_icon_qr);

        OneOSPluginInfo app_timemachine = new OneOSPluginInfo("netatalk", getString(R.string.item_tool_time_machine), R.drawable.home_icon_time_machine);

        mPlugList.clear();

        // Model L-SSC101 gets no Samba entry; every other model gets one.
        if (!mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")) {
            mPlugList.add(samba);
        }
        //qr
        mPlugList.add(qr);
        // Time Machine needs a minimum firmware version, which depends on the model
        if ((Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) >= (mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101") ? 5_02_08_01 : 5_02_08_04))) {
            // The version string is parsed as a decimal int, and a non-numeric string makes
            // parseInt throw. 5_02_08_01 is 5020801 and 5_02_08_04 is 5020804. An L-SSC101
            // reporting "5020801" gets the entry, while another model reporting "5020803" does
            // not.
            mPlugList.add(app_timemachine);
        }
        mAdapter.notifyDataSetChanged();
    }

    public class AppListAdapter extends BaseQuickAdapter<OneOSPluginInfo, BaseViewHolder> {

        public AppListAdapter(int layoutResId, @Nullable List<OneOSPluginInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, OneOSPluginInfo item) {
            // Only an entry whose name equals "SAMBA" exactly, case-sensitive, gets the Samba tip
            // text and the setGone call on the tip view.
            if (item.getName().equals("SAMBA")) {
                helper.setText(R.id.tv_item_tip, getBaseContext().getResources().getString(R.string.item_tool_samba_tip));
                helper.setGone(R.id.tv_item_tip, true);
            }
            helper.setText(R.id.tv_item_name, item.getName());
            helper.setImageResource(R.id.iv_icon, item.getLogo());
        }
    }
}
