/*
 * Shows two two-column grids of file categories and returns the chosen category to the caller.
 * initAdapter builds each grid from a pair of parallel arrays, one of text resource ids and one of
 * icon ids, which initData turns into HomeType items. A tap looks up the text id at the tapped
 * index and sends it back as the "itemTitle" extra with RESULT_OK, then finishes the activity.
 */
package com.lenovo.smartpan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.adapter.HomeFileTypeAdapter;
import com.lenovo.smartpan.model.oneos.bean.HomeType;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;

public class MoreActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {

    private RecyclerView mBaseRecyclerView;
    private RecyclerView mOtherRecyclerView;
    private HomeFileTypeAdapter mBaseAdapter;
    private HomeFileTypeAdapter mOtherAdapter;

    /**
     * These category text resource ids also serve as the result value sent back, so the caller
     * matches them against the same R.string ids.
     */
    private static final int ITEM_PIC = R.string.item_type_pic;
    private static final int ITEM_VIDEO = R.string.item_type_video;
    private static final int ITEM_AUDIO = R.string.item_type_audio;
    private static final int ITEM_DOC = R.string.item_type_doc;
    private static final int ITEM_MYFILE = R.string.item_type_private;
    private static final int ITEM_SHARE = R.string.item_type_share;
    private static final int ITEM_PUBLIC = R.string.item_type_public;
    private static final int ITEM_SAFE = R.string.item_type_safe;
    private static final int ITEM_COLLECT = R.string.item_type_collect;
    private ArrayList<HomeType> mBaseList = new ArrayList<>();

    private ArrayList<HomeType> mOtherList = new ArrayList<>();

    /**
     * ITEM_TEXT_BASE and ITEM_ICON_BASE are parallel, with index i of each building one tile, so
     * both must keep the same length and order; the OTHER pair follows the same rule.
     */
    private static final int[] ITEM_TEXT_BASE = {ITEM_PIC,
            ITEM_VIDEO, ITEM_AUDIO, ITEM_DOC, ITEM_MYFILE};
    private static final int[] ITEM_ICON_BASE = {R.drawable.home_icon_pic_file,
            R.drawable.home_icon_video_file,
            R.drawable.home_icon_music_file,
            R.drawable.home_icon_doc_file,
            R.drawable.home_icon_mine_file};
    private static final int[] ITEM_TEXT_OTHER = {ITEM_SHARE,
            ITEM_PUBLIC,
            ITEM_SAFE,
            ITEM_COLLECT};

    private static final int[] ITEM_ICON_OTHER = {
            R.drawable.home_icon_share_file,
            R.drawable.home_icon_public_file,
            R.drawable.home_icon_safe_file,
            R.drawable.home_icon_collection};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_more);
        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.file_manage_more);
        titleBackLayout.setOnClickBack(this);
        initAdapter();
    }

    /**
     * 初始化数据源
     */
    private void initData(boolean isBase) {
        if (isBase) {
            for (int i = 0; i < ITEM_TEXT_BASE.length; i++) {
                HomeType homeType = new HomeType();
                homeType.setItemText(ITEM_TEXT_BASE[i]);
                homeType.setItemIcon(ITEM_ICON_BASE[i]);
                mBaseList.add(homeType);
            }
        } else {
            for (int i = 0; i < ITEM_TEXT_OTHER.length; i++) {
                HomeType homeType = new HomeType();
                homeType.setItemText(ITEM_TEXT_OTHER[i]);
                homeType.setItemIcon(ITEM_ICON_OTHER[i]);
                mOtherList.add(homeType);
            }
        }
    }

    //初始化adapter
    private void initAdapter() {
        //初始化文件夹
        initData(true);
        mBaseRecyclerView = $(R.id.recycle_view_file);
        // Two columns per row; the other grid uses the same layout.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        mBaseRecyclerView.setLayoutManager(gridLayoutManager);
        mBaseRecyclerView.addItemDecoration(new SpacesItemDecoration(30, 30));
        mBaseAdapter = new HomeFileTypeAdapter(R.layout.item_home_file_type, mBaseList);
        mBaseAdapter.setFileType(true);
        mBaseAdapter.setOnItemClickListener(this);
        mBaseRecyclerView.setAdapter(mBaseAdapter);
        mBaseAdapter.notifyDataSetChanged();

        initData(false);
        mOtherRecyclerView = $(R.id.recycle_view_tool);
        GridLayoutManager gridOtherLayoutManager = new GridLayoutManager(this, 2);
        mOtherRecyclerView.setLayoutManager(gridOtherLayoutManager);
        mOtherRecyclerView.addItemDecoration(new SpacesItemDecoration(30, 30));
        mOtherAdapter = new HomeFileTypeAdapter(R.layout.item_home_file_type, mOtherList);
        mOtherAdapter.setFileType(false);
        mOtherAdapter.setOnItemClickListener(this);
        mOtherRecyclerView.setAdapter(mOtherAdapter);
        mOtherAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The adapter reference shows which grid was tapped, and the position indexes that grid's
        // text array. For example, position 2 in the base grid returns ITEM_AUDIO.
        if (adapter == mBaseAdapter) {
            backToPre(ITEM_TEXT_BASE[position]);
        } else {
            backToPre(ITEM_TEXT_OTHER[position]);
        }
    }

    /**
     * 回传数据回去
     */
    private void backToPre(int title) {
        Intent intent = new Intent();
        intent.putExtra("itemTitle", title);
        setResult(RESULT_OK, intent);
        finish();
    }
}
