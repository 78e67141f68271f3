package com.lenovo.smartpan.model.oneos.bean;

/**
 * One cell of the home grids and of the "more" screen: a title (string resource id) and an icon
 * (drawable resource id).
 */
public class HomeType {
    private int itemText;
    private int itemIcon;

    public int getItemText() {
        return itemText;
    }

    public void setItemText(int itemText) {
        this.itemText = itemText;
    }

    public int getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(int itemIcon) {
        this.itemIcon = itemIcon;
    }
}
