/*
 * Holds one user's flag for one named permission, mapped to and from the server's JSON keys by
 * Gson.
 */
package com.lenovo.smartpan.model.oneos.bean;

import com.google.gson.annotations.SerializedName;

public class OneOSUserPerm {

    /**
     * The JSON key is "username". The field name differs, so the annotation is needed for Gson to
     * fill it.
     */
    @SerializedName("username")
    private String userName;

    @SerializedName("perm_name")
    private String permName;

    /**
     * Read from "has_perm" as a JSON boolean.
     */
    @SerializedName("has_perm")
    private boolean hasPerm;

    public OneOSUserPerm(String userName, String permName, boolean hasPerm) {
        this.userName = userName;
        this.permName = permName;
        this.hasPerm = hasPerm;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPermName() {
        return permName;
    }

    public void setPermName(String permName) {
        this.permName = permName;
    }

    /**
     * The getter is named isHasPerm; Gson reads the field directly.
     */
    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    @Override
    public String toString() {
        return "OneOSUserPerm{" +
                "userName='" + userName + '\'' +
                ", permName='" + permName + '\'' +
                ", hasPerm=" + hasPerm +
                '}';
    }
}
