/*
 * Shows a bottom-anchored dialog listing PopupListItem rows in a RecyclerView and reports chosen
 * rows through OnItemClickListener. The dialog is built and shown in the constructor; the chained
 * setters afterwards adjust title, select mode, checkbox background and outside-touch cancelling.
 * Select mode 0 shows no checkboxes, mode 1 keeps one selected row, and mode 2 toggles rows in and
 * out of the selection. Selection changes are made on the list passed in as selectedDatas, which
 * the confirm button and click-back rows hand to the listener.
 */
package com.lenovo.smartpan.widget.popupview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eli.midialog.Utils;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.ui.BaseActivity;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明 列表选择提示框
 */
public class ListPopupView {

    private static final String TAG = "ListPopupView";
    private BaseActivity mContext;
    private Dialog dialog;
    private Button mCancelBtn;
    private TextView mTitleTv;
    private Button mConfirmBtn;
    private OnItemClickListener mListener;
    private String title;
    /**
     * 0 means no checkboxes, 1 single choice, 2 multiple choice; another positive value shows
     * checkboxes but clicks change nothing.
     */
    private int mSelectMode = 0;
    /**
     * Replaced in the constructor by the caller's list, so selections modify that list itself.
     */
    private ArrayList mSelectedList = new ArrayList();
    /**
     * Drawable applied to every row's checkbox when the row is bound.
     */
    private int mCheckBoxBackground = R.drawable.selector_check_box_selected;
    /**
     * Read when the dialog is built; setCanceledOnTouchOutside also pushes later changes to the
     * live dialog.
     */
    private boolean canceledOnOutside = false;

    /**
     * 第一个参数:点击item返回选中的list
     */
    public interface OnItemClickListener {
        void onSelectListener(ArrayList selectedDatas);
    }

    public ListPopupView(BaseActivity context, ArrayList datas, ArrayList selectedDatas){
        // Without an activity or data nothing is built, and the setters then only store their
        // values.
        if (context != null && datas != null) {
            mContext = context;
            mSelectedList = selectedDatas;
            View popupView = LayoutInflater.from(context).inflate(R.layout.layout_listview_popupview, null);
            mTitleTv = (TextView) popupView.findViewById(R.id.tv_title);
            // No setter has run yet, so the shown text is filled in by setTitle.
            mTitleTv.setText(title);
            mCancelBtn = (Button) popupView.findViewById(R.id.btn_cancel);
            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mConfirmBtn = (Button) popupView.findViewById(R.id.btn_confirm);
            mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes first, then returns the current selection, which may be empty.
                    dismiss();
                    if (mListener != null) {
                        mListener.onSelectListener(mSelectedList);
                    }
                }
            });
            RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recycler_view);
            recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
                    .colorResId(R.color.line_gray)
                    .sizeResId(R.dimen.line_common_weight)
                    .build());
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            ListAdapter adapter = new ListAdapter(mContext, datas);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // datas must hold PopupListItem objects, or this cast fails.
                    PopupListItem popupItem = (PopupListItem) datas.get(position);
                    if (mSelectMode == 1) {
                        // Single choice: the list is emptied so it holds exactly the tapped item.
                        mSelectedList.clear();
                        mSelectedList.add(popupItem);
                        //返回点击的item
                        if (popupItem.isClickBack() && mListener != null) {
                            if (popupItem.isClickBack()) {
                                dismiss();
                                mListener.onSelectListener(mSelectedList);
                            }
                        }
                        // Rebinding every row clears the old check mark and sets the new one
                        // through convert.
                        adapter.notifyDataSetChanged();
                    } else if (mSelectMode == 2) {
                        // Multiple choice toggles this row's checkbox directly instead of
                        // rebinding, keeping the box and the list in step.
                        CheckBox cbox = mContext.$(view, R.id.checkbox);
                        if (cbox.isChecked()) {
                            mSelectedList.remove(popupItem);
                            cbox.setChecked(false);
                        } else {
                            mSelectedList.add(popupItem);
                            cbox.setChecked(true);
                        }
                    }
                }
            });
            dialog = new Dialog(context, R.style.LenovoDialogTheme);
            Window window = dialog.getWindow();
            // 8dp padding on left, right and bottom keeps the sheet away from the screen edges.
            window.getDecorView().setPadding(Utils.dip2Px(context, 8), 0, Utils.dip2Px(context, 8), Utils.dip2Px(context, 8));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            dialog.setContentView(popupView);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(canceledOnOutside);
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            if (!mContext.isDestroyed()) {
                dialog.show();
            }
        }
    }

    public ListPopupView setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Read on each click and each row bind, so rows bound earlier keep their checkbox visibility
     * until rebound.
     */
    public ListPopupView setmSelectMode(int mSelectMode) {
        this.mSelectMode = mSelectMode;
        return this;
    }

    public ListPopupView setTitle(String title) {
        this.title = title;
        // the dialog is already built in the constructor, so update the shown title
        if (mTitleTv != null) {
            mTitleTv.setText(title);
        }
        return this;
    }

    /**
     * Takes effect on rows bound after the call.
     */
    public ListPopupView setCheckBoxBD(int checkBoxBD) {
        this.mCheckBoxBackground = checkBoxBD;
        return this;
    }

    public ListPopupView setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnOutside = canceledOnTouchOutside;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Binds each row from the current select mode, checkbox drawable and selection at bind time.
     */
    private class ListAdapter extends BaseQuickAdapter<PopupListItem, BaseViewHolder> {

        public ListAdapter(Context context, List<PopupListItem> datas) {
            super(R.layout.item_popupview_list, datas);
        }

        protected void convert(BaseViewHolder helper, PopupListItem item) {
            helper.setBackgroundRes(R.id.checkbox, mCheckBoxBackground);
            TextView textView = helper.getView(R.id.txt_title);
            textView.setText(item.getItem());
            if (mSelectMode > 0) {
                // Click-back rows show no checkbox, since in mode 1 tapping them returns at once.
                if (item.isClickBack()) {
                    helper.setVisible(R.id.checkbox, false);
                } else {
                    helper.setVisible(R.id.checkbox, true);
                }
                // PopupListItem does not override equals, so contains matches the same object, not
                // equal text.
                if (mSelectedList.contains(item)) {
                    helper.setChecked(R.id.checkbox, true);
                } else {
                    helper.setChecked(R.id.checkbox, false);
                }
            } else {
                helper.setVisible(R.id.checkbox, false);
            }
        }
    }
}
