/*
 * Holds one row of ListPopupView: its text, whether tapping it returns the selection at once, and
 * a text color resource id that stays 0 until set.
 */
package com.lenovo.smartpan.widget.popupview;

public class PopupListItem {
    // 列表项
    private String item;
    // 点击该项是否是返回数据
    private boolean clickBack = false;
    //文字颜色
    private int txtColorId;

    /**
     * clickBack stays false with this constructor.
     */
    public PopupListItem(String item) {
        this.item = item;
    }

    public PopupListItem(String item, boolean clickBack) {
        this.item = item;
        this.clickBack = clickBack;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public boolean isClickBack() {
        return clickBack;
    }

    public void setClickBack(boolean clickBack) {
        this.clickBack = clickBack;
    }

    public int getTxtColorId() {
        return txtColorId;
    }

    public void setTxtColorId(int txtColorId) {
        this.txtColorId = txtColorId;
    }
}
