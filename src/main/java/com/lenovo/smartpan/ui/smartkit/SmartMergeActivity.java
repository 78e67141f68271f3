/*
 * Lets the user pick people from the smart person list, either to merge them with the person given
 * by the "cid" extra or, when the "action" extra is FileManageAction.CORRECT, to send one chosen
 * person's id with cid and "fidList" in a correct request. onCreate reads the extras, requests the
 * list and then builds the views. The list response refills mSmartPersonalList, which the grid
 * adapter holds by reference, and each tap toggles a bean in mSelectedList, which the adapter also
 * shares. The title's finish text checks how many people are selected and then calls
 * mergeSmartPersonal or correctSmartPersonal. Both requests close the screen when they end, and
 * only a successful correct sets RESULT_OK.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.adapter.SmartPicPersonalAdapter;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartCorrectAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartListAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartMergeAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

public class SmartMergeActivity extends BaseActivity {
    private static final String TAG = SmartMergeActivity.class.getSimpleName();
    private TitleBackLayout mTitleBackLayout;
    private RecyclerView mRecyclerView;
    private SmartPicPersonalAdapter mAdapter;
    /**
     * Backing list handed to the adapter in initView, so it is cleared and refilled in place
     * instead of being replaced; a new list object would no longer be the one the grid draws.
     */
    private ArrayList<SmartPersonalBean> mSmartPersonalList = new ArrayList<>();
    /**
     * Selected beans, also passed to the adapter; membership is by contains/remove on the bean
     * objects, so it tracks the exact instances taken from mSmartPersonalList.
     */
    private ArrayList<SmartPersonalBean> mSelectedList = new ArrayList<>();
    private EmptyLayout emptyLayout;
    private NormalHeaderView mRefreshHeaderView;
    private String cid;
    /**
     * File ids sent unchanged to the correct request; onCreate overwrites this default with the
     * intent extra.
     */
    private ArrayList<Integer> fidList = new ArrayList<>();
    private FileManageAction manageAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null){
            // The person being merged into or corrected from; the list response drops the entry
            // with this id so it cannot be picked against itself.
            cid = intent.getStringExtra("cid");
            fidList = intent.getIntegerArrayListExtra("fidList");
            manageAction = (FileManageAction) intent.getSerializableExtra("action");
        }
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_smart_merge);
        // The list callbacks use mRefreshHeaderView, emptyLayout and mAdapter, which initView
        // assigns, so this order relies on the response being delivered after initView has run.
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

    private void initView() {
        //标题
        mTitleBackLayout = $(R.id.layout_title);
        // The same manageAction test picks the title here and the finish behaviour below.
        if (manageAction.equals(FileManageAction.CORRECT)){
            mTitleBackLayout.setTitle(R.string.title_smart_merge_to);
        }else {
            mTitleBackLayout.setTitle(R.string.title_smart_merge);
        }
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setRightTxtVisible(View.VISIBLE);
        mTitleBackLayout.setRightTxt(R.string.txt_finish);
        mTitleBackLayout.setRightTxtColor(R.color.main_color);
        mTitleBackLayout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manageAction.equals(FileManageAction.CORRECT)){
                    // Correct mode needs exactly one person: two or more shows one tip, none shows
                    // another, and only a count of 1 reaches correctSmartPersonal.
                    if (mSelectedList.size() > 1){
                        ToastHelper.showToast(getResources()
                                .getString(R.string.tips_select_one_per));
                        return;
                    }else if (mSelectedList.size() == 0){
                        ToastHelper.showToast(getResources()
                                .getString(R.string.tips_select_no_per));
                        return;
                    }
                    correctSmartPersonal();
                }else {
                    // Merge mode accepts any count of one or more selected people.
                    if (mSelectedList.size() == 0){
                        ToastHelper.showToast(getResources()
                                .getString(R.string.tips_select_no_per));
                        return;
                    }
                    mergeSmartPersonal(cid, mSelectedList);
                }

            }
        });
        mRecyclerView = $(R.id.recycler_view);
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 4);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(30, 30));
        // The adapter receives both lists, which lets it draw each cell's checked state from
        // mSelectedList.
        mAdapter = new SmartPicPersonalAdapter(mLoginSession, SmartMergeActivity.this,
                R.layout.item_smart_merge_gridview, mSmartPersonalList, mSelectedList);
        mRecyclerView.setAdapter(mAdapter);
        emptyLayout = $(R.id.layout_empty, View.GONE);
        emptyLayout.setEmptyContent(R.string.empty_smart_personal);
        emptyLayout.setEmptyImage(R.drawable.empty_custom);
        //刷新组件
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // Waits 300 ms before reloading, then getPersonalList stops the header in both its
                // success and failure callbacks.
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
                // Toggles the tapped person and sets that cell's checkbox directly. Tapping the
                // same cell twice leaves mSelectedList as it was.
                CheckBox cbSelect = $(view, R.id.cb_select);
                SmartPersonalBean smartPersonalBean = mSmartPersonalList.get(position);
                if (mSelectedList.contains(smartPersonalBean)){
                    mSelectedList.remove(smartPersonalBean);
                    cbSelect.setChecked(false);
                }else {
                    mSelectedList.add(smartPersonalBean);
                    cbSelect.setChecked(true);
                }
            }
        });
    }

    private void getPersonalList(){
        OneOSSmartListAPI apiimpl = new OneOSSmartListAPI(mLoginSession);
        apiimpl.setOnListListener(new OneOSSmartListAPI.OnListPersonalListener() {
            @Override
            public void onStart(String URL) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String URL, ArrayList<SmartPersonalBean> smartPersonalList) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                // Clearing first means a refresh replaces the list instead of appending
                // duplicates; the old selection in mSelectedList is not cleared here.
                mSmartPersonalList.clear();
                mSmartPersonalList.addAll(smartPersonalList);
                // Removes only the first entry whose id equals cid, then stops. If cid is null,
                // String.equals returns false for every entry and nothing is removed.
                for (int i=0 ; i < mSmartPersonalList.size(); i++){
                    if (mSmartPersonalList.get(i).getItemCId().equals(cid)){
                        mSmartPersonalList.remove(i);
                        break;
                    }
                }
                // The empty view is judged after that removal, so a list holding only the current
                // person also shows as empty.
                if (mSmartPersonalList.size() == 0){
                    emptyLayout.setVisibility(View.VISIBLE);
                }else {
                    emptyLayout.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String URL, int errorNo, String strMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
            }
        });
        apiimpl.list(1);
    }

    private void mergeSmartPersonal(String cid, ArrayList<SmartPersonalBean> smartPersonalBeanList){
        // The click handler already rejects an empty selection, so this return only guards direct
        // calls.
        if (EmptyUtils.isEmpty(smartPersonalBeanList)){
            return;
        }
        // The merge request takes plain id strings, so each selected bean is reduced to
        // getItemCId(); for example, two selected people give a two-element list in selection
        // order.
        ArrayList<String> cidStrList = new ArrayList<>();
        for (SmartPersonalBean smartPersonalBean : smartPersonalBeanList){
            cidStrList.add(smartPersonalBean.getItemCId());
        }
        OneOSSmartMergeAPI apiimpl = new OneOSSmartMergeAPI(mLoginSession);
        apiimpl.setOnHideListener(new OneOSSmartMergeAPI.OnMergePersonalListener() {
            @Override
            public void onStart(String URL) {
                showLoading(R.string.merging, true);
            }

            @Override
            public void onSuccess(String URL) {
                dismissLoading();
                ToastHelper.showToast(getResources().getString(R.string.success_merge_smart));
                finish();
            }

            @Override
            public void onFailure(String URL, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
                // Failure also closes the screen after showing the server message, so the user
                // returns to the caller either way.
                finish();
            }
        });
        apiimpl.merge(cid, cidStrList);
    }

    private void correctSmartPersonal(){
        // The click handler guarantees exactly one selection here, so index 0 is that person.
        String pcid = mSelectedList.get(0).getItemCId();
        OneOSSmartCorrectAPI apiImpl = new OneOSSmartCorrectAPI(mLoginSession);
        apiImpl.setOnCorrectPersonalListener(new OneOSSmartCorrectAPI.OnCorrectPersonalListener() {
            @Override
            public void onStart(String URL) {
                showLoading(R.string.correcting, true);
            }

            @Override
            public void onSuccess(String URL) {
                dismissLoading();
                ToastHelper.showToast(getResources().getString(R.string.success_correct_smart));
                Intent data = new Intent();
                // Only this path sets a result; on failure the activity finishes without
                // setResult, so the caller gets Android's default RESULT_CANCELED.
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(String URL, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
                finish();
            }
        });
        apiImpl.correct(cid, pcid, fidList);
    }
}
