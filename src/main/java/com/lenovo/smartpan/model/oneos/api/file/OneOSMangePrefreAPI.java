package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.model.LoginSession;

/**
 * Adds or removes a preferred folder. Preferred folders and albums are the same "typedir" entries,
 * so this is OneOSMangeGalleryAPI (add, remove, OnRequestListener) under the preferred-folder
 * screens' name.
 */
public class OneOSMangePrefreAPI extends OneOSMangeGalleryAPI {

    public OneOSMangePrefreAPI(LoginSession session) {
        super(session);
    }
}
