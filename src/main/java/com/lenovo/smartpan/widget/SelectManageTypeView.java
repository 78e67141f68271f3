/*
 * Builds a full-screen PopupWindow in code: a translucent dark backdrop with a white rounded card
 * centred on it. The card holds a four-column GridView fed by two parallel arrays of text and icon
 * resources. The entries are fixed at construction; isSafeBox only swaps entry 5. Grid clicks go
 * straight to the listener the caller sets. The popup does not close on an item click, but a tap
 * on the backdrop closes it.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.smartpan.R;

/**
 * The "+" menu: a centred grid of what can be added to the device. Positions (what the callers'
 * OnItemClickListener switch on): 0 pictures, 1 videos, 2 documents, 3 music, 4 other files
 * (private space), 5 QR transfer (in the safe box: move files in from my space), 6 new folder.
 */
public class SelectManageTypeView {
    /**
     * ITEM_TEXT and ITEM_ICON are matched by index. getView reads both at the same position while
     * getCount uses only the text array, so both arrays must keep the same length and order.
     */
    private static final int[] ITEM_TEXT = {
            R.string.upload_type_picture, R.string.upload_type_video, R.string.upload_type_doc,
            R.string.upload_type_audio, R.string.upload_type_private, R.string.upload_type_qr,
            R.string.upload_type_new_folder};
    private static final int[] ITEM_ICON = {
            R.drawable.upload_icon_picture, R.drawable.upload_icon_video, R.drawable.upload_icon_doc,
            R.drawable.upload_icon_audio, R.drawable.upload_icon_private, R.drawable.upload_icon_qr,
            R.drawable.upload_icon_new_folder};

    private final Context mContext;
    private final PopupWindow mPopupWindow;
    private final GridView mGridView;
    private final int[] mItemText;
    private final int[] mItemIcon;

    public SelectManageTypeView(Context context, boolean isSafeBox) {
        this.mContext = context;
        // The arrays are cloned so that swapping entry 5 for a safe-box menu leaves the static
        // arrays unchanged for later instances.
        mItemText = ITEM_TEXT.clone();
        mItemIcon = ITEM_ICON.clone();
        if (isSafeBox) {
            mItemText[5] = R.string.upload_type_move_to_safebox;
            mItemIcon[5] = R.drawable.upload_icon_safebox;
        }
        float density = context.getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(context);
        // A semi-transparent black backdrop covers the screen behind the card.
        root.setBackgroundColor(0x66000000);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * density + 0.5f);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        card.setBackground(background);
        // Making the card clickable lets it consume taps on its own padding, so they do not reach
        // the backdrop's listener and close the menu.
        card.setClickable(true);

        mGridView = new GridView(context);
        mGridView.setNumColumns(4);
        // Rows are 16 dp apart; seven entries in four columns make two rows of 4 and 3.
        mGridView.setVerticalSpacing((int) (16 * density + 0.5f));
        // A transparent selector removes the grid's default press highlight.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridView.setAdapter(new TypeAdapter());
        card.addView(mGridView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = (int) (24 * density + 0.5f);
        cardParams.leftMargin = margin;
        cardParams.rightMargin = margin;
        root.addView(card, cardParams);
        // A tap anywhere on the backdrop outside the card closes the menu.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The popup fills the screen and is focusable, so it takes key input and the back key can
        // close it. Its transparent drawable lets the root's own backdrop show through.
        mPopupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }

    public void showPopupCenter(View parent) {
        // A second call while the menu is showing is ignored, and a null parent is rejected
        // because there is no window to anchor to.
        if (parent == null || mPopupWindow.isShowing()) {
            return;
        }
        mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private class TypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItemText.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the string resource id, boxed.
            return mItemText[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            float density = mContext.getResources().getDisplayMetrics().density;
            LinearLayout item;
            ImageView icon;
            TextView text;
            // Reuses a cell built by the else branch, in which addView made the icon child 0 and
            // the label child 1.
            if (convertView instanceof LinearLayout) {
                item = (LinearLayout) convertView;
                icon = (ImageView) item.getChildAt(0);
                text = (TextView) item.getChildAt(1);
            } else {
                item = new LinearLayout(mContext);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setGravity(Gravity.CENTER_HORIZONTAL);
                icon = new ImageView(mContext);
                // The icon is a 44 dp square: 132 px at density 3.0.
                int size = (int) (44 * density + 0.5f);
                item.addView(icon, new LinearLayout.LayoutParams(size, size));
                text = new TextView(mContext);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setTextColor(Color.parseColor("#333333"));
                text.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.topMargin = (int) (6 * density + 0.5f);
                item.addView(text, textParams);
            }
            // Icon and text are set on both new and reused cells, so a recycled cell never keeps
            // another entry's content.
            icon.setImageResource(mItemIcon[position]);
            text.setText(mItemText[position]);
            return item;
        }
    }
}
