package com.lenovo.smartpan.model.oneos.bean;

/**
 * Every action the file panels, popups and screens can ask for. Enum constants are Serializable,
 * so an action can travel in an Intent extra ("action").
 */
public enum FileManageAction {
    /** Show the attributes of one file. */
    ATTR,
    /** Look files up by path or id ("info"). */
    ATTR_ID,
    /** Panel navigation: collapse the extended item set. */
    BACK,
    /** Panel navigation: show the extended item set. */
    MORE,
    SHARE,
    CANCEL_SHARE,
    STAR,
    CANCEL_STAR,
    CHMOD,
    CLEAN_RECYCLE,
    RECOVER,
    COPY,
    MOVE,
    DELETE,
    /** Delete for good (inside the recycle bin). */
    DELETE_SHIFT,
    RENAME,
    MKDIR,
    ENCRYPT,
    DECRYPT,
    EXTRACT,
    /** Upload phone files to a folder picked by the user. */
    UPLOAD,
    /** Upload phone files straight to the default upload folder. */
    DIRECTUPLOAD,
    DOWNLOAD,
    /** Smart album: correct (merge into another person) a picture. */
    CORRECT,
    DELETE_PERSON,
    DELETE_SCENE,
    MERGE,
    SET_COVER,
    SETTING_TAG
}
