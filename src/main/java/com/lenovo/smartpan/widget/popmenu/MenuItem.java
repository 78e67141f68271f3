package com.lenovo.smartpan.widget.popmenu;

/**
 * One entry of a DropPopMenu: icon (drawable id, 0 for none), the id the click listener switches
 * on, the text, and optionally its colour (0 = the menu's item colour), whether it is the current
 * choice, and whether a divider line follows it (it ends a group).
 */
public class MenuItem {
    private int icon;
    private int itemId;
    private String itemText;
    private int textColor;
    private boolean selected;
    private boolean showDivider;

    public MenuItem(int itemId, String itemText) {
        this(0, itemId, itemText, 0, false, false);
    }

    public MenuItem(int itemId, String itemText, boolean showDivider) {
        this(0, itemId, itemText, 0, false, showDivider);
    }

    public MenuItem(int icon, int itemId, String itemText) {
        this(icon, itemId, itemText, 0, false, false);
    }

    public MenuItem(int icon, int itemId, String itemText, int textColor, boolean selected) {
        this(icon, itemId, itemText, textColor, selected, false);
    }

    public MenuItem(int icon, int itemId, String itemText, int textColor, boolean selected, boolean showDivider) {
        this.icon = icon;
        this.itemId = itemId;
        this.itemText = itemText;
        this.textColor = textColor;
        this.selected = selected;
        this.showDivider = showDivider;
    }

    public int getIcon() {
        return icon;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemText() {
        return itemText;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isShowDivider() {
        return showDivider;
    }
}
