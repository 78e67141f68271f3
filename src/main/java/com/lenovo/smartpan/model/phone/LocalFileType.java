package com.lenovo.smartpan.model.phone;

import com.lenovo.smartpan.R;

/**
 * Kinds of phone files the local screens list. Enum constants are Serializable, so a type can
 * travel in an Intent extra ("fileType").
 */
public enum LocalFileType {
    /** Browse the phone storage by folder. */
    PRIVATE,
    PICTURE,
    VIDEO,
    AUDIO,
    DOC,
    OTHER,
    TORRENT,
    /** The app's download folder. */
    DOWNLOAD;

    /**
     * String resource of the screen title for a type.
     */
    public static int getTypeTitle(LocalFileType type) {
        if (type == null) {
            return R.string.file_type_local;
        }
        switch (type) {
            case PICTURE:
                return R.string.item_type_pic;
            case VIDEO:
                return R.string.item_type_video;
            case AUDIO:
                return R.string.item_type_audio;
            case DOC:
                return R.string.item_type_doc;
            case OTHER:
                return R.string.file_type_other;
            case TORRENT:
                return R.string.file_type_torrent;
            case DOWNLOAD:
                return R.string.item_tool_download;
            case PRIVATE:
            default:
                return R.string.file_type_local;
        }
    }
}
