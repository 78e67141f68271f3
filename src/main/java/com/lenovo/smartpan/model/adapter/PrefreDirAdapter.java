package com.lenovo.smartpan.model.adapter;

import android.content.Context;

import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.PreferDir;

import java.util.ArrayList;

/**
 * Preferred-folder cards (title and up to three covers). Preferred folders and albums are the same
 * entries drawn the same way, so this is GalleryDirAdapter under the preferred-folder screens'
 * name.
 */
public class PrefreDirAdapter extends GalleryDirAdapter {

    public PrefreDirAdapter(Context context, ArrayList<PreferDir> data, LoginSession session) {
        super(context, data, session);
    }
}
