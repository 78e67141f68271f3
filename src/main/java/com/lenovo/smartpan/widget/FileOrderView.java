/*
 * Shows a bottom-sheet dialog for choosing grid or list view and a name, size or time sort order,
 * then reports the choice through OnTypeClickListener. The constructor stores the current order,
 * view mode and whether the view-mode row is shown. It then calls initViews to highlight the
 * current choices before building the dialog. onClick derives the next order or view mode from the
 * tapped item and reports it together with the current list/grid flag. Callers construct the popup
 * and then call showPopupBottom.
 */
package com.lenovo.smartpan.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;

/**
 * Popup which shows list/grid selection and file order selection.
 */
public class FileOrderView implements View.OnClickListener {
    private Dialog mDialog;
    private View view;
    private OnTypeClickListener mClickListener;
    /**
     * Seeded from the caller and changed by the grid and list items; its current value is passed
     * along with every report, including order clicks.
     */
    private boolean isListView = true;
    /**
     * Assigned only in the constructor, so each popup toggles relative to the order it was opened
     * with.
     */
    private FileOrderType mOrderType;
    /**
     * Controls whether the grid/list row is visible at all.
     */
    private boolean showListType;

    /**
     * Init Popup view
     */
    public FileOrderView(Context context, FileOrderType currentOrderType, boolean showListType, boolean isViewModeList, DialogInterface.OnDismissListener dismissListener, OnTypeClickListener clickListener) {
        view = LayoutInflater.from(context).inflate(R.layout.layout_popup_file_order, null);
        this.mClickListener = clickListener;
        LinearLayout layout_root = (LinearLayout) view.findViewById(R.id.layout_root);
        this.mOrderType = currentOrderType;//当前排序
        this.isListView = isViewModeList;
        this.showListType = showListType;
        // Must run after the fields above are assigned, because initViews reads the listener, view
        // mode, order and row flag.
        initViews();

        mDialog = new android.app.Dialog(context, R.style.LenovoDialogTheme);
        mDialog.setContentView(view);
        Window dialogWindow = mDialog.getWindow();
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The content view's width is forced to the screen width in pixels so the bottom sheet
        // spans the display.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);
        if (dismissListener != null)
            mDialog.setOnDismissListener(dismissListener);

    }

    /**
     * Init views .
     */
    private void initViews() {
        // With a null listener nothing is wired and no current choice is highlighted.
        if (mClickListener != null) {
            //init view for *listView*/*gridView*
            TextView tv_view_grid = (TextView) view.findViewById(R.id.tv_view_grid);
            // Exactly one of the grid and list items is marked selected, grid when the mode is not
            // list.
            tv_view_grid.setSelected(!isListView);
            tv_view_grid.setOnClickListener(this);

            TextView tv_view_list = (TextView) view.findViewById(R.id.tv_view_list);
            tv_view_list.setSelected(isListView);
            tv_view_list.setOnClickListener(this);

            LinearLayout list_view_type = (LinearLayout) view.findViewById(R.id.list_view_type);
            list_view_type.setVisibility(showListType ? View.VISIBLE : View.GONE);
            //init view for *order action*
            LinearLayout layout_order_name = (LinearLayout) view.findViewById(R.id.layout_order_name);
            // All three order rows start unselected with black up arrows, so only the row matching
            // the current order is highlighted below.
            layout_order_name.setSelected(false);
            layout_order_name.setOnClickListener(this);

            LinearLayout layout_order_size = (LinearLayout) view.findViewById(R.id.layout_order_size);
            layout_order_size.setSelected(false);
            layout_order_size.setOnClickListener(this);

            LinearLayout layout_order_time = (LinearLayout) view.findViewById(R.id.layout_order_time);
            layout_order_time.setSelected(false);
            layout_order_time.setOnClickListener(this);

            ImageView icon_name_order = (ImageView) view.findViewById(R.id.icon_name_order);
            icon_name_order.setImageResource(R.drawable.icon_order_up_black);
            ImageView icon_size_order = (ImageView) view.findViewById(R.id.icon_size_order);
            icon_size_order.setImageResource(R.drawable.icon_order_up_black);
            ImageView icon_time_order = (ImageView) view.findViewById(R.id.icon_time_order);
            icon_time_order.setImageResource(R.drawable.icon_order_up_black);

            // The matching row gets a white arrow pointing in the current direction; an order type
            // not listed here leaves every row unhighlighted.
            if (mOrderType == FileOrderType.NAME_ASC) {
                icon_name_order.setImageResource(R.drawable.icon_order_up_white);
                layout_order_name.setSelected(true);
            } else if (mOrderType == FileOrderType.NAME_DESC) {
                icon_name_order.setImageResource(R.drawable.icon_order_down_white);
                layout_order_name.setSelected(true);
            } else if (mOrderType == FileOrderType.TIME_ASC) {
                icon_time_order.setImageResource(R.drawable.icon_order_up_white);
                layout_order_time.setSelected(true);
            } else if (mOrderType == FileOrderType.TIME_DESC) {
                icon_time_order.setImageResource(R.drawable.icon_order_down_white);
                layout_order_time.setSelected(true);
            } else if (mOrderType == FileOrderType.SIZE_ASC) {
                icon_size_order.setImageResource(R.drawable.icon_order_up_white);
                layout_order_size.setSelected(true);
            } else if (mOrderType == FileOrderType.SIZE_DESC) {
                icon_size_order.setImageResource(R.drawable.icon_order_down_white);
                layout_order_size.setSelected(true);
            }
        }
    }

    public void showPopupBottom() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * An order item toggles between ascending and descending (ascending unless the current order
     * is already ascending); the grid/list items switch the view mode.
     */
    @Override
    public void onClick(View v) {
        // The view-mode and default cases turn this off, so the listener can tell an order change
        // from a view-mode change.
        boolean isOrder = true;
        FileOrderType orderType = null;
        switch (v.getId()) {
            case R.id.layout_order_name:
                isOrder = true;
                // For example, a current NAME_ASC gives NAME_DESC, while NAME_DESC or any size or
                // time order gives NAME_ASC; size and time below follow the same rule.
                orderType = mOrderType == FileOrderType.NAME_ASC ? FileOrderType.NAME_DESC : FileOrderType.NAME_ASC;
                break;
            case R.id.layout_order_size:
                isOrder = true;
                orderType = mOrderType == FileOrderType.SIZE_ASC ? FileOrderType.SIZE_DESC : FileOrderType.SIZE_ASC;
                break;
            case R.id.layout_order_time:
                isOrder = true;
                orderType = mOrderType == FileOrderType.TIME_ASC ? FileOrderType.TIME_DESC : FileOrderType.TIME_ASC;
                break;
            // View-mode clicks leave orderType null and only change isListView.
            case R.id.tv_view_grid:
                isOrder = false;
                isListView = false;
                break;
            case R.id.tv_view_list:
                isOrder = false;
                isListView = true;
                break;
            // An unknown view still dismisses the popup and reports isOrder false, a null order
            // and the unchanged view mode.
            default:
                isOrder = false;
                break;
        }
        if (null != mClickListener) {
            // The dialog is dismissed before the listener runs, so the listener sees it already
            // closing.
            dismiss();//dismiss popup view.
            mClickListener.onItemClick(v, isOrder, orderType, isListView);
        }
    }

    /**
     * Listener to check order changed.
     */
    public interface OnTypeClickListener {
        /**
         * isOrder is true only for the three order rows, and only then is orderType non-null;
         * isViewList is always the popup's current mode.
         */
        void onItemClick(View v, boolean isOrder, FileOrderType orderType, boolean isViewList);
    }

}
