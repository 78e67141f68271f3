/*
 * Holds the settings for one toolbar item: a title, a user number, a type string and an icon. The
 * defaults are 0 and empty strings, so the string getters return "" rather than null until a
 * setter stores null.
 */
package com.lenovo.smartpan.model.oneos.bean;

public class ToolBar {

    /**
     * Stays 0 until set; callers can treat 0 as having no title.
     */
    private int toolTitle = 0;

    private String toolUserNO = "";

    private String toolType = "";

    private int toolIcon = 0;

    public int getToolTitle() {
        return toolTitle;
    }

    public String getToolUserNO() {
        return toolUserNO;
    }

    public String getToolType() {
        return toolType;
    }

    public void setToolTitle(int toolTitle) {
        this.toolTitle = toolTitle;
    }

    public void setToolUserNO(String toolUserNO) {
        this.toolUserNO = toolUserNO;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }

    public int getToolIcon() {
        return toolIcon;
    }

    public void setToolIcon(int toolIcon) {
        this.toolIcon = toolIcon;
    }
}
