package com.lenovo.smartpan.model.oneos.bean;

/**
 * How file lists are shown. The user settings store 0 for LIST and 1 for GRID.
 */
public enum FileViewerType {
    LIST,
    GRID;

    /**
     * True when the stored viewer code means a list (0). A missing code counts as list.
     */
    public static boolean isList(Integer code) {
        return code == null || code == 0;
    }
}
