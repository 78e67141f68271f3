/*
 * Holds one recall entry: an id, a theme, a video path, a creation time and a cover path. There
 * are no serialization annotations, and the only constructor needs all five values.
 */
package com.lenovo.smartpan.model.oneos.bean;

public class SmartRecallBean {

    private String itemMId ;

    private String itemTheme ;

    private String itemVideoPath ;

    /**
     * Raw long as given; no unit is enforced here.
     */
    private long itemCreateAt ;

    private String itemCoverPath ;

    public String getItemMId() {
        return itemMId;
    }

    public void setItemMId(String itemMId) {
        this.itemMId = itemMId;
    }

    public String getItemTheme() {
        return itemTheme;
    }

    public void setItemTheme(String itemTheme) {
        this.itemTheme = itemTheme;
    }

    public String getItemVideoPath() {
        return itemVideoPath;
    }

    public void setItemVideoPath(String itemVideoPath) {
        this.itemVideoPath = itemVideoPath;
    }

    public long getItemCreateAt() {
        return itemCreateAt;
    }

    public void setItemCreateAt(long itemCreateAt) {
        this.itemCreateAt = itemCreateAt;
    }

    public String getItemCoverPath() {
        return itemCoverPath;
    }

    public void setItemCoverPath(String itemCoverPath) {
        this.itemCoverPath = itemCoverPath;
    }

    /**
     * Prints every field, with the strings quoted and the time unquoted.
     */
    @Override
    public String toString() {
        return "SmartRecallBean{" +
                "itemMId='" + itemMId + '\'' +
                ", itemTheme='" + itemTheme + '\'' +
                ", itemVideoPath='" + itemVideoPath + '\'' +
                ", itemCreateAt=" + itemCreateAt +
                ", itemCoverPath='" + itemCoverPath + '\'' +
                '}';
    }

    /**
     * The only constructor takes all five values, and none are checked for null.
     */
    public SmartRecallBean(String itemMId, String itemTheme, String itemVideoPath, long itemCreateAt, String itemCoverPath) {
        this.itemMId = itemMId;
        this.itemTheme = itemTheme;
        this.itemVideoPath = itemVideoPath;
        this.itemCreateAt = itemCreateAt;
        this.itemCoverPath = itemCoverPath;
    }
}
