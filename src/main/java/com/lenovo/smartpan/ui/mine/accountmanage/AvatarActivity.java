/*
 * Lets the user pick an avatar from a list the server provides and save it. The list is shown in a
 * three-column grid, and onResume loads the session, the user info and the current avatar before
 * requesting the list through OneServerListAvatarAPI. Pull-to-refresh repeats that request after
 * 300 ms. Tapping a cell stores its string in the avatar field and rebinds the grid, so the
 * adapter marks the matching cell as selected. The confirm text in the title bar sends the chosen
 * avatar through OSModifyUserInfoAPI, and on success writes it into the user info, stores it and
 * closes the screen.
 */
package com.lenovo.smartpan.ui.mine.accountmanage;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.dao.OneServerUserInfoDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.serverapi.OSModifyUserInfoAPI;
import com.lenovo.smartpan.model.serverapi.OneServerListAvatarAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.List;

/*
 * 头像设置 修改头像
 */
public class AvatarActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    /**
     * The adapter is built on this same list instance, so getAvatar refills it in place instead of
     * replacing it.
     */
    private ArrayList<String> mAvatarList = new ArrayList<>();
    private UserGridListAdapter mAdapter;
    private NormalHeaderView mRefreshHeaderView;
    private LoginSession mLoginSession;
    private OneServerUserInfo serverUserInfo;
    /**
     * Holds the current selection: it starts as the stored avatar, is changed by taps, is compared
     * in convert and is sent by update.
     */
    private String avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_recyclerview);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When isNeedRefreshToken() reports true, this resume loads no session fields and makes no
        // list request.
        if (isNeedRefreshToken()) {
            return;
        }
        mLoginSession = LoginManage.getInstance().getLoginSession();
        serverUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        // The selection is reset to the stored avatar on every resume, so a pick that was not
        // confirmed is lost after leaving and returning.
        avatar = LoginManage.getInstance().getOneServerUserInfo().getAvatar();
        getAvatar();
    }

    private void initViews() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setTitle(R.string.share_select_user);
        layout.setOnClickBack(this);
        layout.setRightTxtVisible(View.VISIBLE);
        layout.setRightTxt(R.string.confirm);
        layout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });
        mRecyclerView = $(R.id.recycler_view);
        // A GridLayoutManager with 3 spans puts three avatars on each row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new UserGridListAdapter(R.layout.item_gridview_user, mAvatarList);
        mRecyclerView.setAdapter(mAdapter);
        EmptyLayout emptyLayout = $(R.id.layout_empty, View.GONE);
        emptyLayout.setEmptyContent(R.string.empty_user_number);

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // The list request starts 300 ms after the pull gesture triggers the refresh.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 联网请求头像
                        getAvatar();
                    }
                }, 300);
            }
        });

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Only clicks on the layout_nav container of a cell change the selection.
                switch(view.getId()){
                    case R.id.layout_nav:
                        // For example, tapping position 2 selects the third string in the list.
                        // notifyDataSetChanged then rebinds every cell, so the previously selected
                        // one loses its highlight.
                        avatar = mAvatarList.get(position);
                        mAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        });

    }
    private void getAvatar() {
        OneServerListAvatarAPI listAvatarAPI = new OneServerListAvatarAPI();
        listAvatarAPI.setListener(new OneServerListAvatarAPI.OnListAvatarListener() {
            @Override
            public void onStart(String tag) {
            }
            @Override
            public void onSuccess(String tag, ArrayList<String> result) {
                // The refresh header is stopped on both success and failure, so the pull indicator
                // never stays spinning.
                mRefreshHeaderView.stopRefresh();
                // Clearing and then adding in place keeps the adapter's data reference valid.
                mAvatarList.clear();
                mAvatarList.addAll(result);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, strMsg));
            }

        });
        listAvatarAPI.list();
    }
    private void update() {
        // With no selection, nothing is sent and the screen stays open.
        if (EmptyUtils.isEmpty(avatar)){
            return;
        }
        // Only the avatar is supplied, and the nickname argument is left empty.
        OSModifyUserInfoAPI modifyUserInfoAPI = new OSModifyUserInfoAPI(mLoginSession.getSession(), avatar,"");
        modifyUserInfoAPI.setUpdateListener(new OSModifyUserInfoAPI.OnUpdateListener(){
            @Override
            public void onStart(String action) {
            }

            @Override
            public void onSuccess(String jsonObject) {
                ToastHelper.showToast(R.string.modify_succeed);
                // The local user info is updated and persisted only after the server reports
                // success, and then the screen closes.
                serverUserInfo.setAvatar(avatar);
                OneServerUserInfoDao.update(serverUserInfo);
                finish();
            }
        
            @Override
            public void onFailure(String type, int errorNo, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo, errorMsg));
            }
        });
        modifyUserInfoAPI.update();
    }

    /**
     * A non-static inner class, so convert can read the activity's current avatar selection.
     */
    public class UserGridListAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public UserGridListAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            // The name label is hidden, so each cell shows only the image.
            helper.setGone(R.id.tv_item_name, false);
            ImageView imageView = helper.getView(R.id.iv_icon);
            RelativeLayout layout = helper.getView(R.id.layout_nav);
            // An empty entry shows the default head drawable instead of starting a Glide load.
            if (!EmptyUtils.isEmpty(item)) {
                Glide.with(mContext)
                    .load(Utils.getPhotoUrl(item))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(imageView);
            } else {
                helper.setImageResource(R.id.iv_icon,R.drawable.mine_head_default);
            }
            // The match ignores case. The selected state is set in both branches because recycled
            // cells would otherwise keep a highlight from an earlier binding.
            if (item.equalsIgnoreCase(avatar)){
                layout.setSelected(true);
            }else {
                layout.setSelected(false);
            }
        }

    }
}
