/*
 * Holds a user or album card, filled by Gson or built with one of three constructors. Each
 * constructor fills a different subset, and the unfilled fields keep their default null or 0.
 * Identity rests only on the cid, so equals and hashCode treat two beans with the same cid as the
 * same entry in sets and maps.
 */
package com.lenovo.smartpan.model.oneos.bean;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class  SmartPersonalBean {

    //首页类名（用户id） 相册页面（相册id）
    @SerializedName("cid")
    private String itemCId ;

    //用户id
    @SerializedName("uid")
    private int itemUID ;

    //用户昵称
    @SerializedName("name")
    private String itemName ;

    //是否隐藏用户
    @SerializedName("is_hide")
    private int itemIsHide ;

    //用户图标的绝对地址
    @SerializedName("avatar")
    private String itemAvatar ;

    /**
     * Only the first constructor or the setter fills this; otherwise it is 0.
     */
    @SerializedName("avatar_size")
    private int avatarSize ;

    /**
     * Filled by the second and third constructors; stays null when the first one is used.
     */
    @SerializedName("desc")
    private String itemDesc ;

    //媒体资源的唯一ID
    @SerializedName("mid")
    private String itemMid ;

    /**
     * Leaves itemDesc and itemMid null.
     */
    public SmartPersonalBean(String itemCId, int itemUID, String itemName, int itemIsHide, String itemAvatar, int avatarSize){
        this.itemCId = itemCId;
        this.itemUID = itemUID;
        this.itemName = itemName;
        this.itemIsHide = itemIsHide;
        this.itemAvatar = itemAvatar;
        this.avatarSize = avatarSize;
    }

    /**
     * Same as the first constructor, except avatarSize stays 0 and itemDesc is set; itemMid stays
     * null.
     */
    public SmartPersonalBean(String itemCId, int itemUID, String itemName, int itemIsHide, String itemAvatar, String itemDesc){
        this.itemCId = itemCId;
        this.itemUID = itemUID;
        this.itemName = itemName;
        this.itemIsHide = itemIsHide;
        this.itemAvatar = itemAvatar;
        this.itemDesc = itemDesc;
    }

    /**
     * Media-item form. itemUID and itemIsHide stay 0 and itemAvatar stays null.
     */
    public SmartPersonalBean(String itemMid, String itemCId, String itemName, String itemDesc){
        this.itemMid = itemMid;
        this.itemCId = itemCId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
    }

    /**
     * Gives Gson and callers an all-default bean to fill through setters.
     */
    public SmartPersonalBean(){}

    /**
     * Compares only itemCId. Two beans with cid "7" but different names are equal, and two beans
     * with null cid are equal too.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o){
            return true;
        }
        if (o == null ||getClass() != o.getClass()){
            return false;
        }
        return Objects.equals(((SmartPersonalBean) o).getItemCId(), itemCId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(itemCId);
    }

    /**
     * Leaves out avatarSize, itemDesc and itemMid.
     */
    @Override
    public String toString() {
        return "SmartPersonalBean{" +
                "itemCId=" + itemCId +
                ", itemUID=" + itemUID +
                ", itemName='" + itemName + '\'' +
                ", itemIsHide=" + itemIsHide +
                ", itemAvatar='" + itemAvatar + '\'' +
                '}';
    }

    public String getItemMid() {
        return itemMid;
    }

    public void setItemMid(String itemMid) {
        this.itemMid = itemMid;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getItemCId() {
        return itemCId;
    }

    public void setItemCId(String itemCId) {
        this.itemCId = itemCId;
    }

    public int getItemUID() {
        return itemUID;
    }

    public void setItemUID(int itemUID) {
        this.itemUID = itemUID;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getItemIsHide() {
        return itemIsHide;
    }

    public void setItemIsHide(int itemIsHide) {
        this.itemIsHide = itemIsHide;
    }

    public String getItemAvatar() {
        return itemAvatar;
    }

    public void setItemAvatar(String itemAvatar) {
        this.itemAvatar = itemAvatar;
    }

    public int getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(int avatarSize) {
        this.avatarSize = avatarSize;
    }
}
