/*
 * Gives each grid item in a RecyclerView insets so the outer edges get the full margin. Each gap
 * between neighbours also adds up to the full margin, split between the two items by span index.
 * The parent must use a GridLayoutManager, because getItemOffsets casts to one without a check.
 */
package com.lenovo.smartpan.widget;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int leftRight;
    private int topBottom;

    /**
     * @param leftRight 左右间距
     * @param topBottom 上下间距
     */
    public SpacesItemDecoration(int leftRight, int topBottom) {
        this.leftRight = leftRight;
        this.topBottom = topBottom;
    }


    @SuppressLint("WrongConstant")
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        //获取列数
        int spanCount = manager.getSpanCount();
        //获取当前item的角标
        int position = parent.getChildAdapterPosition(view);
        //获取一共有多少列
        int count = spanCount;

        if (manager.getOrientation() == OrientationHelper.VERTICAL) {
            // In a vertical grid the span group is the row. Only row 0 gets a top inset and every
            // row gets a bottom one, so there is one topBottom between rows.
            int groupIndex = manager.getSpanSizeLookup().getSpanGroupIndex(position, count);
            //这个item如果在第一行>>需要设置上间距
            if (groupIndex == 0) {
                outRect.top = topBottom;
            }
            //这个是所有item都需要有的下间距
            outRect.bottom = topBottom;
            if (params.getSpanSize() == count) {
                //跨了整个一行>>将左右跟右间距都设置满
                outRect.right = outRect.left = leftRight;
            } else {
                //左间距，采用按比例缩小规则设置间距，就是为了让间距看起来好看
                outRect.left = (int) (((count - params.getSpanIndex()) / (float) count) * leftRight);
                //右间距，采用按比例缩小规则设置间距，就是为了让间距看起来好看
                outRect.right = (int) (leftRight * (1 + count) / (float) count - outRect.left);
            }
        } else {
            //横向排列就反过来啊
            //判断这个item 是不是第一列，看起来和判断item是否是第一行一样的
            int groupIndex = manager.getSpanSizeLookup().getSpanGroupIndex(position, count);
            if (groupIndex == 0) {
                outRect.left = leftRight;
            }
            outRect.right = leftRight;
            if (params.getSpanSize() == count) {
                outRect.bottom = outRect.top = topBottom;
            } else {
                //上间距，按比例缩小，更好看
                outRect.top = (int) (((count - params.getSpanIndex()) / (float) count) * topBottom);
                //下间距，按比例缩小，更好看
                outRect.bottom = (int) (topBottom * (1 + count) / (float) count - outRect.top);
            }
        }
    }
}
