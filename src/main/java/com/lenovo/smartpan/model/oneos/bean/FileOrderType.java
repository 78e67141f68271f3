package com.lenovo.smartpan.model.oneos.bean;

/**
 * Sort orders of file lists. The code is what the user settings store (0/1 name, 2/3 time, 4/5
 * size; NAME_ASC is the default) and toString() is the value the device takes as "order".
 */
public enum FileOrderType {
    NAME_ASC(0, "name_asc"),
    NAME_DESC(1, "name_desc"),
    TIME_ASC(2, "time_asc"),
    TIME_DESC(3, "time_desc"),
    SIZE_ASC(4, "size_asc"),
    SIZE_DESC(5, "size_desc");

    private final int code;
    private final String serverName;

    FileOrderType(int code, String serverName) {
        this.code = code;
        this.serverName = serverName;
    }

    /**
     * Maps a stored code back to the order. null or an unknown code gives NAME_ASC.
     */
    public static FileOrderType getType(Integer code) {
        if (code != null) {
            for (FileOrderType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
        }
        return NAME_ASC;
    }

    /**
     * The code stored in the user settings; null gives the default's code.
     */
    public static int getTypeInter(FileOrderType type) {
        return type == null ? NAME_ASC.code : type.code;
    }

    @Override
    public String toString() {
        return serverName;
    }
}
