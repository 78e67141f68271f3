/*
 * Shows a dimmed overlay over its whole area with a white card holding a three-column grid of
 * three actions, all built in code. The grid's TypeAdapter reads mCloudType on every call.
 * setCloudType followed by notifyDataSetChanged therefore swaps the first item's text and icon
 * between the two cloud types, while items 1 and 2 stay the same. Item taps go straight to the
 * listener given to setOnItemClickListener. This view never dismisses itself on an item tap, only
 * on a tap outside the card.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;

/**
 * The "+" menu of the Baidu / Tianyi file lists, laid out in the list screen's layout and hidden
 * until showTypeView(). Positions (what the callers' OnItemClickListener switch on): 0 upload
 * device files to the cloud, 1 download cloud files to the device, 2 new cloud folder.
 * setCloudType(0) names the Baidu pan in item 0, setCloudType(1) the Tianyi cloud. A tap outside
 * the card dismisses it.
 */
public class BaiduManageTypeView extends FrameLayout {
    /**
     * The text and icon tables are indexed by grid position and must keep the same length and
     * order, because getView reads both with the same index.
     */
    private static final int[] ITEM_TEXT_BAIDU = {
            R.string.text_upload_baidu, R.string.text_download_to_device, R.string.upload_type_new_folder};
    private static final int[] ITEM_TEXT_TIANYI = {
            R.string.text_upload_tianyi, R.string.text_download_to_device, R.string.upload_type_new_folder};
    private static final int[] ITEM_ICON_BAIDU = {
            R.drawable.home_icon_baidu, R.drawable.upload_icon_private, R.drawable.upload_icon_new_folder};
    private static final int[] ITEM_ICON_TIANYI = {
            R.drawable.home_icon_tianyi, R.drawable.upload_icon_private, R.drawable.upload_icon_new_folder};

    private GridView mGridView;
    private TypeAdapter mAdapter;
    /**
     * 1 selects the second set of tables; any other value falls back to the first set.
     */
    private int mCloudType = 0;

    public BaiduManageTypeView(Context context) {
        this(context, null);
    }

    public BaiduManageTypeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaiduManageTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // A translucent black scrim over whatever lies behind the overlay.
        setBackgroundColor(0x66000000);
        // Starts hidden; showTypeView makes it visible.
        setVisibility(GONE);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * density + 0.5f);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        card.setBackground(background);
        // A clickable card consumes its own taps, so only taps on the scrim reach the outer click
        // listener that dismisses.
        card.setClickable(true);

        mGridView = new GridView(context);
        // Three columns for three items puts them all in a single row.
        mGridView.setNumColumns(3);
        // The transparent selector removes the default press highlight on the grid cells.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mAdapter = new TypeAdapter();
        mGridView.setAdapter(mAdapter);
        card.addView(mGridView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutParams cardParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = (int) (24 * density + 0.5f);
        cardParams.leftMargin = margin;
        cardParams.rightMargin = margin;
        // Centred, with 24 dp side margins; the card wraps its content height.
        addView(card, cardParams);
        // Any tap outside the card closes the menu.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }

    /**
     * 0 Baidu pan (default), 1 Tianyi cloud.
     */
    public void setCloudType(int cloudType) {
        this.mCloudType = cloudType;
        // Rebinds the cells, so the new texts and icons show at once even while the menu is open.
        mAdapter.notifyDataSetChanged();
    }

    public void showTypeView() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && (params.width != ViewGroup.LayoutParams.MATCH_PARENT
                || params.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
            // Laid out as wrap_content: cover the whole screen area of the parent while shown.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        // Moves the overlay to the end of its parent's child order, so it is drawn over its
        // siblings.
        bringToFront();
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    private class TypeAdapter extends BaseAdapter {
        private int[] texts() {
            // Only the text table decides the count. Both text tables and both icon tables
            // therefore need the same three entries, or getView indexes past an icon table.
            return mCloudType == 1 ? ITEM_TEXT_TIANYI : ITEM_TEXT_BAIDU;
        }

        @Override
        public int getCount() {
            return texts().length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the string resource id, not the text itself.
            return texts()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout item;
            ImageView icon;
            TextView text;
            // Reuses a recycled cell. Its children are the icon at index 0 and the text at index
            // 1, as built below, so that order must not change.
            if (convertView instanceof LinearLayout) {
                item = (LinearLayout) convertView;
                icon = (ImageView) item.getChildAt(0);
                text = (TextView) item.getChildAt(1);
            } else {
                item = new LinearLayout(context);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER_HORIZONTAL);
                icon = new ImageView(context);
                // A 44 dp icon: at density 2.75 this is 121 + 0.5, which truncates to 121 px.
                int size = (int) (44 * density + 0.5f);
                item.addView(icon, new LinearLayout.LayoutParams(size, size));
                text = new TextView(context);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setTextColor(Color.parseColor("#333333"));
                text.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.topMargin = (int) (6 * density + 0.5f);
                item.addView(text, textParams);
            }
            // The icon and text are set on every call, for reused and new cells alike, so a
            // recycled cell never keeps the other cloud type's content.
            icon.setImageResource(mCloudType == 1 ? ITEM_ICON_TIANYI[position] : ITEM_ICON_BAIDU[position]);
            text.setText(texts()[position]);
            return item;
        }
    }
}
