/*
 * Lists the file categories the app browses and maps each one to a server type keyword, a string
 * resource for its title, a root path and a search keyword. Each mapping is a static if-chain with
 * a default branch. So a new constant gets that default unless a branch is added for it in every
 * method.
 */
package com.lenovo.smartpan.model.oneos.bean;

import com.lenovo.smartpan.R;

import java.io.Serializable;

public enum  OneOSFileType implements Serializable {
    ALL, PRIVATE, PUBLIC, RECYCLE, DOC, PICTURE, VIDEO, AUDIO, ARIADOWNLOAD, OWDOWNLOAD, RECENT,
    USB, SAFEBOX, ADDRESS, BT, SHARE, SMARTPER, SMARTSCENE;

    /**
     * Only DOC, VIDEO and AUDIO have their own keyword. Every other constant, PICTURE, ALL and USB
     * included, returns "pic".
     */
    public static String getServerTypeName(OneOSFileType type) {
        String serverType;
        if (type == DOC) {
            serverType = "doc";
        } else if (type == VIDEO) {
            serverType = "video";
        } else if (type == AUDIO) {
            serverType = "audio";
        } else {
            serverType = "pic";
        }
        return serverType;
    }

    /**
     * Returns a string resource id, not text. PRIVATE and every unlisted constant, such as ALL, BT
     * or SHARE, fall into the last branch and share the private label.
     */
    public static int getTypeName(OneOSFileType type) {
        int typeName;
        if (type == PUBLIC) {
            typeName = R.string.item_type_public;
        } else if (type == RECYCLE) {
            typeName = R.string.item_tool_recycle;
        } else if (type == DOC) {
            typeName = R.string.item_type_doc;
        } else if (type == VIDEO) {
            typeName = R.string.item_type_video;
        } else if (type == AUDIO) {
            typeName = R.string.item_type_audio;
        } else if (type == PICTURE) {
            typeName = R.string.item_type_pic;
        } else if (type == ARIADOWNLOAD) {
            typeName = R.string.item_tool_aria2;
        } else if (type == RECENT) {
            typeName = R.string.item_tool_recent;
        } else if (type == USB) {
            typeName = R.string.item_tool_usb;
        } else if (type == SAFEBOX) {
            typeName = R.string.item_type_safe;
        } else if (type == OWDOWNLOAD) {
            typeName = R.string.item_tool_wanwu;
        } else {
            typeName = R.string.item_type_private;
        }
        return typeName;
    }

    /**
     * Returns null for any constant not named here, for example USB, RECENT or SHARE, so callers
     * must handle null. The PUBLIC path has no leading slash, unlike the others.
     */
    public static String getRootPath(OneOSFileType type) {
        String path = null;
        if (type == OneOSFileType.PRIVATE || type == OneOSFileType.PICTURE
                || type == OneOSFileType.AUDIO || type == OneOSFileType.VIDEO || type == OneOSFileType.DOC) {
            path = "/";
        } else if (type == OneOSFileType.PUBLIC) {
            path = "public/";
        } else if (type == OneOSFileType.RECYCLE) {
            path = "/.recycle/";
        } else if (type == OneOSFileType.SAFEBOX) {
            path = "/.SafeBox/";
        }
        return path;
    }

    /**
     * Starts from "all", so every constant except PICTURE, DOC, VIDEO and AUDIO searches all
     * types.
     */
    public static String getSearchType(OneOSFileType fileType) {
        String type = "all";
        if (fileType == PICTURE) {
            type = "pic";
        } else if (fileType == DOC) {
            type = "doc";
        } else if (fileType == VIDEO) {
            type = "video";
        } else if (fileType == AUDIO) {
            type = "audio";
        }
        return type;
    }
}
