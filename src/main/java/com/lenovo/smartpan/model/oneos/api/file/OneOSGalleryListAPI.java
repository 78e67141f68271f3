/*
 * Passes each of the start, success and failure hooks it overrides on to one optional listener. On
 * success, the reply data is decoded into a list of GalleryDir before it is handed on. With no
 * listener set, every hook does nothing, so the reply is not decoded at all.
 */
package com.lenovo.smartpan.model.oneos.api.file;

// Request: the OneOSPrefreListAPI one: POST /oneapi/v1/file {"method":"typedir","session":S,"params":{"cmd":"list","ftype":FTYPE,["id":ID]}} → data [{id,title,...,file:OneOSFile}].

import com.google.gson.reflect.TypeToken;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.GalleryDir;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Lists the albums of one file type: the "typedir" entries of OneOSPrefreListAPI, handed to the
 * album screens as GalleryDir.
 */
public class OneOSGalleryListAPI extends OneOSPrefreListAPI {

    /**
     * Optional; while it is null, replies are dropped without decoding.
     */
    private OnListListener listener;

    public OneOSGalleryListAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnListListener listener) {
        this.listener = listener;
    }

    @Override
    protected void notifyStart(String url) {
        if (listener != null) {
            listener.onStart(url);
        }
    }

    @Override
    protected void notifySuccess(String url, String data) {
        if (listener != null) {
            // The anonymous TypeToken subclass keeps the generic element type, so decoding yields
            // GalleryDir objects rather than untyped maps.
            Type type = new TypeToken<ArrayList<GalleryDir>>() {
            }.getType();
            ArrayList<GalleryDir> dirs = decodeDirs(data, type);
            listener.onSuccess(url, dirs);
        }
    }

    @Override
    protected void notifyFailure(String url, int errorNo, String errorMsg) {
        if (listener != null) {
            listener.onFailure(url, errorNo, errorMsg);
        }
    }

    public interface OnListListener {
        void onStart(String url);

        void onSuccess(String url, ArrayList<GalleryDir> list);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
