/*
 * Builds the whole menu in code: a vertical LinearLayout with the TriangleView above a ListView,
 * which MenuAdapter fills from mMenuList, inside a focusable PopupWindow of fixed width. Each
 * setter stores its value and refreshes the adapter. show places the triangle and drops the popup
 * below the anchor. A row tap closes the popup first and then passes the tapped MenuItem to the
 * listener.
 */
package com.lenovo.smartpan.widget.popmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.smartpan.model.oneos.bean.FileOrderType;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu dropping from a view (the title bar's menu button): a small triangle pointing at the view
 * over a list of MenuItems. A tap closes the menu and reports the item. With "show confirm" the
 * current choice carries a mark: in the first group (the items up to the first divider, the sort
 * orders) an arrow for the ascending or descending order given by setmOrderType, elsewhere a tick.
 */
public class DropPopMenu {
    private static final int MENU_WIDTH_DP = 170;
    private static final int ITEM_HEIGHT_DP = 46;
    private static final int TRIANGLE_DP = 10;

    private final Context mContext;
    private final float mDensity;
    /**
     * setMenuList copies the caller's items in, so later edits to the caller's list show only
     * after another setMenuList.
     */
    private final List<MenuItem> mMenuList = new ArrayList<>();
    private final TriangleView mTriangleView;
    private final ListView mListView;
    private final PopupWindow mPopupWindow;
    private final MenuAdapter mAdapter = new MenuAdapter();

    private int mItemTextColor = Color.BLACK;
    private boolean isShowIcon = true;
    private boolean isShowConfirm = false;
    private FileOrderType mOrderType;
    private OnItemClickListener mOnItemClickListener;

    public DropPopMenu(Context context) {
        this.mContext = context;
        this.mDensity = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        mTriangleView = new TriangleView(context);
        int triangle = dp(TRIANGLE_DP);
        // The triangle box is twice as wide as it is tall, 20x10 dp, and sits at the right end;
        // show moves it with a right margin.
        LinearLayout.LayoutParams triangleParams = new LinearLayout.LayoutParams(triangle * 2, triangle);
        triangleParams.gravity = Gravity.END;
        root.addView(mTriangleView, triangleParams);

        mListView = new ListView(context);
        // The list's own divider is off because each row carries a divider view that can be shown
        // or hidden per item.
        mListView.setDivider(null);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position, id, mMenuList.get(position));
                }
            }
        });
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mPopupWindow = new PopupWindow(root, dp(MENU_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: at density 2.75, 170 dp is (int)(467.5 + 0.5) = 468 px.
        return (int) (value * mDensity + 0.5f);
    }

    public void setTriangleIndicatorViewColor(int color) {
        mTriangleView.setColor(color);
    }

    /** Background colour of the item list. */
    public void setBackgroundColor(int color) {
        mListView.setBackgroundColor(color);
    }

    /** Background drawable of the item list. */
    public void setBackgroundResource(int resId) {
        mListView.setBackgroundResource(resId);
    }

    /** Text colour of items that bring none of their own. */
    public void setItemTextColor(int color) {
        this.mItemTextColor = color;
        mAdapter.notifyDataSetChanged();
    }

    public void setIsShowIcon(boolean showIcon) {
        this.isShowIcon = showIcon;
        mAdapter.notifyDataSetChanged();
    }

    public void setIsShowConfirm(boolean showConfirm) {
        this.isShowConfirm = showConfirm;
        mAdapter.notifyDataSetChanged();
    }

    /** The current sort order, shown as an arrow on the selected sort item. */
    public void setmOrderType(FileOrderType orderType) {
        this.mOrderType = orderType;
        mAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setMenuList(List<MenuItem> menuList) {
        mMenuList.clear();
        if (menuList != null) {
            mMenuList.addAll(menuList);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the menu under the view, its right edge on the view's right edge and the triangle
     * pointing at the view's middle.
     */
    public void show(View anchor) {
        if (anchor == null || mPopupWindow.isShowing()) {
            return;
        }
        int menuWidth = dp(MENU_WIDTH_DP);
        int triangleWidth = dp(TRIANGLE_DP) * 2;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTriangleView.getLayoutParams();
        // At density 2, the menu is 340 px and the triangle 40 px. For a 100 px anchor the margin
        // is 50 - 20 = 30, so the triangle's middle sits 50 px from the right edge, which is the
        // anchor's middle. The margin is clamped to 0..300 so the triangle stays on the menu.
        int rightMargin = Math.max(0, Math.min(menuWidth - triangleWidth, anchor.getWidth() / 2 - triangleWidth / 2));
        params.rightMargin = rightMargin;
        mTriangleView.setLayoutParams(params);
        // A negative x offset of anchor width minus menu width lines up the two right edges; a 100
        // px anchor gives -240.
        mPopupWindow.showAsDropDown(anchor, anchor.getWidth() - menuWidth, 0);
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * The mark of a selected item: an arrow for the sort order in the first group, else a tick.
     */
    private String getConfirmMark(int position) {
        // An item belongs to the first group until some earlier item shows a divider; an item's
        // own divider does not count. With a divider on item 1, items 0 and 1 are in the first
        // group and item 2 is not.
        boolean inFirstGroup = true;
        for (int i = 0; i < position; i++) {
            if (mMenuList.get(i).isShowDivider()) {
                inFirstGroup = false;
                break;
            }
        }
        if (inFirstGroup && mOrderType != null) {
            // A sort order whose enum name ends in "DESC" gets the down arrow, and any other order
            // the up arrow. Without an order set, the tick is used even in the first group.
            return mOrderType.name().endsWith("DESC") ? "\u2193" : "\u2191";
        }
        return "\u2713";
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id, MenuItem item);
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMenuList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the items, not their positions.
            return mMenuList.get(position).getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item;
            ImageView icon;
            TextView text;
            TextView mark;
            View divider;
            // A recycled row is taken apart by child index, so the order built below (row with
            // icon, text and mark, then the divider) must not change.
            if (convertView instanceof LinearLayout) {
                item = (LinearLayout) convertView;
                LinearLayout row = (LinearLayout) item.getChildAt(0);
                icon = (ImageView) row.getChildAt(0);
                text = (TextView) row.getChildAt(1);
                mark = (TextView) row.getChildAt(2);
                divider = item.getChildAt(1);
            } else {
                item = new LinearLayout(mContext);
                item.setOrientation(LinearLayout.VERTICAL);
                LinearLayout row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(14), 0, dp(14), 0);
                icon = new ImageView(mContext);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(20), dp(20));
                iconParams.rightMargin = dp(10);
                row.addView(icon, iconParams);
                text = new TextView(mContext);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                text.setSingleLine(true);
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                mark = new TextView(mContext);
                mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.addView(mark, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                item.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ITEM_HEIGHT_DP)));
                divider = new View(mContext);
                divider.setBackgroundColor(0x1F000000);
                item.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            MenuItem menuItem = mMenuList.get(position);
            // An icon id of 0 means no icon, and the icon view is removed from the layout.
            if (isShowIcon && menuItem.getIcon() != 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(menuItem.getIcon());
            } else {
                icon.setVisibility(View.GONE);
            }
            // An item text colour of 0 counts as unset and falls back to the menu-wide colour,
            // which the mark also uses.
            int color = menuItem.getTextColor() != 0 ? menuItem.getTextColor() : mItemTextColor;
            text.setText(menuItem.getItemText());
            text.setTextColor(color);
            if (isShowConfirm && menuItem.isSelected()) {
                mark.setVisibility(View.VISIBLE);
                mark.setText(getConfirmMark(position));
                mark.setTextColor(color);
            } else {
                mark.setVisibility(View.GONE);
            }
            // The last row never shows its divider, even when its item asks for one.
            divider.setVisibility(menuItem.isShowDivider() && position < mMenuList.size() - 1 ? View.VISIBLE : View.GONE);
            return item;
        }
    }

    /**
     * The small triangle pointing up at the anchor.
     */
    private static class TriangleView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        TriangleView(Context context) {
            super(context);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
        }

        void setColor(int color) {
            mPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            mPath.reset();
            // The apex sits at the top middle and the base runs along the bottom edge, filling the
            // 20x10 dp box so the triangle points up at the anchor.
            mPath.moveTo(w / 2f, 0);
            mPath.lineTo(w, h);
            mPath.lineTo(0, h);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
