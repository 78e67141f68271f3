package com.lenovo.smartpan.model.oneos.aria;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the device's aria2 task lists.
 */
public class AriaUtils {

    /**
     * Task status keys asked for by the list commands (the fields of AriaInfo).
     */
    public static final String[] ARIA_PARAMS_GET_LIST = new String[]{
            "gid", "status", "totalLength", "completedLength", "downloadSpeed", "files", "bittorrent",
            "dir", "errorCode"};

    private AriaUtils() {
    }

    /**
     * Decodes the "result" array of a tellActive/tellWaiting/tellStopped answer. Text that is not
     * such an array gives an empty list.
     */
    public static List<AriaInfo> getAriaList(String json) {
        ArrayList<AriaInfo> list = new ArrayList<>();
        if (json == null || !json.trim().startsWith("[")) {
            return list;
        }
        Type listType = new TypeToken<ArrayList<AriaInfo>>() {
        }.getType();
        try {
            ArrayList<AriaInfo> decoded = GsonUtils.decodeJSON(json, listType);
            if (decoded != null) {
                for (AriaInfo info : decoded) {
                    if (info != null && info.getStatus() != null) {
                        list.add(info);
                    }
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The first download uri of a task (link tasks; BT tasks have none), or null.
     */
    public static String getFirstUri(AriaInfo info) {
        if (info == null) {
            return null;
        }
        for (AriaFile file : info.getFiles()) {
            if (file.getUris() == null) {
                continue;
            }
            for (AriaFile.Uri uri : file.getUris()) {
                if (uri != null && uri.getUri() != null && !uri.getUri().isEmpty()) {
                    return uri.getUri();
                }
            }
        }
        return null;
    }
}
