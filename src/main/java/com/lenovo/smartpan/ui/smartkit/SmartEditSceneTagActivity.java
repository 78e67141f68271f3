/*
 * Lets the user change which scene tags are attached to one picture and saves the result. onCreate
 * reads the picture's extras and starts two requests: one for the tags the picture already has and
 * one for every available scene tag. It then builds the two grids. Both grids depend on
 * mSelectedCidList, the cids currently chosen. Tapping a tag in the all-tags grid adds it to the
 * selection and to the picture's grid. Tapping a tag in the picture's grid removes it from both.
 * Both adapters are redrawn after each tap so the all-tags grid highlights the current selection.
 * Save sends mid with the selected cids and then closes the screen, whether the request succeeds
 * or fails.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartSceneListAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartScenePicTagListAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartSetPicTagsAPI;
import com.lenovo.smartpan.model.oneos.bean.SmartPersonalBean;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class SmartEditSceneTagActivity extends BaseActivity {
    private final static String TAG = "SmartEditSceneTagActivity";
    private LoginSession mLoginSession;
    private String filePath;
    private ImageView mIvSmartScene;
    private RecyclerView mPicTagRecyclerView;
    private RecyclerView mAllTagRecyclerView;
    private SmartScenePicTagAdapter mPicTagAdapter;
    private SmartSceneTagAllAdapter mTagAllAdapter;
    private TitleBackLayout mTitleBackLayout;
    private ArrayList<SmartPersonalBean> mSmartPicTagList = new ArrayList<>();
    private ArrayList<SmartPersonalBean> mSmartSceneTagAllList = new ArrayList<>();
    /**
     * Cids of the tags chosen for the picture. It starts with the picture's existing tags and
     * changes with each tap. The all-tags adapter reads it to highlight items, and save sends it
     * only when it is non-empty.
     */
    private ArrayList<String> mSelectedCidList = new ArrayList<>();
    /**
     * Taken from the "fid" extra, defaulting to 0, and passed to the request for the picture's
     * current tags.
     */
    private int fid;
    /**
     * The "mid" extra (the picture's md5), replaced by the mid of the first tag the picture already
     * has; it is sent with the save request.
     */
    private String mid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            intent.getStringExtra("cid");
            mid = intent.getStringExtra("mid");
            filePath = intent.getStringExtra("filePath");
            fid = intent.getIntExtra("fid", 0);
        }
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_smart_edit_scene_tag);
        getPicTags();
        getSceneTagAll();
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
        mIvSmartScene = (ImageView) $(R.id.iv_smart_scene);
        // A file whose path ends in .heic, in any letter case, is loaded from the thumbnail URL;
        // every other file is loaded from its file URL.
        if (filePath.toLowerCase().endsWith(".heic")) {
            Glide.with(this)
                    .load(OneOSAPIs.genThumbnailUrl(mLoginSession, filePath))
                    .into(mIvSmartScene);
        } else {
            Glide.with(this)
                    .load(OneOSAPIs.getFileUrl(mLoginSession, filePath))
                    .into(mIvSmartScene);
        }
        mTitleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.title_smart_edit_scene_tag);
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setRightTxtVisible(View.VISIBLE);
        mTitleBackLayout.setRightTxt(R.string.save);
        mTitleBackLayout.setRightTxtColor(R.color.tab_text);
        mTitleBackLayout.addRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save does nothing while the selection is empty; the item listeners colour this
                // text gray_disabled in that state.
                if (!EmptyUtils.isEmpty(mSelectedCidList)) {
                    setPicSceneTags(mid, mSelectedCidList);

                }
            }
        });

        mPicTagRecyclerView = (RecyclerView) $(R.id.recycler_view_pic_tag);
        mAllTagRecyclerView = (RecyclerView) $(R.id.recycler_view_tag_all);
        mPicTagRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAllTagRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mPicTagRecyclerView.addItemDecoration(new SpacesItemDecoration(30, 15));
        mAllTagRecyclerView.addItemDecoration(new SpacesItemDecoration(30, 15));

        mPicTagAdapter = new SmartScenePicTagAdapter(mLoginSession, this, R.layout.item_smart_scene_tag_gridview, mSmartPicTagList);
        mTagAllAdapter = new SmartSceneTagAllAdapter(mLoginSession, this, R.layout.item_smart_scene_tag_gridview, mSmartSceneTagAllList);

        mPicTagRecyclerView.setAdapter(mPicTagAdapter);
        mAllTagRecyclerView.setAdapter(mTagAllAdapter);
        mPicTagAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Every entry whose cid matches the tapped one is removed from the picture's list,
                // and that cid is removed from the selection. The all-tags grid is notified as
                // well, so its highlight for that cid is cleared.
                String cid = mSmartPicTagList.get(position).getItemCId();
                for (int i = 0; i < mSmartPicTagList.size(); i++) {
                    if (cid.equals(mSmartPicTagList.get(i).getItemCId())) {
                        mSmartPicTagList.remove(mSmartPicTagList.get(i));
                        mSelectedCidList.remove(cid);
                    }
                }
                // The save text colour follows the selection: gray_disabled when it is empty,
                // tab_text otherwise.
                if (EmptyUtils.isEmpty(mSelectedCidList)) {
                    mTitleBackLayout.setRightTxtColor(R.color.gray_disabled);
                } else {
                    mTitleBackLayout.setRightTxtColor(R.color.tab_text);
                }
                mPicTagAdapter.notifyDataSetChanged();
                mTagAllAdapter.notifyDataSetChanged();
            }
        });
        mTagAllAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                String cid = mSmartSceneTagAllList.get(position).getItemCId();
                // A tag already in the selection is not added again; a toast says it exists. So a
                // tap here never adds a duplicate cid.
                if (mSelectedCidList.contains(cid)) {
                    ToastHelper.showToast(R.string.tips_tag_exist);
                } else {
                    mSelectedCidList.add(cid);
                    // The same bean object from the all-tags list is placed in the picture's list,
                    // so both grids show the same data for that tag.
                    mSmartPicTagList.add(mSmartSceneTagAllList.get(position));
                }
                if (EmptyUtils.isEmpty(mSelectedCidList)) {
                    mTitleBackLayout.setRightTxtColor(R.color.gray_disabled);
                } else {
                    mTitleBackLayout.setRightTxtColor(R.color.tab_text);
                }

                mPicTagAdapter.notifyDataSetChanged();
                mTagAllAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 获取某图片所有标签
     */
    private void getPicTags() {
        // The picture is identified by fid. On success the picture's grid is filled, and each
        // existing cid is appended to mSelectedCidList. For example, a picture tagged A and B
        // gives a selection of [A, B] and takes mid from A.
        OneOSSmartScenePicTagListAPI api = new OneOSSmartScenePicTagListAPI(mLoginSession);
        api.setOnListListener(new OneOSSmartScenePicTagListAPI.OnListSceneListener() {
            @Override
            public void onStart(String api) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String api, ArrayList<SmartPersonalBean> smartSceneBeans) {
                dismissLoading();
                mSmartPicTagList.clear();
                mSmartPicTagList.addAll(smartSceneBeans);
                if (!mSmartPicTagList.isEmpty()) {
                    // mid is replaced only when the picture already has at least one tag;
                    // otherwise the value from the "mid" extra is kept for the save.
                    mid = mSmartPicTagList.get(0).getItemMid();
                }
                for (int i = 0; i < mSmartPicTagList.size(); i++) {
                    mSelectedCidList.add(mSmartPicTagList.get(i).getItemCId());
                }
                mPicTagAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String api, int errNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, strMsg));
            }
        });
        api.list(fid);
    }

    /**
     * 获取所有场景标签
     */
    private void getSceneTagAll() {
        // Fills the bottom grid with every scene tag that can be chosen. Its highlighting depends
        // on mSelectedCidList at the time each item is drawn.
        OneOSSmartSceneListAPI api = new OneOSSmartSceneListAPI(mLoginSession);
        api.setOnListListener(new OneOSSmartSceneListAPI.OnListSceneListener() {
            @Override
            public void onStart(String api) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String api, ArrayList<SmartPersonalBean> smartSceneBeans) {
                dismissLoading();
                mSmartSceneTagAllList.clear();
                mSmartSceneTagAllList.addAll(smartSceneBeans);
                mTagAllAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String api, int errNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errNo, strMsg));
            }
        });
        api.listAll();
    }

    /**
     * Returns the first longest string in strs; a later string replaces it only if it is strictly
     * longer. For example, ["sea", "beach", "shore"] gives "beach". strs must have at least one
     * element because strs[0] is read first.
     */
    private String LongestWords(String[] strs) {

        String longest = strs[0]; //假设第一个元素是最长的
        for (String tmp : strs) { //判断该元素值是否比longest大，大就替换
            if (longest.length() < tmp.length()) {
                longest = tmp;
            }
        }
        return longest;
    }

    /**
     * 标记图片的场景标签
     */
    private void setPicSceneTags(String mid, ArrayList<String> tags) {
        // Sends the picture's mid with the selected cids. The screen finishes after success and
        // also after failure, so a failed save is reported only by the toast.
        OneOSSmartSetPicTagsAPI api = new OneOSSmartSetPicTagsAPI(mLoginSession);
        api.setOnPicTagsListener(new OneOSSmartSetPicTagsAPI.OnSetPicTagsListener() {
            @Override
            public void onStart(String api) {
                showLoading(R.string.saving, true);
            }

            @Override
            public void onSuccess(String api) {
                dismissLoading();
                ToastHelper.showToast(R.string.tip_save_success);
                finish();
            }

            @Override
            public void onFailure(String api, int errNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errNo, strMsg));
                finish();
            }
        });
        api.setTag(mid, tags);
    }

    public class SmartSceneTagAllAdapter extends BaseQuickAdapter<SmartPersonalBean, BaseViewHolder> {
        private Context mContext;

        public SmartSceneTagAllAdapter(LoginSession loginSession, Context context, int layoutResId, @Nullable ArrayList<SmartPersonalBean> listData) {
            super(layoutResId, listData);
            mContext = context;
        }

        @Override
        protected void convert(BaseViewHolder helper, SmartPersonalBean item) {
            // Tags already in the selection are drawn in white on the filled background, and the
            // rest in main_color on the outlined one. That is why both grids are notified after
            // every tap.
            if (mSelectedCidList.contains(item.getItemCId())) {
                helper.setTextColor(R.id.tv_item_name, getResources().getColor(R.color.white));
                helper.setBackgroundRes(R.id.tv_item_name, R.drawable.bg_smart_tag_radius_primary_s);
            } else {
                helper.setTextColor(R.id.tv_item_name, getResources().getColor(R.color.main_color));
                helper.setBackgroundRes(R.id.tv_item_name, R.drawable.bg_smart_tag_radius_primary);
            }
            if (!EmptyUtils.isEmpty(item.getItemDesc())) {
                // The description holds one or more names separated by "|"; the longest one is
                // shown. For example, "sea|beach" shows "beach".
                String ss[] = item.getItemDesc().split("\\|");
                helper.setText(R.id.tv_item_name, LongestWords(ss));
            } else {
                helper.setText(R.id.tv_item_name, R.string.tips_no_smart_scene_name);
            }
        }
    }

    public class SmartScenePicTagAdapter extends BaseQuickAdapter<SmartPersonalBean, BaseViewHolder> {
        private Context mContext;

        public SmartScenePicTagAdapter(LoginSession loginSession, Context context, int layoutResId, @Nullable ArrayList<SmartPersonalBean> listData) {
            super(layoutResId, listData);
            mContext = context;
        }

        @Override
        protected void convert(BaseViewHolder helper, SmartPersonalBean item) {
            if (!EmptyUtils.isEmpty(item.getItemDesc())) {
                String ss[] = item.getItemDesc().split("\\|");
                // Each label is the longest name followed by "  ✕", since tapping an item in this
                // grid removes the tag. For example, "sea|beach" shows "beach  ✕".
                String longestTag = LongestWords(ss);
                helper.setText(R.id.tv_item_name, longestTag);
                helper.setText(R.id.tv_item_name, longestTag + "  ✕");
                helper.setTextColor(R.id.tv_item_name, getResources().getColor(R.color.white));
                helper.setBackgroundRes(R.id.tv_item_name, R.drawable.bg_smart_tag_radius_primary_s);
            } else {
                // Tags without a description show the placeholder string instead of a name.
                helper.setText(R.id.tv_item_name, R.string.tips_no_smart_scene_name);
            }
        }
    }
}
