package com.lenovo.smartpan.model.adapter;

import android.content.Context;

import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.PreferDir;

import java.util.ArrayList;

/**
 * Folder rows with a checkbox that is ticked for the folders already preferred. The album setting
 * screen draws its rows the same way, so this is GalleryDirListAdapter under the preferred-folder
 * screens' name.
 */
public class PrefreDirListAdapter extends GalleryDirListAdapter {

    public PrefreDirListAdapter(Context context, LoginSession session, ArrayList<OneOSFile> data) {
        super(context, session, data);
    }

    /**
     * The folders already preferred; their rows are shown ticked. Rows are not refreshed here.
     */
    public void setPreferDirList(ArrayList<PreferDir> dirs) {
        setGalleryDirList(dirs);
    }
}
